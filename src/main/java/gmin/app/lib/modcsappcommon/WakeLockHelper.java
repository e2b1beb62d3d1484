package gmin.app.lib.modcsappcommon;

import android.content.Context;
import android.os.PowerManager;

/**
 * Partial wake locks that keep the CPU running while work is done.
 */
public class WakeLockHelper {

    /**
     * Returns the acquired partial wake lock, or null when none could be taken.
     */
    public PowerManager.WakeLock acquire(Context context, String tag) {
        try {
            PowerManager power = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
            wakeLock.acquire();
            return wakeLock;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Releases the lock if it is held; null or an unheld lock is ignored.
     */
    public void release(Context context, PowerManager.WakeLock wakeLock) {
        try {
            if (wakeLock != null && wakeLock.isHeld())
                wakeLock.release();
        } catch (Exception e) {
        }
    }
}
