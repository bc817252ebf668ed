package com.dalteno.asmaulhusnamp3offlinelengkap;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's connectivity, from ConnectivityManager. The app hands over its Context once, with
 * init, before the static checks are used.
 */
public final class NetworkUtils {

    private static Context context;

    private NetworkUtils() {
    }

    public static void init(final Context context) {
        NetworkUtils.context = context.getApplicationContext();
    }

    /**
     * True while the active network is connected.
     */
    public static boolean isAvailable() {
        final ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * Downloads need the same connection as anything else.
     */
    public static boolean isDownloadAllowed() {
        return isAvailable();
    }
}
