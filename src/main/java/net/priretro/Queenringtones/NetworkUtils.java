package net.priretro.Queenringtones;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the network can be used.
 */
final class NetworkUtils {
    private static Context context;

    private NetworkUtils() {
    }

    static void setContext(Context context) {
        NetworkUtils.context = context.getApplicationContext();
    }

    /**
     * @return True if the active network is connected.
     */
    static boolean isReady() {
        if (context == null)
            return false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return (info != null) && info.isConnected();
    }
}
