/*
 * Drives the reservation app's report, to-do, history-log and home-screen widget flows end to end
 * under Robolectric, clicking through menus, dialogs and child activities as a user would. Before
 * each test a fresh temporary "storage" folder is handed to Docs, so the files a report writes can
 * be checked on disk under the "Book" folder of Docs.root. Child screens are driven through
 * ActivityControllers: backTo hands a finished child's result back to its parent, and openViewer
 * catches and loads the HTML viewer a report starts. The widget test swaps in the WidgetHost
 * shadow so redraw requests are recorded instead of sent.
 */
package gmin.app.reservations.ts.free;

import static org.junit.Assert.*;
import static gmin.app.reservations.servant.free.TestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Calendar;
import java.util.Locale;

import gmin.app.lib.modcsappcommon.ActHtmlViewerCL;
import gmin.app.lib.modcsappcommon.saf.SafFsUtils;
import gmin.app.reservations.servant.free.AppStarter;
import gmin.app.reservations.servant.free.CsAppMl23Activity;
import gmin.app.reservations.servant.free.EntryStore;
import gmin.app.reservations.servant.free.R;
import gmin.app.reservations.servant.free.TestSupport.Docs;
import gmin.app.reservations.servant.free.ReservationDb;
import gmin.app.reservations.servant.free.SettingsStore;
import gmin.app.reservations.servant.free.TodoTaskStore;
import gmin.app.reservations.ts.free.history.ActEditHistoryEntry;
import gmin.app.reservations.ts.free.history.ActHistoryLog;
import gmin.app.reservations.ts.free.history.DlgAddHistClosingComment;
import gmin.app.reservations.ts.free.rpt.SelRsvItems4rptDlg;
import gmin.app.reservations.ts.free.tdl.CreateTaskActivity;
import gmin.app.reservations.ts.free.tdl.ToDoTasksActivity;
import gmin.app.reservations.ts.free.widget.MyAppWidgetProvider;
import gmin.app.reservations.ts.free.widget.WidgetService;

/** Report, to-do, history and widget jobs. */
@RunWith(RobolectricTestRunner.class)
public class ReportJobsTest {

    /**
     * JUnit creates a new folder for each test and deletes it afterwards, so no report file
     * carries over into the next test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void storage() throws IOException {
        // Runs before every test, after the rule has made tmp; the tests later look for written
        // files under Docs.root.
        Docs.install(tmp.newFolder("storage"));
    }

    /** Menu -> save to file; sections chosen; OK asks for the app folder first; both reports land there and open in the viewer. */
    @Test
    public void htmlReportGoesIntoTheAppFolderAndOpensInTheViewer() throws Exception {
        CsAppMl23Activity main = AppStarter.start().get();
        SelRsvItems4rptDlg dlg = openFromMenu(main, R.id.app_opt_save2file, SelRsvItems4rptDlg.class);
        ((CheckBox) dlg.findViewById(R.id.customers_cb)).setChecked(false);
        dlg.findViewById(R.id.dlg_ok_btn).performClick();
        idle();
        // No app folder is granted yet, so OK first raises an alert; its positive button leads to
        // the folder picker.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The picker is answered for dlg, then its started intent is drained so the next
        // getNextStartedActivity returns the viewer, not the picker.
        Docs.pickTree(dlg);
        shadowOf(dlg).getNextStartedActivity(); // the picker, answered above

        // The timetable goes first with reportWaits true, because the range report's task waits
        // for this viewer to load before it continues; swapping the two calls would stall.
        ActHtmlViewerCL timetable = openViewer(dlg, true);
        ActHtmlViewerCL report = openViewer(dlg, false);
        AppStarter.settle();
        // The %< flags reuse the one Calendar argument, giving a four-digit year, two-digit month
        // and two-digit day with no separators.
        String day = String.format("%tY%<tm%<td", Calendar.getInstance());
        assertEquals("Rpt_" + day + ".html", ((TextView) timetable.findViewById(R.id.hdr_label)).getText().toString());
        String reportName = ((TextView) report.findViewById(R.id.hdr_label)).getText().toString();
        // Only the prefix is fixed, since the name goes on after the day and a dash; the exact
        // name read from the header is then used to open the file.
        assertTrue(reportName, reportName.startsWith("appointments_report_" + day + "-"));
        File[] files = new File(Docs.root, "Book").listFiles();
        // Exactly two files: the timetable and the appointments report.
        assertEquals(2, files.length);
        String html = new String(Files.readAllBytes(new File(Docs.root, "Book/" + reportName).toPath()), StandardCharsets.UTF_8);
        assertTrue(html.contains("Consultation"));   // appointments
        assertTrue(html.contains("Staff D"));        // groups section
        assertFalse(html.contains("Prefers mornings")); // customers section left out
        // The OK button is enabled again once both reports are done.
        assertTrue(dlg.findViewById(R.id.dlg_ok_btn).isEnabled());
    }

