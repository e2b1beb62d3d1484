/*
 * Builds personalised SMS texts from configured templates when reservations are created (code 1)
 * or cancelled (code 2), either for one reservation or for the appointments
 * AppointmentDao.getOkAppointmentsOfDayList returns for a date, and hands them to an external SMS
 * service. Both methods pass the same gates in the same order: the device can send SMS, the GSM
 * setting is "Y", the SMS service is installed, and the auto-SMS flag for the operation is "1".
 * They then walk each appointment's person list, fill three index-aligned lists of recipient
 * names, numbers and texts, optionally log an analytics event, and start the service once with all
 * messages.
 */
package gmin.app.reservations.ts.free.rmd;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import gmin.app.lib.modcsappcommon.UsageConsent;
import gmin.app.reservations.servant.free.R;
import gmin.app.reservations.servant.free.PhoneCallReceiver;
import gmin.app.reservations.servant.free.DateTimeFormats;
import gmin.app.reservations.servant.free.SettingsStore;
import gmin.app.reservations.tiles.free.map.MapMarkers;
import gmin.app.reservations.servant.free.UserRepository;
import gmin.app.reservations.servant.free.AppointmentDao;
import gmin.app.reservations.servant.free.ReservationDb;
import gmin.app.reservations.servant.free.RowValues;

import java.util.ArrayList;
import java.util.Calendar;

