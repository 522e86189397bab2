/*
 * Drives MainActivity under Robolectric the way a user would, by selecting tabs, tapping grid
 * cells, "See all" links and library rows, filling the filter dialog and pulling to refresh. It
 * then checks which screen was started and with what bundle, what the player is playing, or what
 * the lists hold, against the JSON that JobTestSupport.get returns for the same query. Every test
 * goes through shared static helpers. `start` builds a fresh launcher activity, `tab` selects a
 * tab and waits for its fragment's view, and `until` pumps the main looper in 50 ms steps. `hold`
 * and `offline` make the network slow or absent, and JobTestSupport.answer swaps in a chosen
 * server body for one block.
 */
package selromex.com.selromex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.room.Room;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import selromex.com.selromex.AlbumActivity;
import selromex.com.selromex.ArtistActivity;
import selromex.com.selromex.ChartActivity;
import selromex.com.selromex.CountryActivity;
import selromex.com.selromex.Database.SelromexAppDatabase;
import selromex.com.selromex.Database.UserPlaylistsTable;
import selromex.com.selromex.DownloadsActivity;
import selromex.com.selromex.FollowingArtistsActivity;
import selromex.com.selromex.Fragments.AlbumsFragment;
import selromex.com.selromex.Fragments.ArtistsFragment;
import selromex.com.selromex.Fragments.CountriesFragment;
import selromex.com.selromex.Fragments.GenresFragment;
import selromex.com.selromex.Fragments.HomeFragment;
import selromex.com.selromex.Fragments.LibraryFragment;
import selromex.com.selromex.Fragments.SongsFragment;
import selromex.com.selromex.GenreActivity;
import selromex.com.selromex.HistoryActivity;
import selromex.com.selromex.JobTestSupport;
import selromex.com.selromex.LoginSignUpActivity;
import selromex.com.selromex.MainActivity;
import selromex.com.selromex.Model.Album;
import selromex.com.selromex.Model.Artist;
import selromex.com.selromex.Model.Country;
import selromex.com.selromex.Model.Genre;
import selromex.com.selromex.Model.Playlist;
import selromex.com.selromex.MusicPlayer.MusicPlayerService;
import selromex.com.selromex.MyAlbumsActivity;
import selromex.com.selromex.NewReleasesRecentlyAddedLikedSongsActivity;
import selromex.com.selromex.PlaylistActivity;
import selromex.com.selromex.R;
import selromex.host.AppHost;

