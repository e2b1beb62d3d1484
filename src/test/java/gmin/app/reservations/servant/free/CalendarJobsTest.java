/*
 * Robolectric tests that start the main calendar activity and drive it through taps, long presses
 * and returned activity results. Each test then checks what the screen shows or what the
 * appointment database holds. The static helpers below do the shared work. tap and putBackAt run
 * the main looper after each action so that dialogs and reloaded views appear before the next
 * assertion. started removes captured activity intents one at a time, so calls must follow the
 * order in which the activities were started. Database checks open a new ReservationDb for every
 * query, so each one reads what the activity has just written.
 */
package gmin.app.reservations.servant.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static gmin.app.reservations.servant.free.TestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import gmin.app.reservations.ts.free.shape.AppointmentButton;
import gmin.app.reservations.ts.free.shape.SlotButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The main calendar's jobs, each run from the program's start: the grid and its date navigation, the month
 * overview, a day header's actions and the housekeeping on leaving. The helpers are shared with AppointmentJobsTest.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarJobsTest {

    @Test
    public void gridShowsDaysHourSlotsAndGroupColoursAndCyclesSevenFourteenThirtyOneDays() {
        CsAppMl23Activity main = AppStarter.start().get();
        LinearLayout header = main.findViewById(R.id.days_header);
        LinearLayout hours = main.findViewById(R.id.hours);
        // One header SlotButton per shown day, so a fresh start shows a seven-day span that begins
        // today.
        assertEquals(7, views(header, SlotButton.class).size());
        assertFirstDay(main, today(0));
        // the configured hours 10:00..19:00 in 15-minute slots
        assertEquals("10:00", text(hours.getChildAt(0)));
        // 37 labels fit the 10:00 to 19:00 range: nine hours of four 15-minute steps give 36, and
        // the closing 19:00 adds one.
        assertEquals(37, hours.getChildCount());
        // every block of the seeded days has its group's colour
        List<AppointmentButton> blocks = views(main.findViewById(R.id.days_container), AppointmentButton.class);
        // Counts every AppointmentButton under days_container, across all seven shown day columns.
        assertEquals(24, blocks.size());
        for (AppointmentButton b : blocks) {
            // The block's servant row gives its const id, and the background drawable must have
            // been created from the icon resource that ServantDb maps that id to.
            int constId = ServantQueries.getServantValues(main, b.getServantId()).getAsInteger(main.getString(R.string.tc_servant_const_id));
            assertEquals(ServantDb.getServantIconRes(main, constId), shadowOf(b.getBackground()).getCreatedFromResId());
        }
        // an early appointment ten days ahead widens the hour column only where its day is shown
        insert(main, today(10), 7, 0, 30, "early", R.integer.APPOINTMENT_STATE_OK);
        // Each pass switches the span and then checks the first hour label. The appointment 10
        // days ahead at 7:00 lies inside the 14-day and 31-day spans, so their first label is
        // 7:00. Back at 7 days it is out of view again, and the column starts at 10:00.
        int[] cycle = {14, 31, 7};
        String[] firstHour = {DateTimeFormats.formatTimeOfDay(main, 7, 0), DateTimeFormats.formatTimeOfDay(main, 7, 0), "10:00"};
        for (int i = 0; i < cycle.length; i++) {
            // The spare button at the top of the hour column opens a dialog, and its monthView
            // option steps the number of shown days.
            tap(main.findViewById(R.id.hour_btns_topSpare));
            tap(dialog(), R.id.app_opt_monthView);
            settle();
            assertEquals(cycle[i], views(header, SlotButton.class).size());
            assertEquals(firstHour[i], text(hours.getChildAt(0)));
        }
    }

    /** In 12-hour mode midnight and noon are shown as 12, before and after noon. */
    @Test
    public void twelveHourTimesShowMidnightAndNoonAsTwelve() {
        Context ctx = RuntimeEnvironment.getApplication();
        Settings.System.putString(ctx.getContentResolver(), Settings.System.TIME_12_24, "12");
        // Hour 0 and hour 12 both print as 12. They differ only in the suffix, which is padded so
        // that both strings are seven characters long.
        assertEquals("12:05  ", DateTimeFormats.formatTimeOfDay(ctx, 0, 5));
        assertEquals("12:05 p", DateTimeFormats.formatTimeOfDay(ctx, 12, 5));
    }

    @Test
    public void dateArrowsAndDatePickerMoveTheDaysAndTheMonthOverviewOpensOnTheShownJanuary() {
        ActivityController<CsAppMl23Activity> c = AppStarter.start();
        CsAppMl23Activity main = c.get();
        // The right arrow moves forward by a full week (today plus 7), and the left arrow moves
        // back by the same amount.
        tap(main.findViewById(R.id.date_arr_right));
        settle();
        assertFirstDay(main, today(7));
        tap(main.findViewById(R.id.date_arr_left));
        settle();
        assertFirstDay(main, today(0));
        Calendar jan = today(0);
        // Sets 15 January of next year while keeping the noon time from today.
        jan.set(jan.get(Calendar.YEAR) + 1, Calendar.JANUARY, 15);
        showDay(c, jan);
        // the month overview opens on the month shown, January included
        assertTrue(main.findViewById(R.id.date_buttonH).performLongClick());
        // Robolectric only records the requested start, so the month activity is built by hand
        // from the captured intent.
        Intent mReq = started(main, MonthViewActivity.class);
        MonthViewActivity mv = Robolectric.buildActivity(MonthViewActivity.class, mReq).setup().get();
        assertEquals(DateTimeFormats.formatMonthAbbrev(jan) + " " + jan.get(Calendar.YEAR), text(mv.findViewById(R.id.date_buttonH)));
    }

    @Test
    public void monthOverviewMarksBusyDaysAndReturnsTheTappedDayToTheCalendar() {
        ActivityController<CsAppMl23Activity> c = AppStarter.start();
        CsAppMl23Activity main = c.get();
        assertTrue(main.findViewById(R.id.date_buttonH).performLongClick());
        Intent req = started(main, MonthViewActivity.class);
        // The "m" extra carries Calendar's 0-based month index.
        assertEquals(today(0).get(Calendar.MONTH), req.getIntExtra("m", -1));
        MonthViewActivity mv = Robolectric.buildActivity(MonthViewActivity.class, req).setup().get();
        DayCell busy = null, free = null;
        for (DayCell cell : views(mv.findViewById(R.id.month_days_table), DayCell.class)) {
            // Only clickable cells are candidates, so cells without a click listener are never
            // picked.
            if (!cell.hasOnClickListeners()) continue;
            // Today counts as the busy cell. Any other clickable cell except tomorrow and the day
            // after can be the free one, and the last such cell in view order wins.
            if (same(cell, today(0))) busy = cell;
            else if (!same(cell, today(1)) && !same(cell, today(2))) free = cell;
        }
        // Busy days are drawn in yellow and free days in light grey.
        assertEquals(0xFFFFFF00, busy.getCurrentTextColor());
        assertEquals(0xFFCCCCCC, free.getCurrentTextColor());
        tap(free);
        ShadowActivity s = shadowOf(mv);
        assertTrue(mv.isFinishing());
        // Tapping a day finishes the month activity, and its result carries a "to_time" of 12:00.
        assertEquals("12:00", s.getResultIntent().getStringExtra("to_time"));
        // Hands the month activity's result back to the calendar, which then shows the tapped day
        // first.
        returnFromDialog(c, req, s.getResultIntent());
        Calendar picked = today(0);
        // DayCell keeps its date in the public year, month and day fields, with month 0-based like
        // Calendar.
        picked.set(free.year, free.month, free.day);
        assertFirstDay(main, picked);
    }

    @Test
    public void dayHeaderMovesADaysAppointmentsToAPickedDateAndDeletesThem() {
        ActivityController<CsAppMl23Activity> c = AppStarter.start();
        CsAppMl23Activity main = c.get();
        // The eight OK appointments on today are the test's starting state.
        assertEquals(8, okCount(main, today(0)));
        Dialog menu = dayMenu(main, 0);
        tap(menu, R.id.move_all_btn);
        Intent req = started(main, DatePickerAct.class);
        // The picker request carries the id of the menu button that opened it in "svi", and the
        // calendar uses that id to tell a move from a copy.
        assertEquals(R.id.move_all_btn, req.getIntExtra("svi", -1));
        // After the move returns, the target day (today plus 20) holds all eight appointments and
        // becomes the first shown day.
        returnFromDialog(c, req, pickDate(req, today(20)));
        assertEquals(0, okCount(main, today(0)));
        assertEquals(8, okCount(main, today(20)));
        assertFirstDay(main, today(20));
        // The first day column, described as dayCont0, now shows the eight moved blocks.
        assertEquals(8, views(described(main.findViewById(R.id.days_container), "dayCont0"), AppointmentButton.class).size());
        tap(dayMenu(main, 0), R.id.delete_all_btn);
        // Delete-all asks for confirmation, and nothing is removed until its ok button is tapped.
        tap(dialog(), R.id.ok_btn);
        settle();
        assertEquals(0, okCount(main, today(20)));
        assertEquals(0, views(main.findViewById(R.id.days_container), AppointmentButton.class).size());
    }

    @Test
    public void dayHeaderCopiesADayAndSendsItsSmsThroughTheCompanionOrAsksForIt() {
        ActivityController<CsAppMl23Activity> c = AppStarter.start();
        CsAppMl23Activity main = c.get();
        // an empty day offers nothing
        Dialog empty = dayMenu(main, 4);
        for (int id : new int[]{R.id.move_all_btn, R.id.copy_all_btn, R.id.sms_all_btn, R.id.delete_all_btn}) {
            assertFalse(empty.findViewById(id).isEnabled());
        }
        empty.dismiss();
        tap(dayMenu(main, 1), R.id.copy_all_btn);
        Intent req = started(main, DatePickerAct.class);
        returnFromDialog(c, req, pickDate(req, today(21)));
        // A copy leaves the source day's eight appointments in place.
        assertEquals(8, okCount(main, today(1)));
        assertEquals(8, okCount(main, today(21)));
        // without the SMS companion app: the "lib required" dialog
        tap(dayMenu(main, 0), R.id.sms_all_btn);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(ask).getMessage().toString().startsWith(main.getString(R.string.text_SmsLibRequired)));
        ask.dismiss();
        // Without the companion service, only the alert appears and no service is started.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // with it: the edited text goes to every number of the day through its service
        shadowOf(main.getPackageManager()).addServiceIfNotPresent(new ComponentName("gmin.app.libsms", "gmin.app.libsms.CsLibSmsSrvc"));
        tap(dayMenu(main, 0), R.id.sms_all_btn);
        Dialog editor = dialog();
        ((EditText) editor.findViewById(R.id.msg_text_et)).setText("closed today");
        tap(editor, R.id.send_msg_btn);
        Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("RUN", sms.getAction());
        assertEquals("gmin.app.libsms.CsLibSmsSrvc", sms.getComponent().getClassName());
        ArrayList<String> numbers = sms.getStringArrayListExtra("tn");
        // The numbers extra "tn" must equal the day's contact numbers in the same order, and the
        // texts extra "ts" holds one copy of the entered message per entry.
        assertEquals(AppointmentDao.getContactsOfDay(main, db(main), y(today(21)), m(today(21)), d(today(21))).getNumbers(), numbers);
        assertFalse(numbers.isEmpty());
        for (String t : sms.getStringArrayListExtra("ts")) assertEquals("closed today", t);
    }

    @Test
    public void queueTakesAnAppointmentOffTheGridAndPutsItBackAtTheChosenFreeHour() {
        ActivityController<CsAppMl23Activity> c = AppStarter.start();
        CsAppMl23Activity main = c.get();
        LinearLayout queue = main.findViewById(R.id.cache_layout);
        View today = described(main.findViewById(R.id.days_container), "dayCont0");
        AppointmentButton block = (AppointmentButton) described(today, "dayApptBtn0");
        long id = block.getAppointmentId();
        // A long press on a block opens its item menu, and idle is needed before that dialog can
        // be fetched.
        assertTrue(block.performLongClick());
        idle();
        tap(dialog(), R.id.hour_item_menu_move2cache);
        settle();
        // Moving to the queue keeps the row and only changes its state to IN_CACHE.
        assertEquals(main.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE), (int) row(main, id).getAsInteger(main.getString(R.string.tc_appointment_state)));
        AppointmentButton queued = (AppointmentButton) described(queue, "cacheApptBtn0");
        assertEquals(id, queued.getAppointmentId());
        assertEquals(7, views(described(main.findViewById(R.id.days_container), "dayCont0"), AppointmentButton.class).size());
        // Tapping a queued item highlights it in yellow, and putBackAt takes the highlighted item.
        tap(queued);
        assertEquals(0xFFFFFF00, queued.getCurrentTextColor());
        // Slots start at 10:00 in 15-minute steps, so hourBtn20 is 10:00 plus 20 times 15 minutes,
        // which is 15:00.
        putBackAt(main, "hourBtn20", "15:00");
        ContentValues r = row(main, id);
        assertEquals(main.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK), (int) r.getAsInteger(main.getString(R.string.tc_appointment_state)));
        // dateTime prints raw integers, so a minute of 0 appears as "15:0".
        assertEquals(y(today(0)) + "-" + m(today(0)) + "-" + d(today(0)) + " 15:0", dateTime(main, r));
        assertEquals(0, queue.getChildCount());
        assertEquals(8, views(described(main.findViewById(R.id.days_container), "dayCont0"), AppointmentButton.class).size());
    }

    @Test
    public void aWholeSeriesQueuesAsOneItemAndReturnsFromTheChosenDayOnwardsJanuaryIncluded() {
        ActivityController<CsAppMl23Activity> c = AppStarter.start();
        CsAppMl23Activity main = c.get();
        int nextYear = y(today(0)) + 1;
        Calendar feb1 = today(0), feb28 = today(0), jan15 = today(0);
        feb1.set(nextYear, Calendar.FEBRUARY, 1);
        feb28.set(nextYear, Calendar.FEBRUARY, 28);
        jan15.set(nextYear, Calendar.JANUARY, 15);
        // A weekly series from 1 to 28 February at 14:00 gives 4 rows: 1, 8, 15 and 22 February.
        long seq = AppointmentJobsTest.weeklySeries(main, feb1, feb28, 14, "Series");
        assertEquals(4, AppointmentJobsTest.seqRows(main, seq).size());
        showDay(c, feb1);
        AppointmentButton block = AppointmentJobsTest.blockTitled(main, "dayCont0", "Series");
        assertTrue(block.performLongClick());
        idle();
        tap(dialog(), R.id.hour_item_menu_move2cache);
        // Choosing the whole series queues it as one item, and only one of the series' rows
        // remains.
        tap(dialog(), R.id.whole_seq_btn);
        settle();
        assertEquals(1, AppointmentJobsTest.seqRows(main, seq).size());
        assertEquals(1, ((LinearLayout) main.findViewById(R.id.cache_layout)).getChildCount());
        showDay(c, jan15);
        // the series would meet "clash" on 29 January: refused with the alert, it stays queued
        Calendar jan29 = today(0);
        jan29.set(nextYear, Calendar.JANUARY, 29);
        // A 30-minute appointment at 14:30 on 29 January overlaps the series' 14:00 occurrence
        // that day.
        long clash = insert(main, jan29, 14, 30, 30, "clash", R.integer.APPOINTMENT_STATE_OK);
        // hourBtn16 is 10:00 plus 16 times 15 minutes, which is 14:00.
        putBackAt(main, "hourBtn16", "14:00");
        assertEquals(main.getString(R.string.alert_reservations_colision), shadowOf(dialog()).getTitle().toString());
        dialog().dismiss();
        // The refused put-back leaves the series queued as one row.
        assertEquals(1, AppointmentJobsTest.seqRows(main, seq).size());
        assertEquals(1, ((LinearLayout) main.findViewById(R.id.cache_layout)).getChildCount());
        AppointmentDao.deleteAppointment(clash, main, db(main));
        putBackAt(main, "hourBtn16", "14:00");
        // weekly again from 15 January up to the series end: 15, 22, 29 Jan, 5, 12, 19, 26 Feb
        List<ContentValues> rows = AppointmentJobsTest.seqRows(main, seq);
        // The series is rebuilt weekly from the chosen day up to its end date, so it restarts in
        // January.
        assertEquals(7, rows.size());
        int january = 0;
        for (ContentValues r : rows) if (r.getAsInteger(main.getString(R.string.tc_appointment_month)) == Calendar.JANUARY) january++;
        assertEquals(3, january);
        // Only the 15 January occurrence falls in the first shown column.
        assertEquals(1, views(described(main.findViewById(R.id.days_container), "dayCont0"), AppointmentButton.class).size());
    }

    @Test
    public void leavingTheCalendarDeletesPastAppointmentsOnlyPerTheKeepDaysSetting() {
        ActivityController<CsAppMl23Activity> c = AppStarter.start();
        CsAppMl23Activity main = c.get();
        long old = insert(main, today(-10), 12, 0, 30, "old", R.integer.APPOINTMENT_STATE_OK);
        long recent = insert(main, today(-3), 12, 0, 30, "recent", R.integer.APPOINTMENT_STATE_OK);
        // The queued row is as old as "old" but has the IN_CACHE state.
        long queued = insert(main, today(-10), 13, 0, 30, "queued", R.integer.APPOINTMENT_STATE_IN_CACHE);
        // the default keeps everything
        leave(c);
        // With the default setting, all three rows survive leaving.
        assertEquals(3, stored(main, old, recent, queued));
        // keep a week: only the OK appointment older than a week goes
        SettingsStore.setConfigValue(main, main.getString(R.string.app_cfg_param_keep_days), "WEEK");
        // After the setting changes, a new activity is started and then left.
        ActivityController<CsAppMl23Activity> again = Robolectric.buildActivity(CsAppMl23Activity.class).setup();
        settle();
        leave(again);
        assertEquals(0, stored(main, old));
        assertEquals(2, stored(main, recent, queued));
        // Today's OK appointments are not in the past, so the cleanup keeps them.
        assertEquals(8, okCount(main, today(0)));
    }

    // ---- shared helpers (AppointmentJobsTest uses them too)

    static void settle() {
        AppStarter.settle();
    }

    static void tap(View v) {
        // performClick returns false when no click listener is set, which fails with the view in
        // the message. idle then runs the tasks the click posted.
        assertTrue("not clickable: " + v, v.performClick());
        idle();
    }

    static void tap(Dialog d, int id) {
        tap(d.findViewById(id));
    }

    static Dialog dialog() {
        // The latest dialog may already be dismissed, so callers only get one that is still
        // showing.
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        assertTrue(d.isShowing());
        return d;
    }

    static String text(View v) {
        // Throws ClassCastException for a view that is not a TextView.
        return ((TextView) v).getText().toString();
    }

    static View described(View root, String description) {
        // A null content description is compared as an empty string. The first match in the order
        // views returns wins, and a missing description fails the test.
        for (View v : views(root, View.class)) if (description.contentEquals(v.getContentDescription() == null ? "" : v.getContentDescription())) return v;
        throw new AssertionError("no view described " + description);
    }

    static Intent started(Activity from, Class<?> cls) {
        // Each call removes the next recorded start, so two calls in a row return two different
        // intents.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", i);
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    static Dialog dayMenu(CsAppMl23Activity main, int dayIndex) {
        // The header button's long press reports false even though it opens the day menu, and the
        // test holds it to that.
        assertFalse(described(main.findViewById(R.id.days_header), "weekDayBtn" + dayIndex).performLongClick());
        idle();
        return dialog();
    }

    static void assertFirstDay(CsAppMl23Activity main, Calendar day) {
        SlotButton first = (SlotButton) described(main.findViewById(R.id.days_header), "weekDayBtn0");
        // a header button keeps year, month and day in row, column and width
        assertEquals(y(day) + "-" + m(day) + "-" + d(day), first.row + "-" + first.column + "-" + first.width);
    }

    /** Long-presses a free hour slot and takes the highlighted (or first) queue item there. */
    static void putBackAt(CsAppMl23Activity main, String slotDescription, String label) {
        View slot = described(main.findViewById(R.id.hours), slotDescription);
        assertEquals(label, text(slot));
        // The return value is not checked. The slot's menu dialog is asserted through dialog
        // instead.
        slot.performLongClick();
        idle();
        tap(dialog(), R.id.hour_menu_put_from_cache);
        settle();
    }

    /** The date button's picker, to show the given day first. */
    static void showDay(ActivityController<CsAppMl23Activity> c, Calendar day) {
        // Tapping the date button opens DatePickerAct, and its picked date comes back through
        // returnFromDialog.
        tap(c.get().findViewById(R.id.date_buttonH));
        Intent req = started(c.get(), DatePickerAct.class);
        returnFromDialog(c, req, pickDate(req, day));
        assertFirstDay(c.get(), day);
    }

    static String dateTime(Context ctx, ContentValues r) {
        // Fields are joined without zero padding, so hour 9 and minute 5 give "9:5".
        return r.getAsInteger(ctx.getString(R.string.tc_appointment_year)) + "-" + r.getAsInteger(ctx.getString(R.string.tc_appointment_month)) + "-"
                + r.getAsInteger(ctx.getString(R.string.tc_appointment_day)) + " " + r.getAsInteger(ctx.getString(R.string.tc_appointment_hour)) + ":"
                + r.getAsInteger(ctx.getString(R.string.tc_appointment_minute));
    }

    static void leave(ActivityController<CsAppMl23Activity> c) {
        CsAppMl23Activity main = c.get();
        // The back key must finish the activity. The controller then takes it through pause, stop
        // and destroy, and the past-appointment cleanup checked by the keep-days test happens
        // along this path.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
        c.pause().stop().destroy();
    }

    static Calendar today(int plusDays) {
        // The clock is read on every call, and the hour is fixed at noon. add rolls the month and
        // year, so today(-10) on the 5th lands in the previous month.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 12);
        cal.add(Calendar.DAY_OF_MONTH, plusDays);
        return cal;
    }

    static int y(Calendar c) {
        return c.get(Calendar.YEAR);
    }

    static int m(Calendar c) {
        // 0-based, so January is 0.
        return c.get(Calendar.MONTH);
    }

    static int d(Calendar c) {
        return c.get(Calendar.DAY_OF_MONTH);
    }

    static boolean same(DayCell cell, Calendar c) {
        return cell.year == y(c) && cell.month == m(c) && cell.day == d(c);
    }

    static ReservationDb db(Context ctx) {
        // A new database helper is opened for each call, so every query sees the activity's latest
        // writes.
        return new ReservationDb(ctx);
    }

    static int okCount(Context ctx, Calendar day) {
        return AppointmentDao.getOkAppointmentsOfDayList(ctx, db(ctx), y(day), m(day), d(day)).size();
    }

    static int stored(Context ctx, long... ids) {
        int n = 0;
        // An id counts as stored only when the values read for it are not empty.
        for (long id : ids) if (AppointmentDao.getAppointmentValues(id, ctx, db(ctx)).size() > 0) n++;
        return n;
    }

    static ContentValues row(Context ctx, long id) {
        return AppointmentDao.getAppointmentValues(id, ctx, db(ctx));
    }

    /** Stores an appointment of the first group as the app stores it (the test's precondition). */
    static long insert(Activity a, Calendar day, int hour, int minute, int duration, String title, int stateRes) {
        ContentValues v = new ContentValues();
        v.put(a.getString(R.string.tc_appointment_year), y(day));
        v.put(a.getString(R.string.tc_appointment_month), m(day));
        v.put(a.getString(R.string.tc_appointment_day), d(day));
        v.put(a.getString(R.string.tc_appointment_hour), hour);
        v.put(a.getString(R.string.tc_appointment_minute), minute);
        v.put(a.getString(R.string.tc_appointment_duration), duration);
        // The servant id is the row id of the first summary ServantDb loads.
        v.put(a.getString(R.string.tc_appointment_servant_id), ServantDb.loadServantSummaries(a, db(a)).get(0).getRowId());
        v.put(a.getString(R.string.tc_appointment_title), title);
        v.put(a.getString(R.string.tc_appointment_note), "");
        // The state is resolved from the given integer resource, so callers pass a resource id
        // rather than a state value.
        v.put(a.getString(R.string.tc_appointment_state), a.getResources().getInteger(stateRes));
        // Returns the id that AppointmentDao gives the new row, which the tests use for later
        // lookups and deletes.
        return AppointmentDao.insertAppointment(v, a, db(a));
    }
}
