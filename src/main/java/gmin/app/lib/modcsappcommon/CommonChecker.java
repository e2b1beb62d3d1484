package gmin.app.lib.modcsappcommon;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

/**
 * Licence and storage checks shared by the app's screens.
 */
public class CommonChecker {

    /**
     * Licence check. This build carries no licence and offers no way to add one, so the answer is
     * always false (not valid). Callers keep it in licenseValid and take their unlicensed path.
     */
    public boolean check(Context context) {
        return false;
    }

    /**
     * True when the shared external storage root can be written: the volume is mounted, and the
     * app may write there (legacy storage on Android 10 and later, WRITE_EXTERNAL_STORAGE granted
     * before that). When false, callers fall back to the app's own external files dir.
     */
    public boolean canUseExternalStorage(Context context) {
        try {
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
                return false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                return Environment.isExternalStorageLegacy();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                return context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED;
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
