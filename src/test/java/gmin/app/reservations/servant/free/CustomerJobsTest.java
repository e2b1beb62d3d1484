/*
 * Robolectric tests that drive the customer screens end to end. Each test starts the main activity
 * through AppStarter and reaches the next screen with a click. It then builds the activity it
 * captured through getNextStartedActivity and returns that screen's result with receiveResult,
 * before checking views and the database. The static helpers wrap the steps the tests repeat:
 * opening the list or the import screen, tapping a row's menu, typing and idling, reading row
 * text, and finding ids and appointment counts. PhoneBook is an in-memory contacts provider that a
 * test registers before starting the app, so that import, lookup, copying and deletion run against
 * real rows.
 */
package gmin.app.reservations.servant.free;

import static org.junit.Assert.*;
import static gmin.app.reservations.servant.free.TestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import gmin.app.reservations.tiles.free.map.MapItemLocationAct;
import gmin.app.reservations.ts.free.shape.AppointmentButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

/** Customers (list, pick, create/edit/delete, action menu) and phone contacts. */
@RunWith(RobolectricTestRunner.class)
public class CustomerJobsTest {

    /** The appointment form's person button opens the customer list in pick mode; the search narrows it and a tap returns pid as a participant. */
    @Test
    public void pickedCustomerBecomesAParticipantOfTheNewAppointment() {
        CsAppMl23Activity main = AppStarter.start().get();
        main.findViewById(R.id.main_add_round_btn).performClick();
        AddAppointmentActivity form = launch(main, AddAppointmentActivity.class);
        form.findViewById(R.id.add_cu_iv).performClick();
        // The captured intent does two jobs: it builds the customer list, and it is later the
        // request key that receiveResult matches on the form.
        Intent pickIntent = shadowOf(form).getNextStartedActivity();
        CustomersActivity list = Robolectric.buildActivity(CustomersActivity.class, pickIntent).setup().get();
        // Opened for picking, the list hides its import button.
        assertEquals(View.GONE, list.findViewById(R.id.import_btn).getVisibility());
        LinearLayout rows = list.findViewById(R.id.customerRows_layout);
        // The seed holds seven customers, one row each.
        assertEquals(7, rows.getChildCount());

        ((EditText) list.findViewById(R.id.cu_filter_input)).setText("WILS");
        // The count is read with no idle, so the filter applies inside the text change. Upper-case
        // "WILS" still matches Wilson, so the match ignores case.
        assertEquals(1, rows.getChildCount());
        // Row text is first name and last name, then two spaces, a slash, two spaces and the phone
        // number.
        assertEquals("Eva Wilson  /  +45605605605", rowText(rows, 0));
        rows.getChildAt(0).performClick();
        assertTrue(list.isFinishing());
        Intent result = shadowOf(list).getResultIntent();
        // userId searches the surname column for "Eva", because the seed stores first names in
        // that column.
        assertEquals(userId(list, "Eva"), result.getLongExtra("pid", -1));

        // receiveResult calls the form's onActivityResult, and idle runs the UI work it posts, so
        // the participant list shows Eva.
        shadowOf(form).receiveResult(pickIntent, Activity.RESULT_OK, result);
        idle();
        assertEquals("Eva Wilson", allText(form.findViewById(R.id.rsv_persons_ll)).trim());
    }

