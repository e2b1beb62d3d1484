package gmin.app.lib.modcsappcommon;

import android.content.Context;

/**
 * The user's consent answer, as stored at the start (AdConsentManager.setEuConsent): a boolean in
 * the package-named SharedPreferences under R.string.appShPref_admobcns_eu. No stored answer
 * counts as no consent.
 */
public class UsageConsent {

    public static boolean isAnalyticsAllowed(Context context) {
        try {
            return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                    .getBoolean(context.getString(R.string.appShPref_admobcns_eu), false);
        } catch (Exception e) {
            return false;
        }
    }
}
