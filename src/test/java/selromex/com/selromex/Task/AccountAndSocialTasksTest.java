/*
 * Runs the like, follow, album-like, premium and device-report tasks under Robolectric against
 * StubServer and checks what they leave behind. Each task is run with execute(...).get(), so it
 * has finished before any assertion reads state back, either through TaskTestSupport.get, which
 * sends the same GET the screens send, or through the app's User model and the shared preferences.
 * setUp logs in a new random user id for each test. Server state lasts for the whole JVM, so the
 * count checks compare against values read at the start of the test.
 */
package selromex.com.selromex.Task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static selromex.com.selromex.Task.TaskTestSupport.*;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import selromex.com.selromex.JobTestSupport;
import selromex.com.selromex.Model.User;
import selromex.com.selromex.R;
import selromex.stubserver.StubServer;

/** Likes, follows, premium status and the device report, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountAndSocialTasksTest {
    /**
     * Set fresh for each test; every request and task below is scoped to this user.
     */
    private String userId;

    @Before
    public void setUp() { userId = setUpUser(); }

    /**
     * Reads song s10 as this user sees it: the server nests the single song under "song" then "0",
     * with the user's own like state beside the shared counts.
     */
    private JSONObject songPage() throws Exception {
        return get("song&userId=" + userId + "&id=s10").getJSONObject("song").getJSONObject("0");
    }

    /**
     * get() blocks until the server has applied the vote, so the read that follows sees it; type
     * is passed through as "like" or "dislike".
     */
    private void likeDislike(String type) throws Exception {
        new LikeDislikeSongTask(userId, "s10", type).execute(url(R.string.web_ajax_api_url)).get();
    }

    @Test
    public void likeDislikeLikeAgainGivesCountsAndState() throws Exception {
        // Only differences from these baselines are asserted: e.g. a song starting at 3 likes must
        // read 4 after the like, whatever earlier tests did to it.
        int likes = songPage().getInt("songLikeCount"), dislikes = songPage().getInt("songDislikeCount");
        likeDislike("like");
        assertEquals("Like", songPage().getString("song_like_action_type"));
        assertEquals(likes + 1, songPage().getInt("songLikeCount"));
        assertTrue(keyedHas(get("likedSongs&userId=" + userId).getJSONObject("user_liked_songs"), "songId", "s10"));
        // Switching to dislike moves the user's one vote: the like count drops back to the
        // baseline and dislikes rise by one.
        likeDislike("dislike");
        assertEquals("DisLike", songPage().getString("song_like_action_type"));
        assertEquals(likes, songPage().getInt("songLikeCount"));
        assertEquals(dislikes + 1, songPage().getInt("songDislikeCount"));
        // Liking again swaps the vote back, so each count ends at its baseline plus the current
        // vote.
        likeDislike("like");
        assertEquals("Like", songPage().getString("song_like_action_type"));
        assertEquals(likes + 1, songPage().getInt("songLikeCount"));
        assertEquals(dislikes, songPage().getInt("songDislikeCount"));
    }

    @Test
    public void followAndAlbumLikeToggle() throws Exception {
        String ajax = url(R.string.web_ajax_api_url);
        // The same task follows and unfollows: running it again for an artist already followed
        // removes the artist from the list.
        new FollowUnfollowArtistTask(userId, "ar2").execute(ajax).get();
        assertTrue(keyedHas(get("followingArtists&userId=" + userId).getJSONObject("user_following_artists"), "artistId", "ar2"));
        new FollowUnfollowArtistTask(userId, "ar2").execute(ajax).get();
        assertFalse(keyedHas(get("followingArtists&userId=" + userId).getJSONObject("user_following_artists"), "artistId", "ar2"));

        // LikeAlbumTask toggles in the same way; after the second run the album's like action type
        // reads as an empty string.
        new LikeAlbumTask(userId, "al2").execute(ajax).get();
        assertTrue(keyedHas(get("userFavoriteAlbums&userId=" + userId).getJSONObject("userFavoriteAlbums"), "albumId", "al2"));
        new LikeAlbumTask(userId, "al2").execute(ajax).get();
        assertEquals("", get("album&userId=" + userId + "&id=al2").getJSONObject("album").getJSONObject("0").getString("album_like_action_type"));
    }

    // Plan dates as the server sends them; 10 o'clock keeps clear of User's 12-hour parsing.
    private static String daysFromNow(int days) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, days);
        // The hour is a literal inside the pattern, so only the date follows the calendar:
        // daysFromNow(20) gives the date twenty days ahead, always at 10:00:00.
        return new SimpleDateFormat("yyyy-MM-dd 10:00:00").format(cal.getTime());
    }

    @Test
    public void premiumOnlyWithAPlanUntilItsEnd() throws Exception {
        // No plan yet, so the task must leave the user free; each check builds a new User after
        // the task has finished.
        new PremiumUserTask().execute().get();
        assertFalse(new User().isUserPremium());

        // A plan that began ten days ago and ends in twenty covers today, so the user must count
        // as premium.
        JobTestSupport.givePlan(userId, daysFromNow(-10), daysFromNow(20));
        new PremiumUserTask().execute().get();
        assertTrue(new User().isUserPremium());

        // The end date passes.
        JobTestSupport.givePlan(userId, daysFromNow(-40), daysFromNow(-1));
        new PremiumUserTask().execute().get();
        assertFalse(new User().isUserPremium());
    }

    @Test
    public void knowUserGivesAFreshInstallItsIdAndReportsIt() throws Exception {
        // Clearing every preference mimics a fresh install; only a push token is kept, for the
        // task to report.
        prefs().edit().clear().putString("firebaseInstanceToken", "fcm-token").commit();
        new KnowUserTask().execute().get();
        String id = prefs().getString("userId", "");
        // The id the task generates carries an "android-" prefix and is saved both as userId and
        // as uniqueID.
        assertTrue(id.startsWith("android-"));
        assertEquals(id, prefs().getString("uniqueID", ""));
        // The server's record of the new id shows the report: the id as tokenId, the push token,
        // and the log-in flag as the string "false".
        JSONObject stored = new JSONObject(StubServer.user(id));
        assertEquals(id, stored.getString("tokenId"));
        assertEquals("fcm-token", stored.getString("firebaseToken"));
        assertEquals("false", stored.getString("isUserLoggedin"));
    }
}
