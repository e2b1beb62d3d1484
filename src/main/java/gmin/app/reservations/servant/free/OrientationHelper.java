/*
 * Locks an activity to the orientation it is currently showing, or releases that lock, based on
 * the display rotation and the current configuration. applyDisplayOrientation works out whether
 * the device is naturally landscape or portrait and maps its rotation to a fixed orientation.
 * resetOrientation hands the choice back to the system. Both swallow any exception, so a failure
 * leaves the orientation as it was.
 */
package gmin.app.reservations.servant.free;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Surface;
import android.view.WindowManager;

public class OrientationHelper {
    public static void resetOrientation (Activity unusedActivity) {
        try {
            unusedActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } catch (Exception e) {}
    }

    public static void applyDisplayOrientation (Activity thisActivity) {
        try {
            Context objContext = thisActivity.getApplicationContext();
            WindowManager window = (WindowManager) objContext.getSystemService(Context.WINDOW_SERVICE);
            Configuration config = thisActivity.getResources().getConfiguration();
            int rot = window.getDefaultDisplay().getRotation();

            // A landscape configuration at rotation 0 or 180, or a portrait one at 90 or 270,
            // means the natural orientation is landscape. On such a device, rotation 90 maps to
            // reverse portrait and 270 to portrait. On a naturally portrait device, 90 maps to
            // landscape and 270 to reverse landscape.
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE && (rot == Surface.ROTATION_0 || rot == Surface.ROTATION_180)
                    || config.orientation == Configuration.ORIENTATION_PORTRAIT && (rot == Surface.ROTATION_90 || rot == Surface.ROTATION_270)) {
                // Natural orientation of the device is landscape
                if (rot == Surface.ROTATION_0) {
                    thisActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                else if (rot == Surface.ROTATION_90) {
                    thisActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                }
                else if (rot == Surface.ROTATION_180) {
                    thisActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
                else if (rot == Surface.ROTATION_270) {
                    thisActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
            else {
                // Natural orientation of the device is portrait
                if (rot == Surface.ROTATION_0) {
                    thisActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                else if (rot == Surface.ROTATION_90) {
                    thisActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                else if (rot == Surface.ROTATION_180) {
                    thisActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                }
                else if (rot == Surface.ROTATION_270) {
                    thisActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
            }
        } catch (Exception e) {}
    }
}
