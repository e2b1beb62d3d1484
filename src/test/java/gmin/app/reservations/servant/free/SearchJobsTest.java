/*
 * Drives the search screens under Robolectric: by person, by group, by text, and from a customer.
 * It also covers deleting found appointments and the HTML viewer that shows, shares and prints a
 * report file. Searches run as AsyncTasks, so the helpers wait for the task to reach FINISHED and
 * then idle the main looper before any row is counted. A tapped row returns its date either as an
 * activity result or as a new calendar intent, and the tests check the year, month, day and time
 * it carries. Custom shadows make WebView page loads complete and record print jobs, and they are
 * enabled per test through @Config.
 */
package gmin.app.reservations.servant.free;

import static org.junit.Assert.*;
import static gmin.app.reservations.servant.free.TestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import java.util.Calendar;

/** Search jobs (search by person, group and text; date range; delete found appointments). */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

    /** Menu -> search -> by name; picking a customer lists their appointments; a tapped row sets the calendar's date. */
    @Test
    public void searchByPersonTappedRowSetsTheCalendarDate() {
        CsAppMl23Activity main = AppStarter.start().get();
        SearchReservationActivity search = openSearch(main, R.id.searchbyname_btn, SearchReservationActivity.class);
        typeText(search, "Grace Taylor"); // user 7: the seed's appointments 1, 4, 17 and 19
        LinearLayout rows = search.findViewById(R.id.text_rows_ll);
        // Rows are counted only after the load task has finished and its output has reached the
        // layout.
        waitLoaded(search);
        assertEquals(4, rows.getChildCount());
        assertTrue(allText(rows.getChildAt(0)).contains("Consultation"));
        assertTrue(allText(rows.getChildAt(0)).contains("Grace Taylor"));

        rows.getChildAt(2).performClick(); // appointment 17: day after tomorrow, 12:15
        // Started from the calendar, a tapped row finishes the search with a result instead of
        // opening a new screen.
        assertTrue(search.isFinishing());
        Intent result = shadowOf(search).getResultIntent();
        // The intent main started is still queued because openSearch only peeked at it, so it can
        // be used here to deliver the result.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, result);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 2);
        assertEquals(day.get(Calendar.YEAR), main.selectedYear);
        assertEquals(day.get(Calendar.MONTH), main.selectedMonth);
        assertEquals(day.get(Calendar.DAY_OF_MONTH), main.selectedDay);
        // The day two days from now and the time 12:15, formatted for the locale, must reach the
        // calendar's selected date and pending time.
        assertEquals(DateTimeFormats.formatTimeOfDay(main, 12, 15), main.pendingTime);
    }

    /** Options -> select, tick a found appointment, delete, confirm: it is gone from the data and the list; a cancelled delete keeps all. */
    @Test
    public void selectedFoundAppointmentIsDeletedAfterConfirmationOnly() {
        CsAppMl23Activity main = AppStarter.start().get();
        SearchReservationActivity search = openSearch(main, R.id.searchbyname_btn, SearchReservationActivity.class);
        typeText(search, "Grace Taylor");
        LinearLayout cbRows = search.findViewById(R.id.cb_rows_ll);
        waitLoaded(search);

        search.findViewById(R.id.menu_btn).performClick();
        // The select option shows the check box rows and the delete button, and a new load
        // follows.
        clickInLatestDialog(R.id.srch_opt_del);
        waitLoaded(search);
        assertEquals(View.VISIBLE, cbRows.getVisibility());
        assertEquals(View.VISIBLE, search.findViewById(R.id.delBtn_btn).getVisibility());
        ((CheckBox) ((ViewGroup) cbRows.getChildAt(1)).getChildAt(0)).setChecked(true); // appointment 4
        search.findViewById(R.id.delBtn_btn).performClick();
        clickInLatestDialog(R.id.ok_btn);
        waitLoaded(search);
        // Four rows minus the deleted one leaves 3.
        assertEquals(3, cbRows.getChildCount());

        ReservationDb db = new ReservationDb(search);
        // A deleted id gives empty ContentValues.
        assertEquals(0, AppointmentDao.getAppointmentValues(4, search, db).size());
        // The other appointments of the same search are untouched.
        assertEquals("Consultation", AppointmentDao.getAppointmentValues(1, search, db).getAsString(search.getString(R.string.tc_appointment_title)));

        ((CheckBox) search.findViewById(R.id.all_cb)).setChecked(true);
        search.findViewById(R.id.delBtn_btn).performClick();
        // Cancelling the confirmation keeps all 3 rows, and the table keeps 24 seeded minus 1,
        // which is 23.
        clickInLatestDialog(R.id.cancel_btn);
        assertEquals(3, cbRows.getChildCount());
        assertEquals(23, android.database.DatabaseUtils.queryNumEntries(db.getReadableDatabase(), search.getString(R.string.db_tbl_appointment)));
    }

    /** Group search: the group picked in GroupSelectDialog filters the appointments. */
    @Test
    public void searchByGroupListsThatGroupsAppointments() {
        CsAppMl23Activity main = AppStarter.start().get();
        SearchServiceReservationActivity search = openSearch(main, R.id.searchbygroup_btn, SearchServiceReservationActivity.class);
        search.findViewById(R.id.srchPerSrvc_service_spinner_btn).performClick();
        idle();
        // The group dialog lists one text button per group, and the one labelled "Room 4" is
        // clicked.
        LinearLayout buttons = ShadowDialog.getLatestDialog().findViewById(R.id.items_list_ll);
        for (int i = 0; i < buttons.getChildCount(); i++)
            if ("Room 4".equals(((TextView) buttons.getChildAt(i)).getText().toString())) buttons.getChildAt(i).performClick();
        LinearLayout rows = search.findViewById(R.id.text_rows_ll);
        // The group screen's work runs in searchTask, not loadTask, so the wait is written here
        // instead of using waitLoaded.
        waitFor(() -> search.searchTask != null && search.searchTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
        assertEquals(3, rows.getChildCount()); // appointments 3, 11 and 19: "Meeting"
        for (int i = 0; i < 3; i++) assertTrue(allText(rows.getChildAt(i)).contains("Meeting"));
        rows.getChildAt(1).performClick();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 1);
        // Row 1 is tomorrow's appointment, and its day of month comes back in the "to_day" extra.
        assertEquals(day.get(Calendar.DAY_OF_MONTH), shadowOf(search).getResultIntent().getIntExtra("to_day", -1));
    }

    /** Text search (md=1): title and note are searched; the options dialog narrows to the title and the range. */
    @Test
    public void textSearchFollowsTheOptionsAndTheDateRange() {
        CsAppMl23Activity main = AppStarter.start().get();
        SearchReservationActivity search = openSearch(main, R.id.searchbytext_btn, SearchReservationActivity.class);
        typeText(search, "co");
        // Text search starts only from the search button, not from typing.
        search.findViewById(R.id.search_btn).performClick();
        LinearLayout rows = search.findViewById(R.id.text_rows_ll);
        waitLoaded(search);
        assertEquals(9, rows.getChildCount()); // title "Consultation" x6, note "Second visit" x3
        search.findViewById(R.id.menu_btn).performClick();
        idle();
        Dialog options = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, options.findViewById(R.id.textsearch_cboxes_ll).getVisibility());
        ((CheckBox) options.findViewById(R.id.opt_descr_cb)).setChecked(false);
        // Clearing the note box reloads at once; only the 6 title matches remain.
        waitLoaded(search);
        assertEquals(6, rows.getChildCount());
        for (int i = 0; i < 6; i++) assertTrue(allText(rows.getChildAt(i)).contains("Consultation"));

        // range end: tomorrow, picked in the date picker
        options.findViewById(R.id.srch_opt_to).performClick();
        idle();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // The picked end date cuts off the later consultations.
        pickDate(search, tomorrow);
        waitLoaded(search);
        assertEquals(4, rows.getChildCount()); // today's and tomorrow's two consultations
        // The header ends with the range's end date, formatted as a full date.
        assertTrue(((TextView) search.findViewById(R.id.hdr_label)).getText().toString()
                .endsWith(DateTimeFormats.formatFullDate(search, tomorrow)));
    }

    /** From a customer (menu -> customers -> a customer -> search, "cid"): the search runs at once, and a tapped row opens the calendar at its date. */
    @Test
    public void searchFromCustomerOpensTheCalendarAtTheRow() {
        CsAppMl23Activity main = AppStarter.start().get();
        CustomersActivity customers = openFromMenu(main, R.id.app_opt_customers, CustomersActivity.class);
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // The customer row is found by its "cu_5" content description, and its parent view is the
        // clickable row.
        customers.getWindow().getDecorView().findViewsWithText(found, "cu_5", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        ((View) found.get(0).getParent()).performClick(); // Eva Wilson: appointments 18 and 20
        clickInLatestDialog(R.id.search_btn);
        Intent intent = shadowOf(customers).getNextStartedActivity();
        // The "cid" extra carries the customer's id, 5.
        assertEquals(5L, intent.getLongExtra("cid", -1));
        SearchReservationActivity search = Robolectric.buildActivity(SearchReservationActivity.class, intent).setup().get();
        LinearLayout rows = search.findViewById(R.id.text_rows_ll);
        waitLoaded(search);
        // Built with "cid", the search runs without any typing and lists that customer's 2
        // appointments.
        assertEquals(2, rows.getChildCount());
        rows.getChildAt(1).performClick();
        Intent calendar = shadowOf(search).getNextStartedActivity();
        assertEquals(CsAppMl23Activity.class.getName(), calendar.getComponent().getClassName());
        // Row 1 starts the calendar with "to_time" set to 13:15.
        assertEquals(DateTimeFormats.formatTimeOfDay(search, 13, 15), calendar.getStringExtra("to_time"));
        // Opened from a customer, the search stays open after starting the calendar, unlike the
        // calendar-started search, which finishes.
        assertFalse(search.isFinishing());
    }

    /** A report file from the file menu (shown on the settings screen; nothing opens the menu yet) is shown, shared and printed. */
    @Test
    @Config(shadows = {LoadingWebView.class, Printer.class})
    public void htmlViewerShowsSharesAndPrintsALocalFile() throws Exception {
        AppConfigActivity cfg = openSettings(AppStarter.start().get());
        File report = reportFile(cfg);
        // The callback given to the file menu always returns true.
        FileMenuDialog.showFileMenu(cfg, report, msg -> true);
        clickInLatestDialog(R.id.view_btn);
        Intent view = shadowOf(cfg).getNextStartedActivity();
        ActHtmlViewer viewer = Robolectric.buildActivity(ActHtmlViewer.class, view).setup().get();
        // Lets the viewer's posted load run before the header and the loaded URL are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(report.getAbsolutePath(), ((TextView) viewer.findViewById(R.id.hdr_label)).getText().toString());
        assertEquals("file:///" + report.getPath(), shadowOf((WebView) viewer.findViewById(R.id.web_view)).getLastLoadedUrl());

        viewer.findViewById(R.id.share_btn).performClick();
        Intent send = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(send.getData(), stream); // the FileProvider's content Uri, readable by the receiver
        // Reading the shared Uri through the viewer's content resolver must return the report's
        // bytes.
        try (InputStream in = viewer.getContentResolver().openInputStream(stream)) {
            assertEquals("<html>Report</html>", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        viewer.findViewById(R.id.prt_btn).performClick();
        idle();
        // The print job is named after the app name and the file name, joined by "/".
        assertEquals(Arrays.asList(viewer.getString(R.string.app_name) + "/" + report.getName()), Printer.names);
    }

    /** A file gone before it is shown or printed: the viewer closes, loads nothing and prints nothing. */
    @Test
    @Config(shadows = {LoadingWebView.class, Printer.class})
    public void htmlViewerOfAMissingFileCloses() throws Exception {
        AppConfigActivity cfg = openSettings(AppStarter.start().get());
        File report = reportFile(cfg);
        FileMenuDialog.showFileMenu(cfg, report, msg -> true);
        clickInLatestDialog(R.id.view_btn);
        ActHtmlViewer viewer = Robolectric.buildActivity(ActHtmlViewer.class, shadowOf(cfg).getNextStartedActivity()).setup().get();
        // The report is deleted after the viewer is built but before the print button is pressed.
        assertTrue(report.delete());
        viewer.findViewById(R.id.prt_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Finding the file gone, the viewer finishes, loads no URL and starts no print job.
        assertTrue(viewer.isFinishing());
        assertNull(shadowOf((WebView) viewer.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertTrue(Printer.names.isEmpty());
    }

    /** A WebView whose pages finish loading, as a device's do. */
    @Implements(WebView.class)
    public static class LoadingWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void loadUrl(String url) {
            // Runs the page-load callbacks before the default shadow loadUrl, so the app's
            // WebViewClient sees the page finish.
            performSuccessfulPageLoadClientCallbacks();
            super.loadUrl(url);
        }
    }

    // ---- helpers

    /** Waits until the search screen's latest load has finished and its rows are shown. */
    static void waitLoaded(SearchReservationActivity search) {
        // Waits until a load task exists and has FINISHED, then idles so the rows it produced are
        // in the layout.
        waitFor(() -> search.loadTask != null && search.loadTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
        idle();
    }

    /** A report in the app's HTML folder. */
    static File reportFile(Activity a) throws Exception {
        // Empties the recorded print names so that counts start from zero in each test.
        Printer.clear();
        // The report goes under the folder named by the app_cfg_param_bcp_path setting, in
        // HTML/Rpt_1.html; mkdirs creates the missing folders and Files.write replaces any earlier
        // content.
        File report = new File(SettingsStore.getConfigValue(a, a.getString(R.string.app_cfg_param_bcp_path)), "HTML/Rpt_1.html");
        report.getParentFile().mkdirs();
        Files.write(report.toPath(), "<html>Report</html>".getBytes(StandardCharsets.UTF_8));
        return report;
    }

    static void clickInLatestDialog(int id) {
        // Idles before the lookup so the latest dialog is the one the previous click opened, and
        // again after the click so its effects have run.
        idle();
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle();
    }

    /** Main menu -> search -> one of the three search buttons; builds the started screen. */
    static <T extends Activity> T openSearch(CsAppMl23Activity main, int buttonId, Class<T> cls) {
        // The top spare hour button opens the main menu, then the search option, then the chosen
        // search button.
        main.findViewById(R.id.hour_btns_topSpare).performClick();
        clickInLatestDialog(R.id.app_opt_search);
        clickInLatestDialog(buttonId);
        // Only peeks at the started intent, leaving it queued for a test that later passes it to
        // receiveResult.
        Intent next = shadowOf(main).peekNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    static void typeText(Activity a, String text) {
        ((TextView) a.findViewById(R.id.customer_edit)).setText(text);
        idle();
    }
}
