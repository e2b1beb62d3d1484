/*
 * Maps the active network reported by ConnectivityManager onto the four codes below; any failure
 * to reach the service counts as no connection, which AdConsentSupport reads as consent not yet
 * possible.
 */
package gmin.app.lib.modcsappcommon;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The kind of the active network connection.
 */
public class NetworkHelper {

    public static final int TYPE_NONE = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_MOBILE = 2;
    public static final int TYPE_OTHER = 3;

    /**
     * 0 when there is no connected network, else 1 Wi-Fi, 2 mobile, 3 any other kind.
     */
    public static int getConnectionType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null manager, no active network, or an active network that is not yet connected
            // all give TYPE_NONE.
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected())
                return TYPE_NONE;
            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    return TYPE_WIFI;
                case ConnectivityManager.TYPE_MOBILE:
                    return TYPE_MOBILE;
                // Any other platform type, such as TYPE_ETHERNET, becomes TYPE_OTHER.
                default:
                    return TYPE_OTHER;
            }
        } catch (Exception e) {
            return TYPE_NONE;
        }
    }
}
