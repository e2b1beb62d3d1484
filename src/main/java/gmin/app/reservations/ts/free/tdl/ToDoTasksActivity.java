package gmin.app.reservations.ts.free.tdl;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import gmin.app.lib.modcsappcommon.saf.SafFsUtils;
import gmin.app.reservations.servant.free.AppointmentDao;
import gmin.app.reservations.servant.free.DateTimeFormats;
import gmin.app.reservations.servant.free.R;
import gmin.app.reservations.servant.free.ReservationDb;
import gmin.app.reservations.servant.free.RowValues;
import gmin.app.reservations.servant.free.ServantDb;
import gmin.app.reservations.servant.free.TodoTaskStore;
import gmin.app.reservations.servant.free.UiHelper;
import gmin.app.reservations.servant.free.UserRepository;
import gmin.app.reservations.ts.free.history.ActHistoryLog;
import gmin.app.reservations.ts.free.history.DlgAddHistClosingComment;
import gmin.app.reservations.ts.free.rpt.HtmlReports;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * The to-do task list (menu app_opt_tasks): every task by due time, a box to mark it done, a tap
 * opens it in CreateTaskActivity ("td" = task id), the add button opens a new one. A task ticked done
 * is logged in the history (ActHistoryLog, the history button) and asked for its closing comment;
 * the report button writes the to-do HTML report once the app folder is granted. The statics are
 * shared with HtmlReports.writeTasksReport.
 */
public class ToDoTasksActivity extends Activity {

    static final int EDIT_TASK_REQUEST = 13928;

    private Activity activity = this;
    private ReservationDb database = null;

    /**
     * Summary cell of the to-do report: open tasks of the type (1 linked to a reservation, 2 not
     * linked, other both), how many of them are due within hours2Complete hours (overdue ones
     * included), and, in red, how many are overdue or due within minutes2Alert minutes.
     */
    public static String getTasksSummary(int type, int minutes2Alert, int hours2Complete, Activity act) {
        ReservationDb db = new ReservationDb(act.getApplicationContext());
        int open = 0, due = 0, alert = 0;
        long now = System.currentTimeMillis();
        try {
            for (RowValues row : TodoTaskStore.loadTasks(act, db)) {
                ContentValues v = row.getValues();
                long rsvId = v.getAsLong(act.getString(R.string.tc_todotask_rsv_id));
                if (v.getAsInteger(act.getString(R.string.tc_todotask_done)) == 1) continue;
                if (type == 1 && rsvId == -1L) continue;
                if (type == 2 && rsvId != -1L) continue;
                long dueTs = getDueTime(v, act, db);
                open++;
                if (dueTs <= now + hours2Complete * 3600000L) due++;
                if (dueTs <= now + minutes2Alert * 60000L) alert++;
            }
        } finally {
            db.close();
        }
        String dueLabel = act.getString(R.string.text_Due).replace(":", "");
        return "<b>" + open + "</b>&nbsp;&nbsp;&nbsp;" + dueLabel + ": <b>" + due + "</b>"
                + (alert > 0 ? "&nbsp;&nbsp;<b style=\"color:#C00000\">(" + alert + ")</b>" : "");
    }

    /** Start of the reservation in epoch ms, or -1 when the reservation does not exist. */
    public static long resolveDueTime(long rsvId, Activity act, ReservationDb db) {
        ContentValues v = AppointmentDao.getAppointmentValues(rsvId, act, db);
        if (v == null || v.getAsInteger(act.getString(R.string.tc_appointment_year)) == null) return -1;
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(v.getAsInteger(act.getString(R.string.tc_appointment_year)),
                v.getAsInteger(act.getString(R.string.tc_appointment_month)),
                v.getAsInteger(act.getString(R.string.tc_appointment_day)),
                v.getAsInteger(act.getString(R.string.tc_appointment_hour)),
                v.getAsInteger(act.getString(R.string.tc_appointment_minute)), 0);
        return cal.getTimeInMillis();
    }

    /**
     * Plain-text title of a reservation-linked task: group name, reservation title and the
     * participants' "surname name" (", "-joined), empty parts left out, " - " between parts.
     */
    public static String formatReservationTitle(Activity act, ReservationDb db, String servantName,
                                                 String title, String personsIdList) {
        String persons = "";
        for (long personId : AppointmentDao.parseIdList(personsIdList)) {
            String name = UserRepository.getDisplayName(act, db, personId, 2);
            if (name == null || name.isEmpty()) continue;
            if (!persons.isEmpty()) persons += ", ";
            persons += name;
        }
        String result = "";
        for (String part : new String[]{servantName, title, persons}) {
            if (part == null || part.trim().isEmpty()) continue;
            if (!result.isEmpty()) result += " - ";
            result += part.trim();
        }
        return result;
    }

    // A task linked to a reservation without a sub-item is due when the reservation starts.
    private static long getDueTime(ContentValues v, Activity act, ReservationDb db) {
        long rsvId = v.getAsLong(act.getString(R.string.tc_todotask_rsv_id));
        if (rsvId != -1L && v.getAsLong(act.getString(R.string.tc_todotask_subitem_id)) == -1L) {
            long ts = resolveDueTime(rsvId, act, db);
            if (ts != -1) return ts;
        }
        return v.getAsLong(act.getString(R.string.tc_todotask_due_ts));
    }

