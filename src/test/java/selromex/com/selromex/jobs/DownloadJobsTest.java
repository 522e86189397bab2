/*
 * Robolectric tests for downloading songs, albums and playlists from their pages, for the
 * Downloads and Downloads2 screens, for opening stored items offline, and for removing and syncing
 * downloads. Each test starts from a freshly booted player service and a newly logged-in random
 * user, builds screens with intents shaped as the app's callers shape them, and clicks their
 * views. Background work is awaited with AppHost.waitFor, polling local download state,
 * notifications or the server's download list. The static helpers share one piece of state: the
 * network info saved by network(false) and restored by network(true).
 */
package selromex.com.selromex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static selromex.com.selromex.JobTestSupport.*;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.facebook.FacebookSdk;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import selromex.com.selromex.AlbumActivity;
import selromex.com.selromex.Downloads2Activity;
import selromex.com.selromex.DownloadsActivity;
import selromex.com.selromex.MainActivity;
import selromex.com.selromex.Model.Album;
import selromex.com.selromex.Model.Download;
import selromex.com.selromex.Model.Playlist;
import selromex.com.selromex.Model.Song;
import selromex.com.selromex.MusicPlayer.MusicPlayerService;
import selromex.com.selromex.NowPlayingActivity;
import selromex.com.selromex.PlaylistActivity;
import selromex.com.selromex.R;
import selromex.com.selromex.SettingsActivity;
import selromex.com.selromex.SongActivity;
import selromex.com.selromex.Task.DownloadAlbumTask;
import selromex.com.selromex.Task.DownloadPlaylistTask;
import selromex.com.selromex.Task.DownloadSongTask;
import selromex.com.selromex.Task.PremiumUserTask;
import selromex.host.AppHost;