    /** No backup path set: the reports are written under the device storage, moved to the app folder and open in the viewer. */
    @Test
    public void reportsOpenInTheViewerWithAnEmptyBackupPath() throws Exception {
        CsAppMl23Activity main = AppStarter.start().get();
        // Granting the folder up front skips the alert and picker of the first test, so OK goes
        // straight to writing.
        grantAppFolder(main);
        SettingsStore.setConfigValue(main, main.getString(R.string.app_cfg_param_bcp_path), "");
        SelRsvItems4rptDlg dlg = openFromMenu(main, R.id.app_opt_save2file, SelRsvItems4rptDlg.class);
        dlg.findViewById(R.id.dlg_ok_btn).performClick();
        openViewer(dlg, true);
        openViewer(dlg, false);
        ToDoTasksActivity tasks = openFromMenu(main, R.id.app_opt_tasks, ToDoTasksActivity.class);
        tasks.findViewById(R.id.tdl_report_btn).performClick();
        assertEquals("tasks_report.html", ((TextView) openViewer(tasks, false).findViewById(R.id.hdr_label)).getText().toString());
        // Three files: the two range reports plus tasks_report.html.
        assertEquals(3, new File(Docs.root, "Book").list().length);
    }

    /** The app folder refuses the files: the dialog says the report was not saved. */
    @Test
    public void reportThatCannotBeStoredSaysNotSaved() throws Exception {
        CsAppMl23Activity main = AppStarter.start().get();
        grantAppFolder(main);
        // Setting Docs.full is what makes the app folder refuse the files in this test.
        Docs.full = true;
        SelRsvItems4rptDlg dlg = openFromMenu(main, R.id.app_opt_save2file, SelRsvItems4rptDlg.class);
        dlg.findViewById(R.id.dlg_ok_btn).performClick();
        // The result dialog appears only after background work, so the test polls for it rather
        // than checking right after the click.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(dlg.getString(R.string.text_file_not_saved), shadowOf(result).getMessage().toString());
        // A report that was not saved starts no viewer and leaves the folder empty.
        assertNull(shadowOf(dlg).getNextStartedActivity());
        assertEquals(0, new File(Docs.root, "Book").list().length);
    }

