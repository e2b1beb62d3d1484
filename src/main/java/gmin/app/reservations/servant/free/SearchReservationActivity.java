/*
 * Finds reservations in a saved date range, either for one person picked from the user table or by
 * free text over title and note, and lists each match as a row that hands its date and time back
 * when tapped. onCreate reads the mode and contact id from the launching intent, restores the
 * range, loads user names for suggestions and wires the buttons. onStart, the option dialog, date
 * results and the name watcher all lead to a new ReservationLoadTask, and the previous task is
 * cancelled first. The task runs loadReservations on a worker thread, which queries ReservationDb,
 * builds the row views and posts every change to the layout through the shared handler, so
 * clearing, adding and button toggling happen on the UI thread in posting order. fromDate, toDate,
 * searchMode, loadTask and the two row containers are the state these paths share.
 */
package gmin.app.reservations.servant.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import gmin.app.lib.modcsappcommon.DisplayUtils;

/**
 * A tapped row returns its appointment's year, month, day and time as the extras to_year,
 * to_month, to_day and to_time. The OK button and onDestroy return -1 for each number and an empty
 * time, and the back key returns RESULT_OK with no data.
 */
public class SearchReservationActivity extends Activity {

    private AdView adView;

    /**
     * Static, so it is shared by every instance; onCreate sets it from the "md" extra, default 0,
     * and the code compares it against modePerson and modeText below.
     */
    private static int searchMode = 0;
    public static int modePerson = 0;
    public static int modeText = 1;

    /**
     * Static text colours read from the current theme in onCreate; the result rows use colours 1,
     * 2, 3 and 6.
     */
    static int rowColor1;
    static int rowColor2;
    static int rowColor3;
    static int rowColor4;
    static int rowColor5;
    static int rowColor6;

    /**
     * Created while the activity is constructed on the main thread, so every Runnable the worker
     * thread posts here runs on the UI thread, one after another in posting order.
     */
    Handler handler = new Handler();

    /**
     * The current background search. Every place that starts a search cancels this task first and
     * then replaces it.
     */
    ReservationLoadTask loadTask = null;

    SettingsStore configHelper = null;
    ReservationDb dbHelper = null;
    ContentValues settingValues = null;

    /**
     * Maps each user id to "surname name"; typed text is resolved to an id by an exact match on
     * the trimmed value, and contactId is turned back into a name through it.
     */
    private TaggedMap<Long, String> userNameMap = new TaggedMap<Long,String>();
    /**
     * Both are filled only in person mode when at least one user exists, and then back the
     * drop-down of the name field.
     */
    private static String[] userNames;
    private static ArrayAdapter<String> suggestionAdapter;

    /**
     * Set to -1 in onCreate. onSearchClick starts its person lookup from this value, so when no
     * name matches, the id stays equal to it and no search starts.
     */
    long selectedPersonId = -1;

    /**
     * Taken from the "cid" extra, -1 when absent; used to prefill the name field and as the person
     * id when search options change.
     */
    long contactId = -1;

    /**
     * Reset to -1 at the start of each load and set to a measured width for every row built, so -1
     * after the loop means the query produced no visible row.
     */
    int checkBoxWidth = -1;

    /**
     * Created in onCreate from saved timestamps and changed only by date-picker results; only
     * their year, month and day enter the query.
     */
    Calendar fromDate = null;
    Calendar toDate = null;

    /**
     * Gives the anonymous classes and the inner task a direct reference to this activity.
     */
    Activity activity = this;

    AutoCompleteTextView customerEdit;

    /**
     * Reads every row of the user table, with no where clause, and rebuilds userNameMap from it.
     * Clearing first means a second call replaces the entries rather than adding to them. The
     * method returns true in every path.
     */
    private boolean loadUserNames() {

        TaggedMap<Long, String> result = new TaggedMap<Long, String>();

        final String TABLE_NAME = getApplicationContext().getResources().getString(R.string.db_tbl_user);
        final String[] projection = {
                BaseColumns._ID,
                getApplicationContext().getResources().getString(R.string.tc_user_name),
                getApplicationContext().getResources().getString(R.string.tc_user_surname)
        };
        final String[] selectionArgs = new String[]{"*"};

        Cursor c = dbHelper.getReadableDatabase().query(
                TABLE_NAME,  // The table to query
                projection,  // The columns to return
                null,    // The columns for the WHERE clause
                null,  // The values for the WHERE clause
                null,    // don't group the rows
                null,
                null,
                null
        );
        userNameMap.clear();
        // Passes the current selectedPersonId to the map, which is -1 when onCreate makes the
        // call.
        userNameMap.setTimestamp(selectedPersonId);

        // With no cursor or no rows the map stays empty, and onCreate then attaches no
        // suggestions.
        if (c != null) {
            if (c.moveToFirst()) {
                Long _id = new Long(0);
                do {
                    _id = c.getLong(c.getColumnIndex(BaseColumns._ID));
                    // The value is the surname, one space, then the name, so surname S and name N
                    // give "S N"; typed text must equal this form exactly to select the person.
                    userNameMap.put(_id,
                            c.getString(
                                    c.getColumnIndex(
                                            getApplicationContext().getResources().getString(R.string.tc_user_surname)))
                                    + " " +
                                    c.getString(
                                            c.getColumnIndex(
                                                    getApplicationContext().getResources().getString(R.string.tc_user_name)))
                    );
                } while (c.moveToNext());
            }
        }

        if (c != null) c.close();

        return true;
    }

    /**
     * Runs one search: personId filters rows in person mode and has no effect in text mode.
     */
    class ReservationLoadTask extends AsyncTask<Void, String, Integer> {
        private Handler uiHandler = null;
        private long personId = -1;

