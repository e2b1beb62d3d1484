/*
 * Computes when a subscription ends from its purchase time. Each SKU string maps to a fixed period
 * in milliseconds, which is added to the paid timestamp, and the result is compared with the
 * current clock. isExpired and formatExpiry take the SKU and paid time from the caller. The three
 * preference-based checks read paid timestamps from the app's private SharedPreferences file,
 * which is named after the package and keyed by the SKU strings themselves. The period table is
 * written out separately in each method, so changing a duration means editing every copy.
 */
package gmin.app.reservations.servant.free;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Holds the SKU identifiers as static strings; instances carry no state of their own.
 */
public class AdPolicy {
// REM: - privat section -----------------------------------------------------
	
	private static String subscriptionAdb100="adb.100"; // ca. 3 monate
	private static String subscriptionAdb180="adb.180"; // ca. 6 monate
	/**
	 * webcal.30 maps to 180000 ms, three minutes, in each period table below.
	 */
	private static String subscriptionWebcal30="webcal.30";
	private static String subscriptionWebcal100="webcal.100"; // ca. 3 monate
	private static String subscriptionWebcal180="webcal.180"; // ca. 6 monate
	private static String subscriptionWebcal360="webcal.360"; // ca. 12 monate
	/**
	 * ntbcp.180 is recognised by isExpired and formatExpiry but is not listed by
	 * getSubscriptionKeys and not read by any preference check.
	 */
	private static String subscriptionNtbcp180="ntbcp.180";
	
// REM: - public section -----------------------------------------------------
	
	public boolean isExpired(String sSkuId, long nPaidTs) {
		boolean isExpired=true;
		
		if(sSkuId!=null && !(sSkuId.isEmpty())) {
			if(sSkuId.equals(subscriptionNtbcp180)) nPaidTs=nPaidTs+15811200000L; // 183 days
			else if(sSkuId.equals(subscriptionAdb100)) nPaidTs=nPaidTs+8726400000L; // 101 days
			else if(sSkuId.equals(subscriptionAdb180)) nPaidTs=nPaidTs+15811200000L; // 183 days
			else if(sSkuId.equals(subscriptionWebcal30)) nPaidTs=nPaidTs+180000L; // 3 minutes
			else if(sSkuId.equals(subscriptionWebcal100)) nPaidTs=nPaidTs+8640000000L; // 100 days
			else if(sSkuId.equals(subscriptionWebcal180)) nPaidTs=nPaidTs+15811200000L; // 183 days
			else if(sSkuId.equals(subscriptionWebcal360)) nPaidTs=nPaidTs+31622400000L; // 366 days
			
			// Only a strictly earlier end expires, so an end equal to the current millisecond
			// still counts as valid.
			if(nPaidTs<System.currentTimeMillis()) isExpired=true;
			else isExpired=false;
		}
		
		return(isExpired);
	}
  	
	/**
	 * Builds a new list on each call with six SKU strings in a fixed order, so callers may change
	 * the list freely.
	 */
	public List<String> getSubscriptionKeys() {	
		List<String> resultList=new ArrayList<String>(); 
		resultList.add(getSubscriptionAdb100());
		resultList.add(getSubscriptionAdb180());
		resultList.add(getSubscriptionWebcal30());
		resultList.add(getSubscriptionWebcal100());
		resultList.add(getSubscriptionWebcal180());
		resultList.add(getSubscriptionWebcal360());
		return(resultList);
	}
	
