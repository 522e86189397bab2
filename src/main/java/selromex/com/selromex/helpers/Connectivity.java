/*
 * Reports whether the device's active network is connected, asking the system anew on each call
 * with nothing cached.
 */
package selromex.com.selromex.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Connectivity {
    public Connectivity() {
    }

    /**
     * True when the active network is connected. Needs ACCESS_NETWORK_STATE.
     */
    public boolean checkForInternetConnection(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and having no active network both count as not connected
        // instead of throwing.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