    /** A customer row's menu texts, dials, mails, searches, edits and shows the map with the customer's data. */
    @Test
    public void customerMenuActionsHandTheCustomersDataToTheirApps() {
        installPhoneApps();
        CsAppMl23Activity main = AppStarter.start().get();
        CustomersActivity list = openCustomers(main);
        LinearLayout rows = list.findViewById(R.id.customerRows_layout);
        long ben = userId(list, "Ben");

        // Row 1 is Ben, which the search and edit checks below confirm through his id. The SMS
        // greeting uses his other name column, "Jones".
        Intent sms = menuAction(list, rows, 1, R.id.sms_btn);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:+42602602602", sms.getDataString());
        assertEquals("Hello Jones,\n\nAndroid Application", sms.getStringExtra("sms_body"));
        assertEquals("tel:+42602602602", menuAction(list, rows, 1, R.id.call_btn).getDataString());
        // The mail action starts a chooser, so the mail intent itself is read from EXTRA_INTENT.
        Intent mail = menuAction(list, rows, 1, R.id.email_btn).getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"ema@ema2.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(ben, menuAction(list, rows, 1, R.id.search_btn).getLongExtra("cid", -1));
        assertEquals(ben, menuAction(list, rows, 1, R.id.edit_btn).getLongExtra("user_db_id", -1));
        Intent map = menuAction(list, rows, 1, R.id.gpsloc_btn);
        // The map intent carries the stored coordinates as doubles, compared to within 1e-9.
        assertEquals(52.199137, map.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(13.920575, map.getDoubleExtra("lng", 0), 1e-9);
    }

    /** "+" in the customer list: a new customer with group, map location (back through the preferences) and note (searched in SearchTextAct) is stored and listed. */
    @Test
    @Config(shadows = ZoomButtonsShadow.class)
    public void newCustomerIsStoredWithGroupLocationAndNote() {
        CsAppMl23Activity main = AppStarter.start().get();
        shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null); // no tile server
        CustomersActivity list = openCustomers(main);
        list.findViewById(R.id.add_new_btn).performClick();
        Intent createIntent = shadowOf(list).getNextStartedActivity();
        ActivityController<CreateUserActivity> formCtrl = Robolectric.buildActivity(CreateUserActivity.class, createIntent).setup();
        CreateUserActivity form = formCtrl.get();
        // A form opened for a new customer has no delete button.
        assertEquals(View.GONE, form.findViewById(R.id.delete_btn).getVisibility());
        type(form, R.id.first_name, "Zoe");
        type(form, R.id.name, "Park");
        type(form, R.id.tel_no, "+48123456789");
        type(form, R.id.email, "zoe@park.example");
        type(form, R.id.note, "Prefers mornings.");
        // This click puts a separator line into the note: the stored note below ends in
        // "\n------".
        form.findViewById(R.id.ico_hrsep).performClick();
        form.findViewById(R.id.customer_group_sel_btn).performClick();
        idle();
        // The group chooser dialog lists the groups as text views, and clickButtonWithText taps
        // the one reading "Room 4".
        clickButtonWithText(ShadowDialog.getLatestDialog().findViewById(R.id.items_list_ll), "Room 4");
        idle();
        assertEquals("Room 4", ((TextView) form.findViewById(R.id.customer_group_sel_btn)).getText().toString());

        form.findViewById(R.id.ico_search_text).performClick();
        SearchTextAct search = launch(form, SearchTextAct.class);
        type(search, R.id.pattern_etv, "morn");
        // "morn" occurs once in "Prefers mornings.", so the count shown is 1.
        assertEquals("1", ((TextView) search.findViewById(R.id.match_cnt_tv)).getText().toString());

        form.findViewById(R.id.location_iv).performClick();
        Intent mapIntent = shadowOf(form).getNextStartedActivity();
        // The map screen gets the customer's full name as its "lt" extra.
        assertEquals("Zoe Park", mapIntent.getStringExtra("lt"));
        MapItemLocationAct map = Robolectric.buildActivity(MapItemLocationAct.class, mapIntent).setup().get();
        MapView mapView = map.findViewById(R.id.map);
        showFrame(mapView);
        // The point is 0.01 degrees north and 0.02 degrees east of the current map center, so the
        // tap lands off-center inside the shown frame.
        GeoPoint spot = new GeoPoint(mapView.getMapCenter().getLatitude() + 0.01, mapView.getMapCenter().getLongitude() + 0.02);
        tapMap(mapView, spot, 0);
        map.findViewById(R.id.ok_btn).performClick();
        assertTrue(map.isFinishing());
        returnFromScreen(formCtrl, mapIntent, map);

        form.findViewById(R.id.ok_btn).performClick();
        assertTrue(form.isFinishing());
        // The form's result carries the new customer's row id under "user_db_id".
        long id = shadowOf(form).getResultIntent().getLongExtra("user_db_id", -1);
        ReservationDb db = new ReservationDb(form);
        ContentValues stored = UserRepository.loadUser(id, form, db);
        // The first name "Zoe" is read from the surname column, the same way the seed stores it.
        assertEquals("Zoe", stored.getAsString(form.getString(R.string.tc_user_surname)));
        assertEquals("+48123456789", stored.getAsString(form.getString(R.string.tc_user_tel_no)));
        assertEquals("Prefers mornings.\n------", stored.getAsString(form.getString(R.string.tc_user_note)));
        // The tolerance of 2e-3 degrees absorbs the gap between the tapped screen point and the
        // coordinates stored for it.
        assertEquals(spot.getLatitude(), stored.getAsDouble(form.getString(R.string.tc_user_loc_lat)), 2e-3);
        assertEquals(spot.getLongitude(), stored.getAsDouble(form.getString(R.string.tc_user_loc_lng)), 2e-3);
        ContentValues group = ServantDb.loadServant(stored.getAsLong(form.getString(R.string.tc_user_group_id)), form, db);
        // The group's display name is its surname and name columns joined with no separator, which
        // must read "Room 4".
        assertEquals("Room 4", group.getAsString(form.getString(R.string.tc_servant_surname)) + group.getAsString(form.getString(R.string.tc_servant_name)));
        db.close();

        // Handing the result to the list refills its rows. The new customer is appended as row 7,
        // so seven rows become eight.
        shadowOf(list).receiveResult(createIntent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        LinearLayout rows = list.findViewById(R.id.customerRows_layout);
        assertEquals(8, rows.getChildCount());
        assertEquals("Zoe Park  /  +48123456789", rowText(rows, 7));
    }

    /** A customer's menu -> edit changes the stored row; delete (confirmed) removes it and takes it off its appointments. */
    @Test
    public void editedCustomerIsUpdatedAndDeletedCustomerLeavesItsAppointments() {
        CsAppMl23Activity main = AppStarter.start().get();
        CustomersActivity list = openCustomers(main);
        LinearLayout rows = list.findViewById(R.id.customerRows_layout);
        long grace = userId(list, "Grace");
        // In the seed, Grace takes part in four appointments.
        assertEquals(4, appointmentsOf(grace, list));
        // Row 6 is Grace Taylor, the last of the seven seeded rows.
        Intent editIntent = menuAction(list, rows, 6, R.id.edit_btn);
        CreateUserActivity form = Robolectric.buildActivity(CreateUserActivity.class, editIntent).setup().get();
        assertEquals("Taylor", ((EditText) form.findViewById(R.id.name)).getText().toString());
        ((EditText) form.findViewById(R.id.tel_no)).setText("+47000111222");
        form.findViewById(R.id.ok_btn).performClick();
        shadowOf(list).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        // rows is the same layout object as before, so refilling it in place shows the changed
        // phone number through the old reference.
        assertEquals("Grace Taylor  /  +47000111222", rowText(rows, 6));

        editIntent = menuAction(list, rows, 6, R.id.edit_btn);
        form = Robolectric.buildActivity(CreateUserActivity.class, editIntent).setup().get();
        form.findViewById(R.id.delete_btn).performClick();
        // Deleting needs the confirmation dialog's OK.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        idle();
        assertTrue(form.isFinishing());
        // A deleted customer is reported with id -1. The default of 0 keeps a missing extra from
        // passing the check.
        assertEquals(-1, shadowOf(form).getResultIntent().getLongExtra("user_db_id", 0));
        shadowOf(list).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        // Seven rows minus the deleted one leaves six.
        assertEquals(6, rows.getChildCount());
        ReservationDb db = new ReservationDb(form);
        assertNull(UserRepository.loadUser(grace, form, db));
        // Deletion also strips Grace from the participant lists of all four of her appointments.
        assertEquals(0, appointmentsOf(grace, form));
        db.close();
    }

    /** The list's import button lists the phone's contacts that are no customers yet; a ticked one becomes a customer linked to it. */
    @Test
    public void tickedPhoneContactIsImportedAndThenNoLongerOffered() {
        // Registering under ContactsContract.AUTHORITY sends the app's contact queries to
        // PhoneBook. This must come before PhoneBook.add, which writes through the resolver.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        // The returned id is both the raw contact id and the contact id, because PhoneBook's
        // insert sets contact_id to _id.
        long ann = PhoneBook.add("Ann Lee", "+48111222333");
        PhoneBook.add("Bob Stone", "+48444555666");
        CsAppMl23Activity main = AppStarter.start().get();
        CustomersActivity list = openCustomers(main);
        PhoneContactsListAct contacts = openImport(list);
        LinearLayout rows = contacts.findViewById(R.id.data_rows);
        // Child 0 is the "all" box, so contacts start at index 1, in insertion order.
        assertEquals("Ann Lee", allText(rows.getChildAt(1)));
        assertEquals("Bob Stone", allText(rows.getChildAt(2)));
        ((CheckBox) ((ViewGroup) rows.getChildAt(1)).getChildAt(0)).setChecked(true);
        contacts.findViewById(R.id.ok_btn).performClick();
        // waitFor polls until the screen finishes, so the test does not assume the import is done
        // when the click returns.
        waitFor(contacts::isFinishing);

        long id = userId(list, "Ann");
        ReservationDb db = new ReservationDb(list);
        ContentValues stored = UserRepository.loadUser(id, list, db);
        db.close();
        assertEquals("Lee", stored.getAsString(list.getString(R.string.tc_user_name)));
        assertEquals("+48111222333", stored.getAsString(list.getString(R.string.tc_user_tel_no)));
        // The new customer keeps the PhoneBook contact id it came from, which links it to that
        // contact.
        assertEquals(ann, (long) stored.getAsInteger(list.getString(R.string.tc_user_phonebook_id)));
        // An imported customer is put in the default group.
        assertEquals(ServantQueries.getDefaultServantId(list), (long) stored.getAsLong(list.getString(R.string.tc_user_group_id)));

        // Ann is now linked to a customer, so the second import offers only the "all" box and Bob:
        // two rows.
        rows = openImport(list).findViewById(R.id.data_rows);
        assertEquals(2, rows.getChildCount());
        assertEquals("Bob Stone", allText(rows.getChildAt(1)));
    }

    /** A long press on the appointment form's person button opens SelPersonsAct with the current participants ("idss"); the ticked ones come back ("iss"). */
    @Test
    public void participantsTickedInSelPersonsReplaceTheAppointmentsList() {
        CsAppMl23Activity main = AppStarter.start().get();
        main.findViewById(R.id.main_add_round_btn).performClick();
        ActivityController<AddAppointmentActivity> formCtrl = Robolectric.buildActivity(AddAppointmentActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        AddAppointmentActivity form = formCtrl.get();
        form.findViewById(R.id.add_cu_iv).performLongClick();
        Intent selIntent = shadowOf(form).getNextStartedActivity();
        SelPersonsAct sel = Robolectric.buildActivity(SelPersonsAct.class, selIntent).setup().get();
        LinearLayout rows = sel.findViewById(R.id.rsv_persons_ll);
        assertEquals(8, rows.getChildCount()); // "all" and the seven customers
        type(sel, R.id.filter_edit, "o");      // Jones, Brown, Wilson, Moore, Taylor
        // The "all" box plus the five names containing "o" makes six rows.
        assertEquals(6, rows.getChildCount());
        ((CheckBox) ((ViewGroup) rows.getChildAt(2)).getChildAt(0)).setChecked(true); // Clara Brown
        ((CheckBox) ((ViewGroup) rows.getChildAt(5)).getChildAt(0)).setChecked(true); // Grace Taylor
        sel.findViewById(R.id.ok_btn).performClick();
        Intent result = shadowOf(sel).getResultIntent();
        // "iss" is the ticked ids joined by commas, in row order: Clara, then Grace.
        assertEquals(userId(sel, "Clara") + "," + userId(sel, "Grace"), result.getStringExtra("iss"));

        returnFromScreen(formCtrl, selIntent, sel);
        assertEquals("Clara Brown  Grace Taylor", allText(form.findViewById(R.id.rsv_persons_ll)).trim());
        form.findViewById(R.id.add_cu_iv).performLongClick();
        // Reopening the picker hands the current participants over as "idss", and it is the same
        // string that came back as "iss".
        assertEquals(result.getStringExtra("iss"), shadowOf(form).getNextStartedActivity().getStringExtra("idss"));
    }

    /** The empty phone field offers the call log: without the call-log companion app an install link, with it the chosen number fills the field. */
    @Test
    public void phoneNumberComesFromTheCallLogCompanion() {
        CsAppMl23Activity main = AppStarter.start().get();
        CustomersActivity list = openCustomers(main);
        list.findViewById(R.id.add_new_btn).performClick();
        CreateUserActivity form = launch(list, CreateUserActivity.class);
        // Focusing the empty phone field shows a dialog that offers the call log.
        form.findViewById(R.id.tel_no).requestFocus();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.from_calllog_btn).performClick();
        idle();
        // While the companion's service is not installed, an alert explains that it is required,
        // and nothing is started.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith(form.getString(R.string.text_CallLogLibRequired)));
        assertNull(shadowOf(form).getNextStartedActivity());

        // Registering the companion's service component makes the package manager report the
        // companion as installed.
        shadowOf(form.getPackageManager()).addServiceIfNotPresent(
                new ComponentName(form.getString(R.string.libcalllog_pkg), form.getString(R.string.libcalllog_clist_srvc)));
        // Focus moves away and back so that the phone field fires its focus change again and the
        // dialog reappears.
        form.findViewById(R.id.first_name).requestFocus();
        form.findViewById(R.id.tel_no).requestFocus();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.from_calllog_btn).performClick();
        idle();
        Intent callLog = shadowOf(form).getNextStartedActivity();
        assertEquals(form.getString(R.string.libcalllog_clist_act), callLog.getComponent().getClassName());
        // The companion returns the chosen number in the "cn" extra, and the form copies it into
        // the phone field.
        shadowOf(form).receiveResult(callLog, Activity.RESULT_OK, new Intent().putExtra("cn", "+48500600700"));
        assertEquals("+48500600700", ((EditText) form.findViewById(R.id.tel_no)).getText().toString());
    }

