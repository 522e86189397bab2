/*
 * Tests the download tasks end to end: they fetch audio and covers from StubServer's media URLs,
 * write local files, add Room rows, mark items in Download and post a "Download complete"
 * notification. DownloadSongTask, the sync and the playlist download are started without get(), so
 * the tests poll with waitFor, which also idles the main looper so work posted there runs; the
 * removal tasks are awaited with get(). Each Room handle comes from TaskTestSupport.db and is
 * closed once the test is done with it. Server counters are compared with values read before the
 * action, because the server's state lasts across tests.
 */
package selromex.com.selromex.Task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static selromex.com.selromex.Task.TaskTestSupport.*;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import selromex.com.selromex.Database.AlbumDownloadsTable;
import selromex.com.selromex.Database.DatabaseHelper;
import selromex.com.selromex.Database.DownloadsTable;
import selromex.com.selromex.Database.SelromexAppDatabase;
import selromex.com.selromex.Model.Album;
import selromex.com.selromex.Model.Download;
import selromex.com.selromex.Model.Playlist;
import selromex.com.selromex.Model.Song;
import selromex.com.selromex.R;

/** Song, playlist and album downloads and their removal, as the screens start them. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTasksTest {
    private String userId;

    @Before
    public void setUp() { userId = setUpUser(); }

    /**
     * Builds a song whose URLs are the server's media paths for that id, e.g. s07 gives
     * .../media/audio/s07.mp3 and .../media/covers/s07.jpg.
     */
    private static Song serverSong(String id) {
        return new Song(id, "Song " + id, "Ada Lagos", "http://localhost:18080/media/audio/" + id + ".mp3", "http://localhost:18080/media/covers/" + id + ".jpg", true);
    }

    /**
     * The server's download counter for a song, read without a userId.
     */
    private static int downloadCount(String songId) throws Exception {
        return get("song&id=" + songId).getJSONObject("song").getJSONObject("0").getInt("songDownloadCount");
    }

    /**
     * Counts notifications titled "Download complete" in Robolectric's shadow of the notification
     * manager; the count adds up within a test, so a second download of the same song shows as 2.
     */
    private static int completeNotifications() {
        int n = 0;
        for (Notification notification : shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            if ("Download complete".equals(notification.extras.getString(Notification.EXTRA_TITLE))) n++;
        return n;
    }

    /**
     * Opens, queries and closes its own Room handle, so no connection outlives the call.
     */
    private static List<DownloadsTable> rows(String songId) {
        SelromexAppDatabase db = db();
        List<DownloadsTable> rows = db.getDownloadsDAO().getDownloadBySongId(songId);
        db.close();
        return rows;
    }

    @Test
    public void songDownloadIsSavedCountedKeptOnceAndRemoved() throws Exception {
        Song song = serverSong("s07");
        int before = downloadCount("s07");
        new DownloadSongTask(context(), song).execute(song.getUrl());
        // The task is not awaited; the test waits for the server's counter to rise by one.
        waitFor(() -> downloadCount("s07") == before + 1);

        assertTrue(new Download().isSongDownloaded("s07"));
        assertTrue(keyedHas(get("userDownloadedSongs&userId=" + userId).getJSONObject("user_downloaded_songs"), "songId", "s07"));
        assertEquals(1, rows("s07").size());
        DownloadsTable row = rows("s07").get(0);
        assertEquals("s07", row.getId());
        assertEquals("Song s07", row.getTitle());
        // A length above zero shows that the audio and the cover were written to the paths the row
        // stores, not just that the row was inserted.
        assertTrue(new File(row.getUrl()).length() > 0);
        assertTrue(new File(row.getCover()).length() > 0);

        // A second download of the same song completes, giving a second notification, but must not
        // add a second row.
        new DownloadSongTask(context(), song).execute(song.getUrl());
        waitFor(() -> completeNotifications() == 2);
        assertEquals(1, rows("s07").size());

        // Removal as the downloads screen does it, with the song read back from Room.
        Song downloaded = new DatabaseHelper().downlaodsTableToSongs(rows("s07")).get(0);
        new RemoveUserDownloadedSongTask(downloaded).execute().get();
        assertTrue(rows("s07").isEmpty());
        // The files named in the row go with the row, along with the local mark and the entry in
        // the server's list.
        assertFalse(new File(downloaded.getUrl()).exists());
        assertFalse(new File(downloaded.getCover()).exists());
        assertFalse(new Download().isSongDownloaded("s07"));
        assertFalse(keyedHas(get("userDownloadedSongs&userId=" + userId).getJSONObject("user_downloaded_songs"), "songId", "s07"));
    }

    @Test
    public void syncDownloadsTheServerListSilently() throws Exception {
        // Switches to a user id for which the server already lists downloaded songs.
        prefs().edit().putString("userId", "10393cba6e").commit();
        int before = downloadCount("s08");
        // Not awaited; the test polls until both listed songs, s02 and s08, are marked as
        // downloaded.
        new SyncMyDownloadsTask().execute(url(R.string.android_base_Api_Url) + "?method=get&action=userDownloadedSongs&userId=10393cba6e");
        waitFor(() -> new Download().isSongDownloaded("s02") && new Download().isSongDownloaded("s08"));
        assertEquals(1, rows("s02").size());
        assertEquals(1, rows("s08").size());
        // Unlike DownloadSongTask, the sync leaves the server's download counter unchanged.
        assertEquals(before, downloadCount("s08"));
    }

    @Test
    public void syncSkipsAMalformedEntryAndGoesOn() throws Exception {
        // A complete entry in the server's list shape, with songs keyed "0", "1", ... and artists
        // nested in the same way.
        JSONObject good = new JSONObject().put("songId", "s11").put("songName", "Song s11").put("songCover", "http://localhost:18080/media/covers/s11.jpg")
                .put("songAvailability", "free").put("songAudioFileUrl", "http://localhost:18080/media/audio/s11.mp3")
                .put("artists", new JSONObject().put("0", new JSONObject().put("artistName", "Ada Lagos")));
        // A copy of the good entry under another id with an empty artists object; it comes first,
        // so the test shows that the loop carries on past it.
        JSONObject noArtists = new JSONObject(good.toString()).put("songId", "s14").put("artists", new JSONObject());
        // Called directly with a hand-built list, so no request to the server is involved.
        new SyncMyDownloadsTask().processDownloadedSongs(new JSONObject().put("0", noArtists).put("1", good));
        waitFor(() -> new Download().isSongDownloaded("s11"));
        // Checked only after s11 is done, by which time s14, which came first, has had its turn
        // and been skipped.
        assertFalse(new Download().isSongDownloaded("s14"));
    }

    /** True while this process still has the file open. */
    private static boolean stillOpen(File file) throws Exception {
        // Resolves the path the same way each /proc/self/fd link is resolved, so the two compare
        // as plain strings; this needs a /proc file system, as on Linux.
        String path = file.getCanonicalPath();
        for (File fd : new File("/proc/self/fd").listFiles())
            if (path.equals(fd.getCanonicalPath())) return true; // a descriptor closed meanwhile resolves to no file
        return false;
    }

    @Test
    public void albumFilesTheServerLacksAreNotLeftOpen() throws Exception {
        // An album with no songs is enough, since the test calls the task's file helpers directly.
        DownloadAlbumTask task = new DownloadAlbumTask(context(), new Album(0, "al1", "Lagos Nights", "Ada Lagos", "", true), new ArrayList<Song>());
        // gone.jpg is not on the server, so the download returns null, and the file that
        // createImageFile names for it must no longer be held open.
        assertNull(task.downloadAndSaveImageFile("http://localhost:18080/media/covers/500x500/gone.jpg"));
        assertFalse(stillOpen(task.createImageFile("gone.jpg")));
        // The same check for an audio file the server lacks.
        assertNull(task.downloadAndSaveAudioFile(serverSong("gone")));
        assertFalse(stillOpen(task.createMusicFile("gone.mp3")));
    }

    @Test
    public void playlistDownloadAndAlbumAndPlaylistRemoval() throws Exception {
        // The song count is given as "2" to match the two songs passed below; it is read back from
        // the stored playlist row later.
        Playlist playlist = new Playlist("p2", "Sunday Gospel", "http://localhost:18080/media/covers/p2.jpg", "2");
        new DownloadPlaylistTask(context(), playlist, new ArrayList<>(Arrays.asList(serverSong("s12"), serverSong("s13")))).execute();
        // One notification covers the whole playlist, not one per song.
        waitFor(() -> completeNotifications() == 1);
        assertTrue(new Download().isPlaylistDownloaded("p2"));
        SelromexAppDatabase db = db();
        // Reads the playlist's song rows back as Song objects, whose URLs are local file paths,
        // checked here by length.
        ArrayList<Song> songs = new DatabaseHelper().playlistDownloadSongsTableToSongs(db.getPlaylistDownloadSongsDAO().getSongsByPlaylistId("p2"));
        assertEquals(2, songs.size());
        assertTrue(new File(songs.get(1).getUrl()).length() > 0);
        assertEquals("2", db.getPlaylistDownloadsDAO().getPlaylistById("p2").get(0).getSongCount());

        // Removal is given the songs read from Room, so the files it deletes are the local ones
        // they name.
        new RemoveUserDownloadedPlaylistTask(playlist, songs).execute().get();
        assertFalse(new Download().isPlaylistDownloaded("p2"));
        assertTrue(db.getPlaylistDownloadsDAO().getPlaylistById("p2").isEmpty());
        assertTrue(db.getPlaylistDownloadSongsDAO().getSongsByPlaylistId("p2").isEmpty());
        assertFalse(new File(songs.get(1).getUrl()).exists());

        // An album download (DownloadAlbumTask's rows and mark), its server count, then its removal.
        int before = downloadCount("s01");
        // Counting an album download raises the server's count for s01 by one.
        new UpdateNumOfAlbumDownloadTask().execute("al1").get();
        assertEquals(before + 1, downloadCount("s01"));
        // The row and the mark that DownloadAlbumTask would leave are made by hand, so the removal
        // has something to undo.
        AlbumDownloadsTable albumRow = new AlbumDownloadsTable();
        albumRow.setId("al1");
        albumRow.setTitle("Lagos Nights");
        db.getAlbumDownloadsDAO().insert(albumRow);
        new Download().addAlbumToDownload("al1");
        // Takes an empty String array; the removal must clear both the mark and the Room row.
        new RemoveUserDownloadedAlbumTask(new Album(0, "al1", "Lagos Nights", "Ada Lagos", "", true), new ArrayList<Song>()).execute(new String[0]).get();
        assertFalse(new Download().isAlbumDownloaded("al1"));
        assertTrue(db.getAlbumDownloadsDAO().getDownloadByAlbumId("al1").isEmpty());
        // Closed only here, because one handle serves both halves of the test.
        db.close();
    }
}
