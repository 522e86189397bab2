package selromex.com.selromex.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.FacebookSdk;

/**
 * Keeps the last complete home reply (JSON text) in the "SelromexSharedPreferences" file, for
 * showing the home screen offline.
 */
public class OfflineManager {
    public OfflineManager() {
    }

    private SharedPreferences prefs() {
        return FacebookSdk.getApplicationContext().getSharedPreferences("SelromexSharedPreferences", Context.MODE_PRIVATE);
    }

    // "" when nothing was stored yet.
    public String getHome() {
        return prefs().getString("offlineHome", "");
    }

    public void setHome(String json) {
        prefs().edit().putString("offlineHome", json).apply();
    }
}
