/*
 * Exercises reminder alarms, the reminder notification and its alert sound, the alert screen, SMS
 * reminders, automatic SMS and the reminder settings. Cases begin either with start(), which runs
 * the full app, or with initWithoutScreens(), which creates only the tables, and both go through
 * init(), which must run before any helper that reads app, db or alarms. Appointments are made
 * through the form with saveNew, pickDate, pickTime and ok, or written directly with update.
 * alarmFor matches scheduled alarms to a minute, and fireAlarmFor fires one. runStartedServices
 * runs ReminderService starts in place and parks every other started service in services, where
 * find, startedService and smsTexts take them out.
 */
package gmin.app.reservations.ts.free.rmd;

import static org.junit.Assert.*;
import static gmin.app.reservations.servant.free.TestSupport.choose;
import static gmin.app.reservations.servant.free.TestSupport.idle;
import static gmin.app.reservations.servant.free.TestSupport.installPackage;
import static gmin.app.reservations.servant.free.TestSupport.openSettings;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import gmin.app.reservations.servant.free.AddAppointmentActivity;
import gmin.app.reservations.servant.free.AppConfigActivity;
import gmin.app.reservations.servant.free.AppStarter;
import gmin.app.reservations.servant.free.AppointmentDao;
import gmin.app.reservations.servant.free.CsAppMl23Activity;
import gmin.app.reservations.servant.free.CsAppStartActivity;
import gmin.app.reservations.servant.free.DateTimeFormats;
import gmin.app.reservations.servant.free.R;
import gmin.app.reservations.servant.free.ReservationDb;
import gmin.app.reservations.servant.free.RowValues;
import gmin.app.reservations.servant.free.SettingsStore;
import gmin.app.reservations.servant.free.UiHelper;

