/*
 * Robolectric tests open the app's country, genre, chart, album-grid and song-list screens and
 * compare what each shows with the JSON that JobTestSupport.get returns for the same query. Each
 * test starts from a freshly booted AppHost, builds screens from intents shaped like the app's
 * own, and waits in loaded until the loading cover is gone before asserting counts, ids, titles
 * and descriptions. All waiting goes through until, which advances the main looper in 50 ms slices
 * so that background replies can land; settle and drained build on it. Failure cases use
 * offline(), which reports no network, or JobTestSupport.unreachable, where the network fails
 * while the device reports being online.
 */
package selromex.com.selromex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import selromex.com.selromex.AlbumActivity;
import selromex.com.selromex.AlbumsActivity;
import selromex.com.selromex.ChartActivity;
import selromex.com.selromex.CountryActivity;
import selromex.com.selromex.GenreActivity;
import selromex.com.selromex.JobTestSupport;
import selromex.com.selromex.MainActivity;
import selromex.com.selromex.Model.Album;
import selromex.com.selromex.Model.Country;
import selromex.com.selromex.Model.Genre;
import selromex.com.selromex.Model.Song;
import selromex.com.selromex.MusicPlayer.MusicPlayerService;
import selromex.com.selromex.NewReleasesRecentlyAddedLikedSongsActivity;
import selromex.com.selromex.R;
import selromex.com.selromex.RecentlyAddedActivity;
import selromex.com.selromex.TrendingSongsActivity;
import selromex.host.AppHost;

import static selromex.com.selromex.JobTestSupport.get;

/** J11-J15: country and genre pages, their See-all links, charts, album grids, new releases and recently added. */
@RunWith(RobolectricTestRunner.class)
public class ChartsJobsTest {
    /**
     * Indexes into the list of "See all" text views that texts collects in view-tree order; seeAll
     * taps entry n. ALBUMS, at 4, is the fifth such link on a country or genre page.
     */
    private static final int TRENDING = 0, TOP100 = 1, NEW = 2, RECENT = 3, ALBUMS = 4;
    /**
     * Expected class name when seeAll is given a null screen.
     */
    private static final String NR = NewReleasesRecentlyAddedLikedSongsActivity.class.getName();
    /**
     * Set again before each test; the play-button checks read isPlaying from it.
     */
    private MusicPlayerService player;

    @Before
    public void boot() throws Exception {
        // Each test gets a newly booted host, so no player state carries over from an earlier
        // test.
        player = AppHost.boot();
    }

