/*
 * Schedules, cancels and delivers appointment reminders through AlarmManager, notifications, an
 * alert screen and an external SMS service. ST and RM intents run dispatchAction, which first
 * cancels the next-day daily alarms and then calls scheduleReminders or cancelReminders for each
 * upcoming appointment. Both methods build the same AT broadcast to ReminderReceiver, so a cancel
 * matches the earlier schedule. An AT intent starts a ReminderThread for the minute in its extras
 * and blocks until the thread ends or five minutes pass, holding a static wake lock. The thread
 * schedules the reminders again, shows notifications, hands SMS to the external service and starts
 * alarm audio.
 */
package gmin.app.reservations.ts.free.rmd;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.widget.LinearLayout;

import androidx.core.app.AlarmManagerCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import gmin.app.lib.modcsappcommon.LinkDialog;
import gmin.app.lib.modcsappcommon.UsageConsent;
import gmin.app.lib.modcsappcommon.WakeLockHelper;
import gmin.app.reservations.servant.free.R;
import gmin.app.reservations.servant.free.NotificationHelper;
import gmin.app.reservations.servant.free.ReminderTimeCalc;
import gmin.app.reservations.servant.free.DateTimeFormats;
import gmin.app.reservations.servant.free.SettingsStore;
import gmin.app.reservations.servant.free.ServantDb;
import gmin.app.reservations.servant.free.UserRepository;
import gmin.app.reservations.servant.free.AppointmentDao;
import gmin.app.reservations.servant.free.ReservationDb;
import gmin.app.reservations.servant.free.RowValues;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * This background service is used to show
 *  appointment reminders (i.e. notifications).
 *
  * It is based on {@link android.app.IntentService IntentService} class.
 *
 *
 *  Service actions,
 *  values in the intent action string:<br/>
 *   ST - Set reminders for upcoming appointments, <br/>
 *   RM - Cancel reminders of upcoming appointments.<br/>
 *   AT - Show reminders due at the time given in the intent extras.<br/>
 */
public class ReminderService extends IntentService
{
    /**
     * Holds the worker started for the latest AT intent; onHandleIntent polls it to decide when to
     * stop waiting and release the wake lock.
     */
    ReminderThread thread;

    public ReminderService()
    {
        // Used to name the worker thread, important only for debugging.
        super("XTRMD");
    }//ReminderService cnstr

    /**
     * Returns the fixed tag that acquireWakeLock passes to WakeLockHelper; every acquisition of
     * the shared lock uses this same string.
     */
    public static String wakeLockTag()
    {
        return "ts:lt:WL7A43k93aU";
    }

    /**
     * Builds the label shown after the time in a reminder notification. The configured label
     * option picks the source: the appointment title, the names of its persons, or otherwise the
     * servant. A blank result falls back to the servant, then to " ...". Persons are joined as
     * "Surname Name" with ", " between them, so persons (Doe, Ann) and ("", Bo) give "Doe Ann,
     * Bo". Returns "" when rwId is negative, context or config is null, or the appointment row is
     * missing.
     */
    private String buildLabel(long rwId, Context context, ReservationDb db, SettingsStore app_config_db)
    {
        String result  = "";

        // The db argument is not checked here; it is passed unchanged to the DAO calls.
        if ( rwId >= 0 && context != null && app_config_db != null)
        {
            ContentValues apmInfo =
                    AppointmentDao.getAppointmentValues(rwId, context, db);

            if ( apmInfo == null)
                return "";

            ContentValues svnInfo =
                    ServantDb.loadServant(
                            apmInfo.getAsLong(
                                    context.getResources().getString(R.string.tc_appointment_servant_id)),
                            context,
                            db);

            // The option is stored as text in the settings store, and Integer.parseInt throws
            // NumberFormatException if the stored value is not a number, which aborts the whole
            // label build.
            int opt =
                    Integer.parseInt(
                            app_config_db.readConfigValue(context.getResources().getString(R.string.app_cfg_param_use_as_label)));

            //
            // LABEL is APPOINTMENT TITLE
            if ( opt == context.getResources().getInteger(R.integer.OPT_LABEL_USE_TITLE))
            {
                // getAsString gives null for a missing column and the trim call below would then
                // throw, so the title column must be present on the appointment row.
                result = apmInfo.getAsString(context.getString(R.string.tc_appointment_title));

                // if LABEL is empty string then use person name as label
                if ( 0 == result.trim().length())
                {
                    // The persons column holds a list of user ids that AppointmentDao parses; an
                    // empty list leaves the blank title in place, and the servant fallback below
                    // takes over.
                    ArrayList<Long> user_ids =
                            AppointmentDao.parseIdList(
                                    apmInfo.getAsString(context.getString(R.string.tc_rsv_persons_list)));
                    if (user_ids.size() > 0)
                    {
                        // Drops the whitespace-only title so the joined names start from an empty
                        // string and carry no leading blanks.
                        result = "";
                        for( long id : user_ids)
                        {
                            // A user that cannot be loaded is skipped before any separator is
                            // added, so a missing id leaves no ", , " gap.
                            ContentValues uValues = UserRepository.loadUserBrief(id, context, db);
                            if (uValues == null)
                            {
                                continue;
                            }

                            if (result.length() > 0)
                            {
                                result += ", ";
                            }
                            // The surname is added only when it is non-empty, and the space only
                            // when a first name follows, so a person with only one name part gets
                            // no stray blank.
                            if (uValues.getAsString(context.getString(R.string.tc_user_surname)).length() > 0)
                            {
                                result += uValues.getAsString(context.getString(R.string.tc_user_surname));
                                if (!uValues.getAsString(context.getString(R.string.tc_user_name)).isEmpty())
                                {
                                    result += " ";
                                }
                            }

                            result += uValues.getAsString(context.getString(R.string.tc_user_name));
                        }
                    }
                }
            }

            // LABEL is PERSON NAME
            else if ( opt == context.getResources().getInteger(R.integer.OPT_LABEL_USE_NAME))
            {
                // Uses the same joining rule as the title fallback, but applies it whatever the
                // title holds.
                ArrayList<Long> user_ids =
                        AppointmentDao.parseIdList(
                                apmInfo.getAsString(context.getString(R.string.tc_rsv_persons_list)));
                if ( user_ids.size() > 0)
                {
                    for( long id : user_ids)
                    {
                        ContentValues uValues = UserRepository.loadUserBrief(id, context, db);
                        if ( uValues == null)
                        {
                            continue;
                        }

                        if ( result.length() > 0)
                        {
                            result += ", ";
                        }
                        if ( uValues.getAsString(context.getString(R.string.tc_user_surname)).length() > 0)
                        {
                            result += uValues.getAsString(context.getString(R.string.tc_user_surname));
                            if ( !uValues.getAsString(context.getString(R.string.tc_user_name)).isEmpty())
                            {
                                result += " ";
                            }
                        }

                        result += uValues.getAsString(context.getString(R.string.tc_user_name));
                    }
                }
            }
            else
            {
                if ( svnInfo != null)
                {
                    // The servant surname and name are appended directly, with no separator
                    // between them.
                    result =
                            svnInfo.getAsString(context.getResources().getString(R.string.tc_servant_surname))+
                                    svnInfo.getAsString(context.getResources().getString(R.string.tc_servant_name));
                }
            }

            // Any option can end blank, for example an empty title with no loadable persons, so
            // the servant is tried once more here.
            if ( 0 == result.trim().length())
            {
                if (svnInfo != null)
                {
                    result =
                            svnInfo.getAsString(context.getResources().getString(R.string.tc_servant_surname)) +
                                    svnInfo.getAsString(context.getResources().getString(R.string.tc_servant_name));
                }
            }

            // The last fallback, so the label is never blank once the appointment row has been
            // found.
            if ( 0 == result.trim().length())
            {
                result = " ...";
            }
        }

        return result;
    }

