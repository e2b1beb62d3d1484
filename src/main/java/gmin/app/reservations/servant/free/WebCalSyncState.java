/*
 * Tracks in shared preferences when Co data and grid data were last changed and last uploaded to
 * the webcal, and starts a sync when either change is newer than its upload. checkAndSync proceeds
 * only with an active subscription, a configured webcal and pending data. On Android N and later
 * it starts ConnMonitorSrvc as a foreground service. On older versions it only posts a 'not up to
 * date' notification when there is no network connection. setLastDataUpdate records a change and
 * enqueues the matching job.
 */
package gmin.app.reservations.servant.free;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import gmin.app.reservations.ts.free.webcal.SrvcWebCal;

public class WebCalSyncState {

	public static void checkAndSync(Context ct) {
		if (!AdPolicy.isWebcalSubscriptionActive(ct)) 
			return;
		if (!SrvcWebCal.isConfigured(ct)) return;
		if (!WebCalSyncState.isCoDataPending(ct) && !WebCalSyncState.isGridDataPending(ct)) 
			return;
	
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			Intent intentSend = new Intent(ct, ConnMonitorSrvc.class);
			intentSend.setAction("ConnMonitorSrvc:start");
			intentSend.putExtra("db",true);
			ContextCompat.startForegroundService(ct, intentSend);
		}
		else {
			/* for API < 24 */
			ConnectivityManager cm = (ConnectivityManager) ct.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Below API 24 with a connected network, nothing further is done here.
			if (cm != null && cm.getActiveNetworkInfo() != null
					&& cm.getActiveNetworkInfo().isConnected())
				return;
			else {		
				// no connection: tell the user the web calendar is not up to date
				if (WebCalSyncState.isCoDataPending(ct) || WebCalSyncState.isGridDataPending(ct)) {
					NotificationHelper.showPurchaseNotification(ct, ct.getString(R.string.app_name), ct.getString(R.string.text_WebCalNotUpToDate), 
							R.drawable.ic_cloud_upload_err_stbar, false, false);
				}
			}
		}
	}
	
	public static boolean isCoDataPending(Context ct) {
		long lastCoDataUpdate = getLastCoDataUpdate(ct);
		long lastSuccesfulCoWebUpdate = getLastSuccessfulCoWebUpdate(ct);
		// All timestamps default to -1, so data is pending only after setLastDataUpdate stores a
		// time later than the last successful upload; data 500 with upload -1 is pending, while
		// data 500 with upload 500 is not.
		if ((lastCoDataUpdate > lastSuccesfulCoWebUpdate))
			return true;
		else
			return false;
	}

	public static boolean isGridDataPending(Context ct) {
		long lastGridDataUpdate = getLastGridDataUpdate(ct);
		long lastSuccesfulGridWebUpdate = getLastSuccessfulGridWebUpdate(ct);
		if ((lastGridDataUpdate > lastSuccesfulGridWebUpdate))
			return true;
		else
			return false;
	}
		
	private static long getLastGridDataUpdate(Context ct) {
		SharedPreferences shPref = ct.getSharedPreferences(ct.getPackageName(), Context.MODE_PRIVATE);
		return  shPref.getLong(ct.getString(R.string.shPref_lastGridDataUpdate4WebCal_ts), -1);
	}
	private static long getLastCoDataUpdate(Context ct) {
		SharedPreferences shPref = ct.getSharedPreferences(ct.getPackageName(), Context.MODE_PRIVATE);
		return  shPref.getLong(ct.getString(R.string.shPref_lastCoDataUpdate4WebCal_ts), -1);
	}
	private static long getLastSuccessfulGridWebUpdate(Context ct) {
		SharedPreferences shPref = ct.getSharedPreferences(ct.getPackageName(), Context.MODE_PRIVATE);
		return  shPref.getLong(ct.getString(R.string.shPref_lastSuccessfulGridDataWebUpdate_ts), -1);
	}
	private static long getLastSuccessfulCoWebUpdate(Context ct) {
		SharedPreferences shPref = ct.getSharedPreferences(ct.getPackageName(), Context.MODE_PRIVATE);
		return  shPref.getLong(ct.getString(R.string.shPref_lastSuccessfulCoDataWebUpdate_ts), -1);
	}
	
	/**
	 * Storing a val at or above the last grid data time makes isGridDataPending return false.
	 */
	public void setLastSuccessfulGridWebUpdate(Context ct, long val) {
		SharedPreferences shPref = ct.getSharedPreferences(ct.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = shPref.edit();
		editor.putLong(ct.getString(R.string.shPref_lastSuccessfulGridDataWebUpdate_ts), val);
		editor.commit();
	}
	
	/**
	 * updIdx 1 marks Co data and enqueues "GDC", and 2 marks grid data and enqueues "GDG"; any
	 * other value enqueues nothing and commits an empty edit.
	 */
	public void setLastDataUpdate(Context ct, long val, int updIdx) {
		SharedPreferences shPref = ct.getSharedPreferences(ct.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = shPref.edit();
		if (updIdx == 1) {
			// The job is enqueued before the timestamp is written, so it is queued even if the
			// commit below fails.
			SrvcWebCal.enqueue(ct, "GDC");
			editor.putLong(ct.getString(R.string.shPref_lastCoDataUpdate4WebCal_ts), val);
		}
		else if (updIdx == 2) {
			SrvcWebCal.enqueue(ct, "GDG");
			editor.putLong(ct.getString(R.string.shPref_lastGridDataUpdate4WebCal_ts), val);
		}
		editor.commit();
	}
	
	public void setLastSuccessfulCoWebUpdate(Context ct, long val) {
		SharedPreferences shPref = ct.getSharedPreferences(ct.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = shPref.edit();
		editor.putLong(ct.getString(R.string.shPref_lastSuccessfulCoDataWebUpdate_ts), val);
		editor.commit();
	}
}