public class ReservationSmsSender
{
    // sends precomposed SMS confirmations on new/cancelled reservation
    // for all users concerned on this reservation
    static public void sendSmsForReservation(long reservationID, int operationCode, Context appCtx, ReservationDb appDb)
    {
        // Each gate below returns silently with nothing sent, so a disabled setting and a device
        // without SMS support look the same to the caller.
        if(! PhoneCallReceiver.isSmsCapable(appCtx))
            return;

        // Only the exact value "Y" after trimming enables sending; "y" or "Yes" disables it.
        String ans = SettingsStore.getConfigValue(appCtx, appCtx.getString(R.string.app_cfg_param_useGsm)).trim();
        if(! ans.equals("Y"))
            return;

        if(! ReminderService.isSmsServiceInstalled(appCtx))
            return;

        // 1 = reservation created, 2 = reservation cancelled
        if(operationCode == 1)
        {
            ans = SettingsStore.getConfigValue(appCtx, appCtx.getString(R.string.appCfg_autoSmsOnRsvCreated)).trim();
            if(! ans.equals("1"))
                return;
        }

        if(operationCode == 2)
        {
            ans = SettingsStore.getConfigValue(appCtx, appCtx.getString(R.string.appCfg_autoSmsOnRsvCancelled)).trim();
            if(! ans.equals("1"))
                return;
        }

        // The reservation row supplies the date, duration, location and person list; a missing or
        // empty row ends the call.
        ContentValues x = AppointmentDao.getAppointmentValues(reservationID, appCtx, appDb);
        if(x == null || x.size() == 0)
            return;

        String  smsCnt = "";
        String  userTelNo = "";
        String  appName = "";
        String  userFullName = "";
        String  userName = "";
        long    userID;
        String   userSms = "";

        ArrayList<String> arrNm = new ArrayList<>();
        ArrayList<String> arrTn = new ArrayList<>();
        ArrayList<String> arrTs = new ArrayList<>();

        arrNm.clear();
        arrTn.clear();
        arrTs.clear();

        // Stored fields go straight into Calendar, whose MONTH counts from 0, so a stored month of
        // 3 means April; seconds are cleared so the past-time check compares whole minutes.
        Calendar dat = Calendar.getInstance();
        dat.set(Calendar.SECOND, 0);
        dat.set(Calendar.YEAR, x.getAsInteger( appCtx.getString(R.string.tc_appointment_year) ));
        dat.set(Calendar.MONTH, x.getAsInteger( appCtx.getString(R.string.tc_appointment_month) ));
        dat.set(Calendar.DAY_OF_MONTH, x.getAsInteger( appCtx.getString(R.string.tc_appointment_day) ));
        dat.set(Calendar.HOUR_OF_DAY, x.getAsInteger( appCtx.getString(R.string.tc_appointment_hour) ));
        dat.set(Calendar.MINUTE, x.getAsInteger( appCtx.getString(R.string.tc_appointment_minute) ));
        // no SMS for reservations in the past
        if(dat.getTimeInMillis() < System.currentTimeMillis())
            return;
        dat.getTimeInMillis();

        ContentValues userRecord;
        // The person list is parsed into user ids; an empty list means there is no one to notify.
        ArrayList<Long> users = AppointmentDao.parseIdList(x.getAsString( appCtx.getString(R.string.tc_rsv_persons_list)));
        if(users.size() == 0)
            return;

        for (long userp : users)
        {
            userID = userp;
            // Ids whose user record cannot be loaded are skipped rather than stopping the other
            // recipients.
            userRecord = UserRepository.loadUser(userID, appCtx, appDb);
            if (userRecord == null)
                continue;

            // Display name variant 2 becomes the recipient name passed to the SMS service, while
            // variants 0 and 1 fill the fname and name placeholders below.
            userName =  UserRepository.getDisplayName(appCtx, appDb, userID, 2);

            userTelNo = userRecord.getAsString( appCtx.getString(R.string.tc_user_tel_no) );
            // Numbers shorter than four characters after trimming, such as "123", are treated as
            // unusable and skipped.
            if(userTelNo.trim().length() < 4)
                continue;

            // An operation code other than 1 or 2 passes the flag checks above but returns here at
            // the first recipient with a usable number, before any message is collected, so
            // nothing is sent.
            if( operationCode == 1 )
            {
                smsCnt = "" + SettingsStore.getConfigValue(appCtx, appCtx.getString(R.string.appCfg_msgAutoConfirmOnRsvCreatedTemplate));
            }
            else
            if( operationCode == 2 )
            {
                smsCnt = "" + SettingsStore.getConfigValue(appCtx, appCtx.getString(R.string.appCfg_msgAutoConfirmOnRsvCancelTemplate));
            }
            else
                return;

            // String.replace swaps every occurrence of each literal placeholder, and a placeholder
            // absent from the template leaves the text unchanged. Order matters: a substituted
            // value that itself contains a later placeholder, for example a name containing the
            // signature pattern, is replaced again by the later step.
            userSms = smsCnt;
            //Do substitutions
            userSms = userSms.replace( appCtx.getString(R.string.smsPattern_date), DateTimeFormats.formatDateTime(appCtx, dat));
            userSms = userSms.replace( appCtx.getString(R.string.smsPattern_duration), DateTimeFormats.formatDuration(appCtx, x.getAsInteger( appCtx.getString(R.string.tc_appointment_duration) )));
            // The coordinates come from the reservation's own latitude and longitude fields and
            // are formatted by MapMarkers.
            userSms = userSms.replace( appCtx.getString(R.string.smsPattern_gpsLocation), MapMarkers.formatGpsCoordinates(x.getAsDouble( appCtx.getString(R.string.tc_rsv_loc_lat) ), x.getAsDouble( appCtx.getString(R.string.tc_rsv_loc_lng) )));
            appName = UserRepository.getDisplayName(appCtx, appDb, userID, 0);
            userSms = userSms.replace( appCtx.getString(R.string.smsPattern_fname), appName);
            userFullName = UserRepository.getDisplayName(appCtx, appDb, userID, 1);
            userSms = userSms.replace( appCtx.getString(R.string.smsPattern_name), userFullName);
            userSms = userSms.replace( appCtx.getString(R.string.smsPattern_signature), SettingsStore.getConfigValue(appCtx, appCtx.getString(R.string.app_cfg_param_sms_sign)));

            // The three lists always grow together, so entry i of each describes the same
            // recipient; the service relies on this pairing.
            arrNm.add(userName);
            arrTn.add(userTelNo);
            arrTs.add(userSms);
        }

        // If every person was skipped, no intent is sent and no analytics event is logged.
        if(arrNm.size() > 0)
        {
            if( ReminderService.isSmsServiceInstalled(appCtx) )
            {
                // The analytics event is logged only with user consent, and any exception is
                // swallowed so analytics can never block sending.
                if( UsageConsent.isAnalyticsAllowed(appCtx) )
                {
                    try {
                        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(appCtx);
                        Bundle bundle = new Bundle();
                        bundle.putString("item_id", "SMS-C-ts-free");
                        bundle.putString("item_name", "SMS_c_ts_free");
                        bundle.putString("content_type", "sms_c_cnt");
                        analytics.logEvent("select_content", bundle);
                    } catch (Exception ex) {
                        // analytics is optional
                    }
                }

                // hand the messages over to the external SMS service
                Intent intent = new Intent();
                // The explicit component targets a service in another package; it receives the app
                // name as "an", the name, number and text lists as "cn", "tn" and "ts", and the
                // action "RUN".
                intent.setClassName("gmin.app.libsms", "gmin.app.libsms.CsLibSmsSrvc");
                intent.putExtra("an", appCtx.getString(R.string.app_name));
                intent.putExtra("cn", arrNm);
                intent.putExtra("tn", arrTn);
                intent.putExtra("ts", arrTs);
                intent.setAction("RUN");
                // From API 26 a service must be started as a foreground service when the app may
                // be in the background, and the started service is then required to call
                // startForeground promptly.
                if(Build.VERSION.SDK_INT < 26)
                    appCtx.startService(intent);
                else
                    ContextCompat.startForegroundService(appCtx, intent);
            }
        }
    }

