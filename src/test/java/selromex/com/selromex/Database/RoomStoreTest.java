/*
 * Checks the Room tables through DatabaseHelper's converters. Each write runs in its own
 * short-lived database on a worker thread; reads turn rows into Song, Album and Playlist objects
 * and check order, fields, download flags and deletion by id. Downloads, album downloads and
 * playlist downloads read newest first, while a container's songs come back in insertion order.
 * Re-inserting an existing download id moves it to the front instead of duplicating it, and play
 * history gives one entry per song.
 */
package selromex.com.selromex.Database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.room.Room;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import selromex.com.selromex.Model.Album;
import selromex.com.selromex.Model.Playlist;
import selromex.com.selromex.Model.Song;

/** Rows written as the download tasks and the player write them, read back as the screens read them. */
@RunWith(RobolectricTestRunner.class)
public class RoomStoreTest {
    /**
     * Every builder below opens the same database name, so rows written in one step are visible to
     * later steps.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final DatabaseHelper helper = new DatabaseHelper();

    /**
     * One step run against a database that onWorker builds before the step and closes after it.
     */
    interface Work { void run(SelromexAppDatabase db); }

    /** Room refuses the main thread: each step opens the database on a worker, as the callers do, and closes it. */
    private void onWorker(final Work work) throws Exception {
        // A one-slot array lets the worker hand its failure back, since the anonymous Runnable can
        // only capture effectively final locals.
        final Throwable[] failure = new Throwable[1];
        Thread thread = new Thread(new Runnable() {
            public void run() {
                SelromexAppDatabase db = Room.databaseBuilder(context, SelromexAppDatabase.class, "db-selromex").build();
                // Catching Throwable keeps the close on the next line running even when an
                // assertion inside the step fails.
                try { work.run(db); } catch (Throwable t) { failure[0] = t; }
                db.close();
            }
        });
        thread.start();
        // join makes each step finish, writes included, before the next step or assertion starts.
        thread.join();
        // AssertionErrors are rethrown as they are, so JUnit reports a test failure rather than an
        // error. Any other failure is wrapped in an Exception, which the test methods declare.
        if (failure[0] instanceof AssertionError) throw (AssertionError) failure[0];
        if (failure[0] != null) throw new Exception(failure[0]);
    }

    /**
     * Writes one downloads row the way a finished song download would, with local-looking paths
     * for file and cover, in its own worker step per call.
     */
    private void downloadSong(final String id) throws Exception {
        onWorker(new Work() { public void run(SelromexAppDatabase db) {
            DownloadsTable row = new DownloadsTable();
            row.setId(id); row.setTitle("Title " + id); row.setArtist("A ft B");
            row.setUrl("/files/.Music/Songs/" + id + ".mp3"); row.setCover("/files/.Image/Songs/" + id + ".jpg");
            db.getDownloadsDAO().insert(row);
        }});
    }

    @Test
    public void downloadedSongsComeBackNewestFirstAndGoById() throws Exception {
        downloadSong("s1");
        downloadSong("s2");
        downloadSong("s3");
        // s1 is downloaded again. The expected three songs with s1 first show that the second
        // insert replaces the first row and becomes the newest.
        downloadSong("s1");
        onWorker(new Work() { public void run(SelromexAppDatabase db) {
            DownloadsDAO dao = db.getDownloadsDAO();
            db.close(); // as the screens do, before the query
            ArrayList<Song> songs = helper.downlaodsTableToSongs(dao.getDownloadsNewToOld());
            assertEquals(3, songs.size());
            assertEquals("s1", songs.get(0).getId());
            assertEquals("s3", songs.get(1).getId());
            assertEquals("Title s1", songs.get(0).getTitle());
            assertEquals("A ft B", songs.get(0).getArtist());
            assertEquals("/files/.Music/Songs/s1.mp3", songs.get(0).getUrl());
            assertEquals("/files/.Image/Songs/s1.jpg", songs.get(0).getCover());
            // The row never sets a flag, yet songs converted from the downloads table carry the
            // download flag.
            assertTrue(songs.get(0).getDownloadFlag());
            assertEquals(1, helper.downlaodsTableToSongs(dao.getDownloadBySongId("s2")).size());

            // Deleting by id removes only s2, so the count falls from three to two.
            dao.deleteDownloadBySongId("s2");
            assertTrue(dao.getDownloadBySongId("s2").isEmpty());
            assertEquals(2, dao.getDownloadsNewToOld().size());
        }});
    }

