/*
 * Robolectric tests that start at the calendar screen, move through the settings, theme, group and
 * service screens by clicks, and then check what reached the config store, the database and shared
 * preferences. A typical step clicks a control, then calls next or nextAction. That call takes the
 * intent the caller started and records its request code in CODES. The test then builds the child
 * with launch and, once the child has finished, calls back to hand its result to the caller under
 * that recorded code. CODES and lastEdit are static, so they keep their entries across tests.
 * finishEdit depends on the intent that editService last stored in lastEdit.
 */
package gmin.app.reservations.servant.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static gmin.app.reservations.servant.free.TestSupport.choose;
import static gmin.app.reservations.servant.free.TestSupport.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.IdentityHashMap;
import java.util.Map;

/** Settings, themes, groups and services, each run from the app's start as a user would. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    // ---- jobs ----

    @Test
    public void settingsScreenSavesToConfigAndCalendarUsesThem() {
        // The controller is kept, not only the activity, so the calendar can be cycled through
        // stop and restart after settings return.
        ActivityController<CsAppMl23Activity> mainCtl = AppStarter.start();
        CsAppMl23Activity main = mainCtl.get();
        // The intent is kept because back needs the exact instance: CODES looks it up by identity.
        Intent open = openSettings(main);
        AppConfigActivity cfg = launch(AppConfigActivity.class, open);

        // Each call pairs a settings button with the option id to choose: slot size, default
        // duration, keep period and button label mode.
        choose(cfg, R.id.calTimeslot_btn, R.id.btn_calTimeslot_30min);
        choose(cfg, R.id.defaultRsvDur_btn, R.id.btn_rsvDur_45min);
        choose(cfg, R.id.deleteAfter_btn, R.id.btn_deleteAfter_1w);
        choose(cfg, R.id.rsvBtnLabelMode_btn, R.id.btn_rsvBtnText_name);
        // The minute wheel value 1 is stored as ":30", as the assertions "9:30" and "17:30" below
        // show.
        pickTime(cfg, R.id.from_btn, 9, 1);
        pickTime(cfg, R.id.to_btn, 17, 1);
        ((CheckBox) cfg.findViewById(R.id.chk_saturday)).setChecked(false);
        ((CheckBox) cfg.findViewById(R.id.chk_sunday)).setChecked(false);
        ((CheckBox) cfg.findViewById(R.id.chk_monday)).setChecked(true);
        ((CheckBox) cfg.findViewById(R.id.chk_collisions)).setChecked(false);
        ((CheckBox) cfg.findViewById(R.id.useSmsCall_cb)).setChecked(true);
        ((EditText) cfg.findViewById(R.id.sms_sign)).setText(" Dr. Who ");
        // The ringtone picker is a system screen, so no activity is built for it. Its result is
        // injected directly under the request code that nextAction recorded.
        cfg.findViewById(R.id.rmdAlert_btn).performClick();
        Intent ri = nextAction(cfg, RingtoneManager.ACTION_RINGTONE_PICKER);
        Uri tone = Settings.System.DEFAULT_NOTIFICATION_URI;
        shadowOf(cfg).internalCallDispatchActivityResult(null, CODES.get(ri), Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        // OK writes the held choices; idle lets any posted work finish before the stored values
        // are read.
        cfg.findViewById(R.id.ok_btn).performClick();
        idle();

        assertEquals(Activity.RESULT_OK, shadowOf(cfg).getResultCode());
        assertEquals("30", config(cfg, R.string.app_cfg_param_time_slot_size));
        assertEquals("45", config(cfg, R.string.appCfg_defaultRsvDur));
        assertEquals("WEEK", config(cfg, R.string.app_cfg_param_keep_days));
        // The label mode is stored as the decimal string of the resource integer, not as a name.
        assertEquals("" + cfg.getResources().getInteger(R.integer.OPT_LABEL_USE_NAME), config(cfg, R.string.app_cfg_param_use_as_label));
        assertEquals("9:30", config(cfg, R.string.app_cfg_param_show_from_hour));
        assertEquals("17:30", config(cfg, R.string.app_cfg_param_show_to_hour));
        // Days are numbered 1 for Monday through 7 for Sunday, matching the days array in the days
        // test. Unticking Saturday and Sunday leaves Monday to Friday.
        assertEquals("1,2,3,4,5", config(cfg, R.string.app_cfg_param_show_days));
        assertEquals("0", config(cfg, R.string.app_cfg_param_alertOnCollisions));
        assertEquals("Y", config(cfg, R.string.app_cfg_param_useGsm));
        // The signature was typed as " Dr. Who " and is stored with its outer spaces trimmed.
        assertEquals("Dr. Who", config(cfg, R.string.app_cfg_param_sms_sign));
        assertEquals(tone.toString(), config(cfg, R.string.appCfg_rmdToneUriStr));
        // back in the calendar: the hour column now runs in 30-minute steps
        back(main, open, cfg);
        // The calendar goes through a full stop and restart, as it would behind a full-screen
        // activity, so its hour column is rebuilt from the saved config.
        mainCtl.pause().stop().restart().start().resume();
        idle();
        ViewGroup hours = main.findViewById(R.id.hours);
        assertTrue(hours.getChildCount() > 2);
        String first = ((TextView) hours.getChildAt(0)).getText().toString();
        String second = ((TextView) hours.getChildAt(1)).getText().toString();
        // With 30-minute slots the first two hour labels alternate from ":00" to ":30". The
        // message shows both labels if the check fails.
        assertTrue(first + " / " + second, first.contains(":00") && second.contains(":30"));
    }

    @Test
    public void themeSwitchedInSettingsAppliesToEveryScreen() {
        // The theme index is read before the switch so the expected next index can be derived from
        // it.
        CsAppMl23Activity main = AppStarter.start().get();
        int before = UiHelper.getThemeIndex(main);
        Intent open = openSettings(main);
        AppConfigActivity cfg = launch(AppConfigActivity.class, open);
        cfg.findViewById(R.id.uiThemeSel_btn).performClick();
        // The theme button's work is delayed, so the looper is advanced 300 ms until the settings
        // screen finishes and starts itself again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        assertTrue(cfg.isFinishing());
        // Seven themes in a cycle: from index 6 the next is (6 + 1) % 7 = 0.
        int after = (before + 1) % 7;
        assertEquals(after, UiHelper.getThemeIndex(main));
        // The settings screen relaunched itself; next picks up that new start and checks that its
        // class is AppConfigActivity.
        AppConfigActivity cfg2 = launch(AppConfigActivity.class, next(cfg, AppConfigActivity.class));
        assertEquals(THEMES[after], themeOf(cfg2));
        assertEquals(cfg2.getString(THEME_NAMES[after]), ((Button) cfg2.findViewById(R.id.uiThemeSel_btn)).getText().toString());

        // the calendar sees the new theme on return and starts itself again in it
        back(main, open, cfg);
        // On receiving the settings result, the calendar finishes and starts a fresh copy of
        // itself so the new theme is applied.
        assertTrue(main.isFinishing());
        CsAppMl23Activity main2 = launch(CsAppMl23Activity.class, next(main, CsAppMl23Activity.class));
        assertEquals(THEMES[after], themeOf(main2));
        // dialog-like screens take the dialog variant of the same theme
        cfg2.findViewById(R.id.from_btn).performClick();
        // The time picker is dialog-like and takes the DIALOG_THEMES entry at the same index as
        // the full theme.
        TimePickerDlgAct picker = launch(TimePickerDlgAct.class, next(cfg2, TimePickerDlgAct.class));
        assertEquals(DIALOG_THEMES[after], themeOf(picker));
    }

    @Test
    public void groupsAreReorderedEnabledAndEditedFromTheSettings() throws Exception {
        CsAppMl23Activity main = AppStarter.start().get();
        AppConfigActivity cfg = launch(AppConfigActivity.class, openSettings(main));
        ReservationDb db = new ReservationDb(cfg);

        // reorder: the default group is moved to the top of the list
        cfg.findViewById(R.id.sort_groups_btn).performClick();
        Intent si = next(cfg, SetGrpListPositionAct.class);
        // The settings pass the group to reorder in the "id" extra; -1 would mean it was missing.
        long defaultId = si.getLongExtra("id", -1);
        SetGrpListPositionAct order = launch(SetGrpListPositionAct.class, si);
        ((SeekBar) order.findViewById(R.id.item_position_sb)).setProgress(0);
        idle();
        order.findViewById(R.id.ok_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(order).getResultCode());
        // After saving, the first summary row is the group that was moved.
        assertEquals(defaultId, ServantDb.loadServantSummaries(cfg, db).get(0).getRowId());

        // enable/disable: unticking the second group marks it unavailable at once
        cfg.findViewById(R.id.enable_groups_btn).performClick();
        ActivityController<ActGroupMenuItems> groupsCtl = Robolectric.buildActivity(ActGroupMenuItems.class, next(cfg, ActGroupMenuItems.class)).setup();
        ActGroupMenuItems groups = groupsCtl.get();
        idle();
        // Each row in cb_rows_ll holds its checkbox as child 0; row 1 belongs to the second group.
        RecipientCheckBox box = (RecipientCheckBox) ((ViewGroup) ((ViewGroup) groups.findViewById(R.id.cb_rows_ll)).getChildAt(1)).getChildAt(0);
        assertTrue(box.isChecked());
        box.performClick();
        // The click alone writes available = 0, with no OK button pressed.
        assertEquals(0, ServantDb.loadServant(box.getRecipientId(), cfg, db).getAsInteger(cfg.getString(R.string.tc_servant_available)).intValue());

        // edit one: its name button opens the group form
        ((ViewGroup) ((ViewGroup) groups.findViewById(R.id.text_rows_ll)).getChildAt(1)).getChildAt(1).performClick();
        Intent ei = next(groups, UpdateServantActivity.class);
        assertEquals(box.getRecipientId(), ei.getLongExtra("servant_id", -1));
        UpdateServantActivity edit = launch(UpdateServantActivity.class, ei);
        ((EditText) edit.findViewById(R.id.servant_name_et)).setText("Room B");
        edit.findViewById(R.id.ok_btn).performClick();
        // The caller's lifecycle is cycled according to the editor's manifest theme, so the group
        // list refreshes the way it would on a device.
        backAsThemed(groupsCtl, ei, edit);
        assertEquals("Room B", ServantDb.loadServant(box.getRecipientId(), cfg, db).getAsString(cfg.getString(R.string.tc_servant_name)));
        // each group is listed once
        ViewGroup rows = groups.findViewById(R.id.text_rows_ll);
        // One row per stored group: the refresh must not add the edited group a second time.
        assertEquals(ServantDb.loadServantSummaries(cfg, db).size(), rows.getChildCount());
        Button row = (Button) ((ViewGroup) rows.getChildAt(1)).getChildAt(1);
        // The label is surname and name run together, so only the ending is compared.
        assertTrue(row.getText().toString(), row.getText().toString().endsWith("Room B"));
        db.close();
    }

    @Test
    public void servicesArePickedOnTheAppointmentFormWithTotalsAndEditedInTheirList() {
        CsAppMl23Activity main = AppStarter.start().get();
        main.findViewById(R.id.main_add_round_btn).performClick();
        Intent fi = next(main, AddAppointmentActivity.class);
        AddAppointmentActivity form = launch(AddAppointmentActivity.class, fi);
        TestSupport.toFreeDay(form);
        form.findViewById(R.id.rsv_srvcs_btn).performClick();
        Intent si = next(form, ServiceSelectAct.class);
        // An empty "svi" extra means no service is selected on a new appointment.
        assertEquals("", si.getStringExtra("svi"));
        ServiceSelectAct list = launch(ServiceSelectAct.class, si);

        // create
        list.findViewById(R.id.add_btn).performClick();
        // A new service is opened in the editor with id -1.
        ServiceEditAct edit = editService(list, -1);
        ((EditText) edit.findViewById(R.id.item_name)).setText("Massage");
        choose(edit, R.id.duration_btn, R.id.btn_rsvDur_45min);
        ((EditText) edit.findViewById(R.id.price_et)).setText("12,5");
        finishEdit(list, edit, R.id.ok_btn);
        // edit
        serviceRow(list, "Standard visit").performClick();
        // -2 accepts any existing row id, since the seeded ids are not fixed here.
        edit = editService(list, -2);
        ((EditText) edit.findViewById(R.id.price_et)).setText("50");
        finishEdit(list, edit, R.id.ok_btn);
        // Child 2 of a service row shows its price.
        assertTrue(((TextView) ((ViewGroup) serviceRow(list, "Standard visit")).getChildAt(2)).getText().toString().contains("50"));
        // delete, after the confirmation
        serviceRow(list, "Short visit").performClick();
        edit = editService(list, -2);
        edit.findViewById(R.id.delete_btn).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        idle();
        // Button 0: the confirmation dialog's OK has already finished the editor, so only the
        // result is handed back.
        finishEdit(list, edit, 0);
        // serviceRow returns null once no row has that name.
        assertEquals(null, serviceRow(list, "Short visit"));

        // pick two: totals, then the selection goes back to the form and into the saved appointment
        serviceBox(list, "Consultation").performClick();
        serviceBox(list, "Massage").performClick();
        // Massage is 45 minutes, so a 75-minute total means Consultation counts 30 minutes.
        assertEquals(DateTimeFormats.formatDuration(list, 75), ((TextView) list.findViewById(R.id.sum_time_tv)).getText().toString());
        // 42.50 minus Massage's 12.50 leaves 30.00 EUR for Consultation.
        assertEquals("42.50 EUR", ((TextView) list.findViewById(R.id.sum_price_tv)).getText().toString());
        list.findViewById(R.id.ok_btn).performClick();
        String picked = shadowOf(list).getResultIntent().getStringExtra("svi");
        // The selection is "id:quantity" pairs joined by commas in list order, each quantity 1
        // here.
        assertEquals(serviceBox(list, "Consultation").getServiceId() + ":1," + serviceBox(list, "Massage").getServiceId() + ":1", picked);
        back(form, si, list);
        form.findViewById(R.id.ok_btn).performClick();
        // Saving the appointment is delayed, so the looper is advanced 50 ms before the result is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // Exactly one appointment row stores the picked string in its services column.
        assertEquals(1, countAppointmentsWithServices(form, picked));
    }

    // ---- rules, branches and error paths ----

    @Test
    public void cancelKeepsHeldChoicesOutButImmediateOnesAreWrittenAndShownAgain() {
        CsAppMl23Activity main = AppStarter.start().get();
        AppConfigActivity cfg = launch(AppConfigActivity.class, openSettings(main));
        // The slot size is read before the changes so the test can show that cancel leaves it as
        // it was.
        String slot = config(cfg, R.string.app_cfg_param_time_slot_size);
        // The units button shows the current unit; pressing it switches between "km" and "mi".
        String unit = ((Button) cfg.findViewById(R.id.units_btn_iv)).getText().toString();
        choose(cfg, R.id.calTimeslot_btn, R.id.btn_calTimeslot_60min);
        choose(cfg, R.id.alertPeriod_btn, R.id.per_30000ms);
        cfg.findViewById(R.id.units_btn_iv).performClick();
        // The password is typed with spaces around it; it is stored trimmed.
        TestSupport.enterText(cfg.findViewById(R.id.bcp_password_et), "  s3cret ");
        cfg.findViewById(R.id.cancel_btn).performClick();

        assertEquals(Activity.RESULT_CANCELED, shadowOf(cfg).getResultCode());
        // The slot size is held until OK, so cancelling keeps the old value.
        assertEquals(slot, config(cfg, R.string.app_cfg_param_time_slot_size));
        // The alert period, unit and backup password are written as soon as they change, so they
        // survive the cancel.
        assertEquals("30000", config(cfg, R.string.appCfg_alertPeriodMs));
        // After the toggle, miles are stored as "1" and kilometres as "0".
        assertEquals(unit.equals("km") ? "1" : "0", config(cfg, R.string.appCfg_distanceUnit));
        assertEquals("s3cret", cfg.getSharedPreferences(cfg.getPackageName(), 0).getString(cfg.getString(R.string.appBackupPass_shPrefName), null));
        // A fresh settings screen must show the values written immediately.
        AppConfigActivity again = launch(AppConfigActivity.class, new Intent(main, AppConfigActivity.class));
        assertEquals(cfg.getString(R.string.text_30secs), ((Button) again.findViewById(R.id.alertPeriod_btn)).getText().toString());
        assertEquals(unit.equals("km") ? "mi" : "km", ((Button) again.findViewById(R.id.units_btn_iv)).getText().toString());
        assertEquals("s3cret", ((TextView) again.findViewById(R.id.bcp_password_et)).getText().toString());
    }

    @Test
    public void savedDaysComeBackTickedAndOnlyCalendarGridChangesQueueAWebUpload() {
        CsAppMl23Activity main = AppStarter.start().get();
        AppConfigActivity cfg = launch(AppConfigActivity.class, openSettings(main));
        choose(cfg, R.id.rsvBtnLabelMode_btn, R.id.btn_rsvBtnText_grp);
        cfg.findViewById(R.id.ok_btn).performClick();
        // Changing only the label mode leaves the web-upload timestamp at its default of 0.
        assertEquals(0L, uploadMark(cfg));

        cfg = launch(AppConfigActivity.class, new Intent(main, AppConfigActivity.class));
        ((CheckBox) cfg.findViewById(R.id.chk_sunday)).setChecked(true);
        ((CheckBox) cfg.findViewById(R.id.chk_wednesday)).setChecked(false);
        cfg.findViewById(R.id.ok_btn).performClick();
        // A change to the shown days alters the calendar grid, so a positive timestamp is stored.
        assertTrue(uploadMark(cfg) > 0);

        AppConfigActivity again = launch(AppConfigActivity.class, new Intent(main, AppConfigActivity.class));
        java.util.List<String> saved = java.util.Arrays.asList(config(again, R.string.app_cfg_param_show_days).split(","));
        assertTrue(saved.contains("7") && !saved.contains("3"));
        // The ids are ordered Monday to Sunday, so index d - 1 holds day number d.
        int[] days = { R.id.chk_monday, R.id.chk_tuesday, R.id.chk_wednesday, R.id.chk_thursday, R.id.chk_friday, R.id.chk_saturday, R.id.chk_sunday };
        for (int d = 1; d <= 7; d++) {
            assertEquals("day " + d, saved.contains("" + d), ((CheckBox) again.findViewById(days[d - 1])).isChecked());
        }
    }

    @Test
    public void automaticSmsNeedsTheSmsCompanionApp() {
        CsAppMl23Activity main = AppStarter.start().get();
        AppConfigActivity cfg = launch(AppConfigActivity.class, openSettings(main));
        CheckBox onCreated = cfg.findViewById(R.id.sms_oncreated_cb);
        // Ticking automatic SMS without the companion app must be refused.
        onCreated.setChecked(true);
        // 150 ms lets the delayed check run, untick the box and show the dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertTrue(!onCreated.isChecked());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith(cfg.getString(R.string.text_SmsLibRequired)));
        // No wake lock is taken when the option is refused.
        assertEquals(null, ShadowPowerManager.getLatestWakeLock());
        // with the companion app: ReminderJobsTest.automaticSmsOnCreatedAndCancelledAppointments
    }

    @Test
    public void theSevenThemesComeInTurnAndWrapAround() {
        CsAppMl23Activity main = AppStarter.start().get();
        Activity cfg = launch(AppConfigActivity.class, openSettings(main));
        int first = UiHelper.getThemeIndex(cfg);
        java.util.Set<String> names = new java.util.HashSet<>();
        // Seven clicks visit each theme once. Each click restarts the settings screen, so cfg is
        // replaced with the new instance every time.
        for (int n = 1; n <= 7; n++) {
            names.add(((Button) cfg.findViewById(R.id.uiThemeSel_btn)).getText().toString());
            cfg.findViewById(R.id.uiThemeSel_btn).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            cfg = launch(AppConfigActivity.class, next(cfg, AppConfigActivity.class));
            assertEquals(THEMES[(first + n) % 7], themeOf(cfg));
        }
        // After seven steps the index has wrapped back to where it started.
        assertEquals(first, UiHelper.getThemeIndex(cfg));
        // Seven distinct button labels: each theme has its own name.
        assertEquals(7, names.size());
    }

    @Test
    public void aDisabledGroupIsNotOfferedAndTheChosenDefaultIsSaved() {
        CsAppMl23Activity main = AppStarter.start().get();
        AppConfigActivity cfg = launch(AppConfigActivity.class, openSettings(main));
        ReservationDb db = new ReservationDb(cfg);
        java.util.ArrayList<RowValues> all = ServantDb.loadServantSummaries(cfg, db);
        // The second group is disabled and the third becomes the new default.
        long off = all.get(1).getRowId(), chosen = all.get(2).getRowId();
        ContentValues unavailable = new ContentValues();
        unavailable.put(cfg.getString(R.string.tc_servant_available), 0);
        ServantDb.updateServant(off, unavailable, cfg, db);

        cfg.findViewById(R.id.group_select_btn).performClick();
        idle();
        ViewGroup offered = ShadowDialog.getLatestDialog().findViewById(R.id.items_list_ll);
        // The selection dialog lists every group except the disabled one.
        assertEquals(all.size() - 1, offered.getChildCount());
        Button pickIt = null;
        for (int i = 0; i < offered.getChildCount(); i++) {
            String t = ((Button) offered.getChildAt(i)).getText().toString();
            assertTrue(!t.equals(groupName(cfg, all.get(1))));
            if (t.equals(groupName(cfg, all.get(2)))) {
                pickIt = (Button) offered.getChildAt(i);
            }
        }
        // pickIt stays null if the chosen group was not offered, and the test then fails here.
        pickIt.performClick();
        idle();
        assertEquals(groupName(cfg, all.get(2)), ((Button) cfg.findViewById(R.id.group_select_btn)).getText().toString());
        cfg.findViewById(R.id.ok_btn).performClick();
        // The default group is saved only when OK is pressed, and read back by its id.
        assertEquals(chosen, ServantDb.loadDefaultServant(cfg, db).getAsLong(cfg.getString(R.string.tc_id)).longValue());
        db.close();
    }

    @Test
    public void reorderScreenWithoutAnIdTakesTheDefaultGroupAndResetRestoresTheFirstOrder() {
        CsAppMl23Activity main = AppStarter.start().get();
        ReservationDb db = new ReservationDb(main);
        java.util.ArrayList<RowValues> seeded = ServantDb.loadServantSummaries(main, db);
        long defaultId = ServantDb.loadDefaultServant(main, db).getAsLong(main.getString(R.string.tc_id));
        // Started without an "id" extra, the screen must still open on the default group.
        SetGrpListPositionAct order = launch(SetGrpListPositionAct.class, new Intent(main, SetGrpListPositionAct.class));
        assertTrue(!order.isFinishing());
        SeekBar bar = order.findViewById(R.id.item_position_sb);
        // The bar's starting progress is the default group's index in the seeded order.
        assertEquals(defaultId, seeded.get(bar.getProgress()).getRowId());
        bar.setProgress(0);
        idle();
        // Reset undoes the move to the top before OK saves.
        order.findViewById(R.id.reset_btn).performClick();
        idle();
        order.findViewById(R.id.ok_btn).performClick();
        java.util.ArrayList<RowValues> after = ServantDb.loadServantSummaries(main, db);
        // After reset and save, every group is back at its seeded position.
        for (int i = 0; i < seeded.size(); i++) {
            assertEquals(seeded.get(i).getRowId(), after.get(i).getRowId());
        }
        db.close();
    }

    /** The reorder screen still moves a group whose stored position is past the list or unset (-1). */
    @Test
    public void reorderScreenMovesAGroupWhoseStoredPositionIsUnusable() {
        CsAppMl23Activity main = AppStarter.start().get();
        ReservationDb db = new ReservationDb(main);
        java.util.ArrayList<RowValues> seeded = ServantDb.loadServantSummaries(main, db);
        long last = seeded.get(seeded.size() - 1).getRowId();
        ContentValues position = new ContentValues();
        // 15 lies past the end of the seeded list.
        position.put(main.getString(R.string.tc_grp_list_position), 15);
        ServantDb.updateServant(last, position, main, db);
        // The moved group must still reach the top despite its unusable stored position.
        assertEquals(last, moveToTop(main, db, last));

        // With -1 on every group, the order comes only from how loadServantSummaries sorts ties.
        position.put(main.getString(R.string.tc_grp_list_position), -1);
        for (RowValues r : seeded) {
            ServantDb.updateServant(r.getRowId(), position, main, db);
        }
        java.util.ArrayList<RowValues> unset = ServantDb.loadServantSummaries(main, db);
        // The last group in that order is the one moved, so a real move is checked.
        long bottom = unset.get(unset.size() - 1).getRowId();
        assertEquals(bottom, moveToTop(main, db, bottom));
        db.close();
    }

    @Test
    public void aServiceNeedsNameAndDurationAndADisabledOneCannotBePicked() {
        CsAppMl23Activity main = AppStarter.start().get();
        ReservationDb db = new ReservationDb(main);
        // -1 stays if no service is named "Consultation".
        long consultation = -1;
        for (RowValues r : ServiceQuery.queryRows(main, db)) {
            if ("Consultation".equals(r.getValues().getAsString(main.getString(R.string.tc_srvc_name)))) {
                consultation = r.getRowId();
            }
        }
        // The selection is passed in the same "id:quantity" form that the list returns.
        Intent si = new Intent(main, ServiceSelectAct.class).putExtra("svi", consultation + ":1");
        ServiceSelectAct list = launch(ServiceSelectAct.class, si);
        assertTrue(serviceBox(list, "Consultation").isChecked());

        list.findViewById(R.id.add_btn).performClick();
        ServiceEditAct edit = editService(list, -1);
        // Without a name, OK leaves the editor open.
        edit.findViewById(R.id.ok_btn).performClick();
        assertTrue("saved without a name", !edit.isFinishing());
        ((EditText) edit.findViewById(R.id.item_name)).setText("Nameless");
        edit.findViewById(R.id.ok_btn).performClick();
        // Without a duration, OK still leaves the editor open.
        assertTrue("saved without a duration", !edit.isFinishing());

        serviceRow(list, "Consultation").performClick();
        edit = editService(list, consultation);
        edit.findViewById(R.id.delete_btn).performClick();
        idle();
        // Cancel in the delete confirmation keeps the editor open and the service kept.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn).performClick();
        idle();
        assertTrue(!edit.isFinishing());
        ((CheckBox) edit.findViewById(R.id.isEnabled_cb)).setChecked(false);
        finishEdit(list, edit, R.id.ok_btn);
        assertTrue(!serviceBox(list, "Consultation").isChecked() && !serviceBox(list, "Consultation").isEnabled());
        list.findViewById(R.id.ok_btn).performClick();
        // The disabled service drops out of the selection, leaving it empty.
        assertEquals("", shadowOf(list).getResultIntent().getStringExtra("svi"));
        db.close();
    }

    // ---- helpers ----

    /** Opens the reorder screen on the group as the settings do, slides it to 3 and then to the top, saves; returns the first group. */
    private static long moveToTop(Activity a, ReservationDb db, long id) {
        SetGrpListPositionAct order = launch(SetGrpListPositionAct.class, new Intent(a, SetGrpListPositionAct.class).putExtra("id", id));
        SeekBar bar = order.findViewById(R.id.item_position_sb);
        // The bar first goes to 3 so that the later setProgress(0) is a real change and reaches
        // the screen's listener, even for a group already shown at 0.
        bar.setProgress(3);
        idle();
        bar.setProgress(0);
        idle();
        order.findViewById(R.id.ok_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(order).getResultCode());
        return ServantDb.loadServantSummaries(a, db).get(0).getRowId();
    }

    private static long uploadMark(Activity a) {
        // The web-upload timestamp in the app's shared preferences; 0 when it was never written.
        return a.getSharedPreferences(a.getPackageName(), 0).getLong(a.getString(R.string.shPref_lastGridDataUpdate4WebCal_ts), 0L);
    }

    /** A group's label as the screens show it: surname and name run together. */
    private static String groupName(Activity a, RowValues r) {
        return r.getValues().getAsString(a.getString(R.string.tc_servant_surname)) + r.getValues().getAsString(a.getString(R.string.tc_servant_name));
    }

    /**
     * The order matches UiHelper's theme index: entry i is the theme for index i.
     */
    private static final int[] THEMES = { R.style.Theme_CUSTOM_BLACK, R.style.Theme_CUSTOM_DARK_BLUE, R.style.Theme_CUSTOM_DARK_GREEN,
            R.style.Theme_CUSTOM_DARK_PURPLE, R.style.Theme_CUSTOM_LIGHT_BLUE, R.style.Theme_CUSTOM_LIGHT_BLUE2, R.style.Theme_CUSTOM_LIGHT_BLUE3 };
    /**
     * Dialog variants of THEMES, in the same order.
     */
    private static final int[] DIALOG_THEMES = { R.style.Theme_CUSTOM_BLACK_DLG, R.style.Theme_CUSTOM_DARK_BLUE_DLG, R.style.Theme_CUSTOM_DARK_GREEN_DLG,
            R.style.Theme_CUSTOM_DARK_PURPLE_DLG, R.style.Theme_CUSTOM_LIGHT_BLUE_DLG, R.style.Theme_CUSTOM_LIGHT_BLUE2_DLG, R.style.Theme_CUSTOM_LIGHT_BLUE3_DLG };
    /**
     * Theme names as the theme button shows them, in the same order as THEMES.
     */
    private static final int[] THEME_NAMES = { R.string.text_uiTheme0_name, R.string.text_uiTheme1_name, R.string.text_uiTheme2_name,
            R.string.text_uiTheme3_name, R.string.text_uiTheme4_name, R.string.text_uiTheme5_name, R.string.text_uiTheme6_name };

    private static int themeOf(Activity a) {
        // The theme id the activity was built with, read by reflection.
        return (Integer) ReflectionHelpers.callInstanceMethod(a, "getThemeResId");
    }

    /** The service editor the list started; id -2 means "any existing row". */
    private static ServiceEditAct editService(ServiceSelectAct list, long id) {
        idle();
        Intent i = next(list, ServiceEditAct.class);
        // -9 marks a missing "id" extra, since both -1 and -2 have their own meanings.
        long got = i.getLongExtra("id", -9);
        assertTrue("id " + got, id == -2 ? got > 0 : got == id);
        // Kept for finishEdit, which must hand the editor's result back under this intent's
        // request code.
        lastEdit = i;
        return launch(ServiceEditAct.class, i);
    }

    /**
     * Set by editService and read by finishEdit; static, so it outlives a single test.
     */
    private static Intent lastEdit;

    /**
     * button 0 means the editor has already finished; otherwise that button is clicked first.
     */
    private static void finishEdit(ServiceSelectAct list, ServiceEditAct edit, int button) {
        if (button != 0) {
            edit.findViewById(button).performClick();
        }
        back(list, lastEdit, edit);
    }

    /**
     * Matches the text of child 0 of each row; the first match wins, and null means no row has
     * that name.
     */
    private static View serviceRow(ServiceSelectAct list, String name) {
        ViewGroup rows = list.findViewById(R.id.text_rows_ll);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (name.equals(((TextView) ((ViewGroup) rows.getChildAt(i)).getChildAt(0)).getText().toString())) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Rows in qty_rows_ll line up by index with text_rows_ll, so the name row's index finds its
     * checkbox.
     */
    private static ServiceSelectAct.ServiceCheckBox serviceBox(ServiceSelectAct list, String name) {
        ViewGroup rows = list.findViewById(R.id.text_rows_ll);
        int i = rows.indexOfChild(serviceRow(list, name));
        return (ServiceSelectAct.ServiceCheckBox) ((ViewGroup) ((ViewGroup) list.findViewById(R.id.qty_rows_ll)).getChildAt(i)).getChildAt(0);
    }

    private static int countAppointmentsWithServices(Activity a, String services) {
        ReservationDb db = new ReservationDb(a);
        // The services column must equal the string exactly; the cursor and the database are both
        // closed afterwards.
        try (Cursor c = db.getReadableDatabase().query(a.getString(R.string.db_tbl_appointment), null,
                a.getString(R.string.tc_rsv_srvcs) + " = ?", new String[] { services }, null, null, null)) {
            return c.getCount();
        } finally {
            db.close();
        }
    }

    private static String config(Activity a, int key) {
        // The config key is the resource string's text, not its id.
        return SettingsStore.getConfigValue(a, a.getString(key));
    }

    /** The calendar's menu, entry "settings"; returns the intent the calendar started. */
    private static Intent openSettings(CsAppMl23Activity main) {
        // This calendar button opens the app menu as a dialog; its settings entry starts the
        // settings screen.
        main.findViewById(R.id.hour_btns_topSpare).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.app_opt_settings).performClick();
        idle();
        return next(main, AppConfigActivity.class);
    }

    /**
     * An IdentityHashMap is used because Intent does not override equals; back must be given the
     * very intent instance that next returned.
     */
    private static final Map<Intent, Integer> CODES = new IdentityHashMap<>();

    /** The screen the last action started (checked to be cls); its request code is kept for back(). */
    private static Intent next(Activity caller, Class<?> cls) {
        // Idle first so that starts posted by the click have happened.
        idle();
        // Taking the next started activity removes it from the shadow's queue, so each start can
        // be fetched once.
        ShadowActivity.IntentForResult r = shadowOf(caller).getNextStartedActivityForResult();
        assertNotNull("nothing started from " + caller.getClass().getSimpleName(), r);
        // Fails when the start went to a different screen than expected.
        assertEquals(cls.getName(), r.intent.getComponent().getClassName());
        CODES.put(r.intent, r.requestCode);
        return r.intent;
    }

    private static Intent nextAction(Activity caller, String action) {
        idle();
        ShadowActivity.IntentForResult r = shadowOf(caller).getNextStartedActivityForResult();
        // Matched by action, since a system screen such as the ringtone picker has no component of
        // this app.
        assertEquals(action, r.intent.getAction());
        CODES.put(r.intent, r.requestCode);
        return r.intent;
    }

    /** Hands a finished screen's result back to the screen that started it, as the system does. */
    private static void back(Activity caller, Intent started, Activity child) {
        // A result is handed back only after the child has finished, as on a device.
        assertTrue(child.getClass().getSimpleName() + " still open", child.isFinishing());
        // The child's result code and intent are delivered under the request code recorded when it
        // was started.
        shadowOf(caller).internalCallDispatchActivityResult(null, CODES.get(started), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    /** Returns as Android does for the child's manifest theme: a floating screen only paused its caller, a full one stopped it. */
    private static void backAsThemed(ActivityController<? extends Activity> caller, Intent started, Activity child) throws Exception {
        Resources.Theme theme = child.getResources().newTheme();
        // The theme from the child's manifest entry, not the activity's current theme, decides how
        // the caller returns.
        theme.applyStyle(child.getPackageManager().getActivityInfo(child.getComponentName(), 0).getThemeResource(), true);
        // windowIsFloating defaults to false when the theme does not set it.
        TypedArray floating = theme.obtainStyledAttributes(new int[] {android.R.attr.windowIsFloating});
        caller.pause();
        if (!floating.getBoolean(0, false)) {
            // A full-screen child stops its caller, so the caller also goes through stop and
            // restart before getting the result.
            caller.stop().restart();
        }
        floating.recycle();
        // The result arrives after pause, and stop if any, but before resume, in that order.
        back(caller.get(), started, child);
        caller.resume();
        idle();
    }

    private static <T extends Activity> T launch(Class<T> cls, Intent i) {
        // setup runs the activity through creation, start and resume, so its views exist on
        // return.
        T a = Robolectric.buildActivity(cls, i).setup().get();
        idle();
        return a;
    }

    /** Opens the time picker from a button, turns its wheels and hands the result back. */
    private static void pickTime(Activity a, int button, int hour, int minuteStep) {
        // Opens the picker from the given button; next checks that it is TimePickerDlgAct.
        a.findViewById(button).performClick();
        idle();
        Intent i = next(a, TimePickerDlgAct.class);
        TimePickerDlgAct picker = launch(TimePickerDlgAct.class, i);
        ((NumberPicker) picker.findViewById(R.id.hour_np)).setValue(hour);
        ((NumberPicker) picker.findViewById(R.id.minute_np)).setValue(minuteStep);
        picker.findViewById(R.id.ok_btn).performClick();
        // Delivers the chosen time to the screen that opened the picker.
        back(a, i, picker);
    }
}