    /** Menu -> tasks; a task is created (date picked), edited and deleted through CreateTaskActivity. */
    @Test
    public void toDoTaskIsCreatedEditedAndDeleted() {
        CsAppMl23Activity main = AppStarter.start().get();
        // The controller is kept, not just the activity, so backTo can resume the list and deliver
        // child results to it.
        ActivityController<ToDoTasksActivity> tasksCtl = controllerFromMenu(main, R.id.app_opt_tasks, ToDoTasksActivity.class);
        ToDoTasksActivity tasks = tasksCtl.get();
        LinearLayout rows = tasks.findViewById(R.id.items_ll);
        // Row counts are checked relative to this starting count, not as absolute numbers.
        int before = rows.getChildCount();

        tasks.findViewById(R.id.add_new_btn).performClick();
        ActivityController<CreateTaskActivity> edit = child(tasks, CreateTaskActivity.class);
        ((EditText) edit.get().findViewById(R.id.title_et)).setText("Order paint");
        ((EditText) edit.get().findViewById(R.id.desc_text)).setText("white, 10 l");
        edit.get().findViewById(R.id.date_btn).performClick();
        // Three days ahead makes the due date differ from today; the row must show it as day of
        // month, short month name and year.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 3);
        pickDate(edit.get(), day);
        edit.get().findViewById(R.id.ok_btn).performClick();
        backTo(tasksCtl, edit);
        assertEquals(before + 1, rows.getChildCount());
        View row = findRow(rows, "Order paint");
        assertTrue(allText(row).contains(String.format(Locale.getDefault(), "%te %<tb %<tY", day)));

        // edit: tap the row
        ((ViewGroup) row).getChildAt(1).performClick();
        // Each tap starts a new CreateTaskActivity, so a fresh controller is taken; the previous
        // one was destroyed in backTo.
        edit = child(tasks, CreateTaskActivity.class);
        assertEquals("white, 10 l", ((EditText) edit.get().findViewById(R.id.desc_text)).getText().toString());
        ((EditText) edit.get().findViewById(R.id.title_et)).setText("Order blue paint");
        edit.get().findViewById(R.id.ok_btn).performClick();
        backTo(tasksCtl, edit);
        // The old title must be gone, so the edit replaced the row rather than adding one.
        assertNull(findRow(rows, "Order paint"));
        row = findRow(rows, "Order blue paint");

        // delete, confirmed
        ((ViewGroup) row).getChildAt(1).performClick();
        edit = child(tasks, CreateTaskActivity.class);
        // Delete opens a confirmation dialog; its ok_btn confirms and the edit screen finishes.
        edit.get().findViewById(R.id.delete_btn).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        idle();
        backTo(tasksCtl, edit);
        assertEquals(before, rows.getChildCount());
        // The store is checked as well, so the delete reached the database and not only the list.
        assertEquals(before, TodoTaskStore.loadTasks(tasks, new ReservationDb(tasks)).size());
    }

    /** The to-do report asks for the app folder first, then lists the open tasks and opens in the viewer. */
    @Test
    public void toDoReportListsOpenTasks() throws Exception {
        CsAppMl23Activity main = AppStarter.start().get();
        ToDoTasksActivity tasks = controllerFromMenu(main, R.id.app_opt_tasks, ToDoTasksActivity.class).get();
        // One task due in one day and open, one due now but marked done (1); the report must leave
        // the done one out.
        addTask(tasks, "Call the painter", 1, 0);
        addTask(tasks, "Pay the rent", 0, 1);
        tasks.findViewById(R.id.tdl_report_btn).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Here the picker intent is drained before pickTree, the opposite order to the first test;
        // either way openViewer next sees the viewer.
        shadowOf(tasks).getNextStartedActivity(); // the picker, answered next
        Docs.pickTree(tasks);
        ActHtmlViewerCL viewer = openViewer(tasks, false);
        assertEquals("tasks_report.html", ((TextView) viewer.findViewById(R.id.hdr_label)).getText().toString());
        String html = new String(Files.readAllBytes(new File(Docs.root, "Book/tasks_report.html").toPath()), StandardCharsets.UTF_8);
        assertTrue(html.contains("Call the painter"));
        // The open task is due one day ahead, so the report shows +1, two non-breaking spaces and
        // the day unit.
        assertTrue(html.contains("+1&nbsp;&nbsp;" + tasks.getString(R.string.text_unit_day)));
        assertFalse(html.contains("Pay the rent"));
    }