/** J2-J10: the home feed, the browse tabs and the Library tab of MainActivity, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BrowseJobsTest {
    /**
     * Set anew before each test; j2 reads its current song to prove that tapping a trending cell
     * started playback.
     */
    private MusicPlayerService player;

    @Before
    public void setUp() throws Exception {
        // The value AppHost.boot returns is the only handle these tests keep on playback.
        player = AppHost.boot();
    }

    @Test
    public void j2HomeFeedOpensItsItemsRefreshesAndShowsTheCacheOffline() throws Exception {
        // The controller is kept, not just the activity, so this first run can be taken through
        // pause, stop and destroy before the offline start.
        ActivityController<MainActivity> started = start();
        MainActivity main = started.get();
        View home = tab(main, 0, HomeFragment.class);
        // Once the full-page loader is gone the reply has been drawn, so the cell checks below
        // compare against a drawn feed.
        until(() -> home.findViewById(R.id.page_loading_progress_bar).getVisibility() == View.GONE);
        // Sections are keyed by name and their items by string index ("0", "1", ...) inside
        // JSONObjects, so getJSONObject("0") is the first item and length() is the item count.
        JSONObject feed = JobTestSupport.get("home");

        // A trending song cell plays at once rather than opening a screen, so the player's current
        // song id is compared here instead of a started intent.
        cell(home, R.id.trending_Songs_recyclerView, 0).performClick();
        assertEquals(feed.getJSONObject("trending_songs").getJSONObject("0").getString("songId"), player.getCurrentPlayingSong().getId());
        cell(home, R.id.top_albums_recyclerView, 0).performClick();
        assertEquals(feed.getJSONObject("top_albums").getJSONObject("0").getString("albumId"),
                ((Album) opened(main, AlbumActivity.class).getParcelable("album")).getId());
        cell(home, R.id.top_genres_recyclerView, 0).performClick();
        assertEquals(feed.getJSONObject("top_genres").getJSONObject("0").getString("genreCode"),
                ((Genre) opened(main, GenreActivity.class).getParcelable("genre")).getCode());
        cell(home, R.id.top_countries_recyclerView, 0).performClick();
        assertEquals(feed.getJSONObject("top_countries").getJSONObject("0").getString("countryCode"),
                ((Country) opened(main, CountryActivity.class).getParcelable("genre")).getCode());
        cell(home, R.id.top_playlists_recyclerView, 0).performClick();
        Bundle playlist = opened(main, PlaylistActivity.class);
        assertEquals(feed.getJSONObject("top_playlists").getJSONObject("0").getString("playlistId"), ((Playlist) playlist.getParcelable("playlist")).getId());
        // Feed playlists are handed over with userPlaylist false; j10 checks that a library
        // playlist passes true.
        assertFalse(playlist.getBoolean("userPlaylist"));

        SwipeRefreshLayout refresh = home.findViewById(R.id.swipeRefreshContainer);
        // The refresh is driven to completion so the online round has finished before the activity
        // is torn down.
        pull(refresh);
        until(() -> !refresh.isRefreshing());
        started.pause().stop().destroy();

        // Offline, a new start draws the feed the last online start stored.
        offline();
        // A cold start with no network must fill the home page from what was stored earlier.
        MainActivity again = start().get();
        View cached = tab(again, 0, HomeFragment.class);
        until(() -> cached.findViewById(R.id.page_loading_progress_bar).getVisibility() == View.GONE);
        // The offline genre count equals the online feed's count, so the whole section came from
        // storage rather than a partial draw.
        assertEquals(feed.getJSONObject("top_genres").length(), ((RecyclerView) cached.findViewById(R.id.top_genres_recyclerView)).getAdapter().getItemCount());
        assertEquals(feed.getJSONObject("trending_songs").getJSONObject("0").getString("songName"),
                ((TextView) cell(cached, R.id.trending_Songs_recyclerView, 0).findViewById(R.id.item_title)).getText().toString());
    }

    @Test
    public void j2HomeFeedWithABrokenSectionOrNoTrendingDrawsEachSectionOnce() throws Exception {
        // `broken` is a deep copy made by reparsing the text, so removing songName from top song
        // "1" leaves `feed` intact for the final comparisons.
        JSONObject feed = JobTestSupport.get("home"), broken = new JSONObject(feed.toString());
        broken.getJSONObject("current_top_songs").getJSONObject("1").remove("songName");
        View home = tab(start().get(), 0, HomeFragment.class);
        until(() -> home.findViewById(R.id.page_loading_progress_bar).getVisibility() == View.GONE);
        ListView top = home.findViewById(R.id.top_songs_listView);
        RecyclerView trending = home.findViewById(R.id.trending_Songs_recyclerView);
        SwipeRefreshLayout refresh = home.findViewById(R.id.swipeRefreshContainer);
        // A pull draws the stored feed, then the server's: one with a broken top song, then one with no trending songs.
        for (JSONObject reply : new JSONObject[]{broken, new JSONObject(feed.toString()).put("trending_songs", new JSONObject())}) {
            // Blocks the app's serial task queue; the refresh must end while queued work is
            // parked, and only the countDown below lets the reply be handled.
            CountDownLatch slow = hold();
            // The swapped reply is scoped to this try block by closing the returned handle.
            try (AutoCloseable answer = JobTestSupport.answer("action=home", reply.toString())) {
                pull(refresh);
                until(() -> !refresh.isRefreshing());
                slow.countDown();
                // Waits until trending shows exactly the reply's count (0 for the second reply,
                // whose section is empty); for the broken reply it also waits for the top songs
                // list to lay out one child.
                until(() -> trending.getAdapter().getItemCount() == reply.getJSONObject("trending_songs").length() && (reply != broken || top.getChildCount() == 1));
            }
        }
        // After two replies each section still holds one feed's worth of items. For example, with
        // 10 top songs a section drawn twice would report 20 here.
        assertEquals(feed.getJSONObject("current_top_songs").length(), top.getAdapter().getCount());
        assertEquals(feed.getJSONObject("top_genres").length(), ((RecyclerView) home.findViewById(R.id.top_genres_recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void j3HomeSeeAllLinksOpenTheChartsListsAndTabs() throws Exception {
        MainActivity main = start().get();
        ViewPager pager = main.findViewById(R.id.viewpager);
        // Parallel arrays: for link i in 0..3, extras[i] names the bundle key, types[i] its
        // expected value and screens[i] the activity started.
        String[] extras = {"chartType", "chartType", "playlistType", "playlistType"};
        String[] types = {"trending_songs", "top_100_songs", "new_releases", "recently_added"};
        Class<?>[] screens = {ChartActivity.class, ChartActivity.class, NewReleasesRecentlyAddedLikedSongsActivity.class, NewReleasesRecentlyAddedLikedSongsActivity.class};
        // Links 4..6 switch the pager instead, to tabs[i - 4]; for i = 5 the sixth link must land
        // on pager item 5.
        int[] tabs = {3, 5, 6};
        for (int i = 0; i < 7; i++) {
            // The home tab is selected again on each pass because links 4..6 move the pager away;
            // texts walks the view tree in child order, so index i is the i-th "See all" in that
            // order.
            texts(tab(main, 0, HomeFragment.class), "See all").get(i).performClick();
            if (i < 4) {
                assertEquals(types[i], opened(main, screens[i]).getString(extras[i]));
            } else {
                assertEquals(tabs[i - 4], pager.getCurrentItem());
                // After back, the next pass's tab call reselects tab 0, so the following link is
                // looked up on the home page again.
                main.onBackPressed();
            }
        }
    }

    @Test
    public void j4SongsTabPagesOnScrollAndRefreshesFromPageOne() throws Exception {
        MainActivity main = start().get();
        View songs = tab(main, 2, SongsFragment.class);
        RecyclerView grid = songs.findViewById(R.id.all_songs_recycler_view);
        // Page 1 is taken to hold 20 rows; that size is reused for the page-2 total below.
        until(() -> grid.getAdapter().getItemCount() >= 20);
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        String first = JobTestSupport.get("songs&page=1").getJSONObject("all_songs").getJSONObject("0").getString("songName");
        assertEquals(first, title(songs, 0));

        // A 3000 px scroll both hides the filter bar and nears the end of page 1, which brings in
        // page 2.
        grid.scrollBy(0, 3000);
        assertEquals(View.GONE, songs.findViewById(R.id.filter_holder_layout).getVisibility());
        // Expected total is page 1's 20 plus page 2's length; a page 2 of 15 songs gives 35.
        int all = 20 + JobTestSupport.get("songs&page=2").getJSONObject("all_songs").length();
        until(() -> grid.getAdapter().getItemCount() == all);

        // A pull starts over from page 1 (which may draw page 2 at once when near the end).
        SwipeRefreshLayout refresh = songs.findViewById(R.id.swipeRefreshContainer);
        // SwipeRefreshLayout only starts a pull when its list cannot scroll further up, so the
        // grid is brought back to the top and the wait confirms it.
        grid.scrollToPosition(0);
        until(() -> !grid.canScrollVertically(-1));
        pull(refresh);
        // The pull empties the grid at once, before any reply arrives.
        assertEquals(0, grid.getAdapter().getItemCount());
        until(() -> !refresh.isRefreshing() && grid.getAdapter().getItemCount() >= 20);
        assertEquals(first, title(songs, 0));

        // Offline a pull keeps the list and stops the spinner.
        offline();
        pull(refresh);
        until(() -> !refresh.isRefreshing());
        assertEquals(first, title(songs, 0));
    }

    @Test
    public void j4ToJ7GridsEmptiedByAPullOrAnOfflineFilterBindNothingOldAndAPullDropsTheLoadingPage() throws Exception {
        MainActivity main = start().get();
        // Parallel arrays per pass: tab index, grid id and fragment type for songs, albums and
        // artists.
        int[] tabs = {2, 3, 4}, grids = {R.id.all_songs_recycler_view, R.id.all_albums_recycler_view, R.id.all_artists_recycler_view};
        List<Class<? extends Fragment>> types = Arrays.asList(SongsFragment.class, AlbumsFragment.class, ArtistsFragment.class);
        for (int i = 0; i < 3; i++) {
            View tab = tab(main, tabs[i], types.get(i));
            RecyclerView grid = tab.findViewById(grids[i]);
            until(() -> grid.getChildCount() > 0);
            pull(tab.findViewById(R.id.swipeRefreshContainer));
            // Scrolling the just-emptied grid must not bind rows from the list that was cleared;
            // the wait after it needs the new reply to fill the grid.
            grid.scrollBy(0, 800);  // before the reply comes
            until(() -> grid.getChildCount() > 0);
        }
        // The live network info is captured so each offline pass below can put it back.
        NetworkInfo online = ((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Runs the artists pass (index 2) and then the songs pass (index 0).
        for (int i : new int[]{2, 0}) {
            View tab = tab(main, tabs[i], types.get(i));
            RecyclerView grid = tab.findViewById(grids[i]);
            // The dialog is opened while online and the network is cut before Ok, so the filter's
            // request is the one that meets no network.
            AlertDialog dialog = reopen(tab);
            offline();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();  // the dialog hands the choice over
            grid.scrollBy(0, 800);
            // The offline filter must leave the grid empty even after a scroll asks it to bind
            // rows.
            until(() -> grid.getChildCount() == 0);
            // Restores the network so the next pass and the final section run online.
            shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(online);
        }

        // A pull while the next page is still on its way shows page 1 alone, in order.
        View songs = tab(main, 2, SongsFragment.class);
        RecyclerView grid = songs.findViewById(R.id.all_songs_recycler_view);
        SwipeRefreshLayout refresh = songs.findViewById(R.id.swipeRefreshContainer);
        pull(refresh);
        until(() -> !refresh.isRefreshing() && grid.getAdapter().getItemCount() >= 20);
        String first = title(songs, 0);
        // With the queue parked, the long scroll below requests page 2, which cannot complete
        // until the latch is released after the pull.
        CountDownLatch slow = hold();
        grid.scrollBy(0, 3000);
        grid.scrollToPosition(0);
        until(() -> !grid.canScrollVertically(-1));
        pull(refresh);
        slow.countDown();
        until(() -> !refresh.isRefreshing() && grid.getAdapter().getItemCount() >= 20);
        // The late page 2 must not be appended to, or mixed into, the refreshed page 1, so row 0
        // keeps page 1's first title.
        assertEquals(first, title(songs, 0));
    }

    @Test
    public void j4ToJ9AFailedOrBrokenListReplyShowsWhatCameStopsTheSpinnersAndSaysSo() throws Exception {
        String failed = "{\"status\":\"error\"}";
        JSONObject songsPage = JobTestSupport.get("songs&page=1");
        // Replaces song "3"'s artists with an empty object so that one row of an otherwise good
        // page is malformed.
        songsPage.getJSONObject("all_songs").getJSONObject("3").put("artists", new JSONObject());
        JSONObject countries = JobTestSupport.get("countries").put("status", "ok");
        // The list body must give 2 rows and the error body 0; both must still show the "Cannot
        // load page" toast.
        for (String body : new String[]{countries.toString(), failed}) {
            try (AutoCloseable reply = JobTestSupport.answer("action=countries", body)) {
                // A fresh activity per body makes the countries tab's first load meet the swapped
                // reply.
                View tab = tab(start().get(), 6, CountriesFragment.class);
                until(() -> tab.findViewById(R.id.page_loading_progress_bar).getVisibility() == View.GONE);
                assertEquals(body.equals(failed) ? 0 : 2, ((RecyclerView) tab.findViewById(R.id.all_countries_recycler_view)).getAdapter().getItemCount());
                assertEquals("Cannot load page", ShadowToast.getTextOfLatestToast());
                // Clearing the toast record keeps the next check from passing on an earlier toast.
                ShadowToast.reset();
            }
        }

        MainActivity main = start().get();
        View songs = tab(main, 2, SongsFragment.class);
        until(() -> ((RecyclerView) songs.findViewById(R.id.all_songs_recycler_view)).getAdapter().getItemCount() >= 20);
        try (AutoCloseable reply = JobTestSupport.answer("action=songs&page=1$", songsPage.toString())) {
            pull(songs.findViewById(R.id.swipeRefreshContainer));
            until(() -> !((SwipeRefreshLayout) songs.findViewById(R.id.swipeRefreshContainer)).isRefreshing());
        }
        // Rows that parsed are still shown, so row 0 matches the malformed page's first song.
        assertEquals(songsPage.getJSONObject("all_songs").getJSONObject("0").getString("songName"), title(songs, 0));
        assertEquals("Cannot load page", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();

        View albums = tab(main, 3, AlbumsFragment.class);
        until(() -> ((RecyclerView) albums.findViewById(R.id.all_albums_recycler_view)).getChildCount() > 0);
        try (AutoCloseable reply = JobTestSupport.answer("action=albums", failed)) {
            pull(albums.findViewById(R.id.swipeRefreshContainer));
            until(() -> !((SwipeRefreshLayout) albums.findViewById(R.id.swipeRefreshContainer)).isRefreshing());
        }
        assertEquals("Cannot load page", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();

        // A filter brings back the full-page loader; a failed reply takes it away.
        View artists = tab(main, 4, ArtistsFragment.class);
        until(() -> ((RecyclerView) artists.findViewById(R.id.all_artists_recycler_view)).getChildCount() > 0);
        AlertDialog dialog = reopen(artists);
        try (AutoCloseable reply = JobTestSupport.answer("action=artists", failed)) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Both loaders must be hidden; hiding only one of them would leave a spinner on
            // screen.
            until(() -> artists.findViewById(R.id.page_loading_progress_bar).getVisibility() == View.GONE
                    && artists.findViewById(R.id.load_more_progress_layout).getVisibility() == View.GONE);
        }
        assertEquals("Cannot load page", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j5FilterNarrowsSongsAndArtistsAndReopensOnTheLastChoice() throws Exception {
        MainActivity main = start().get();
        View songs = tab(main, 2, SongsFragment.class);
        RecyclerView songGrid = songs.findViewById(R.id.all_songs_recycler_view);
        until(() -> songGrid.getAdapter().getItemCount() >= 20);
        filter(songs, 2, 1);    // Highlife, Nigeria
        JSONObject expected = JobTestSupport.get("songs&page=1&country=ng&genre=highlife").getJSONObject("all_songs");
        // The grid must hold exactly the filtered reply's count, not page 1 of the unfiltered list
        // plus extras.
        until(() -> songGrid.getAdapter().getItemCount() == expected.length());
        assertEquals(expected.getJSONObject("0").getString("songName"), title(songs, 0));
        // Reopening the dialog must restore both spinner positions chosen above.
        AlertDialog again = reopen(songs);
        assertEquals(2, ((Spinner) again.findViewById(R.id.genres_selection)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) again.findViewById(R.id.countries_selection)).getSelectedItemPosition());
        again.dismiss();

        View artists = tab(main, 4, ArtistsFragment.class);
        RecyclerView artistGrid = artists.findViewById(R.id.all_artists_recycler_view);
        until(() -> artistGrid.getAdapter().getItemCount() > 0);
        filter(artists, 0, 2);  // all genres, Ghana
        JSONObject ghana = JobTestSupport.get("artists&page=1&country=gh&genre=all").getJSONObject("all_artists");
        until(() -> artistGrid.getAdapter().getItemCount() == ghana.length());
        assertEquals(ghana.getJSONObject("0").getString("artistName"),
                ((TextView) cell(artists, R.id.all_artists_recycler_view, 0).findViewById(R.id.item_title)).getText().toString());
        assertEquals(2, ((Spinner) reopen(artists).findViewById(R.id.countries_selection)).getSelectedItemPosition());
    }

    @Test
    public void j6ToJ9TabGridsOpenTheirPages() throws Exception {
        MainActivity main = start().get();
        View albums = tab(main, 3, AlbumsFragment.class);
        JSONObject all = JobTestSupport.get("albums&page=1").getJSONObject("all_albums");
        // Waiting for an exact count means the tab shows page 1 alone before the first cell is
        // tapped.
        until(() -> ((RecyclerView) albums.findViewById(R.id.all_albums_recycler_view)).getAdapter().getItemCount() == all.length());
        cell(albums, R.id.all_albums_recycler_view, 0).performClick();
        assertEquals(all.getJSONObject("0").getString("albumId"), ((Album) opened(main, AlbumActivity.class).getParcelable("album")).getId());

        View artists = tab(main, 4, ArtistsFragment.class);
        JSONObject allArtists = JobTestSupport.get("artists&page=1").getJSONObject("all_artists");
        until(() -> ((RecyclerView) artists.findViewById(R.id.all_artists_recycler_view)).getAdapter().getItemCount() == allArtists.length());
        cell(artists, R.id.all_artists_recycler_view, 0).performClick();
        assertEquals(allArtists.getJSONObject("0").getString("artistId"), ((Artist) opened(main, ArtistActivity.class).getParcelable("artist")).getId());

        View genres = tab(main, 5, GenresFragment.class);
        JSONObject allGenres = JobTestSupport.get("genres");
        until(() -> ((RecyclerView) genres.findViewById(R.id.all_genres_recycler_view)).getAdapter().getItemCount() == allGenres.length());
        // Genres and countries use position 1 and compare with item "1".
        cell(genres, R.id.all_genres_recycler_view, 1).performClick();
        assertEquals(allGenres.getJSONObject("1").getString("genreCode"), ((Genre) opened(main, GenreActivity.class).getParcelable("genre")).getCode());

        View countries = tab(main, 6, CountriesFragment.class);
        JSONObject allCountries = JobTestSupport.get("countries");
        until(() -> ((RecyclerView) countries.findViewById(R.id.all_countries_recycler_view)).getAdapter().getItemCount() == allCountries.length());
        cell(countries, R.id.all_countries_recycler_view, 1).performClick();
        assertEquals(allCountries.getJSONObject("1").getString("countryCode"), ((Country) opened(main, CountryActivity.class).getParcelable("genre")).getCode());
    }

    @Test
    public void j10LibraryRowsForGuestsAndUsersAndMyPlaylists() throws Exception {
        MainActivity guest = start().get();
        View library = tab(guest, 1, LibraryFragment.class);
        assertEquals(View.VISIBLE, library.findViewById(R.id.library_login_row).getVisibility());
        for (String row : new String[]{"Following artists", "My albums", "Liked songs"}) {
            texts(library, row).get(0).performClick();
            until(() -> guest.getSupportFragmentManager().findFragmentByTag("NotLoggedInDialogFragment") != null);
            ((androidx.fragment.app.DialogFragment) guest.getSupportFragmentManager().findFragmentByTag("NotLoggedInDialogFragment")).dismiss();
            until(() -> guest.getSupportFragmentManager().findFragmentByTag("NotLoggedInDialogFragment") == null);
            // Returns null only if the guest tap started no screen.
            assertEquals(null, shadowOf(guest).getNextStartedActivity());
        }
        texts(library, "Downloads").get(0).performClick();
        opened(guest, DownloadsActivity.class);
        texts(library, "History").get(0).performClick();
        opened(guest, HistoryActivity.class);
        texts(library, "Log in / Sign up").get(0).performClick();
        opened(guest, LoginSignUpActivity.class);

        // Only after logIn does the library treat the next start as a user.
        JobTestSupport.logIn("5f2a9c01d4");
        UserPlaylistsTable row = new UserPlaylistsTable();
        row.setPlaylistId("browse-p1");
        row.setPlaylistName("Road Trip");
        row.setPlaylistSongCount("0");
        Context app = RuntimeEnvironment.getApplication();
        // Opens the database under the name "db-selromex"; main-thread queries are allowed because
        // the test runs on the main thread, and closing it before the next start leaves the app to
        // open its own.
        SelromexAppDatabase db = Room.databaseBuilder(app, SelromexAppDatabase.class, "db-selromex").allowMainThreadQueries().build();
        db.getUserPlaylistsDAO().insert(row);
        db.close();
        // A new activity is started so the library reads the logged-in state and the inserted
        // playlist.
        MainActivity user = start().get();
        View mine = tab(user, 1, LibraryFragment.class);
        assertEquals(View.GONE, mine.findViewById(R.id.library_login_row).getVisibility());
        texts(mine, "Following artists").get(0).performClick();
        opened(user, FollowingArtistsActivity.class);
        texts(mine, "My albums").get(0).performClick();
        opened(user, MyAlbumsActivity.class);
        texts(mine, "Liked songs").get(0).performClick();
        assertEquals("liked_songs", opened(user, NewReleasesRecentlyAddedLikedSongsActivity.class).getString("playlistType"));
        ViewGroup playlists = mine.findViewById(R.id.user_playlists_container);
        // The container must hold exactly one row, the one inserted above.
        until(() -> playlists.getChildCount() == 1);
        assertEquals("Road Trip", ((TextView) playlists.getChildAt(0).findViewById(R.id.item_title)).getText().toString());
        playlists.getChildAt(0).performClick();
        Bundle picked = opened(user, PlaylistActivity.class);
        assertEquals("browse-p1", ((Playlist) picked.getParcelable("playlist")).getId());
        assertTrue(picked.getBoolean("userPlaylist"));
    }

    // ---- how a user gets there

    private static ActivityController<MainActivity> start() {
        // setup() takes the activity through create, start, resume and making it visible, so its
        // views exist on return.
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    }

    /** Taps tab i and returns the view of the fragment it shows. */
    private static View tab(MainActivity main, int i, Class<? extends Fragment> type) throws Exception {
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(i).select();
        // shown returns null until the fragment's view is attached and visible, so this waits out
        // the tab switch.
        until(() -> shown(main, type) != null);
        return shown(main, type);
    }

    private static View shown(MainActivity main, Class<? extends Fragment> type) {
        // Several fragments can be attached at once; the first of the asked type whose view is
        // shown counts.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (type.isInstance(f) && f.getView() != null && f.getView().isShown()) return f.getView();
        return null;
    }

    private static View cell(View root, int list, int position) throws Exception {
        RecyclerView view = root.findViewById(list);
        // A holder exists only for a position that has been laid out, so asking for a row far off
        // screen ends in the 20 s timeout.
        until(() -> view.findViewHolderForAdapterPosition(position) != null);
        return view.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String title(View songsTab, int position) throws Exception {
        return ((TextView) cell(songsTab, R.id.all_songs_recycler_view, position).findViewById(R.id.item_title)).getText().toString();
    }

    /**
     * Depth-first walk that collects TextViews whose whole text equals `text`, in child order.
     */
    private static List<View> texts(View root, String text) {
        List<View> found = new ArrayList<>();
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) found.add(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(texts(((ViewGroup) root).getChildAt(i), text));
        return found;
    }

    /** The screen MainActivity started, and the bundle it handed over. */
    private static Bundle opened(MainActivity main, Class<?> screen) {
        // getNextStartedActivity consumes the intent it returns, so each tap is matched by one
        // opened call and a second call sees the next start or null.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertNotNull(screen.getSimpleName(), intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Screens started from MainActivity are checked for their data under the bundle extra
        // "mainActivityBundle".
        return intent.getBundleExtra("mainActivityBundle");
    }

    /**
     * A finger dragging down from the top of the list. Robolectric need not draw a frame, so the end of the
     * spinner's move, which the last drawn frame reports to the spinner view (and so starts the refresh), is reported here.
     */
    private static void pull(SwipeRefreshLayout refresh) throws Exception {
        // Down at y = 5, then 80 moves 15 px apart up to y = 1200 with event times t + y, then up
        // at t + 1300, far beyond the distance that triggers a refresh.
        long t = SystemClock.uptimeMillis();
        float x = refresh.getWidth() / 2f;
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        for (int y = 15; y <= 1200; y += 15) refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 1300, MotionEvent.ACTION_UP, x, 1200, 0));
        assertTrue(refresh.isRefreshing());
        // onAnimationEnd is protected on View, so reflection with setAccessible is needed to call
        // it.
        Method ended = View.class.getDeclaredMethod("onAnimationEnd");
        ended.setAccessible(true);
        for (int i = 0; i < refresh.getChildCount(); i++) {
            View spinner = refresh.getChildAt(i);
            // The layout's spinner is found as its ImageView child; its running animation is
            // cleared before the end is reported by hand.
            if (spinner instanceof ImageView) {
                spinner.clearAnimation();
                ended.invoke(spinner);
            }
        }
    }

    /** Taps the filter bar, waits for the lists, picks the positions and taps Ok. */
    private static void filter(View tab, int genre, int country) throws Exception {
        AlertDialog dialog = reopen(tab);
        ((Spinner) dialog.findViewById(R.id.genres_selection)).setSelection(genre);
        ((Spinner) dialog.findViewById(R.id.countries_selection)).setSelection(country);
        // Runs one 50 ms looper step so the spinner selections settle before Ok reads them.
        until(() -> true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static AlertDialog reopen(View tab) throws Exception {
        // Resetting makes getLatestDialog ignore dialogs from earlier opens, so the wait below
        // needs the new one with its country list filled.
        ShadowDialog.reset();
        tab.findViewById(R.id.filter_holder_layout).performClick();
        until(() -> ShadowDialog.getLatestDialog() != null
                && ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.countries_selection)).getAdapter() != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The app's AsyncTask queue waits (a slow network) until the latch is counted down. */
    private static CountDownLatch hold() {
        // One count; the queued task blocks the serial executor, so every app task queued after it
        // waits until countDown.
        CountDownLatch slow = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try { slow.await(); } catch (InterruptedException e) { throw new RuntimeException(e); }
        });
        return slow;
    }

    private static void offline() {
        Context app = RuntimeEnvironment.getApplication();
        // With no active network info the app sees itself as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Lets the app's threads, looper and animations run (the clock moves) until done, at most 20 s. */
    private static void until(Callable<Boolean> done) throws Exception {
        // Real time bounds the wait at 20 s; the 20 ms sleep between checks lets background
        // threads progress.
        for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(20)) {
            // Moves Robolectric's clock 50 ms and runs the main-looper work due, so even a
            // condition already true gets one step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
        }
    }
}
