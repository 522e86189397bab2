/*
 * Runs the app's detail screens under Robolectric and checks what they show and send: song, album,
 * artist and playlist pages, likes, favourites and follows, share links, opened links and
 * notification intents. Helpers start each screen with the same "mainActivityBundle" extras the
 * app builds, then read views, tap buttons and compare the results with JSON fetched through
 * JobTestSupport.get for the same ids. Each start holds AsyncTask's serial executor until the
 * first frame is laid out, so background replies can't arrive earlier unless a test arranges that
 * on purpose. Asynchronous effects such as playback, library counts and late-filled views are
 * polled with AppHost.waitFor. Tests that need a logged-in state tap as a guest first and call
 * logIn(user) before opening the screens they check.
 */
package selromex.com.selromex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static selromex.com.selromex.JobTestSupport.answer;
import static selromex.com.selromex.JobTestSupport.get;
import static selromex.com.selromex.JobTestSupport.loaded;
import static selromex.com.selromex.JobTestSupport.logIn;
import static selromex.com.selromex.JobTestSupport.shown;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.FacebookSdk;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import selromex.com.selromex.AlbumActivity;
import selromex.com.selromex.ArtistActivity;
import selromex.com.selromex.MainActivity;
import selromex.com.selromex.Model.Album;
import selromex.com.selromex.Model.Artist;
import selromex.com.selromex.Model.Playlist;
import selromex.com.selromex.Model.Song;
import selromex.com.selromex.MusicPlayer.MusicPlayerService;
import selromex.com.selromex.PlaylistActivity;
import selromex.com.selromex.R;
import selromex.com.selromex.SongActivity;
import selromex.host.AppHost;

/** J27-J37: song, album, artist and playlist pages, likes and follows, sharing, links and notifications. */
@RunWith(RobolectricTestRunner.class)
public class DetailJobsTest {
    /**
     * MEDIA prefixes the audio and cover URLs that song() and album() build, and WEB is the prefix
     * that share links and opened links are checked against, e.g. WEB + "song?id=s01".
     */
    private static final String MEDIA = "http://localhost:18080/media/", WEB = "https://www.selromex.example/";
    /**
     * The player returned by AppHost.boot before each test; j28 and j32 read its playing flag, its
     * queue size and its current song.
     */
    private MusicPlayerService player;
    /**
     * JUnit makes a new instance for each test method, so each test logs in under a fresh id and
     * library counts such as "liked songs reaches 1" depend only on that test's own taps.
     */
    private final String user = "details-" + UUID.randomUUID();

    @Before
    public void setUp() throws Exception {
        // Runs before every test method, and the returned player replaces the value from the
        // previous test.
        player = AppHost.boot();
    }

    /**
     * The context used to build intents and to reach the package manager and system services,
     * taken from the Facebook SDK's stored application context.
     */
    private static Context app() { return FacebookSdk.getApplicationContext(); }

    /**
     * Builds a Song whose URLs come from its id: id s01 gives MEDIA + "audio/s01.mp3" and MEDIA +
     * "covers/s01.jpg"; the empty string and true are passed as they stand.
     */
    private static Song song(String id, String title) { return new Song(id, title, "", MEDIA + "audio/" + id + ".mp3", MEDIA + "covers/" + id + ".jpg", true); }

    /**
     * The album counterpart of song(): 0, the id, the name, an empty string, the cover URL MEDIA +
     * "covers/" + id + ".jpg" and true.
     */
    private static Album album(String id, String name) { return new Album(0, id, name, "", MEDIA + "covers/" + id + ".jpg", true); }

    /** Opens a screen as its callers do: the item under its key in "mainActivityBundle". */
    private static <T extends Activity> T open(Class<T> screen, String key, Object item) {
        Bundle data = new Bundle();
        // Strings such as a chart type go in with putString, and every other item is cast to
        // Parcelable, so an item that is neither throws ClassCastException before any screen
        // starts.
        if (item instanceof String) data.putString(key, (String) item);
        else data.putParcelable(key, (Parcelable) item);
        // Goes through start() so this screen gets the same first-frame ordering as every other
        // one.
        return start(screen, new Intent(app(), screen).putExtra("mainActivityBundle", data));
    }