    /** A task ticked done asks for its closing comment and shows in the history log, by period and by search. */
    @Test
    public void finishedTaskIsLoggedInTheHistory() {
        CsAppMl23Activity main = AppStarter.start().get();
        ActivityController<ToDoTasksActivity> tasksCtl = controllerFromMenu(main, R.id.app_opt_tasks, ToDoTasksActivity.class);
        ToDoTasksActivity tasks = tasksCtl.get();
        // Due two days ago; the task is inserted straight into the store, and the pause and resume
        // on the next line are done so that the list shows it as a row.
        addTask(tasks, "Renew the licence", -2, 0);
        tasksCtl.pause().resume();
        LinearLayout rows = tasks.findViewById(R.id.items_ll);
        ((CheckBox) ((ViewGroup) findRow(rows, "Renew the licence")).getChildAt(0)).setChecked(true);
        ActivityController<DlgAddHistClosingComment> comment = child(tasks, DlgAddHistClosingComment.class);
        assertEquals("Renew the licence", ((TextView) comment.get().findViewById(R.id.entry_title_tv)).getText().toString());
        ((EditText) comment.get().findViewById(R.id.comment_et)).setText("sent by post");
        // Cycling through stop and restart before OK checks that the typed comment survives; the
        // log later shows it.
        comment.pause().stop().restart().start().resume();
        comment.get().findViewById(R.id.ok_btn).performClick();
        backTo(tasksCtl, comment);

        tasks.findViewById(R.id.tdl_history_btn).performClick();
        ActHistoryLog log = child(tasks, ActHistoryLog.class).get();
        RecyclerView list = log.findViewById(R.id.rows_recycler_view);
        // Only the one finished task is in the log.
        assertEquals(1, shownRows(list));
        assertEquals("sent by post", ((TextView) list.getChildAt(0).findViewById(R.id.updt_comment_tv)).getText().toString());
        ((EditText) log.findViewById(R.id.search_etv)).setText("passport");
        // A word found in no title or comment hides the row.
        assertEquals(0, shownRows(list));
        ((EditText) log.findViewById(R.id.search_etv)).setText("by po"); // in the closing comment
        assertEquals(1, shownRows(list));

        // period: an entry finished a month ago shows only under "month" and "all"
        ContentValues old = new ContentValues();
        // 20 days is 20 × 24 × 3600 × 1000 = 1,728,000,000 ms; the L makes the product long, which
        // matters once the day count passes 24, when an int product would overflow.
        old.put(log.getString(R.string.tc_hist_complete_ts), System.currentTimeMillis() - 20L * 24 * 3600 * 1000);
        old.put(log.getString(R.string.tc_hist_title), "Old job");
        // Only completion time and title are set; the row goes straight into the history table.
        new ReservationDb(log).getWritableDatabase().insert(log.getString(R.string.db_tbl_history), null, old);
        ((EditText) log.findViewById(R.id.search_etv)).setText("");
        // With the search cleared there is still only one row, so the default period hides the
        // 20-day-old entry.
        assertEquals(1, shownRows(list));
        log.findViewById(R.id.menu_btn).performClick();
        idle();
        // limit_inMonth in the menu dialog widens the period to a month, which brings in the old
        // entry.
        ShadowDialog.getLatestDialog().findViewById(R.id.limit_inMonth).performClick();
        idle();
        assertEquals(2, shownRows(list));
    }

    /** The footer's edit opens ActEditHistoryEntry; a long press selects an entry and the trash button deletes it after confirmation. */
    @Test
    public void historyEntryIsEditedAndSelectedEntriesDeleted() throws Exception {
        CsAppMl23Activity main = AppStarter.start().get();
        ReservationDb db = new ReservationDb(main);
        // Two entries, both completed now, are inserted directly so the log opens with two rows.
        for (String title : new String[]{"Fix the door", "Clean the office"}) {
            ContentValues v = new ContentValues();
            v.put(main.getString(R.string.tc_hist_complete_ts), System.currentTimeMillis());
            v.put(main.getString(R.string.tc_hist_title), title);
            db.getWritableDatabase().insert(main.getString(R.string.db_tbl_history), null, v);
        }
        ActivityController<ToDoTasksActivity> tasksCtl = controllerFromMenu(main, R.id.app_opt_tasks, ToDoTasksActivity.class);
        tasksCtl.get().findViewById(R.id.tdl_history_btn).performClick();
        ActivityController<ActHistoryLog> logCtl = child(tasksCtl.get(), ActHistoryLog.class);
        ActHistoryLog log = logCtl.get();
        RecyclerView list = log.findViewById(R.id.rows_recycler_view);
        assertEquals(2, shownRows(list));

        // A hold of 0 ms is a tap, which shows the footer for that entry.
        press(list.getChildAt(0), 0); // tap: footer with the entry
        assertEquals(View.VISIBLE, log.findViewById(R.id.fotter_infobar_rl).getVisibility());
        log.findViewById(R.id.fotter_edit_btn).performClick();
        ActivityController<ActEditHistoryEntry> edit = child(log, ActEditHistoryEntry.class);
        ((EditText) edit.get().findViewById(R.id.comment_et)).setText("hinge replaced");
        // The same lifecycle cycle as in the closing comment dialog, so the edited text must
        // survive a stop and restart.
        edit.pause().stop().restart().start().resume();
        edit.get().findViewById(R.id.ok_btn).performClick();
        backTo(logCtl, edit);
        // The first row's title is kept to show later that this entry, and not the other, was
        // deleted.
        String firstTitle = ((TextView) list.getChildAt(0).findViewById(R.id.grp_name_tv)).getText().toString();
        assertEquals("hinge replaced", ((TextView) list.getChildAt(0).findViewById(R.id.updt_comment_tv)).getText().toString());

        // A 750 ms hold is longer than the platform's default long-press timeout, so the row is
        // selected rather than tapped.
        press(list.getChildAt(0), 750); // long press: selected
        log.findViewById(R.id.top_right_btn).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        idle();
        // After the confirmed delete one row is left.
        assertEquals(1, shownRows(list));
        assertNotEquals(firstTitle, ((TextView) list.getChildAt(0).findViewById(R.id.grp_name_tv)).getText().toString());
        assertEquals(1, EntryStore.getEntries(log, db, 5, 5).size());
    }