        public ReservationLoadTask(Handler handler, long personId) {
            super();
            this.personId = personId;
            this.uiHandler = handler;
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * Runs only when the task was not cancelled, since AsyncTask calls onCancelled instead, so
         * the buttons of a cancelled run stay disabled until the task that replaced it finishes.
         */
        @Override
        protected void onPostExecute(Integer result) {
            if (this.uiHandler == null) return;
            this.uiHandler.post(new Runnable() {
                public void run() {
                    ImageView searchBtn = (ImageView) activity.findViewById(R.id.search_btn);
                    searchBtn.setEnabled(true);
                    ImageButton ok_btn = (ImageButton) activity.findViewById(R.id.ok_btn);
                    ok_btn.setEnabled(true);
                }
            });
        }

        /**
         * Posts the disabling of search and OK and hides the keyboard, so no overlapping search
         * can be started while this one runs. Then it pauses and calls loadReservations.
         */
        @Override
        protected Integer doInBackground(Void... params) {
            if (this.uiHandler == null) return 0;

            this.uiHandler.post(new Runnable() {
                public void run() {
                    ImageView searchBtn = (ImageView) activity.findViewById(R.id.search_btn);
                    searchBtn.setEnabled(false);
                    ImageButton ok_btn = (ImageButton) activity.findViewById(R.id.ok_btn);
                    ok_btn.setEnabled(false);
                    UiHelper.hideKeyboard(activity, customerEdit);
                }
            });

            // An interrupt from cancel(true) during this pause ends the task without loading.
            try {
                Thread.sleep(200L);
            } catch (Exception e) {
                return 0;
            }

            // Any exception thrown during loading is dropped, and the task still returns 0, so
            // onPostExecute re-enables the buttons.
            try {
                loadReservations(this.personId);
            } catch (Exception e) {
            }

            return 0;
        }

    }

    /**
     * Runs on the task's worker thread. Each matching appointment yields two views that are added
     * in the same order: a check-box row in cb_rows_ll and a text row in text_rows_ll, so the two
     * columns pair up by position.
     */
    public void loadReservations(long personId) {

        // Blank or whitespace-only text returns before the old rows are cleared, so previous
        // results stay on screen.
        String h_strSearch = customerEdit.getText().toString();
        if (h_strSearch == null) {
            return;
        }
        if (h_strSearch.trim().isEmpty()) {
            return;
        }

        h_strSearch = h_strSearch.trim();

        // Each search preference counts as true when it has never been stored.
        SharedPreferences prefs = getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE);
        boolean searchInTitle = prefs.getBoolean(getString(R.string.appShPref_searchInTitle), true);
        boolean searchInDescr = prefs.getBoolean(getString(R.string.appShPref_searchInDescr), true);
        boolean searchInProgress = prefs.getBoolean(getString(R.string.appShPref_searchInProgress), true);
        boolean highLightText = prefs.getBoolean(getString(R.string.appShPref_highlightText), true);
        boolean includeTasks = prefs.getBoolean(getString(R.string.appShPref_searchIncludeTasks), true);
        String h_strEscapedSearch = "";

        // Escapes the trimmed text for the LIKE clause built below. The input 50%_a'b becomes
        // 50\%\_a''b, so % and _ match themselves under ESCAPE '\' and the apostrophe does not
        // close the SQL literal.
        if (searchMode == modeText) {
            final String strSearched = customerEdit.getText().toString().trim();
            if (strSearched == null || strSearched.isEmpty()) return;
            h_strEscapedSearch = strSearched.replace("%", "\\%").replace("_", "\\_").replace("'", "''");
        }

        // Used for every text view and the empty option view: wrap-content width, full parent
        // height and a top margin.
        final LinearLayout.LayoutParams menuBtnLP =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        menuBtnLP.setMargins(0, getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 0, 0);

        // The check-box rows and the text rows both use 1.07 times the edit-text height, so each
        // check box lines up with its text row in the parallel column.
        final LinearLayout.LayoutParams todoViewLP =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        (int) (getResources().getDimensionPixelSize(R.dimen.edit_text_height) * 1.07f));
        todoViewLP.setMargins(0, 0, 0, 0);
        todoViewLP.gravity = Gravity.CENTER_VERTICAL;