    /** As on a device, the screen's first frame (it attaches the artist tabs) comes before any reply to its tasks. */
    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // The latch stays closed until setup() below has returned.
        CountDownLatch up = new CountDownLatch(1);
        // This task occupies AsyncTask's serial executor, which runs one task at a time in order,
        // so any task the screen queues there during setup waits behind it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try { up.await(); } catch (InterruptedException e) { throw new RuntimeException(e); }
        });
        try {
            // setup() drives create, start, resume and visible, so the first frame is laid out
            // while the screen's queued work is still parked.
            return Robolectric.buildActivity(screen, intent).setup().get();
        } finally {
            // Counting down in finally frees the executor even if setup throws; otherwise every
            // later serial task in the run would stay stuck behind the waiting task.
            up.countDown();
        }
    }

    /**
     * Starts MainActivity with the main/launcher intent, as a home-screen icon would, through the
     * same ordered start().
     */
    private static MainActivity launcher() { return start(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)); }

    /** Opens the screen the last tap started, with the intent the app built. */
    private static <T extends Activity> T follow(Activity from, Class<T> screen) {
        // getNextStartedActivity removes the intent from the shadow's queue, so a second follow
        // from the same screen reads the next start, not this one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The target class is checked by name first, so a tap that opens the wrong screen fails
        // here and not later in a cast.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return start(screen, intent);
    }

    /**
     * Looks up the TextView by id under the given view, e.g. a list row or grid cell, and returns
     * its text as a String.
     */
    private static String text(View view, int id) { return ((TextView) view.findViewById(id)).getText().toString(); }

    /**
     * Searches the whole window of the screen through its decor view.
     */
    private static String text(Activity screen, int id) { return text(screen.getWindow().getDecorView(), id); }

    /**
     * Joins the texts in id order with "|", so a single assertEquals covers several views; three
     * views showing A, B and C give "A|B|C".
     */
    private static String texts(Activity screen, int... ids) {
        String[] all = new String[ids.length];
        for (int i = 0; i < ids.length; i++) all[i] = text(screen, ids[i]);
        return String.join("|", all);
    }

    /**
     * Returns the visibility constant, such as View.VISIBLE or View.GONE, that the tests compare
     * directly.
     */
    private static int vis(Activity screen, int id) { return screen.findViewById(id).getVisibility(); }

    /**
     * Robolectric's drawable shadow records the resource an image was created from, so icon checks
     * compare resource ids such as R.drawable.ic_pause_white_48dp, not pixels.
     */
    private static int icon(Activity screen, int id) { return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId(); }

    /** A button's icon and tag. */
    private static String state(Activity screen, int id) { return icon(screen, id) + " " + screen.findViewById(id).getTag(); }

    /**
     * performClick runs the view's click listener at once on the test thread.
     */
    private static void tap(Activity screen, int id) { screen.findViewById(id).performClick(); }

    /**
     * Asks the adapter for a new view at that position with no view to reuse, so rows can be read
     * even if the list has not laid them out.
     */
    private static View row(AdapterView<?> list, int position) { return list.getAdapter().getView(position, null, list); }

    /**
     * Lists in these JSON replies are objects keyed by position strings, with "0" as the first
     * entry, which is why length() of such an object gives its entry count.
     */
    private static JSONObject first(JSONObject keyed) throws Exception { return keyed.getJSONObject("0"); }

    /** The stand-in's record of a song, album or artist as this user's screens get it. */
    private JSONObject server(String action, String id) throws Exception { return first(get(action + "&userId=" + user + "&id=" + id).getJSONObject(action)); }

    /** How many entries a library list of this user holds on the stand-in. */
    private int library(String action, String key) throws Exception { return get(action + "&userId=" + user).getJSONObject(key).length(); }

    /** The text a Share tap hands to the system chooser. */
    private static String shared(Activity from) {
        // A Share tap starts a chooser. Its action and title are joined into one string so that a
        // mismatch in either shows up in a single failure message.
        Intent chooser = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER + " Share via", chooser.getAction() + " " + chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        // The real send intent travels inside the chooser as EXTRA_INTENT, and it must be a
        // plain-text SEND before its text is returned.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " text/plain", send.getAction() + " " + send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void j27SongPageAndRelatedSongs() throws Exception {
        // Reads the page data for s25 first, so the count and related-song checks compare against
        // the same JSON the page receives rather than fixed numbers.
        JSONObject data = get("song&userId=&id=s25"), info = first(data.getJSONObject("song")), related = data.getJSONObject("related_songs");
        SongActivity page = loaded(open(SongActivity.class, "song", song("s25", "Jollof Wars")));

        assertEquals("Jollof Wars|Tunde Cole ft Ada Lagos|2023", texts(page, R.id.song_name, R.id.artist_name, R.id.song_released));
        // The play, like, dislike and download counts are compared as JSON strings, joined with
        // "|" in the same order texts() reads the four views.
        assertEquals(info.getString("songListenCount") + "|" + info.getString("songLikeCount") + "|" + info.getString("songDislikeCount") + "|" + info.getString("songDownloadCount"),
                texts(page, R.id.song_number_of_plays, R.id.number_of_likes, R.id.number_of_dislikes, R.id.number_of_download));
        assertEquals(View.VISIBLE, vis(page, R.id.song_play_button));

        // The more-info section starts hidden, and the tap reveals the description section that is
        // read next.
        assertEquals(View.GONE, vis(page, R.id.song_more_info_section));
        tap(page, R.id.song_more_info_button);
        assertEquals(View.VISIBLE, vis(page, R.id.song_description_section));
        ViewGroup countries = page.findViewById(R.id.song_countries_container);
        // The two country views are joined with no separator, so the ", " in the expected value
        // has to come from the children's own texts.
        assertEquals("Afrobeats|Nigeria and Ghana, one pot.|Nigeria, Ghana", texts(page, R.id.song_genre, R.id.song_description) + "|"
                + ((TextView) countries.getChildAt(0)).getText() + ((TextView) countries.getChildAt(1)).getText());

        AdapterView<?> grid = page.findViewById(R.id.related_songs_grid_view);
        assertEquals(related.length(), grid.getAdapter().getCount());
        // Entry "1" is the second related song and is matched with the grid cell at the same
        // position, which relies on the grid keeping the JSON order.
        String name = related.getJSONObject("1").getString("songName");
        View cell = row(grid, 1);
        assertEquals(name, text(cell, R.id.item_title));
        // Clicking the cell has to start a new SongActivity, and follow checks that target before
        // opening it.
        cell.performClick();
        assertEquals(name, text(loaded(follow(page, SongActivity.class)), R.id.song_name));

        // An id with no record behind it ends in the load-failure toast.
        loaded(open(SongActivity.class, "song", song("s404", "Gone")));
        assertEquals("Cannot load page", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j28PlayPauseResumeOnTheSongPage() throws Exception {
        SongActivity page = loaded(open(SongActivity.class, "song", song("s01", "City Lights")));
        tap(page, R.id.song_play_button);
        // Playback starts asynchronously, so the test waits for isPlaying before reading the
        // queue, which should hold one song, s01.
        AppHost.waitFor(player::isPlaying);
        assertEquals("s01 1", player.getCurrentPlayingSong().getId() + " " + player.getSongList().size());
        // While playing, the button shows the pause icon with tag "pause"; the next tap pauses and
        // sets tag "resume", and the tap after that resumes.
        assertEquals(R.drawable.ic_pause_white_48dp + " pause", state(page, R.id.song_play_button));
        // Moves the main looper clock forward 200 ms so delayed UI posts run and the footer player
        // shows the song title.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("City Lights", text(page, R.id.footer_player_song_name));

        tap(page, R.id.song_play_button);
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.ic_play_arrow_white_48dp + " resume", state(page, R.id.song_play_button));
        tap(page, R.id.song_play_button);
        assertTrue(player.isPlaying());
        assertEquals(R.drawable.ic_pause_white_48dp + " pause", state(page, R.id.song_play_button));
    }

    @Test
    public void j29LikeDislikeSong() throws Exception {
        SongActivity guest = loaded(open(SongActivity.class, "song", song("s05", "Owambe")));
        // As a guest, a like tap only brings up the not-logged-in dialog.
        tap(guest, R.id.like_button);
        assertTrue(shown(guest, "NotLoggedInDialogFragment"));

        logIn(user);
        // Reads the like count before the tap, so the later check is relative: a count of 7 has to
        // become 8.
        int likes = server("song", "s05").getInt("songLikeCount");
        SongActivity page = loaded(open(SongActivity.class, "song", song("s05", "Owambe")));
        tap(page, R.id.like_button);
        assertEquals(R.drawable.ic_like_green_24dp + " unlike", state(page, R.id.like_button));
        // The library count is polled because the like request goes out in the background after
        // the icon has already changed.
        AppHost.waitFor(() -> library("likedSongs", "user_liked_songs") == 1);
        assertEquals("Like " + (likes + 1), server("song", "s05").getString("song_like_action_type") + " " + server("song", "s05").getString("songLikeCount"));

        // A dislike also undoes the like, both on screen (grey like icon, tag "like") and on the
        // server (liked-songs list empty, action type DisLike).
        tap(page, R.id.dislike_button);
        assertEquals(R.drawable.ic_dislike_green_28dp + " undislike", state(page, R.id.dislike_button));
        assertEquals(R.drawable.ic_like_828384_32dp + " like", state(page, R.id.like_button));
        AppHost.waitFor(() -> server("song", "s05").getString("song_like_action_type").equals("DisLike"));
        assertEquals(0, library("likedSongs", "user_liked_songs"));

        // A fresh page for the same song reads the stored dislike back from the server.
        SongActivity again = loaded(open(SongActivity.class, "song", song("s05", "Owambe")));
        assertEquals(R.drawable.ic_dislike_green_28dp + " undislike", state(again, R.id.dislike_button));
        tap(again, R.id.dislike_button);
        assertEquals(R.drawable.ic_dislike_828384_28dp + " dislike", state(again, R.id.dislike_button));
        // Undisliking leaves no recorded action type for this user.
        AppHost.waitFor(() -> server("song", "s05").getString("song_like_action_type").isEmpty());
    }

    @Test
    public void j30AlbumPage() throws Exception {
        // Album songs come from the same request the page makes, so the song count and rows are
        // checked against it.
        JSONObject songs = get("album&userId=&id=al1").getJSONObject("album_songs");
        AlbumActivity page = loaded(open(AlbumActivity.class, "album", album("al1", "Lagos Nights")));

        // The count label is the entry count followed by " Songs": five entries give "5 Songs".
        assertEquals("Lagos Nights|Ada Lagos|" + songs.length() + " Songs", texts(page, R.id.album_name, R.id.artist_name, R.id.album_song_count));
        tap(page, R.id.album_more_info_button);
        assertEquals(View.VISIBLE, vis(page, R.id.album_more_info_section));
        assertEquals("Afrobeats|Nigeria|2021|Ada Lagos' first album.", texts(page, R.id.album_genre_textView, R.id.album_country_textView, R.id.album_released, R.id.album_description));

        AdapterView<?> list = page.findViewById(R.id.album_songs_list_view);
        assertEquals(songs.length(), list.getAdapter().getCount());
        // The row at position 2 has to show the name of the entry keyed "2", the third song.
        assertEquals(songs.getJSONObject("2").getString("songName"), text(row(list, 2), R.id.item_title));

        tap(page, R.id.albumViewerHeaderCenterSide);
        // peekNextStartedActivity leaves the intent in the queue, so follow on the next line still
        // finds it; the artist travels under "artist" in the same "mainActivityBundle" that open()
        // builds.
        assertEquals("Ada Lagos", ((Artist) shadowOf(page).peekNextStartedActivity().getBundleExtra("mainActivityBundle").getParcelable("artist")).getTitle());
        ArtistActivity artist = follow(page, ArtistActivity.class);
        // The artist name is polled because the artist page fills it in after its own request.
        AppHost.waitFor(() -> "Ada Lagos".equals(text(artist, R.id.artist_name)));

        // An album the stand-in doesn't know: the page says so.
        loaded(open(AlbumActivity.class, "album", album("al404", "Gone")));
        assertEquals("Cannot load page", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j31LikeAlbum() throws Exception {
        AlbumActivity guest = loaded(open(AlbumActivity.class, "album", album("al3", "Morning Praise")));
        tap(guest, R.id.album_favorite_button);
        assertTrue(shown(guest, "NotLoggedInDialogFragment"));

        logIn(user);
        AlbumActivity page = loaded(open(AlbumActivity.class, "album", album("al3", "Morning Praise")));
        tap(page, R.id.album_favorite_button);
        assertEquals(R.drawable.ic_favorite_green_30dp, icon(page, R.id.album_favorite_button));
        // The toast text depends on the direction: "added" on the first tap and "removed" on the
        // second.
        assertEquals("Album added to library", ShadowToast.getTextOfLatestToast());
        AppHost.waitFor(() -> library("userFavoriteAlbums", "userFavoriteAlbums") == 1);
        // The single library entry records the album's id.
        assertEquals("al3", first(get("userFavoriteAlbums&userId=" + user).getJSONObject("userFavoriteAlbums")).getString("albumId"));

        // A reopened page shows the favourite state read back from the server before it is toggled
        // off.
        AlbumActivity again = loaded(open(AlbumActivity.class, "album", album("al3", "Morning Praise")));
        assertEquals(R.drawable.ic_favorite_green_30dp, icon(again, R.id.album_favorite_button));
        tap(again, R.id.album_favorite_button);
        assertEquals(R.drawable.ic_favorite_828384_30dp, icon(again, R.id.album_favorite_button));
        assertEquals("Album removed from library", ShadowToast.getTextOfLatestToast());
        AppHost.waitFor(() -> library("userFavoriteAlbums", "userFavoriteAlbums") == 0);
    }

    @Test
    public void j32ArtistPageAndItsTabs() throws Exception {
        // Fetches ar2 as this user, including its songs keyed by position, for comparison with the
        // page.
        JSONObject info = server("artist", "ar2"), songList = info.getJSONObject("artist_songs");
        SongActivity song = loaded(open(SongActivity.class, "song", song("s08", "Palm Wine")));
        // The header tap starts the artist page, whose intent is then taken directly rather than
        // through follow so that its lifecycle can be split.
        tap(song, R.id.songViewerHeaderCenterSide);
        // As on a fast network, the artist reply comes before the first frame has made the Songs tab.
        ActivityController<ArtistActivity> opening = Robolectric.buildActivity(ArtistActivity.class, shadowOf(song).getNextStartedActivity()).create();
        CountDownLatch replied = new CountDownLatch(1);
        // The serial executor runs tasks in order, so this countDown runs only after the work
        // create() queued there is done, and await blocks until that point.
        AsyncTask.SERIAL_EXECUTOR.execute(replied::countDown);
        replied.await();
        ArtistActivity page = opening.start().resume().visible().get();
        // The country and genre text is filled once the reply has been applied, so it marks the
        // page as loaded.
        AppHost.waitFor(() -> !text(page, R.id.artist_country_artist_genre).isEmpty());

        // One view holds country, " | " and genre, and the follower view shows a leading space, so
        // texts() yields "country | genre| N".
        assertEquals("Kofi Mensah|Ghana | Highlife| " + info.getString("artistFollowerCount"), texts(page, R.id.artist_name, R.id.artist_country_artist_genre, R.id.follow_unfollow_number));
        TabLayout tabs = page.findViewById(R.id.artist_tab_layout);
        String titles = "";
        // Each tab title is followed by a space, which explains the trailing space in the expected
        // string.
        for (int i = 0; i < tabs.getTabCount(); i++) titles += tabs.getTabAt(i).getText() + " ";
        assertEquals("Songs Albums Playlist Bio ", titles);

        AdapterView<?> songs = page.findViewById(R.id.artist_songs_listView);
        assertEquals(songList.length(), songs.getAdapter().getCount());
        assertEquals(first(songList).getString("songName"), text(row(songs, 0), R.id.item_title));
        assertEquals(View.VISIBLE, vis(page, R.id.play_all_artist_songs));
        // Play-all queues the artist's whole song list, starting from its first entry, which the
        // queue size and current-id check confirm.
        tap(page, R.id.play_all_artist_songs);
        assertEquals("Playing all Songs of Kofi Mensah", ShadowToast.getTextOfLatestToast());
        AppHost.waitFor(player::isPlaying);
        assertEquals(songList.length() + " " + first(songList).getString("songId"), player.getSongList().size() + " " + player.getCurrentPlayingSong().getId());
        assertEquals("Highlife guitarist from Kumasi.", text(page, R.id.artist_bio));

        // The album and playlist tabs fill their recycler views asynchronously, so the test waits
        // for one child in each before reading and clicking them.
        RecyclerView albums = page.findViewById(R.id.artist_albums_recycler_view), playlists = page.findViewById(R.id.artist_playlist_recycler_view);
        AppHost.waitFor(() -> albums.getChildCount() == 1 && playlists.getChildCount() == 1);
        assertEquals("Accra Gold|Best of Kofi Mensah", text(albums.getChildAt(0), R.id.item_title) + "|" + text(playlists.getChildAt(0), R.id.item_title));
        albums.getChildAt(0).performClick();
        assertEquals("Accra Gold", text(loaded(follow(page, AlbumActivity.class)), R.id.album_name));
        playlists.getChildAt(0).performClick();
        // The playlist page shows its name as the activity title, not in a text view.
        assertEquals("Best of Kofi Mensah", loaded(follow(page, PlaylistActivity.class)).getTitle().toString());
    }

    @Test
    public void j32ArtistTabsWhoseListsFailStopTheirSpinnersAndSaySo() throws Exception {
        // The handle from answer is closed by try-with-resources at the end of the block. While it
        // is open, requests matching the artist albums or playlists pattern get a status "error"
        // reply.
        try (AutoCloseable reply = answer("action=artist(Albums|Playlists)", "{\"status\":\"error\"}")) {
            ArtistActivity page = open(ArtistActivity.class, "artist", new Artist("ar2", "Kofi Mensah", MEDIA + "covers/ar2.jpg", ""));
            // A tab's list may not exist right after opening, so the loop first waits for the view
            // and then for the progress bar in the list's parent to reach GONE.
            for (int list : new int[]{R.id.artist_albums_recycler_view, R.id.artist_playlist_recycler_view}) {
                AppHost.waitFor(() -> page.findViewById(list) != null);
                View tab = (View) page.findViewById(list).getParent();
                AppHost.waitFor(() -> tab.findViewById(R.id.page_loading_progress_bar).getVisibility() == View.GONE);
            }
            // After both failures, the latest toast carries the load error.
            assertEquals("Cannot load page", ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * The icon's resource id comes first, directly followed by the text and number joined with
     * "|"; when following, the text is empty, so icon id X and count 6 read "X| 6".
     */
    private static String follows(Activity page) { return icon(page, R.id.follow_unfollow_icon) + texts(page, R.id.follow_unfollow_text, R.id.follow_unfollow_number); }

    @Test
    public void j33FollowUnfollowArtist() throws Exception {
        Artist esi = new Artist("ar4", "Esi Owusu", MEDIA + "covers/ar4.jpg", "");
        ArtistActivity guest = open(ArtistActivity.class, "artist", esi);
        // The guest page counts as loaded once country and genre appear, and its follow state is
        // saved to show that a guest tap changes nothing.
        AppHost.waitFor(() -> !text(guest, R.id.artist_country_artist_genre).isEmpty());
        String before = follows(guest);
        tap(guest, R.id.artistFollowUnollowLayout);
        assertTrue(shown(guest, "NotLoggedInDialogFragment"));
        assertEquals(before, follows(guest));

        logIn(user);
        ArtistActivity page = open(ArtistActivity.class, "artist", esi);
        AppHost.waitFor(() -> !text(page, R.id.artist_country_artist_genre).isEmpty());
        // The number is shown with a leading space, so it is trimmed before parsing.
        int followers = Integer.parseInt(text(page, R.id.follow_unfollow_number).trim());
        tap(page, R.id.artistFollowUnollowLayout);
        // A follow takes effect on screen at once: check icon, empty text and the count plus one.
        assertEquals(R.drawable.ic_check + "| " + (followers + 1), follows(page));
        AppHost.waitFor(() -> library("followingArtists", "user_following_artists") == 1);
        assertEquals("" + (followers + 1), server("artist", "ar4").getString("artistFollowerCount"));

        ArtistActivity again = open(ArtistActivity.class, "artist", esi);
        // The layout's tag reads "Unfollow" once the reopened page has applied the stored follow.
        AppHost.waitFor(() -> "Unfollow".equals(again.findViewById(R.id.artistFollowUnollowLayout).getTag()));
        assertEquals(R.drawable.ic_check + "| " + (followers + 1), follows(again));
        tap(again, R.id.artistFollowUnollowLayout);
        // Unfollowing brings back the follow icon, the "Follow" text and the original count.
        assertEquals(R.drawable.ic_follow_user + "Follow| " + followers, follows(again));
        AppHost.waitFor(() -> library("followingArtists", "user_following_artists") == 0);
    }

    @Test
    public void j34PublicPlaylistFromHome() throws Exception {
        MainActivity main = launcher();
        RecyclerView top = main.findViewById(R.id.top_playlists_recyclerView);
        // Home lists arrive asynchronously, so the test waits for a top-playlist row before
        // reading it.
        AppHost.waitFor(() -> top.getChildCount() > 0);
        String name = text(top.getChildAt(0), R.id.item_title);
        top.getChildAt(0).performClick();
        PlaylistActivity page = loaded(follow(main, PlaylistActivity.class));
        // Playlist songs are fetched by the id of the first top playlist in the home reply, which
        // has to be the same entry as the first row on screen.
        JSONObject songs = get("playlist&id=" + first(get("home").getJSONObject("top_playlists")).getString("playlistId")).getJSONObject("playlist_songs");

        assertEquals(name, page.getTitle().toString());
        // The description follows a fixed pattern: six entries in playlist X give "Enjoy 6 Songs
        // in this X Playlist." next to "6 Songs".
        assertEquals("Enjoy " + songs.length() + " Songs in this " + name + " Playlist.|" + songs.length() + " Songs", texts(page, R.id.playlist_description, R.id.playlist_song_count));
        AdapterView<?> list = page.findViewById(R.id.playlist_songs_list_view);
        assertEquals(songs.length(), list.getAdapter().getCount());

        // A playlist the server does not know: the loading ends with a message.
        loaded(open(PlaylistActivity.class, "playlist", new Playlist("p404", "Gone", "", "0")));
        assertEquals("Cannot load page", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j35ShareLinks() throws Exception {
        SongActivity song = loaded(open(SongActivity.class, "song", song("s01", "City Lights")));
        tap(song, R.id.song_share_button);
        // Song links are WEB plus "song?id=" and the song id; the album, artist and playlist links
        // below follow the same pattern.
        assertEquals(WEB + "song?id=s01", shared(song));

        AlbumActivity album = loaded(open(AlbumActivity.class, "album", album("al1", "Lagos Nights")));
        tap(album, R.id.album_share_button);
        assertEquals(WEB + "album?id=al1", shared(album));
        AdapterView<?> list = album.findViewById(R.id.album_songs_list_view);
        // The row's more button opens a popup menu, and the test then calls that menu's listener
        // directly with the share item, as choosing that entry would.
        row(list, 1).findViewById(R.id.item_more_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.share));
        // The expected link uses the id of the Song adapter item at position 1, the row whose menu
        // was used.
        assertEquals(WEB + "song?id=" + ((Song) list.getAdapter().getItem(1)).getId(), shared(album));

        ArtistActivity artist = open(ArtistActivity.class, "artist", new Artist("ar1", "Ada Lagos", "", ""));
        // Artist sharing sits in the options menu, so it is triggered with clickMenuItem rather
        // than a view tap.
        shadowOf(artist).clickMenuItem(R.id.share);
        assertEquals(WEB + "artist?id=ar1", shared(artist));

        PlaylistActivity playlist = open(PlaylistActivity.class, "playlist", new Playlist("p1", "Afro Hits", "", "6"));
        tap(playlist, R.id.playlist_share_button);
        assertEquals(WEB + "playlist?id=p1", shared(playlist));

        // Chart and list screens get a String type as their item and share fixed links that don't
        // start with WEB.
        Activity chart = open(selromex.com.selromex.ChartActivity.class, "chartType", "trending_songs");
        tap(chart, R.id.chart_share_button);
        assertEquals("https://www.musiccharts.example/trending", shared(chart));

        Activity nr = open(selromex.com.selromex.NewReleasesRecentlyAddedLikedSongsActivity.class, "playlistType", "new_releases");
        tap(nr, R.id.share_button);
        assertEquals("https://www.musicsite.example/new-releases", shared(nr));

        MainActivity main = launcher();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.share_app, 0);
        // The drawer's share entry sends the app_sharing_text string followed by two newlines.
        assertEquals(main.getString(R.string.app_sharing_text) + "\n\n", shared(main));
    }

    @Test
    public void offlinePagesShowWhatTheyWerePassedAndSendNothing() throws Exception {
        // Being logged in means the offline taps go down the logged-in paths rather than to the
        // guest dialog.
        logIn(user);
        // With no active network info, the screens see the device as offline.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SongActivity song = open(SongActivity.class, "song", song("s03", "Ikoyi Sunset"));
        assertEquals("Ikoyi Sunset", text(song, R.id.song_name));
        // The spinner stays visible and the related grid never gets an adapter, since no page data
        // arrives.
        assertEquals(View.VISIBLE, vis(song, R.id.page_loading_progress_bar));
        assertNull(((AdapterView<?>) song.findViewById(R.id.related_songs_grid_view)).getAdapter());
        tap(song, R.id.songViewerHeaderCenterSide);
        // While offline, the header tap starts no screen.
        assertNull(shadowOf(song).getNextStartedActivity());
        tap(song, R.id.like_button);
        // The like icon still changes on screen.
        assertEquals(R.drawable.ic_like_green_24dp, icon(song, R.id.like_button));

        AlbumActivity album = open(AlbumActivity.class, "album", album("al2", "Accra Gold"));
        assertEquals("Accra Gold", text(album, R.id.album_name));
        tap(album, R.id.album_favorite_button);
        assertEquals("Album added to library", ShadowToast.getTextOfLatestToast());

        ArtistActivity artist = open(ArtistActivity.class, "artist", new Artist("ar3", "Tunde Cole", MEDIA + "covers/ar3.jpg", ""));
        assertEquals("Tunde Cole", text(artist, R.id.artist_name));
        tap(artist, R.id.artistFollowUnollowLayout);
        // The follower number still changes on screen, here to " 1".
        assertEquals(" 1", text(artist, R.id.follow_unfollow_number));

        // A sleep is used instead of waitFor because the check is that nothing arrives; half a
        // second gives any request time to land before the server is read.
        Thread.sleep(500);
        assertEquals("", server("song", "s03").getString("song_like_action_type"));
        // A sum of zero means neither the favourites list nor the following list has an entry.
        assertEquals(0, library("userFavoriteAlbums", "userFavoriteAlbums") + library("followingArtists", "user_following_artists"));
    }

    /** The screen the system picks for a tapped link, by the manifest's intent filters. */
    @SuppressWarnings("unchecked")
    private static Activity linked(String url) throws Exception {
        // The BROWSABLE category matches how a tapped web link is sent, so only activities whose
        // filters accept a browsable VIEW of this URL resolve.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        String screen = app().getPackageManager().resolveActivity(view, 0).activityInfo.name;
        // The same intent is made explicit with the resolved class and then started through
        // start(), so the ordering matches every other screen.
        return start((Class<Activity>) Class.forName(screen), view.setClassName(app(), screen));
    }

    @Test
    public void j36OpenSharedLinks() throws Exception {
        SongActivity song = (SongActivity) linked(WEB + "song?id=s04");
        // Before loading, the play button is GONE; it becomes VISIBLE once the song data has
        // arrived.
        assertEquals(View.GONE, vis(song, R.id.song_play_button));
        assertEquals("Third Mainland", text(loaded(song), R.id.song_name));
        assertEquals(View.VISIBLE, vis(song, R.id.song_play_button));
        shadowOf(song).clickMenuItem(android.R.id.home);
        Intent home = shadowOf(song).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // assertEquals compares the whole flag set, so the home intent has to carry exactly
        // NEW_TASK and CLEAR_TASK and no other flags.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());

        assertEquals("Accra Gold", text(loaded(linked(WEB + "album?id=al2")), R.id.album_name));
        Activity artist = linked(WEB + "artist?id=ar5");
        AppHost.waitFor(() -> "Chidi Eze".equals(text(artist, R.id.artist_name)));
        assertEquals("Sunday Gospel", loaded(linked(WEB + "playlist?id=p2")).getTitle().toString());
        assertEquals("Trending", linked("https://www.musiccharts.example/trending").getTitle().toString());
        assertEquals("Top100", linked(WEB + "charts").getTitle().toString());
        // The genre and country pages set their titles asynchronously, so both are polled
        // together.
        Activity genre = linked(WEB + "genre?id=gospel"), country = linked(WEB + "country?id=gh");
        AppHost.waitFor(() -> "Gospel".equals(genre.getTitle().toString()) && "Ghanaian".equals(country.getTitle().toString()));

        // An app-link bundle under "al_applink_data" with a "target_url" makes MainActivity
        // forward to the matching page, here album al3.
        Bundle appLink = new Bundle();
        appLink.putString("target_url", WEB + "album?id=al3");
        MainActivity main = start(MainActivity.class, new Intent(Intent.ACTION_VIEW).putExtra("al_applink_data", appLink));
        assertEquals("Morning Praise", text(loaded(follow(main, AlbumActivity.class)), R.id.album_name));
    }

    /** True once some list of the screen shows rows. */
    private static boolean listed(View view) {
        // A depth-first search in which an AdapterView counts by its adapter count and a
        // RecyclerView by its item count; the first match ends the search.
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null && ((AdapterView<?>) view).getAdapter().getCount() > 0) return true;
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null && ((RecyclerView) view).getAdapter().getItemCount() > 0) return true;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (listed(((ViewGroup) view).getChildAt(i))) return true;
        return false;
    }

    /** MainActivity as a tapped notification starts it: the extras "activity" and "id". */
    private static MainActivity notified(String activity, String id) {
        // Only create() runs, so whatever screen the extras lead to has to be started during
        // onCreate for getNextStartedActivity to see it.
        return Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class).putExtra("activity", activity).putExtra("id", id)).create().get();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void j37OpenNotifications() throws Exception {
        // activity extra | id | screen opened | its title, or the name it shows
        String[] cases = {"song|s12|Song|Morning Praise", "album|al4|Album|Eastern Roads", "artist|ar6|Artist|Grace Adjei",
                "playlist|p3|Playlist|Best of Kofi Mensah", "top_100_songs||Chart|Top100", "trending_songs||Chart|Trending", "top_albums||Albums|Albums",
                "new_releases||NR|New Releases", "recently_added||NR|Recently Added", "country_top_100_songs|gh|Chart|Top100: ",
                "country_trending_songs|gh|Chart|Trending: ", "country_top_albums|gh|Albums|Albums: ", "country_new_releases|gh|NR|New Releases: ",
                "country_recently_added|gh|NR|Recently Added: ", "genre_top_100_songs|gospel|Chart|Top100: ", "genre_trending_songs|gospel|Chart|Trending: ",
                "genre_top_albums|gospel|Albums|Albums: ", "genre_new_releases|gospel|NR|New Releases: ", "genre_recently_added|gospel|NR|Recently Added: ",
                "genre_home|gospel|Genre|Gospel", "country_home|gh|Country|Ghanaian"};
        // Only the first three cases read a name view, paired by index as song, album and artist;
        // every later case compares the screen title, so the first three rows of cases must keep
        // that order.
        int[] names = {R.id.song_name, R.id.album_name, R.id.artist_name};
        for (int i = 0; i < cases.length; i++) {
            // split keeps the empty middle field, so c[1] is "" for cases without an id and is
            // turned into a null extra below, while c[3] keeps its trailing space, as in "Top100:
            // ".
            String[] c = cases[i].split("\\|");
            // Builds the class name from the third field: "Chart" gives
            // selromex.com.selromex.ChartActivity and "NR" gives
            // NewReleasesRecentlyAddedLikedSongsActivity.
            String screenName = "selromex.com.selromex." + (c[2].equals("NR") ? "NewReleasesRecentlyAddedLikedSongs" : c[2]) + "Activity";
            Activity screen = follow(notified(c[0], c[1].isEmpty() ? null : c[1]), (Class<Activity>) Class.forName(screenName));
            // Waits until some list on screen has rows, a sign the data has loaded, before the
            // name or title is compared.
            AppHost.waitFor(() -> listed(screen.getWindow().getDecorView()));
            // c[0] is the assertion message, so a failure names the notification type that broke.
            assertEquals(c[0], c[3], i < names.length ? text(screen, names[i]) : screen.getTitle().toString());
        }

        // With no id, app_update opens a VIEW intent for the app's store listing; with a URL as
        // the id, that URL is opened instead.
        Intent store = shadowOf(notified("app_update", null)).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://play.google.com/store/apps/details?id=selromex.com.selromex", store.getAction() + " " + store.getData());
        assertEquals(WEB + "download", shadowOf(notified("app_update", WEB + "download")).getNextStartedActivity().getDataString());
    }
}