/** Reminders, alarms and automatic SMS: each job from the app's start, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ReminderJobsTest {
    /**
     * This package is installed by installSmsApp and removed again in one case to close the last
     * SMS gate.
     */
    private static final String SMS_APP = "gmin.app.libsms";
    private static final long BEN = 2; // seed customer "Ben Jones", +42602602602

    /**
     * These three fields stay null until init() sets them; JUnit makes a new instance for each
     * case, so each case starts fresh.
     */
    private Application app;
    private ReservationDb db;
    private ShadowAlarmManager alarms;
    /** Services the app started that the test does not run itself (sound, SMS app, "BT"). */
    private final List<Intent> services = new ArrayList<>();


    @Test
    public void reminderAlarmFollowsTheAppointmentAndIsSetAgainAfterBoot() {
        CsAppMl23Activity main = start();
        Calendar when = inDays(3, 15, 0);
        // Person -1 adds nobody, and a 15:00 appointment with the 15-minute reminder should set an
        // alarm for 14:45.
        long id = saveNew(main, when, -1, R.id.rmd_15m, 0);
        assertTrue(alarmSetFor(minusMinutes(when, 15)));

        AddAppointmentActivity edit = open(id);
        Calendar later = inDays(3, 16, 0);
        pickTime(edit, later);
        ok(edit);
        // Moving the time to 16:00 must cancel the 14:45 alarm and set one for 15:45.
        assertFalse(alarmSetFor(minusMinutes(when, 15)));
        assertTrue(alarmSetFor(minusMinutes(later, 15)));

        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            alarmManager().cancel(a.operation); // a restart loses every alarm
        }
        // The boot broadcast only starts ReminderService, so its starts must be run before the
        // alarm can be checked.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        runStartedServices();
        assertTrue(alarmSetFor(minusMinutes(later, 15)));

        delete(open(id));
        // Deleting the appointment also cancels its alarm.
        assertFalse(alarmSetFor(minusMinutes(later, 15)));
    }


    @Test
    public void dueReminderIsShownOpensTheAppAndSoundsUntilDismissed() throws Exception {
        CsAppMl23Activity main = start();
        Calendar when = inDays(3, 15, 0);
        saveNew(main, when, BEN, R.id.rmd_15m, 0);
        fireAlarmFor(minusMinutes(when, 15));

        // The title holds the formatted date and time, two spaces and the person's full name.
        Notification reminder = notificationContaining(DateTimeFormats.formatDateTime(app, when) + "  Ben Jones");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Importance must be at least IMPORTANCE_DEFAULT.
        assertTrue("reminder channel must not be silenced",
                nm.getNotificationChannel(reminder.getChannelId()).getImportance() >= NotificationManager.IMPORTANCE_DEFAULT);
        reminder.contentIntent.send();
        idle();
        assertNotNull(startedActivity(CsAppStartActivity.class));

        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // A 3000 ms alert period lets the repeat be seen within the wait below.
        SettingsStore.setConfigValue(app, app.getString(R.string.appCfg_alertPeriodMs), "3000");
        // The sound service is built from the intent the reminder started, and startedService
        // removes that intent from services.
        AlarmAudioService sound = Robolectric.buildService(AlarmAudioService.class, startedService(AlarmAudioService.class.getName()))
                .create().startCommand(0, 1).get();
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // The alert runs on the service's own thread, so this waits in real time with waitFor
        // rather than idling the looper.
        waitFor(() -> shadowOf(vibrator).isVibrating(), 5000);
        assertEquals(350, shadowOf(vibrator).getMilliseconds());
        // Advancing the looper clock by one second lets the 350 ms vibration end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(shadowOf(vibrator).isVibrating());
        waitFor(() -> shadowOf(vibrator).isVibrating(), 8000); // the alert again, one period later

        reminder.deleteIntent.send(); // the user swipes the reminder away
        idle();
        // Dismissing clears the "alen" flag, which the alert thread depends on.
        assertFalse(alertOn());
        // The thread gets up to five seconds to end before the assertion that it is no longer
        // alive.
        sound.alertThread.join(5000);
        assertFalse(sound.alertThread.isAlive());
        assertEquals(AlarmAudioService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }


    @Test
    public void smsReminderGoesToTheSmsAppWithTheTemplateFilledIn() {
        installSmsApp();
        CsAppMl23Activity main = start();
        Calendar when = inDays(3, 15, 0);
        // With no app reminder and the one-hour SMS reminder, the alarm is due at 14:00.
        saveNew(main, when, BEN, 0, R.id.rmd_1h);
        fireAlarmFor(minusMinutes(when, 60));

        Intent sms = startedService("gmin.app.libsms.CsLibSmsSrvc");
        assertEquals("RUN", sms.getAction());
        // "tn" carries the recipients, here Ben's number.
        assertEquals(List.of("+42602602602"), sms.getSerializableExtra("tn"));
        String text = ((List<?>) sms.getSerializableExtra("ts")).get(0).toString();
        // The message is the reminder template with the date and time, the duration built from 15,
        // and the configured signature on its own line.
        assertEquals("Reminder: your appointment is on " + DateTimeFormats.formatDateTime(app, when) + " ("
                + DateTimeFormats.formatDuration(app, 15) + ").\n" + signature(), text);
        assertNull("an SMS-only reminder shows no alert", find(AlarmAudioService.class.getName()));
    }


    @Test
    public void alertScreenListsTheDueRemindersAndOpensTheirDay() {
        CsAppMl23Activity main = start();
        Calendar first = inDays(3, 15, 0);
        Calendar second = inDays(3, 15, 30);
        // Both appointments are on day 3, and this first one's reminder is due on day 2.
        saveNew(main, first, BEN, R.id.rmd_1d19, 0); // 19:00 the day before
        // A 30-minute reminder for 15:30 is due at 15:00 on day 3.
        saveNew(main, second, BEN, R.id.rmd_30m, 0);
        // The alarm at 19:00 on day 2 starts ReminderAlertAct with one due item.
        fireAlarmFor(inDays(2, 19, 0));
        Intent alert = startedActivity(ReminderAlertAct.class);
        assertNotNull(alert);
        ReminderAlertAct screen = Robolectric.buildActivity(ReminderAlertAct.class, alert).setup().get();
        ViewGroup rows = screen.findViewById(R.id.items_ll);
        assertEquals(1, rows.getChildCount());

        // Firing the second alarm while the screen is open must not start a new screen; the open
        // screen gains a row instead.
        fireAlarmFor(minusMinutes(second, 30)); // due while the screen is still open: added to it
        idle();
        assertNull(startedActivity(ReminderAlertAct.class));
        assertEquals(2, rows.getChildCount());
        ViewGroup row = (ViewGroup) rows.getChildAt(1);
        // Each row's first child shows the date and time and its second child the person's name.
        assertEquals(DateTimeFormats.formatDateTime(app, second), ((TextView) row.getChildAt(0)).getText().toString());
        assertEquals("Ben Jones", ((TextView) row.getChildAt(1)).getText().toString());

        // Clicking a row turns the alert off, closes the screen and starts the calendar.
        row.performClick();
        assertFalse(alertOn());
        assertTrue(screen.isFinishing());
        CsAppMl23Activity calendar = Robolectric.buildActivity(CsAppMl23Activity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        // Both appointments fall on day 3, so the calendar's date button ends with that date
        // whichever row was clicked.
        assertTrue(((Button) calendar.findViewById(R.id.date_buttonH)).getText().toString()
                .endsWith(DateTimeFormats.formatFullDate(app, first)));
    }


    @Test
    public void automaticSmsOnCreatedAndCancelledAppointments() {
        installSmsApp();
        CsAppMl23Activity main = start();
        AppConfigActivity settings = openSettings(main);
        // The clicks toggle the two automatic-SMS options, and OK saves and closes settings.
        settings.findViewById(R.id.sms_oncreated_cb).performClick();
        settings.findViewById(R.id.sms_oncancelled_cb).performClick();
        settings.findViewById(R.id.ok_btn).performClick();
        assertTrue(settings.isFinishing());

        Calendar when = inDays(3, 15, 0);
        // Neither a reminder nor an SMS reminder is chosen, so the only SMS expected is the
        // automatic confirmation.
        long id = saveNew(main, when, BEN, 0, 0);
        runStartedServices();
        // The confirmation greets the person by surname and names the date, time and duration.
        assertEquals("Hello Jones, your appointment on " + DateTimeFormats.formatDateTime(app, when) + " ("
                + DateTimeFormats.formatDuration(app, 15) + ") is confirmed.\n" + signature(), smsText());

        delete(open(id));
        runStartedServices();
        // The cancellation message has no duration.
        assertEquals("Hello Jones, your appointment on " + DateTimeFormats.formatDateTime(app, when)
                + " has been cancelled.\n" + signature(), smsText());
    }


    @Test
    public void reminderVolumeAndDefaultRemindersAreSetInTheSettings() {
        CsAppMl23Activity main = start();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The music volume is read before the sample plays, so it can be checked after the dialog
        // closes.
        int musicVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        AppConfigActivity settings = openSettings(main);

        settings.findViewById(R.id.rmdVol_btn).performClick();
        Dialog volume = ShadowDialog.getLatestDialog();
        SeekBar bar = volume.findViewById(R.id.vol_sb);
        bar.setProgress(9);
        // cancel() stands for back or a tap outside; the chosen level must still be saved.
        volume.cancel(); // back or a tap outside keeps the level
        idle();
        assertEquals("9", SettingsStore.getConfigValue(app, app.getString(R.string.appCfg_rmdVolume)));
        // The label is the integer percentage of the bar: with a maximum of 15, 9 * 100 / 15 gives
        // "60 %".
        assertEquals(9 * 100 / bar.getMax() + " %", ((Button) settings.findViewById(R.id.rmdVol_btn)).getText().toString());
        assertEquals("the sample restores the music volume", musicVolume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // The day-before-at-8:00 default is stored as "7", and the button icon switches to the 8
        // am clock.
        choose(settings, R.id.defaultRsvRmd_btn, R.id.rmd_1d8);
        assertEquals("7", SettingsStore.getConfigValue(app, app.getString(R.string.appCfg_defaultRsvRmd)));
        assertEquals(UiHelper.getResourceIdFromAttr(settings, R.attr.ic_clock2_8am_drawable),
                shadowOf(((ImageView) settings.findViewById(R.id.rsv_rmdmins_btn_ico)).getDrawable()).getCreatedFromResId());
        settings.findViewById(R.id.ok_btn).performClick();

        Calendar when = inDays(3, 15, 0);
        AddAppointmentActivity add = openNew(main);
        // The settings label is read after OK, because the activity still holds its views once it
        // finishes.
        String dayBefore8 = ((TextView) settings.findViewById(R.id.rsv_rmdmins_btn)).getText().toString();
        assertEquals(dayBefore8, ((TextView) add.findViewById(R.id.rsv_rmdmins_btn)).getText().toString());
        pickDate(add, when);
        pickTime(add, when);
        ok(add);
        // The new appointment keeps the default reminder, so its alarm is set for 8:00 on day 2.
        assertTrue(alarmSetFor(inDays(2, 8, 0))); // 8:00 the day before
    }

    // ---- rules, branches and error paths ----

    @Test
    public void onlyUpcomingRemindersAreSetAndSmsOnlyRemindersAreCancelled() {
        initWithoutScreens();
        // Seed appointment 9 is moved and given reminder modes directly, without the form.
        long id = 9; // a seed appointment
        Calendar when = inDays(3, 15, 0);
        // With reminder mode -1 and SMS mode 2, an alarm is still set 15 minutes before 15:00.
        update(id, when, -1, 2);
        ReminderService.scheduleReminders(app, id);
        assertTrue(alarmSetFor(minusMinutes(when, 15)));
        ReminderService.cancelReminders(app, id);
        assertFalse(alarmSetFor(minusMinutes(when, 15)));

        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.MINUTE, 10);
        // The appointment is 10 minutes away and mode 2 reminds 15 minutes before, so the reminder
        // time has already passed.
        update(id, soon, 2, 2); // reminders 15 minutes before: already past
        int before = alarms.getScheduledAlarms().size();
        ReminderService.scheduleReminders(app, id);
        // Passed reminders add no alarm, so the scheduled count stays the same.
        assertEquals(before, alarms.getScheduledAlarms().size());
    }

    @Test
    public void automaticSmsStopsAtEachGate() {
        initWithoutScreens();
        installSmsApp();
        long id = 9; // a seed appointment, given persons 2 and 3
        // update also sets the persons list to "2,3", so the cancellation SMS is expected for both
        // numbers.
        update(id, inDays(3, 15, 0), -1, -1);
        setConfig(R.string.appCfg_autoSmsOnRsvCancelled, "1");
        assertEquals(List.of("+42602602602", "+43603603603"), cancelSmsNumbers(id));

        // Each following step closes one gate and checks for null, then reopens it, so only one
        // gate blocks at a time.
        setUserTel(3, "12");
        assertEquals("a number under 4 characters is skipped", List.of("+42602602602"), cancelSmsNumbers(id));
        setConfig(R.string.appCfg_autoSmsOnRsvCancelled, "0");
        assertNull(cancelSmsNumbers(id));
        setConfig(R.string.appCfg_autoSmsOnRsvCancelled, "1");
        setConfig(R.string.app_cfg_param_useGsm, "N");
        assertNull(cancelSmsNumbers(id));
        setConfig(R.string.app_cfg_param_useGsm, "Y");
        // An appointment that began five minutes ago sends no cancellation SMS.
        Calendar past = Calendar.getInstance();
        past.add(Calendar.MINUTE, -5);
        update(id, past, -1, -1);
        assertNull(cancelSmsNumbers(id));
        update(id, inDays(3, 15, 0), -1, -1);
        shadowOf(app.getPackageManager()).removePackage(SMS_APP);
        assertNull(cancelSmsNumbers(id));
    }

    @Test
    public void dayCopySmsFillsTheLocation() {
        initWithoutScreens();
        installSmsApp();
        setConfig(R.string.appCfg_autoSmsOnRsvCreated, "1");
        // The template uses only the name and location placeholders, so the expected text is
        // short.
        setConfig(R.string.appCfg_msgAutoConfirmOnRsvCreatedTemplate, "{name}: {location}");
        long id = 9;
        ContentValues place = new ContentValues();
        place.put(app.getString(R.string.tc_rsv_loc_lat), 52.5);
        place.put(app.getString(R.string.tc_rsv_loc_lng), 13.4);
        // Only Ben is listed, so the copy sends one confirmation, addressed with "Jones".
        place.put(app.getString(R.string.tc_rsv_persons_list), "" + BEN);
        AppointmentDao.updateAppointment(id, place, app, db);
        Calendar from = dateOf(id);
        // The copy goes to the day four days ahead.
        Calendar to = inDays(4, 0, 0);
        AppointmentDao.copyAppointmentsToDate(app, db, from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH),
                to.get(Calendar.YEAR), to.get(Calendar.MONTH), to.get(Calendar.DAY_OF_MONTH));
        runStartedServices();
        List<String> texts = smsTexts();
        // The coordinates are formatted with the default locale's %.5f, the same way the app's
        // expected text would be, so the decimal separator matches either way.
        assertTrue(texts.toString(), texts.contains("Jones: GPS: " + String.format("%.5f", 52.5) + "  " + String.format("%.5f", 13.4)));
    }

    @Test
    public void smsReminderWithoutTheSmsAppAsksForItAndKeepsNoWakeLock() {
        initWithoutScreens();
        ReminderService.releaseWakeLock(app); // none left from an earlier test
        // The form is built without an intent, as a new appointment.
        AddAppointmentActivity add = Robolectric.buildActivity(AddAppointmentActivity.class).setup().get();
        // Without the SMS app installed, choosing an SMS reminder opens a dialog asking for the
        // SMS library.
        add.findViewById(R.id.rsv_sms_rmdmins_btn_ll).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith(app.getString(R.string.text_SmsLibRequired)));
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // Either no wake lock was ever made or the latest one has been released.
        assertTrue(lock == null || !lock.isHeld());
    }

    // ---- helpers ----

    private CsAppMl23Activity start() {
        CsAppMl23Activity main = AppStarter.start().get();
        // init() runs after the app start, so db is opened once the start has created the tables.
        init();
        return main;
    }

    /** The database as the start creates it, without the screens. */
    private void initWithoutScreens() {
        init();
        // Without the app start, the tables must be created here.
        new SettingsStore(app).createTablesIfMissing("");
    }

    private void init() {
        app = RuntimeEnvironment.getApplication();
        db = new ReservationDb(app);
        // reminders are saved only with battery optimisation off (AddAppointmentActivity asks for it)
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // alarms is a shadow of the real AlarmManager, so alarms the app schedules show up in it.
        alarms = shadowOf(alarmManager());
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    private static void waitFor(BooleanSupplier condition, long maxMs) throws InterruptedException {
        // The deadline is wall-clock time and the loop sleeps 25 ms per check, because the awaited
        // work runs on other threads.
        long end = System.currentTimeMillis() + maxMs;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(25);
        }
    }

    private static Calendar inDays(int days, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // Adding to DAY_OF_MONTH rolls into the next month when needed.
        c.add(Calendar.DAY_OF_MONTH, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        // Seconds and milliseconds are zeroed, so inDays(3, 15, 0) is exactly 15:00:00.000 three
        // days from now.
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private static Calendar minusMinutes(Calendar c, int minutes) {
        // Working on a clone leaves the caller's Calendar unchanged.
        Calendar r = (Calendar) c.clone();
        r.add(Calendar.MINUTE, -minutes);
        return r;
    }

    private void installSmsApp() {
        installPackage(SMS_APP);
        // The SMS service component is registered as well as the package, so the app finds a
        // service to start.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(new ComponentName(SMS_APP, "gmin.app.libsms.CsLibSmsSrvc"));
    }

    private AddAppointmentActivity openNew(CsAppMl23Activity main) {
        main.findViewById(R.id.main_add_round_btn).performClick();
        idle();
        // The form is built from the intent the calendar's add button started.
        return Robolectric.buildActivity(AddAppointmentActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** As the calendar opens a stored appointment. */
    private AddAppointmentActivity open(long id) {
        // Mode -1 with an id opens the stored appointment for editing.
        Intent edit = new Intent(app, AddAppointmentActivity.class).putExtra("appointment_db_id", id).putExtra("mode", -1);
        return Robolectric.buildActivity(AddAppointmentActivity.class, edit).setup().get();
    }

    /** A new appointment through the form; reminder buttons 0 keep the defaults. Returns its row id. */
    private long saveNew(CsAppMl23Activity main, Calendar when, long person, int reminder, int smsReminder) {
        AddAppointmentActivity add = openNew(main);
        pickDate(add, when);
        pickTime(add, when);
        // A negative person skips the person picker.
        if (person >= 0) {
            add.findViewById(R.id.add_cu_iv).performClick();
            // The picker's result returns the chosen person under "pid".
            shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("pid", person));
            idle();
        }
        if (reminder != 0) choose(add, R.id.rsv_rmdmins_btn_ll, reminder);
        if (smsReminder != 0) choose(add, R.id.rsv_sms_rmdmins_btn_ll, smsReminder);
        ok(add);
        // The saved row is found by its hour and minute on that day; if two appointments share a
        // time, the first listed row is returned.
        for (RowValues r : AppointmentDao.getAppointmentsOfDay(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH), app, db)) {
            if (r.getValues().getAsInteger(app.getString(R.string.tc_appointment_hour)) == when.get(Calendar.HOUR_OF_DAY)
                    && r.getValues().getAsInteger(app.getString(R.string.tc_appointment_minute)) == when.get(Calendar.MINUTE)) {
                return r.getRowId();
            }
        }
        throw new AssertionError("not saved");
    }

    private static void pickDate(AddAppointmentActivity add, Calendar when) {
        add.findViewById(R.id.date_btn).performClick();
        // "svi" names the button the date result belongs to.
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra("to_year", when.get(Calendar.YEAR)).putExtra("to_month", when.get(Calendar.MONTH))
                .putExtra("to_day", when.get(Calendar.DAY_OF_MONTH)).putExtra("svi", R.id.date_btn));
    }

    private static void pickTime(AddAppointmentActivity add, Calendar when) {
        add.findViewById(R.id.time_btn).performClick();
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra("h", when.get(Calendar.HOUR_OF_DAY)).putExtra("m", when.get(Calendar.MINUTE)).putExtra("svi", R.id.time_btn));
    }

    private static void ok(AddAppointmentActivity add) {
        add.findViewById(R.id.ok_btn).performClick();
        // The looper clock is advanced 100 ms so that the delayed work after saving runs before
        // the finish check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue("saved", add.isFinishing());
    }

    private static void delete(AddAppointmentActivity edit) {
        edit.findViewById(R.id.delete_btn).performClick();
        // Deleting asks for confirmation, and clicking that dialog's OK performs the delete.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        idle();
        assertTrue("deleted", edit.isFinishing());
    }

    private ShadowAlarmManager.ScheduledAlarm alarmFor(Calendar minute) {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            // Times are compared in whole minutes, so an alarm at 14:45:20 matches 14:45, and only
            // alarms aimed at ReminderReceiver count.
            if (a.getTriggerAtMs() / 60000 == minute.getTimeInMillis() / 60000
                    && ReminderReceiver.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) {
                return a;
            }
        }
        return null;
    }

    private boolean alarmSetFor(Calendar minute) {
        return alarmFor(minute) != null;
    }

    /** As the device fires the alarm: its broadcast reaches ReminderReceiver, which starts ReminderService. */
    private void fireAlarmFor(Calendar minute) {
        ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(minute);
        assertNotNull("alarm set", alarm);
        // Firing sends the alarm's broadcast, and the ReminderService starts it causes are then
        // run in place.
        alarms.fireAlarm(alarm);
        runStartedServices();
    }

    /** Runs the ReminderService starts as its worker thread would; keeps the other starts in services. */
    private void runStartedServices() {
        idle();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            // "BT" starts of ReminderService are kept in services rather than run.
            if (ReminderService.class.getName().equals(started.getComponent().getClassName()) && !"BT".equals(started.getAction())) {
                ServiceController<ReminderService> service = Robolectric.buildService(ReminderService.class, started).create();
                // onHandleIntent is called on the current thread, so its work is done before the
                // next queued start is read.
                service.get().onHandleIntent(started);
                service.destroy(); // an IntentService stops once its queue is empty
                idle();
            } else {
                services.add(started);
            }
        }
    }

    /** The app's next started activity of that class (earlier other ones are passed over), or null. */
    private Intent startedActivity(Class<?> cls) {
        Intent i;
        // Non-matching activity intents are consumed on the way, so a later call cannot see them.
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    private Intent find(String className) {
        // find only reads services; startedService and smsTexts are the ones that remove entries.
        for (Intent i : services) {
            if (i.getComponent() != null && className.equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    private Intent startedService(String className) {
        Intent i = find(className);
        assertNotNull(className + " started", i);
        // The intent is removed, so the next call for the same class finds the next start.
        services.remove(i);
        return i;
    }

    private List<String> smsTexts() {
        List<String> texts = new ArrayList<>();
        Intent sms;
        while ((sms = find("gmin.app.libsms.CsLibSmsSrvc")) != null) {
            services.remove(sms);
            // Every queued SMS start is drained, and each may carry several texts in its "ts"
            // list.
            for (Object t : (List<?>) sms.getSerializableExtra("ts")) texts.add(t.toString());
        }
        return texts;
    }

    private String smsText() {
        List<String> texts = smsTexts();
        // Exactly one SMS must have been queued.
        assertEquals(1, texts.size());
        return texts.get(0);
    }

    private Notification notificationContaining(String text) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // String.valueOf turns a missing title into "null", so a notification without a title
            // is skipped instead of throwing.
            if (String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)).contains(text)) return n;
        }
        throw new AssertionError("no notification with " + text);
    }

    private String signature() {
        return SettingsStore.getConfigValue(app, app.getString(R.string.app_cfg_param_sms_sign));
    }

    private boolean alertOn() {
        // "alen" is read from the preferences named after the package, and false means no alert is
        // on.
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getBoolean("alen", false);
    }

    private void setConfig(int key, String value) {
        SettingsStore.setConfigValue(app, app.getString(key), value);
    }

    private void update(long id, Calendar when, int reminder, int smsReminder) {
        ContentValues v = new ContentValues();
        v.put(app.getString(R.string.tc_appointment_year), when.get(Calendar.YEAR));
        v.put(app.getString(R.string.tc_appointment_month), when.get(Calendar.MONTH));
        v.put(app.getString(R.string.tc_appointment_day), when.get(Calendar.DAY_OF_MONTH));
        v.put(app.getString(R.string.tc_appointment_hour), when.get(Calendar.HOUR_OF_DAY));
        v.put(app.getString(R.string.tc_appointment_minute), when.get(Calendar.MINUTE));
        v.put(app.getString(R.string.tc_reminder_mode), reminder);
        v.put(app.getString(R.string.tc_sms_reminder_mode), smsReminder);
        // The persons list is always set to Ben and person 3.
        v.put(app.getString(R.string.tc_rsv_persons_list), BEN + ",3");
        AppointmentDao.updateAppointment(id, v, app, db);
    }

    private Calendar dateOf(long id) {
        ContentValues v = AppointmentDao.getAppointmentValues(id, app, db);
        Calendar c = Calendar.getInstance();
        // Only the year, month and day are set, so the time of day is left at the current time;
        // callers use only the date fields.
        c.set(v.getAsInteger(app.getString(R.string.tc_appointment_year)), v.getAsInteger(app.getString(R.string.tc_appointment_month)),
                v.getAsInteger(app.getString(R.string.tc_appointment_day)));
        return c;
    }

    private void setUserTel(long userId, String tel) {
        ContentValues v = new ContentValues();
        v.put(app.getString(R.string.tc_user_tel_no), tel);
        // The phone number is written straight into the user table row with that id, bypassing the
        // app's screens.
        db.getWritableDatabase().update(app.getString(R.string.db_tbl_user), v, app.getString(R.string.tc_id) + " = ?", new String[] {"" + userId});
    }

    /** The numbers of the "cancelled" SMS for the appointment, or null when none is handed to the SMS app. */
    private List<?> cancelSmsNumbers(long id) {
        ReservationSmsSender.sendSmsForReservation(id, 2, app, db);
        // This reads the next started service whatever its class, so it relies on nothing else
        // having been started since the previous read.
        Intent sms = shadowOf(app).getNextStartedService();
        return sms == null ? null : (List<?>) sms.getSerializableExtra("tn");
    }
}
