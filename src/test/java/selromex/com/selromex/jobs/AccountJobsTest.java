/*
 * Drives whole user journeys through real activities under Robolectric: search, log-in and sign-up
 * by email, Google or Facebook, picking favourites, log-out, managing the account, the premium
 * offer, purchase and plan expiry, settings pages, drawer items and the rating prompt. Before each
 * test boot() gets the music player service from AppHost.boot. Screens are built with
 * Robolectric.buildActivity, and the main looper is idled after each step so that posted work
 * runs. Navigation is checked through each activity's shadow: next() takes the last started
 * intent, and started() first waits for it when a background reply starts the screen. State lives
 * in StubServer and the shared preferences and is read back through JobTestSupport and the small
 * helpers at the end.
 */
package selromex.com.selromex.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.*;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import selromex.com.selromex.*;
import selromex.com.selromex.Model.Album;
import selromex.com.selromex.Model.Artist;
import selromex.com.selromex.Model.Download;
import selromex.com.selromex.MusicPlayer.MusicPlayerService;
import selromex.host.AppHost;
import selromex.stubserver.StubServer;

/** Jobs J55-J68: search, log in / sign up, the account, premium, settings, drawer extras, the rating prompt. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Together these flags make the started screen replace the whole back stack; checks mask an
     * intent's flags with this value and compare, so any other flags don't matter.
     */
    static final int FRESH_TASK = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
    /**
     * Kept so that tests can check what plays after a tap.
     */
    MusicPlayerService player;

    @Before
    public void boot() throws Exception {
        player = AppHost.boot();
    }

    @Test
    public void searchSuggestsKeywordsThenShowsSongsAlbumsAndArtists() throws Exception { // J55, J56
        MainActivity main = launch();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.search));
        SearchActivity search = follow(main, SearchActivity.class);
        // A submitted one-letter query is refused with a toast before any request is sent.
        field(search).setQuery("k", true);
        assertEquals("Please type in more letters.", ShadowToast.getTextOfLatestToast());
        // Two letters, typed but not submitted, fetch keyword suggestions into the list under the
        // field.
        field(search).setQuery("ko", false);
        ListView suggestions = search.findViewById(R.id.search_suggesstion_listView);
        AppHost.waitFor(() -> suggestions.getChildCount() > 0);
        TextView keyword = (TextView) suggestions.getChildAt(0);
        // The first suggestion shown must be the first keyword the server returns for the same
        // prefix.
        assertEquals(JobTestSupport.get("search_suggestion&q=ko").getJSONObject("0").getString("keyword"), keyword.getText().toString());
        // Tapping a suggestion runs the search behind a progress dialog, which closes when the
        // reply arrives.
        keyword.performClick();
        Dialog searching = ShadowDialog.getLatestDialog();
        assertTrue(searching.isShowing() && texts(searching.getWindow().getDecorView()).contains("Searching..."));
        AppHost.waitFor(() -> !searching.isShowing());
        idle();
        // Once results arrive, the suggestion list hides and the result tabs show.
        assertEquals(View.GONE, suggestions.getVisibility());
        assertEquals(View.VISIBLE, search.findViewById(R.id.main_tabs).getVisibility());
        // The expected counts come from the same search sent straight to the server.
        JSONObject found = JobTestSupport.get("search&q=" + Uri.encode(keyword.getText().toString()));
        ListView songs = search.findViewById(R.id.search_result_songs_list_view);
        RecyclerView albums = search.findViewById(R.id.search_result_albums_recycler_view), artists = search.findViewById(R.id.search_result_artists_recycler_view);
        assertEquals(found.getJSONObject("search_result_songs").length(), songs.getAdapter().getCount());
        assertEquals(found.getJSONObject("search_result_albums").length(), albums.getAdapter().getItemCount());
        assertEquals(found.getJSONObject("search_result_artists").length(), artists.getAdapter().getItemCount());
        // Tapping the first song plays it; the player's current song must be the first song in the
        // server's results.
        songs.getChildAt(0).performClick();
        AppHost.waitFor(() -> player.isPlaying());
        assertEquals(first(found, "songs", "songId"), player.getCurrentPlayingSong().getId());
        // A download while logged out opens the not-logged-in dialog instead.
        songMenu(search, 0, R.id.download);
        assertNotNull(dialog(search, "NotLoggedInDialogFragment"));
        // Album and artist taps open their screens, with the tapped item parcelled in the
        // "mainActivityBundle" extra.
        albums.getChildAt(0).performClick();
        Album album = next(search, AlbumActivity.class).getBundleExtra("mainActivityBundle").getParcelable("album");
        assertEquals(first(found, "albums", "albumId"), album.getId());
        artists.getChildAt(0).performClick();
        Artist artist = next(search, ArtistActivity.class).getBundleExtra("mainActivityBundle").getParcelable("artist");
        assertEquals(first(found, "artists", "artistId"), artist.getId());
    }

    @Test
    public void searchAfterARotationFillsTheShownTabsAndAFailedSearchSaysSo() throws Exception { // J56
        MainActivity main = launch();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.search));
        // Built through a controller from the intent MainActivity started, so that the screen can
        // be recreated.
        ActivityController<SearchActivity> screen = Robolectric.buildActivity(SearchActivity.class, next(main, SearchActivity.class)).setup();
        // The device turns while a search is on its way: its reply comes to the screen that is gone.
        CountDownLatch turned = new CountDownLatch(1);
        // Holds AsyncTask's serial executor until the latch opens, so the search queued next can't
        // start before the rotation.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try { turned.await(); } catch (InterruptedException e) { throw new RuntimeException(e); }
        });
        field(screen.get()).setQuery("kofi", true);
        // recreate() destroys the first screen and builds a new one while the search is still
        // queued; opening the latch afterwards lets it run for the old screen.
        screen.recreate();
        turned.countDown();
        SearchActivity search = screen.get();
        // A search whose request fails (the stand-in answers 404) says so and shows no tabs.
        new SearchActivity.SearchTask(search).execute(search.getString(R.string.android_base_Api_Url) + "?method=get&action=nosuchaction&q=kofi");
        // The task was started directly on the rebuilt screen, with an action the server doesn't
        // know.
        Dialog failing = ShadowDialog.getLatestDialog();
        AppHost.waitFor(() -> !failing.isShowing());
        assertEquals("Cannot load page", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, search.findViewById(R.id.main_tabs).getVisibility());
        // The rebuilt screen's tabs get the results of the next search.
        field(search).setQuery("kofi", true);
        ListView songs = search.findViewById(R.id.search_result_songs_list_view);
        // The next search must fill the tabs of the rebuilt screen, not those of the destroyed
        // one.
        AppHost.waitFor(() -> songs.getAdapter().getCount() > 0);
        assertEquals(JobTestSupport.get("search&q=kofi").getJSONObject("search_result_songs").length(), songs.getAdapter().getCount());
    }

    @Test
    public void loggedOutUserIsOfferedLogInOrSignUp() throws Exception { // J57
        MainActivity main = launch();
        // Logged out, the name field in the drawer header invites the user to log in.
        assertEquals("Log in / Sign up", text(header(main), R.id.logged_in_user_profile_name));
        header(main).performClick();
        LoginSignUpActivity choice = follow(main, LoginSignUpActivity.class);
        // The choice screen offers log-in and sign-up, and its close button finishes it.
        choice.findViewById(R.id.login_signup_login_button).performClick();
        next(choice, LoginActivity.class);
        choice.findViewById(R.id.login_signup_signup_button).performClick();
        next(choice, SignupActivity.class);
        choice.findViewById(R.id.login_signup_close).performClick();
        assertTrue(choice.isFinishing());
        drawer(main, R.id.settings);
        SettingsActivity settings = follow(main, SettingsActivity.class);
        // Logged out, the settings button reads "Log in / Sign up" and leads to the choice screen.
        assertEquals("Log in / Sign up", text(root(settings), R.id.login_signup_logout_button));
        settings.findViewById(R.id.login_signup_logout_button).performClick();
        next(settings, LoginSignUpActivity.class);
        // Manage account asks for a log-in through a dialog, whose button opens the choice screen
        // and dismisses the dialog.
        withText(root(settings), "Manage account").performClick();
        dialog(settings, "NotLoggedInDialogFragment").requireView().findViewById(R.id.not_logged_in_login_button).performClick();
        next(settings, LoginSignUpActivity.class);
        assertNull(dialog(settings, "NotLoggedInDialogFragment"));
    }

    @Test
    public void logInWithEmailOrGoogle() throws Exception { // J58 (Facebook: J61)
        LoginActivity login = open(LoginActivity.class);
        EditText email = login.findViewById(R.id.userNameEmail), password = login.findViewById(R.id.password);
        View submit = login.findViewById(R.id.logInSubmitButton), progress = login.findViewById(R.id.loginInSignUpProgressIndicator);
        // An empty submit flags both fields and puts focus on the email field.
        submit.performClick();
        assertEquals(login.getString(R.string.error_field_required), email.getError().toString());
        assertEquals(login.getString(R.string.error_invalid_password), password.getError().toString());
        assertTrue(email.isFocused());
        // A value with no @ is rejected as an invalid email.
        email.setText("free");
        password.setText("wrong-password");
        submit.performClick();
        assertEquals(login.getString(R.string.error_invalid_email), email.getError().toString());
        email.setText("free@example.com");
        ConnectivityManager connectivity = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the submit is dropped without a word: no progress indicator and
        // no toast.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        submit.performClick();
        idle();
        assertEquals(View.GONE, progress.getVisibility());
        assertNull(ShadowToast.getLatestToast());
        // The network info read earlier is put back, so later requests go through.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        submit.performClick();
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The server rejects the wrong password; the test waits for the toast because the request
        // runs in the background.
        AppHost.waitFor(() -> "Wrong email or password. Please Try again.".equals(ShadowToast.getTextOfLatestToast()));
        // The device shows a network, but the request gets no answer: the user is told.
        try (AutoCloseable down = JobTestSupport.unreachable()) {
            submit.performClick();
            AppHost.waitFor(() -> "Login failed. Please Try again.".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(View.GONE, progress.getVisibility());
        }

        // Cancelled Google sign-in: the result comes back as RESULT_CANCELED and no screen
        // follows.
        login.findViewById(R.id.sign_in_button).performClick();
        shadowOf(login).receiveResult(next(login, null), Activity.RESULT_CANCELED, null);
        idle();
        assertNull(shadowOf(login).getNextStartedActivity());
        // A token never seen before makes a new account, which goes on to the favourite-countries
        // screen.
        google(login, "google-" + System.nanoTime(), FavCountriesActivity.class);
        assertEquals("Google User", JobTestSupport.prefs().getString("userProfileName", ""));

        // The right password logs in the existing free account; MainActivity starts from the
        // reply, so started() waits for it.
        password.setText("password");
        submit.performClick();
        MainActivity main = open(MainActivity.class, started(login, MainActivity.class));
        assertEquals("Free Listener", text(header(main), R.id.logged_in_user_profile_name));
        // The header is tagged "loggedin" once a user is logged in.
        assertEquals("loggedin", header(main).getTag());
        // The log-in is also recorded on the server, which the test waits for.
        AppHost.waitFor(() -> "true".equals(user("5f2a9c01d4").optString("isUserLoggedin")));
    }

    @Test
    public void signUpByEmailThenPickFavouriteCountriesAndGenres() throws Exception { // J59, J60
        SignupActivity signup = open(SignupActivity.class);
        EditText email = signup.findViewById(R.id.userNameEmail), birth = signup.findViewById(R.id.userBirthDate);
        View submit = signup.findViewById(R.id.signUpSubmitButton);
        // An empty form flags every field; focus goes to the birth-date field, not the email.
        submit.performClick();
        assertEquals(signup.getString(R.string.error_invalid_email), email.getError().toString());
        assertEquals(signup.getString(R.string.error_invalid_password), ((EditText) signup.findViewById(R.id.userPassword)).getError().toString());
        assertEquals(signup.getString(R.string.error_invalid_birth_date), birth.getError().toString());
        // The gender error is set on the male radio button.
        assertEquals(signup.getString(R.string.error_field_required), ((TextView) signup.findViewById(R.id.userGenderMaleRadioBtn)).getError().toString());
        assertTrue(birth.isFocused());
        // An existing address written in upper case is still reported as taken.
        email.setText("FREE@example.com");
        ((EditText) signup.findViewById(R.id.userPassword)).setText("secret1");
        ((EditText) signup.findViewById(R.id.userDisplayName)).setText("New Listener");
        birth.setText("1999-05-06");
        signup.findViewById(R.id.userGenderFemaleRadioBtn).performClick();
        submit.performClick();
        AppHost.waitFor(() -> "This email already has an account with us. Please Login instead.".equals(ShadowToast.getTextOfLatestToast()));
        // A new address each run lets the sign-up succeed even though server state lasts across
        // the JVM.
        String address = "new" + System.nanoTime() + "@example.com";
        email.setText(address);
        // A failed request shows its toast, hides the progress indicator and starts no screen.
        whileNetworkDown(submit, "Sign up failed. Please Try again.");
        assertEquals(View.GONE, signup.findViewById(R.id.loginInSignUpProgressIndicator).getVisibility());
        assertNull(shadowOf(signup).getNextStartedActivity());
        submit.performClick();
        // Success logs the user in and opens the favourite-countries screen from the reply.
        FavCountriesActivity countries = open(FavCountriesActivity.class, started(signup, FavCountriesActivity.class));
        String userId = userId();
        assertTrue(pref("isUserLoggedin"));
        assertEquals(address, user(userId).getString("email"));
        // The back button finishes the sign-up screen.
        signup.findViewById(R.id.signup_back).performClick();
        assertTrue(signup.isFinishing());

        GridView grid = countries.findViewById(R.id.all_countries_grid_view);
        // The grid fills after the server's reply; two countries are expected.
        AppHost.waitFor(() -> grid.getChildCount() == 2);
        View first = grid.getChildAt(0), second = grid.getChildAt(1);
        first.performClick();
        second.performClick();
        // A second tap unmarks a country: the second one is back to its "select" tag, so only the
        // first is picked.
        second.performClick(); // unmarked again
        assertEquals(View.VISIBLE, first.findViewById(R.id.country_selected).getVisibility());
        assertEquals("select", second.getTag(R.id.select_state));
        countries.findViewById(R.id.fav_countries_save_button).performClick();
        FavGenresActivity genres = open(FavGenresActivity.class, next(countries, FavGenresActivity.class));
        GridView genreGrid = genres.findViewById(R.id.all_genres_grid_view);
        AppHost.waitFor(() -> genreGrid.getChildCount() == 3);
        // Only the third genre is picked.
        genreGrid.getChildAt(2).performClick();
        genres.findViewById(R.id.fav_genres_save_button).performClick();
        // Saving the genres ends sign-up on a MainActivity that replaces the back stack.
        assertEquals(FRESH_TASK, next(genres, MainActivity.class).getFlags() & FRESH_TASK);
        // The picks are posted in the background; once favGenres appears on the server, both lists
        // are checked.
        AppHost.waitFor(() -> user(userId).has("favGenres"));
        assertEquals("[\"ng\"]", user(userId).getJSONArray("favCountries").toString());
        assertEquals("[\"gospel\"]", user(userId).getJSONArray("favGenres").toString());
    }

    @Test
    public void logOutEndsTheSessionFacebookTokenAndPremium() throws Exception { // J61, with J58/J59 through Facebook
        String token = "fb-" + System.nanoTime();
        // A new Facebook token goes on to the favourite countries, as any first sign-in does.
        facebook(open(LoginActivity.class), token, FavCountriesActivity.class);
        assertNotNull(AccessToken.getCurrentAccessToken());
        String userId = userId();
        // A plan that covers today, given before the next log-in so that the log-in finds it.
        JobTestSupport.givePlan(userId, "2024-01-02 10:00:00", "2099-01-02 10:00:00");
        // Logging out clears the Facebook token and the log-in flag.
        logOut(launch());
        assertNull(AccessToken.getCurrentAccessToken());
        assertFalse(pref("isUserLoggedin"));

        // The same token now finds the account, skips the picks and fetches the plan in the
        // background.
        facebook(open(LoginActivity.class), token, MainActivity.class);
        AppHost.waitFor(() -> pref("isUserPremium"));
        MainActivity main = launch();
        // Premium hides the get-premium button; logging out shows it again and clears the premium
        // flag.
        assertEquals(View.GONE, main.findViewById(R.id.get_premium_button).getVisibility());
        main = logOut(main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.get_premium_button).getVisibility());
        assertFalse(pref("isUserPremium"));
        assertEquals("Log in / Sign up", text(header(main), R.id.logged_in_user_profile_name));

        // A failed log-in afterwards brings back no plan of the user who logged out.
        LoginActivity login = open(LoginActivity.class);
        ((EditText) login.findViewById(R.id.userNameEmail)).setText("free@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("wrong-password");
        login.findViewById(R.id.logInSubmitButton).performClick();
        AppHost.waitFor(() -> "Wrong email or password. Please Try again.".equals(ShadowToast.getTextOfLatestToast()));
        FutureTask<Void> asked = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(asked); // runs after the PremiumUserTask the attempt started
        // get() returns only when the serial executor reaches this empty task, so the flag below
        // is read after the earlier task has had its turn.
        asked.get();
        assertFalse(pref("isUserPremium"));
    }

    @Test
    public void manageAccountOpensTheAccountPageWithAFreshToken() throws Exception { // J62 (logged out: J57)
        launch(); // the first start gives the device its id and reports it (J1)
        // Waits for the first-start report, so that a device id exists before the account page
        // needs it.
        AppHost.waitFor(() -> user(JobTestSupport.prefs().getString("uniqueID", "none")).has("firebaseToken"));
        String userId = "acct-manage-" + System.nanoTime();
        // A new user id each run keeps the token check below from seeing another test's record.
        JobTestSupport.logIn(userId);
        SettingsActivity settings = open(SettingsActivity.class);
        withText(root(settings), "Manage account").performClick();
        // A loading dialog shows while the request runs.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing() && texts(loading.getWindow().getDecorView()).contains("loading..."));
        // The page opens only after the reply, so started() waits for it.
        Intent page = started(settings, null);
        String token = JobTestSupport.prefs().getString("uniqueID", "");
        assertTrue(token.startsWith("android-"));
        // The page URL carries the platform, the user id and the device's uniqueID as token, and
        // the server has stored that same token for the user.
        assertEquals(settings.getString(R.string.manage_account_url) + "?device=android_app&userId=" + userId + "&token=" + token, page.getDataString());
        assertEquals(token, user(userId).getString("tokenId"));
        assertFalse(loading.isShowing());
    }

    @Test
    public void manageAccountWithoutTheServerOpensNoPageAndLeavesNoDialog() throws Exception { // J62
        JobTestSupport.logIn("acct-down-" + System.nanoTime());
        SettingsActivity settings = open(SettingsActivity.class);
        // Without the server, the toast shows, no page opens and the loading dialog is closed.
        whileNetworkDown(withText(root(settings), "Manage account"), "Cannot load page");
        assertNull(shadowOf(settings).getNextStartedActivity());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The user leaves the screen while the request runs.
        ActivityController<SettingsActivity> left = Robolectric.buildActivity(SettingsActivity.class).setup();
        // The request starts, then the screen is finished and destroyed before any answer; the
        // dialog must not outlive the screen.
        withText(root(left.get()), "Manage account").performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        left.get().finish();
        left.pause().stop().destroy();
        assertFalse(loading.isShowing());
    }

    @Test
    public void premiumOfferShowsOnceADayAndLeadsToPurchaseOrLogin() throws Exception { // J63 (blocked downloads: J65)
        JobTestSupport.logIn("acct-offer-" + System.nanoTime());
        MainActivity main = launch();
        // A logged-in free user gets the premium offer on launch.
        DialogFragment offer = dialog(main, "FragmentGetPremiumDialog");
        offer.requireView().findViewById(R.id.getPremiumBtn).performClick();
        // The offer's buy button opens the purchase screen, and its close button dismisses the
        // offer.
        next(main, PremiumPurchaseActivity.class);
        offer.requireView().findViewById(R.id.premiumDialogCloseBtn).performClick();
        assertNull(dialog(main, "FragmentGetPremiumDialog"));
        // A second launch the same day shows no offer, but the get-premium button still opens it
        // on demand.
        main = launch();
        assertNull(dialog(main, "FragmentGetPremiumDialog"));
        main.findViewById(R.id.get_premium_button).performClick();
        assertNotNull(dialog(main, "FragmentGetPremiumDialog"));

        // Logged out, a launch shows no offer, and buying leads to log-in first.
        JobTestSupport.prefs().edit().putBoolean("isUserLoggedin", false).commit();
        main = launch();
        assertNull(dialog(main, "FragmentGetPremiumDialog"));
        main.findViewById(R.id.get_premium_button).performClick();
        dialog(main, "FragmentGetPremiumDialog").requireView().findViewById(R.id.getPremiumBtn).performClick();
        next(main, LoginSignUpActivity.class);
    }

    @Test
    public void buyPremiumShowsTheShopPageAndStartsStreamingOnlyAfterAPurchase() throws Exception { // J64
        String userId = "acct-buy-" + System.nanoTime();
        JobTestSupport.logIn(userId);
        PremiumPurchaseActivity shop = open(PremiumPurchaseActivity.class);
        WebView web = shop.findViewById(R.id.premium_purchase_web_view);
        // The page loads only after the token is reported, so the test waits for a loaded URL.
        AppHost.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        String token = JobTestSupport.prefs().getString("uniqueID", "");
        // The expected page is the shop URL with the platform, the user id and the device token.
        String url = "https://www.shop.example/purchase.php?device=android_app&userId=" + userId + "&token=" + token;
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertEquals(token, user(userId).getString("tokenId"));
        // The load error is delivered to the page's client by hand; the app answers it with a
        // toast.
        shadowOf(web).getWebViewClient().onReceivedError(web, new WebResourceRequest() { // the shop's host is not reachable here
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        }, new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        assertEquals("Cannot load page", ShadowToast.getTextOfLatestToast());
        // The page's script reports an unpaid result as a JSON string, so the start button stays
        // hidden and closing starts nothing.
        shopAnswers(web, url, "\"<html>unpaid</html>\"");
        assertEquals(View.GONE, shop.findViewById(R.id.startStreamingBtn).getVisibility());
        shop.findViewById(R.id.premium_purchase_close).performClick();
        assertTrue(shop.isFinishing());
        assertNull(shadowOf(shop).getNextStartedActivity());

        // A second page, paid this time: the plan is given before the page reports success.
        PremiumPurchaseActivity paid = open(PremiumPurchaseActivity.class);
        WebView page = paid.findViewById(R.id.premium_purchase_web_view);
        AppHost.waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
        JobTestSupport.givePlan(userId, "2024-01-02 10:00:00", "2099-01-02 10:00:00");
        shopAnswers(page, url, "\"<html>success</html>\"");
        // Success shows the start button and refreshes premium status in the background.
        assertEquals(View.VISIBLE, paid.findViewById(R.id.startStreamingBtn).getVisibility());
        AppHost.waitFor(() -> pref("isUserPremium"));
        paid.findViewById(R.id.startStreamingBtn).performClick();
        // The start button opens MainActivity with the user already premium.
        MainActivity main = open(MainActivity.class, next(paid, MainActivity.class));
        assertEquals(View.GONE, main.findViewById(R.id.get_premium_button).getVisibility());
        // Closing after a purchase goes to a MainActivity that replaces the back stack.
        paid.findViewById(R.id.premium_purchase_close).performClick();
        assertEquals(FRESH_TASK, next(paid, MainActivity.class).getFlags() & FRESH_TASK);
    }

    @Test
    public void premiumLetsDownloadUntilThePlanEnds() throws Exception { // J65, with J59 through Google
        String token = "google-" + System.nanoTime();
        // A Google sign-up with a new token makes a free account.
        google(open(SignupActivity.class), token, FavCountriesActivity.class);
        String userId = userId();
        SearchActivity search = search("Kofi Mensah");
        songMenu(search, 2, R.id.download); // Kumasi Road, premium only
        // A free user is offered premium for a premium-only song; closing the offer downloads
        // nothing.
        dialog(search, "FragmentGetPremiumDialog").requireView().findViewById(R.id.premiumDialogCloseBtn).performClick();
        // A plan is given, then the same token logs in again, which fetches premium status.
        JobTestSupport.givePlan(userId, "2024-01-02 10:00:00", "2099-01-02 10:00:00");
        google(open(LoginActivity.class), token, MainActivity.class);
        AppHost.waitFor(() -> pref("isUserPremium"));
        MainActivity main = launch();
        assertEquals(View.GONE, main.findViewById(R.id.get_premium_button).getVisibility());
        // A premium user gets no offer on launch.
        assertNull(dialog(main, "FragmentGetPremiumDialog"));
        // The same premium-only song now downloads, with the first-download notice in place of the
        // offer.
        songMenu(search, 2, R.id.download);
        assertNotNull(dialog(search, "FirstDownloadDialogFragment"));
        assertNull(dialog(search, "FragmentGetPremiumDialog"));
        AppHost.waitFor(() -> new Download().isSongDownloaded("s09"));

        // Only the stored end date is moved into the past, with no call to the server; the next
        // launch treats the user as free again.
        JobTestSupport.prefs().edit().putString("plan_period_end", "2025-01-02 10:00:00").commit(); // the end date passes
        main = launch();
        assertEquals(View.VISIBLE, main.findViewById(R.id.get_premium_button).getVisibility());
        // A second premium-only song is blocked again and is not downloaded.
        songMenu(search, 3, R.id.download); // Osu Castle, premium only
        assertNotNull(dialog(search, "FragmentGetPremiumDialog"));
        assertFalse(new Download().isSongDownloaded("s10"));
    }

    @Test
    public void settingsShowTheVersionAndOpenTheSitePages() throws Exception { // J66 (header when logged in: J61)
        MainActivity main = launch();
        drawer(main, R.id.settings);
        SettingsActivity settings = follow(main, SettingsActivity.class);
        assertEquals("5.5.2", text(root(settings), R.id.app_version));
        // Labels and URL resources are paired by index; each tap must open its page with
        // ACTION_VIEW.
        String[] labels = {"DMCA", "Terms", "Contact us", "FAQ", "About"};
        int[] urls = {R.string.dmca_url, R.string.terms_url, R.string.contact_us_url, R.string.need_help_url, R.string.about_url};
        for (int i = 0; i < labels.length; i++) {
            withText(root(settings), labels[i]).performClick();
            // next() takes each started intent, so each pass sees only the intent its own tap
            // started.
            Intent page = next(settings, null);
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals(settings.getString(urls[i]), page.getDataString());
        }
    }

    @Test
    public void drawerOffersUploadInfoShareRatingAndHelp() throws Exception { // J67
        MainActivity main = launch();
        drawer(main, R.id.upload);
        DialogFragment upload = dialog(main, "UploadMusicDialogFragment");
        assertTrue(texts(upload.requireView()).contains("Uploading is not possible from the app."));
        upload.requireView().findViewById(R.id.upload_music_close_button).performClick();
        assertNull(dialog(main, "UploadMusicDialogFragment"));
        drawer(main, R.id.share_app);
        // Sharing opens a chooser around a text intent whose text is the app's sharing string
        // followed by two blank-line newlines.
        Intent chooser = next(main, null);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(main.getString(R.string.app_sharing_text) + "\n\n",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        drawer(main, R.id.rate_app);
        Dialog rating = ShadowDialog.getLatestDialog();
        assertTrue(rating.isShowing() && texts(rating.getWindow().getDecorView()).contains("How is your experience with us?"));
        rating.dismiss();
        drawer(main, R.id.need_help);
        assertEquals(main.getString(R.string.need_help_url), next(main, null).getDataString());
    }

    @Test
    public void ratingPromptComesOnTheTwentiethLaunch() throws Exception { // J68
        // Launches one to nineteen, each only created, must show no rating prompt; the full launch
        // that follows is the twentieth.
        for (int i = 1; i < 20; i++) {
            Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).create();
            assertNull(ShadowDialog.getLatestDialog());
        }
        MainActivity main = launch();
        Dialog rating = ShadowDialog.getLatestDialog();
        assertTrue(rating.isShowing() && texts(rating.getWindow().getDecorView()).contains("How is your experience with us?"));
        ((RatingBar) rating.findViewById(com.codemybrainsout.ratingdialog.R.id.dialog_rating_rating_bar)).setRating(2);
        // The app leaves the library's threshold at 1 star: every rating goes to the store page, none to the feedback form.
        assertEquals(View.GONE, rating.findViewById(com.codemybrainsout.ratingdialog.R.id.dialog_rating_feedback).getVisibility());
        // The store link uses the market: scheme with the app's package as its id.
        assertEquals("market://details?id=selromex.com.selromex", next(main, null).getDataString());
        assertFalse(rating.isShowing());
    }

    // ---- how a user gets around

    static MainActivity launch() { return open(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)); }

    /**
     * Opens a screen with an explicit intent from the application context.
     */
    static <T extends Activity> T open(Class<T> screen) { return open(screen, new Intent(FacebookSdk.getApplicationContext(), screen)); }

    /**
     * setup() runs the activity through its full start-up; idling afterwards lets work posted
     * during start-up run before the test reads the screen.
     */
    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** The screen the activity started last (of that class, when given). */
    static Intent next(Activity from, Class<?> screen) {
        // Each call takes one intent off the shadow's list, so two checks need two starts; a null
        // class accepts any screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        if (screen != null) assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static Intent started(Activity from, Class<?> screen) throws Exception {
        // peekNextStartedActivity looks without taking, so next() can still take the intent once
        // it appears; used for screens that a background reply starts.
        AppHost.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return next(from, screen);
    }

    /**
     * Takes the intent the activity started and opens that screen with it.
     */
    static <T extends Activity> T follow(Activity from, Class<T> screen) { return open(screen, next(from, screen)); }

    static View header(MainActivity main) { return ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0); }

    static void drawer(MainActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // Runs the item's action as a tap would, then idles so that any screen it starts is
        // recorded.
        idle();
    }

    /** Drawer header (logged in: Settings), then "Log out": a fresh MainActivity. */
    static MainActivity logOut(MainActivity main) {
        // A header tap while logged in goes to Settings.
        header(main).performClick();
        SettingsActivity settings = follow(main, SettingsActivity.class);
        assertEquals("Log out", text(root(settings), R.id.login_signup_logout_button));
        settings.findViewById(R.id.login_signup_logout_button).performClick();
        Intent home = next(settings, MainActivity.class);
        // Log-out restarts on a MainActivity that clears the back stack.
        assertEquals(FRESH_TASK, home.getFlags() & FRESH_TASK);
        return open(MainActivity.class, home);
    }

    /** Google's sign-in (a stand-in here) hands back the account of the token. */
    static Intent google(Activity screen, String idToken, Class<?> then) throws Exception {
        screen.findViewById(R.id.sign_in_button).performClick();
        Intent signIn = next(screen, null);
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", signIn.getAction());
        // The sign-in result is handed back as if the Google screen had returned, with the token
        // in the "idToken" extra.
        shadowOf(screen).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("idToken", idToken));
        // The next screen starts after a server reply, so started() waits; new accounts go to the
        // picks, known ones to MainActivity.
        Intent intent = started(screen, then);
        assertEquals(FRESH_TASK, intent.getFlags() & FRESH_TASK);
        return intent;
    }

    /** The SDK's button starts FacebookActivity, whose web login can't run here: the result it would return is handed back. */
    static Intent facebook(Activity screen, String token, Class<?> then) throws Exception {
        screen.findViewById(R.id.login_button).performClick();
        Intent login = next(screen, FacebookActivity.class);
        // The login request the SDK put into the intent is taken back out, so the result is built
        // for that same request.
        Object request = login.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // The result factory is found by reflection and made accessible before the static call
        // below.
        Method result = Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        result.setAccessible(true);
        // A token for the given string, with public_profile and email permissions and a web-view
        // source.
        AccessToken accessToken = new AccessToken(token, FacebookSdk.getApplicationId(), "fb-user",
                Arrays.asList("public_profile", "email"), null, null, AccessTokenSource.WEB_VIEW, null, null, null);
        // The built result goes back to the screen in the extra the SDK's login fragment uses for
        // its result.
        shadowOf(screen).receiveResult(login, Activity.RESULT_OK,
                new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) result.invoke(null, request, accessToken)));
        Intent intent = started(screen, then);
        assertEquals(FRESH_TASK, intent.getFlags() & FRESH_TASK);
        return intent;
    }

    /**
     * Opens search from a fresh launch and submits the query; the wait needs both result rows and
     * a closed progress dialog.
     */
    static SearchActivity search(String query) throws Exception {
        MainActivity main = launch();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.search));
        SearchActivity search = follow(main, SearchActivity.class);
        field(search).setQuery(query, true);
        ListView songs = search.findViewById(R.id.search_result_songs_list_view);
        AppHost.waitFor(() -> songs.getChildCount() > 0 && !ShadowDialog.getLatestDialog().isShowing());
        return search;
    }

    /**
     * The search field is the action view of the toolbar's search item.
     */
    static SearchView field(SearchActivity search) { return (SearchView) ((Toolbar) search.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search).getActionView(); }

    /**
     * Reads a key of a section's first result, e.g. section "songs" and key "songId" read
     * search_result_songs, then "0", then songId.
     */
    static String first(JSONObject found, String section, String key) throws Exception { return found.getJSONObject("search_result_" + section).getJSONObject("0").getString(key); }

    static void songMenu(SearchActivity search, int row, int item) {
        ((ListView) search.findViewById(R.id.search_result_songs_list_view)).getChildAt(row).findViewById(R.id.item_more_button).performClick();
        // The row's overflow menu is opened and its listener invoked with the chosen item, as a
        // tap would.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        idle();
    }

    /** Taps while the network is down (the app's own check still finds one) and waits for the toast. */
    static void whileNetworkDown(View tap, String toast) throws Exception {
        // try-with-resources closes the handle even when the wait throws.
        try (AutoCloseable down = JobTestSupport.unreachable()) {
            tap.performClick();
            AppHost.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    /** The shop page (the billing service, not rebuilt) finishes loading and gives its answer. */
    static void shopAnswers(WebView web, String url, String answer) {
        // Finishing the page makes the app evaluate its script; the test answers that script's
        // callback with the given value.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
        idle();
    }

    static DialogFragment dialog(FragmentActivity activity, String tag) {
        // Idling first lets a dialog shown through a pending transaction reach the fragment
        // manager; the result is null when no fragment has that tag.
        idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static boolean pref(String key) { return JobTestSupport.prefs().getBoolean(key, false); }

    static String userId() { return JobTestSupport.prefs().getString("userId", ""); }

    /**
     * The user's record as StubServer keeps it, parsed from its JSON string.
     */
    static JSONObject user(String userId) throws Exception { return new JSONObject(StubServer.user(userId)); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static View root(Activity activity) { return activity.getWindow().getDecorView(); }

    static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

    /**
     * Depth-first search for the first view whose text equals the string exactly; null when there
     * is none.
     */
    static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Joins the text of every TextView under a view, one per line and depth first, for contains()
     * checks.
     */
    static String texts(View view) {
        StringBuilder out = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }
}