/** J48-J54: downloads, the Downloads screens, offline pages, removal and sync, through the screens. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {
    private static final String MEDIA = "http://localhost:18080/media/";
    private MusicPlayerService player;
    private String user;

    @Before
    public void setUp() throws Exception {
        player = AppHost.boot();
        // A fresh random user id per test keeps the server-side download list of one test from
        // leaking into another's serverHas checks.
        user = "dl-" + UUID.randomUUID();
        logIn(user);
    }

    /**
     * Every helper takes its system services, strings and files directory from this application
     * context.
     */
    private static Context app() { return FacebookSdk.getApplicationContext(); }

    private static Song song(String id, String title, boolean free) {
        // The audio and cover URLs are both derived from the id under MEDIA, so "s07" yields
        // .../audio/s07.mp3 and .../covers/s07.jpg; the last argument is the free flag the pages
        // use to choose between downloading and the premium dialog.
        return new Song(id, title, "Artist", MEDIA + "audio/" + id + ".mp3", MEDIA + "covers/" + id + ".jpg", free);
    }

    private static Album album(String id, String name, boolean free) { return new Album(0, id, name, "Artist", MEDIA + "covers/" + id + ".jpg", free); }

    private static Playlist sundayGospel() { return new Playlist("p2", "Sunday Gospel", MEDIA + "covers/p2.jpg", "5"); }

    /** Opens a screen as its callers do: the item under its key in "mainActivityBundle". */
    private static <T extends Activity> T open(Class<T> screen, String key, Parcelable item) {
        Bundle data = new Bundle();
        data.putParcelable(key, item);
        return Robolectric.buildActivity(screen, new Intent(app(), screen).putExtra("mainActivityBundle", data)).setup().get();
    }

    private static Notification notification(String title, String text) {
        // Returns the first posted notification whose title matches exactly; a null text matches
        // any body, which lets syncMyDownloads check that no "Download complete" notification of
        // any kind was posted.
        for (Notification n : shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE)) && (text == null || text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))))) return n;
        return null;
    }

    private static NetworkInfo online;

    private static void network(boolean on) {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved only when turning it off, so network(true) restores it only
        // after an earlier network(false); called first, it would set a null network, which reads
        // as offline.
        if (!on) online = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(on ? online : null);
    }

    /**
     * getView with a null convertView builds a new row rather than returning the one on screen;
     * the tests click buttons in it and rely on the listeners the adapter attaches while building
     * it.
     */
    private static View row(ListView list, int position) { return list.getAdapter().getView(position, null, list); }

    private static void pick(int itemId) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the listener of the most recently shown popup directly with the item found by id,
        // so a row's more button must have been clicked just before; with no popup shown the
        // lookup yields null.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    /**
     * The download buttons keep their state as a string tag, "download" or "downloaded", which the
     * assertions read instead of the icon.
     */
    private static String tag(Activity screen, int id) { return (String) screen.findViewById(id).getTag(); }

    private static String text(View view, int id) { return ((TextView) view.findViewById(id)).getText().toString(); }

    private static boolean serverHas(String userId, String songId) throws Exception {
        JSONObject list = get("userDownloadedSongs&userId=" + userId).getJSONObject("user_downloaded_songs");
        // The server reply is a JSON object keyed by "0", "1", and so on rather than an array, so
        // the loop builds each index as a string key and stops at the first entry whose songId
        // matches.
        for (int i = 0; i < list.length(); i++) if (list.getJSONObject("" + i).getString("songId").equals(songId)) return true;
        return false;
    }

    private static void premium(String userId) throws Exception {
        givePlan(userId, "2024-01-01 10:00:00", "2099-01-01 10:00:00");
        // get() blocks until the task finishes, so the page taps that follow see the premium plan
        // the server just granted.
        new PremiumUserTask().execute().get();
    }

    /** Downloads made beforehand with the app's own tasks (their screens are tested on their own). */
    private static void downloaded(String... songIds) throws Exception {
        for (String id : songIds) {
            // execute does not wait; the poll below returns once the local download record shows
            // the song as stored.
            new DownloadSongTask(app(), song(id, "Song " + id, true)).execute("");
            AppHost.waitFor(() -> new Download().isSongDownloaded(id));
        }
    }

    @Test
    public void downloadASong() throws Exception {
        // The guest case first: with no user the tap opens the login dialog instead of starting
        // anything.
        logOut();
        SongActivity guest = open(SongActivity.class, "song", song("s07", "Gold Coast", true));
        guest.findViewById(R.id.download_button).performClick();
        assertTrue(shown(guest, "NotLoggedInDialogFragment"));

        logIn(user);
        // A paid song for a user without a plan shows the premium dialog and leaves the button
        // unmarked.
        SongActivity paid = loaded(open(SongActivity.class, "song", song("s03", "Ikoyi Sunset", false)));
        paid.findViewById(R.id.download_button).performClick();
        assertTrue(shown(paid, "FragmentGetPremiumDialog"));
        assertEquals("download", tag(paid, R.id.download_button));

        // A tap before the song's reply has come starts and marks nothing.
        CountDownLatch reply = new CountDownLatch(1);
        // This blocks the serial AsyncTask executor until the latch opens, so the page's own load
        // task queues behind it and the click below lands before any reply has arrived.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try { reply.await(); } catch (InterruptedException e) { throw new RuntimeException(e); }
        });
        SongActivity early = open(SongActivity.class, "song", song("s07", "Gold Coast", true));
        early.findViewById(R.id.download_button).performClick();
        reply.countDown();
        assertEquals("download", tag(early, R.id.download_button));

        // The expected notification text names the artist from the server's reply, not the
        // "Artist" string the helper passes in.
        SongActivity page = loaded(open(SongActivity.class, "song", song("s07", "Gold Coast", true)));
        page.findViewById(R.id.download_button).performClick();
        assertTrue(shown(page, "FirstDownloadDialogFragment"));
        assertEquals("downloaded", tag(page, R.id.download_button));
        AppHost.waitFor(() -> notification("Download complete", "Gold Coast by Kofi Mensah") != null);
        assertTrue(new Download().isSongDownloaded("s07"));
        assertTrue(serverHas(user, "s07"));

        // Now Playing downloads the song that plays now, after the player moved on (slip S13).
        player.playPlaylist(new ArrayList<>(Arrays.asList(song("s07", "Gold Coast", true), song("s08", "Palm Wine", true))), 0);
        NowPlayingActivity nowPlaying = open(NowPlayingActivity.class, "song", song("s07", "Gold Coast", true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("downloaded", tag(nowPlaying, R.id.download_btn));
        player.playNext();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("download", tag(nowPlaying, R.id.download_btn));
        nowPlaying.findViewById(R.id.download_btn).performClick();
        // The first-download dialog appeared for s07 above and is not shown again for this second
        // download.
        assertFalse(shown(nowPlaying, "FirstDownloadDialogFragment"));
        AppHost.waitFor(() -> serverHas(user, "s08"));
        assertTrue(new Download().isSongDownloaded("s08"));
    }

    @Test
    public void downloadAnAlbum() throws Exception {
        AlbumActivity paid = loaded(open(AlbumActivity.class, "album", album("al2", "Accra Gold", false)));
        paid.findViewById(R.id.download_button).performClick();
        assertTrue(shown(paid, "FragmentGetPremiumDialog"));

        AlbumActivity page = loaded(open(AlbumActivity.class, "album", album("al1", "Lagos Nights", true)));
        // A song row's menu downloads that one song (slip S7).
        ListView songs = page.findViewById(R.id.album_songs_list_view);
        // Row 1 of this album's list is s02, the song the poll below waits for.
        row(songs, 1).findViewById(R.id.item_more_button).performClick();
        pick(R.id.download);
        AppHost.waitFor(() -> new Download().isSongDownloaded("s02"));
        network(false);
        // Offline, the album tap gives no feedback at all; the null check holds only because no
        // toast was shown earlier in this test.
        page.findViewById(R.id.download_button).performClick();
        assertNull(ShadowToast.getLatestToast());
        network(true);
        page.findViewById(R.id.download_button).performClick();
        assertEquals("Album Download Started", ShadowToast.getTextOfLatestToast());
        assertEquals("downloaded", tag(page, R.id.download_button));
        AppHost.waitFor(() -> notification("Download complete", "Lagos Nights by Ada Lagos") != null);
        assertTrue(new Download().isAlbumDownloaded("al1"));
        // The completion notification opens Downloads2 (slip S14).
        Intent opens = shadowOf(notification("Download complete", "Lagos Nights by Ada Lagos").contentIntent).getSavedIntent();
        assertEquals(Downloads2Activity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void downloadAPlaylistTakesPremium() throws Exception {
        // A playlist download needs a plan even for this free user: the first tap shows the
        // premium dialog, and after premium() the same page's tap marks and stores the playlist.
        PlaylistActivity page = loaded(open(PlaylistActivity.class, "playlist", sundayGospel()));
        page.findViewById(R.id.download_button).performClick();
        assertTrue(shown(page, "FragmentGetPremiumDialog"));
        assertEquals("download", tag(page, R.id.download_button));

        premium(user);
        page.findViewById(R.id.download_button).performClick();
        assertEquals("downloaded", tag(page, R.id.download_button));
        AppHost.waitFor(() -> new Download().isPlaylistDownloaded("p2"));
        assertTrue(shown(page, "FirstDownloadDialogFragment"));
    }

    /** One of each, made with the app's own tasks (their screens are tested above). */
    private static void oneOfEach() throws Exception {
        downloaded("s07", "s08");
        // s13 sits in both the album and the playlist; the two tasks are started without waiting
        // and the single poll covers both.
        new DownloadAlbumTask(app(), album("al3", "Morning Praise", true), new ArrayList<>(Arrays.asList(song("s12", "Morning Praise", true), song("s13", "Grace Abounds", true)))).execute();
        new DownloadPlaylistTask(app(), sundayGospel(), new ArrayList<>(Arrays.asList(song("s13", "Grace Abounds", true)))).execute();
        AppHost.waitFor(() -> new Download().isAlbumDownloaded("al3") && new Download().isPlaylistDownloaded("p2"));
    }

    private static DownloadsActivity downloadsScreen(Intent intent) throws Exception {
        DownloadsActivity screen = Robolectric.buildActivity(DownloadsActivity.class, intent).setup().get();
        // The song list gets its adapter only after stored downloads are read in the background,
        // so tests wait for it before reading rows.
        AppHost.waitFor(() -> ((ListView) screen.findViewById(R.id.downloaded_songs_list_view)).getAdapter() != null);
        return screen;
    }

    private static <T extends Activity> T next(Activity from, Class<T> screen) {
        // Asserts which screen the last startActivity targeted, then builds that screen from the
        // same intent so it receives exactly the extras the caller put.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void tab(DownloadsActivity screen, int position) {
        ((ViewPager) screen.findViewById(R.id.arist_page_viewer)).setCurrentItem(position);
        // Idling the main looper lets the page change and the tab's loading start before the tests
        // poll its list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadsScreenAndDownloads2() throws Exception {
        oneOfEach();
        // The Downloads entry is on the main screen's second page and is found by its visible
        // text.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        find(main.getWindow().getDecorView(), "Downloads").performClick();
        DownloadsActivity screen = downloadsScreen(shadowOf(main).getNextStartedActivity());
        TabLayout tabs = screen.findViewById(R.id.artist_tab_layout);
        assertEquals("Songs Albums Playlists", tabs.getTabAt(0).getText() + " " + tabs.getTabAt(1).getText() + " " + tabs.getTabAt(2).getText());
        ListView songs = screen.findViewById(R.id.downloaded_songs_list_view);
        // Of the two stored songs the later download, s08, is listed first; later positions rely
        // on that order.
        assertEquals(2, songs.getAdapter().getCount());
        assertEquals("Song s08", text(row(songs, 0), R.id.item_title));
        View playAll = screen.findViewById(R.id.play_all_downloaded_songs);
        assertEquals(View.VISIBLE, playAll.getVisibility());
        playAll.performClick();
        assertEquals("s08", player.getCurrentPlayingSong().getId());
        // Play all uses the stored copies, so the playing URL is a path under the app's files
        // directory.
        assertTrue(player.getCurrentPlayingSong().getUrl().startsWith(app().getFilesDir().getPath()));
        row(songs, 1).findViewById(R.id.item_more_button).performClick();
        pick(R.id.add_to_queue);
        assertEquals("Song added to Queue", ShadowToast.getTextOfLatestToast());
        assertEquals("s07", player.getQueuedSongs().get(player.getQueuedSongs().size() - 1).getId());
        row(songs, 1).findViewById(R.id.item_more_button).performClick();
        pick(R.id.share);
        // Share starts a chooser; the actual share intent, carrying the song page link with the
        // song id, is its EXTRA_INTENT.
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app().getString(R.string.song_page_url) + "?id=s07", share.getStringExtra(Intent.EXTRA_TEXT));
        tab(screen, 1);
        AppHost.waitFor(() -> ((ListView) screen.findViewById(R.id.downloaded_albums_list_view)).getAdapter().getCount() == 1);
        tab(screen, 2);
        AppHost.waitFor(() -> ((RecyclerView) screen.findViewById(R.id.downloaded_playlists_recycler_view)).getAdapter().getItemCount() == 1);

        // Downloads2, as the album's "Download complete" notification opens it (slip S14).
        Notification done = notification("Download complete", "Morning Praise by Artist");
        Downloads2Activity two = loaded(Robolectric.buildActivity(Downloads2Activity.class, shadowOf(done.contentIntent).getSavedIntent()).setup().get());
        assertEquals(2, ((ListView) two.findViewById(R.id.downloads_songs_list_view)).getAdapter().getCount());
        // Downloads2's play button queues both stored songs and starts with s08, the first listed.
        two.findViewById(R.id.playlist_play_pause_btn).performClick();
        assertEquals("Now playing offline songs.", ShadowToast.getTextOfLatestToast());
        assertEquals("s08", player.getCurrentPlayingSong().getId());
        assertEquals(2, player.getSongList().size());
    }

    @Test
    public void offlinePagesOpenFromDownloads() throws Exception {
        oneOfEach();
        network(false);
        // A null intent lets Robolectric build the screen with its default intent, as when nothing
        // is passed.
        DownloadsActivity screen = downloadsScreen(null);
        ListView songs = screen.findViewById(R.id.downloaded_songs_list_view);
        row(songs, 1).findViewById(R.id.item_more_button).performClick();
        pick(R.id.song_details);
        // With the network off, the song page is filled from the stored record, and its button
        // already reads "downloaded".
        SongActivity song = loaded(next(screen, SongActivity.class));
        assertEquals("Song s07", ((TextView) song.findViewById(R.id.song_name)).getText().toString());
        assertEquals("downloaded", tag(song, R.id.download_button));
        song.findViewById(R.id.song_play_button).performClick();
        assertTrue(new File(player.getCurrentPlayingSong().getUrl()).exists());

        tab(screen, 1);
        ListView albums = screen.findViewById(R.id.downloaded_albums_list_view);
        AppHost.waitFor(() -> albums.getAdapter().getCount() == 1);
        // The album page opened from Downloads lists its stored songs; row 1 is s13, and playing
        // it uses the stored file.
        row(albums, 0).performClick();
        AlbumActivity album = loaded(next(screen, AlbumActivity.class));
        assertEquals("Morning Praise", ((TextView) album.findViewById(R.id.album_name)).getText().toString());
        ListView albumSongs = album.findViewById(R.id.album_songs_list_view);
        assertEquals("Grace Abounds", text(row(albumSongs, 1), R.id.item_title));
        row(albumSongs, 1).performClick();
        assertEquals("s13", player.getCurrentPlayingSong().getId());
        assertTrue(new File(player.getCurrentPlayingSong().getUrl()).exists());

        tab(screen, 2);
        RecyclerView playlists = screen.findViewById(R.id.downloaded_playlists_recycler_view);
        AppHost.waitFor(() -> playlists.getAdapter().getItemCount() == 1);
        // A RecyclerView creates no child views until it is measured and laid out, so without
        // these two calls getChildAt(0) would be null.
        playlists.measure(0, 0);
        playlists.layout(0, 0, 1000, 1000);
        playlists.getChildAt(0).performClick();
        PlaylistActivity playlist = loaded(next(screen, PlaylistActivity.class));
        ListView playlistSongs = playlist.findViewById(R.id.playlist_songs_list_view);
        assertEquals(1, playlistSongs.getAdapter().getCount());
        row(playlistSongs, 0).performClick();
        assertTrue(new File(player.getCurrentPlayingSong().getUrl()).exists());
    }

    @Test
    public void sharedLinkOfADownloadedSongShowsTheStoredSongAndPlays() throws Exception {
        downloaded("s07");
        // An ACTION_VIEW intent carrying the song page link, aimed at SongActivity, as a tapped
        // shared link arrives.
        SongActivity page = Robolectric.buildActivity(SongActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.selromex.example/song?id=s07"))
                .setClass(app(), SongActivity.class)).setup().get();
        // The page is ready once the play button shows and the loading bar is gone.
        AppHost.waitFor(() -> page.findViewById(R.id.song_play_button).getVisibility() == View.VISIBLE
                && page.findViewById(R.id.page_loading_progress_bar).getVisibility() == View.GONE);
        assertEquals("Song s07", text(page.getWindow().getDecorView(), R.id.song_name));
        page.findViewById(R.id.song_play_button).performClick();
        // The page, though the song is stored, plays the media URL rather than the local file.
        assertEquals(MEDIA + "audio/s07.mp3", player.getCurrentPlayingSong().getUrl());
    }

    @Test
    public void removeDownloads() throws Exception {
        downloaded("s07", "s08");
        DownloadsActivity screen = downloadsScreen(null);
        ListView songs = screen.findViewById(R.id.downloaded_songs_list_view);
        // Items are taken before removal because their URL and cover fields hold the local file
        // paths checked below.
        Song s08 = (Song) songs.getAdapter().getItem(0), s07 = (Song) songs.getAdapter().getItem(1);
        row(songs, 0).findViewById(R.id.item_more_button).performClick();
        pick(R.id.remove);
        assertEquals(1, songs.getAdapter().getCount());
        assertEquals("Song s08 removed from downloads", ShadowToast.getTextOfLatestToast());
        // Removal is local and on the server, and both are polled because they finish in the
        // background after the toast.
        AppHost.waitFor(() -> !new Download().isSongDownloaded("s08") && !serverHas(user, "s08"));
        // The audio file and the cover image are both deleted.
        assertFalse(new File(s08.getUrl()).exists() || new File(s08.getCover()).exists());

        // The song page holds the song as the server sent it; the stored files go all the same.
        SongActivity page = loaded(open(SongActivity.class, "song", song("s07", "Gold Coast", true)));
        // Tapping the button of a downloaded song removes it, even though the page was opened with
        // a song object that differs from the stored one.
        page.findViewById(R.id.download_button).performClick();
        assertEquals("download", tag(page, R.id.download_button));
        AppHost.waitFor(() -> !new Download().isSongDownloaded("s07"));
        assertFalse(new File(s07.getUrl()).exists() || new File(s07.getCover()).exists());

        AlbumActivity album = loaded(open(AlbumActivity.class, "album", album("al3", "Morning Praise", true)));
        album.findViewById(R.id.download_button).performClick();
        AppHost.waitFor(() -> notification("Download complete", "Morning Praise by Esi Owusu") != null);
        // A second tap on the same album button removes the download it just made, and the albums
        // folder is left empty.
        album.findViewById(R.id.download_button).performClick();
        assertEquals("Morning Praise removed from downloads", ShadowToast.getTextOfLatestToast());
        AppHost.waitFor(() -> !new Download().isAlbumDownloaded("al3"));
        assertEquals(0, new File(app().getFilesDir(), ".Music/Albums").list().length);

        // Another downloaded playlist holds s13 too; p2 is removed on the page it was just downloaded from.
        new DownloadPlaylistTask(app(), new Playlist("mine", "Mine", MEDIA + "covers/p1.jpg", "1"), new ArrayList<>(Arrays.asList(song("s13", "Grace Abounds", true)))).execute();
        premium(user);
        PlaylistActivity playlist = loaded(open(PlaylistActivity.class, "playlist", sundayGospel()));
        playlist.findViewById(R.id.download_button).performClick();
        AppHost.waitFor(() -> new Download().isPlaylistDownloaded("p2") && new Download().isPlaylistDownloaded("mine"));
        playlist.findViewById(R.id.download_button).performClick();
        assertEquals("download", tag(playlist, R.id.download_button));
        AppHost.waitFor(() -> !new Download().isPlaylistDownloaded("p2"));
        // The p2 folder stays but is emptied, mine keeps s13.mp3, and only p1.jpg remains among
        // playlist covers, so p2's own cover is deleted.
        assertEquals("[] [s13.mp3] [p1.jpg]", Arrays.toString(new File(app().getFilesDir(), ".Music/Playlists/p2").list()) + " "
                + Arrays.toString(new File(app().getFilesDir(), ".Music/Playlists/mine").list()) + " " + Arrays.toString(new File(app().getFilesDir(), ".Image/Playlists").list()));
    }

    @Test
    public void syncMyDownloads() throws Exception {
        // For the random test user the sync button is hidden; only the user id logged in below
        // shows it.
        SettingsActivity other = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.GONE, other.findViewById(R.id.syncMyDownlaodsButton).getVisibility());

        logIn("10393cba6e");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View sync = settings.findViewById(R.id.syncMyDownlaodsButton);
        assertEquals(View.VISIBLE, sync.getVisibility());
        network(false);
        // Offline, the sync tap shows no toast, again relying on no earlier toast in this test.
        sync.performClick();
        assertNull(ShadowToast.getLatestToast());
        network(true);
        sync.performClick();
        // The expected toast text begins with a space, and the comparison is exact.
        assertEquals(" Syncing Downloads Started", ShadowToast.getTextOfLatestToast());
        AppHost.waitFor(() -> new Download().isSongDownloaded("s02") && new Download().isSongDownloaded("s08"));
        // Syncing stores the songs without posting any "Download complete" notification, whatever
        // its text.
        assertNull(notification("Download complete", null));
    }

    /**
     * Logs out by clearing the login flag and user id in the shared preferences; commit writes
     * synchronously, so the next screen sees it.
     */
    private static void logOut() { prefs().edit().putBoolean("isUserLoggedin", false).putString("userId", "").commit(); }
}
