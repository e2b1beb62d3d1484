package gmin.app.lib.modcsappcommon;

import android.content.Context;

/**
 * Whether the ad consent request can be made now.
 */
public class AdConsentSupport {

    /**
     * 0 when consent handling is not available (no network connection, so the consent
     * information cannot be fetched); otherwise 1, and the caller asks for the consent status.
     */
    public static int state(Context context) {
        return NetworkHelper.getConnectionType(context) == NetworkHelper.TYPE_NONE ? 0 : 1;
    }
}
