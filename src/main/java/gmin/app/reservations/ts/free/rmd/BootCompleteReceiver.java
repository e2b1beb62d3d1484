/*
 * On any broadcast it receives, takes ReminderService's wake lock, starts ReminderService in the
 * foreground with action "ST", and then runs the calendar sync check.
 */
package gmin.app.reservations.ts.free.rmd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import gmin.app.reservations.servant.free.WebCalSyncState;

public class BootCompleteReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent srvc = new Intent(context, ReminderService.class);
		srvc.setAction("ST");

		ReminderService.acquireWakeLock(context);
		ContextCompat.startForegroundService(context, srvc);
		new WebCalSyncState().checkAndSync(context);
	}
}
