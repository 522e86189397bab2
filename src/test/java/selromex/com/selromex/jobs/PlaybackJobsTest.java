/*
 * Drives the app's playback screens under Robolectric as a user would. Each case boots a fresh
 * host through AppHost.boot, which binds one shared MusicPlayerService, and then builds
 * MainActivity, AlbumActivity, NowPlayingActivity or QueueActivity and taps their views. Time
 * moves only when the helpers advance the main looper, so each tap is followed by idle(...) or
 * AppHost.waitFor before the player state, footer text, icons, toasts or next started activity are
 * checked. Going offline is done by clearing the active NetworkInfo and later putting the saved
 * one back.
 */
package selromex.com.selromex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import selromex.com.selromex.AlbumActivity;
import selromex.com.selromex.JobTestSupport;
import selromex.com.selromex.LoginSignUpActivity;
import selromex.com.selromex.MainActivity;
import selromex.com.selromex.Model.Album;
import selromex.com.selromex.Model.Song;
import selromex.com.selromex.MusicPlayer.MusicPlayerService;
import selromex.com.selromex.NowPlayingActivity;
import selromex.com.selromex.QueueActivity;
import selromex.com.selromex.R;
import selromex.com.selromex.SongActivity;
import selromex.host.AppHost;

/** J16-J26: playback as a user drives it through the screens, against the stand-in. Songs last 2 s. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest {
    /**
     * The service returned by boot; every screen that binds MusicPlayerService gets its binder, so
     * assertions on this object see what the screens did to it.
     */
    private MusicPlayerService player;

    /**
     * Runs before each case, so each case starts with library state reset and a new service whose
     * queue is empty.
     */
    @Before
    public void setUp() throws Exception {
        player = AppHost.boot();
    }

    private static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs everything due by then; idle(0)
        // runs only what is already due. boot gives media a 2000 ms duration, so the idle lengths
        // decide whether a song has ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(Activity a, int id) {
        // findViewById returns null for an id absent from the layout, and getText then throws
        // NullPointerException.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int icon(Activity a, int id) {
        // Reads the resource id Robolectric recorded when the image's drawable was created, so
        // assertions compare against R.drawable ids rather than pixels.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void pick(int item) {
        // The menu must have been opened by the click just before; the item is then delivered
        // straight to its click listener, as a tap on it would, and idle(0) runs what the handler
        // posted.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        idle(0);
    }

    private static boolean shown(FragmentActivity a, String tag) {
        // Fragment transactions commit asynchronously, so pending looper work is drained first or
        // a dialog shown a moment ago would not yet be found by its tag.
        idle(0);
        return a.getSupportFragmentManager().findFragmentByTag(tag) != null;
    }

    private static ConnectivityManager network() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** Sets the device offline; returns the network to restore it with. */
    private static NetworkInfo offline() {
        // Saved before clearing, because the caller passes this value back to setActiveNetworkInfo
        // to go online again.
        NetworkInfo net = network().getActiveNetworkInfo();
        shadowOf(network()).setActiveNetworkInfo(null);
        return net;
    }

    private static int listens(String song) throws Exception {
        // Reads songListenCount from the object under key "0" inside "song" in the server's reply
        // for that song id.
        return JobTestSupport.get("song&id=" + song).getJSONObject("song").getJSONObject("0").getInt("songListenCount");
    }

    private static MainActivity main() throws Exception {
        // Launched with the MAIN/LAUNCHER intent the home screen uses; the wait below holds until
        // the loading spinner is gone, that is, until the home data has arrived.
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        AppHost.waitFor(() -> a.findViewById(R.id.page_loading_progress_bar).getVisibility() == View.GONE);
        idle(0);
        return a;
    }

    /** The album page as a tapped album cell opens it (MainActivity.onAlbumPicked). */
    private static ActivityController<AlbumActivity> album(String id, String name) throws Exception {
        Bundle bundle = new Bundle();
        // Only the id and name carry data; the page has to fetch its songs by id.
        bundle.putParcelable("album", new Album(0, id, name, "", "", true));
        // The bundle is nested under mainActivityBundle, the extra AlbumActivity reads.
        ActivityController<AlbumActivity> c = Robolectric.buildActivity(AlbumActivity.class,
                new Intent().putExtra("mainActivityBundle", bundle)).setup();
        AppHost.waitFor(() -> c.get().findViewById(R.id.page_loading_progress_bar).getVisibility() == View.GONE);
        idle(0);
        // The controller is returned, not the activity, so a caller can drive the lifecycle as j18
        // does with pause and resume.
        return c;
    }

    private static View row(Activity a, int list, int position) {
        ListView l = a.findViewById(list);
        // ListView children exist only for visible rows and are indexed from the first visible
        // one, so a position scrolled off screen gives null.
        return l.getChildAt(position - l.getFirstVisiblePosition());
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity consumes the intent, so a later call sees only intents started
        // after it; the activity is then built from that same intent, as the system would build
        // it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T a = Robolectric.buildActivity(type, intent).setup().get();
        idle(0);
        return a;
    }

    /** Album al1 playing from its first song, then the footer tapped (J19 -> J20). */
    private NowPlayingActivity nowPlaying() throws Exception {
        AlbumActivity album = album("al1", "Lagos Nights").get();
        album.findViewById(R.id.album_play_button).performClick();
        // 200 ms lets the album start playing before the footer is tapped; the 150 ms after the
        // launch lets Now Playing show the current song.
        idle(200);
        album.findViewById(R.id.footer_player_layout).performClick();
        NowPlayingActivity np = next(album, NowPlayingActivity.class);
        idle(150);
        return np;
    }

    @Test
    public void j16_aSongTappedInTheSongsTabPlaysAloneAndTheFooterShowsIt() throws Exception {
        MainActivity main = main();
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(2).select();
        AppHost.waitFor(() -> {
            idle(50);
            RecyclerView grid = main.findViewById(R.id.all_songs_recycler_view);
            return grid != null && grid.getChildCount() > 1;
        });
        View cell = ((RecyclerView) main.findViewById(R.id.all_songs_recycler_view)).getChildAt(1);
        String title = ((TextView) cell.findViewById(R.id.item_title)).getText().toString();

        // The first tap on the second cell is made offline and must leave the player empty; the
        // same cell is tapped again once the saved network is back.
        NetworkInfo net = offline();
        cell.performClick();
        idle(200);
        assertNull("offline: nothing plays", player.getCurrentPlayingSong());

        shadowOf(network()).setActiveNetworkInfo(net);
        cell.performClick();
        idle(200);
        // A song tapped in the grid replaces the queue with just that song.
        assertEquals(1, player.getSongList().size());
        assertEquals(title, player.getCurrentPlayingSong().getTitle());
        assertTrue(player.isPlaying());
        assertEquals(title, text(main, R.id.footer_player_song_name));
    }

    @Test
    public void j16_j19_tapsWhileThePlayerServiceIsGoneDoNothing() throws Exception {
        MainActivity main = main();
        Application app = RuntimeEnvironment.getApplication();
        // MainActivity's own connection is found by its inner-class name prefix and told the
        // service went away, as the system tells it when the service dies; the service object
        // itself keeps running.
        for (ServiceConnection c : shadowOf(app).getBoundServiceConnections())
            if (c.getClass().getName().startsWith(MainActivity.class.getName() + "$")) c.onServiceDisconnected(new ComponentName(app, MusicPlayerService.class));
        row(main, R.id.top_songs_listView, 0).performClick();
        // A top-song row and every footer control are tapped, and none of them may reach the
        // player or start another screen.
        for (int id : new int[]{R.id.footer_player_layout, R.id.footer_player_play_pause_btn, R.id.footer_player_prev_btn, R.id.footer_player_next_btn})
            main.findViewById(id).performClick();
        idle(200);
        assertNull(player.getCurrentPlayingSong());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void j17_tapAnAlbumRowPlaysFromThatSongThenTheRest() throws Exception {
        AlbumActivity album = album("al1", "Lagos Nights").get();
        // Position 2 is the third row of al1, song s03; the whole album of six songs is queued
        // with it current.
        row(album, R.id.album_songs_list_view, 2).performClick();
        idle(100);
        assertEquals(6, player.getSongList().size());
        assertEquals("s03", player.getCurrentPlayingSong().getId());
        assertTrue(player.isPlaying());
        // 2100 ms passes the 2000 ms duration, so completion moves on to s04 and playback carries
        // on.
        idle(2100);
        assertEquals("s04", player.getCurrentPlayingSong().getId());
        assertTrue(player.isPlaying());
    }

    @Test
    public void j18_albumHeaderPlaysPausesAndResumesTheAlbum() throws Exception {
        // Read before playing so the one increment this play causes can be awaited; it reaches the
        // server off the main thread, hence waitFor.
        int before = listens("s07");
        ActivityController<AlbumActivity> c = album("al2", "Accra Gold");
        View button = c.get().findViewById(R.id.album_play_button);
        // The button's tag holds its state: play at first, pause while playing, resume after a
        // pause.
        assertEquals("play", button.getTag());

        button.performClick();
        idle(100);
        assertEquals("Now playing all songs in this album", ShadowToast.getTextOfLatestToast());
        assertEquals("s07", player.getCurrentPlayingSong().getId());
        assertTrue(player.isPlaying());
        assertEquals("pause", button.getTag());
        assertEquals(R.drawable.ic_pause_white_48dp, icon(c.get(), R.id.album_play_button));
        AppHost.waitFor(() -> listens("s07") == before + 1);

        // The activity's pause and resume must leave the tag at pause while the service keeps
        // playing.
        c.pause().resume();
        idle(100);
        assertEquals("pause", button.getTag());
        button.performClick();
        idle(100);
        assertFalse(player.isPlaying());
        assertEquals("resume", button.getTag());
        assertEquals(R.drawable.ic_play_arrow_white_48dp, icon(c.get(), R.id.album_play_button));

        button.performClick();
        idle(100);
        assertTrue(player.isPlaying());
        assertEquals("s07", player.getCurrentPlayingSong().getId());
        assertEquals("pause", button.getTag());
    }

    @Test
    public void j19_footerShowsTheSongAndDrivesThePlayer() throws Exception {
        // Media now takes 300 ms to prepare, so after 150 ms the buffering indicator stands in
        // place of the play/pause button, and after 300 ms more it is gone.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 300));
        AlbumActivity album = album("al1", "Lagos Nights").get();
        // With nothing queued, tapping the footer starts no activity.
        album.findViewById(R.id.footer_player_layout).performClick();
        assertNull("empty queue: no Now Playing", shadowOf(album).getNextStartedActivity());

        row(album, R.id.album_songs_list_view, 0).performClick();
        idle(150);
        assertEquals(View.VISIBLE, album.findViewById(R.id.buffering_indicator).getVisibility());
        assertEquals(View.GONE, album.findViewById(R.id.footer_player_play_pause_btn).getVisibility());
        idle(300);
        assertEquals("City Lights", text(album, R.id.footer_player_song_name));
        assertEquals(player.getCurrentPlayingSong().getArtist(), text(album, R.id.footer_player_song_artists));
        assertEquals(View.GONE, album.findViewById(R.id.buffering_indicator).getVisibility());
        // The stop icon shows while playing and the play icon while paused, as the clicks below
        // check.
        assertEquals(R.drawable.ic_stop_no_circle, icon(album, R.id.footer_player_play_pause_btn));
        ImageView cover = album.findViewById(R.id.footer_player_song_cover);
        // The cover image arrives on another thread, so it is polled until the footer holds the
        // decoded bitmap 64 pixels wide.
        AppHost.waitFor(() -> ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 64); // the stand-in's cover

        album.findViewById(R.id.footer_player_play_pause_btn).performClick();
        idle(150);
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.ic_play_no_circle, icon(album, R.id.footer_player_play_pause_btn));
        album.findViewById(R.id.footer_player_play_pause_btn).performClick();
        idle(150);
        assertTrue(player.isPlaying());
        assertEquals(R.drawable.ic_stop_no_circle, icon(album, R.id.footer_player_play_pause_btn));

        album.findViewById(R.id.footer_player_next_btn).performClick();
        // 500 ms covers the 300 ms preparation of the next song.
        idle(500);
        assertEquals("Danfo Ride", text(album, R.id.footer_player_song_name));
        album.findViewById(R.id.footer_player_prev_btn).performClick();
        idle(500);
        assertEquals("City Lights", text(album, R.id.footer_player_song_name));

        album.findViewById(R.id.footer_player_layout).performClick();
        Intent intent = shadowOf(album).getNextStartedActivity();
        assertEquals(NowPlayingActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void j20_nowPlayingShowsTheSongTimesAndSeeks() throws Exception {
        // A 60000 ms song with no preparation delay: progress 50 of the bar corresponds to 30000
        // ms, shown as 0:30, and the total shows as 1:00.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        NowPlayingActivity np = nowPlaying();
        assertEquals("City Lights", text(np, R.id.song_name));
        assertEquals(player.getCurrentPlayingSong().getArtist(), text(np, R.id.song_artists));
        idle(1000);
        assertEquals("0:01", text(np, R.id.current_duration_label));
        assertEquals("1:00", text(np, R.id.total_duration_label));
        // As a guest the cover disk starts with no animation; after 10 s more of looper time one
        // is set.
        assertNull("guest: the disk waits for the ad", np.findViewById(R.id.song_cover_disk_frame).getAnimation());

        SeekBar seek = np.findViewById(R.id.seek_progress_bar);
        seek.setProgress(50);
        // Called directly in place of the user lifting their finger off the bar, which is what
        // makes the player seek.
        np.onStopTrackingTouch(seek);
        idle(100);
        assertEquals("0:30", text(np, R.id.current_duration_label));
        assertEquals(50, seek.getProgress());

        np.findViewById(R.id.play_pause_btn).performClick();
        idle(200);
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.ic_play, icon(np, R.id.play_pause_btn));
        np.findViewById(R.id.play_pause_btn).performClick();
        idle(200);
        assertTrue(player.isPlaying());
        assertEquals(R.drawable.ic_stop, icon(np, R.id.play_pause_btn));

        np.findViewById(R.id.now_playing_next_btn).performClick();
        idle(200);
        assertEquals("Danfo Ride", text(np, R.id.song_name));
        np.findViewById(R.id.now_playing_prev_btn).performClick();
        idle(200);
        assertEquals("City Lights", text(np, R.id.song_name));

        idle(10000);
        assertNotNull("after ~10 s the disk turns", np.findViewById(R.id.song_cover_disk_frame).getAnimation());
        np.findViewById(R.id.now_playing_back_btn).performClick();
        assertTrue(np.isFinishing());
    }

    @Test
    public void j20_theSeekBarThumbStaysWhereItIsDraggedUntilReleased() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        NowPlayingActivity np = nowPlaying();
        SeekBar seek = np.findViewById(R.id.seek_progress_bar);
        // While tracking, the regular position updates must leave the thumb alone: after 500 ms of
        // playback it still reads 50.
        np.onStartTrackingTouch(seek);
        seek.setProgress(50);
        idle(500);
        assertEquals(50, seek.getProgress());
        np.onStopTrackingTouch(seek);
        idle(100);
        assertEquals("0:30", text(np, R.id.current_duration_label));
    }

    @Test
    public void j21_shuffleAndRepeatToastAndTurnTheirIcons() throws Exception {
        NowPlayingActivity np = nowPlaying();
        assertEquals(R.drawable.ic_shuffle, icon(np, R.id.shuffle_btn));
        assertEquals(R.drawable.ic_repeat, icon(np, R.id.repeat_btn));
        // No idle between clicks, so each toast and icon must change synchronously; shuffle
        // toggles between two states.
        String[] toasts = {"Shuffle on", "Shuffle off"};
        int[] icons = {R.drawable.ic_shuffle_gr, R.drawable.ic_shuffle};
        for (int i = 0; i < 2; i++) {
            np.findViewById(R.id.shuffle_btn).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], icon(np, R.id.shuffle_btn));
        }
        // Repeat cycles all, one, off, ending on the icon it started with.
        toasts = new String[]{"Repeat all", "Repeat one", "Repeat off"};
        icons = new int[]{R.drawable.ic_repeat_gr, R.drawable.ic_repeat_one, R.drawable.ic_repeat};
        for (int i = 0; i < 3; i++) {
            np.findViewById(R.id.repeat_btn).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], icon(np, R.id.repeat_btn));
        }
    }

    @Test
    public void j22_queueListsPlaysAndRemovesSongs() throws Exception {
        NowPlayingActivity np = nowPlaying();
        // Moving to the second song first makes row 1 the selected row in the queue.
        np.findViewById(R.id.now_playing_next_btn).performClick();
        idle(100);
        np.findViewById(R.id.now_playing_queue_btn).performClick();
        QueueActivity queue = next(np, QueueActivity.class);
        ListView list = queue.findViewById(R.id.queued_songs_listview);
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("Ikoyi Sunset", ((TextView) row(queue, R.id.queued_songs_listview, 2).findViewById(R.id.item_title)).getText().toString());
        assertEquals(1, list.getSelectedItemPosition());

        // Tapping row 3 plays queue index 3.
        row(queue, R.id.queued_songs_listview, 3).performClick();
        idle(100);
        assertEquals(3, player.getCurrentPlayingSongIndex());
        assertTrue(player.isPlaying());

        // Removing the last row shrinks the service's queue at once; the list's count is checked
        // only after idle lets posted work run.
        row(queue, R.id.queued_songs_listview, 5).findViewById(R.id.item_more_button).performClick();
        pick(R.id.remove);
        assertEquals("Song removed from Queue", ShadowToast.getTextOfLatestToast());
        assertEquals(5, player.getSongList().size());
        idle(100);
        assertEquals(5, list.getAdapter().getCount());

        row(queue, R.id.queued_songs_listview, 0).findViewById(R.id.item_more_button).performClick();
        // Song details opens SongActivity with the row's Song under song inside the nested bundle,
        // here s01 from row 0.
        pick(R.id.song_details);
        Intent details = shadowOf(queue).getNextStartedActivity();
        assertEquals(SongActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("s01", ((Song) details.getBundleExtra("mainActivityBundle").getParcelable("song")).getId());

        queue.findViewById(R.id.queue_back_btn).performClick();
        assertTrue(queue.isFinishing());
    }

    @Test
    public void j23_addASongToTheQueueFromARowAndFromNowPlaying() throws Exception {
        NowPlayingActivity np = nowPlaying();
        // The current song s01 is appended to the end of the queue again, so index 6 holds a
        // second copy.
        np.findViewById(R.id.now_playing_add_btn).performClick();
        pick(R.id.add_to_queue);
        assertEquals("Song added to Queue", ShadowToast.getTextOfLatestToast());
        assertEquals(7, player.getSongList().size());
        assertEquals("s01", player.getSongList().get(6).getId());

        // A second album page binds the same service; adding its row 1 appends s08 and leaves s01
        // playing.
        AlbumActivity other = album("al2", "Accra Gold").get();
        row(other, R.id.album_songs_list_view, 1).findViewById(R.id.item_more_button).performClick();
        pick(R.id.add_to_queue);
        assertEquals("Song added to Queue", ShadowToast.getTextOfLatestToast());
        assertEquals(8, player.getSongList().size());
        assertEquals("s08", player.getSongList().get(7).getId());
        assertEquals("s01", player.getCurrentPlayingSong().getId());
    }

    @Test
    public void j24_addAWholeAlbumToTheQueue() throws Exception {
        // Offline the page loads no songs, so the album menu adds nothing and shows no toast, and
        // the queue stays empty since nothing played in this case.
        NetworkInfo net = offline();
        Bundle bundle = new Bundle();
        bundle.putParcelable("album", new Album(0, "al2", "Accra Gold", "", "", true));
        AlbumActivity empty = Robolectric.buildActivity(AlbumActivity.class, new Intent().putExtra("mainActivityBundle", bundle)).setup().get();
        idle(100);
        empty.findViewById(R.id.album_more_button).performClick();
        pick(R.id.add_to_queue);
        assertNull("no songs loaded: nothing added", ShadowToast.getTextOfLatestToast());
        assertEquals(0, player.getSongList().size());

        shadowOf(network()).setActiveNetworkInfo(net);
        AlbumActivity album = album("al2", "Accra Gold").get();
        album.findViewById(R.id.album_more_button).performClick();
        pick(R.id.add_to_queue);
        assertEquals("Album added to Queue", ShadowToast.getTextOfLatestToast());
        // Back online, all five al2 songs are appended, s11 last.
        assertEquals(5, player.getSongList().size());
        assertEquals("s11", player.getSongList().get(4).getId());
    }

    @Test
    public void j25_songMenuFromALongPressAndFromTheMoreButton() throws Exception {
        MainActivity home = main();
        ListView top = home.findViewById(R.id.top_songs_listView);
        View first = top.getChildAt(0);
        // Each top-song row carries its Song as a view tag under R.id.song; a long press opens the
        // same song menu as the more button.
        Song song = (Song) first.getTag(R.id.song);
        assertTrue(first.performLongClick());
        pick(R.id.song_details);
        Intent details = shadowOf(home).getNextStartedActivity();
        assertEquals(SongActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(song.getId(), ((Song) details.getBundleExtra("mainActivityBundle").getParcelable("song")).getId());

        first.findViewById(R.id.item_more_button).performClick();
        pick(R.id.share);
        // Share starts a chooser, and the intent to share is nested under EXTRA_INTENT.
        Intent share = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://www.selromex.example/song?id=" + song.getId(), share.getStringExtra(Intent.EXTRA_TEXT));

        first.findViewById(R.id.item_more_button).performClick();
        pick(R.id.add_to_playlist);
        // A guest adding to a playlist is shown NotLoggedInDialogFragment instead.
        assertTrue("guest: log in first", shown(home, "NotLoggedInDialogFragment"));
    }

    @Test
    public void j26_afterFiveSongsAGuestMeetsTheMustLoginWall() throws Exception {
        MainActivity home = main();
        // Each of the five taps plays one top song, and the count is kept in shared preferences.
        for (int i = 0; i < 5; i++) {
            row(home, R.id.top_songs_listView, i).performClick();
            idle(100);
        }
        assertEquals(5, JobTestSupport.prefs().getInt("number_of_listened_songs", 0));

        // A new MainActivity reads that count at launch and shows a MustLoginDialogFragment the
        // user cannot cancel.
        ActivityController<MainActivity> restart = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        MainActivity again = restart.get();
        idle(100);
        DialogFragment wall = (DialogFragment) again.getSupportFragmentManager().findFragmentByTag("MustLoginDialogFragment");
        assertNotNull(wall);
        assertFalse(wall.isCancelable());
        // Its button opens LoginSignUpActivity and the wall is dismissed.
        wall.getView().findViewById(R.id.must_login_button).performClick();
        assertEquals(LoginSignUpActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        idle(100);
        assertFalse(shown(again, "MustLoginDialogFragment"));
        // Coming back through stop, restart and resume without logging in must show the wall
        // again.
        restart.pause().stop().restart().start().resume();
        assertTrue("back from login as a guest: the wall again", shown(again, "MustLoginDialogFragment"));
    }
}