    /** Ticking "all" among the phone's contacts imports exactly those contacts (the "all" box itself is no contact). */
    @Test
    public void importOfAllContactsAddsNoEmptyCustomer() {
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        PhoneBook.add("Ann Lee", "+48111222333");
        PhoneBook.add("Bob Stone", "+48444555666");
        CsAppMl23Activity main = AppStarter.start().get();
        CustomersActivity list = openCustomers(main);
        PhoneContactsListAct contacts = openImport(list);
        ((CheckBox) ((ViewGroup) ((ViewGroup) contacts.findViewById(R.id.data_rows)).getChildAt(0)).getChildAt(0)).setChecked(true);
        contacts.findViewById(R.id.ok_btn).performClick();
        waitFor(contacts::isFinishing);
        ReservationDb db = new ReservationDb(list);
        List<RowValues> users = UserRepository.loadUserSummaries(list, db);
        db.close();
        // Seven seeded customers plus Ann and Bob make nine.
        assertEquals(9, users.size());
        // Each stored customer has a non-empty surname column, so no row was created from the
        // "all" box.
        for (RowValues u : users) assertFalse(u.getValues().getAsString(list.getString(R.string.tc_user_surname)).isEmpty());
    }

    /** "Copy to phone" adds the new customer to a phone book that already holds contacts, and links it; deleting with "also from the phone book" removes it there. */
    @Test
    public void customerCopiedToThePhoneBookIsLinkedAndDeletedThere() {
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        PhoneBook.add("Ann Lee", "+48111222333");
        PhoneBook.add("Bob Stone", "+48444555666");
        PhoneBook.add("Cy Young", "+48777888999");
        PhoneBook.add("Di Fox", "+48101202303");
        PhoneBook.add("Ed Holm", "+48404505606");
        CsAppMl23Activity main = AppStarter.start().get();
        CustomersActivity list = openCustomers(main);
        list.findViewById(R.id.add_new_btn).performClick();
        CreateUserActivity form = launch(list, CreateUserActivity.class);
        type(form, R.id.first_name, "Zoe");
        type(form, R.id.name, "Park");
        type(form, R.id.tel_no, "+48123456789");
        ((CheckBox) form.findViewById(R.id.chk_cp_to_phone)).setChecked(true);
        // The first OK only asks for the contacts permission and leaves the form open. After
        // allowPermissions grants it, the second OK saves and finishes.
        form.findViewById(R.id.ok_btn).performClick();
        assertFalse(form.isFinishing());
        assertTrue(allowPermissions(form));
        form.findViewById(R.id.ok_btn).performClick();
        assertTrue(form.isFinishing());

        long zoe = shadowOf(form).getResultIntent().getLongExtra("user_db_id", -1);
        ReservationDb db = new ReservationDb(list);
        int linked = UserRepository.loadUser(zoe, list, db).getAsInteger(list.getString(R.string.tc_user_phonebook_id));
        db.close();
        // PhoneBook ids come from AUTOINCREMENT and start at 1, so a positive value means a link
        // exists.
        assertTrue(linked > 0);
        assertEquals(ContactsHelper.findContactId("Zoe", "Park", "+48123456789", list), linked);
        // The five earlier contacts stay unlinked, while Zoe's new contact is linked and so left
        // out, which gives five.
        assertEquals(5, ContactsHelper.getUnlinkedContacts(list, new ReservationDb(list)).length);

        // Opening the form with a "user_db_id" extra edits that customer, which shows the delete
        // button.
        Intent editIntent = new Intent(list, CreateUserActivity.class).putExtra("user_db_id", zoe);
        form = Robolectric.buildActivity(CreateUserActivity.class, editIntent).setup().get();
        form.findViewById(R.id.delete_btn).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((CheckBox) confirm.findViewById(R.id.del_pbook_also_cb)).setChecked(true);
        confirm.findViewById(R.id.ok_btn).performClick();
        idle();
        // With the box ticked, deleting also removes the contact, so the lookup by name and number
        // finds nothing (-1).
        assertEquals(-1, ContactsHelper.findContactId("Zoe", "Park", "+48123456789", list));
    }

