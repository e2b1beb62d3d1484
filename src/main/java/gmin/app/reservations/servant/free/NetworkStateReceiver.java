/*
 * Reacts to connectivity-change broadcasts. When an active network is available, it asks
 * WebCalSyncState what is pending and queues the matching "GDC" and "GDG" jobs on SrvcWebCal.
 */
package gmin.app.reservations.servant.free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import gmin.app.reservations.ts.free.webcal.SrvcWebCal;

public class NetworkStateReceiver extends BroadcastReceiver {
    @Override
	public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = 
            	(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(manager == null) return;
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
        if(activeNetwork == null) return;
        if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
        {
        	if(activeNetwork.isAvailable())
        	{
        		// The two checks are independent, so one broadcast may queue both jobs, either
        		// one, or neither.
        		WebCalSyncState wse = new WebCalSyncState();
        		if(wse.isCoDataPending(context))
        			SrvcWebCal.enqueue(context, "GDC");
        		if(wse.isGridDataPending(context))
        			SrvcWebCal.enqueue(context, "GDG");
        	}
        }
    }
}
