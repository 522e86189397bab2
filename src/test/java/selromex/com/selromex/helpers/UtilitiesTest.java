/*
 * Checks Utilities' input validators and its time and progress conversions against fixed inputs
 * under Robolectric. The email cases pin down the accepted shape: one @, a dot in the domain and
 * no spaces. Passwords need at least six characters, and birth dates must be real past dates
 * written as yyyy-MM-dd. The timer shows minutes and seconds, and adds hours only once a duration
 * reaches one hour.
 */
package selromex.com.selromex.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    private final Utilities utilities = new Utilities();

    @Test
    public void emailAndPasswordChecks() {
        assertTrue(utilities.isEmailValid("ada@example.com"));
        assertTrue(utilities.isEmailValid("a.b+c@mail.example.ng"));
        assertFalse(utilities.isEmailValid("ada.example.com"));
        assertFalse(utilities.isEmailValid("ada@example"));
        assertFalse(utilities.isEmailValid("ada@@example.com"));
        assertFalse(utilities.isEmailValid("ada lovelace@example.com"));
        assertFalse(utilities.isEmailValid(""));

        assertTrue(utilities.isPasswordValid("secret"));
        // Five characters fail and six pass, so six is the minimum length.
        assertFalse(utilities.isPasswordValid("secre"));
        assertFalse(utilities.isPasswordValid(""));
    }

    @Test
    public void birthDateMustBeARealPastDateAsYearMonthDay() {
        assertTrue(utilities.isBirthDateValid("1990-05-17"));
        // 2000 is a leap year, so February 29 passes, while February 30 never exists.
        assertTrue(utilities.isBirthDateValid("2000-02-29"));
        assertFalse(utilities.isBirthDateValid("1990-02-30"));
        assertFalse(utilities.isBirthDateValid("1990-13-01"));
        assertFalse(utilities.isBirthDateValid("17-05-1990"));
        assertFalse(utilities.isBirthDateValid("1990/05/17"));
        assertFalse(utilities.isBirthDateValid(""));
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // Tomorrow's date, written in the required format, tests the past-date rule on its own,
        // apart from the format rule.
        assertFalse(utilities.isBirthDateValid(new SimpleDateFormat("yyyy-MM-dd").format(tomorrow.getTime())));
    }

    @Test
    public void timeAndProgressConversions() {
        assertEquals("0:00", utilities.milliSecondsToTimer(0));
        // Milliseconds are cut off, not rounded: 185,999 ms is 185 whole seconds, which is 3
        // minutes and 5 seconds.
        assertEquals("3:05", utilities.milliSecondsToTimer(185_999));
        // 3,723,000 ms is 3723 s, that is 1 h 2 min 3 s; once hours show, minutes are padded to
        // two digits.
        assertEquals("1:02:03", utilities.milliSecondsToTimer(3_723_000));

        // 60,000 of 240,000 ms is one quarter, so 25 percent.
        assertEquals(25, utilities.getProgressPercentage(60_000, 240_000));
        assertEquals(100, utilities.getProgressPercentage(240_000, 240_000));
        // A zero total duration gives 0.
        assertEquals(0, utilities.getProgressPercentage(5_000, 0));

        // The inverse: 25 percent of 240,000 ms is 60,000 ms.
        assertEquals(60_000, utilities.progressToTimer(25, 240_000));
        assertEquals(0, utilities.progressToTimer(0, 240_000));
    }
}