    /** A customer list without customers: the participant picker shows just its "all" box and still adds a typed person, named once. */
    @Test
    public void participantPickerWorksWithoutCustomersAndPrefillsTheTypedName() {
        CsAppMl23Activity main = AppStarter.start().get();
        ReservationDb db = new ReservationDb(main);
        // The customers are removed after startup, so the picker is built from an empty table.
        UserRepository.deleteAllUsers(main, db);
        db.close();
        main.findViewById(R.id.main_add_round_btn).performClick();
        AddAppointmentActivity form = launch(main, AddAppointmentActivity.class);
        form.findViewById(R.id.add_cu_iv).performLongClick();
        SelPersonsAct sel = launch(form, SelPersonsAct.class);
        // With no customers, only the "all" box is left.
        assertEquals(1, ((ViewGroup) sel.findViewById(R.id.rsv_persons_ll)).getChildCount());
        type(sel, R.id.filter_edit, "Zoe Park");
        // The add button opens the customer form, prefilled from the filter text, so OK is clicked
        // without typing anything.
        sel.findViewById(R.id.add_cu_iv).performClick();
        CreateUserActivity create = launch(sel, CreateUserActivity.class);
        create.findViewById(R.id.ok_btn).performClick();
        long id = shadowOf(create).getResultIntent().getLongExtra("user_db_id", -1);
        db = new ReservationDb(main);
        // The typed "Zoe Park" comes back whole through index 0, and index 1 gives an empty
        // string, so the name is not repeated in a second field.
        assertEquals("Zoe Park", UserRepository.getDisplayName(main, db, id, 0));
        assertEquals("", UserRepository.getDisplayName(main, db, id, 1));
        db.close();
    }

