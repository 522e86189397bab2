/*
 * Launches MainActivity after AppHost.boot() and checks what the first screen shows, how back
 * presses move between tabs and when the premium button appears. The first test compares each home
 * list's item count with the size of the matching object from the server's home response, rather
 * than with fixed numbers. It then waits for the device report to reach the StubServer. The second
 * test checks a guest's screen, gives a logged-in user a plan, runs PremiumUserTask and opens a
 * new activity to see the button hidden.
 */
package selromex.com.selromex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import selromex.com.selromex.Model.JSONParser;
import selromex.com.selromex.Model.User;
import selromex.com.selromex.Task.PremiumUserTask;
import selromex.host.AppHost;
import selromex.stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheTabsAndTheHomeSectionsTheServerComputed() throws Exception {
        AppHost.boot();
        // A MAIN/LAUNCHER intent, as at a normal start; setup() runs create, start and resume.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Home content loads asynchronously; the progress bar becomes GONE once loading ends, and
        // only then are the lists filled.
        AppHost.waitFor(() -> activity.findViewById(R.id.page_loading_progress_bar).getVisibility() == View.GONE);

        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        StringBuilder titles = new StringBuilder();
        // A space follows each tab title, so the expected string ends with a trailing space.
        for (int i = 0; i < tabs.getTabCount(); i++) titles.append(tabs.getTabAt(i).getText()).append(' ');
        assertEquals("HOME LIBRARY SONGS ALBUMS ARTISTS GENRES COUNTRIES ", titles.toString());

        // The same request the home screen makes, so the expected counts come from the data the
        // screen received.
        JSONObject home = new JSONParser().makeHttpRequest(activity.getString(R.string.android_base_Api_Url) + "?method=get&action=home", "GET");
        // keys and lists are parallel arrays: keys[i]'s JSON object must have as many entries as
        // the adapter of lists[i], and the key serves as the assertion message.
        String[] keys = {"trending_songs", "new_releases", "recently_added", "top_albums", "top_genres", "top_countries", "top_playlists"};
        int[] lists = {R.id.trending_Songs_recyclerView, R.id.new_releases_recyclerView, R.id.recently_added_recyclerView,
                R.id.top_albums_recyclerView, R.id.top_genres_recyclerView, R.id.top_countries_recyclerView, R.id.top_playlists_recyclerView};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], home.getJSONObject(keys[i]).length(), ((RecyclerView) activity.findViewById(lists[i])).getAdapter().getItemCount());
        }
        // current_top_songs is shown in a ListView, not a RecyclerView, so it is checked apart
        // from the others.
        assertEquals(home.getJSONObject("current_top_songs").length(), ((ListView) activity.findViewById(R.id.top_songs_listView)).getAdapter().getCount());
        RecyclerView genres = activity.findViewById(R.id.top_genres_recyclerView);
        // getChildAt(0) needs the genre list to have laid out at least one child.
        assertEquals(home.getJSONObject("top_genres").getJSONObject("0").getString("genreName"),
                ((TextView) genres.getChildAt(0).findViewById(R.id.item_title)).getText().toString());

        // The first start reports the device (knowUser): the id it gives itself and the Firebase token.
        SharedPreferences prefs = JobTestSupport.prefs();
        // Reads uniqueID with "none" as a fallback until the app has stored it, and polls until
        // that record on the server carries a firebaseToken.
        AppHost.waitFor(() -> new JSONObject(StubServer.user(prefs.getString("uniqueID", "none"))).has("firebaseToken"));
        String tokenId = prefs.getString("uniqueID", "");
        JSONObject report = new JSONObject(StubServer.user(tokenId));
        // The id the app gives itself starts with "android-" and is the tokenId it reported.
        assertTrue(tokenId.startsWith("android-") && tokenId.equals(report.getString("tokenId")));
        assertFalse(report.getString("firebaseToken").isEmpty());
        // The reported token is the one the app also saved locally.
        assertEquals(prefs.getString("firebaseInstanceToken", ""), report.getString("firebaseToken"));
    }

    @Test
    public void getPremiumShowsOnlyForNonPremiumAndBackReturnsHomeBeforeLeaving() throws Exception {
        AppHost.boot();
        // No login has been stored, so this screen belongs to a guest.
        MainActivity guest = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        assertEquals(View.VISIBLE, guest.findViewById(R.id.get_premium_button).getVisibility());
        assertEquals(View.VISIBLE, guest.findViewById(R.id.footer_player_layout).getVisibility());
        ((TabLayout) guest.findViewById(R.id.tab_layout)).getTabAt(4).select();
        // From a tab other than home, the first back press returns to tab 0 and keeps the activity
        // open; only the second one finishes it.
        guest.onBackPressed();
        assertEquals(0, ((ViewPager) guest.findViewById(R.id.viewpager)).getCurrentItem());
        assertFalse(guest.isFinishing());
        guest.onBackPressed();
        assertTrue(guest.isFinishing());

        // A plan only test code can give; the app stores it as it does after a login.
        JobTestSupport.logIn("j1-premium");
        // The plan's end lies far in the future, so the user counts as premium for the whole run.
        JobTestSupport.givePlan("j1-premium", "2020-01-01 10:00:00", "2099-01-01 10:00:00");
        // PremiumUserTask runs in the background, so the test waits until User reads the stored
        // plan as premium.
        new PremiumUserTask().execute();
        AppHost.waitFor(() -> new User().isUserPremium());
        // A new activity is built because the button's visibility is decided when the activity is
        // created, and the guest screen would not change.
        MainActivity premium = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        assertEquals(View.GONE, premium.findViewById(R.id.get_premium_button).getVisibility());
    }
}