        final LinearLayout.LayoutParams todoViewLP2 =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        (int) (getResources().getDimensionPixelSize(R.dimen.edit_text_height) * 1.07f));
        todoViewLP2.setMargins(0, 0, 0, 0);
        todoViewLP2.gravity = Gravity.CENTER_VERTICAL;

        // One pixel wide, holding the spacer check box at the start of each text row.
        final LinearLayout.LayoutParams colorViewLP =
                new LinearLayout.LayoutParams(1,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        colorViewLP.setMargins(0, 0, 0, 0);
        colorViewLP.gravity = Gravity.CENTER_VERTICAL;

        // Sizes the servant icon box and spaces it from the date that follows.
        final LinearLayout.LayoutParams colorViewLP2 =
                new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.grpColorBox_w),
                        getResources().getDimensionPixelSize(R.dimen.grpColorBox_h));
        colorViewLP2.setMargins(getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding), (int) (getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin) * .8f), getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingV) * 2, 0);
        colorViewLP2.gravity = Gravity.CENTER_VERTICAL;

        // The clear is posted before any row is added, and the handler runs posts in order, so it
        // can only remove rows from earlier searches. It also unchecks the select-all box.
        handler.post(new Runnable() {
            public void run() {
                LinearLayout li = (LinearLayout) activity.findViewById((R.id.cb_rows_ll));
                li.removeAllViews();
                li = (LinearLayout) activity.findViewById((R.id.text_rows_ll));
                li.removeAllViews();
                CheckBox cb = (CheckBox) findViewById(R.id.all_cb);
                cb.setChecked(false);
            }
        });

        // The where clause keeps rows whose state differs from the bound argument and whose stored
        // date lies between fromDate and toDate, both days included. Each date is built as
        // YYYY-MM-DD: the month is stored zero-based, so 1 is added, and substr('0'||x, -2) pads
        // it, turning month 0 into '01' and month 11 into '012', then '12'.
        final String TABLE_NAME = getApplicationContext().getResources().getString(R.string.db_tbl_appointment);
        final String[] projection = {
                BaseColumns._ID,
                getResources().getString(R.string.tc_appointment_year),
                getResources().getString(R.string.tc_appointment_month),
                getResources().getString(R.string.tc_appointment_day),
                getResources().getString(R.string.tc_appointment_hour),
                getResources().getString(R.string.tc_appointment_minute),
                getResources().getString(R.string.tc_appointment_servant_id),
                getResources().getString(R.string.tc_appointment_state),
                getResources().getString(R.string.tc_appointment_title),
                getResources().getString(R.string.tc_appointment_note),
                getResources().getString(R.string.tc_appointment_duration),
                getResources().getString(R.string.tc_rsv_persons_list)
        };
        // appointment date (year/month/day columns) between fromDate and toDate
        String selection =
                getResources().getString(R.string.tc_appointment_state) + " <> ? "
                        + " AND ( " + "strftime('%Y-%m-%d', " + getResources().getString(R.string.tc_appointment_year) + "||'-'||substr('0' || (" + getResources().getString(R.string.tc_appointment_month) + "+1), -2) ||'-'||substr('0' || (" + getResources().getString(R.string.tc_appointment_day) + "), -2),  '-0 day' )"
                        + " BETWEEN strftime('%Y-%m-%d', " + fromDate.get(Calendar.YEAR) + "||'-'||substr('0' || (" + fromDate.get(Calendar.MONTH) + "+1), -2) ||'-'||substr('0' || (" + fromDate.get(Calendar.DAY_OF_MONTH) + "), -2),  '-0 day' )"
                        + " AND "
                        + "strftime('%Y-%m-%d', " + toDate.get(Calendar.YEAR) + "||'-'||substr('0' || (" + toDate.get(Calendar.MONTH) + "+1), -2) ||'-'||substr('0' || (" + toDate.get(Calendar.DAY_OF_MONTH) + "), -2),  '-0 day' )"
                        + " )"
                ;

        // Adds a LIKE test on the title, the note, or the title and note joined with ||. With
        // title 'ab', note 'cd' and both options on, the search 'bc' matches, because the joined
        // text is 'abcd'.
        if (searchMode == modeText) {
            String selection2 = selection + " AND ";
            if (searchInTitle) selection2 = selection2 + getResources().getString(R.string.tc_appointment_title);
            if (searchInDescr) {
                if (searchInTitle) selection2 = selection2 + "||";
                selection2 = selection2 + getResources().getString(R.string.tc_appointment_note);
            }
            selection = selection2 + " LIKE '%" + h_strEscapedSearch + "%' ESCAPE '\\'";
        }

        // Orders by year, month, day, hour and minute, so rows appear in time order, oldest first.
        String sortOrder = activity.getString(R.string.tc_appointment_year) + "," + activity.getString(R.string.tc_appointment_month) + "," + activity.getString(R.string.tc_appointment_day) + "," + activity.getString(R.string.tc_appointment_hour) + "," + activity.getString(R.string.tc_appointment_minute);

        // The single ? in the selection; rows in the cached state are left out.
        String[] selectionArgs = {"" + getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE)};

        Calendar calendar = Calendar.getInstance();
        // The cursor is closed in the finally block whether the loop ends normally or throws.
        final Cursor c = dbHelper.getReadableDatabase().query(
                TABLE_NAME,
                projection,
                selection,
                selectionArgs,
                null, null, sortOrder, null);
        try {
        // Looks up the platform's btn_check drawable by name; both check boxes in every row use
        // it.
        int stdCheckIconID = Resources.getSystem().getIdentifier("btn_check", "drawable", "android");

        checkBoxWidth = -1;

        // Maps servant id to an icon resource, shown as the coloured box in each row.
        HashMap<Long, Integer> servants = ServantDb.mapIdToIconRes(activity, dbHelper);

        // The loop ends only when moveToNext fails, so every path that skips a row must advance
        // the cursor before it continues; otherwise it would read the same row again.
        if (c != null)
            if (c.moveToFirst())
                while (true) {

                    String strPersonNames = "";

                    ArrayList<Long> RsvPersons = AppointmentDao.parseIdList(c.getString(c.getColumnIndex(activity.getString(R.string.tc_rsv_persons_list))));
                    // In person mode the SQL returns all non-cached rows in the range, and this
                    // check drops rows whose persons list does not contain personId.
                    if (searchMode == modePerson)
                        if (!RsvPersons.contains(personId)) {
                            if (!c.moveToNext()) break;
                            continue;
                        }

                    final long appointmentId = c.getLong(c.getColumnIndex(BaseColumns._ID));

                    final int year = c.getInt(c.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_appointment_year)));
                    final int month = c.getInt(c.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_appointment_month)));
                    final int day = c.getInt(c.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_appointment_day)));
                    final int hour = c.getInt(c.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_appointment_hour)));
                    final int minute = c.getInt(c.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_appointment_minute)));

                    final long servantId = c.getLong(c.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_appointment_servant_id)));
                    final String strPersonsList = c.getString(c.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_rsv_persons_list)));
                    final String strTitle = c.getString(c.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_appointment_title)));

                    // Reuses one Calendar. The stored month is zero-based, like Calendar.MONTH, so
                    // it can be set directly; the date is then formatted as day, short month name
                    // and year.
                    calendar.set(year, month, day);
                    String f_date = String.format(Locale.getDefault(), "%te-%tb-%tY", calendar, calendar, calendar);
                    final String time = DateTimeFormats.formatTimeOfDay(getApplicationContext(), hour, minute);
                    View colorView = new View(this);
                    String f_durationStr = "";
                    TextView tv_date = new TextView(getApplicationContext());
                    tv_date.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0, 0, 0);//LEFT,top,right,bottom
                    UiHelper.setTextViewAppearance(activity, tv_date, R.style.dataForm_labelStyle);
                    tv_date.setText(f_date + "  " + time);
                    tv_date.setTextColor(rowColor2);
                    tv_date.setSingleLine(true);
                    tv_date.setEllipsize(TextUtils.TruncateAt.END);
                    tv_date.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    // Duration is in minutes. 135 gives an hours part for 2 and a minutes part for
                    // 15, 60 gives only the hours part, and 0 leaves the text empty.
                    int duration = c.getInt(c.getColumnIndex(activity.getString(R.string.tc_appointment_duration)));
                    int f_duration_hours = (int) (duration / 60);
                    if (f_duration_hours > 0) {
                        f_durationStr = String.format("%-2s %-3s", f_duration_hours, activity.getString(R.string.text_unit_hours));
                    }
                    int f_duration_minutes = (int) (duration % 60);
                    if (f_duration_minutes > 0) {
                        f_durationStr = f_durationStr + " " + String.format("%-2s %-3s", f_duration_minutes, activity.getString(R.string.text_unit_minutes));
                    }
                    TextView tv_duration = new TextView(getApplicationContext());
                    tv_duration.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0, 0, 0);//LEFT,top,right,bottom
                    UiHelper.setTextViewAppearance(activity, tv_duration, R.style.dataForm_labelStyle);
                    tv_duration.setText(f_durationStr);
                    tv_duration.setTextColor(rowColor3);
                    tv_duration.setSingleLine(true);
                    tv_duration.setEllipsize(TextUtils.TruncateAt.END);
                    tv_duration.setGravity(Gravity.CENTER_VERTICAL);

                    colorView.setClickable(false);
                    // Each appointment's servant id is expected to be a key in the servants map,
                    // since the value is unboxed into a resource id.
                    colorView.setBackgroundResource(servants.get(servantId));
                    TextView tv_title = new TextView(getApplicationContext());
                    tv_title.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0, activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0);//LEFT,top,right,bottom
                    tv_title.setGravity(Gravity.CENTER_VERTICAL);
                    UiHelper.setTextViewAppearance(activity, tv_title, R.style.dataForm_labelStyle);
                    tv_title.setTextColor(rowColor6);
                    // Highlighting applies only in text mode, when titles are searched and the
                    // highlight preference is on; otherwise the helper gets false for the title.
                    tv_title.setText(RowSelectionUtils.highlightSearch(activity, strTitle, h_strSearch, 35, (searchMode == modeText) && searchInTitle && highLightText));
                    tv_title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    tv_title.setSingleLine(true);
                    tv_title.setEllipsize(TextUtils.TruncateAt.END);

                    // Builds "( A, B )" from the names of the listed persons and skips ids that
                    // loadUser does not return.
                    if (strPersonsList != null && !strPersonsList.isEmpty()) {
                        for (Long id : AppointmentDao.parseIdList(strPersonsList)) {
                            final ContentValues personValues = UserRepository.loadUser(id, activity, dbHelper);
                            if (personValues == null) continue;
                            String strSurname = personValues.getAsString(activity.getString(R.string.tc_user_surname));
                            // A space follows the surname only when it is non-empty, so a person
                            // with no surname shows just the name.
                            strSurname = !strSurname.isEmpty() ? strSurname + " " : strSurname;
                            String strName = personValues.getAsString(activity.getString(R.string.tc_user_name));
                            strName = strSurname + strName;
                            strPersonNames = strPersonNames + (strPersonNames.isEmpty() ? "( " : ", ") + strName;
                            // Once the list passes 100 characters it is cut to 100, "..." is
                            // appended and no more persons are read; the closing " )" is still
                            // added.
                            if (strPersonNames.length() > 100) {
                                strPersonNames = strPersonNames.substring(0, 100) + "...";
                                break;
                            }
                        }
                        if (!strPersonNames.isEmpty())
                            strPersonNames = strPersonNames + " )";
                    }

                    TextView tv_persons = new TextView(activity.getApplicationContext());
                    if (!strPersonNames.isEmpty()) {
                        tv_persons.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0, activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0);//LEFT,top,right,bottom
                        tv_persons.setGravity(Gravity.CENTER_VERTICAL);
                        UiHelper.setTextViewAppearance(activity, tv_persons, R.style.dataForm_labelStyle);
                        tv_persons.setText(strPersonNames);
                        tv_persons.setTextColor(rowColor6);
                        tv_persons.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                        tv_persons.setSingleLine(true);
                        tv_persons.setEllipsize(TextUtils.TruncateAt.END);
                    }

                    // Newlines become spaces so the whole note fits the single-line view.
                    String f_notes = c.getString(c.getColumnIndex(activity.getString(R.string.tc_appointment_note))).toString().replace("\n", " ");

                    TextView tv_notes = new TextView(activity.getApplicationContext());
                    tv_notes.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0, activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0);//LEFT,top,right,bottom
                    tv_notes.setGravity(Gravity.CENTER_VERTICAL);
                    UiHelper.setTextViewAppearance(activity, tv_notes, R.style.dataForm_labelStyle);
                    tv_notes.setTextColor(rowColor1);
                    tv_notes.setText(RowSelectionUtils.highlightSearch(activity, f_notes, h_strSearch, 50, (searchMode == modeText) && searchInDescr && highLightText));
                    tv_notes.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                    tv_notes.setSingleLine(true);
                    tv_notes.setEllipsize(TextUtils.TruncateAt.END);

                    final CheckBox cb_select;
                    // Built with this row's appointment id, for the selection helpers that count
                    // checked rows.
                    cb_select = new RecipientCheckBox(activity, appointmentId);
                    cb_select.setButtonDrawable(stdCheckIconID);

                    // Measures the check box unattached so its width can size the text row; the
                    // last measured width stays in checkBoxWidth.
                    cb_select.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    checkBoxWidth = cb_select.getMeasuredWidth();

                    final TextView tv_opt = new TextView(activity.getApplicationContext());
                    tv_opt.setPadding(0, 0, 0, 0);//LEFT,top,right,bottom
                    UiHelper.setTextViewAppearance(activity, tv_opt, R.style.dataForm_labelStyle);
                    tv_opt.setText("");

                    // one pixel wide check box at the start of the text row
                    final CheckBox cb_spacer = new CheckBox(activity);
                    cb_spacer.setButtonDrawable(stdCheckIconID);
                    cb_spacer.setWidth(1);
                    cb_spacer.setBackgroundColor(1122867);

                    // The check-column row: the selection box and an empty text view, padded by
                    // the dialog margin.
                    final LinearLayout cbRow = new LinearLayout(activity);
                    LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    cbRow.setLayoutParams(llp);
                    cbRow.setOrientation(LinearLayout.HORIZONTAL);
                    cbRow.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin), 0, getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin), 0);//LEFT,top,right,bottom
                    cbRow.addView(cb_select);
                    cbRow.addView(tv_opt, menuBtnLP);

                    // Views are created on the worker thread but attached only through the
                    // handler, on the UI thread.
                    handler.post(new Runnable() {
                        public void run() {
                            ((LinearLayout) activity.findViewById((R.id.cb_rows_ll))).addView(cbRow, todoViewLP);
                        }
                    });

                    LinearLayout li = new LinearLayout(activity);
                    li.setOrientation(LinearLayout.HORIZONTAL);

                    // The text row is given a minimum width so its background spans the screen.
                    // With the check column visible, a 1080 px screen and a 96 px check box give
                    // 1080 - 144 = 936 px; when hidden, the width is reduced by two dialog margins
                    // instead.
                    if (checkBoxWidth > 10) {
                        int screenWidth = DisplayUtils.getScreenWidth(activity);
                        if (findViewById(R.id.cb_rows_ll).getVisibility() == View.VISIBLE)
                            screenWidth = screenWidth - (int) (checkBoxWidth * 1.5f);
                        else
                            screenWidth = screenWidth - getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin) * 2;
                        if (screenWidth > 10) li.setMinimumWidth(screenWidth);
                    }

                    // Row order: spacer, servant icon, date and time, duration, then title and
                    // persons when present, then note.
                    li.addView(cb_spacer, colorViewLP);
                    li.addView(colorView, colorViewLP2);
                    li.addView(tv_date, menuBtnLP);
                    li.addView(tv_duration, menuBtnLP);
                    if (!strTitle.isEmpty()) li.addView(tv_title, menuBtnLP);
                    if (!strPersonNames.isEmpty())
                        li.addView(tv_persons, menuBtnLP);
                    li.addView(tv_notes, menuBtnLP);

                    // Final copies so the click listener can use this row's values after the loop
                    // moves on.
                    final String strTime = time;
                    final int yearValue = year;
                    final int monthValue = month;
                    final int dayValue = day;
                    li.setBackgroundResource(UiHelper.getResourceIdFromAttr(activity, R.attr.todoRowBackground));
                    li.setPadding(0, 0, 0, 0);//LEFT,top,right,bottom
                    li.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent resultIntent;
                            // In person mode, when the launching intent has a "cid" extra, a tap
                            // opens CsAppMl23Activity at this date and time and leaves this
                            // activity open. Otherwise it returns the values to the caller and
                            // finishes.
                            if (searchMode == modePerson)
                                if ((getIntent() != null))
                                    if (getIntent().hasExtra("cid")) {
                                        resultIntent = new Intent(activity, CsAppMl23Activity.class);
                                        resultIntent.putExtra("to_year", yearValue);
                                        resultIntent.putExtra("to_month", monthValue);
                                        resultIntent.putExtra("to_day", dayValue);
                                        resultIntent.putExtra("to_time", strTime);
                                        startActivity(resultIntent);
                                        return;
                                    }
                            resultIntent = new Intent();
                            resultIntent.putExtra("to_year", yearValue);
                            resultIntent.putExtra("to_month", monthValue);
                            resultIntent.putExtra("to_day", dayValue);
                            resultIntent.putExtra("to_time", strTime);
                            setResult(Activity.RESULT_OK, resultIntent);
                            finish();
                        }
                    });

                    final LinearLayout rowLayout = li;
                    handler.post(new Runnable() {
                        public void run() {
                            ((LinearLayout) activity.findViewById((R.id.text_rows_ll))).addView(rowLayout, todoViewLP2);
                        }
                    });

                    // Advancing here, at the end of each built row, is what moves the loop
                    // forward.
                    if (!c.moveToNext()) break;
                }

        // No row was built, so the select-all row, the check column and the delete button are
        // hidden.
        if (checkBoxWidth == -1) {
            handler.post(new Runnable() {
                public void run() {
                    findViewById(R.id.allCboxRow_ll).setVisibility(View.GONE);
                    findViewById(R.id.cb_rows_ll).setVisibility(View.GONE);
                    findViewById(R.id.delBtn_btn).setVisibility(View.GONE);
                }
            });
        }

        } finally {
            if (c != null) c.close();
        }

    }

    /**
     * Ends the search with -1 for year, month and day and an empty time.
     */
    public boolean onOkClick(View view) {
        if (view.getId() == R.id.ok_btn) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("to_year", -1);
            resultIntent.putExtra("to_month", -1);
            resultIntent.putExtra("to_day", -1);
            resultIntent.putExtra("to_time", "");
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        }
        return true;
    }

    /*---------- Listener ClickListener -------*/
    public boolean onSearchClick(View view) {
        // Reacts only to the search button and always returns true. In person mode it maps the
        // trimmed text to the first user whose trimmed name matches exactly. Text mode always
        // starts a search; person mode starts one only when the resolved id differs from
        // selectedPersonId.
        if (view.getId() == R.id.search_btn) {

            String strUserName = customerEdit.getText().toString();
            if (strUserName == null) {
                return true;
            }
            if (strUserName.isEmpty()) {
                return true;
            }

            strUserName = strUserName.trim();
            long personId = selectedPersonId;

            if (searchMode == modePerson)
                for (Map.Entry<Long, String> entry : userNameMap.entrySet()) {
                    if (strUserName.equals(entry.getValue().trim())) {
                        personId = entry.getKey().longValue();
                        break;
                    }
                }

            if (personId != selectedPersonId || searchMode == modeText) {
                // cancel(true) interrupts the old task; during its pause this ends it without
                // loading.
                if (loadTask != null)
                    if (!loadTask.isCancelled())
                        loadTask.cancel(true);
                loadTask = null;
                loadTask = new ReservationLoadTask(handler, personId);
                loadTask.execute();
            }
        }
        return true;
    }

    /**
     * msg.arg1 carries the id of the option the dialog reports, and the cases below branch on it.
     */
    final Handler.Callback optionsCallback = new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            switch (msg.arg1) {
                case R.id.srch_opt_from:
                case R.id.srch_opt_to:

                    Intent intent = null;
                    // Records which end of the range is being picked, because both pickers share
                    // one request code and onActivityResult tells them apart only by this value.
                    pendingRequestCode = msg.arg1;

                    if (msg.arg1 == R.id.srch_opt_from) {
                        intent = new Intent(getApplicationContext(), DatePickerAct.class);
                        intent.putExtra("svi", R.id.srch_opt_from);
                        intent.putExtra("y", fromDate.get(Calendar.YEAR));
                        intent.putExtra("m", fromDate.get(Calendar.MONTH));
                        intent.putExtra("d", fromDate.get(Calendar.DAY_OF_MONTH));
                    } else {
                        intent = new Intent(getApplicationContext(), DatePickerAct.class);
                        intent.putExtra("svi", R.id.srch_opt_to);
                        intent.putExtra("y", toDate.get(Calendar.YEAR));
                        intent.putExtra("m", toDate.get(Calendar.MONTH));
                        intent.putExtra("d", toDate.get(Calendar.DAY_OF_MONTH));
                    }

                    // Opens the picker at the current value of the chosen end; the result comes
                    // back in onActivityResult.
                    startActivityForResult(intent, activity.getApplicationContext().getResources().getInteger(R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID));

                    break;

                // Does nothing while the check column is empty. Otherwise it re-clicks search and
                // then toggles the selection rows through RowSelectionUtils.
                case R.id.srch_opt_del:
                    if (((LinearLayout) activity.findViewById((R.id.cb_rows_ll))).getChildCount() <= 0) break;
                    findViewById(R.id.search_btn).performClick();
                    RowSelectionUtils.toggleRowsVisibility(activity);
                    break;

                // A changed highlight, title or description option reruns the search with
                // contactId, which is used only in person mode.
                case R.id.opt_highlight_cb:
                case R.id.opt_title_cb:
                case R.id.opt_descr_cb:
                    if (loadTask != null)
                        if (!loadTask.isCancelled())
                            loadTask.cancel(true);
                    loadTask = null;
                    loadTask = new ReservationLoadTask(handler, contactId);
                    loadTask.execute();
                    break;

            }
            return true;
        }
    };

    /**
     * Static and also saved in the instance state, so the picker result can still be matched to
     * its end after the activity is recreated.
     */
    static int pendingRequestCode = -1;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("pendingRequestCode", pendingRequestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any result other than RESULT_OK, including a cancelled picker, leaves the range
        // unchanged.
        switch (resultCode) {
            case RESULT_OK:
                break;
            default:
                return;
        }

        if (data.hasExtra("to_year") && data.hasExtra("to_year") && data.hasExtra("to_year")) {
            // Any request code other than the "from" option updates toDate.
            if (pendingRequestCode == R.id.srch_opt_from) {
                fromDate.set(Calendar.YEAR, data.getExtras().getInt("to_year"));
                fromDate.set(Calendar.MONTH, data.getExtras().getInt("to_month"));
                fromDate.set(Calendar.DAY_OF_MONTH, data.getExtras().getInt("to_day"));
                // fromDate starts at 00:00:00 of the chosen day, toDate keeps the end time set
                // below; each end is also saved through RowSelectionUtils so onCreate can restore
                // it.
                fromDate.set(Calendar.HOUR_OF_DAY, 0);
                fromDate.set(Calendar.MINUTE, 00);
                fromDate.set(Calendar.SECOND, 00);
                RowSelectionUtils.saveTimestamp(getApplicationContext(), true, fromDate.getTimeInMillis());
            } else {
                toDate.set(Calendar.YEAR, data.getExtras().getInt("to_year"));
                toDate.set(Calendar.MONTH, data.getExtras().getInt("to_month"));
                toDate.set(Calendar.DAY_OF_MONTH, data.getExtras().getInt("to_day"));
                toDate.set(Calendar.HOUR_OF_DAY, 23);
                toDate.set(Calendar.MINUTE, 56);
                toDate.set(Calendar.SECOND, 00);
                RowSelectionUtils.saveTimestamp(getApplicationContext(), false, toDate.getTimeInMillis());
            }

            // The header shows the new range in full before the list reloads.
            TextView tv = (TextView) findViewById(R.id.hdr_label);
            tv.setText(
                    DateTimeFormats.formatFullDate(activity, fromDate)
                            + "  -  "
                            + DateTimeFormats.formatFullDate(activity, toDate));

            // Text mode reruns the search; person mode only when the text exactly matches a known user name.
            final String strUserName = customerEdit.getText().toString().trim();
            if (searchMode == modeText) onSearchClick(findViewById(R.id.search_btn));
            else for (Map.Entry<Long, String> entry : userNameMap.entrySet()) {

                if (strUserName.equals(entry.getValue().trim())){
                    if (loadTask != null)
                        if (!loadTask.isCancelled())
                            loadTask.cancel(true);
                    loadTask = null;
                    loadTask = new ReservationLoadTask(handler, entry.getKey().longValue());
                    loadTask.execute();
                    break;
                }
            }

        }
    }

    /**
     * Re-clicking search rebuilds the rows, whose minimum width depends on the screen width.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        findViewById(R.id.search_btn).performClick();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores which date end a pending picker result belongs to.
        if (savedInstanceState != null)
            pendingRequestCode = savedInstanceState.getInt("pendingRequestCode", pendingRequestCode);
        // The theme is applied before the row colours are read and before the layout is inflated,
        // so both use it.
        UiHelper.applyThemeFromPrefs(activity);
        rowColor1 = UiHelper.getColorFromAttr(activity, R.attr.textColor_r1);
        rowColor2 = UiHelper.getColorFromAttr(activity, R.attr.textColor_r2);
        rowColor3 = UiHelper.getColorFromAttr(activity, R.attr.textColor_r3);
        rowColor4 = UiHelper.getColorFromAttr(activity, R.attr.textColor_r4);
        rowColor5 = UiHelper.getColorFromAttr(activity, R.attr.textColor_r5);
        rowColor6 = UiHelper.getColorFromAttr(activity, R.attr.textColor_r6);

        // Android requires window features to be requested before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.search_reservation_layout);

        // The ad view is hidden when AdPolicy requires a purchase; otherwise an ad is requested
        // through the consent manager and the view is shown.
        if (AdPolicy.isPurchaseRequired(activity)) {
            findViewById(R.id.adView).setVisibility(View.GONE);
        }
        else {
            AdConsentManager umpManager = new AdConsentManager();

            adView = (AdView) findViewById(R.id.adView);
            adView.loadAd(umpManager.buildAdRequest(activity));
            findViewById(R.id.adView).setVisibility(View.VISIBLE);
        }

        // "cid" preselects a person and "md" picks the mode, with 0, person mode, as the default.
        if (getIntent() != null)
            contactId = getIntent().getLongExtra("cid", -1);

        if ((getIntent() != null))
            searchMode = getIntent().getIntExtra("md", 0);

        configHelper = new SettingsStore(getApplicationContext());
        settingValues = SettingsStore.readConfigValues(getApplicationContext());

        // Closed in onDestroy; the queries in this activity read through it.
        dbHelper = new ReservationDb(this.getApplicationContext());
        customerEdit = (AutoCompleteTextView) findViewById(R.id.customer_edit);
        customerEdit.setHint((searchMode == modePerson) ? getApplicationContext().getResources().getString(R.string.text_enter_personname_prompt) : getApplicationContext().getResources().getString(R.string.text_enter_text_prompt));

        selectedPersonId = -1;

        ImageView searchBtn = (ImageView) findViewById(R.id.search_btn);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onSearchClick(view);
            }
        });

        // The check column and select-all row start hidden; bindCheckAll wires the select-all box
        // to the rows.
        findViewById(R.id.allCboxRow_ll).setVisibility(View.GONE);
        findViewById(R.id.cb_rows_ll).setVisibility(View.GONE);
        RowSelectionUtils.bindCheckAll(activity);

        // The confirm dialog appears only when the first countCheckedRows call, with true, reports
        // at least one checked row; confirming reaches okCallback.
        final ImageButton delBtn = (ImageButton) findViewById(R.id.delBtn_btn);
        delBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                int nChecked = RowSelectionUtils.countCheckedRows(activity, dbHelper, true);
                if (nChecked > 0)
                    ConfirmDeleteDialog.showConfirmDialog(view, "?", okCallback, false);
            }
        });
        findViewById(R.id.delBtn_btn).setVisibility(View.GONE);

        final ImageButton ok_btn = (ImageButton) findViewById(R.id.ok_btn);
        ok_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onOkClick(view);
            }
        });

        // The range comes from timestamps saved by RowSelectionUtils, the same ones
        // onActivityResult writes.
        if (fromDate == null) {
            fromDate = Calendar.getInstance();
            fromDate.setTimeInMillis(RowSelectionUtils.loadTimestamp(getApplicationContext(), true));
        }
        if (toDate == null) {
            toDate = Calendar.getInstance();
            toDate.setTimeInMillis(RowSelectionUtils.loadTimestamp(getApplicationContext(), false));
        }

        TextView tv = (TextView) findViewById(R.id.hdr_label);
        tv.setText(
                DateTimeFormats.formatFullDate(activity, fromDate)
                        + "  -  "
                        + DateTimeFormats.formatFullDate(activity, toDate));

        // Opens the options dialog with both range ends formatted as day, short month name and
        // year, and with a flag for text mode.
        final View btn = findViewById(R.id.menu_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SearchOptionsDialog.showSearchOptions((ImageButton) findViewById(R.id.ok_btn), getBaseContext().getResources().getString(R.string.app_options_label_text), optionsCallback,
                        String.format(Locale.getDefault(), "%te %tb %tY", fromDate, fromDate, fromDate),
                        String.format(Locale.getDefault(), "%te %tb %tY", toDate, toDate, toDate),
                        (searchMode == modeText));
            }
        });

        // Names are loaded in both modes, but suggestions and the watcher are attached only in
        // person mode with at least one user.
        this.loadUserNames();
        if (searchMode == modePerson)
            if (!userNameMap.isEmpty()) {
                int index = 0;
                userNames = new String[userNameMap.size()];
                Iterator it = userNameMap.values().iterator();
                while (it.hasNext()) {
                    userNames[index] = ((String) it.next()).trim();
                    index++;
                }
                customerEdit = (AutoCompleteTextView) findViewById(R.id.customer_edit);
                suggestionAdapter = new SuggestionAdapter(this, android.R.layout.simple_dropdown_item_1line, userNames, userNameMap);
                customerEdit.setAdapter(suggestionAdapter);
                // As soon as the text equals a known name exactly, the keyboard is hidden and that
                // person's search starts, with no tap on search needed.
                customerEdit.addTextChangedListener(new TextWatcher() {
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void afterTextChanged(Editable s) {
                        final String strUserName = customerEdit.getText().toString().trim();
                        for (Map.Entry<Long, String> entry : userNameMap.entrySet()) {

                            if (strUserName.equals(entry.getValue().trim())) {
                                UiHelper.hideKeyboard(activity, customerEdit);
                                if (loadTask != null)
                                    if (!loadTask.isCancelled())
                                        loadTask.cancel(true);
                                loadTask = null;
                                loadTask = new ReservationLoadTask(handler, entry.getKey().longValue());
                                loadTask.execute();
                                break;
                            }
                        }
                    }
                });
            }

        // Fills the name field with the contact's name. In person mode with suggestions attached,
        // the watcher sees the change and starts that person's search.
        if (contactId != -1) {
            for (Map.Entry<Long, String> entry : userNameMap.entrySet()) {

                if (entry.getKey().longValue() == contactId) {
                    customerEdit.setText(entry.getValue());
                    break;
                }
            }

        }
    }


    /**
     * Handles the delete confirmation: countCheckedRows is called again with false, then search is
     * re-clicked so the list matches the new data.
     */
    final Handler.Callback okCallback = new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            switch (msg.arg1) {
                case R.id.ok_btn:
                    RowSelectionUtils.countCheckedRows(activity, dbHelper, false);
                    onSearchClick((ImageView) findViewById(R.id.search_btn));
                    return true;
            }
            return false;
        }
    };

    /**
     * Opens the search options dialog instead of a menu and returns false, so the system shows no
     * menu of its own.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final ImageButton btn = (ImageButton) findViewById(R.id.ok_btn);
        SearchOptionsDialog.showSearchOptions(btn, getBaseContext().getResources().getString(R.string.app_options_label_text), optionsCallback,
                String.format(Locale.getDefault(), "%te %tb %tY", fromDate, fromDate, fromDate),
                String.format(Locale.getDefault(), "%te %tb %tY", toDate, toDate, toDate),
                (searchMode == modeText));

        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes with RESULT_OK and no result data.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            setResult(Activity.RESULT_OK);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Releases the ad, cancels any running search, closes the database, then sets the same -1
     * result as the OK button.
     */
    @Override
    protected void onDestroy() {
        if (adView != null) adView.destroy();
        if (loadTask != null)
            if (!loadTask.isCancelled())
                loadTask.cancel(true);
        loadTask = null;

        if (dbHelper != null) dbHelper.close();

        Intent intent = new Intent();
        intent.putExtra("to_year", -1);
        intent.putExtra("to_month", -1);
        intent.putExtra("to_day", -1);
        intent.putExtra("to_time", "");
        setResult(Activity.RESULT_OK, intent);

        super.onDestroy();
    }

    /**
     * Ad pause and resume follow the activity's own lifecycle.
     */
    @Override
    protected void onPause() {
        if (adView != null) adView.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) adView.resume();
    }

    /**
     * Clears both columns directly on the UI thread and then asks for a search, so each return to
     * the foreground rebuilds the list. In person mode with no matching name the list stays empty.
     */
    @Override
    protected void onStart() {
        super.onStart();

        LinearLayout li = (LinearLayout) activity.findViewById((R.id.cb_rows_ll));
        li.removeAllViews();
        li = (LinearLayout) activity.findViewById((R.id.text_rows_ll));
        li.removeAllViews();

        onSearchClick((ImageView) findViewById(R.id.search_btn));
    }

}