    // ---------------------------------------------------------------------------------------

    static CustomersActivity openCustomers(CsAppMl23Activity main) {
        // Customers are reached through the main screen's options menu entry.
        return openFromMenu(main, R.id.app_opt_customers, CustomersActivity.class);
    }

    /** The import button; the contacts permission asked for is granted, after which the screen restarts itself and lists the contacts. */
    static PhoneContactsListAct openImport(CustomersActivity list) {
        list.findViewById(R.id.import_btn).performClick();
        PhoneContactsListAct first = launch(list, PhoneContactsListAct.class);
        // When a permission request was pending and has been granted, the screen restarts itself.
        // The idle of 400 ms lets it finish, and the copy it started replaces it.
        if (allowPermissions(first)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            assertTrue(first.isFinishing());
            first = launch(first, PhoneContactsListAct.class);
        }
        LinearLayout rows = first.findViewById(R.id.data_rows);
        // Contacts are listed after the screen opens, so the helper waits until the first row (the
        // "all" box) exists.
        waitFor(() -> rows.getChildCount() > 0);
        return first;
    }

    /** Taps row `row` of the customer list, then `button` in its menu; returns what that started. */
    static Intent menuAction(CustomersActivity list, LinearLayout rows, int row, int button) {
        rows.getChildAt(row).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        // A menu action counts only if the container around its button is visible, so hidden
        // actions fail here rather than being clicked.
        assertEquals(View.VISIBLE, ((View) menu.findViewById(button).getParent()).getVisibility());
        menu.findViewById(button).performClick();
        idle();
        // Each action closes the menu; the helper returns the intent that the list started.
        assertFalse(menu.isShowing());
        return shadowOf(list).getNextStartedActivity();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
        // Idling after setText runs any work the text watchers posted, such as filtering or
        // counting matches.
        idle();
    }

