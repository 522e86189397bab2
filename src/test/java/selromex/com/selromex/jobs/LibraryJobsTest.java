/*
 * Robolectric tests that drive the Library tab's screens and the user's own playlists the way a
 * user reaches them from MainActivity. Each test first boots the player service through AppHost
 * and, where a user is needed, logs in and posts that user's likes, follows and playlists to the
 * web API before opening any screen, because screens load their data when created. The helpers
 * start MainActivity from a launcher intent, tap views found by their text, build whichever
 * activity the tap recorded as started, and wait for the page's progress bar to be hidden. Results
 * are checked on views, toasts, the player's state, the server's JSON and the local Room database
 * "db-selromex".
 */
package selromex.com.selromex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static selromex.com.selromex.JobTestSupport.find;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.room.Room;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;

import selromex.com.selromex.AlbumActivity;
import selromex.com.selromex.ArtistActivity;
import selromex.com.selromex.Database.SelromexAppDatabase;
import selromex.com.selromex.Database.UserPlaylistsTable;
import selromex.com.selromex.Downloads2Activity;
import selromex.com.selromex.FollowingArtistsActivity;
import selromex.com.selromex.HistoryActivity;
import selromex.com.selromex.JobTestSupport;
import selromex.com.selromex.LikedSongsActivity;
import selromex.com.selromex.MainActivity;
import selromex.com.selromex.Model.Album;
import selromex.com.selromex.Model.Artist;
import selromex.com.selromex.Model.JSONParser;
import selromex.com.selromex.MusicPlayer.MusicPlayerService;
import selromex.com.selromex.MyAlbumsActivity;
import selromex.com.selromex.NewReleasesRecentlyAddedLikedSongsActivity;
import selromex.com.selromex.PlaylistActivity;
import selromex.com.selromex.R;
import selromex.host.AppHost;