    @Test
    public void j11CountryPageShowsItsSectionsRefreshesAndOpensAnAlbum() throws Exception {
        CountryActivity page = countryPage();
        assertEquals("Nigerian", page.getTitle().toString());
        // Same query the Nigerian page makes, so section sizes and first items can be compared one
        // to one.
        JSONObject feed = get("country&id=ng");
        assertSections(page, feed);

        // The first album cell must open AlbumActivity with an Album parcel, under "album" in
        // "mainActivityBundle", whose id is that of top_albums entry "0".
        cell(page, R.id.top_albums_recyclerView, 0).performClick();
        Intent album = shadowOf(page).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
        assertEquals(feed.getJSONObject("top_albums").getJSONObject("0").getString("albumId"),
                ((Album) album.getBundleExtra("mainActivityBundle").getParcelable("album")).getId());

        SwipeRefreshLayout refresh = page.findViewById(R.id.swipeRefreshContainer);
        pull(refresh);
        // Waiting for the spinner to stop and then re-checking the same counts shows that a
        // refresh replaces the sections rather than appending to them.
        until(() -> !refresh.isRefreshing());
        assertSections(page, feed);

        // Offline a pull keeps what the page shows and stops the spinner; a page opened offline stays on its loading cover.
        offline();
        pull(refresh);
        until(() -> !refresh.isRefreshing());
        assertSections(page, feed);
        // Country pages read their Country under the "genre" key, as caller builds it.
        CountryActivity cold = Robolectric.buildActivity(CountryActivity.class, caller(CountryActivity.class, "genre", country())).setup().get();
        // A predicate that is already true makes until run exactly one 50 ms looper pass, giving
        // the offline start a chance to finish before the checks.
        until(() -> true);
        assertEquals(View.VISIBLE, cold.findViewById(R.id.page_loading_progress_bar).getVisibility());
        // The adapter exists but has no items, since no reply arrived.
        assertEquals(0, ((RecyclerView) cold.findViewById(R.id.trending_Songs_recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void j12GenrePageShowsItsSectionsAndARefreshDoesNotRepeatThem() throws Exception {
        GenreActivity page = genrePage();
        assertEquals("Afrobeats", page.getTitle().toString());
        JSONObject feed = get("genre&id=afrobeats");
        assertSections(page, feed);
        SwipeRefreshLayout refresh = page.findViewById(R.id.swipeRefreshContainer);
        // Two pulls in a row; if either appended, the counts asserted afterwards would be larger
        // than the feed's.
        for (int i = 0; i < 2; i++) {
            pull(refresh);
            until(() -> !refresh.isRefreshing());
        }
        assertSections(page, feed);
    }

    @Test
    public void j11J12RefreshesWhileLoadingOrScrollingShowEachItemOnceAndAFailedPageSaysSo() throws Exception {
        // The same sequence runs once on a country page and once on a genre page.
        for (boolean isCountry : new boolean[] {true, false}) {
            JSONObject feed = get(isCountry ? "country&id=ng" : "genre&id=afrobeats");
            // A pull (it calls loadData) while the first load is out (held back until then), then one on the loaded page
            // with a row scrolled before the reply.
            CountDownLatch up = new CountDownLatch(1);
            // AsyncTask.execute runs tasks one at a time on this serial executor, so this blocking
            // task keeps the page's first load and the refresh queued behind it until the latch is
            // released.
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try { up.await(); } catch (InterruptedException e) { throw new RuntimeException(e); }
            });
            Activity page = isCountry ? Robolectric.buildActivity(CountryActivity.class, caller(CountryActivity.class, "genre", country())).setup().get()
                    : Robolectric.buildActivity(GenreActivity.class, caller(GenreActivity.class, "genre", new Genre("Afrobeats", "afrobeats", ""))).setup().get();
            refreshOf(page);
            up.countDown();
            // The first load and the refresh both deliver before the sections are checked; equal
            // counts mean they were not shown twice.
            drained();
            assertSections(page, feed);
            refreshOf(page);
            ((RecyclerView) page.findViewById(R.id.trending_Songs_recyclerView)).scrollBy(2000, 0);
            drained();
            assertSections(page, feed);
        }
        // Ids the stand-in doesn't know: the reply lacks the page's sections.
        loaded(Robolectric.buildActivity(CountryActivity.class, caller(CountryActivity.class, "genre", new Country("Nowhere", "xx", "", "Nobody"))).setup().get());
        assertEquals("Cannot load page", ShadowToast.getTextOfLatestToast());
        // Cleared so the next check reads the genre page's toast and not the country page's.
        ShadowToast.reset();
        loaded(Robolectric.buildActivity(GenreActivity.class, caller(GenreActivity.class, "genre", new Genre("Nothing", "xx", ""))).setup().get());
        assertEquals("Cannot load page", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j13J14EmptyOrFailedChartsAndAlbumGridsDropTheirCoverAndAChartResumedWhilePlayingPlaysOnTap() throws Exception {
        // A genre with no songs: an empty ranked list, no longer stuck under the loading cover.
        ChartActivity empty = loaded(Robolectric.buildActivity(ChartActivity.class, typed("chartType", "genre_top_100_songs", "genre", new Genre("Nothing", "xx", ""))).setup().get());
        assertEquals(0, ((ListView) empty.findViewById(R.id.chart_songs_list_view)).getAdapter().getCount());

        // The network fails while the device reports being online.
        try (AutoCloseable down = JobTestSupport.unreachable()) {
            // With no item, typed builds the global chart intent.
            loaded(Robolectric.buildActivity(ChartActivity.class, typed("chartType", "top_100_songs", null, null)).setup().get());
            assertEquals("Cannot load page", ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
            loaded(Robolectric.buildActivity(AlbumsActivity.class, typed("albumType", "top_albums", null, null)).setup().get());
            assertEquals("Cannot load page", ShadowToast.getTextOfLatestToast());
        }

        // Play, leave while it plays, come back: the button shows play and a tap plays the chart.
        ActivityController<ChartActivity> c = Robolectric.buildActivity(ChartActivity.class, typed("chartType", "top_100_songs", null, null)).setup();
        View button = loaded(c.get()).findViewById(R.id.chart_play_pause_btn);
        button.performClick();
        // First tap starts the chart; the wait lasts until the player service reports playing.
        until(() -> player.isPlaying());
        c.pause().resume();
        button.performClick();
        // Gives the second tap 100 ms of looper time before checking the player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(player.isPlaying());
        // Tag "pause" means the button now offers pause, so the second tap was taken as play, not
        // as a pause of the running track.
        assertEquals("pause", button.getTag());
    }

    @Test
    public void j13ChartsFromTheDrawerAndSeeAllRankTheServersSongs() throws Exception {
        CountryActivity country = countryPage();
        GenreActivity genre = genrePage();
        // Each row holds the intent that opens the chart, the expected title, the description
        // text, the feed query, and the JSON key holding that chart's songs.
        Object[][] charts = {
                {drawer(R.id.charts), "Top100", "Top100 songs played globally last week, updated Weekly on Monday.", "chart&country=all&genre=all", "chart_songs"},
                {drawer(R.id.trending), "Trending", "20 Trending Songs globally, updated every 30 minutes.", "trending_songs&country=all&genre=all", "trending_songs"},
                {seeAll(country, TOP100, ChartActivity.class), "Top100: Nigerian", "Top100 Nigerian songs played globally last week, updated Weekly on Monday.", "chart&country=ng&genre=all", "chart_songs"},
                {seeAll(country, TRENDING, ChartActivity.class), "Trending: Nigerian", "20 Trending Nigerian Songs globally, updated every 30 minutes.", "trending_songs&country=ng&genre=all", "trending_songs"},
                {seeAll(genre, TOP100, ChartActivity.class), "Top100: Afrobeats", "Top100 Afrobeats songs played globally last week, updated Weekly on Monday.", "chart&country=all&genre=afrobeats", "chart_songs"},
                {seeAll(genre, TRENDING, ChartActivity.class), "Trending: Afrobeats", "20 Trending Afrobeats Songs globally, updated every 30 minutes.", "trending_songs&country=all&genre=afrobeats", "trending_songs"}};
        for (Object[] c : charts) {
            ChartActivity chart = loaded(Robolectric.buildActivity(ChartActivity.class, (Intent) c[0]).setup().get());
            assertEquals(c[1], chart.getTitle().toString());
            assertEquals(c[2], text(chart, R.id.chart_description));
            ListView list = chart.findViewById(R.id.chart_songs_list_view);
            JSONObject songs = get((String) c[3]).getJSONObject((String) c[4]);
            assertSongs(list, songs);
            // A row built with a null convertView shows rank and title; the first one must read
            // "1" followed by the first song's name.
            View first = list.getAdapter().getView(0, null, list);
            assertEquals("1 " + songs.getJSONObject("0").getString("songName"), text(first, R.id.item_rank) + " " + text(first, R.id.item_title));
        }
        // Offline no chart is asked for: the list stays empty under the loading cover.
        offline();
        // Reuses the drawer Top100 intent from the first row.
        ChartActivity cold = Robolectric.buildActivity(ChartActivity.class, (Intent) charts[0][0]).setup().get();
        until(() -> true);
        assertEquals("Top100", cold.getTitle().toString());
        assertEquals(View.VISIBLE, cold.findViewById(R.id.page_loading_progress_bar).getVisibility());
        // No adapter was ever set, unlike the empty adapter of the offline country page.
        assertEquals(null, ((ListView) cold.findViewById(R.id.chart_songs_list_view)).getAdapter());
    }

    @Test
    public void j14AlbumGridsOfACountryAndAGenreOpenTheirAlbums() throws Exception {
        // Each row holds the grid intent, its expected title, and the feed query for its albums.
        Object[][] grids = {
                {seeAll(countryPage(), ALBUMS, AlbumsActivity.class), "Albums: Nigerian", "albums&country=ng"},
                {seeAll(genrePage(), ALBUMS, AlbumsActivity.class), "Albums: Afrobeats", "albums&genre=afrobeats"}};
        for (Object[] g : grids) {
            AlbumsActivity albums = loaded(Robolectric.buildActivity(AlbumsActivity.class, (Intent) g[0]).setup().get());
            assertEquals(g[1], albums.getTitle().toString());
            JSONObject expected = get((String) g[2]).getJSONObject("all_albums");
            RecyclerView grid = albums.findViewById(R.id.all_albums_recycler_view);
            // Every album of the feed must be in the grid.
            assertEquals(expected.length(), grid.getAdapter().getItemCount());
            // The last cell must be a laid-out child: with 10 albums it is child 9, compared with
            // JSON key "9".
            View cell = grid.getChildAt(expected.length() - 1);
            assertEquals(expected.getJSONObject("" + (expected.length() - 1)).getString("albumName"), text(cell, R.id.item_title));
            cell.performClick();
            Intent album = shadowOf(albums).getNextStartedActivity();
            assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
            assertEquals(expected.getJSONObject("" + (expected.length() - 1)).getString("albumId"),
                    ((Album) album.getBundleExtra("mainActivityBundle").getParcelable("album")).getId());
        }
    }

    @Test
    public void j15NewReleasesAndRecentlyAddedListTheServersSongs() throws Exception {
        CountryActivity country = countryPage();
        GenreActivity genre = genrePage();
        // Each row holds the list intent, its title, its description, and the feed query of page
        // 1; rows with a null screen are checked against NR by seeAll.
        Object[][] lists = {
                {drawer(R.id.new_releases), "New Releases", "50 Newly Released Songs from all over Africa.", "newReleases&page=1"},
                {homeSeeAll(RECENT), "Recently Added", "50 Recently Added Songs from all over Africa.", "recentlyAdded&page=1"},
                {seeAll(country, NEW, null), "New Releases: Nigerian", "50 Newly Released Nigerian Songs.", "newReleases&page=1&country=ng&genre=all"},
                {seeAll(country, RECENT, null), "Recently Added: Nigerian", "50 Recently Added Nigerian Songs.", "recentlyAdded&page=1&country=ng&genre=all"},
                {seeAll(genre, NEW, null), "New Releases: Afrobeats", "50 Newly Released Afrobeats Songs from all over Africa.", "newReleases&page=1&country=all&genre=afrobeats"},
                {seeAll(genre, RECENT, null), "Recently Added: Afrobeats", "50 Recently Added Afrobeats Songs.", "recentlyAdded&page=1&country=all&genre=afrobeats"}};
        for (Object[] l : lists) {
            NewReleasesRecentlyAddedLikedSongsActivity nr = loaded(Robolectric.buildActivity(NewReleasesRecentlyAddedLikedSongsActivity.class, (Intent) l[0]).setup().get());
            assertEquals(l[1], nr.getTitle().toString());
            assertEquals(l[2], text(nr, R.id.playlist_description));
            assertSongs(nr.findViewById(R.id.playlist_songs_list_view), get((String) l[3]).getJSONObject("all_songs"));
        }
    }

    @Test
    public void newReleasesListsPageFilterKeepTheirPlayStateAndSayWhenTheyCannotLoad() throws Exception {
        // Opened the way a See-all link opens the recently added list.
        NewReleasesRecentlyAddedLikedSongsActivity recent = loaded(Robolectric.buildActivity(NewReleasesRecentlyAddedLikedSongsActivity.class, list("recently_added")).setup().get());
        ListView songs = recent.findViewById(R.id.playlist_songs_list_view);
        // The next page of a recently added list is that list's page 2.
        recent.loadNextDataFromApi(2);
        settle();
        JSONObject both = get("recentlyAdded&page=1").getJSONObject("all_songs"), next = get("recentlyAdded&page=2").getJSONObject("all_songs");
        // Page 2's songs are added after page 1's under continuing keys: with 50 songs on page 1,
        // page 2's first song goes under "50".
        for (int i = 0; i < next.length(); i++) both.put("" + both.length(), next.getJSONObject("" + i));
        assertSongs(songs, both);
        // A filter replaces it with the filtered page 1 of the same list; on new releases too.
        recent.updateView("all", "all", 0, 0);
        loaded(recent);
        assertSongs(songs, get("recentlyAdded&page=1&country=all&genre=all").getJSONObject("all_songs"));
        ActivityController<NewReleasesRecentlyAddedLikedSongsActivity> c = Robolectric.buildActivity(NewReleasesRecentlyAddedLikedSongsActivity.class, list("new_releases")).setup();
        // This call is expected to give new releases filtered to genre afrobeats with country all.
        loaded(c.get()).updateView("afrobeats", "all", 1, 0);
        loaded(c.get());
        assertSongs(c.get().findViewById(R.id.playlist_songs_list_view), get("newReleases&page=1&country=all&genre=afrobeats").getJSONObject("all_songs"));

        // Left playing and come back to: the header shows play, and a tap plays the list.
        ImageView play = c.get().findViewById(R.id.playlist_play_pause_btn);
        play.performClick();
        // The full background-and-return sequence, not just pause and resume.
        c.pause().stop().restart().start().resume();
        play.performClick();
        // The tag shows the tap after returning counted as play.
        assertEquals("pause", play.getTag());

        try (AutoCloseable down = JobTestSupport.unreachable()) {
            // New releases that cannot reach the network must still drop the cover and show the
            // toast.
            loaded(Robolectric.buildActivity(NewReleasesRecentlyAddedLikedSongsActivity.class, list("new_releases")).setup().get());
            assertEquals("Cannot load page", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void trendingAndRecentlyAddedScreensReloadWithoutRepeatsAndSayWhenTheyCannotLoad() throws Exception {
        // Trending: a refresh while the first load is still on its way (its request held back) lists each song once.
        List<Runnable> held = new ArrayList<>();
        // Every AsyncTask the screen submits is collected here instead of running, so the first
        // load and the refresh are both pending at once.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        TrendingSongsActivity trending = Robolectric.buildActivity(TrendingSongsActivity.class).setup().get();
        trending.loadData();
        // Restores the normal executor for later tasks.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The held requests run on their own threads at the same time, so their replies can arrive
        // in either order.
        for (Runnable request : held) new Thread(request).start();
        settle();
        // Each trending song must appear exactly once.
        assertSongs(trending.findViewById(R.id.trending_songs_list_view), get("trending_songs&country=all&genre=all").getJSONObject("trending_songs"));

        // Recently added: a refresh, then a scroll before the reply; then a filter while the next page is loading.
        RecentlyAddedActivity recent = loaded(Robolectric.buildActivity(RecentlyAddedActivity.class).setup().get());
        RecyclerView grid = recent.findViewById(R.id.all_recently_added_recycler_view);
        recent.loadData();
        // A vertical scroll of 600 px while the refresh reply is still pending.
        grid.scrollBy(0, 600);
        settle();
        // The count equals page 1's size, so neither the refresh nor the scroll added a second
        // copy.
        assertEquals(get("recentlyAdded&page=1").getJSONObject("all_songs").length(), grid.getAdapter().getItemCount());
        recent.loadNextDataFromApi(2);
        // A filter chosen while page 2 is still loading.
        recent.onDialogPositiveClick("SongsFragment", "afrobeats", "all", 1, 0);
        settle();
        JSONObject filtered = get("recentlyAdded&page=1&country=all&genre=afrobeats").getJSONObject("all_songs");
        // Only the filtered page 1 is shown, and its first child carries the first filtered song;
        // page 2 of the unfiltered list was not added to it.
        assertEquals(filtered.length(), grid.getAdapter().getItemCount());
        assertEquals(filtered.getJSONObject("0").getString("songId"), ((Song) grid.getChildAt(0).getTag()).getId());

        // Both screens must drop the cover and show the toast when requests fail while online.
        try (AutoCloseable down = JobTestSupport.unreachable()) {
            loaded(Robolectric.buildActivity(TrendingSongsActivity.class).setup().get());
            assertEquals("Cannot load page", ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
            loaded(Robolectric.buildActivity(RecentlyAddedActivity.class).setup().get());
            assertEquals("Cannot load page", ShadowToast.getTextOfLatestToast());
        }
    }

    // ---- the screens as the app opens them

    /** The intent MainActivity's See-all links put for NR. */
    private static Intent list(String playlistType) {
        // Same bundle layout as caller, with a playlist type string in place of a parcel.
        Bundle bundle = new Bundle();
        bundle.putString("playlistType", playlistType);
        return new Intent(RuntimeEnvironment.getApplication(), NewReleasesRecentlyAddedLikedSongsActivity.class).putExtra("mainActivityBundle", bundle);
    }

    private static Country country() throws Exception {
        JSONObject c = get("countries");
        // No end bound: if "ng" is missing, getJSONObject throws JSONException at the first absent
        // index, which fails the test.
        for (int i = 0; ; i++) {
            JSONObject o = c.getJSONObject("" + i);
            if (o.getString("countryCode").equals("ng"))
                return new Country(o.getString("countryName"), "ng", o.getString("countryThumbnail"), o.getString("people"));
        }
    }

    private static CountryActivity countryPage() throws Exception {
        return loaded(Robolectric.buildActivity(CountryActivity.class, caller(CountryActivity.class, "genre", country())).setup().get());
    }

    private static GenreActivity genrePage() throws Exception {
        // Entry "0" must be afrobeats, because the genre page is compared with the
        // "genre&id=afrobeats" feed.
        JSONObject g = get("genres").getJSONObject("0");
        assertEquals("afrobeats", g.getString("genreCode"));
        Genre genre = new Genre(g.getString("genreName"), "afrobeats", g.getString("genreThumbnail"));
        return loaded(Robolectric.buildActivity(GenreActivity.class, caller(GenreActivity.class, "genre", genre)).setup().get());
    }

    /** The intent MainActivity.onCountryPicked / onGenrePicked puts. */
    private static Intent caller(Class<?> screen, String key, Parcelable item) {
        // Every screen reads its arguments from the "mainActivityBundle" extra.
        Bundle bundle = new Bundle();
        bundle.putParcelable(key, item);
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("mainActivityBundle", bundle);
    }

    /** The intent a notification builds for a chart or album grid: the type, and the genre or country it is for. */
    private static Intent typed(String key, String type, String itemKey, Parcelable item) {
        // The target screen follows the key: "chartType" opens ChartActivity and any other key
        // opens AlbumsActivity. A null item leaves the chart or grid unscoped, as for the global
        // top 100.
        Bundle bundle = new Bundle();
        bundle.putString(key, type);
        if (item != null) bundle.putParcelable(itemKey, item);
        return new Intent(RuntimeEnvironment.getApplication(), key.equals("chartType") ? ChartActivity.class : AlbumsActivity.class).putExtra("mainActivityBundle", bundle);
    }

    /** What a pull on the page's refresh spinner calls. */
    private static void refreshOf(Activity page) {
        // Any other Activity type throws ClassCastException.
        if (page instanceof CountryActivity) ((CountryActivity) page).loadData();
        else ((GenreActivity) page).loadData();
    }

    /** Waits until every page task started so far has delivered: AsyncTask.execute runs them one after another. */
    private static void drained() throws Exception {
        // An array, because the lambda and the inner class can only capture an effectively final
        // variable.
        boolean[] done = {false};
        // This empty task goes through the same serial executor as the page's tasks, so its
        // onPostExecute runs only after theirs have delivered.
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... none) { return null; }
            protected void onPostExecute(Void none) { done[0] = true; }
        }.execute();
        until(() -> done[0]);
    }

    /** Taps a drawer entry of a freshly started MainActivity; returns what it starts. */
    private static Intent drawer(int item) {
        MainActivity main = main();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        return shadowOf(main).getNextStartedActivity();
    }

    /** Taps the n-th "See all" of the HOME tab (trending, top 100, new releases, recently added). */
    private static Intent homeSeeAll(int n) {
        MainActivity main = main();
        // Trending and top 100 (n below NEW) open ChartActivity; new releases and recently added
        // open NR.
        return seeAll(main, n, n < NEW ? ChartActivity.class : null);
    }

    private static MainActivity main() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Drains whatever MainActivity started during setup, so the next getNextStartedActivity
        // returns the tap's intent.
        while (shadowOf(main).getNextStartedActivity() != null) { }
        return main;
    }

    /** Taps the n-th "See all" of a page; returns the intent it starts (null screen: NR). */
    private static Intent seeAll(Activity page, int n, Class<?> screen) {
        // Fails with IndexOutOfBoundsException if the page has fewer than n + 1 "See all" links.
        texts(page.getWindow().getDecorView(), new ArrayList<>()).get(n).performClick();
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(screen == null ? NR : screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static List<View> texts(View view, List<View> out) {
        // Matches the exact text "See all"; a text view that is also a view group is matched
        // before its children.
        if (view instanceof TextView && "See all".contentEquals(((TextView) view).getText())) out.add(view);
        // Depth-first, parent first, children in index order, which fixes the order the link
        // indexes rely on.
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    // ---- what the user sees

    private static void assertSections(Activity page, JSONObject feed) throws Exception {
        // Feed keys and their RecyclerViews are paired by position in these two arrays.
        String[] keys = {"trending_songs", "new_releases", "recently_added", "top_albums"};
        int[] lists = {R.id.trending_Songs_recyclerView, R.id.new_releases_recyclerView, R.id.recently_added_recyclerView, R.id.top_albums_recyclerView};
        for (int i = 0; i < keys.length; i++)
            assertEquals(keys[i], feed.getJSONObject(keys[i]).length(), ((RecyclerView) page.findViewById(lists[i])).getAdapter().getItemCount());
        assertSongs(page.findViewById(R.id.top_songs_listView), feed.getJSONObject("current_top_songs"));
        // The first trending cell and the first album cell must show the feed's first names.
        assertEquals(feed.getJSONObject("trending_songs").getJSONObject("0").getString("songName"), text(cell(page, R.id.trending_Songs_recyclerView, 0), R.id.item_title));
        assertEquals(feed.getJSONObject("top_albums").getJSONObject("0").getString("albumName"), text(cell(page, R.id.top_albums_recyclerView, 0), R.id.item_title));
    }

    private static void assertSongs(ListView list, JSONObject songs) throws Exception {
        // Equal counts plus a non-empty feed keep an empty list from passing; ids are then
        // compared position by position.
        assertEquals(songs.length(), list.getAdapter().getCount());
        assertTrue(songs.length() > 0);
        for (int i = 0; i < songs.length(); i++)
            assertEquals(songs.getJSONObject("" + i).getString("songId"), ((Song) list.getAdapter().getItem(i)).getId());
    }

    private static View cell(Activity page, int list, int i) {
        // Returns null when the list has fewer than i + 1 laid-out children.
        return ((RecyclerView) page.findViewById(list)).getChildAt(i);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static <T extends Activity> T loaded(T screen) throws Exception {
        // Returns as soon as the loading cover is GONE, or times out in until after 20 s.
        until(() -> screen.findViewById(R.id.page_loading_progress_bar).getVisibility() == View.GONE);
        return screen;
    }

    /**
     * A finger dragging down from the top of the page; once the spinner has slid in, its end is passed to the
     * spinner view as Android's drawing does (Robolectric's animation runner ends the animation without it).
     */
    private static void pull(SwipeRefreshLayout refresh) throws Exception {
        // Every event shares the same down time t; event times rise with the finger's position.
        long t = SystemClock.uptimeMillis();
        float x = refresh.getWidth() / 2f;
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        // 80 move events, 15 px apart, from y = 15 down to y = 1200, along the vertical centre
        // line.
        for (int y = 15; y <= 1200; y += 15) refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 1300, MotionEvent.ACTION_UP, x, 1200, 0));
        // The drag must be long enough to start a refresh.
        assertTrue(refresh.isRefreshing());
        // The spinner is the child that is not the NestedScrollView content.
        View spinner = refresh.getChildAt(0) instanceof NestedScrollView ? refresh.getChildAt(1) : refresh.getChildAt(0);
        until(() -> spinner.getAnimation() == null);
        // onAnimationEnd is protected on View, so it is reached by reflection.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        end.invoke(spinner);
    }

    /** Lets replies still on their way arrive. */
    private static void settle() throws Exception {
        // Wall-clock time of 1.5 s, with the looper idled throughout by until.
        long end = System.currentTimeMillis() + 1500;
        until(() -> System.currentTimeMillis() > end);
    }

    private static void offline() {
        // A null active network makes the device report being offline.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Lets the app's threads, looper and animations run until done, at most 20 s. */
    private static void until(Callable<Boolean> done) throws Exception {
        // A 20 s wall-clock deadline, with a 20 ms sleep between passes so background threads can
        // make progress.
        for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Checked after each looper pass, so a predicate that starts out true still gets one
            // 50 ms pass.
            if (done.call()) return;
            // A timeout fails the test through AssertionError, like any failed assertion.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
        }
    }
}
