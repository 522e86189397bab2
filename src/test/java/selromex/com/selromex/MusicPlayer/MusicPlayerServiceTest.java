/*
 * Drives MusicPlayerService under Robolectric, with ShadowMediaPlayer told that each of six song
 * URLs lasts 3000 ms. setUp clears the user preferences, builds the songs, starts the service and
 * takes the instance its binder returns. idle() advances the main looper's clock so that
 * preparation and song completion actually happen. The tests cover moving between songs at both
 * ends of the list, repeat and shuffle modes, queue edits, and the play history and guest trial
 * written as songs start.
 */
package selromex.com.selromex.MusicPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.room.Room;

import com.facebook.FacebookSdk;
import com.facebook.internal.FacebookInitProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import selromex.com.selromex.Database.PlayHistoryTable;
import selromex.com.selromex.Database.SelromexAppDatabase;
import selromex.com.selromex.Model.Song;
import selromex.com.selromex.Model.User;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerServiceTest {
    /**
     * The length, in milliseconds, that every song reports; idling SONG_MS after a start lets that
     * song finish.
     */
    private static final int SONG_MS = 3000;
    private ServiceController<MusicPlayerService> controller;
    private MusicPlayerService service;
    /**
     * Songs s1 to s6 at indexes 0 to 5; most tests play only the first three.
     */
    private final ArrayList<Song> songs = new ArrayList<>();

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        // User keeps its preferences in the Facebook SDK's context.
        FacebookSdk.getApplicationContext().getSharedPreferences("SelromexSharedPreferences", Context.MODE_PRIVATE).edit().clear().commit();
        // Drops media info registered by earlier tests before this test registers its own.
        ShadowMediaPlayer.resetStaticState();
        for (int i = 1; i <= 6; i++) {
            String url = "http://localhost:18080/media/audio/s" + i + ".mp3";
            // What a device's decoder would report for the stand-in's short MP3s.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(SONG_MS, 50));
            songs.add(new Song(i - 1, "s" + i, "Song " + i, "Artist", url, "", true));
        }
        // As the screens do: start it, then use the service the binder hands back.
        controller = Robolectric.buildService(MusicPlayerService.class).create().startCommand(0, 1);
        service = ((MusicPlayerService.MusicPlayerBinder) controller.get().onBind(new Intent())).getService();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    private static void idle(long ms) {
        // idleFor advances the looper's clock by ms and runs every task that falls due in that
        // time, such as preparation at 50 ms or completion at SONG_MS.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void play(int from) {
        // Always plays s1 to s3, copied into a new list, so the tests' indexes run from 0 to 2.
        service.playPlaylist(new ArrayList<>(songs.subList(0, 3)), from);
        idle(100);
    }

    private void assertPlaying(int index) {
        // Checks the index, that the song playing is the one at that index, and that it is
        // playing.
        assertEquals(index, service.getCurrentPlayingSongIndex());
        assertEquals(songs.get(index).getId(), service.getCurrentPlayingSong().getId());
        assertTrue(service.isPlaying());
    }

    @Test
    public void playsChosenIndexAndStopsAtBothEnds() {
        // The service is in the foreground right after it starts, before any song is played.
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());
        assertEquals(0, service.getSongList().size());

        ArrayList<Song> list = new ArrayList<>(songs.subList(0, 3));
        service.playPlaylist(list, 1);
        list.clear(); // the screens refill their lists; the service keeps its copy
        // Preparing stays true from playPlaylist until the 50 ms preparation delay has passed.
        assertTrue(service.isPreparing());
        idle(100);
        assertFalse(service.isPreparing());
        assertPlaying(1);
        // The total time comes from the duration registered for the song's URL.
        assertEquals(SONG_MS, service.getTotalTime());

        service.playNext();
        idle(100);
        assertPlaying(2);
        service.playNext(); // last song, repeat off: stays
        idle(100);
        assertPlaying(2);
        // With repeat off, the end of the last song leaves the index at 2 and stops playback.
        idle(SONG_MS); // ends: nothing follows
        assertFalse(service.isPlaying());
        assertEquals(2, service.getCurrentPlayingSongIndex());

        service.playPrevious();
        // Two taps from index 2 reach index 0 before idling, so only the final song gets prepared.
        service.playPrevious();
        idle(100);
        assertPlaying(0);
        service.playPrevious(); // first song: stays
        idle(100);
        assertPlaying(0);
        // The end of a song that isn't last starts the next one, which then needs its own
        // preparation time.
        idle(SONG_MS); // ends: the next one starts
        idle(100);
        assertPlaying(1);

        service.pausePlayer(true);
        assertFalse(service.isPlaying());
        // startPlayer clears a set preparing flag as well as resuming playback.
        service.setIsPreparing(true);
        service.startPlayer();
        assertFalse(service.isPreparing());
        assertPlaying(1);
    }

    @Test
    public void repeatAndShuffleRules() {
        assertEquals("ACTION_REPEAT_OFF", service.getOnRepeatStatus());
        // Each call moves to the next repeat mode (off, all, one, then off again) and returns a
        // label for the new mode.
        assertEquals("Repeat all", service.setOnRepeatStatus());
        assertEquals("ACTION_REPEAT_ALL", service.getOnRepeatStatus());
        play(2);
        // With repeat all, next from the last index wraps to 0 and previous from 0 wraps to 2. The
        // end of index 2 then wraps to 0, and SONG_MS + 100 covers both the song's end and the
        // next preparation.
        service.playNext();
        idle(100);
        assertPlaying(0);
        service.playPrevious();
        idle(100);
        assertPlaying(2);
        idle(SONG_MS + 100);
        assertPlaying(0);

        assertEquals("Repeat one", service.setOnRepeatStatus());
        assertEquals("ACTION_REPEAT_ONE", service.getOnRepeatStatus());
        // With repeat one, the end of the song restarts the same index 0.
        idle(SONG_MS + 100);
        assertPlaying(0);
        service.playNext(); // a tap still moves on
        idle(100);
        assertPlaying(1);
        assertEquals("Repeat off", service.setOnRepeatStatus());
        assertEquals("ACTION_REPEAT_OFF", service.getOnRepeatStatus());

        assertEquals("ACTION_SHUFFLE_OFF", service.getOnShuffleStatus());
        assertEquals("Shuffle on", service.setOnShuffleStatus());
        assertEquals("ACTION_SHUFFLE_ON", service.getOnShuffleStatus());
        // With shuffle on, each of 20 taps must pick an index other than the current one, stay
        // within 0 to 2 and keep playing.
        for (int i = 0; i < 20; i++) {
            int before = service.getCurrentPlayingSongIndex();
            service.playNext();
            idle(100);
            assertNotEquals(before, service.getCurrentPlayingSongIndex());
            assertTrue(service.getCurrentPlayingSongIndex() < 3);
            assertTrue(service.isPlaying());
        }
        assertEquals("Shuffle off", service.setOnShuffleStatus());
        assertEquals("ACTION_SHUFFLE_OFF", service.getOnShuffleStatus());
    }

    @Test
    public void queueAddAndRemove() {
        // Adding a song to an empty queue makes it current without starting it.
        service.addSongToQueue(songs.get(0)); // becomes current, not played
        idle(100);
        assertEquals("s1", service.getCurrentPlayingSong().getId());
        assertFalse(service.isPlaying());
        service.addPlaylistToQueue(new ArrayList<>(songs.subList(1, 4)));
        // One song added alone plus three added as a list gives four.
        assertEquals(4, service.getQueuedSongs().size());

        service.playSong(2);
        idle(100);
        assertPlaying(2);
        // Removing index 0 while index 2 plays shifts the current index down to 1, and s3 keeps
        // playing.
        service.removeSongFromQueue(songs.get(0), 0); // before current: same song stays current
        assertEquals(1, service.getCurrentPlayingSongIndex());
        assertEquals("s3", service.getCurrentPlayingSong().getId());
        assertTrue(service.isPlaying());
        // Removing the current s3 at index 1 leaves s2 and s4, and s4, now at index 1, starts.
        service.removeSongFromQueue(songs.get(2), 1); // the current one: the next plays
        idle(100);
        assertEquals(2, service.getQueuedSongs().size());
        assertEquals("s4", service.getCurrentPlayingSong().getId());
        assertTrue(service.isPlaying());

        // playSingleSong replaces the whole list with just that song.
        service.playSingleSong(songs.get(5));
        idle(100);
        assertEquals(1, service.getSongList().size());
        assertEquals("s6", service.getCurrentPlayingSong().getId());
        assertTrue(service.isPlaying());
    }

    @Test
    public void historyPerStartedSongAndGuestTrialAtFive() throws Exception {
        User user = new User();
        // Plays all six songs, starting at s1.
        service.playPlaylist(songs, 0);
        idle(100);
        // s1 plus four next taps (s2 to s5) make five started songs, which ends the guest trial.
        for (int i = 0; i < 4; i++) {
            assertFalse(user.isUserPassSongTrial());
            service.playNext();
            idle(100);
        }
        assertEquals(5, user.getNumberOfListenedSongs());
        assertTrue(user.isUserPassSongTrial());
        // Five history rows, newest first, so s5 is at 0 and s1 at 4.
        List<PlayHistoryTable> history = waitForHistory(5, "s5"); // newest first
        assertEquals("s4", history.get(1).getId());
        assertEquals("s1", history.get(4).getId());

        user.login("u1", true, "Ada");
        // After login, starting s1 again leaves the count at 5, and the history stays at five rows
        // with s1 moved to the top.
        service.playSong(0); // s1 again: one row per song, now the newest
        idle(100);
        assertTrue(service.isPlaying());
        assertEquals(5, user.getNumberOfListenedSongs());
        waitForHistory(5, "s1");
        user.logout();
        // Logging out keeps the count of 5, so the trial stays used up.
        assertTrue(user.isUserPassSongTrial());
    }

    // History is written on a worker thread.
    private List<PlayHistoryTable> waitForHistory(int rows, String newestId) throws InterruptedException {
        // A separate connection to the app's database file, opened for this read and closed in the
        // finally block.
        SelromexAppDatabase db = Room.databaseBuilder(RuntimeEnvironment.getApplication(), SelromexAppDatabase.class, "db-selromex").allowMainThreadQueries().build();
        try {
            List<PlayHistoryTable> history = db.getPlayHistoryDAO().getALLNewestPlayHistory();
            // Re-reads up to 100 times, 50 ms apart (about 5 s), until there are enough rows and
            // the newest has the given id; the asserts below then judge whatever was read last.
            for (int i = 0; i < 100 && (history.size() < rows || !history.get(0).getId().equals(newestId)); i++) {
                Thread.sleep(50);
                history = db.getPlayHistoryDAO().getALLNewestPlayHistory();
            }
            assertEquals(rows, history.size());
            assertEquals(newestId, history.get(0).getId());
            return history;
        } finally {
            db.close();
        }
    }
}