    /** A placed widget draws the day of its appointments; the main screen's pause asks the widget to redraw. */
    @Test
    @Config(shadows = WidgetHost.class)
    public void widgetShowsTheDayAndIsRefreshedWhenTheMainScreenPauses() {
        ActivityController<CsAppMl23Activity> mainCtl = AppStarter.start();
        Context ctx = mainCtl.get().getApplicationContext();
        // Places a widget of the provider with its layout and returns its id.
        int widgetId = shadowOf(AppWidgetManager.getInstance(ctx)).createWidget(MyAppWidgetProvider.class, R.layout.app_widget);
        // Cleared after placing, so only the requests caused by the pause are counted.
        WidgetHost.notified.clear();
        mainCtl.pause();
        // Exactly one request, for this widget's list view, recorded as "id/viewId".
        assertEquals(Arrays.asList(widgetId + "/" + R.id.widget_list), WidgetHost.notified);
        Intent serviceIntent = new Intent(ctx, WidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Builds the widget service with the widget id and asks it for its row factory, as a
        // launcher would.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(WidgetService.class, serviceIntent).create().get()
                .onGetViewFactory(serviceIntent);
        factory.onCreate();
        // onDataSetChanged loads the rows; a single row holds the day picture.
        factory.onDataSetChanged();
        assertEquals(1, factory.getCount());
        // apply turns the RemoteViews into real views under a throwaway parent, so the image can
        // be read.
        View row = factory.getViewAt(0).apply(ctx, new LinearLayout(ctx));
        android.graphics.Bitmap day = ((android.graphics.drawable.BitmapDrawable) ((ImageView) row.findViewById(R.id.widget_row_image)).getDrawable()).getBitmap();
        // The day bitmap is drawn at the width the provider reports for the widget.
        assertEquals(MyAppWidgetProvider.getWidgetWidth(ctx), day.getWidth());
    }

    /** The launcher holding the widget: the redraw requests it gets. */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        /**
         * Static so every shadow instance adds to one list; it is cleared only by the test that
         * uses it.
         */
        static final List<String> notified = new ArrayList<>();

        @Implementation
        protected void notifyAppWidgetViewDataChanged(int[] ids, int viewId) {
            // Records each id with the view id, e.g. ids {7} and view 42 give "7/42"; nothing is
            // actually redrawn.
            for (int id : ids) notified.add(id + "/" + viewId);
        }
    }

    // ---- helpers