    /**
     * Writes the album row in one step, then each track in its own step. Every track shares the
     * album's cover path and points back to the album through its id.
     */
    private void downloadAlbum(final String albumId, final String... songIds) throws Exception {
        onWorker(new Work() { public void run(SelromexAppDatabase db) {
            AlbumDownloadsTable album = new AlbumDownloadsTable();
            album.setId(albumId); album.setTitle("Album " + albumId); album.setArtist("Artist"); album.setCover("/c/" + albumId + ".jpg");
            db.getAlbumDownloadsDAO().insert(album);
        }});
        for (final String songId : songIds) {
            onWorker(new Work() { public void run(SelromexAppDatabase db) {
                AlbumDownloadSongsTable song = new AlbumDownloadSongsTable();
                song.setId(songId); song.setTitle("Track " + songId); song.setArtist("Artist");
                song.setUrl("/m/" + songId + ".mp3"); song.setCover("/c/" + albumId + ".jpg"); song.setAlbumId(albumId);
                db.getAlbumDownloadSongsDAO().insert(song);
            }});
        }
    }

    @Test
    public void downloadedAlbumWithItsSongs() throws Exception {
        downloadAlbum("a1", "t1", "t2");
        // t9 is inserted before t3, so the checks below show tracks come back in insertion order,
        // not sorted by id.
        downloadAlbum("a2", "t9", "t3", "t4");
        onWorker(new Work() { public void run(SelromexAppDatabase db) {
            AlbumDownloadsDAO albums = db.getAlbumDownloadsDAO();
            AlbumDownloadSongsDAO songs = db.getAlbumDownloadSongsDAO();
            ArrayList<Album> all = helper.albumDownloadsTableToAlbums(albums.getDownloadsNewToOld());
            assertEquals(2, all.size());
            assertEquals("a2", all.get(0).getId());
            assertEquals("a1", all.get(1).getId());

            // get(0) relies on the id lookup returning exactly one row.
            Album album = helper.albumDownloadsTableToAlbums(albums.getDownloadByAlbumId("a2")).get(0);
            assertEquals("Album a2", album.getAlbumName());
            assertEquals("Artist", album.getArtistName());
            assertEquals("/c/a2.jpg", album.getCover());
            assertTrue(album.getDownloadFlag());
            ArrayList<Song> tracks = helper.albumDownloadSongsTableToSongs(songs.getSongsByAlbumId("a2"));
            assertEquals(3, tracks.size());
            assertEquals("t9", tracks.get(0).getId());
            assertEquals("t4", tracks.get(2).getId());
            assertEquals("/m/t4.mp3", tracks.get(2).getUrl());
            assertTrue(tracks.get(2).getDownloadFlag());

            // Songs are deleted before their album. a1's two tracks are checked afterwards to show
            // that both deletes are limited to a2.
            songs.deleteSongsByAlbumId("a2");
            albums.deleteDownloadByAlbumId("a2");
            assertTrue(albums.getDownloadByAlbumId("a2").isEmpty());
            assertTrue(songs.getSongsByAlbumId("a2").isEmpty());
            assertEquals(2, songs.getSongsByAlbumId("a1").size());
        }});
    }

    /**
     * Unlike downloadAlbum, writes the playlist and all its songs in one worker step. The song
     * count is stored as text from the number of ids given, for example "2" for p2.
     */
    private void downloadPlaylist(final String playlistId, final String... songIds) throws Exception {
        onWorker(new Work() { public void run(SelromexAppDatabase db) {
            PlaylistDownloadsTable playlist = new PlaylistDownloadsTable();
            playlist.setId(playlistId); playlist.setTitle("List " + playlistId); playlist.setCover("/c/" + playlistId + ".jpg");
            playlist.setSongCount(String.valueOf(songIds.length));
            db.getPlaylistDownloadsDAO().insert(playlist);
            for (String songId : songIds) {
                PlaylistDownloadSongsTable song = new PlaylistDownloadSongsTable();
                song.setId(songId); song.setTitle("Song " + songId); song.setArtist("Artist");
                song.setUrl("/m/" + songId + ".mp3"); song.setCover("/c/" + songId + ".jpg"); song.setPlaylistId(playlistId);
                db.getPlaylistDownloadSongsDAO().insert(song);
            }
        }});
    }

