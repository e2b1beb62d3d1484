/*
 * Stores the user's EU ad-consent choice in the app's private shared preferences and builds an
 * AdMob ad request from it, asking for non-personalized ads whenever consent is not recorded as
 * given.
 */
package gmin.app.reservations.servant.free;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

public class AdConsentManager {
	
	public void setEuConsent(Context ct, boolean euConsent) {
		android.content.SharedPreferences shPref = ct.getSharedPreferences(ct.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = shPref.edit();
		editor.putBoolean(ct.getString(R.string.appShPref_admobcns_eu), euConsent);
		// commit() writes to disk synchronously and returns whether it succeeded; that result is
		// ignored here.
		editor.commit();
	}
	public boolean getEuConsent(Context ct) {  // if user from the EU didn't give his/her consent, EU consent will be returned as FALSE
		android.content.SharedPreferences shPref = ct.getSharedPreferences(ct.getPackageName(), Context.MODE_PRIVATE);
		return  shPref.getBoolean(ct.getString(R.string.appShPref_admobcns_eu), false);
	}

	public AdRequest buildAdRequest(Context ct) {
		AdRequest adRequest = null;
		try {
			if (this.getEuConsent(ct))
				adRequest = new AdRequest.Builder()
						.build();
			else {
				Bundle extras = new Bundle();
				// "npa" requests non-personalized ads
				extras.putString("npa", "1"); 
				adRequest = new AdRequest.Builder()
						.addNetworkExtrasBundle(AdMobAdapter.class, extras)  
						.build();
			}
		} catch (Exception e) {
			// Any failure while building yields null, so callers must check for null before
			// loading an ad.
			adRequest = null;
		}
		return adRequest;
	}
}
