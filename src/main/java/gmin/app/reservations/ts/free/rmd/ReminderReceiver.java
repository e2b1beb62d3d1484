/*
 * Handles two broadcast actions; a null or other action does nothing. "BE" writes "alen" false,
 * releases AlarmAudioService's wake lock and stops that service. "AT" takes ReminderService's wake
 * lock and forwards the reminder's year, month, day, hour and minute extras to ReminderService,
 * started in the foreground under the same action.
 */
package gmin.app.reservations.ts.free.rmd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.content.ContextCompat;

public class ReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() != null) {
            if (intent.getAction().equals("BE")) {
                // switch the alarm off in the shared preferences and stop the alarm audio service
                SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor = prefs.edit();
                // AlarmAudioService's alert loop rereads this flag after each period, so writing
                // false also ends that loop; commit writes synchronously before the service is
                // stopped.
                prefsEditor.putBoolean("alen", false);
                prefsEditor.commit();
                AlarmAudioService.releaseWakeLock(context);
                context.stopService(new Intent(context, AlarmAudioService.class));
            } else if (intent.getAction() != null && intent.getAction().equals("AT")) {
                // pass the reminder time on to the reminder service
                ReminderService.acquireWakeLock(context);
                Intent si = new Intent(context, ReminderService.class);
                // Any missing extra is forwarded as -1.
                int y = intent.getIntExtra("ry", -1);
                int m = intent.getIntExtra("rm", -1);
                int d = intent.getIntExtra("rd", -1);
                int h = intent.getIntExtra("rh", -1);
                int min = intent.getIntExtra("rhm", -1);
                si.putExtra("ry", y);
                si.putExtra("rm", m);
                si.putExtra("rd", d);
                si.putExtra("rh", h);
                si.putExtra("rhm", min);
                si.setAction("AT");
                ContextCompat.startForegroundService(context, si);
            }
        }
    }
}
