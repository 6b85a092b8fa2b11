/*
 * Classifies the active connection as WIFI, MOBILE, UNKNOWN or NONE through ConnectivityManager;
 * getNetworkType returns the static cachedType when set, otherwise detects afresh.
 */
package app.auth;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dalraria.enums.NetworkType;

public class NetworkHelper {
    public static NetworkType cachedType;
    public static boolean cacheEnabled = false;

    public static NetworkType getNetworkType(Context context)
    {
        // The detected value is returned but never stored into cachedType.
        return (cachedType != null ? cachedType : detectNetworkType(context));
    }

    public static NetworkType detectNetworkType(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is reported as no network.
        if (cm == null) {
            return NetworkType.NONE;
        }
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // An active network that is not yet connected counts as NONE.
        if (networkInfo != null && networkInfo.isConnected()) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return NetworkType.WIFI;
            }
            else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                return NetworkType.MOBILE;
            }
            else {
                // Other transports, such as ethernet or Bluetooth, land here.
                return NetworkType.UNKNOWN;
            }
        }
        return NetworkType.NONE;
    }
}
