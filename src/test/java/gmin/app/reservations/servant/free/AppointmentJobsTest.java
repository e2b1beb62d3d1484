/*
 * Exercises appointment handling on the main calendar under Robolectric, each test starting from
 * AppStarter.start() on the seeded data and driving the screens by hand: the test takes each
 * started intent, builds the target activity from it and feeds its result back through the
 * TestSupport helpers. Stored rows are then read straight from the database and compared with what
 * the grid shows. The free-version limits are checked unpaid, and one test buys through the
 * billing test access, which the @After method undoes.
 */
package gmin.app.reservations.servant.free;

import static gmin.app.reservations.servant.free.CalendarJobsTest.db;
import static gmin.app.reservations.servant.free.CalendarJobsTest.dialog;
import static gmin.app.reservations.servant.free.CalendarJobsTest.described;
import static gmin.app.reservations.servant.free.CalendarJobsTest.insert;
import static gmin.app.reservations.servant.free.CalendarJobsTest.okCount;
import static gmin.app.reservations.servant.free.CalendarJobsTest.row;
import static gmin.app.reservations.servant.free.CalendarJobsTest.started;
import static gmin.app.reservations.servant.free.CalendarJobsTest.tap;
import static gmin.app.reservations.servant.free.CalendarJobsTest.text;
import static gmin.app.reservations.servant.free.CalendarJobsTest.today;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static gmin.app.reservations.servant.free.TestSupport.allowPermissions;
import static gmin.app.reservations.servant.free.TestSupport.idle;
import static gmin.app.reservations.servant.free.TestSupport.installPackage;
import static gmin.app.reservations.servant.free.TestSupport.pickDate;
import static gmin.app.reservations.servant.free.TestSupport.returnFromDialog;
import static gmin.app.reservations.servant.free.TestSupport.returnFromScreen;
import static gmin.app.reservations.servant.free.TestSupport.views;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import gmin.app.reservations.tiles.free.map.MapItemLocationAct;
import gmin.app.reservations.ts.free.shape.AppointmentButton;

import com.android.billingclient.api.PlayBillingTestAccess;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Appointment jobs from the main calendar: create (the "+" form and its pickers), the footer with the duration
 * clock, repeating series, edit and delete from the grid popup, and the popup's contact and map actions.
 */
@RunWith(RobolectricTestRunner.class)
public class AppointmentJobsTest {

    /**
     * A purchase recorded in one test would otherwise make the next start paid, and the
     * free-version checks here expect unpaid.
     */
    @After
    public void unpaidAgain() {
        PlayBillingTestAccess.reset();
    }