    /** Waits for the next ActHtmlViewerCL a report starts, shows it and lets its page finish loading. */
    static ActHtmlViewerCL openViewer(Activity from, boolean reportWaits) {
        // The one-slot array lets the lambda keep the intent between polls: getNextStartedActivity
        // hands each intent out once, so once caught it is reused, and with reportWaits the poll
        // also waits until ActHtmlViewerCL reports a loaded page.
        Intent[] next = new Intent[1];
        // the range report's task waits for its viewer (markLoaded) before it goes on
        waitFor(() -> (next[0] = next[0] != null ? next[0] : shadowOf(from).getNextStartedActivity()) != null
                && (!reportWaits || ActHtmlViewerCL.isLoaded()));
        // The started activity must be the viewer, not some other screen.
        assertEquals(ActHtmlViewerCL.class.getName(), next[0].getComponent().getClassName());
        ActHtmlViewerCL viewer = Robolectric.buildActivity(ActHtmlViewerCL.class, next[0]).setup().get();
        // Robolectric renders no page, so the WebView's page-load callbacks are fired by hand.
        shadowOf((WebView) viewer.findViewById(R.id.web_view)).performSuccessfulPageLoadClientCallbacks();
        // Advances the main looper 300 ms so posts delayed after the load run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        idle();
        // The loaded flag is clear again once the viewer has settled, so the next openViewer waits
        // for a new load.
        assertFalse(ActHtmlViewerCL.isLoaded());
        return viewer;
    }

    /** The app folder as an earlier pick (settings, report) left it. */
    static void grantAppFolder(Activity a) {
        // Hands handlePickedAppDir an intent carrying Docs.TREE, the shape of a picker result.
        new SafFsUtils().handlePickedAppDir(a, new Intent().setData(Docs.TREE));
    }

    /**
     * Inserts a task straight into the store; daysAhead may be negative (-2 gives now minus
     * 172,800,000 ms), 24L keeps the product long, and done is 0 for open, 1 for done.
     */
    static ContentValues addTask(Activity a, String title, int daysAhead, int done) {
        ContentValues v = new ContentValues();
        v.put(a.getString(R.string.tc_todotask_title), title);
        v.put(a.getString(R.string.tc_todotask_desc), "");
        v.put(a.getString(R.string.tc_todotask_progress), "");
        v.put(a.getString(R.string.tc_todotask_due_ts), System.currentTimeMillis() + daysAhead * 24L * 3600 * 1000);
        v.put(a.getString(R.string.tc_todotask_done), done);
        v.put(a.getString(R.string.tc_create_ts), System.currentTimeMillis());
        TodoTaskStore.insertTask(v, a, new ReservationDb(a));
        return v;
    }

    /** The child has finished: its result goes back to the parent, which comes to the front again. */
    static void backTo(ActivityController<? extends Activity> parent, ActivityController<? extends Activity> child) {
        // The child must have finished itself, e.g. after OK or a confirmed delete.
        assertTrue(child.get().isFinishing());
        // Delivers the child's result code and data to the parent against the intent that started
        // the child.
        shadowOf(parent.get()).receiveResult(child.getIntent(), shadowOf(child.get()).getResultCode(), shadowOf(child.get()).getResultIntent());
        // The child is torn down so a later child call starts from the next started activity.
        child.pause().stop().destroy();
        // Pausing and resuming the parent mimics it returning to the front, so it can reload its
        // rows.
        parent.pause().resume();
        idle();
    }

    /**
     * Returns the first row whose text contains textPart, or null; the null lets tests assert that
     * a row is gone.
     */
    static View findRow(LinearLayout rows, String textPart) {
        for (int i = 0; i < rows.getChildCount(); i++)
            if (allText(rows.getChildAt(i)).contains(textPart)) return rows.getChildAt(i);
        return null;
    }

    /** Lays the list out as the screen would and counts its rows. */
    static int shownRows(RecyclerView list) {
        idle();
        // A RecyclerView creates its child views only during layout, so the list is measured and
        // laid out at an exact 1080 × 1920 before counting; without this the count would be stale.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildCount();
    }

    /** A finger down on the row, held for heldMs, then lifted. */
    static void press(View row, long heldMs) throws InterruptedException {
        // One uptime base serves as down time for both events, so the up event lies heldMs after
        // the down.
        long t = android.os.SystemClock.uptimeMillis();
        row.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The thread really sleeps for the hold; with 0 no sleep happens and the gesture is a tap.
        if (heldMs > 0) Thread.sleep(heldMs);
        row.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + heldMs, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        // Idles so the click or long-click work posted by the touch handling runs before the test
        // goes on.
        idle();
    }
}
