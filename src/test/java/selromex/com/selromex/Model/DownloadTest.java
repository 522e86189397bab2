/*
 * Checks Download's records of downloaded song, album and playlist ids. setUp initialises the
 * Facebook SDK, whose application context owns the SelromexSharedPreferences file, and clears that
 * file so each run starts with nothing recorded. The test adds and removes ids through two
 * instances, showing that the kinds are kept apart and that each instance sees the other's
 * changes.
 */
package selromex.com.selromex.Model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.facebook.FacebookSdk;
import com.facebook.internal.FacebookInitProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        FacebookSdk.getApplicationContext().getSharedPreferences("SelromexSharedPreferences", Context.MODE_PRIVATE).edit().clear().commit();
    }

    @Test
    public void downloadedIdsAreKeptPerKindUntilRemoved() {
        Download download = new Download();
        download.addSongToDownload("7");
        download.addSongToDownload("8");
        // The album shares the id "7" with a song, so the later checks prove that song and album
        // records don't mix.
        download.addAlbumToDownload("7");

        // A fresh instance, as each screen makes, sees the same registry.
        Download later = new Download();
        assertTrue(later.isSongDownloaded("7"));
        assertTrue(later.isSongDownloaded("8"));
        assertFalse(later.isSongDownloaded("9"));
        assertTrue(later.isAlbumDownloaded("7"));
        assertFalse(later.isPlaylistDownloaded("7"));

        later.removeSongFromDownload("7");
        // The song was removed through later and is checked through download, so both instances
        // read the same stored state.
        assertFalse(download.isSongDownloaded("7"));
        assertTrue(download.isSongDownloaded("8"));
        assertTrue(download.isAlbumDownloaded("7"));

        download.addPlaylistToDownload("p1");
        assertTrue(download.isPlaylistDownloaded("p1"));
        download.removePlaylistFromDownload("p1");
        download.removeAlbumFromDownload("7");
        assertFalse(download.isPlaylistDownloaded("p1"));
        assertFalse(download.isAlbumDownloaded("7"));
    }
}
