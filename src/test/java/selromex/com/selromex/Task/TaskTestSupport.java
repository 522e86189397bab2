package selromex.com.selromex.Task;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.room.Room;

import com.facebook.FacebookSdk;
import com.facebook.internal.FacebookInitProvider;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.UUID;
import java.util.concurrent.Callable;

import selromex.com.selromex.Database.SelromexAppDatabase;
import selromex.com.selromex.Model.JSONParser;
import selromex.com.selromex.R;
import selromex.stubserver.StubServer;

/** Shared set-up for the task tests: the stand-in server, a fresh logged-in user, the app's reads. */
final class TaskTestSupport {
    private TaskTestSupport() { }

    /** Starts the stand-in and the SDK, and logs in a new user (the stand-in keeps state for the whole JVM). */
    static String setUpUser() {
        StubServer.start(18080);
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        String userId = "t-" + UUID.randomUUID();
        prefs().edit().clear().putString("userId", userId).putBoolean("isUserLoggedin", true).commit();
        return userId;
    }

    static Context context() { return FacebookSdk.getApplicationContext(); }

    static SharedPreferences prefs() { return context().getSharedPreferences("SelromexSharedPreferences", Context.MODE_PRIVATE); }

    static String url(int id) { return context().getString(id); }

    /** A GET as the screens send it: android_base_Api_Url + "?method=get&action=" + rest. */
    static JSONObject get(String rest) throws Exception {
        return new JSONParser().makeHttpRequest(url(R.string.android_base_Api_Url) + "?method=get&action=" + rest, "GET");
    }

    /** The app's Room database; the test thread is the main thread, so it may query here. */
    static SelromexAppDatabase db() {
        return Room.databaseBuilder(context(), SelromexAppDatabase.class, "db-selromex").allowMainThreadQueries().build();
    }

    /** Waits (at most 20 s) for work on other threads, running what they post to the main looper. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) return;
        }
        fail("timed out");
    }

    static boolean keyedHas(JSONObject list, String key, String value) throws Exception {
        for (int i = 0; i < list.length(); i++) if (list.getJSONObject("" + i).getString(key).equals(value)) return true;
        return false;
    }
}