/** J38-J47: the Library tab's screens and the user's own playlists, driven from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {
    /**
     * Application context shared by online(), post(), localPlaylists() and myPlaylist().
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Service reference from AppHost.boot(); tests read its playing state, current song and queue
     * from it.
     */
    private MusicPlayerService player;
    /**
     * Network info captured on the first online() call, so online(true) can put back what
     * online(false) replaced with null.
     */
    private NetworkInfo network;

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every test reads the service that this boot returns.
        player = AppHost.boot();
    }

    // ---- the user's way in: the Library tab, its rows, the screens they start

    /** The app started from the launcher, on its Library tab. */
    private static MainActivity library() {
        // setup() runs create, start and resume, so the activity is fully shown before the tab
        // switch.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
        // Drains the main looper so the page change and any work it posted have run before callers
        // look for views.
        idle();
        return main;
    }

    /** Home's top playlist "Sunday Gospel" (s12 s13 s24 s28 s26), opened from its cell. */
    private static PlaylistActivity sundayGospel() throws Exception {
        // The Home tab is left as the current page, so the search covers the whole decor view to
        // reach the playlist's cell.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        return open(main, main.getWindow().getDecorView(), "Sunday Gospel");
    }

    /** One of my playlists, from its row under Library › My playlists. */
    private static PlaylistActivity mine(String playlist) throws Exception {
        MainActivity main = library();
        // Searching only inside the My playlists container keeps the same text elsewhere on screen
        // from being tapped instead.
        return open(main, main.findViewById(R.id.user_playlists_container), playlist);
    }

    private static PlaylistActivity open(MainActivity main, View in, String playlist) throws Exception {
        // Rows can appear only after an asynchronous load, and tap() fails its assertNotNull if
        // the text is not there yet.
        AppHost.waitFor(() -> find(in, playlist) != null);
        tap(in, playlist);
        // The tap only records an intent; next() builds the playlist page from it, and loaded()
        // waits until its content has arrived.
        PlaylistActivity page = next(main, PlaylistActivity.class);
        loaded(page);
        return page;
    }

    private static void tap(Activity a, String text) {
        tap(a.getWindow().getDecorView(), text);
    }

    private static void tap(View in, String text) {
        View v = find(in, text);
        // The text is the failure message, so a missing label is named in the test report.
        assertNotNull(text, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        // find() can return an inner text view; the loop above climbs to the nearest ancestor that
        // has a click listener and clicks that.
        v.performClick();
        idle();
    }

    /** Follows what the last tap started, as the system would. */
    private static <T extends Activity> T next(Activity from, Class<T> screen) {
        // Building the screen from the recorded intent hands it the same extras it would get on a
        // device.
        return Robolectric.buildActivity(screen, started(from, screen)).setup().get();
    }

    private static Intent started(Activity from, Class<? extends Activity> screen) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // screen can be read once only.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The class is compared by name, so a tap that started a different screen fails here
        // rather than later.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void loaded(Activity a) throws Exception {
        // Screens hide this bar when loading ends, whether it succeeded or not, so this also
        // returns after a failed load.
        AppHost.waitFor(() -> a.findViewById(R.id.page_loading_progress_bar).getVisibility() == View.GONE);
    }

    private static void idle() {
        // Runs every task already queued on the main looper, letting clicks, dialogs and toasts
        // take effect before assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void menu(String title) {
        // Reads whichever popup was shown last, so this must directly follow the click that opened
        // the menu.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            // Fires the listener for every item whose title matches; if none matches, nothing is
            // clicked and only the idle below runs.
            if (item.getTitle().toString().equals(title)) shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        }
        idle();
    }

    /** The row the list shows at position, bound as the list binds it. */
    private static View row(Activity a, int list, int position) {
        ListView l = a.findViewById(list);
        // A null convertView makes the adapter inflate and bind a fresh row, so a click on it runs
        // the listeners the adapter sets.
        return l.getAdapter().getView(position, null, l);
    }

    private static String title(View row) {
        // Both list rows and grid cells in these screens carry their title in item_title.
        return ((TextView) row.findViewById(R.id.item_title)).getText().toString();
    }

    private static boolean asksToLogIn(AppCompatActivity a) {
        // The login prompt is detected by its fragment tag on the support fragment manager.
        return a.getSupportFragmentManager().findFragmentByTag("NotLoggedInDialogFragment") != null;
    }

    private void online(boolean on) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (network == null) network = manager.getActiveNetworkInfo();
        // Passing null makes the device look offline; passing the saved info restores the original
        // connection.
        shadowOf(manager).setActiveNetworkInfo(on ? network : null);
    }

    /** The player service went away: the screen's connection to it is told so. */
    private static void disconnect(Activity page) {
        Application app = RuntimeEnvironment.getApplication();
        // Only connections whose class is nested in the page's class (name starting with "Page$")
        // are told the service is gone, so other screens keep theirs.
        for (ServiceConnection c : shadowOf(app).getBoundServiceConnections())
            if (c.getClass().getName().startsWith(page.getClass().getName() + "$")) c.onServiceDisconnected(new ComponentName(app, MusicPlayerService.class));
    }

    // ---- the stand-in's and the device's state

    /** What another screen of the app would have posted for this user (likes, follows, playlists). */
    private JSONObject post(String... keyValues) throws Exception {
        HashMap<String, String> params = new HashMap<>();
        // Arguments are read as key, value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keyValues.length; i += 2) params.put(keyValues[i], keyValues[i + 1]);
        JSONParser parser = new JSONParser();
        parser.setParams(params);
        // Posts to the same API address the app reads from its string resources, and returns the
        // parsed JSON reply.
        return parser.makeHttpRequest(app.getString(R.string.web_ajax_api_url), "POST");
    }

    private List<UserPlaylistsTable> localPlaylists() {
        // Same database name as the app; main-thread queries must be allowed because the test runs
        // on the main thread.
        SelromexAppDatabase db = Room.databaseBuilder(app, SelromexAppDatabase.class, "db-selromex").allowMainThreadQueries().build();
        List<UserPlaylistsTable> rows = db.getUserPlaylistsDAO().getAllUserPlaylists();
        // The rows are already loaded into the list, so closing the database before returning them
        // is fine.
        db.close();
        return rows;
    }

    /**
     * A playlist of the user's own with songs, on the stand-in and in the local table (as J43 leaves
     * it). Private ("0") ones stay out of the Home feed that other tests read.
     */
    private String myPlaylist(String user, String privacy, String name, String... songs) throws Exception {
        // createNewPlaylist's reply carries the new playlistId, which the song posts and the local
        // row both need.
        String id = post("action", "createNewPlaylist", "userId", user, "newPlaylistName", name, "playlistPrivacy", privacy).getString("playlistId");
        for (String song : songs) post("action", "addSongToPlaylist", "userId", user, "playlist", id, "song", song);
        UserPlaylistsTable row = new UserPlaylistsTable();
        row.setPlaylistId(id);
        row.setPlaylistName(name);
        row.setPlaylistCover("");
        // The count is stored as text, e.g. two songs give "2".
        row.setPlaylistSongCount("" + songs.length);
        SelromexAppDatabase db = Room.databaseBuilder(app, SelromexAppDatabase.class, "db-selromex").allowMainThreadQueries().build();
        // The local row mirrors what the Library reads to list My playlists.
        db.getUserPlaylistsDAO().insert(row);
        db.close();
        return id;
    }

    private static String songsOf(String playlistId) throws Exception {
        // playlist_songs is an object keyed "0", "1", …, so songs are read by index turned into a
        // key.
        JSONObject songs = JobTestSupport.get("playlist&id=" + playlistId).getJSONObject("playlist_songs");
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < songs.length(); i++) ids.append(songs.getJSONObject("" + i).getString("songId")).append(' ');
        // Trim drops the last space, e.g. songs s01 and s07 give "s01 s07"; an empty playlist
        // gives "".
        return ids.toString().trim();
    }

    // ---- the jobs

    @Test
    public void guestIsAskedToLogInForTheLibraryListsButHistoryOpens() throws Exception {
        // No logIn call, so this runs as a guest.
        MainActivity main = library();
        for (String row : new String[]{"Following artists", "My albums", "Liked songs"}) {
            tap(main, row);
            // Each guarded row must show the login prompt and start no screen.
            assertTrue(row, asksToLogIn(main));
            assertNull(shadowOf(main).getNextStartedActivity());
            ((androidx.fragment.app.DialogFragment) main.getSupportFragmentManager().findFragmentByTag("NotLoggedInDialogFragment")).dismiss();
            // Dismissal is committed at once so the next row's tag lookup does not find the old
            // dialog.
            main.getSupportFragmentManager().executePendingTransactions();
        }
        tap(main, "History");
        // History is the one row that opens for a guest.
        started(main, HistoryActivity.class);
    }

    @Test
    public void followingArtistsShowsTheFollowedArtistsAndOpensOne() throws Exception {
        JobTestSupport.logIn("lib38");
        // Follows are posted before the Library opens, since the list is loaded when its screen is
        // created.
        post("action", "followUnfollowArtist", "userId", "lib38", "artistId", "ar2");
        post("action", "followUnfollowArtist", "userId", "lib38", "artistId", "ar4");
        MainActivity main = library();
        tap(main, "Following artists");
        FollowingArtistsActivity page = next(main, FollowingArtistsActivity.class);
        loaded(page);
        RecyclerView grid = page.findViewById(R.id.following_artists_recycler_view);
        // Two follows give two cells, in the order the artists were followed.
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals("Kofi Mensah", title(grid.getChildAt(0)));
        assertEquals("Esi Owusu", title(grid.getChildAt(1)));
        grid.getChildAt(1).performClick();
        // The tapped cell's artist arrives as a parcelable inside the "mainActivityBundle" extra.
        Artist artist = started(page, ArtistActivity.class).getBundleExtra("mainActivityBundle").getParcelable("artist");
        assertEquals("ar4", artist.getId());
    }

    @Test
    public void myAlbumsShowsTheLikedAlbumsOrSaysThereAreNone() throws Exception {
        JobTestSupport.logIn("lib39");
        MainActivity main = library();
        tap(main, "My albums");
        MyAlbumsActivity empty = next(main, MyAlbumsActivity.class);
        loaded(empty);
        // A user with no liked albums sees the empty text.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.no_album_text).getVisibility());

        post("action", "likeAlbum", "userId", "lib39", "albumId", "al3");
        // A second tap starts a fresh screen, which reloads and now finds the liked album.
        tap(main, "My albums");
        MyAlbumsActivity page = next(main, MyAlbumsActivity.class);
        loaded(page);
        assertEquals(View.GONE, page.findViewById(R.id.no_album_text).getVisibility());
        // The first row of the albums list, bound by its adapter.
        View album = row(page, R.id.user_albums_list_view, 0);
        assertEquals("Morning Praise", title(album));
        assertEquals("Esi Owusu", ((TextView) album.findViewById(R.id.item_subtitle)).getText().toString());
        album.performClick();
        Album picked = started(page, AlbumActivity.class).getBundleExtra("mainActivityBundle").getParcelable("album");
        assertEquals("al3", picked.getId());
    }

    @Test
    public void likedSongsPlayPauseAndGoToTheQueue() throws Exception {
        JobTestSupport.logIn("lib40");
        // Two likes, s07 then s12; the list shows s07 first.
        post("action", "likeDislikeSong", "userId", "lib40", "songId", "s07", "type", "like");
        post("action", "likeDislikeSong", "userId", "lib40", "songId", "s12", "type", "like");
        MainActivity main = library();
        tap(main, "Liked songs");
        NewReleasesRecentlyAddedLikedSongsActivity page = next(main, NewReleasesRecentlyAddedLikedSongsActivity.class);
        loaded(page);
        assertEquals("Liked Songs", page.getTitle().toString());
        // The share button is hidden on this list of the user's own likes.
        assertEquals(View.GONE, page.findViewById(R.id.share_button).getVisibility());
        assertEquals("Gold Coast", title(row(page, R.id.playlist_songs_list_view, 0)));
        assertEquals(2, ((ListView) page.findViewById(R.id.playlist_songs_list_view)).getAdapter().getCount());

        View play = page.findViewById(R.id.playlist_play_pause_btn);
        // The first tap starts the liked songs from s07; the second pauses, and the button's tag
        // turns to "resume".
        play.performClick();
        assertEquals("Playing songs you like", ShadowToast.getTextOfLatestToast());
        AppHost.waitFor(player::isPlaying);
        assertEquals("s07", player.getCurrentPlayingSong().getId());
        play.performClick();
        assertFalse(player.isPlaying());
        assertEquals("resume", play.getTag());

        page.findViewById(R.id.nr_more_button).performClick();
        menu("Add all to queue");
        assertEquals("Songs added to Queue", ShadowToast.getTextOfLatestToast());
        // Two liked songs were already queued by play; adding all appends the same two again, 2 +
        // 2 = 4.
        assertEquals(4, player.getSongList().size());
    }

    @Test
    public void historyListsStartedSongsNewestFirstAndPlaysThem() throws Exception {
        MainActivity main = library();
        tap(main, "History");
        HistoryActivity empty = next(main, HistoryActivity.class);
        loaded(empty);
        // Nothing played yet, so the header button only shows a toast.
        empty.findViewById(R.id.playlist_play_pause_btn).performClick();
        assertEquals("You haven't listened to any Song.", ShadowToast.getTextOfLatestToast());

        // Two songs started from a public playlist's rows: the player writes each one.
        PlaylistActivity gospel = sundayGospel();
        // Rows 0 and 2 of the playlist are s12 and s24; the player writes a history row for each
        // song it starts.
        row(gospel, R.id.playlist_songs_list_view, 0).performClick();
        AppHost.waitFor(player::isPlaying);
        row(gospel, R.id.playlist_songs_list_view, 2).performClick();
        AppHost.waitFor(() -> player.isPlaying() && player.getCurrentPlayingSong().getId().equals("s24"));

        // Polls with a fresh database each time until both history rows are written.
        AppHost.waitFor(() -> {
            SelromexAppDatabase db = Room.databaseBuilder(app, SelromexAppDatabase.class, "db-selromex").allowMainThreadQueries().build();
            int written = db.getPlayHistoryDAO().getALLNewestPlayHistory().size();
            db.close();
            return written == 2;
        });
        tap(main, "History");
        // The controller is kept so the screen can be paused and resumed later.
        ActivityController<HistoryActivity> history = Robolectric.buildActivity(HistoryActivity.class, started(main, HistoryActivity.class)).setup();
        HistoryActivity page = history.get();
        loaded(page);
        // Newest first: s24, started last, is row 0.
        assertEquals("Sing Hosanna", title(row(page, R.id.history_songs_list_view, 0)));
        assertEquals("Morning Praise", title(row(page, R.id.history_songs_list_view, 1)));
        page.findViewById(R.id.playlist_play_pause_btn).performClick();
        assertEquals("Now playing songs from your history.", ShadowToast.getTextOfLatestToast());
        // Playing the history starts from its newest song, s24.
        AppHost.waitFor(() -> player.isPlaying() && player.getCurrentPlayingSong().getId().equals("s24"));

        // Left and come back to while it plays: the header shows play, and a tap plays the history.
        history.pause().resume();
        page.findViewById(R.id.playlist_play_pause_btn).performClick();
        // After the tap the header shows pause, since the history is now playing.
        assertEquals("pause", page.findViewById(R.id.playlist_play_pause_btn).getTag());
        AppHost.waitFor(player::isPlaying);
    }

    @Test
    public void libraryListsThatGetNoAnswerStopLoadingAndSaySo() throws Exception {
        JobTestSupport.logIn("lib38");
        // While the server is unreachable inside this block, each list screen must still end its
        // loading.
        try (AutoCloseable down = JobTestSupport.unreachable()) {
            for (Class<? extends Activity> screen : new Class[]{FollowingArtistsActivity.class, MyAlbumsActivity.class, LikedSongsActivity.class}) {
                // Cleared per screen, so the toast checked belongs to that screen.
                ShadowToast.reset();
                // Screens are built without an intent, directly as the system would create them.
                loaded(Robolectric.buildActivity(screen).setup().get());
                assertEquals(screen.getSimpleName(), "Cannot load page", ShadowToast.getTextOfLatestToast());
            }
        }
    }

    @Test
    public void footerTapsWaitForThePlayerService() throws Exception {
        for (Class<? extends Activity> screen : new Class[]{FollowingArtistsActivity.class, HistoryActivity.class, LikedSongsActivity.class, Downloads2Activity.class}) {
            Activity page = Robolectric.buildActivity(screen).setup().get();
            // With the connection told the service is gone, footer taps must not open the player
            // screen.
            disconnect(page);
            page.findViewById(R.id.footer_player_layout).performClick();
            page.findViewById(R.id.footer_player_play_pause_btn).performClick();
            // No screen was started for either tap.
            assertNull(screen.getSimpleName(), shadowOf(page).getNextStartedActivity());
        }
    }

    private static DialogFragment shown(Activity a, String tag) {
        // These dialogs live on the framework fragment manager; pending commits run first so a
        // dialog just shown can be found, and null means none was shown.
        a.getFragmentManager().executePendingTransactions();
        return (DialogFragment) a.getFragmentManager().findFragmentByTag(tag);
    }

    private static AlertDialog addToPlaylist(Activity page, int list, int position) throws Exception {
        // Opens the row's own menu and picks "Add to playlist", returning the dialog it shows.
        row(page, list, position).findViewById(R.id.item_more_button).performClick();
        menu("Add to playlist");
        return (AlertDialog) shown(page, "add_to_playlist_dialog").getDialog();
    }

    @Test
    public void songFromLikedSongsGoesIntoOneOfMyPlaylistsButAGuestMustLogIn() throws Exception {
        PlaylistActivity publicPage = sundayGospel();
        row(publicPage, R.id.playlist_songs_list_view, 0).findViewById(R.id.item_more_button).performClick();
        menu("Add to playlist");
        // A guest on a public playlist is asked to log in and gets no playlist dialog.
        assertTrue(asksToLogIn(publicPage));
        assertNull(shown(publicPage, "add_to_playlist_dialog"));

        JobTestSupport.logIn("lib42");
        // Privacy "0" keeps this playlist private.
        String id = myPlaylist("lib42", "0", "Road songs", "s01");
        post("action", "likeDislikeSong", "userId", "lib42", "songId", "s07", "type", "like");
        MainActivity main = library();
        tap(main, "Liked songs");
        NewReleasesRecentlyAddedLikedSongsActivity liked = next(main, NewReleasesRecentlyAddedLikedSongsActivity.class);
        loaded(liked);
        ListView mine = addToPlaylist(liked, R.id.playlist_songs_list_view, 0).findViewById(R.id.select_playlist_list_view);
        // The dialog's list of the user's playlists fills asynchronously; it holds just Road
        // songs.
        AppHost.waitFor(() -> mine.getAdapter().getCount() == 1);
        assertEquals("Road songs", mine.getAdapter().getItem(0));
        // Picking row 0 adds the liked song s07 to Road songs.
        mine.performItemClick(null, 0, 0);
        assertEquals("Song added to Road songs", ShadowToast.getTextOfLatestToast());
        // The server now holds s01 then s07, and the local count goes from "1" to "2".
        AppHost.waitFor(() -> songsOf(id).equals("s01 s07"));
        AppHost.waitFor(() -> "2".equals(localPlaylists().get(0).getPlaylistSongCount()));
    }

    @Test
    public void newPlaylistMadeFromAPlaylistPageHoldsTheSongAndShowsInTheLibrary() throws Exception {
        JobTestSupport.logIn("lib43");
        MainActivity main = library();
        // A new user has no playlists, so the empty text shows.
        AppHost.waitFor(() -> main.findViewById(R.id.user_playlists_empty_text).getVisibility() == View.VISIBLE);
        PlaylistActivity page = sundayGospel();
        for (String name : new String[]{"", "Praise mix"}) {
            // Row 1 of the playlist is s13; the dialog's new button opens the create dialog.
            addToPlaylist(page, R.id.playlist_songs_list_view, 1).findViewById(R.id.select_playlist_new_button).performClick();
            idle();
            AlertDialog create = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) create.findViewById(R.id.create_playlist_name)).setText(name);
            ((Spinner) create.findViewById(R.id.create_playlist_privacy_selection)).setSelection(1);
            // Cleared each pass, so the count below covers only the last pass.
            ShadowToast.reset();
            create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        }
        // Only the named playlist produced a toast.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Song added to Praise mix", ShadowToast.getTextOfLatestToast());
        AppHost.waitFor(() -> localPlaylists().size() == 1);
        String id = localPlaylists().get(0).getPlaylistId();
        assertEquals("s13", songsOf(id));
        // Privacy spinner position 1 is stored as availability "0".
        assertEquals("0", JobTestSupport.get("playlist&id=" + id).getString("playlistAvailability"));
        MainActivity again = library();
        // A fresh Library lists the new playlist under My playlists.
        AppHost.waitFor(() -> find(again.findViewById(R.id.user_playlists_container), "Praise mix") != null);
    }

    @Test
    public void myPlaylistOpensFromTheLibraryWithTheOwnerMenus() throws Exception {
        JobTestSupport.logIn("lib44");
        myPlaylist("lib44", "0", "Road songs", "s01", "s07");
        PlaylistActivity page = mine("Road songs");
        assertEquals("Road songs", page.getTitle().toString());
        // The description is built from the song count and the playlist name.
        assertEquals("Enjoy 2 Songs in this Road songs Playlist.", ((TextView) page.findViewById(R.id.playlist_description)).getText().toString());
        assertEquals("Gold Coast", title(row(page, R.id.playlist_songs_list_view, 1)));
        page.findViewById(R.id.playlist_more_button).performClick();
        // The owner's menu lists Edit, then Delete.
        assertEquals("Edit playlist", ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(0).getTitle().toString());
        assertEquals("Delete playlist", ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(1).getTitle().toString());
        row(page, R.id.playlist_songs_list_view, 0).findViewById(R.id.item_more_button).performClick();
        // Song rows on the owner's page offer a remove item.
        assertNotNull(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.remove));
    }

    @Test
    public void editRenamesMyPlaylistAndMakesOrKeepsItPrivateWhenOnline() throws Exception {
        JobTestSupport.logIn("lib45");
        // Created public ("1") so the edit can be seen to make it private.
        String id = myPlaylist("lib45", "1", "Road songs", "s01");
        PlaylistActivity page = mine("Road songs");
        // Offline the edit must show no toast; online it shows one.
        for (boolean online : new boolean[]{false, true}) {
            online(online);
            page.findViewById(R.id.playlist_more_button).performClick();
            menu("Edit playlist");
            AlertDialog edit = (AlertDialog) shown(page, "edit_playlist_dialog").getDialog();
            EditText name = edit.findViewById(R.id.create_playlist_name);
            assertEquals("Road songs", name.getText().toString());
            name.setText("Night drive");
            ((Spinner) edit.findViewById(R.id.create_playlist_privacy_selection)).setSelection(1);
            idle();
            ShadowToast.reset();
            edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(online ? 1 : 0, ShadowToast.shownToastCount());
        }
        // The toast names the old playlist name, followed by a space.
        assertEquals("Road songs Edited ", ShadowToast.getTextOfLatestToast());
        // The local row and the server both carry the new name.
        AppHost.waitFor(() -> "Night drive".equals(localPlaylists().get(0).getPlaylistName()));
        JSONObject server = JobTestSupport.get("playlist&id=" + id);
        assertEquals("Night drive", server.getString("playlistName"));
        assertEquals("0", server.getString("playlistAvailability"));
        PlaylistActivity again = mine("Night drive");
        assertEquals("Night drive", again.getTitle().toString());

        // Opened again, the dialog shows the playlist private, and a rename keeps it so.
        again.findViewById(R.id.playlist_more_button).performClick();
        menu("Edit playlist");
        AlertDialog edit = (AlertDialog) shown(again, "edit_playlist_dialog").getDialog();
        // The dialog opens with the playlist's current privacy selected.
        assertEquals("Private", ((Spinner) edit.findViewById(R.id.create_playlist_privacy_selection)).getSelectedItem().toString());
        ((EditText) edit.findViewById(R.id.create_playlist_name)).setText("Late drive");
        idle();
        // Only the name changes; availability stays "0".
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> "Late drive".equals(JobTestSupport.get("playlist&id=" + id).getString("playlistName")));
        assertEquals("0", JobTestSupport.get("playlist&id=" + id).getString("playlistAvailability"));
    }

    @Test
    public void deleteRemovesMyPlaylistEverywhereAndClosesItsPage() throws Exception {
        JobTestSupport.logIn("lib46");
        String id = myPlaylist("lib46", "0", "Road songs", "s01");
        PlaylistActivity page = mine("Road songs");
        online(false);
        page.findViewById(R.id.playlist_more_button).performClick();
        menu("Delete playlist");
        // Offline, Delete opens no confirmation dialog.
        assertNull(shown(page, "delete_playlist_dialog"));

        online(true);
        page.findViewById(R.id.playlist_more_button).performClick();
        menu("Delete playlist");
        AlertDialog confirm = (AlertDialog) shown(page, "delete_playlist_dialog").getDialog();
        // Confirming deletes the playlist and closes its page.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Road songs deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(page.isFinishing());
        AppHost.waitFor(() -> localPlaylists().isEmpty());
        // The server no longer returns a playlistId for the deleted playlist.
        assertFalse(JobTestSupport.get("playlist&id=" + id).has("playlistId"));
        MainActivity main = library();
        // The Library falls back to its empty text and no longer lists the playlist.
        AppHost.waitFor(() -> main.findViewById(R.id.user_playlists_empty_text).getVisibility() == View.VISIBLE);
        assertNull(find(main.findViewById(R.id.user_playlists_container), "Road songs"));
    }

    @Test
    public void removeTakesTheSongOutOfMyPlaylistWhenOnline() throws Exception {
        JobTestSupport.logIn("lib47");
        String id = myPlaylist("lib47", "0", "Road songs", "s01", "s07");
        PlaylistActivity page = mine("Road songs");
        ListView list = page.findViewById(R.id.playlist_songs_list_view);
        online(false);
        // Offline, removing row 0 leaves both songs.
        row(page, R.id.playlist_songs_list_view, 0).findViewById(R.id.item_more_button).performClick();
        menu("Remove from playlist");
        assertEquals(2, list.getAdapter().getCount());

        online(true);
        row(page, R.id.playlist_songs_list_view, 0).findViewById(R.id.item_more_button).performClick();
        // Online, row 0 (s01) goes, leaving s07 (Gold Coast) on the page and on the server.
        menu("Remove from playlist");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Gold Coast", title(row(page, R.id.playlist_songs_list_view, 0)));
        assertEquals("City Lights removed from Road songs", ShadowToast.getTextOfLatestToast());
        AppHost.waitFor(() -> songsOf(id).equals("s07"));
    }
}