	/**
	 * Runs the same end-time computation as isExpired. For an expired, null or empty SKU it
	 * returns an empty string; otherwise it returns the end time formatted by DateTimeFormats.
	 */
	public static String formatExpiry(Context context, String sSkuId, long nPaidTs) {	
		boolean isExpired=true;
		
		if(sSkuId!=null && !(sSkuId.isEmpty())) {
			if(sSkuId.equals(subscriptionNtbcp180)) nPaidTs=nPaidTs+15811200000L; // 183 days
			else if(sSkuId.equals(subscriptionAdb100)) nPaidTs=nPaidTs+8726400000L; // 101 days
			else if(sSkuId.equals(subscriptionAdb180)) nPaidTs=nPaidTs+15811200000L; // 183 days
			else if(sSkuId.equals(subscriptionWebcal30)) nPaidTs=nPaidTs+180000L; // 3 minutes
			else if(sSkuId.equals(subscriptionWebcal100)) nPaidTs=nPaidTs+8640000000L; // 100 days
			else if(sSkuId.equals(subscriptionWebcal180)) nPaidTs=nPaidTs+15811200000L; // 183 days
			else if(sSkuId.equals(subscriptionWebcal360)) nPaidTs=nPaidTs+31622400000L; // 366 days
	
			if(nPaidTs<System.currentTimeMillis()) isExpired=true;
			else isExpired=false;
		}
	
		if(isExpired==true) return("");
		else {
			// nPaidTs now holds the end of the period, not the purchase time, so the formatted
			// date is the expiry.
			Calendar tsCal=Calendar.getInstance();
			tsCal.setTimeInMillis(nPaidTs);
			return(DateTimeFormats.formatDateTime(context,tsCal));
		}
	}
	
	public static String getSubscriptionAdb100() {
		return subscriptionAdb100;
	}

	public static String getSubscriptionAdb180() {
		return subscriptionAdb180;
	}
	
	public static String getSubscriptionWebcal30() {
		return subscriptionWebcal30;
	}

	public static String getSubscriptionWebcal100() {
		return subscriptionWebcal100;
	}

	public static String getSubscriptionWebcal180() {
		return subscriptionWebcal180;
	}

	public static String getSubscriptionWebcal360() {
		return subscriptionWebcal360;
	}

	/**
	 * Reads the paid timestamps for adb.100 and adb.180 and keeps the later of their end times. A
	 * missing key reads as 0 and contributes nothing, so with no purchase stored the result is
	 * false. Example: adb.100 paid 50 days ago ends in 51 days; with adb.180 absent, the result is
	 * active.
	 */
	public static boolean isAdbSubscriptionActive(Context context) {
		boolean isActive=false;
		
		SharedPreferences settings=context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		long millis_adb100_safe=0;
		long millis_adb180_safe=0;
		long millis_adb_paid_maxts=0;

		// Only a positive stored timestamp gets its period added; 0 or a negative value leaves
		// this candidate at 0.
		if((0+settings.getLong(AdPolicy.getSubscriptionAdb100(), 0))>millis_adb100_safe) {
			millis_adb100_safe=settings.getLong(AdPolicy.getSubscriptionAdb100(), 0);
			millis_adb100_safe=millis_adb100_safe+8726400000L; // 101 days
		}
			
		if(millis_adb100_safe>millis_adb_paid_maxts) millis_adb_paid_maxts=millis_adb100_safe;
		
		if((0+settings.getLong(AdPolicy.getSubscriptionAdb180(), 0))>millis_adb180_safe) {
			millis_adb180_safe=settings.getLong(AdPolicy.getSubscriptionAdb180(), 0);
			millis_adb180_safe=millis_adb180_safe+15811200000L; // 183 days
		}
			
		if(millis_adb180_safe>millis_adb_paid_maxts) millis_adb_paid_maxts=millis_adb180_safe;
		
		// Uses >= here, so an end exactly at the current millisecond still counts as active.
		if(millis_adb_paid_maxts>=System.currentTimeMillis()) isActive=true; // REM: noch aktiv
		
		return(isActive);
	}
	