    @Test
    public void downloadedPlaylistWithItsSongs() throws Exception {
        downloadPlaylist("p1", "x1");
        downloadPlaylist("p2", "x3", "x2");
        onWorker(new Work() { public void run(SelromexAppDatabase db) {
            PlaylistDownloadsDAO playlists = db.getPlaylistDownloadsDAO();
            PlaylistDownloadSongsDAO songs = db.getPlaylistDownloadSongsDAO();
            ArrayList<Playlist> all = helper.playlistDownloadsTableToPlaylists(playlists.getDownloadsNewToOld());
            assertEquals("p2", all.get(0).getId());
            assertEquals("p1", all.get(1).getId());

            Playlist playlist = helper.playlistDownloadsTableToPlaylists(playlists.getPlaylistById("p2")).get(0);
            assertEquals("List p2", playlist.getTitle());
            assertEquals("/c/p2.jpg", playlist.getCover());
            // The count is stored as a String, so it is parsed before comparing; p2 was given two
            // song ids.
            assertEquals(2, Integer.parseInt(playlist.getSongCount()));
            ArrayList<Song> tracks = helper.playlistDownloadSongsTableToSongs(songs.getSongsByPlaylistId("p2"));
            assertEquals("x3", tracks.get(0).getId());
            assertEquals("x2", tracks.get(1).getId());
            assertEquals("/m/x2.mp3", tracks.get(1).getUrl());
            assertTrue(tracks.get(1).getDownloadFlag());

            // Songs are removed before their playlist. The final count of one shows p1 is
            // untouched.
            songs.deleteSongsByPlaylistId("p2");
            playlists.deletePlaylistByPlaylistId("p2");
            assertTrue(playlists.getPlaylistById("p2").isEmpty());
            assertTrue(songs.getSongsByPlaylistId("p2").isEmpty());
            assertEquals(1, playlists.getDownloadsNewToOld().size());
        }});
    }

    /**
     * Writes a play-history row stamped with the current time. Unlike download rows, the download
     * flag is stored as passed in.
     */
    private void played(final String id, final boolean downloadFlag) throws Exception {
        onWorker(new Work() { public void run(SelromexAppDatabase db) {
            PlayHistoryTable row = new PlayHistoryTable();
            row.setId(id); row.setTitle("Title " + id); row.setArtist("Artist"); row.setUrl("http://x/" + id + ".mp3");
            row.setCover("http://x/" + id + ".jpg"); row.setDownloadFlag(downloadFlag); row.setTime(System.currentTimeMillis());
            db.getPlayHistoryDAO().insert(row);
        }});
    }

    @Test
    public void playHistoryComesBackNewestFirstOncePerSong() throws Exception {
        // h1 is played twice around h2. The read below expects a single h1 entry, now the newest.
        played("h1", true);
        played("h2", false);
        played("h1", true);
        final List<Song> songs = new ArrayList<Song>();
        // HistoryActivity reads it on the main thread.
        SelromexAppDatabase db = Room.databaseBuilder(context, SelromexAppDatabase.class, "db-selromex").allowMainThreadQueries().build();
        // Runs on the test thread, which works only because this builder allows main-thread
        // queries.
        songs.addAll(helper.playHistoryTableToSongs(db.getPlayHistoryDAO().getALLNewestPlayHistory()));
        db.close();
        assertEquals(2, songs.size());
        assertEquals("h1", songs.get(0).getId());
        // The flag comes back as written: true for h1, false for h2.
        assertTrue(songs.get(0).getDownloadFlag());
        assertEquals("h2", songs.get(1).getId());
        assertFalse(songs.get(1).getDownloadFlag());
        assertEquals("http://x/h2.mp3", songs.get(1).getUrl());
    }
}
