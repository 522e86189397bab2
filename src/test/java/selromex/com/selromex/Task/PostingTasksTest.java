/*
 * Tests the tasks that post changes to the server: creating, renaming, emptying and deleting a
 * playlist, counting listens, and saving favourite countries and genres. Each task takes its
 * endpoint from the app's string resources and is awaited with execute(url).get(). Results are
 * checked on the server through TaskTestSupport.get or StubServer.user and, for playlists, in the
 * local Room table as well. Creating a playlist chains a second task from its post-execute step,
 * so that test idles the main looper and then polls for the local row. Failed saves are checked
 * through the latest toast, after idling the looper.
 */
package selromex.com.selromex.Task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static selromex.com.selromex.Task.TaskTestSupport.*;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import selromex.com.selromex.Database.SelromexAppDatabase;
import selromex.com.selromex.Database.UserPlaylistsTable;
import selromex.com.selromex.Model.Song;
import selromex.com.selromex.R;
import selromex.stubserver.StubServer;

/** The posting tasks, each started as the app starts it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PostingTasksTest {
    private String userId;

    @Before
    public void setUp() { userId = setUpUser(); }

    /** The local row of a playlist, or null. */
    private UserPlaylistsTable localPlaylist(String id) {
        // Opens and closes its own Room handle, then scans all of the user's playlists for the id;
        // a missing row gives null, which the deletion check relies on.
        SelromexAppDatabase db = db();
        List<UserPlaylistsTable> rows = db.getUserPlaylistsDAO().getAllUserPlaylists();
        db.close();
        for (UserPlaylistsTable row : rows) if (row.getPlaylistId().equals(id)) return row;
        return null;
    }

    @Test
    public void myPlaylistIsCreatedEditedEmptiedAndDeleted() throws Exception {
        Song song = new Song("s05", "Song five", "Ada Lagos", "http://localhost:18080/media/audio/s05.mp3", "http://localhost:18080/media/covers/s05.jpg", true);
        CreatePlaylistAndAddSongToPlaylistTask create = new CreatePlaylistAndAddSongToPlaylistTask(context(), "Road trip", song, "0");
        create.execute(url(R.string.create_playlist_url)).get();
        shadowOf(Looper.getMainLooper()).idle(); // onPostExecute starts AddSongToPlaylistTask
        // The new playlist's id is known only from the server's reply, which the task keeps.
        String id = create.postResponseObj.getString("playlistId");
        // The local row is written by the chained task, which nothing awaits, so the test polls
        // for it.
        waitFor(() -> localPlaylist(id) != null);

        UserPlaylistsTable row = localPlaylist(id);
        assertEquals("Road trip", row.getPlaylistName());
        // The new playlist takes the cover of the song it was created with.
        assertEquals(song.getCover(), row.getPlaylistCover());
        JSONObject page = get("playlist&id=" + id);
        assertEquals("Road trip", page.getString("playlistName"));
        assertTrue(keyedHas(page.getJSONObject("playlist_songs"), "songId", "s05"));

        // A rename must reach both the server and the local row.
        new EditPlaylistTask(context(), id, "Long road trip", "1").execute(url(R.string.edit_playlist_song_url)).get();
        assertEquals("Long road trip", get("playlist&id=" + id).getString("playlistName"));
        assertEquals("Long road trip", localPlaylist(id).getPlaylistName());

        new RemovePlaylistSongTask(context(), id, "s05").execute(url(R.string.remove_playlist_song_url)).get();
        page = get("playlist&id=" + id);
        // The count comes back as the string "0", and the song list is empty rather than missing.
        assertEquals("0", page.getString("playlistSongCount"));
        assertEquals(0, page.getJSONObject("playlist_songs").length());

        new DeletePlaylistTask(context(), id).execute(url(R.string.delete_playlist_url)).get();
        // A deleted playlist still answers, but without a playlistId, and its local row is gone.
        assertFalse(get("playlist&id=" + id).has("playlistId"));
        assertNull(localPlaylist(id));
    }

    @Test
    public void listensRaiseTheCountsAndFavouritesAreStored() throws Exception {
        // al1 holds s03; p1 holds s25.
        int s03 = get("song&id=s03").getJSONObject("song").getJSONObject("0").getInt("songListenCount");
        int s25 = get("song&id=s25").getJSONObject("song").getJSONObject("0").getInt("songListenCount");
        // Playing an album or a playlist raises the listen counts of the songs in it; one song of
        // each is checked.
        new UpdateAlbumPlayTask(userId, "al1").execute(url(R.string.web_ajax_api_url)).get();
        new UpdatePlaylistPlayTask(userId, "p1").execute(url(R.string.web_ajax_api_url)).get();
        assertEquals(s03 + 1, get("song&id=s03").getJSONObject("song").getJSONObject("0").getInt("songListenCount"));
        assertEquals(s25 + 1, get("song&id=s25").getJSONObject("song").getJSONObject("0").getInt("songListenCount"));

        // The picks are stored on the user's server record as JSON arrays, in the order given.
        new SaveFavCountriesTask(userId, new ArrayList<>(Arrays.asList("ng", "gh"))).execute(url(R.string.save_fav_countries_url)).get();
        new SaveFavGenresTask(userId, new ArrayList<>(Arrays.asList("highlife"))).execute(url(R.string.save_fav_genres_url)).get();
        JSONObject stored = new JSONObject(StubServer.user(userId));
        assertEquals("[\"ng\",\"gh\"]", stored.getJSONArray("favCountries").toString());
        assertEquals("[\"highlife\"]", stored.getJSONArray("favGenres").toString());

        // The server can't be reached: the user is told the picks were not saved.
        new SaveFavCountriesTask(userId, new ArrayList<>(Arrays.asList("gh"))).execute("http://localhost:9/ajax.php").get();
        // Idling the looper makes the failure toast show before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Saving favourite countries failed.", ShadowToast.getTextOfLatestToast());
        new SaveFavGenresTask(userId, new ArrayList<>(Arrays.asList("gospel"))).execute("http://localhost:9/ajax.php").get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Saving favourite genres failed.", ShadowToast.getTextOfLatestToast());
    }
}
