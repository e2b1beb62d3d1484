package gmin.app.lib.modcsappcommon;

import android.app.Activity;
import android.content.Context;

/**
 * One-time set-up of this library for the running app. It keeps the application context; later
 * calls do nothing.
 */
public class AppCommon {

    private static Context appContext = null;

    public static synchronized void init(Activity activity) {
        if (appContext == null && activity != null)
            appContext = activity.getApplicationContext();
    }
}
