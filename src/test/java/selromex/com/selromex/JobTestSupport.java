package selromex.com.selromex;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.FacebookSdk;

import org.json.JSONObject;

import selromex.com.selromex.Model.JSONParser;
import selromex.stubserver.StubServer;

/** What the job tests share: the user as the app stores it, the stand-in's state, the app's reads. */
public final class JobTestSupport {
    private JobTestSupport() { }

    /** A user who logged in, as LoginActivity stores it (the catalogue's users, or any new id). */
    public static void logIn(String userId) {
        prefs().edit().putBoolean("isUserLoggedin", true).putString("userId", userId).putString("userProfileName", "Test User").commit();
    }

    public static SharedPreferences prefs() {
        return FacebookSdk.getApplicationContext().getSharedPreferences("SelromexSharedPreferences", Context.MODE_PRIVATE);
    }

    /** Billing is not rebuilt: only test code gives a user a plan ("yyyy-MM-dd HH:mm:ss"). */
    public static void givePlan(String userId, String start, String end) {
        StubServer.putUser(userId, "planStart", start);
        StubServer.putUser(userId, "planEnd", end);
    }

    /** A GET as the screens send it: android_base_Api_Url + "?method=get&action=" + rest. */
    public static JSONObject get(String rest) throws Exception {
        return new JSONParser().makeHttpRequest(FacebookSdk.getApplicationContext().getString(R.string.android_base_Api_Url) + "?method=get&action=" + rest, "GET");
    }
}