	/**
	 * Applies the same latest-end logic over the four webcal keys, so one unexpired webcal
	 * purchase is enough to return true.
	 */
	public static boolean isWebcalSubscriptionActive(Context context) {
		boolean isActive=false;
		
		SharedPreferences settings=context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		long millis_webcal30_safe=0;
		long millis_webcal100_safe=0;
		long millis_webcal180_safe=0;
		long millis_webcal360_safe=0;
		
		long millis_webcal_paid_maxts=0;	   	  	
		if((0+settings.getLong(AdPolicy.getSubscriptionWebcal30(), 0))>millis_webcal30_safe) {
			millis_webcal30_safe=settings.getLong(AdPolicy.getSubscriptionWebcal30(), 0);
			millis_webcal30_safe=millis_webcal30_safe+180000L; // 3 minutes
		}
			
		if(millis_webcal30_safe>millis_webcal_paid_maxts)
				millis_webcal_paid_maxts=millis_webcal30_safe;
		if((0+settings.getLong(AdPolicy.getSubscriptionWebcal100(), 0))>millis_webcal100_safe) {
				millis_webcal100_safe=settings.getLong(AdPolicy.getSubscriptionWebcal100(), 0);
				millis_webcal100_safe=millis_webcal100_safe+8640000000L; // 100 days
			}
			
			if(millis_webcal100_safe>millis_webcal_paid_maxts) millis_webcal_paid_maxts=millis_webcal100_safe;
			
			if((0+settings.getLong(AdPolicy.getSubscriptionWebcal180(), 0))>millis_webcal180_safe) {
				millis_webcal180_safe=settings.getLong(AdPolicy.getSubscriptionWebcal180(), 0);
				millis_webcal180_safe=millis_webcal180_safe+15811200000L; // 183 days
			}
	
			if(millis_webcal180_safe>millis_webcal_paid_maxts) millis_webcal_paid_maxts=millis_webcal180_safe;
			
			if((0+settings.getLong(AdPolicy.getSubscriptionWebcal360(), 0))>millis_webcal360_safe) {
				millis_webcal360_safe=settings.getLong(AdPolicy.getSubscriptionWebcal360(), 0);
				millis_webcal360_safe=millis_webcal360_safe+31622400000L; // 366 days
			}
	
			if(millis_webcal360_safe>millis_webcal_paid_maxts) millis_webcal_paid_maxts=millis_webcal360_safe;
		
		if(millis_webcal_paid_maxts>=System.currentTimeMillis()) isActive=true;
		
		return(isActive);
	}
	
	/**
	 * Combines a stored long under the R.string.FCMRC_CMTX_7018 key with the adb purchase times.
	 * With no adb end in the future, the result is the negation of the flag. With an adb end in
	 * the future, the result is true.
	 */
	public static boolean isPurchaseRequired(Context context) {
		boolean isPurchaseRequired=false;
		
		boolean remoteConfigFlag=false;
		SharedPreferences settings=context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		
		// The stored value defaults to 1, so an absent key sets the flag. A stored 0 or negative
		// value clears it.
		remoteConfigFlag=(settings.getLong(context.getString(R.string.FCMRC_CMTX_7018), 1)>0);

		long millis_adb100_safe=0;
		long millis_adb180_safe=0;
		long millis_adb_paid_safe=0;

		if((0+settings.getLong(AdPolicy.getSubscriptionAdb100(), 0))>millis_adb100_safe) {
			millis_adb100_safe=settings.getLong(AdPolicy.getSubscriptionAdb100(), 0);
			millis_adb100_safe=millis_adb100_safe+8640000000L; // 100 days
		}
			
		if(millis_adb100_safe>millis_adb_paid_safe) millis_adb_paid_safe=millis_adb100_safe;
		
		if((0+settings.getLong(AdPolicy.getSubscriptionAdb180(), 0))>millis_adb180_safe) {
			millis_adb180_safe=settings.getLong(AdPolicy.getSubscriptionAdb180(), 0);
			millis_adb180_safe=millis_adb180_safe+15811200000L; // 183 days
		}
			
		if(millis_adb180_safe>millis_adb_paid_safe) millis_adb_paid_safe=millis_adb180_safe;

		// Example: with no adb keys stored the end is 0, which is below now, so with the default
		// flag value of 1 the result is false.
		if(millis_adb_paid_safe<System.currentTimeMillis()) {
			// REM: no active subscription, depends on the flag only
			isPurchaseRequired=!remoteConfigFlag;
		}
		else isPurchaseRequired=true;
		
		return(isPurchaseRequired);
	}
// REM: end public section ---------------------------------------------------
}