    //
    // Shows a dialog telling that the SMS library is required.
    public static void showSmsLibRequiredDialog(Activity parentActivity)
    {
        // Needs a live Activity, because the dialog is shown over parentActivity and its text is
        // read from that activity's resources.
        LinkDialog.show(parentActivity, "!", parentActivity.getString(R.string.text_SmsLibRequired),
                "http://www.apps-library.example/apps/SMSlib");
    }

    /**
     * Acquire CPU power to run code. The wake lock is static and is shared between all instances.
     * */
    private static PowerManager.WakeLock wakeLock;

    /**
     * Keeps the CPU awake while reminders are processed.
     */
    public static void acquireWakeLock(Context context)
    {
        // Creates a new lock only when none is held, so repeated AT intents do not stack locks;
        // every static caller in this class shares the one reference.
        if ( wakeLock == null || !wakeLock.isHeld() )
        {
            wakeLock = new WakeLockHelper().acquire(context, wakeLockTag());
        }
    }

    /**
     * Registers exact alarms for the message reminder and the SMS reminder of one appointment.
     * ReminderTimeCalc turns each reminder mode above -1 into a reminder time, and only times
     * still in the future are set. Each alarm sends an AT broadcast to ReminderReceiver that
     * carries the reminder's year, month, day, hour and minute. cancelReminders builds the same
     * intent to remove them.
     */
    public static void scheduleReminders(Context context, long rwId)
    {
        AlarmManager alarmMgr = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);

        // Opens its own database; every return path below closes it.
        ReservationDb db = new ReservationDb(context);
        ContentValues apmInfo = AppointmentDao.getAppointmentValues(rwId, context, db);
        // A missing appointment has nothing to schedule, so the database is closed before
        // returning.
        if (apmInfo == null)
        {
            db.close();
            return;
        }

        Calendar rmdTime = Calendar.getInstance();
        // now is taken once, so both reminder types are compared with the same instant.
        long now = rmdTime.getTimeInMillis();