    @Test
    public void plusOpensTheFormWhoseSavedAppointmentShowsOnTheGrid() throws Exception {
        ActivityController<CsAppMl23Activity> c = AppStarter.start();
        CsAppMl23Activity main = c.get();
        // Set before saving because the form below picks a 15-minute reminder, and with battery
        // optimisation on, the save stops at a hint instead (see the next test).
        exemptFromBatteryOptimisation();
        tap(main.findViewById(R.id.main_add_round_btn));
        Intent req = started(main, AddAppointmentActivity.class);
        ActivityController<AddAppointmentActivity> fc = Robolectric.buildActivity(AddAppointmentActivity.class, req).setup();
        AddAppointmentActivity form = fc.get();
        pickFormDate(fc, today(3));
        pickFormTime(fc, 15, 30);
        tap(form.findViewById(R.id.rsv_duration_btn_ll));
        tap(dialog(), R.id.btn_rsvDur_1h);
        // Index 1 of the servant summaries, so the seed has to hold at least two; the one picked
        // is compared with the stored servant id below.
        long group = ServantDb.loadServantSummaries(main, db(main)).get(1).getRowId();
        tap(form.findViewById(R.id.customer_group_sel_btn));
        ContentValues g = ServantDb.loadServant(group, main, db(main));
        // The group button's label is surname and name run together with no separator, and
        // buttonWithText matches it exactly.
        tap(buttonWithText(dialog(), g.getAsString(s(main, R.string.tc_servant_surname)) + g.getAsString(s(main, R.string.tc_servant_name))));
        long customer = UserRepository.loadUserSummaries(main, db(main)).get(0).getRowId();
        tap(form.findViewById(R.id.add_cu_iv));
        Intent pick = started(form, CustomersActivity.class);
        // The form opens the customer list with ppm set to true and takes the chosen row id back
        // from the pid extra.
        assertTrue(pick.getBooleanExtra("ppm", false));
        returnFromScreen(fc, pick, Activity.RESULT_OK, new Intent().putExtra("pid", customer));
        tap(form.findViewById(R.id.rsv_rmdmins_btn_ll));
        tap(dialog(), R.id.rmd_15m);
        ((EditText) form.findViewById(R.id.title_edit)).setText("Dentist");
        ((EditText) form.findViewById(R.id.appt_note)).setText("bring the x-ray");
        save(form);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        returnFromScreen(c, req, Activity.RESULT_OK, null);

        List<RowValues> rows = AppointmentDao.getOkAppointmentsOfDayList(main, db(main), CalendarJobsTest.y(today(3)), CalendarJobsTest.m(today(3)), CalendarJobsTest.d(today(3)));
        assertEquals(1, rows.size());
        ContentValues v = row(main, rows.get(0).getRowId());
        // One string check of three fields: 15 and 30 from the time picker, 60 from the one-hour
        // duration button, giving 15:30/60; a minute of 0 would print as 0, not 00.
        assertEquals("15:30/60", v.getAsInteger(s(main, R.string.tc_appointment_hour)) + ":" + v.getAsInteger(s(main, R.string.tc_appointment_minute)) + "/" + v.getAsInteger(s(main, R.string.tc_appointment_duration)));
        assertEquals(group, (long) v.getAsLong(s(main, R.string.tc_appointment_servant_id)));
        assertTrue(AppointmentDao.parseIdList(v.getAsString(s(main, R.string.tc_rsv_persons_list))).contains(customer));
        assertEquals("bring the x-ray", v.getAsString(s(main, R.string.tc_appointment_note)));
        // The test treats -1 as no reminder, so any other mode shows that the 15-minute choice was
        // stored.
        assertTrue(v.getAsInteger(s(main, R.string.tc_reminder_mode)) != -1);
        // dayCont3 is the column of today plus three days, the date picked with today(3).
        View day = described(main.findViewById(R.id.days_container), "dayCont3");
        assertEquals("Dentist", text(views(day, AppointmentButton.class).get(0)));
        boolean bell = false;
        // The flag is ORed over every icon of the column, so one bell anywhere in that day passes.
        for (ImageView icon : views(day, ImageView.class)) bell |= shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.bell;
        assertTrue(bell);
    }

