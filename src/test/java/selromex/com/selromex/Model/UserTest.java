/*
 * Checks User's premium and guest-trial rules, whose state lives in the SelromexSharedPreferences
 * file that setUp clears before each test. Premium holds only while the stored plan end is later
 * than now, and checkForExpiredPremium re-reads an end written straight to preferences. A guest's
 * trial is used up at the fifth counted song, a logged-in user never counts as past it, and the
 * count survives logout.
 */
package selromex.com.selromex.Model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.facebook.FacebookSdk;
import com.facebook.internal.FacebookInitProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class UserTest {
    private final User user = new User();

    @Before
    public void setUp() {
        // The manifest's FacebookInitProvider initialises the SDK; Robolectric starts no providers.
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        FacebookSdk.getApplicationContext().getSharedPreferences("SelromexSharedPreferences", Context.MODE_PRIVATE).edit().clear().commit();
    }

    // In User's own date pattern.
    private static String daysFromNow(int days) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, days);
        // hh is the 12-hour field (1–12), so afternoon times format like morning ones. That can
        // shift a time by up to 12 hours, which doesn't change which side of now an offset of two
        // or more days falls.
        return new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").format(cal.getTime());
    }

    @Test
    public void premiumHoldsOnlyBeforePlanPeriodEnd() {
        assertFalse(user.isUserPremium());
        user.setPremiumUser(daysFromNow(-30), daysFromNow(30));
        assertTrue(user.isUserPremium());
        user.setPremiumUser(daysFromNow(-60), daysFromNow(-2));
        assertFalse(user.isUserPremium());
        user.setPremiumUser(daysFromNow(-30), daysFromNow(30));
        user.logout();
        assertFalse(user.isUserPremium());
        // An empty start and an unparseable end leave the user not premium rather than throwing.
        user.setPremiumUser("", "not a date");
        assertFalse(user.isUserPremium());
    }

    @Test
    public void expiredPlanEndsPremiumWhenChecked() {
        user.setPremiumUser(daysFromNow(-30), daysFromNow(30));
        // The plan end passes: the stored end is now in the past.
        FacebookSdk.getApplicationContext().getSharedPreferences("SelromexSharedPreferences", Context.MODE_PRIVATE)
                .edit().putString("plan_period_end", daysFromNow(-2)).commit();
        user.checkForExpiredPremium();
        assertFalse(user.isUserPremium());
    }

    @Test
    public void guestTrialEndsAtFiveSongsAndNeverForLoggedInUsers() {
        // Four counted songs keep a guest within the trial; the fifth call ends it.
        for (int i = 0; i < 4; i++) user.setNumberOfListenedSongs();
        assertFalse(user.isUserPassSongTrial());
        user.setNumberOfListenedSongs();
        assertTrue(user.isUserPassSongTrial());

        user.login("u1", true, "Ada");
        // While logged in, the trial check returns false even though the count is already past
        // five.
        user.setNumberOfListenedSongs();
        assertFalse(user.isUserPassSongTrial());
        // Logging out keeps the count, so the trial stays used up.
        user.logout();
        assertTrue(user.isUserPassSongTrial());
    }
}
