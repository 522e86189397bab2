package selromex.com.selromex;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.FacebookSdk;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ResponseCache;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import selromex.com.selromex.Model.JSONParser;
import selromex.host.AppHost;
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

    /**
     * Until closed, a GET whose URL matches the pattern gets body as the server's reply (a failed or odd
     * reply), through the platform's HTTP response cache; other requests still reach the stand-in.
     */
    public static AutoCloseable answer(String url, String body) {
        ResponseCache.setDefault(new ResponseCache() {
            @Override
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                return !Pattern.compile(url).matcher(uri.toString()).find() ? null : new CacheResponse() {
                    @Override
                    public Map<String, List<String>> getHeaders() { return Collections.singletonMap(null, Collections.singletonList("HTTP/1.1 200 OK")); }

                    @Override
                    public InputStream getBody() { return new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)); }
                };
            }

            @Override
            public CacheRequest put(URI uri, URLConnection connection) { return null; }
        });
        return () -> ResponseCache.setDefault(null);
    }

    /** Until closed, the device shows a network but no request gets an answer (a proxy that isn't there). */
    public static AutoCloseable unreachable() {
        ProxySelector direct = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) { return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1))); }
            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) { }
        });
        return () -> ProxySelector.setDefault(direct);
    }

    /** The screen, once its loading cover is gone. */
    public static <T extends Activity> T loaded(T screen) throws Exception {
        AppHost.waitFor(() -> screen.findViewById(R.id.page_loading_progress_bar).getVisibility() == View.GONE);
        return screen;
    }

    /** Whether the dialog fragment with this tag is up. */
    public static boolean shown(AppCompatActivity screen, String tag) {
        screen.getSupportFragmentManager().executePendingTransactions();
        return screen.getSupportFragmentManager().findFragmentByTag(tag) != null;
    }

    /** The shown text view with this text, or null. */
    public static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
