/*
 * Fetches promo settings from remote config, stores them in shared preferences named after the
 * package, and answers from the stored values whether the promo should show. fetchConfig sets up
 * the fetch and, when the completed task passes its check, hands five values to saveConfig, which
 * commits them and tells the callback through arg1. isPromoEnabled reads only the stored
 * preferences, so it returns false until a save has happened.
 */
package gmin.app.reservations.servant.free;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import java.util.Locale;

/**
 * Fetch the Firebase Remote Config values.
 */
public class RemoteConfigHelper {

    /**
     * Saves values.
     *
     * @param from           start date time
     * @param till           end date time
     */
    private void saveConfig(Context context, Handler.Callback callback, String adExcludeLangs, long from, long till, long placementInfo, long placementQuit) {
        // commit writes synchronously, so the isPromoEnabled call below already sees the new
        // values.
        SharedPreferences prefs = context.getSharedPreferences(
                context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString(context.getString(R.string.FCMRC_CMTX_101), adExcludeLangs);
        // Time settings
        ed.putLong(context.getString(R.string.FCMRC_CMTX_102), from);
        ed.putLong(context.getString(R.string.FCMRC_CMTX_103), till);
        // Placements
        ed.putLong(context.getString(R.string.FCMRC_CMTX_7018), placementInfo);
        ed.putLong(context.getString(R.string.FCMRC_CMTX_7118), placementQuit);
        ed.commit();
        // Tell the callback whether the promo is currently enabled
        if (callback != null) {
            Handler handler = new Handler(callback);
            Message msg = new Message();
            // arg1 is 1 when the promo is enabled and 0 otherwise; the message is delivered
            // through a Handler on the calling thread's Looper.
            if (!isPromoEnabled(context)) msg.arg1 = 0;
            else msg.arg1 = 1;
            handler.sendMessage(msg);
        }
    }

    /**
     * Fetch request.
     */
    public void fetchConfig(final Activity activity, Handler.Callback callback) {

        final com.google.firebase.remoteconfig.a remoteConfig = com.google.firebase.remoteconfig.a.a();
        com.google.firebase.remoteconfig.f fbRemoteConfigSettings = new com.google.firebase.remoteconfig.f.a().a(60).a();
        remoteConfig.a(fbRemoteConfigSettings);
        // Note: the defaults is in the resources.
        remoteConfig.a(R.xml.fb_rcfg_ad_defaults);

        // The listener is tied to the activity; when the task check fails nothing is stored and
        // the callback is never called.
        remoteConfig.b().a(activity, new com.google.android.gms.d.c<Boolean>() {
            @Override
            public void a(com.google.android.gms.d.h<Boolean> task) {
                if (task.b()) {
                    // Values are read under the same resource keys that saveConfig writes, so each
                    // remote key doubles as the preference key.
                    String adNotLngs = remoteConfig.a(activity.getString(R.string.FCMRC_CMTX_101));
                    long from = remoteConfig.b(activity.getString(R.string.FCMRC_CMTX_102));
                    long till = remoteConfig.b(activity.getString(R.string.FCMRC_CMTX_103));
                    long plcInfo = remoteConfig.b(activity.getString(R.string.FCMRC_CMTX_7018));
                    long plcQuit = remoteConfig.b(activity.getString(R.string.FCMRC_CMTX_7118));
                    saveConfig(activity, callback, adNotLngs, from, till, plcInfo, plcQuit);
                }
            }
        });
    }

    /**
     * Checks date-time and language conditions.
     */
    public boolean isPromoEnabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                context.getPackageName(), Context.MODE_PRIVATE);
        String adNotLngs = prefs.getString(context.getString(R.string.FCMRC_CMTX_101), null);
        long from = prefs.getLong(context.getString(R.string.FCMRC_CMTX_102), -1);
        long till = prefs.getLong(context.getString(R.string.FCMRC_CMTX_103), -1);
        long placementInfo = prefs.getLong(context.getString(R.string.FCMRC_CMTX_7018), 1);

        // No saved language list means no promo.
        if (adNotLngs == null) return false;
        final Locale locale = Locale.getDefault();
        // The comma list is not trimmed: "de,fr" matches language "fr", but "de, fr" holds " fr",
        // which doesn't; a match is required for a true result.
        String[] nonLngCodes = adNotLngs.split(",");
        boolean langMatched = false;
        for (String code : nonLngCodes) {
            if (code.toLowerCase().equals(locale.getLanguage().toLowerCase())) {
                langMatched = true;
                break;
            }
        }
        if (!langMatched) return false;
        // Check the current time
        if (System.currentTimeMillis() > from && System.currentTimeMillis() < till) return true;

        return false;
    }
}
