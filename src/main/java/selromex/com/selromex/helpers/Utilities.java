package selromex.com.selromex.helpers;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utilities {
    public Utilities() {
    }

    /**
     * The server's songAvailability / albumAvailability text: "free" (any case) means free to
     * download; anything else, null included, means premium.
     */
    public boolean isFreeDownloadTextToBool(String availability) {
        if (availability == null) return false;
        String text = availability.trim().toLowerCase(Locale.US);
        return text.equals("free") || text.equals("free download") || text.equals("1") || text.equals("true");
    }

    public String playlistSongCountText(int count) {
        return count == 1 ? "1 Song" : count + " Songs";
    }

    // Results must equal entries of R.array.privacy_options.
    public String playlistAvailabilityToText(String code) {
        return "0".equals(code) ? "Private" : "Public";
    }

    public String playlistAvailabilityToNumber(String label) {
        return "Private".equals(label) ? "0" : "1";
    }

    public boolean isPasswordValid(String password) {
        return password != null && password.length() >= 6;
    }

    // One "@", a dot somewhere after it, no spaces.
    public boolean isEmailValid(String email) {
        return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    // yyyy-MM-dd, a real calendar date, before now.
    public boolean isBirthDateValid(String birthDate) {
        if (birthDate == null || !birthDate.matches("\\d{4}-\\d{2}-\\d{2}")) return false;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setLenient(false);
        Date date = format.parse(birthDate, new ParsePosition(0));
        return date != null && date.before(new Date());
    }

    // Seek bar percentage (0..100) to a position in ms.
    public int progressToTimer(int progress, int totalDuration) {
        return (int) ((long) totalDuration * progress / 100);
    }

    // "m:ss", or "h:mm:ss" from one hour up.
    public String milliSecondsToTimer(long milliseconds) {
        long seconds = milliseconds / 1000;
        long hours = seconds / 3600, minutes = seconds % 3600 / 60;
        seconds %= 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    // 0..100; 0 while the total is unknown (0).
    public int getProgressPercentage(long currentDuration, long totalDuration) {
        return totalDuration <= 0 ? 0 : (int) (currentDuration * 100 / totalDuration);
    }
}
