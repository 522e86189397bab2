/*
 * Runs three SQLite-backed stores under Robolectric: each test opens a store, writes rows, reads
 * them back, removes some and closes it. Duplicate queue entries stay separate rows, an update by
 * playlist id touches only the exact id, and history reads come newest first.
 */
package selromex.com.selromex.Database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import selromex.com.selromex.Model.Song;

/** The first commit's legacy queue and history, over MySQLiteDatabase. */
@RunWith(RobolectricTestRunner.class)
public class LegacyStoreTest {

    @Test
    public void queueRoundTripAndRemoval() {
        QueueMySQL queue = new QueueMySQL(RuntimeEnvironment.getApplication());
        queue.open();
        Song first = queue.createPlaylistSong("q1", "One", "Artist", "http://x/1.mp3", "http://x/1.jpg");
        queue.createPlaylistSong("q2", "Two", "Artist", "http://x/2.mp3", "http://x/2.jpg");
        // Queuing q1 a second time adds a row; the count of 4 below shows duplicates are kept.
        queue.createPlaylistSong("q1", "One", "Artist", "http://x/1.mp3", "http://x/1.jpg");
        queue.createPlaylistSong("q3", "Three", "Artist", "http://x/3.mp3", "http://x/3.jpg");
        assertEquals("q1", first.getId());
        assertEquals("http://x/1.mp3", first.getUrl());
        assertEquals("Two", queue.getSongById("q2").getTitle());
        assertEquals(4, queue.getAllQueuedSongs().size());

        // Removes only the row with first's column id, so one q1 row survives and the count goes
        // from 4 to 3.
        queue.removeSongByColId((int) first.getColId());
        assertEquals(3, queue.getAllQueuedSongs().size());
        // Removes every remaining q1 row, leaving q2 and q3 in insertion order.
        queue.removeSongBySongId("q1");
        ArrayList<Song> left = queue.getAllQueuedSongs();
        assertEquals(2, left.size());
        assertEquals("q2", left.get(0).getId());
        assertEquals("q3", left.get(1).getId());
        assertEquals("", queue.getSongById("q1").getId());

        // After dropping and recreating, the table is empty but still readable.
        queue.dropAndRecreateTable();
        assertTrue(queue.getAllQueuedSongs().isEmpty());
        queue.close();
    }

    @Test
    public void playlistUpdateChangesOnlyThatPlaylist() {
        UserPlaylistsMySQL playlists = new UserPlaylistsMySQL(RuntimeEnvironment.getApplication());
        playlists.open();
        playlists.createPlaylist("Mine", "my_list", "http://x/1.jpg", "1");
        // myXlist and MY_LIST differ from my_list only where SQL LIKE's _ wildcard or case folding
        // would still match them, so the checks below show the update matches the id exactly.
        playlists.createPlaylist("Other", "myXlist", "http://x/2.jpg", "4");
        playlists.createPlaylist("Loud", "MY_LIST", "http://x/3.jpg", "7");
        assertEquals("Mine too", playlists.insertUpdatePlaylist("Mine too", "my_list", "http://x/1.jpg", "2").getTitle());
        assertEquals("Other", playlists.getPlaylistByPlaylistId("myXlist").getTitle());
        assertEquals("4", playlists.getPlaylistByPlaylistId("myXlist").getSongCount());
        assertEquals("Loud", playlists.getPlaylistByPlaylistId("MY_LIST").getTitle());
        // Still three rows: the update replaced my_list in place instead of adding a row.
        assertEquals(3, playlists.getAllPlaylists().size());
        playlists.close();
    }

    @Test
    public void historyRoundTripNewestFirstAndRemoval() {
        PlayHistoryMySQL history = new PlayHistoryMySQL(RuntimeEnvironment.getApplication());
        history.open();
        history.addSongToPlayHistory("h1", "One", "Artist", "http://x/1.mp3", "http://x/1.jpg", 0, 1000);
        history.addSongToPlayHistory("h2", "Two", "Artist", "http://x/2.mp3", "http://x/2.jpg", 1, 2000);
        // h3 is inserted last with array index 2, which getPlayHistoryLastSong is expected to
        // return below.
        history.addSongToPlayHistory("h3", "Three", "Artist", "http://x/3.mp3", "http://x/3.jpg", 2, 3000);
        ArrayList<Song> songs = history.getAllSongs();
        assertEquals(3, songs.size());
        assertEquals("h3", songs.get(0).getId());
        assertEquals("h1", songs.get(2).getId());
        assertEquals("Three", songs.get(0).getTitle());

        Song last = history.getPlayHistoryLastSong();
        assertEquals("h3", last.getId());
        assertEquals(2, last.getSongArrayIndex());
        // Deleting the newest entry makes h2 the last song and leaves two songs.
        history.deleteSong(last);
        assertEquals("h2", history.getPlayHistoryLastSong().getId());
        assertEquals(2, history.getLastPlayedSongs().size());
        history.close();
    }
}