    @Test
    public void formKeepsOkOffWhileTheTimeCollidesAndSavesRemindersOnlyWithoutBatteryOptimisation() throws Exception {
        // No battery exemption is set in this test, so the first save meets the optimiser check.
        ActivityController<CsAppMl23Activity> c = AppStarter.start();
        CsAppMl23Activity main = c.get();
        tap(main.findViewById(R.id.main_add_round_btn));
        ActivityController<AddAppointmentActivity> fc = Robolectric.buildActivity(AddAppointmentActivity.class, started(main, AddAppointmentActivity.class)).setup();
        AddAppointmentActivity form = fc.get();
        // today 12:30-12:45 is taken by a seeded appointment (of another group: any group clashes)
        pickFormTime(fc, 12, 30);
        assertFalse(form.findViewById(R.id.ok_btn).isEnabled());
        assertEquals(main.getString(R.string.alert_reservations_colision), shadowOf(dialog()).getTitle().toString());
        dialog().dismiss();
        // back to back with it is free
        pickFormTime(fc, 12, 45);
        assertTrue(form.findViewById(R.id.ok_btn).isEnabled());
        tap(form.findViewById(R.id.rsv_rmdmins_btn_ll));
        tap(dialog(), R.id.rmd_15m);
        ((EditText) form.findViewById(R.id.title_edit)).setText("later");
        save(form);
        // a reminder needs battery optimisation off: the hint asks for it and nothing is stored
        assertFalse(form.isFinishing());
        Dialog hint = dialog();
        assertEquals(main.getString(R.string.text_batteryOptimiserOFFrequired), text(hint.findViewById(R.id.hint_tv_white)));
        tap(hint, R.id.ok_btn);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(form).getNextStartedActivity().getAction());
        // Eight is the seed's OK count for today; it is unchanged because the stopped save wrote
        // nothing.
        assertEquals(8, okCount(main, today(0)));
        exemptFromBatteryOptimisation();
        save(form);
        assertTrue(form.isFinishing());
        // Nine after the second save: no date was picked, so the form's date stays today and the
        // new row counts there.
        assertEquals(9, okCount(main, today(0)));
    }

    @Test
    public void tappedAppointmentShowsItsFooterWithTheRunningDurationClockAndTheFreeLimit() {
        ActivityController<CsAppMl23Activity> c = AppStarter.start();
        CsAppMl23Activity main = c.get();
        // dayApptBtn0 is the first block of today's column; the footer checks below pin its start
        // at 10:15 and its length at 30 minutes.
        AppointmentButton block = block(main, 0);
        long id = block.getAppointmentId();
        tap(block);
        assertEquals(View.VISIBLE, main.findViewById(R.id.listview_footerA).getVisibility());
        ContentValues v = row(main, id);
        long person = AppointmentDao.parseIdList(v.getAsString(s(main, R.string.tc_rsv_persons_list))).get(0);
        assertTrue(text(main.findViewById(R.id.fotter_cu_name)).contains(UserRepository.loadUser(person, main, db(main)).getAsString(s(main, R.string.tc_user_tel_no))));
        assertTrue(text(main.findViewById(R.id.fotter_hour_tv)).endsWith("10:15"));
        assertEquals(DateTimeFormats.formatDuration(main, 30), text(main.findViewById(R.id.fotter_dur_tv)));
        // Hidden because no clock has been started for this appointment yet.
        assertEquals(View.GONE, main.findViewById(R.id.rsv_rtc_duration_btn).getVisibility());
        // the clock is started in the appointment's form
        assertTrue(block.performLongClick());
        idle();
        tap(dialog(), R.id.hour_item_menu_edit);
        Intent req = started(main, AddAppointmentActivity.class);
        assertEquals(id, req.getLongExtra("appointment_db_id", -1));
        ActivityController<AddAppointmentActivity> fc = Robolectric.buildActivity(AddAppointmentActivity.class, req).setup();
        tap(fc.get().findViewById(R.id.rsv_rtc_duration_btn_ll));
        Dialog clock = dialog();
        tap(clock, R.id.startpause_btn);
        // Start/pause writes the start time into the row at once; the form is cancelled
        // afterwards, yet the value stays stored.
        assertTrue(row(main, id).getAsLong(s(main, R.string.tc_rsv_rtc_start_ts)) > 0);
        clock.dismiss();
        tap(fc.get().findViewById(R.id.cancel_btn));
        fc.pause().stop().destroy();
        returnFromScreen(c, req, Activity.RESULT_CANCELED, null);
        tap(blockOf(main, id));
        View clockText = main.findViewById(R.id.rsv_rtc_duration_btn);
        assertEquals(View.VISIBLE, clockText.getVisibility());
        // The first number counts whole minutes: 0 just after the start here, 6 once the start is
        // put six minutes back; the two digits after the colon are not pinned.
        assertTrue(text(clockText), text(clockText).matches(" 0 : \\d\\d"));
        // a clock running past five minutes is hidden in the free version
        ContentValues started = new ContentValues();
        // Six minutes is 360000 ms back, one minute past the free version's five-minute limit.
        started.put(s(main, R.string.tc_rsv_rtc_start_ts), System.currentTimeMillis() - 6 * 60 * 1000);
        AppointmentDao.updateAppointment(id, started, main, db(main));
        tap(main.findViewById(R.id.fotter_btn));
        tap(blockOf(main, id));
        assertEquals(main.getString(R.string.text_PurchaseRenewalRquiredEx), text(clockText));
        tap(main.findViewById(R.id.fotter_btn));
        // bought (the purchase screen records it), the clock shows its time again
        PlayBillingTestAccess.buy("adb.100", System.currentTimeMillis());
        // Nothing on the purchase screen is tapped; building it and letting it settle is enough
        // for the grid to treat the app as paid.
        ActivityController<PurchaseProdAct> shop = Robolectric.buildActivity(PurchaseProdAct.class).setup();
        CalendarJobsTest.settle();
        shop.pause().stop().destroy();
        tap(blockOf(main, id));
        assertTrue(text(clockText), text(clockText).matches(" 6 : \\d\\d"));
        tap(main.findViewById(R.id.fotter_btn));
    }

    @Test
    public void repeatEveryServiceDayWritesTheSeriesWithItsCollisionAlertAndEditsOneOrAllOfIt() throws Exception {
        ActivityController<CsAppMl23Activity> c = AppStarter.start();
        CsAppMl23Activity main = c.get();
        // serviceDay(3) is 3, or 4 when today plus three is a Sunday, so the series starts on a
        // shown day.
        int f = serviceDay(3);
        Calendar first = today(f), until = today(f + 6);
        // The clash runs from 16:00 to 16:30 on the service day after the first: a 16:00 series
        // overlaps it, and a 16:30 one starts where it ends.
        long clash = insert(main, today(serviceDay(f + 1)), 16, 0, 30, "clash", R.integer.APPOINTMENT_STATE_OK);
        tap(main.findViewById(R.id.main_add_round_btn));
        Intent req = started(main, AddAppointmentActivity.class);
        ActivityController<AddAppointmentActivity> fc = Robolectric.buildActivity(AddAppointmentActivity.class, req).setup();
        AddAppointmentActivity form = fc.get();
        pickFormDate(fc, first);
        pickFormTime(fc, 16, 0);
        tap(form.findViewById(R.id.repeat_select_btn_ll));
        tap(dialog(), R.id.btn_repeat_evry_day);
        tap(form.findViewById(R.id.repeat_to_btn_ll));
        Intent untilReq = started(form, DatePickerAct.class);
        returnFromDialog(fc, untilReq, pickDate(untilReq, until));
        // the series meets "clash" two days in: the alert names it and OK stays off
        assertFalse(form.findViewById(R.id.ok_btn).isEnabled());
        assertEquals(main.getString(R.string.alert_reservations_colision), shadowOf(dialog()).getTitle().toString());
        dialog().dismiss();
        // 16:30 is back to back with the clash, which enables OK; the hour stays 16, as the loop
        // below checks.
        pickFormTime(fc, 16, 30);
        ((EditText) form.findViewById(R.id.title_edit)).setText("Therapy");
        save(form);
        returnFromScreen(c, req, Activity.RESULT_OK, null);
        // one row per service day (show_days leaves Sunday out), all in one series
        List<ContentValues> series = seriesOf(main, blockTitled(main, "dayCont" + f, "Therapy").getAppointmentId());
        int sundays = 0;
        for (int k = f; k <= f + 6; k++) if (today(k).get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) sundays++;
        // Any seven consecutive days hold exactly one Sunday, so this expects 6 rows whatever the
        // start day is.
        assertEquals(7 - sundays, series.size());
        for (ContentValues r : series) {
            Calendar day = today(0);
            // Each stored year, month and day are set on a copy of today only to read the weekday;
            // the time fields are left alone.
            day.set(r.getAsInteger(s(main, R.string.tc_appointment_year)), r.getAsInteger(s(main, R.string.tc_appointment_month)), r.getAsInteger(s(main, R.string.tc_appointment_day)));
            assertTrue(day.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY);
            assertEquals(16, (int) r.getAsInteger(s(main, R.string.tc_appointment_hour)));
        }
        // one occurrence: only its row changes
        AppointmentButton second = blockTitled(main, "dayCont" + serviceDay(f + 1), "Therapy");
        // Scope single_only_btn with hour -1: only the title changes, and the time picker is not
        // opened.
        editFromPopup(c, second, R.id.single_only_btn, "Therapy, late", -1);
        assertEquals("Therapy, late", row(main, second.getAppointmentId()).getAsString(s(main, R.string.tc_appointment_title)));
        // The edited row keeps its series id, so the series still has all its rows, one fewer of
        // them titled Therapy.
        assertEquals(series.size() - 1, titled(seriesOf(main, second.getAppointmentId()), "Therapy"));
        // the whole series: every date moves to the new time
        editFromPopup(c, blockTitled(main, "dayCont" + f, "Therapy"), R.id.whole_seq_btn, "Therapy", 17);
        List<ContentValues> moved = seriesOf(main, blockTitled(main, "dayCont" + f, "Therapy").getAppointmentId());
        assertEquals(series.size(), moved.size());
        // Every row, the one renamed alone included, now has hour 17, which is clear of the 16:00
        // clash.
        for (ContentValues r : moved) assertEquals(17, (int) r.getAsInteger(s(main, R.string.tc_appointment_hour)));
        // The clash row, never overlapped at the saved times, is left as it was: one stored row.
        assertEquals(1, CalendarJobsTest.stored(main, clash));
    }

    @Test
    public void gridPopupEditsAndDeletesAnAppointmentAndAWholeSeries() {
        ActivityController<CsAppMl23Activity> c = AppStarter.start();
        CsAppMl23Activity main = c.get();
        exemptFromBatteryOptimisation();
        AppointmentButton block = block(main, 0);
        long id = block.getAppointmentId();
        // Scope 0 taps no series button, and editFromPopup then expects mode -1 in the form's
        // intent.
        editFromPopup(c, block, 0, "Renamed", -1);
        assertEquals("Renamed", row(main, id).getAsString(s(main, R.string.tc_appointment_title)));
        assertEquals("Renamed", text(blockOf(main, id)));
        assertTrue(blockOf(main, id).performLongClick());
        idle();
        tap(dialog(), R.id.hour_item_menu_delete);
        tap(dialog(), R.id.ok_btn);
        CalendarJobsTest.settle();
        assertEquals(0, CalendarJobsTest.stored(main, id));
        // Seven blocks remain in today's column; the collision test counts eight OK appointments
        // for today in the same seed.
        assertEquals(7, views(described(main.findViewById(R.id.days_container), "dayCont0"), AppointmentButton.class).size());
        // a weekly series starting in three days
        weeklySeries(main, today(3), today(24), 14, "Weekly");
        // Pausing and resuming reloads the grid, so the series written straight to the database
        // shows up.
        c.pause().resume();
        CalendarJobsTest.settle();
        AppointmentButton weekly = blockTitled(main, "dayCont3", "Weekly");
        // Weekly from today plus 3 to today plus 24 gives days 3, 10, 17 and 24: four rows.
        assertEquals(4, seriesOf(main, weekly.getAppointmentId()).size());
        long seq = row(main, weekly.getAppointmentId()).getAsLong(s(main, R.string.tc_appointment_seq_id));
        assertTrue(weekly.performLongClick());
        idle();
        tap(dialog(), R.id.hour_item_menu_delete);
        tap(dialog(), R.id.whole_seq_btn);
        tap(dialog(), R.id.ok_btn);
        CalendarJobsTest.settle();
        // The test takes an empty result from findNextAppointment for the series id as every
        // occurrence gone, not only the tapped one.
        assertEquals(0, WorkingHours.findNextAppointment(main, db(main), seq, true).size());
    }

    /** Calls, texts and mails from the same popup: MessageJobsTest. */
    @Test
    public void appointmentPopupShowsTheLocationOfItsFirstPerson() {
        ActivityController<CsAppMl23Activity> c = AppStarter.start();
        CsAppMl23Activity main = c.get();
        AppointmentButton block = block(main, 0);
        ContentValues v = row(main, block.getAppointmentId());
        ContentValues person = UserRepository.loadUser(AppointmentDao.parseIdList(v.getAsString(s(main, R.string.tc_rsv_persons_list))).get(0), main, db(main));
        // the appointment has no place of its own, so its first person's
        popup(block, R.id.hour_item_menu_gps);
        Intent map = started(main, MapItemLocationAct.class);
        // Coordinates are compared as doubles within 1e-9; a missing extra reads as 0 and fails
        // unless the person sits at 0.
        assertEquals(person.getAsDouble(s(main, R.string.tc_user_loc_lat)), map.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(person.getAsDouble(s(main, R.string.tc_user_loc_lng)), map.getDoubleExtra("lng", 0), 1e-9);
    }

    @Test
    public void whatsAppFromThePopupAsksForPermissionsThenNeedsThePurchaseAndPersonlessEntriesHide() {
        // Registers the messenger's package with the package manager before the start, so the app
        // finds it installed.
        installPackage("com.whatsapp");
        ActivityController<CsAppMl23Activity> c = AppStarter.start();
        CsAppMl23Activity main = c.get();
        AppointmentButton block = block(main, 0);
        popup(block, R.id.whatsapp_btn);
        tap(personRow(dialog()));
        // first the contacts-and-call permissions; granted, the popup opens again
        assertEquals(3893, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(main).getNextStartedActivity(); // the system's permission dialog
        assertTrue(allowPermissions(main));
        tap(dialog(), R.id.whatsapp_btn);
        tap(personRow(dialog()));
        tap(dialog(), R.id.msg_btn);
        // unpaid: a message instead of WhatsApp
        assertEquals(main.getString(R.string.text_PurchaseRenewalRquiredEx), text(dialog().findViewById(R.id.alert_text1)));
        // Null means no activity start followed the permission dialog, which was taken off the
        // queue above.
        assertNull(shadowOf(main).getNextStartedActivity());
        // an appointment without persons offers no contact entries
        insert(main, today(0), 16, 0, 30, "alone", R.integer.APPOINTMENT_STATE_OK);
        // Pause and resume reload the grid so the newly inserted block can be found.
        c.pause().resume();
        CalendarJobsTest.settle();
        assertTrue(blockTitled(main, "dayCont0", "alone").performLongClick());
        idle();
        Dialog menu = dialog();
        // The place entry is hidden too: with no person there is no first person's location to
        // fall back on.
        for (int id : new int[]{R.id.hour_item_menu_call_ll, R.id.hour_item_menu_send_sms_ll, R.id.hour_item_menu_send_email_ll, R.id.whatsapp_ll, R.id.hour_item_menu_gps_ll}) {
            assertEquals(View.GONE, menu.findViewById(id).getVisibility());
        }
    }

    // ---- helpers

    static String s(Context ctx, int res) {
        return ctx.getString(res);
    }

    /** The first day from today plus the given days on that is not a Sunday (the seeded show_days leave Sunday out). */
    static int serviceDay(int from) {
        // For example, when today plus 5 is a Sunday, serviceDay(5) is 6; one step is enough
        // because Sunday is the only day left out.
        return today(from).get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? from + 1 : from;
    }

    static void exemptFromBatteryOptimisation() {
        Context app = RuntimeEnvironment.getApplication();
        // Set on the application's PowerManager for this package, so it holds for every screen
        // built later in the same test.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
    }

    static void save(AddAppointmentActivity form) {
        tap(form.findViewById(R.id.ok_btn));
        // Advances the main looper's clock by 50 ms, so work the OK handler posts with a short
        // delay has run before the caller checks finishing or the stored rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    static void pickFormDate(ActivityController<AddAppointmentActivity> fc, Calendar date) {
        tap(fc.get().findViewById(R.id.date_btn));
        Intent req = started(fc.get(), DatePickerAct.class);
        returnFromDialog(fc, req, pickDate(req, date));
    }

    static void pickFormTime(ActivityController<AddAppointmentActivity> fc, int hour, int minute) {
        tap(fc.get().findViewById(R.id.time_btn));
        Intent req = started(fc.get(), TimePickerDlgAct.class);
        TimePickerDlgAct picker = Robolectric.buildActivity(TimePickerDlgAct.class, req).setup().get();
        // The minute picker holds slot indexes, not minutes: with step 15, minute 30 becomes 2; a
        // minute off the grid is cut down, so 40 also gives 2, which is 30. Without the mg extra
        // the step is 1 and the index equals the minute.
        int step = req.getIntExtra("mg", 1);
        ((NumberPicker) picker.findViewById(R.id.hour_np)).setValue(hour);
        ((NumberPicker) picker.findViewById(R.id.minute_np)).setValue(minute / step);
        tap(picker.findViewById(R.id.ok_btn));
        // The picker's own result intent goes back to the form, as if the dialog had closed with
        // OK.
        returnFromDialog(fc, req, shadowOf(picker).getResultIntent());
    }

    /** Long-presses a block, taps edit (and the series scope when asked), sets the title and maybe the hour, saves. */
    static void editFromPopup(ActivityController<CsAppMl23Activity> c, AppointmentButton block, int scope, String title, int hour) {
        CsAppMl23Activity main = c.get();
        popup(block, R.id.hour_item_menu_edit);
        // Scope is the view id of the series dialog's button; 0 means no such dialog is expected.
        if (scope != 0) tap(dialog(), scope);
        Intent req = started(main, AddAppointmentActivity.class);
        assertEquals(block.getAppointmentId(), req.getLongExtra("appointment_db_id", -1));
        // The form's mode extra carries that same button id, or -1 when no scope was tapped.
        assertEquals(scope == 0 ? -1 : scope, req.getIntExtra("mode", 0));
        ActivityController<AddAppointmentActivity> fc = Robolectric.buildActivity(AddAppointmentActivity.class, req).setup();
        ((EditText) fc.get().findViewById(R.id.title_edit)).setText(title);
        // A negative hour keeps the stored time; otherwise the minute is set to 0.
        if (hour >= 0) pickFormTime(fc, hour, 0);
        save(fc.get());
        assertEquals(Activity.RESULT_OK, shadowOf(fc.get()).getResultCode());
        // The form is taken down before RESULT_OK goes back to the main screen for the same
        // request intent.
        fc.pause().stop().destroy();
        returnFromScreen(c, req, Activity.RESULT_OK, null);
    }

    static void popup(AppointmentButton block, int entry) {
        assertTrue(block.performLongClick());
        // Runs the main looper so the popup dialog from the long press exists before it is tapped.
        idle();
        tap(dialog(), entry);
    }

    static View personRow(Dialog persons) {
        for (LinearLayout r : views(persons.findViewById(R.id.items_list_ll), LinearLayout.class)) {
            // The first row with a click listener is taken; rows without one are passed over.
            if (r.hasOnClickListeners()) return r;
        }
        throw new AssertionError("no person to choose");
    }

    static Button buttonWithText(Dialog d, String label) {
        // The label must match the whole button text; a partial match throws just like no match.
        for (Button b : views(d.getWindow().getDecorView(), Button.class)) if (label.equals(text(b))) return b;
        throw new AssertionError("no button " + label);
    }

    static AppointmentButton block(CsAppMl23Activity main, int index) {
        return (AppointmentButton) described(main.findViewById(R.id.days_container), "dayApptBtn" + index);
    }

    static AppointmentButton blockOf(CsAppMl23Activity main, long id) {
        // Searches every day column, so the appointment must be on screen; the first match is
        // returned.
        for (AppointmentButton b : views(main.findViewById(R.id.days_container), AppointmentButton.class)) if (b.getAppointmentId() == id) return b;
        throw new AssertionError("no block for " + id);
    }

    static AppointmentButton blockTitled(CsAppMl23Activity main, String dayDescription, String title) {
        // Only the named day column is searched, and the first block whose text equals the title
        // wins.
        for (AppointmentButton b : views(described(main.findViewById(R.id.days_container), dayDescription), AppointmentButton.class)) {
            if (title.equals(text(b))) return b;
        }
        throw new AssertionError("no block " + title + " on " + dayDescription);
    }

    /** Every stored row of the series the appointment belongs to. */
    static List<ContentValues> seriesOf(Context ctx, long id) {
        return seqRows(ctx, row(ctx, id).getAsLong(s(ctx, R.string.tc_appointment_seq_id)));
    }

    static List<ContentValues> seqRows(Context ctx, long seq) {
        List<ContentValues> out = new ArrayList<>();
        // Only _id is read here; each row is then loaded in full through row(), one lookup per id.
        android.database.Cursor cur = db(ctx).getReadableDatabase().query(s(ctx, R.string.db_tbl_appointment), new String[]{"_id"},
                s(ctx, R.string.tc_appointment_seq_id) + " = ?", new String[]{"" + seq}, null, null, null);
        while (cur.moveToNext()) out.add(row(ctx, cur.getLong(0)));
        cur.close();
        return out;
    }

    /** Writes a weekly series through the app's scheduler (the test's precondition); returns its series id. */
    static long weeklySeries(Activity a, Calendar first, Calendar until, int hour, String title) {
        // The helper inserts a complete row, whose values then serve as the template for the
        // series.
        long firstId = insert(a, first, hour, 0, 60, title, R.integer.APPOINTMENT_STATE_OK);
        ContentValues v = row(a, firstId);
        // Deleting the row before the scheduler runs keeps it from sitting under the series' first
        // date as an extra entry.
        AppointmentDao.deleteAppointment(firstId, a, db(a));
        v.put(s(a, R.string.tc_appointment_repeat_mode), a.getResources().getInteger(R.integer.REPEAT_BY_WEEK_CONST_ID));
        v.put(s(a, R.string.tc_appointment_seq_to_date), until.getTimeInMillis());
        AppointmentScheduler.checkAndInsertAppointment(a, db(a), v, a.getResources().getInteger(R.integer.DO_DB_ACTION));
        android.database.Cursor cur = db(a).getReadableDatabase().query(s(a, R.string.db_tbl_appointment), new String[]{s(a, R.string.tc_appointment_seq_id)},
                s(a, R.string.tc_appointment_title) + " = ?", new String[]{title}, null, null, null);
        // The series id is read from the first row with this title, so no other stored row may use
        // the title.
        assertTrue(cur.moveToFirst());
        long seq = cur.getLong(0);
        cur.close();
        return seq;
    }

    static int titled(List<ContentValues> rows, String title) {
        int n = 0;
        // Exact, case-sensitive match on the title; rows with another title or none are not
        // counted.
        for (ContentValues r : rows) if (title.equals(r.getAsString(s(RuntimeEnvironment.getApplication(), R.string.tc_appointment_title)))) n++;
        return n;
    }
}
