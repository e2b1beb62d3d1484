package gmin.app.reservations.servant.free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

/**
 * Target of the Cancel action on ConnMonitorSrvc's notification: passes "ConnMonitorSrvc:stop" on
 * to the service, which then unregisters its network callback and stops.
 */
public class NotyficationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"ConnMonitorSrvc:stop".equals(intent.getAction()))
            return;
        Intent stopIntent = new Intent(context, ConnMonitorSrvc.class);
        stopIntent.setAction("ConnMonitorSrvc:stop");
        try {
            context.startService(stopIntent);
        } catch (Exception ex) {
            // The service is not running and may not be started from the background: only its
            // notification (id 1) can be left over.
            NotificationManagerCompat.from(context).cancel(1);
        }
    }
}