    // sends text SMS to many recipients on specified date
    static public void sendSmsForAppointments(int yyyy, int mm, int dd, int operationCode, Context appCtx, ReservationDb appDb)
    {
        // Same gates as for a single reservation; any failed check returns before the day's
        // appointments are read.
        if(! PhoneCallReceiver.isSmsCapable(appCtx))
            return;

        String ans = SettingsStore.getConfigValue(appCtx, appCtx.getString(R.string.app_cfg_param_useGsm)).trim();
        if(! ans.equals("Y"))
            return;

        if(! ReminderService.isSmsServiceInstalled(appCtx))
            return;

        // 1 = reservation created, 2 = reservation cancelled
        if(operationCode == 1)
        {
            ans = SettingsStore.getConfigValue(appCtx, appCtx.getString(R.string.appCfg_autoSmsOnRsvCreated)).trim();
            if(! ans.equals("1"))
                return;
        }

        if(operationCode == 2)
        {
            ans = SettingsStore.getConfigValue(appCtx, appCtx.getString(R.string.appCfg_autoSmsOnRsvCancelled)).trim();
            if(! ans.equals("1"))
                return;
        }

        String  smsCnt = "";
        String  userTelNo = "";
        String  appName = "";
        String  userFullName = "";
        String  userName = "";
        long    userID;
        String  userSms = "";

        ArrayList<String> arrNm = new ArrayList<>();
        ArrayList<String> arrTn = new ArrayList<>();
        ArrayList<String> arrTs = new ArrayList<>();

        arrNm.clear();
        arrTn.clear();
        arrTs.clear();

        // One Calendar is reused for all rows, and each row overwrites the second through minute
        // fields before the time check.
        Calendar dat = Calendar.getInstance();

        ContentValues userRecord;
        // Unlike the single-reservation path, a past appointment only skips its own row, so later
        // appointments on the same day still get messages.
        for(RowValues r : AppointmentDao.getOkAppointmentsOfDayList(appCtx, appDb, yyyy, mm, dd))
        {
            dat.set(Calendar.SECOND, 0);
            dat.set(Calendar.YEAR, r.getValues().getAsInteger( appCtx.getString(R.string.tc_appointment_year) ));
            dat.set(Calendar.MONTH, r.getValues().getAsInteger( appCtx.getString(R.string.tc_appointment_month) ));
            dat.set(Calendar.DAY_OF_MONTH, r.getValues().getAsInteger( appCtx.getString(R.string.tc_appointment_day) ));
            dat.set(Calendar.HOUR_OF_DAY, r.getValues().getAsInteger( appCtx.getString(R.string.tc_appointment_hour) ));
            dat.set(Calendar.MINUTE, r.getValues().getAsInteger( appCtx.getString(R.string.tc_appointment_minute) ));
            // skip appointments in the past
            if(dat.getTimeInMillis() < System.currentTimeMillis())
                continue;
            dat.getTimeInMillis();

            ArrayList<Long> users = AppointmentDao.parseIdList(r.getValues().getAsString( appCtx.getString(R.string.tc_rsv_persons_list) ));
            // Rows without persons add nothing; recipients are collected across all rows into the
            // same three lists.
            if( users.size() != 0 )
            {
                for (long userp : users)
                {
                    userID = userp;
                    userRecord = UserRepository.loadUser(userID, appCtx, appDb);
                    if (userRecord == null)
                        continue;

                    userName =  UserRepository.getDisplayName(appCtx, appDb, userID, 2);

                    userTelNo = userRecord.getAsString( appCtx.getString(R.string.tc_user_tel_no) );
                    if(userTelNo.trim().length() < 4)
                        continue;

                    // As in the single-reservation path, an unknown operation code returns at the
                    // first usable recipient, before any message is collected.
                    if( operationCode == 1 )
                    {
                        smsCnt = "" + SettingsStore.getConfigValue(appCtx, appCtx.getString(R.string.appCfg_msgAutoConfirmOnRsvCreatedTemplate));
                    }
                    else
                    if( operationCode == 2 )
                    {
                        smsCnt = "" + SettingsStore.getConfigValue(appCtx, appCtx.getString(R.string.appCfg_msgAutoConfirmOnRsvCancelTemplate));
                    }
                    else
                        return;

                    userSms = smsCnt;
                    //Do substitutions
                    userSms = userSms.replace( appCtx.getString(R.string.smsPattern_date), DateTimeFormats.formatDateTime(appCtx, dat));
                    userSms = userSms.replace( appCtx.getString(R.string.smsPattern_duration), DateTimeFormats.formatDuration(appCtx, r.getValues().getAsInteger( appCtx.getString(R.string.tc_appointment_duration) )));
                    // The day list carries no location, so it is read from the appointment row.
                    ContentValues loc = AppointmentDao.getAppointmentValues(r.getRowId(), appCtx, appDb);
                    // The lookup runs once per recipient, so a row with three persons reads the
                    // appointment three times.
                    userSms = userSms.replace( appCtx.getString(R.string.smsPattern_gpsLocation), MapMarkers.formatGpsCoordinates(loc.getAsDouble( appCtx.getString(R.string.tc_rsv_loc_lat) ), loc.getAsDouble( appCtx.getString(R.string.tc_rsv_loc_lng) )));
                    appName = UserRepository.getDisplayName(appCtx, appDb, userID, 0);
                    userSms = userSms.replace( appCtx.getString(R.string.smsPattern_fname), appName);
                    userFullName = UserRepository.getDisplayName(appCtx, appDb, userID, 1);
                    userSms = userSms.replace( appCtx.getString(R.string.smsPattern_name), userFullName);
                    userSms = userSms.replace( appCtx.getString(R.string.smsPattern_signature), SettingsStore.getConfigValue(appCtx, appCtx.getString(R.string.app_cfg_param_sms_sign)));

                    arrNm.add(userName);
                    arrTn.add(userTelNo);
                    arrTs.add(userSms);
                }
            }
        }

        // All collected messages for the day go out in one intent, not one per appointment.
        if(arrNm.size() > 0)
        {
            if( ReminderService.isSmsServiceInstalled(appCtx) )
            {
                if( UsageConsent.isAnalyticsAllowed(appCtx) )
                {
                    try {
                        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(appCtx);
                        Bundle bundle = new Bundle();
                        // These analytics ids differ from the single-reservation ones, so day
                        // batches can be told apart from single confirmations.
                        bundle.putString("item_id", "SMS-CD-ts-free");
                        bundle.putString("item_name", "SMS_cd_ts_free");
                        bundle.putString("content_type", "sms_cd_cnt");
                        analytics.logEvent("select_content", bundle);
                    } catch (Exception ex) {
                        // analytics is optional
                    }
                }

                // hand the messages over to the external SMS service
                Intent intent = new Intent();
                intent.setClassName("gmin.app.libsms", "gmin.app.libsms.CsLibSmsSrvc");
                intent.putExtra("an", appCtx.getString(R.string.app_name));
                intent.putExtra("cn", arrNm);
                intent.putExtra("tn", arrTn);
                intent.putExtra("ts", arrTs);
                intent.setAction("RUN");
                // Same start rule as above: plain startService below API 26, a foreground start
                // from API 26 on.
                if(Build.VERSION.SDK_INT < 26)
                    appCtx.startService(intent);
                else
                    ContextCompat.startForegroundService(appCtx, intent);
            }
        }
    }

}