    static void clickButtonWithText(ViewGroup g, String text) {
        // Only direct children are searched, and the first whose text equals the given text
        // exactly is clicked. With no match the test fails.
        for (int i = 0; i < g.getChildCount(); i++)
            if (g.getChildAt(i) instanceof TextView && text.equals(((TextView) g.getChildAt(i)).getText().toString())) {
                g.getChildAt(i).performClick();
                return;
            }
        fail("no " + text);
    }

    static AppointmentButton firstAppointment(View v) {
        // Depth-first search: the view itself, then each child subtree in order. It returns the
        // first AppointmentButton found, or null.
        if (v instanceof AppointmentButton) return (AppointmentButton) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                AppointmentButton b = firstAppointment(((ViewGroup) v).getChildAt(i));
                if (b != null) return b;
            }
        return null;
    }

    /** How many appointments list the person among their participants. */
    static int appointmentsOf(long person, Activity a) {
        ReservationDb db = new ReservationDb(a);
        int n = 0;
        // Each appointment's participant column is parsed into ids and checked for the person, so
        // each appointment counts at most once.
        for (RowValues r : AppointmentDao.getAppointmentsInRange(a, db, -1, -1))
            if (AppointmentDao.parseIdList(r.getValues().getAsString(a.getString(R.string.tc_rsv_persons_list))).contains(person)) n++;
        db.close();
        return n;
    }

    static String rowText(LinearLayout rows, int i) {
        // The row's text sits in its second child view.
        return ((TextView) ((ViewGroup) rows.getChildAt(i)).getChildAt(1)).getText().toString();
    }

    /** Id of the seeded customer whose surname column holds `surname` (the seed stores first names there). */
    static long userId(Activity a, String surname) {
        ReservationDb db = new ReservationDb(a);
        try {
            // The seed's summaries are scanned in order; -1 means no row matched.
            for (RowValues r : UserRepository.loadUserSummaries(a, db))
                if (surname.equals(r.getValues().getAsString(a.getString(R.string.tc_user_surname)))) return r.getRowId();
            return -1;
        } finally {
            // The database is closed in finally, so it is also closed on the early return.
            db.close();
        }
    }

    /**
     * The device's contacts, as ContactsContract exposes them: Robolectric has no contacts provider, so the tests
     * register this small SQLite-backed one (one contact per raw contact; Data, Phone, Contacts, PhoneLookup).
     */
    public static class PhoneBook extends ContentProvider {
        /**
         * Created in onCreate and used by every operation of this provider instance.
         */
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // SQLiteDatabase.create(null) opens an in-memory database, so each new provider starts
            // with no contacts.
            db = SQLiteDatabase.create(null);
            // contact_id is set from _id on insert, so each raw contact is its own contact.
            db.execSQL("CREATE TABLE raw_contacts(_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_type TEXT,"
                    + " account_name TEXT, aggregation_mode INTEGER, display_name TEXT)");
            db.execSQL("CREATE TABLE data(_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, contact_id INTEGER,"
                    + " mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT)");
            // The view adds the owning raw contact's display_name to every data row, so data and
            // lookup queries can return names.
            db.execSQL("CREATE VIEW v_data AS SELECT data.*, raw_contacts.display_name AS display_name FROM data"
                    + " JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id");
            return true;
        }

        /** Adds a contact the way a phone's contacts app does; returns its contact id. */
        static long add(String name, String phone) {
            ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
            // Inserting empty values works only because insert passes "account_type" as the
            // null-column hack, which yields an INSERT with one NULL column.
            long raw = ContentUris.parseId(cr.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
            ContentValues v = new ContentValues();
            v.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
            v.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
            v.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);
            cr.insert(ContactsContract.Data.CONTENT_URI, v);
            // v is reused: RAW_CONTACT_ID stays set, MIMETYPE is replaced, and NUMBER writes
            // data1, the same column as DISPLAY_NAME. The phone row therefore holds the number,
            // not the name.
            v.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            v.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone);
            cr.insert(ContactsContract.Data.CONTENT_URI, v);
            return raw;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Requests are routed by the first path segment of the URI.
            List<String> path = uri.getPathSegments();
            switch (path.get(0)) {
                case "contacts":
                    // Contact queries always return _id and display_name and ignore the caller's
                    // projection.
                    return db.query("raw_contacts", new String[]{"_id", "display_name"}, selection, args, null, null, sort);
                case "phone_lookup":
                    // A phone lookup matches data1 exactly against the number in the second path
                    // segment and ignores the caller's selection. "+48 111" would not find
                    // "+48111".
                    return db.query("v_data", projection, "mimetype = ? AND data1 = ?",
                            new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, path.get(1)}, null, null, null);
                case "data":
                    // For the phones path, only phone rows are returned. The caller's selection is
                    // wrapped in parentheses so that an OR inside it cannot escape the AND.
                    if (path.size() > 1) { // data/phones
                        selection = "mimetype = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'"
                                + (selection == null ? "" : " AND (" + selection + ")");
                    }
                    return db.query("v_data", projection, selection, args, null, null, sort);
                default:
                    // Any other path, such as raw_contacts, reads that table with the caller's
                    // arguments.
                    return db.query("raw_contacts", projection, selection, args, null, null, sort);
            }
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            if (uri.getPathSegments().get(0).equals("raw_contacts")) {
                long id = db.insert("raw_contacts", "account_type", values);
                // The contact id is copied from the new row id right after the insert, which keeps
                // one contact per raw contact.
                db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = " + id);
                return ContentUris.withAppendedId(uri, id);
            }
            ContentValues v = new ContentValues(values);
            // The values are copied so the caller's object is left unchanged. The data row takes
            // its contact_id from its raw contact, matching the rule above.
            v.put("contact_id", v.getAsLong("raw_contact_id"));
            long id = db.insert("data", null, v);
            // Display names are rebuilt after each data insert, because a name row may have been
            // added.
            names();
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates always go to the data table, whatever the URI. Names are rebuilt in case a
            // name row changed.
            int n = db.update("data", values, selection, args);
            names();
            return n;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // The caller's selection picks raw contacts. Each one's data rows are deleted before
            // the contact itself, and the count is the number of raw contacts removed.
            Cursor c = db.query("raw_contacts", new String[]{"_id"}, selection, args, null, null, null);
            int n = 0;
            while (c.moveToNext()) {
                db.delete("data", "raw_contact_id = " + c.getLong(0), null);
                n += db.delete("raw_contacts", "_id = " + c.getLong(0), null);
            }
            c.close();
            return n;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        private void names() {
            // Every raw contact takes data1 of its StructuredName row as its display name. One
            // without a name row gets NULL, because the subquery finds nothing.
            db.execSQL("UPDATE raw_contacts SET display_name = (SELECT data1 FROM data WHERE raw_contact_id = raw_contacts._id"
                    + " AND mimetype = '" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "')");
        }
    }
}
