/*
 * Drives the app's messaging screens under Robolectric and checks the intents they start: the
 * group message screen, the template editor, an appointment's SMS, call and e-mail rows, the
 * form's participant SMS, the paid WhatsApp chat and the caller offer during a phone call. Each
 * test starts the app, clicks through views and dialogs, and then takes the next started activity
 * from the shadow, because Robolectric records started intents instead of opening them. Screens
 * that would open are built by hand from those intents, and their results are passed back with
 * receiveResult. The billing state lives in PlayBillingTestAccess, which is shared by all tests
 * and is reset after each one.
 */
package gmin.app.reservations.servant.free;

import static gmin.app.reservations.servant.free.CustomerJobsTest.*;
import static gmin.app.reservations.servant.free.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.PlayBillingTestAccess;

import gmin.app.reservations.ts.free.shape.AppointmentButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.Calendar;
import java.util.List;

/** Mass SMS, message templates, WhatsApp and the call receiver. */
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {

    /** Menu -> group message: the customers of the ticked groups get the text, all numbers in one SMS, at once. */
    @Test
    public void massSmsGoesToTheCustomersOfTheTickedGroups() {
        MassMessageActivity2 mass = openMassMessage();
        // The text starts as the simple template "Hello {name},\n\n{signature}" with the name left
        // empty and the signature filled, which gives "Hello ,\n\nAndroid Application".
        assertEquals("Hello ,\n\nAndroid Application", ((EditText) mass.findViewById(R.id.msg_text)).getText().toString());
        tickRow(mass, groupOf(mass, "Anna"));
        tickRow(mass, groupOf(mass, "Ben"));
        // Two ticked group rows give a count of 2, so each of these groups adds one customer here.
        assertEquals("2", ((TextView) mass.findViewById(R.id.msgsnum_tv)).getText().toString());
        type(mass, R.id.msg_text, "Closed on Friday.");
        long t0 = System.currentTimeMillis();
        mass.findViewById(R.id.send_btn).performClick();
        // Fails if the click took 5 seconds or more of wall time, so sending must not hold up the
        // calling thread before the SMS intent is started.
        assertTrue("the screen waits", System.currentTimeMillis() - t0 < 5000);
        Intent sms = shadowOf(mass).getNextStartedActivity();
        // Every recipient goes into a single smsto Uri, comma separated, so one compose screen
        // covers the whole group.
        assertEquals("smsto:+41601601601,+42602602602", sms.getDataString());
        assertEquals("Closed on Friday.", sms.getStringExtra("sms_body"));
    }

    /** Appointment modes, range ending today: today's appointments are listed and "all" collects each of their clients once; a ticked group gives the clients of its appointments in the range. */
    @Test
    public void appointmentModesCollectTheClientsWithinTheDateRangeOnce() {
        MassMessageActivity2 mass = openMassMessage();
        mass.findViewById(R.id.to_mode_btn).performClick();
        idle();
        // The mode dialog is read only after idle(), so the dialog that the click opened is the
        // latest one.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_grpmsg_mode_rsvdate).performClick();
        idle();
        // With no range picked, there are 24 rows, one for each seeded appointment; the search
        // test deletes one and then counts 23 in the table.
        assertEquals(24, ((ViewGroup) mass.findViewById(R.id.cb_rows_ll)).getChildCount());
        mass.findViewById(R.id.to_btn).performClick();
        Intent pick = shadowOf(mass).getNextStartedActivity();
        // The picker is built from the intent that to_btn started, and its result is fed back to
        // the mass screen by hand, because Robolectric does not route results between activities.
        DatePickerAct picker = Robolectric.buildActivity(DatePickerAct.class, pick).setup().get();
        picker.findViewById(R.id.go_today_btn).performClick();
        shadowOf(mass).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
        // With the range ending today, only 8 appointment rows remain.
        assertEquals(8, ((ViewGroup) mass.findViewById(R.id.cb_rows_ll)).getChildCount());
        ((CheckBox) mass.findViewById(R.id.all_cb)).setChecked(true);
        assertEquals("4", ((TextView) mass.findViewById(R.id.msgsnum_tv)).getText().toString()); // Grace, Ben, Clara, Frank
        mass.findViewById(R.id.send_btn).performClick();
        // There are eight appointments but four numbers, so a client who appears in several
        // appointments is added once, in first-seen order.
        assertEquals("smsto:+47607607607,+42602602602,+43603603603,+46606606606", shadowOf(mass).getNextStartedActivity().getDataString());

        mass.findViewById(R.id.to_mode_btn).performClick();
        idle();
        // Switches to group mode, whose rows are labelled text views in text_rows_ll instead of
        // recipient check boxes.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_grpmsg_mode_rsvgrp).performClick();
        idle();
        LinearLayout groups = mass.findViewById(R.id.text_rows_ll);
        for (int i = 0; i < groups.getChildCount(); i++)
            if (allText(groups.getChildAt(i)).equals("Room 4")) tickRow(mass, i); // Clara today; Frank and Grace later
        // Of this group's clients, only one has an appointment inside the range that ends today,
        // so the count is 1.
        assertEquals("1", ((TextView) mass.findViewById(R.id.msgsnum_tv)).getText().toString());
    }

    /** Send without recipients warns and sends nothing; on a device that cannot text it warns about that first. */
    @Test
    public void massSmsWarnsWithoutRecipientsAndWithoutSms() {
        MassMessageActivity2 mass = openMassMessage();
        mass.findViewById(R.id.send_btn).performClick();
        // With no row ticked, the first press shows the "set message and targets" warning.
        assertEquals(mass.getString(R.string.text_setMsgAndTargets), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        tickRow(mass, groupOf(mass, "Anna"));
        // SMS support is turned off only after a recipient is ticked, so the second press gets
        // past the recipient check and the warning comes from the device check.
        shadowOf(mass.getSystemService(TelephonyManager.class)).setIsSmsCapable(false);
        mass.findViewById(R.id.send_btn).performClick();
        assertEquals(mass.getString(R.string.text_noGsm_warn), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Neither press started an activity.
        assertNull(shadowOf(mass).getNextStartedActivity());
    }

    /** Send with ticked recipients but a message of only spaces warns and sends nothing. */
    @Test
    public void massSmsWithBlankTextWarnsAndSendsNothing() {
        MassMessageActivity2 mass = openMassMessage();
        tickRow(mass, groupOf(mass, "Anna"));
        assertEquals("1", ((TextView) mass.findViewById(R.id.msgsnum_tv)).getText().toString());
        // Three spaces count as no message: the same warning as having no recipients.
        type(mass, R.id.msg_text, "   ");
        mass.findViewById(R.id.send_btn).performClick();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no warning", warning);
        assertEquals(mass.getString(R.string.text_setMsgAndTargets), shadowOf(warning).getMessage().toString());
        assertNull(shadowOf(mass).getNextStartedActivity());
    }

    /** Settings -> simple template: the edited text with an inserted placeholder is saved, shown in the settings and used by a customer's SMS. */
    @Test
    public void editedSimpleTemplateIsSavedAndFillsTheCustomersSms() {
        installPhoneApps();
        CsAppMl23Activity main = AppStarter.start().get();
        AppConfigActivity settings = openFromMenu(main, R.id.app_opt_settings, AppConfigActivity.class);
        settings.findViewById(R.id.msg_simple_pattern_btn).performClick();
        Intent editIntent = shadowOf(settings).getNextStartedActivity();
        // The extra md=0 tells the editor to load the simple template.
        assertEquals(0, editIntent.getIntExtra("md", -1));
        EditMessageTemplatesAct edit = Robolectric.buildActivity(EditMessageTemplatesAct.class, editIntent).setup().get();
        EditText template = edit.findViewById(R.id.comment_et);
        assertEquals("Hello {name},\n\n{signature}", template.getText().toString());
        template.setText("Hi ");
        // Puts the cursor after "Hi ", so the placeholder button inserts there; append then adds
        // the rest, giving "Hi {first_name}, see you. {signature}".
        template.setSelection(3);
        clickButtonWithText(edit.findViewById(R.id.items_ll), "{first_name}");
        template.append(", see you. {signature}");
        edit.findViewById(R.id.ok_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // Reads the stored value straight from SettingsStore, not from a screen, to prove the OK
        // button saved it.
        assertEquals("Hi {first_name}, see you. {signature}", SettingsStore.getConfigValue(main, main.getString(R.string.appCfg_msgSimpleTemplate)));
        // Passes RESULT_OK back to the settings screen so that it reloads the button label from
        // storage.
        shadowOf(settings).receiveResult(editIntent, Activity.RESULT_OK, null);
        assertEquals("Hi {first_name}, see you. {signature}", ((TextView) settings.findViewById(R.id.msg_simple_pattern_btn)).getText().toString());

        CustomersActivity list = openCustomers(main);
        // The SMS of customer row 1 is built from the saved template: {first_name} becomes the
        // customer's first name and {signature} becomes the app name.
        Intent sms = menuAction(list, list.findViewById(R.id.customerRows_layout), 1, R.id.sms_btn);
        assertEquals("Hi Ben, see you. Android Application", sms.getStringExtra("sms_body"));
    }

    /** An appointment's menu (long press in the calendar) -> SMS: the ticked participants get the extended template, filled in. */
    @Test
    public void appointmentParticipantsGetTheFilledTextBySms() {
        installPhoneApps();
        CsAppMl23Activity main = AppStarter.start().get();
        AppointmentButton appointment = firstAppointment(main.findViewById(R.id.days_container));
        ReservationDb db = new ReservationDb(main);
        // The participant ids are read from the database so the expected numbers and names do not
        // depend on the dialog under test.
        ContentValues rsv = AppointmentDao.getAppointmentValues(appointment.getAppointmentId(), main, db);
        List<Long> persons = AppointmentDao.parseIdList(rsv.getAsString(main.getString(R.string.tc_rsv_persons_list)));
        appointment.performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.hour_item_menu_send_sms).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        LinearLayout rows = dialog.findViewById(R.id.items_list_ll);
        // OK stays disabled until at least one participant is ticked.
        assertFalse(dialog.findViewById(R.id.ok_btn).isEnabled());
        // The check box in row 1 is the "all" box; ticking it selects every participant.
        CheckBox all = (CheckBox) ((ViewGroup) rows.getChildAt(1)).getChildAt(0);
        all.setChecked(true);
        dialog.findViewById(R.id.ok_btn).performClick();
        idle();
        Intent sms = shadowOf(main).getNextStartedActivity();
        // Expected values, built in participant-list order: numbers joined with "," and display
        // names (style 2) joined with ", ".
        StringBuilder numbers = new StringBuilder(), names = new StringBuilder();
        for (long p : persons) {
            numbers.append(numbers.length() == 0 ? "" : ",").append(UserRepository.loadUser(p, main, db).getAsString(main.getString(R.string.tc_user_tel_no)));
            names.append(names.length() == 0 ? "" : ", ").append(UserRepository.getDisplayName(main, db, p, 2));
        }
        // More than one participant is required, so both separators are actually exercised.
        assertTrue(persons.size() > 1);
        assertEquals("smsto:" + numbers, sms.getDataString());
        String text = sms.getStringExtra("sms_body");
        assertTrue(text, text.startsWith("Hello " + names + ", your appointment: "));
        assertTrue(text, text.contains(DateTimeFormats.formatDuration(main, rsv.getAsInteger(main.getString(R.string.tc_appointment_duration)))));
        assertTrue(text, text.endsWith("\nAndroid Application"));
        // No "{" is left, so every placeholder in the extended template was replaced.
        assertFalse(text, text.contains("{"));
        db.close();
    }

    /** The same menu's call row lists the participants to dial; its e-mail row mails the ticked ones the filled template. */
    @Test
    public void appointmentParticipantsAreDialledAndMailed() {
        installPhoneApps();
        CsAppMl23Activity main = AppStarter.start().get();
        AppointmentButton appointment = firstAppointment(main.findViewById(R.id.days_container));
        appointment.performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.hour_item_menu_call).performClick();
        idle();
        LinearLayout rows = ShadowDialog.getLatestDialog().findViewById(R.id.items_list_ll);
        // Row 1 of the call list is the first participant; tapping it starts a tel: intent with
        // that participant's number.
        assertEquals("Grace Taylor", allText(rows.getChildAt(1)).trim());
        rows.getChildAt(1).performClick();
        idle();
        assertEquals("tel:+47607607607", shadowOf(main).getNextStartedActivity().getDataString());

        // The menu is opened again for the e-mail row, because the call row's dialog has closed.
        appointment.performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.hour_item_menu_send_email).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        rows = dialog.findViewById(R.id.items_list_ll);
        ((CheckBox) ((ViewGroup) rows.getChildAt(5)).getChildAt(0)).setChecked(true); // Ben Jones
        dialog.findViewById(R.id.ok_btn).performClick();
        idle();
        // The started intent is a chooser; the mail intent itself is carried in EXTRA_INTENT.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"ema@ema2.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Hello Jones, your appointment: "));

        // A third pass ticks two rows to check that several ticked participants become several
        // addresses.
        appointment.performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.hour_item_menu_send_email).performClick();
        idle();
        dialog = ShadowDialog.getLatestDialog();
        rows = dialog.findViewById(R.id.items_list_ll);
        ((CheckBox) ((ViewGroup) rows.getChildAt(3)).getChildAt(0)).setChecked(true); // Grace Taylor
        ((CheckBox) ((ViewGroup) rows.getChildAt(5)).getChildAt(0)).setChecked(true); // Ben Jones
        dialog.findViewById(R.id.ok_btn).performClick();
        idle();
        mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The addresses follow row order, so the row 3 participant comes before the row 5 one.
        assertArrayEquals(new String[]{"ema@ema7.com", "ema@ema2.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    /** The appointment form's participant menu -> SMS: {date} is filled with the appointment's date and time. */
    @Test
    public void formParticipantSmsFillsTheAppointmentDate() {
        installPhoneApps();
        CsAppMl23Activity main = AppStarter.start().get();
        AppointmentButton appointment = firstAppointment(main.findViewById(R.id.days_container));
        ReservationDb db = new ReservationDb(main);
        ContentValues rsv = AppointmentDao.getAppointmentValues(appointment.getAppointmentId(), main, db);
        db.close();
        Calendar date = Calendar.getInstance();
        // Builds the expected start time from the stored year, month, day, hour and minute fields,
        // with seconds set to 0; the stored month goes straight into Calendar.set.
        date.set(rsv.getAsInteger(main.getString(R.string.tc_appointment_year)), rsv.getAsInteger(main.getString(R.string.tc_appointment_month)),
                rsv.getAsInteger(main.getString(R.string.tc_appointment_day)), rsv.getAsInteger(main.getString(R.string.tc_appointment_hour)),
                rsv.getAsInteger(main.getString(R.string.tc_appointment_minute)), 0);
        appointment.performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.hour_item_menu_edit).performClick();
        // The edit row starts the appointment form, which is built from that intent.
        AddAppointmentActivity form = build(shadowOf(main).getNextStartedActivity(), AddAppointmentActivity.class).get();
        View person = ((ViewGroup) form.findViewById(R.id.rsv_persons_ll)).getChildAt(0);
        assertEquals("Ben Jones", allText(person).trim());
        person.performClick();
        // Tapping a participant opens a dialog whose SMS button sends to that participant alone.
        ShadowDialog.getLatestDialog().findViewById(R.id.sms_btn).performClick();
        idle();
        Intent sms = shadowOf(form).getNextStartedActivity();
        assertEquals("smsto:+42602602602", sms.getDataString());
        String text = sms.getStringExtra("sms_body");
        // {date} becomes formatDateTime of the appointment's start, and the text continues with ",
        // duration ".
        assertTrue(text, text.startsWith("Hello Jones, your appointment: " + DateTimeFormats.formatDateTime(form, date) + ", duration "));
    }

    /**
     * A customer's WhatsApp row asks for the contacts and call permissions; once granted, the WhatsApp dialog
     * opens. Paid (the purchase recorded in settings -> purchases), its message button opens WhatsApp's chat with the
     * customer's number; unpaid, it only says so (AppointmentJobsTest.whatsAppFromThePopup...).
     */
    @Test
    public void paidWhatsAppMessageOpensTheChat() {
        // A purchase is recorded before the app starts, so the app reads the paid state from its
        // first query.
        PlayBillingTestAccess.buy("adb.100", System.currentTimeMillis());
        // WhatsApp's package is installed so that an intent aimed at it has a target.
        installPackage("com.whatsapp");
        CsAppMl23Activity main = AppStarter.start().get();
        AppConfigActivity settings = openFromMenu(main, R.id.app_opt_settings, AppConfigActivity.class);
        settings.findViewById(R.id.paid_info_btn).performClick();
        PurchaseProdAct purchases = launch(settings, PurchaseProdAct.class);
        // The rest of the test runs only after AdPolicy.isPurchaseRequired(purchases) returns
        // true.
        waitFor(() -> AdPolicy.isPurchaseRequired(purchases));

        CustomersActivity list = openCustomers(main);
        // Opens the WhatsApp dialog for customer row 1, going through the permission grant in
        // openWhatsApp.
        Dialog whatsApp = openWhatsApp(list, 1);
        assertEquals(list.getString(R.string.whatsApp) + ": Ben Jones", shadowOf(whatsApp).getTitle().toString());
        whatsApp.findViewById(R.id.msg_btn).performClick();
        idle();
        Intent chat = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        assertEquals("com.whatsapp", chat.getPackage());
        // The chat link carries the customer's number as phone and the message as a text
        // parameter.
        assertTrue(chat.getDataString(), chat.getDataString().startsWith("https://api.whatsapp.com/send?phone=+42602602602&text="));
        // The dialog closes once the chat intent has been started.
        assertFalse(whatsApp.isShowing());
    }

    @After
    public void unpaid() {
        // Clears the recorded purchase after every test so that the paid state does not carry over
        // into the next one.
        PlayBillingTestAccess.reset();
    }

    /** During a call from a customer's number, the new appointment's person button offers that customer; after the call it opens the list again. */
    @Test
    public void callersNumberIsOfferedAsParticipantDuringTheCall() {
        CsAppMl23Activity main = AppStarter.start().get();
        // A phone-state broadcast is sent and the looper is idled before any call state is set.
        main.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        idle();
        ShadowTelephonyManager phone = shadowOf(main.getSystemService(TelephonyManager.class));
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "+43603603603");
        // Going off hook passes an empty number, so the number given while ringing must be kept
        // for the rest of the call.
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "");
        // The finally block puts the call state back to idle even if an assertion fails, so the
        // steps after it see no call in progress.
        try {
            main.findViewById(R.id.main_add_round_btn).performClick();
            ActivityController<AddAppointmentActivity> formCtrl = Robolectric.buildActivity(AddAppointmentActivity.class,
                    shadowOf(main).getNextStartedActivity()).setup();
            formCtrl.get().findViewById(R.id.add_cu_iv).performClick();
            Intent userIntent = shadowOf(formCtrl.get()).getNextStartedActivity();
            // During the call, the person button opens the user screen with the caller's customer
            // id instead of the customer list.
            assertEquals(userId(main, "Clara"), userIntent.getLongExtra("user_db_id", -1));
            CreateUserActivity caller = Robolectric.buildActivity(CreateUserActivity.class, userIntent).setup().get();
            caller.findViewById(R.id.ok_btn).performClick();
            // Returns from the user screen to the form, and the caller becomes the form's only
            // participant.
            returnFromScreen(formCtrl, userIntent, caller);
            assertEquals("Clara Brown", allText(formCtrl.get().findViewById(R.id.rsv_persons_ll)).trim());
        } finally {
            phone.setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        }
        main.findViewById(R.id.main_add_round_btn).performClick();
        AddAppointmentActivity form = launch(main, AddAppointmentActivity.class);
        form.findViewById(R.id.add_cu_iv).performClick();
        // With the call over, the same button starts CustomersActivity again.
        assertEquals(CustomersActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
    }

    // ---------------------------------------------------------------------------------------

    /** Customer row -> WhatsApp; the permission request is granted, the row's menu comes back, WhatsApp again: the WhatsApp dialog. */
    static Dialog openWhatsApp(CustomersActivity list, int row) {
        // The WhatsApp row first asks for permissions; only after they are granted does a fresh
        // menu come back, and its WhatsApp row opens the WhatsApp dialog.
        LinearLayout rows = list.findViewById(R.id.customerRows_layout);
        rows.getChildAt(row).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(R.id.whatsapp_btn).performClick();
        idle();
        // Takes the permission request's intent off the queue so that later getNextStartedActivity
        // calls see the intents that follow it.
        shadowOf(list).getNextStartedActivity(); // the system's permission screen
        assertTrue(allowPermissions(list));
        Dialog again = ShadowDialog.getLatestDialog();
        // The menu shown after the grant is a new dialog, not the first one, so its button is
        // clicked on the new instance.
        assertNotSame(menu, again);
        assertTrue(again.isShowing());
        again.findViewById(R.id.whatsapp_btn).performClick();
        idle();
        Dialog whatsApp = ShadowDialog.getLatestDialog();
        // The WhatsApp dialog is recognised by its message button.
        assertNotNull(whatsApp.findViewById(R.id.msg_btn));
        return whatsApp;
    }

    /** A phone that can dial, text and mail; the app started, menu -> group message. */
    static MassMessageActivity2 openMassMessage() {
        // The phone apps are installed before the app starts, so dialling, texting and mailing are
        // available from the first screen.
        installPhoneApps();
        return openFromMenu(AppStarter.start().get(), R.id.app_opt_grpmsg, MassMessageActivity2.class);
    }

    /** Row index, in the group list, of the group that the seeded customer `surname` belongs to. */
    static int groupOf(MassMessageActivity2 mass, String surname) {
        // Reads the customer's group id from the database, then looks for the row whose
        // RecipientCheckBox holds that id.
        ReservationDb db = new ReservationDb(mass);
        long group = UserRepository.loadUser(userId(mass, surname), mass, db).getAsLong(mass.getString(R.string.tc_user_group_id));
        db.close();
        LinearLayout boxes = mass.findViewById(R.id.cb_rows_ll);
        for (int i = 0; i < boxes.getChildCount(); i++)
            if (((RecipientCheckBox) ((ViewGroup) boxes.getChildAt(i)).getChildAt(0)).getRecipientId() == group) return i;
        // Throws AssertionError if no row matches, so a missing group fails the test here instead
        // of ticking the wrong row.
        throw new AssertionError("no group row for " + surname);
    }

    /**
     * The first child of each row is its check box; setChecked alone updates the recipient count,
     * as the assertions after tickRow show.
     */
    static void tickRow(MassMessageActivity2 mass, int row) {
        ((CheckBox) ((ViewGroup) ((ViewGroup) mass.findViewById(R.id.cb_rows_ll)).getChildAt(row)).getChildAt(0)).setChecked(true);
    }
}