        //
        // Message Notification
        //
        Intent intent = new Intent(context, ReminderReceiver.class);
        //
        // Schedule message reminder
        if ( apmInfo.getAsInteger(context.getString(R.string.tc_reminder_mode)) > -1)
        {
            // Reached only for message reminder modes above -1, where -1 means the reminder is
            // off; the mode is unboxed, so the column must be present.
            rmdTime.set(Calendar.SECOND, 0);
            // Calendar.set takes the month zero-based, so the stored month must follow Calendar's
            // numbering; seconds are zeroed first because this five-field set leaves them
            // unchanged.
            rmdTime.set(apmInfo.getAsInteger(context.getString(R.string.tc_appointment_year)),
                    apmInfo.getAsInteger(context.getString(R.string.tc_appointment_month)),
                    apmInfo.getAsInteger(context.getString(R.string.tc_appointment_day)),
                    apmInfo.getAsInteger(context.getString(R.string.tc_appointment_hour)),
                    apmInfo.getAsInteger(context.getString(R.string.tc_appointment_minute)));
            // ReminderTimeCalc takes the mode and the appointment start in milliseconds and
            // returns the moment the reminder fires.
            long tm = ReminderTimeCalc.getReminderTime(apmInfo.getAsInteger(context.getString(R.string.tc_reminder_mode)),
                                                           rmdTime.getTimeInMillis());

            // schedule only upcoming reminders
            if ( tm > now)
            {
                // From here rmdTime holds the reminder time, not the appointment time; the extras
                // carry that minute so the worker can match appointments against it.
                rmdTime.setTimeInMillis(tm);
                intent.setAction("AT");
                intent.putExtra("id", rwId);
                intent.putExtra("ry", rmdTime.get(Calendar.YEAR));
                intent.putExtra("rm", rmdTime.get(Calendar.MONTH));
                intent.putExtra("rd", rmdTime.get(Calendar.DAY_OF_MONTH));
                intent.putExtra("rh", rmdTime.get(Calendar.HOUR_OF_DAY));
                intent.putExtra("rhm", rmdTime.get(Calendar.MINUTE));

                int dayOfYear = rmdTime.get(Calendar.DAY_OF_YEAR);
                int timeInSec = (dayOfYear * 60 * 60) + (rmdTime.get(Calendar.HOUR_OF_DAY) * 60) + rmdTime.get(Calendar.MINUTE);
                Uri dta = Uri.parse("myalarms://" + timeInSec);
                // Intent data takes part in PendingIntent matching while extras do not, so the URI
                // keeps alarms for different minutes apart.
                intent.setData(dta);

                // With FLAG_UPDATE_CURRENT, a second reminder at the same minute reuses the
                // matching PendingIntent and replaces its extras, and setting the alarm again
                // replaces the earlier one. The worker checks every appointment for that minute,
                // so one alarm covers them all. Type 0 is AlarmManager.RTC_WAKEUP, a wall-clock
                // time that wakes the device, and the alarm may fire in idle mode.
                PendingIntent recurringRmdIntent =
                        PendingIntent.getBroadcast(context, timeInSec, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                // schedule
                AlarmManagerCompat.setExactAndAllowWhileIdle(alarmMgr, 0, tm, recurringRmdIntent);
            }
        }

        //
        // SMS Notification
        //
        // Schedule SMS reminder
        if ( apmInfo.getAsInteger(context.getString(R.string.tc_sms_reminder_mode)) > -1)
        {
            // calculate appointment date and time
            rmdTime.set(Calendar.SECOND, 0);

            // The calendar is reset to the appointment start because the message block may have
            // moved it to that reminder's time.
            rmdTime.set(apmInfo.getAsInteger(context.getString(R.string.tc_appointment_year)),
                    apmInfo.getAsInteger(context.getString(R.string.tc_appointment_month)),
                    apmInfo.getAsInteger(context.getString(R.string.tc_appointment_day)),
                    apmInfo.getAsInteger(context.getString(R.string.tc_appointment_hour)),
                    apmInfo.getAsInteger(context.getString(R.string.tc_appointment_minute)));
            // The SMS mode is evaluated on its own, so the two reminders can fire at different
            // minutes.
            long tm = ReminderTimeCalc.getReminderTime(apmInfo.getAsInteger(context.getString(R.string.tc_sms_reminder_mode)),
                    rmdTime.getTimeInMillis());

            // schedule reminder
            if ( tm > now)
            {
                // The same Intent object is reused, so its action, extras and data are overwritten
                // with the SMS reminder's minute before a new PendingIntent is built.
                rmdTime.setTimeInMillis(tm);
                intent.setAction("AT");
                intent.putExtra("id", rwId);
                intent.putExtra("ry", rmdTime.get(Calendar.YEAR));
                intent.putExtra("rm", rmdTime.get(Calendar.MONTH));
                intent.putExtra("rd", rmdTime.get(Calendar.DAY_OF_MONTH));
                intent.putExtra("rh", rmdTime.get(Calendar.HOUR_OF_DAY));
                intent.putExtra("rhm", rmdTime.get(Calendar.MINUTE));

                int dayOfYear = rmdTime.get(Calendar.DAY_OF_YEAR);
                int timeInSec = (dayOfYear * 60 * 60) + (rmdTime.get(Calendar.HOUR_OF_DAY) * 60) + rmdTime.get(Calendar.MINUTE);
                Uri dta = Uri.parse("myalarms://" + timeInSec);
                intent.setData(dta);

                PendingIntent recurringRmdIntent =
                        PendingIntent.getBroadcast(context, timeInSec, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                // schedule
                AlarmManagerCompat.setExactAndAllowWhileIdle(alarmMgr, 0, tm, recurringRmdIntent);
            }
        }

        // Closed after both blocks, because no database call follows the initial load.
        db.close();
    }

    /**
     * Schedules (ST) or cancels (RM) the reminders of upcoming appointments.
     */
    public static void dispatchAction(Context context, String action, String notificationId)
    {
        // Runs for both actions: the next-day daily alarms are removed before the per-appointment
        // alarms are set or cancelled.
        cancelDailyReminders(context);

        ReservationDb db = new ReservationDb(context);

        ArrayList<RowValues> rList = null;
        try
        {
            // A failing query is printed and treated like an empty list, so the method then only
            // closes the database.
            rList = AppointmentDao.getUpcomingReminders(context, db, System.currentTimeMillis());
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // A null or empty list skips the loop; both branches close the database before returning.
        if ( rList != null && rList.size() != 0)
        {
            // Each call below opens and closes its own ReservationDb for the row; the database
            // opened here serves only the list query. An action other than ST or RM does nothing
            // for any row.
            for (RowValues aRl : rList)
            {
                // Set reminders
                if ("ST".equals(action))
                {
                    // Scheduling an alarm that is already set does no harm, because setting an
                    // alarm with a matching PendingIntent replaces the earlier alarm instead of
                    // adding one.
                    scheduleReminders(context, aRl.getRowId());
                }
                // Cancel reminders
                else if ("RM".equals(action))
                {
                    cancelReminders(context, aRl.getRowId());
                }
            }
            db.close();
        }
        else
        {
            db.close();
            return;
        }
    }//dispatchAction


    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // Covers any path that leaves the shared lock held when the service is torn down; nulling
        // it lets acquireWakeLock create a fresh lock next time.
        if ( wakeLock != null && wakeLock.isHeld() )
        {
            new WakeLockHelper().release(this.getApplicationContext(), wakeLock);

            wakeLock = null;
        }

        super.onDestroy();
    }

    private void showForegroundNotification()
    {
        // Only API 26 and above get the foreground notification; on older versions the method does
        // nothing.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            String NOTIFICATION_CHANNEL_ID = this.getString(R.string.app_name);
            // A channel of its own: the reminders are posted on the app-name channel at IMPORTANCE_HIGH
            // (NotificationHelper), and Android never raises the importance of an existing channel.
            String channelId = NOTIFICATION_CHANNEL_ID + "-108";
            NotificationChannel channel;
            // This channel uses importance NONE with no sound, so this status notification stays
            // silent. Creating a channel whose id already exists does not add a second channel.
            channel = new NotificationChannel(channelId, NOTIFICATION_CHANNEL_ID + "-" + this.getString(R.string.text_Remind).replace(":", ""), NotificationManager.IMPORTANCE_NONE);
            channel.setShowBadge(false);
            channel.setSound(null, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            NotificationManagerCompat.from(this.getApplicationContext()).createNotificationChannel(channel);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), channelId);
            Notification notification = notificationBuilder
                                         .setContentTitle((CharSequence) NOTIFICATION_CHANNEL_ID)
                                         .setAutoCancel(true)
                                         .setPriority(Notification.PRIORITY_MIN)
                                         .setSmallIcon(R.drawable.stbar_bgtask)
                                         .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.app_ico))
                                         .setSound(null, AudioManager.STREAM_NOTIFICATION)
                                         .setContentText(this.getString(R.string.text_dataPreparation).replace(":", ""))
                                         .build();
            // A service started through startForegroundService must call startForeground soon
            // after it starts, so onHandleIntent calls this before doing any work; the id 108
            // matches the channel suffix above.
            startForeground(108, notification);
        }
    }//showForegroundNotification

    private void startAlarmAudio()
    {
        // The worker reads this flag on its next due minute: when it is true, the worker
        // broadcasts the texts instead of starting ReminderAlertAct. Mode 0 is MODE_PRIVATE.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), 0);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("alen", true);
        // commit writes synchronously, so the flag is stored before the audio service is started.
        ed.commit();

        //
        //Acquire CPU power for execution of current code.
        AlarmAudioService.acquireWakeLock(this.getApplicationContext());
        //
        // Start the alarm audio service
        Intent alarmsvcIntent = new Intent(this.getApplicationContext(), AlarmAudioService.class);
        // AlarmAudioService.acquireWakeLock is called first, so that lock is requested before the
        // service is started.
        this.startService(alarmsvcIntent);
    }//startAlarmAudio

    /**
     * Returns true when the external SMS library's service resolves on this device; the reminder
     * worker sends no SMS otherwise.
     */
    public static boolean isSmsServiceInstalled(Context context)
    {
        Intent intent = new Intent();
        // Builds an explicit component from the package and class names kept in string resources;
        // no action is set, so only that component can match.
        intent.setClassName(context.getString(R.string.libsms_pkg), context.getString(R.string.libsms_sms_srvcD));

        PackageManager pkManager = context.getPackageManager();
        // queryIntentServices lists the services that resolve the intent; a non-empty list means
        // the component is present.
        List<ResolveInfo> appList = pkManager.queryIntentServices(intent, 0);
        boolean installed = false;

        if ( appList.size() > 0)
        {
            installed = true;
        }

        for (ResolveInfo rsv : appList)
        {
            ;
        }

        return installed;
    }//isSmsServiceInstalled


    /**
     * This worker handles one "AT" alarm. It finds appointments whose message or SMS reminder
     * falls in the given minute and shows a notification for each message reminder. It hands the
     * collected SMS to the external SMS service, and starts alarm audio when any notification was
     * shown. It owns a ReservationDb opened in the constructor.
     */
    class ReminderThread extends Thread
    {
        /**
         * The application context passed in by onHandleIntent; it is used for resources, the
         * database and starting services and activities.
         */
        Context context;
        /**
         * Opened in the constructor and closed on both normal exits of run.
         */
        ReservationDb db;
        /**
         * These five fields hold the requested reminder minute as read from the AT extras; month
         * is zero-based like Calendar.MONTH, and missing extras arrive as -1.
         */
        int year;
        int month;
        int day;
        int hour;
        int minute;
        Handler handler;

        public ReminderThread(Context context, int year, int month, int day, int hour, int minute)
        {
            super();

            this.db                     = null;
            this.handler                = null;
            this.context                = context;
            // The database is opened on the caller's thread before start, then used and closed by
            // run on the worker thread.
            this.db                     = new ReservationDb(this.context);
            this.year                   = year;
            this.month                  = month;
            this.day                    = day;
            this.hour                   = hour;
            this.minute                 = minute;
        }

        @Override
        public void run() {
            super.run();

            // The threshold is the requested minute; its seconds and milliseconds keep the current
            // values from Calendar.getInstance, and they matter only for the query below.
            Calendar cal_Threshold = Calendar.getInstance();
            cal_Threshold.set(Calendar.YEAR, year);
            cal_Threshold.set(Calendar.MONTH, month);
            cal_Threshold.set(Calendar.DAY_OF_MONTH, day);
            cal_Threshold.set(Calendar.HOUR_OF_DAY, hour);
            cal_Threshold.set(Calendar.MINUTE, minute);
            SettingsStore app_config_db = new SettingsStore(context);

            // The two text lists stay index-aligned: entry i of the first is an appointment time
            // and entry i of the second is its label. Both lists go to the alert screen or the
            // broadcast.
            ArrayList<String> notificationTextFirst = new ArrayList<>();
            ArrayList<String> notificationTextSecond = new ArrayList<>();
            notificationTextFirst.clear();
            notificationTextSecond.clear();

            // Index i of these three lists describes one SMS: the recipient display name, the
            // phone number and the filled message text; the external service receives them as
            // three parallel lists.
            ArrayList<String> smsRealName = new ArrayList<>();
            ArrayList<String> smsTelNumber = new ArrayList<>();
            ArrayList<String> smsMessage = new ArrayList<>();
            smsRealName.clear();
            smsTelNumber.clear();
            smsMessage.clear();


            // Candidate appointments are taken from AppointmentDao as of the requested minute; the
            // loop below checks each row against that exact minute.
            ArrayList<RowValues> rList = AppointmentDao.getUpcomingReminders(context, db,
                    cal_Threshold.getTimeInMillis());

            // With nothing due, the worker ends without scheduling, notifying or starting audio.
            if (rList == null   ||  rList.size() == 0)
            {
                db.close();
                return;
            }

            final int PIXELS_DELTA = 5;

            // Runs the ST path again with the current time, which cancels the next-day daily
            // alarms and sets alarms for every upcoming appointment, so future reminders stay
            // scheduled after this alarm has fired.
            ReminderService.dispatchAction(context, "ST", "");

            Calendar cal_apm = Calendar.getInstance();

            //
            // clear the time of day
            cal_apm.set(Calendar.HOUR_OF_DAY, 0);
            // Seconds are zeroed once; the five-field set calls below leave them unchanged, and
            // the minute match ignores seconds and milliseconds.
            cal_apm.set(Calendar.MINUTE, 00);
            cal_apm.set(Calendar.SECOND, 00);

            LinearLayout.LayoutParams imgParams =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout.LayoutParams lblParams =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lblParams.leftMargin = PIXELS_DELTA;

            // last indexes of the collected SMS and notification entries
            int    smsIdx = -1;
            // vcIdx counts the notifications shown, with -1 meaning none yet; yy, mm and dd stay
            // -1 until the first due message reminder fills them.
            int    vcIdx  = -1;
            int    yy     = -1;
            int    mm     = -1;
            int    dd     = -1;

            for (RowValues aRl : rList)
            {
                // Rows in the cache state are skipped entirely and produce neither an SMS nor a
                // notification.
                if (aRl.getValues().getAsInteger(context.getString(R.string.tc_appointment_state)) ==
                        context.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE) )
                    continue;

                // If both types are disabled I can skip these
                if (aRl.getValues().getAsInteger(context.getString(R.string.tc_reminder_mode)) == -1 &&
                    aRl.getValues().getAsInteger(context.getString(R.string.tc_sms_reminder_mode)) == -1)
                    continue;

                //
                // STEP 1
                //
                // Check for SMS reminder to be scheduled and prepare SMS data
                if (aRl.getValues().getAsInteger(context.getString(R.string.tc_sms_reminder_mode)) > -1)
                {
                    // The appointment start is rebuilt for each row, because cal_apm still holds
                    // the times set for the previous row.
                    cal_apm.set(aRl.getValues().getAsInteger(context.getString(R.string.tc_appointment_year)),
                            aRl.getValues().getAsInteger(context.getString(R.string.tc_appointment_month)),
                            aRl.getValues().getAsInteger(context.getString(R.string.tc_appointment_day)),
                            aRl.getValues().getAsInteger(context.getString(R.string.tc_appointment_hour)),
                            aRl.getValues().getAsInteger(context.getString(R.string.tc_appointment_minute)));
                    long xtCurrent = cal_apm.getTimeInMillis();
                    // The row is used only if the reminder time from its SMS mode falls in exactly
                    // the requested minute.
                    long xt        = ReminderTimeCalc.getReminderTime(aRl.getValues().getAsInteger(context.getString(R.string.tc_sms_reminder_mode)),
                                                                          xtCurrent);
                    // From here cal_apm holds the reminder time, so its fields can be compared one
                    // by one with the requested minute.
                    cal_apm.setTimeInMillis(xt);

                    // check that the reminder time matches the requested time
                    if (year == cal_apm.get(Calendar.YEAR) &&
                        month == cal_apm.get(Calendar.MONTH) &&
                        day == cal_apm.get(Calendar.DAY_OF_MONTH) &&
                        hour == cal_apm.get(Calendar.HOUR_OF_DAY) &&
                        minute == cal_apm.get(Calendar.MINUTE))
                    {
                        // Each person of the appointment gets an SMS, except persons who cannot be
                        // loaded or whose trimmed phone number has fewer than four characters.
                        ArrayList<Long> personsId =
                                AppointmentDao.parseIdList(
                                        aRl.getValues().getAsString(context.getString(R.string.tc_rsv_persons_list)));
                        for ( long id : personsId)
                        {
                            ContentValues uValues = UserRepository.loadUser(id, context, db);
                            if (uValues == null)
                            {
                                continue;
                            }
                            // Display-name form 2 is stored as the recipient name; forms 0 and 1
                            // fill the template placeholders below.
                            String i_ts = UserRepository.getDisplayName(context, db, id, 2);
                            String i_tn = uValues.getAsString(context.getString(R.string.tc_user_tel_no));

                            // For example, the number "12 " trims to "12", whose length is 2, so
                            // that person is skipped, while "1234" is kept.
                            if ( i_tn.trim().length() < 4)
                            {
                                continue;
                            }

                            // Moves the calendar back to the appointment start, so the date
                            // placeholder shows when the appointment takes place, not when the
                            // reminder fires.
                            cal_apm.setTimeInMillis(xtCurrent);

                            //
                            //  Fill SMS fields using available appointment fields
                            String i_ms = app_config_db.readConfigValue(context.getString(R.string.appCfg_msgRmdTemplate));

                            // The template is read from settings again for each person, so every
                            // message starts from the same text. Each placeholder string comes
                            // from resources, and String.replace swaps every occurrence; a
                            // template without a placeholder is left unchanged.
                            i_ms =
                                i_ms.replace(context.getString(R.string.smsPattern_date),
                                        DateTimeFormats.formatDateTime(context, cal_apm));

                            i_ms =
                                i_ms.replace(context.getString(R.string.smsPattern_duration),
                                        DateTimeFormats.formatDuration(context,
                                                aRl.getValues().getAsInteger(context.getString(R.string.tc_appointment_duration)) ) );

                            // The appointment's latitude and longitude are formatted by MapMarkers
                            // for the location placeholder.
                            i_ms =
                                i_ms.replace(context.getString(R.string.smsPattern_gpsLocation),
                                        gmin.app.reservations.tiles.free.map.MapMarkers.formatGpsCoordinates(
                                            aRl.getValues().getAsDouble(context.getString(R.string.tc_rsv_loc_lat)),
                                            aRl.getValues().getAsDouble(context.getString(R.string.tc_rsv_loc_lng))) );

                            i_ms =
                                i_ms.replace(context.getString(R.string.smsPattern_fname),
                                    UserRepository.getDisplayName(context, db, id, 0));

                            i_ms =
                                i_ms.replace(context.getString(R.string.smsPattern_name),
                                    UserRepository.getDisplayName(context, db, id, 1));
                            // The signature also comes from settings and is read again for each
                            // recipient.
                            i_ms =
                                i_ms.replace(context.getString(R.string.smsPattern_signature),
                                        app_config_db.readConfigValue(context.getString(R.string.app_cfg_param_sms_sign)));

                            //
                            // SMS Reminder creation
                            smsIdx++;
                            // smsIdx is raised before the adds, so it equals the index being
                            // filled, each add(index, value) appends, and the three lists grow
                            // together.
                            smsRealName.add(smsIdx, i_ts);
                            smsTelNumber.add(smsIdx, i_tn);
                            smsMessage.add(smsIdx, i_ms);
                        }
                    }
                }//SMS reminder check and creation

                //
                // STEP 2
                //
                // Check for reminder to be shown and create notification
                if (aRl.getValues().getAsInteger(context.getString(R.string.tc_reminder_mode)) > -1)
                {
                    // Rebuilt again because the SMS step may have left this row's reminder or
                    // appointment time in cal_apm.
                    cal_apm.set(aRl.getValues().getAsInteger(context.getString(R.string.tc_appointment_year)),
                                aRl.getValues().getAsInteger(context.getString(R.string.tc_appointment_month)),
                                aRl.getValues().getAsInteger(context.getString(R.string.tc_appointment_day  )),
                                aRl.getValues().getAsInteger(context.getString(R.string.tc_appointment_hour )),
                                aRl.getValues().getAsInteger(context.getString(R.string.tc_appointment_minute)) );
                    long xtCurrent = cal_apm.getTimeInMillis();
                    // The message reminder is matched through its own mode, independently of the
                    // SMS result above.
                    long xt = ReminderTimeCalc.getReminderTime(aRl.getValues().getAsInteger(context.getString(R.string.tc_reminder_mode)),
                                                                   xtCurrent);
                    cal_apm.setTimeInMillis(xt);

                    if ( year   == cal_apm.get(Calendar.YEAR) &&
                         month  == cal_apm.get(Calendar.MONTH) &&
                         day    == cal_apm.get(Calendar.DAY_OF_MONTH) &&
                         hour   == cal_apm.get(Calendar.HOUR_OF_DAY) &&
                         minute == cal_apm.get(Calendar.MINUTE))
                    {
                        //  CREATE NOTIFICATION
                        //
                        //
                        String notificationText_Label = "";

                        // create a label
                        notificationText_Label =
                                ReminderService.this.buildLabel(aRl.getRowId(), context, db, app_config_db);

                        // buildLabel returns "" when the appointment row cannot be loaded, so a
                        // visible placeholder is used instead.
                        if (0 == notificationText_Label.trim().length())
                        {
                            notificationText_Label = "...";
                        }

                        // Raised before the adds, so vcIdx is the index of the entry being added
                        // and both text lists stay aligned.
                        vcIdx++;
                        {
                            // restore calendar to appointment value, it can be changed from previous treatment
                            cal_apm.setTimeInMillis(xtCurrent);
                            // the first due appointment's day, for the alert screen
                            if ( yy == -1)
                            {
                                // Only the first due appointment's date is kept; it goes to the
                                // alert screen as fy, fm and fd.
                                yy = cal_apm.get(Calendar.YEAR);
                                mm = cal_apm.get(Calendar.MONTH);
                                dd = cal_apm.get(Calendar.DAY_OF_MONTH);
                            }

                            // add appointment time at the text string
                            String i_tm = DateTimeFormats.formatDateTime(context, cal_apm);

                            // restore calendar to appointment value, it can be changed from previous treatment
                            cal_apm.setTimeInMillis(xtCurrent);

                            // The time text is the appointment start formatted by DateTimeFormats,
                            // not the reminder time.
                            notificationTextFirst.add (vcIdx, i_tm);
                            notificationTextSecond.add(vcIdx, notificationText_Label);

                            String i2_tm = i_tm + "  " + notificationText_Label;

                            // Row ids are reduced modulo Integer.MAX_VALUE to fit the int
                            // notification id; ids within int range stay unchanged, and 2147483650
                            // becomes 3.
                            int notificationId = (int) (aRl.getRowId() % Integer.MAX_VALUE);
                            // Posted through NotificationHelper under the app name, with the time
                            // and label as text and the reservation icon.
                            NotificationHelper.showNotification(
                                    ReminderService.this.getApplicationContext(),
                                    ReminderService.this.getString(R.string.app_name),
                                            i2_tm,
                                    R.drawable.notify_ico_rsv,
                                    notificationId);
                        }
                    }
                }//Reminders scheduled
            }//for cursor

            //
            //  SEND SMS
            //
            //
            if ( smsIdx > -1 && isSmsServiceInstalled(context) )
            {
                //
                //  Usage statistics
                if ( gmin.app.lib.modcsappcommon.UsageConsent.isAnalyticsAllowed(context))
                {
                    // Runs only when usage consent allows analytics; any exception from Firebase
                    // is swallowed, so the SMS hand-off below still takes place.
                    try
                    {
                        Context csx = context;
                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(csx);
                        Bundle params = new Bundle();
                        params.putString(FirebaseAnalytics.Param.ITEM_ID, "SMS-R-ts-free");
                        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "SMS_r_ts_free");
                        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "sms_r_cnt");
                        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
                    } catch (Exception ignored)
                    {
                    }
                }


                //
                // Start service to make SMS reminders
                Intent smsIntent = new Intent();
                // The target service class comes from resources; the three list extras have equal
                // length because they are always filled together.
                smsIntent.setClassName(context.getString(R.string.libsms_pkg), context.getString(R.string.libsms_sms_srvcR));
                smsIntent.putExtra("an", context.getString(R.string.app_name));
                smsIntent.putExtra("cn", smsRealName);
                smsIntent.putExtra("tn", smsTelNumber);
                smsIntent.putExtra("ts", smsMessage);
                smsIntent.setAction("RUN");

                // From API 26 a background app has to use startForegroundService, which expects
                // the started service to call startForeground soon after it starts.
                if (Build.VERSION.SDK_INT < 26)
                {
                    context.startService(smsIntent);
                } else
                {
                    ContextCompat.startForegroundService(context, smsIntent);
                }
            }

            // Runs only when at least one notification was shown in this pass, and it ends by
            // starting alarm audio, which sets the alen flag for the next pass.
            if ( vcIdx > -1)
            {
                // Read the "alen" flag
                boolean aLiveStatus = ReminderService.this.getSharedPreferences(ReminderService.this.getApplicationContext().getPackageName(),
                                          Context.MODE_PRIVATE)
                                           .getBoolean("alen", false);
                // Broadcast the reminder texts when the flag is set
                if ( true == aLiveStatus)
                {
                    // A local broadcast whose action is the package name plus ".adu", carrying
                    // both text lists; only receivers registered in this process get it.
                    final Intent event = new Intent(context.getPackageName() + ".adu");
                    event.putExtra("dta",notificationTextFirst);
                    event.putExtra("ita",notificationTextSecond);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(event);
                }
                // Otherwise no alert screen is open yet: open it with the due entries.
                else
                {
                    // NEW_TASK is needed because the activity is started from a context that is
                    // not an Activity.
                    Intent alertIntent = new Intent(context, ReminderAlertAct.class);
                    alertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    alertIntent.putExtra("fy", yy);
                    alertIntent.putExtra("fm", mm);
                    alertIntent.putExtra("fd", dd);
                    alertIntent.putExtra("dta", notificationTextFirst);
                    alertIntent.putExtra("ita", notificationTextSecond);
                    context.startActivity(alertIntent);
                }

                //
                //  START alarm audio
                ReminderService.this.startAlarmAudio();
            }

            // Closes the worker's own connection; dispatchAction and the static helpers above used
            // separate ones.
            if ( null != db )
            {
                db.close();
            }
         }//run
    }//class ReminderThread

    @Override
    public void onHandleIntent(Intent intent)
    {
        // IntentService runs this method on its single worker thread, one intent at a time, so a
        // long AT pass delays any ST or RM intent queued behind it.
        String task = intent.getAction();
        // Null or empty actions are ignored without posting the foreground notification.
        if (task != null && !task.isEmpty()) 
        {
            String notificationId = intent.getStringExtra("notificationId");
            // Posted before the action is handled, because a service started in the foreground
            // must call startForeground promptly.
            showForegroundNotification();

            // Schedule or cancel reminders
            if (task.equals("ST") || task.equals("RM")) {
                dispatchAction(this.getApplicationContext(), task, notificationId);
            
            }else if (task.equals("BT"))
            {
            }

            //
            // Show the reminders due now.
            else if (task.equals("AT"))
            {
                // The shared lock keeps the CPU running for the worker thread until
                // releaseWakeLock is called below.
                ReminderService.acquireWakeLock(this.getApplicationContext());

                // Missing extras become -1, and no reminder time can match year -1, so such an
                // intent shows no notification and sends no SMS.
                thread = new ReminderThread(
                        getApplicationContext(),
                        intent.getIntExtra("ry", -1),
                        intent.getIntExtra("rm", -1),
                        intent.getIntExtra("rd", -1),
                        intent.getIntExtra("rh", -1),
                        intent.getIntExtra("rhm", -1));

                // Run the thread and wait up to five minutes for it to finish.
                thread.start();
                // The loop below checks the clock continuously until the worker ends or five
                // minutes (5 * 60000 = 300000 ms) have passed. After a timeout the worker keeps
                // running, but the wake lock is released.
                long s_time = System.currentTimeMillis();

                while(thread.isAlive())
                {
                    {
                        long now_time = System.currentTimeMillis();
                        if ( now_time - s_time >= (5 * 60000))
                        {
                            break;
                        }
                    }
                }
                // Released here rather than in the worker, so the lock covers the whole wait.
                ReminderService.releaseWakeLock(this.getApplicationContext());
             }
        }
    }//onHandleIntent

    public static void releaseWakeLock(Context context)
    {
        // Nulling the reference lets acquireWakeLock create a fresh lock next time; a lock that is
        // no longer held is left untouched.
        if ( wakeLock != null && wakeLock.isHeld() )
        {
            new WakeLockHelper().release(context, wakeLock);
            wakeLock = null;
        }
    }//releaseWakeLock


    /**
     * Function cancels the message and SMS reminders of the given appointment.
     */
    public static void cancelReminders(Context context, long rwId)
    {
        // For each enabled reminder type, builds again the PendingIntent that scheduleReminders
        // made: the same receiver, the AT action, the data URI and the request code from the
        // reminder minute. Unlike scheduling, there is no future-time check, so past reminder
        // times are cancelled too, which has no effect when no alarm is set.
        AlarmManager alarmMgr = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);

        ReservationDb db = new ReservationDb(context);
        ContentValues apmInfo = AppointmentDao.getAppointmentValues(rwId, context, db);
        // A missing appointment has nothing to cancel, so the database is closed before returning.
        if (apmInfo == null)
        {
            db.close();
            return;
        }

        Calendar rmdTime = Calendar.getInstance();

        //
        // Message Notification
        //
        Intent intent = new Intent(context, ReminderReceiver.class);

        //
        // Cancel message reminder
        if ( apmInfo.getAsInteger(context.getString(R.string.tc_reminder_mode)) > -1)
        {
            rmdTime.set(Calendar.SECOND, 0);
            rmdTime.set(apmInfo.getAsInteger(context.getString(R.string.tc_appointment_year)),
                        apmInfo.getAsInteger(context.getString(R.string.tc_appointment_month)),
                        apmInfo.getAsInteger(context.getString(R.string.tc_appointment_day)),
                        apmInfo.getAsInteger(context.getString(R.string.tc_appointment_hour)),
                        apmInfo.getAsInteger(context.getString(R.string.tc_appointment_minute)));
            long tm = ReminderTimeCalc.getReminderTime(apmInfo.getAsInteger(context.getString(R.string.tc_reminder_mode)),
                                                           rmdTime.getTimeInMillis());

            // The extras mirror scheduleReminders even though PendingIntent matching ignores them;
            // the action, data and request code are what must agree.
            rmdTime.setTimeInMillis(tm);
            intent.setAction("AT");
            intent.putExtra("id", rwId);
            intent.putExtra("ry", rmdTime.get(Calendar.YEAR));
            intent.putExtra("rm", rmdTime.get(Calendar.MONTH));
            intent.putExtra("rd", rmdTime.get(Calendar.DAY_OF_MONTH));
            intent.putExtra("rh", rmdTime.get(Calendar.HOUR_OF_DAY));
            intent.putExtra("rhm", rmdTime.get(Calendar.MINUTE));

            int dayOfYear = rmdTime.get(Calendar.DAY_OF_YEAR);
            // Must keep the same formula as scheduleReminders, otherwise the cancel will not find
            // the alarm.
            int timeInSec = (dayOfYear * 60 * 60) + (rmdTime.get(Calendar.HOUR_OF_DAY) * 60) + rmdTime.get(Calendar.MINUTE);
            Uri dta = Uri.parse("myalarms://" + timeInSec);
            intent.setData(dta);

            // getBroadcast with FLAG_UPDATE_CURRENT returns the matching PendingIntent or creates
            // one, and AlarmManager.cancel then removes any alarm set with it.
            PendingIntent recurringRmdIntent =
                    PendingIntent.getBroadcast(context, timeInSec, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // cancel
            alarmMgr.cancel(recurringRmdIntent);
        }

        //
        // Cancel SMS reminder
        if ( apmInfo.getAsInteger(context.getString(R.string.tc_sms_reminder_mode)) > -1)
        {
            rmdTime.set(Calendar.SECOND, 0);
            // Reset to the appointment start, because the message block left its reminder time in
            // rmdTime.
            rmdTime.set(apmInfo.getAsInteger(context.getString(R.string.tc_appointment_year)),
                    apmInfo.getAsInteger(context.getString(R.string.tc_appointment_month)),
                    apmInfo.getAsInteger(context.getString(R.string.tc_appointment_day)),
                    apmInfo.getAsInteger(context.getString(R.string.tc_appointment_hour)),
                    apmInfo.getAsInteger(context.getString(R.string.tc_appointment_minute)));
            long tm = ReminderTimeCalc.getReminderTime(apmInfo.getAsInteger(context.getString(R.string.tc_sms_reminder_mode)),
                                                           rmdTime.getTimeInMillis());

            rmdTime.setTimeInMillis(tm);
            intent.setAction("AT");
            intent.putExtra("id", rwId);
            intent.putExtra("ry", rmdTime.get(Calendar.YEAR));
            intent.putExtra("rm", rmdTime.get(Calendar.MONTH));
            intent.putExtra("rd", rmdTime.get(Calendar.DAY_OF_MONTH));
            intent.putExtra("rh", rmdTime.get(Calendar.HOUR_OF_DAY));
            intent.putExtra("rhm", rmdTime.get(Calendar.MINUTE));

            int dayOfYear = rmdTime.get(Calendar.DAY_OF_YEAR);
            // Same request-code and data formula as in scheduleReminders, applied to the SMS
            // reminder minute.
            int timeInSec = (dayOfYear * 60 * 60) + (rmdTime.get(Calendar.HOUR_OF_DAY) * 60) + rmdTime.get(Calendar.MINUTE);
            Uri dta = Uri.parse("myalarms://" + timeInSec);
            intent.setData(dta);

            PendingIntent recurringRmdIntent =
                    PendingIntent.getBroadcast(context, timeInSec, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // cancel
            alarmMgr.cancel(recurringRmdIntent);
        }

        db.close();
    }//cancelReminders


    /**
     * Cancels the two daily reminder alarms of the next day.
     */
    public static void cancelDailyReminders(Context context)
    {
        // Daily alarm times as hour, minute and second per index: index 0 is 00:00:16 and index 1
        // is 00:03:16, both on the next day.
        int[] hour_start_hs = new int[] {0, 0};
        int[] hour_start_ms = new int[] {0, 3};
        int[] hour_start_ss = new int[] {16, 16};

        // Each pass has its own try block, so a failure on one time still lets the other pass run.
        for (int idx = 0; idx < 2; idx++)
        {
            try
            {
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                calendar.set(Calendar.HOUR_OF_DAY, hour_start_hs[idx]);
                calendar.set(Calendar.MINUTE     , hour_start_ms[idx]);
                calendar.set(Calendar.SECOND     , hour_start_ss[idx]);
                // add rolls the month and year over, so 31 December becomes 1 January of the next
                // year.
                calendar.add(Calendar.DAY_OF_MONTH, 1);

                // No data URI is set and request code 0 is used; together with the AT action and
                // the receiver class, these decide which pending broadcast is matched, and the
                // extras below play no part in the match.
                Intent intent = new Intent(context, ReminderReceiver.class);
                intent.setAction("AT");
                intent.putExtra("ry", calendar.get(Calendar.YEAR));
                intent.putExtra("rm", calendar.get(Calendar.MONTH));
                intent.putExtra("rd", calendar.get(Calendar.DAY_OF_MONTH));
                intent.putExtra("rh", calendar.get(Calendar.HOUR_OF_DAY));
                intent.putExtra("rhm", calendar.get(Calendar.MINUTE));

                alarmManager.cancel(PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            } catch (Exception exc)
            {
                // Failures are only printed, and dispatchAction continues after this call returns.
                exc.printStackTrace();
            }
        }
    }//cancelDailyReminders
}//class ReminderService
