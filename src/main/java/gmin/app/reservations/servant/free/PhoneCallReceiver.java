/*
 * Tracks the number of a ringing call and offers dial and SMS helpers that check the number and
 * the device first. Each broadcast reaching onReceive reopens a static call-log cursor, newest
 * first, and swaps the registered CallStateListener for a new one. The listener stores the ringing
 * number in static lastNumber, which getLastNumber returns. It clears the number when the phone
 * returns to idle after ringing, whether or not the call was answered, since off-hook leaves
 * callState unchanged. All state is static and shared by every receiver instance.
 */
package gmin.app.reservations.servant.free;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Keeps the number of a ringing call and offers dial and SMS helpers.
 */
public class PhoneCallReceiver extends BroadcastReceiver {
    /**
     * Kept open until the next broadcast closes it and opens a new one.
     */
    static Cursor callLogCursor = null;
    /**
     * Kept so the next broadcast can unregister it; at most one listener from this class stays
     * registered.
     */
    static PhoneStateListener registeredListener = null;
    class CallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch(state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    callState = TelephonyManager.CALL_STATE_RINGING;
                    setLastNumber(incomingNumber);
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // callState stays RINGING here, so the idle branch below still clears the
                    // number after an answered call ends.
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    if (callState == TelephonyManager.CALL_STATE_RINGING) {
                        callState = TelephonyManager.CALL_STATE_IDLE;
                        setLastNumber("");

                    }
                    break;
            }

        }
    }

    /**
     * Starts idle and is set to RINGING when the phone rings.
     */
    static private int callState = TelephonyManager.CALL_STATE_IDLE;

    private static String lastNumber="";

    public static String getLastNumber() {
        return lastNumber;
    }

    /**
     * Opens the dialer with the number, if the device can make calls.
     */
    public static void dial(Activity activationContext, String phoneNumber) {

        // A null or blank number is ignored.
        if (phoneNumber == null
                || phoneNumber.toString().trim().length() == 0)
            return;
        if (PhoneNumberUtils.toCallerIDMinMatch(phoneNumber) == null)
            return;
        // Numbers whose caller-ID min-match key is shorter than 3 characters are ignored.
        if (PhoneNumberUtils.toCallerIDMinMatch(phoneNumber).toString().trim().length() < 3)
            return;

        if (!isVoiceCapable(activationContext.getApplicationContext()))
            return;

        // ACTION_DIAL opens the dialer with the number filled in; the user still places the call.
        Intent phoneCallIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));

        // Started only if some activity can handle the intent, so a device without a dialer does
        // nothing.
        if (phoneCallIntent.resolveActivity(activationContext.getPackageManager()) != null) {
            activationContext.startActivity(phoneCallIntent);
        }

    }

    /**
     * Opens the SMS app with the number and message body, if the device can send SMS.
     * The number is checked unless skipValidation is set.
     */
    public static void sendSms(Activity activationContext, String phoneNumber, String msgBody, boolean skipValidation) {
        // skipValidation lets a caller open the SMS app even with a blank or short number.
        if (!skipValidation) {
            if (phoneNumber == null
                    || phoneNumber.toString().trim().length() == 0)
                return;
            if (PhoneNumberUtils.toCallerIDMinMatch(phoneNumber) == null)
                return;
            if (PhoneNumberUtils.toCallerIDMinMatch(phoneNumber).toString().trim().length() < 3)
                return;
        }
        if (!isSmsCapable(activationContext.getApplicationContext()))
            return;

        String smsTo = "smsto:" + phoneNumber;
        Uri uriSmsTo = Uri.parse(smsTo);
        Intent msgIntent = new Intent(Intent.ACTION_SENDTO, uriSmsTo);
        // The message text goes in the "sms_body" extra of the smsto intent.
        msgIntent.putExtra("sms_body", msgBody);
        if (msgIntent.resolveActivity(activationContext.getPackageManager()) != null) {
            activationContext.startActivity(msgIntent);
        }
    }

    public static void setLastNumber(String number) {
        lastNumber = number;
    }

    public static boolean isSmsCapable(Context context) {
        TelephonyManager telephoneMgr = (TelephonyManager) context
                .getApplicationContext().getSystemService(
                        Context.TELEPHONY_SERVICE);
        if (telephoneMgr == null) {
            // Device does not have a phone radio.
            return false;
        } else {
            // From API 21 the telephony service reports SMS capability directly; earlier versions
            // fall back to checking for any telephony feature.
            if (Build.VERSION.SDK_INT >= 21) {
                return telephoneMgr.isSmsCapable();
            } else {
                PackageManager pkgMgr = context.getPackageManager();
                if (pkgMgr.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
                        || pkgMgr
                        .hasSystemFeature(PackageManager.FEATURE_TELEPHONY_CDMA)
                        || pkgMgr
                        .hasSystemFeature(PackageManager.FEATURE_TELEPHONY_GSM)) {
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    public static boolean isVoiceCapable(Context context) {
        TelephonyManager telephoneMgr = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (telephoneMgr == null) {
            // Device does not have a phone radio.
            return false;
        } else {
            // Same scheme as isSmsCapable, with the direct check from API 22.
            if (Build.VERSION.SDK_INT >= 22) {
                return telephoneMgr.isVoiceCapable();
            } else {
                PackageManager pkgMgr = context.getPackageManager();
                if (pkgMgr.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
                        || pkgMgr
                        .hasSystemFeature(PackageManager.FEATURE_TELEPHONY_CDMA)
                        || pkgMgr
                        .hasSystemFeature(PackageManager.FEATURE_TELEPHONY_GSM)) {
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // first get the last call from the calllog
        if (callLogCursor != null && !callLogCursor.isClosed()) {
            callLogCursor.close();
        }
        // Reads all call-log columns, newest call first.
        callLogCursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, CallLog.Calls.DATE + " DESC");

        // Each broadcast replaces the previously registered listener.
        CallStateListener customPhoneListener = new CallStateListener();

        TelephonyManager telephony = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        // Unregisters the previous listener first, so repeated broadcasts don't stack listeners.
        if (registeredListener != null) {
            telephony.listen(registeredListener, PhoneStateListener.LISTEN_NONE);
        }
        registeredListener = customPhoneListener;
        telephony.listen(customPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);

    }
}