    private void loadList() {
        LinearLayout list = (LinearLayout) findViewById(R.id.items_ll);
        list.removeAllViews();
        ArrayList<RowValues> tasks = TodoTaskStore.loadTasks(activity, database);
        HashMap<Long, String> servantNames = ServantDb.mapIdToName(activity, database);
        Calendar cal = Calendar.getInstance();
        for (final RowValues row : tasks) {
            ContentValues v = row.getValues();
            String text = v.getAsString(getString(R.string.tc_todotask_title));
            long rsvId = v.getAsLong(getString(R.string.tc_todotask_rsv_id));
            if (rsvId != -1L) {
                ContentValues rsv = AppointmentDao.getAppointmentValues(rsvId, activity, database);
                if (rsv != null && rsv.size() > 0) {
                    String linked = formatReservationTitle(activity, database,
                            servantNames.get(rsv.getAsLong(getString(R.string.tc_appointment_servant_id))),
                            rsv.getAsString(getString(R.string.tc_appointment_title)),
                            rsv.getAsString(getString(R.string.tc_rsv_persons_list)));
                    if (text == null || text.isEmpty()) text = linked;
                    else if (!linked.isEmpty()) text = text + " (" + linked + ")";
                }
            }
            cal.setTimeInMillis(getDueTime(v, activity, database));
            boolean done = v.getAsInteger(getString(R.string.tc_todotask_done)) == 1;

            LinearLayout rowLl = new LinearLayout(activity);
            rowLl.setOrientation(LinearLayout.HORIZONTAL);
            CheckBox doneCb = new CheckBox(activity);
            doneCb.setChecked(done);
            doneCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ContentValues cv = new ContentValues();
                    cv.put(getString(R.string.tc_todotask_done), isChecked ? 1 : 0);
                    cv.put(getString(R.string.tc_todotask_done_ts), isChecked ? System.currentTimeMillis() : -1L);
                    TodoTaskStore.updateTask(row.getRowId(), cv, activity, database);
                    if (isChecked) logDone(row.getValues());
                    loadList();
                }
            });
            rowLl.addView(doneCb);

            TextView tv = new TextView(activity);
            tv.setText(String.format(Locale.getDefault(), "%te %tb %tY  ", cal, cal, cal)
                    + DateTimeFormats.formatTimeOfDay(activity, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))
                    + "\n" + (text == null ? "" : text));
            tv.setTextColor(UiHelper.getColorFromAttr(activity, done ? R.attr.textGrayColor : R.attr.textWhiteColor));
            tv.setPadding(8, 12, 8, 12);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(activity, CreateTaskActivity.class);
                    intent.putExtra("td", row.getRowId());
                    startActivityForResult(intent, EDIT_TASK_REQUEST);
                }
            });
            rowLl.addView(tv, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            list.addView(rowLl);
        }
    }

    // A finished task goes into the history log (a to-do entry: no reservation start), then its closing comment is asked for.
    private void logDone(ContentValues task) {
        ContentValues hist = new ContentValues();
        hist.put(getString(R.string.tc_hist_complete_ts), System.currentTimeMillis());
        hist.put(getString(R.string.tc_hist_title), task.getAsString(getString(R.string.tc_todotask_title)));
        hist.put(getString(R.string.tc_hist_td_due_ts), getDueTime(task, activity, database));
        hist.put(getString(R.string.tc_hist_desc), task.getAsString(getString(R.string.tc_todotask_desc)));
        hist.put(getString(R.string.tc_hist_progress), task.getAsString(getString(R.string.tc_todotask_progress)));
        long entryId = database.getWritableDatabase().insert(getString(R.string.db_tbl_history), null, hist);
        if (entryId != -1) startActivity(new Intent(activity, DlgAddHistClosingComment.class).putExtra("id", entryId));
    }

    // Open tasks of both kinds, whatever their due time; due within a day counted, within an hour in red.
    private void writeReport() {
        SafFsUtils saf = new SafFsUtils();
        if (!saf.hasAppDirAccess(activity)) saf.launchAppDirPicker(activity);
        else HtmlReports.writeTasksReport(0, 60, 24, Long.MAX_VALUE, activity, database);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 17032 || resultCode != RESULT_OK) return; // the app folder picked for the report
        new SafFsUtils().handlePickedAppDir(activity, data);
        if (new SafFsUtils().hasAppDirAccess(activity)) writeReport();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiHelper.applyThemeFromPrefs(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.todo_tasks_act);

        database = new ReservationDb(getApplicationContext());

        findViewById(R.id.add_new_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(activity, CreateTaskActivity.class), EDIT_TASK_REQUEST);
            }
        });
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.tdl_report_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                writeReport();
            }
        });
        findViewById(R.id.tdl_history_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(activity, ActHistoryLog.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs on return from CreateTaskActivity, so saved or deleted tasks show at once.
        loadList();
    }

    @Override
    protected void onDestroy() {
        if (database != null) database.close();
        super.onDestroy();
    }
}
