/*
 * Lets the user pick a servant and a date range, then lists that servant's appointments in the
 * range, with a checkbox column beside the rows for bulk deletion. Choosing a servant, changing a
 * date, confirming a deletion, starting the activity or a configuration change each start a new
 * SearchTask. The task waits briefly, then runs loadRows on its background thread. loadRows
 * queries the database and builds each row's views, posting every change to the attached layouts
 * through the activity's handler. fromDate, toDate, servantId and the static pendingField are
 * shared between the option callbacks, onActivityResult and the query. Tapping a row returns that
 * appointment's date and time to the caller. OK, destroy and Back return a result with no chosen
 * date.
 */
package gmin.app.reservations.servant.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import gmin.app.lib.modcsappcommon.DisplayUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * Results always go back through setResult: a row click sends the appointment's year, month, day
 * and time; OK and onDestroy send -1 for each date part and an empty time.
 */
public class SearchServiceReservationActivity extends Activity {
    /**
     * Created while the activity is constructed on the main thread, so its Runnables run on the UI
     * thread; loadRows and SearchTask rely on this to touch attached views.
     */
    Handler handler = new Handler();
    /**
     * At most one search is meant to be live: each new search cancels the previous task before
     * replacing this reference.
     */
    SearchTask searchTask = null;
    SettingsStore initializer = null;
    ReservationDb dbHelper  = null;
    ContentValues config = null;
    private Button serviceButton = null;
    /**
     * Filled by loadServants with servant row id mapped to "surname name".
     */
    private TaggedMap<Long, String> labels = new TaggedMap<Long, String>();
    long lastFilterId = -1;
    long servantId =-1;
    /**
     * Width of the most recently measured row checkbox; -1 after a search that produced no rows,
     * which is the signal to hide the checkbox column and delete button.
     */
    int maxCheckWidth = -1;
    /**
     * Lower and upper bounds of the search, read from saved timestamps in onCreate and changed
     * through the date picker; only their year, month and day reach the query.
     */
    Calendar fromDate = null;
    Calendar toDate = null;
    /**
     * Static so the choice of which bound the date picker edits survives a new activity instance;
     * also saved in onSaveInstanceState and restored in onCreate. Holds R.id.srch_opt_from or
     * R.id.srch_opt_to.
     */
    static int pendingField = -1;
    /**
     * Text colours for the rows, read from theme attributes in onCreate after the theme is applied
     * and before any row is built.
     */
    static int labelColor;
    static int timeColor ;
    static int durationColor ;
    static int extraColor;
    static int ownerColor;
    static int titleColor ;
    private int servantConstId;
    /**
     * Lets the anonymous listeners, Runnables and the inner task reach the activity without a
     * qualified this.
     */
    Activity activity = this;
    /**
     * Updates the servant button's icon and label and records the servant whose appointments the
     * next search loads; constId picks the button background.
     */
    private void showServant(long servantId, int constId, String servantName) {
        serviceButton.setBackgroundResource(ServantDb.getServantIconRes(getApplicationContext(), constId));
        serviceButton.setTextColor(Color.WHITE);
        serviceButton.setText(servantName);
        this.servantId = servantId;
        this.servantConstId = constId;
    }

    private AdView adView;

    /**
     * Receives the servant chosen in the group select dialog; msg.obj must hold the servant's row
     * id as a Long.
     */
    Handler.Callback servantCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            long servantId = (long) msg.obj;

            ContentValues servantValues = ServantQueries.getServantValues(getApplicationContext(), servantId);
            // The displayed name joins the surname and name columns exactly as stored, without a
            // separator.
            String servantName = servantValues.getAsString(getResources().getString(R.string.tc_servant_surname)) + servantValues.getAsString(getResources().getString(R.string.tc_servant_name));

            showServant( servantId,   servantValues.getAsInteger(getResources().getString(R.string.tc_servant_const_id)), servantName );

            Button serviceBtn = findViewById(R.id.srchPerSrvc_service_spinner_btn);
            serviceBtn.setTextColor(Color.WHITE);

            // A search starts at once only for a real servant; servantId stays -1 until one is
            // chosen.
            if (SearchServiceReservationActivity.this.servantId != -1) {

                onSearchClicked(findViewById(R.id.search_btn));
            }

            return true;
        }
    };


    /**
     * Reads every servant row, since the selection is null, and stores id mapped to "surname name"
     * in labels. Always returns true, even when the cursor is null or empty.
     */
    private boolean loadServants() {
        String tableName = getApplicationContext().getResources().getString(R.string.db_tbl_servant);

        String[] tableColumns = new String[]{
                "_id",
                getApplicationContext().getResources().getString(R.string.tc_servant_name),
                getApplicationContext().getResources().getString(R.string.tc_servant_surname),
                getApplicationContext().getResources().getString(R.string.tc_servant_is_default),
                getApplicationContext().getResources().getString(R.string.tc_servant_available),
                getApplicationContext().getResources().getString(R.string.tc_servant_const_id)
        };
        String whereClause = null;
        String[] where_args = new String[]{

                "*"
        };

        // The where_args array above is not passed; with a null selection the query needs no
        // arguments.
        Cursor cursor = dbHelper.getReadableDatabase().query(
                tableName,                    // The table to query
                tableColumns,                    // The array of columns to return (pass null to get all)
                whereClause,                     // The columns for the WHERE clause
                null,                     // The values for the WHERE clause
                null,                     // don't group the rows
                null,                     // don't filter by row groups
                null,
                null);

        if (cursor != null) {

            if (cursor.moveToFirst()) {
                do {
                    Long itemRecord = new Long(0);

                    String surname = cursor.getString(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_servant_surname)));
                    String name = cursor.getString(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_servant_name)));
                    labels.put(cursor.getLong(cursor.getColumnIndex("_id")), surname + " " +name);

                }
                while (cursor.moveToNext());
            }
        }
        // Closes the cursor after the loop; when the cursor is null nothing is read.
        if (cursor != null)
            cursor.close();
        return true;
    }

    /**
     * Runs on the SearchTask background thread. Builds one checkbox row and one text row for each
     * appointment of the servant between fromDate and toDate, ordered by date and time. The two
     * rows are added to two parallel layouts, cb_rows_ll and text_rows_ll, through posted
     * Runnables. The handler runs them in posting order, so the clearing step comes first and
     * child i of each layout belongs to the same appointment.
     */
    public void loadRows ( final long servantId) {

        // Shared by the anchor and every text cell in a row; the top margin drops the text
        // slightly inside its row.
        final LinearLayout.LayoutParams checkBoxLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        checkBoxLp.setMargins(0, getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 0, 0);

        // viewCheckBoxLp and viewCellLp get the same height, 1.07 times the edit-text height, so
        // each checkbox row lines up with its text row in the other column.
        final LinearLayout.LayoutParams viewCheckBoxLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,  (int)(getResources().getDimensionPixelSize( R.dimen.edit_text_height ) * 1.07f));
        viewCheckBoxLp.setMargins(0, 0, 0, 0);
        viewCheckBoxLp.gravity = Gravity.CENTER_VERTICAL;



        final LinearLayout.LayoutParams viewCellLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,  (int)(getResources().getDimensionPixelSize( R.dimen.edit_text_height ) * 1.07f));
        viewCellLp.setMargins(0, 0, 0, 0);
        viewCellLp.gravity = Gravity.CENTER_VERTICAL;

        // One pixel wide, for the hidden anchor checkbox at the start of each text row.
        final LinearLayout.LayoutParams allCheckerLp = new LinearLayout.LayoutParams(1,   LinearLayout.LayoutParams.WRAP_CONTENT  );
        allCheckerLp.setMargins(0, 0, 0, 0);
        allCheckerLp.gravity = Gravity.CENTER_VERTICAL;

        // Size and margins of the coloured servant box drawn at the start of each text row.
        final LinearLayout.LayoutParams groupRowItemLp = new  LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.grpColorBox_w), getResources().getDimensionPixelSize(R.dimen.grpColorBox_h));
        groupRowItemLp.setMargins(getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding), (int)(getResources().getDimensionPixelSize( R.dimen.dialog_btn_margin )*.8f),getResources().getDimensionPixelSize( R.dimen.formInputLabel_paddingV) * 2, 0);
        groupRowItemLp.gravity = Gravity.CENTER_VERTICAL;

        // Clears both columns and unchecks the select-all box before any new row is posted, so the
        // results of the previous search are never mixed in.
        handler.post(new Runnable() {
            @Override
            public void run() {
              LinearLayout selRowsLayout = (LinearLayout) activity.findViewById(R.id.cb_rows_ll);
              selRowsLayout.removeAllViews();
              LinearLayout textRowsLayout = (LinearLayout) activity.findViewById(R.id.text_rows_ll);
              textRowsLayout.removeAllViews();
              CheckBox checkAll = (CheckBox)findViewById(R.id.all_cb);
              checkAll.setChecked(false);
            }
        });


        // Appointments store year, month, day, hour and minute as separate integer columns, with
        // the month zero-based as in Calendar.
        String tableName = getApplicationContext().getResources().getString(R.string.db_tbl_appointment);

        String[] tableColumns = new String[]{
                "_id",
                getResources().getString(R.string.tc_rsv_persons_list),
                getResources().getString(R.string.tc_appointment_year),
                getResources().getString(R.string.tc_appointment_month),
                getResources().getString(R.string.tc_appointment_day),
                getResources().getString(R.string.tc_appointment_hour),
                getResources().getString(R.string.tc_appointment_minute),
                getResources().getString(R.string.tc_appointment_servant_id),
                getResources().getString(R.string.tc_appointment_state),
                getResources().getString(R.string.tc_appointment_title),
                getResources().getString(R.string.tc_appointment_note),
                getResources().getString(R.string.tc_appointment_duration)
               };

        // Keeps rows of this servant whose state differs from APPOINTMENT_STATE_IN_CACHE, with a
        // date from fromDate to toDate inclusive. Both sides are turned into 'YYYY-MM-DD' text:
        // the month gets +1 and month and day are padded with substr('0' || x, -2). A zero-based
        // month 2 gives substr('03', -2) = '03', day 5 gives '05' and day 12 gives substr('012',
        // -2) = '12'. Then strftime with the '-0 day' modifier yields the unchanged date, so
        // BETWEEN compares them as text. The range bounds are put into the SQL as integers, while
        // the servant id and state go in as arguments.
        String whereClause = getResources().getString(R.string.tc_appointment_servant_id) + " = ? AND " +
                getResources().getString(R.string.tc_appointment_state) + " <> ? "

                 + " AND ( strftime('%Y-%m-%d', "+ getResources().getString(R.string.tc_appointment_year) +
                "||'-'||substr('0' || ("+ getResources().getString(R.string.tc_appointment_month) +"+1), -2)"+
                " ||'-'||substr('0' || (" +  getResources().getString(R.string.tc_appointment_day) +
                "), -2),"+
                "  '-0 day' ) BETWEEN " +
                "strftime('%Y-%m-%d', "+ fromDate.get(Calendar.YEAR)+
                "||'-'||substr('0' || ("+  fromDate.get(Calendar.MONTH )+"+1), -2)"+
                " ||'-'||substr('0' || (" +  fromDate.get(Calendar.DAY_OF_MONTH) +
                "), -2),"+ "  '-0 day' ) AND strftime('%Y-%m-%d', " + toDate.get(Calendar.YEAR) +
                        "||'-'||substr('0' || ("+ toDate.get(Calendar.MONTH) +"+1), -2)"+
                        " ||'-'||substr('0' || (" +  toDate.get(Calendar.DAY_OF_MONTH )+
                        "), -2),"+
                        "  '-0 day' )" +

                " )";

        // Sorts chronologically, from the year column down to the minute column.
        String orderBy = activity.getString(R.string.tc_appointment_year) +","+
                activity.getString(R.string.tc_appointment_month) +","+
                activity.getString(R.string.tc_appointment_day) +","+
                activity.getString(R.string.tc_appointment_hour) +","+
                activity.getString(R.string.tc_appointment_minute);
        // Bound in order to the two ? marks: the servant id, then the excluded state.
        String[] where_args = new String[]{
                servantId+"",
                getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE)+""
        };
        // Reused for every row only to format the date text.
        final Calendar cal = Calendar.getInstance();

        Cursor cursor = dbHelper.getReadableDatabase().query(
                tableName,                    // The table to query
                tableColumns,                    // The array of columns to return (pass null to get all)
                whereClause,                     // The columns for the WHERE clause
                where_args,                     // The values for the WHERE clause
                null,                     // don't group the rows
                null,                     // don't filter by row groups
                orderBy,
                null);
        // The finally block closes the cursor even if building a row throws.
        try {
        // Looks up the platform's check-box drawable by name; both the row checkbox and the hidden
        // anchor checkbox use it.
        final int gradientId = Resources.getSystem().getIdentifier("btn_check", "drawable", "android");

        // Reset so that, unless a row is built below, the column is hidden at the end.
        maxCheckWidth = -1;

        // Servant id mapped to the drawable used for each row's coloured box.
        HashMap<Long, Integer> colorBars = ServantDb.mapIdToIconRes ((Context)activity, dbHelper ) ;

            if (cursor != null) {

                if (cursor.moveToFirst()) {
                    do {

                        final long rowId = cursor.getLong(cursor.getColumnIndex("_id"));

                        final int year = cursor.getInt(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_appointment_year)));
                        final int month = cursor.getInt(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_appointment_month)));
                        final int day = cursor.getInt(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_appointment_day)));

                        final int hour = cursor.getInt(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_appointment_hour)));
                        final int minute = cursor.getInt(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_appointment_minute)));

                        final long servant_id = cursor.getLong(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_appointment_servant_id)));
                        final String attendeesJSON = cursor.getString(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_rsv_persons_list)));
                        final String eventTitle= cursor.getString(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_appointment_title)));

                        // Rows whose servant id differs from the one this search was started with
                        // are skipped.
                        if (servant_id != servantId)
                            continue;

                        // Month goes in unchanged because both the stored column and Calendar are
                        // zero-based.
                        cal.set(year,month, day);

                        // Day of month, abbreviated month name and four-digit year in the default
                        // locale, then the time formatted by DateTimeFormats.
                        String date = String.format(Locale.getDefault(),"%te-%tb-%tY", cal, cal, cal) ;
                        String time =  DateTimeFormats.formatTimeOfDay(getApplicationContext(), hour,  minute);

                        TextView dateView = new TextView(getApplicationContext());
                        dateView.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0, 0, 0);
                        UiHelper.setTextViewAppearance(activity, dateView, R.style.dataForm_labelStyle);
                        dateView.setText(date+  "  "+time );
                        dateView.setTextColor(timeColor);
                        dateView.setSingleLine(true);
                        dateView.setEllipsize(TextUtils.TruncateAt.END);
                        dateView.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);


                        // The duration column is taken as minutes and shown as hours and minutes.
                        final int duration = cursor.getInt(cursor.getColumnIndex(activity.getString(R.string.tc_appointment_duration)));
                        String durationStr= "";


                        // A duration of 95 gives durH 1 and durM 35, so both parts are shown; 60
                        // gives only the hour part and 0 an empty string. Each number is
                        // left-aligned in a width of 2 and each unit in a width of 3.
                        int durH = duration / 60;

                        if (durH > 0)
                            durationStr +=   String.format("%-2s %-3s", durH, activity.getString(R.string.text_unit_hours));

                        int durM = duration - durH*60;
                        if (durM > 0)
                            durationStr +=   " " + String.format("%-2s %-3s",  durM ,activity.getString(R.string.text_unit_minutes));

                        TextView durationView = new TextView(getApplicationContext());
                        durationView.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0, 0, 0);
                        UiHelper.setTextViewAppearance(activity, durationView, R.style.dataForm_labelStyle);
                        durationView.setText(durationStr);
                        durationView.setTextColor(durationColor);
                        durationView.setSingleLine(true);
                        durationView.setEllipsize(TextUtils.TruncateAt.END);
                        durationView.setGravity(Gravity.CENTER_VERTICAL);


                        // A plain coloured box taking the servant's drawable; it is not clickable,
                        // so taps reach the row.
                        View group = new View (activity);
                        group.setClickable(false);
                        Integer grIcon = colorBars.get(servant_id);
                        group.setBackgroundResource(grIcon);

                        TextView rowTitle = new TextView(getApplicationContext());
                        rowTitle.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0, activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0);

                        rowTitle.setGravity(Gravity.CENTER_VERTICAL);

                        UiHelper.setTextViewAppearance(activity, rowTitle, R.style.dataForm_labelStyle);
                        rowTitle.setTextColor(titleColor);
                        rowTitle.setText( RowSelectionUtils.highlightSearch(activity, eventTitle, "", 35, false) );
                        rowTitle.setTypeface(Typeface.DEFAULT,  Typeface.BOLD);
                        rowTitle.setSingleLine(true);
                        rowTitle.setEllipsize(TextUtils.TruncateAt.END);

                        TextView personsView;

                        // Builds "( Surname Name, Surname Name )" from the id list stored on the
                        // appointment; ids with no user row are skipped, and a null or empty list
                        // leaves the text empty.
                        String attendees = "";
                        if (attendeesJSON != null && !attendeesJSON.isEmpty()) {
                            for (Long pId : AppointmentDao.parseIdList( attendeesJSON)) {
                                ContentValues userValues = UserRepository.loadUser( pId, activity, dbHelper);
                                if (userValues == null)
                                    continue;
                                String surname =    userValues.getAsString(activity.getString(R.string.tc_user_surname));
                                if (!surname.isEmpty())
                                    surname += " ";
                                String name = surname +   userValues.getAsString(activity.getString(R.string.tc_user_name));
                                // The first name opens with "( " and each later one is preceded by
                                // ", ".
                                attendees += (attendees.isEmpty()? "( " : ", ") +name;

                                // Once the text passes 100 characters it is cut to 100, "..." is
                                // added and no more users are loaded.
                                if (attendees.length() > 100) {
                                    attendees = attendees.substring(0,100)+"...";

                                    break;
                                }
                            }
                            // The closing bracket is added only when at least one name was added.
                            if (!attendees.isEmpty())
                                attendees += " )";
                        }

                        // Always created, but styled and added to the row only when there are
                        // attendees.
                        personsView = new TextView(activity.getApplicationContext());
                        if (!attendees.isEmpty()) {
                            personsView.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0, activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0);

                            personsView.setGravity(Gravity.CENTER_VERTICAL);

                            UiHelper.setTextViewAppearance(activity, personsView, R.style.dataForm_labelStyle);
                            personsView.setText(attendees);

                            personsView.setTextColor(titleColor);
                            personsView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                            personsView.setSingleLine(true);
                            personsView.setEllipsize(TextUtils.TruncateAt.END);
                        }

                        // notes
                        String note =  cursor.getString(cursor.getColumnIndex(activity.getString(R.string.tc_appointment_note))).toString().replace("\n"," ");
                        TextView noteView  = new TextView(activity.getApplicationContext());

                        noteView.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0, activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0);

                        noteView.setGravity(Gravity.CENTER_VERTICAL);

                        UiHelper.setTextViewAppearance(activity, noteView, R.style.dataForm_labelStyle);
                        noteView.setTextColor (labelColor);
                        noteView.setText( RowSelectionUtils.highlightSearch( activity, note, "", 50,  false));
                        noteView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                        noteView.setSingleLine(true);
                        noteView.setEllipsize(TextUtils.TruncateAt.END);


                        // check box
                        final RecipientCheckBox checkedTextView = new RecipientCheckBox(activity, rowId);

                        // Each checkbox carries the appointment id. Measuring it here gives its
                        // width before layout; that width decides the text rows' minimum width and
                        // marks that at least one row exists.
                        checkedTextView.setButtonDrawable(gradientId);
                        checkedTextView.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        maxCheckWidth = checkedTextView.getMeasuredWidth();


                            // An empty cell beside the checkbox in the checkbox row.
                            TextView anchor = new TextView (activity.getApplicationContext());

                        anchor.setPadding(0, 0, 0, 0);
                        UiHelper.setTextViewAppearance(activity, anchor, R.style.dataForm_labelStyle);
                        anchor.setText("");

                        // A one-pixel checkbox at the start of each text row, using the same
                        // drawable as the real checkbox.
                        CheckBox anchorCheck = new CheckBox(activity);
                        anchorCheck.setButtonDrawable(gradientId);
                        anchorCheck.setWidth(1);
                        anchorCheck.setBackgroundColor( 0x112233);

                        // Horizontal row for the checkbox column, padded on both sides by the
                        // dialog margin.
                        final LinearLayout checkViewRow = new LinearLayout(activity);
                        checkViewRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                        checkViewRow.setOrientation(LinearLayout.HORIZONTAL);
                        checkViewRow.setPadding( getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin),0, getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin), 0);
                        checkViewRow.addView(checkedTextView);

                        checkViewRow.addView(anchor, checkBoxLp);

                        // The checkbox row is attached on the UI thread, after the clearing
                        // Runnable posted at the start.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                LinearLayout selRowsLayout = (LinearLayout) activity.findViewById(R.id.cb_rows_ll);
                                selRowsLayout.addView(checkViewRow, viewCheckBoxLp);


                            }
                        });



                        // The text row: hidden anchor, coloured box, date and time, duration, then
                        // title and attendees when they are non-empty, then the note.
                        final LinearLayout recordRow = new LinearLayout(activity);
                        recordRow.setOrientation(LinearLayout.HORIZONTAL);


                        // Only applied when the checkbox was measured wider than 10 pixels. With
                        // the checkbox column visible, a 1080-pixel screen and a 64-pixel checkbox
                        // give 1080 - 96 = 984. Otherwise the width is the screen minus twice the
                        // dialog margin. A result of 10 or less is not applied.
                        if (maxCheckWidth > 10) {
                            int screenWd =  DisplayUtils.getScreenWidth(activity);
                            int minWidth ;
                            if (findViewById(R.id.cb_rows_ll).getVisibility() == View.VISIBLE)
                                minWidth = screenWd-   (int)( maxCheckWidth*1.5f);
                            else
                                minWidth =screenWd- getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin) * 2 ;
                            if (minWidth > 10)
                                recordRow.setMinimumWidth(minWidth);

                        }

                        // Every cell uses the same layout params, so the row's cells share
                        // checkBoxLp's top margin.
                        recordRow.addView(anchorCheck, allCheckerLp);

                        recordRow.addView(group, groupRowItemLp);

                        recordRow.addView(dateView, checkBoxLp);
                        recordRow.addView(durationView, checkBoxLp);
                        if (!eventTitle.isEmpty())
                            recordRow.addView(rowTitle, checkBoxLp);
                        if (!attendees.isEmpty())
                            recordRow.addView(personsView, checkBoxLp);
                        recordRow.addView(noteView, checkBoxLp);



                        recordRow.setBackgroundResource(UiHelper.getResourceIdFromAttr((Activity) activity, R.attr.todoRowBackground));
                        recordRow.setPadding(0,0,0,0);

                        // Tapping a row ends the activity and hands the caller this appointment's
                        // year, zero-based month, day and formatted time.
                        recordRow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent();

                                intent.putExtra("to_year", year );
                                intent. putExtra("to_month",  month);
                                intent. putExtra("to_day", day );
                                intent.putExtra("to_time", time );
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        });

                        // Posted after the matching checkbox row, so both columns keep the same
                        // order.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                LinearLayout selRowsLayout = (LinearLayout) activity.findViewById(R.id.text_rows_ll);
                                selRowsLayout.addView(recordRow, viewCellLp);
                            }
                        });

                    } while (cursor.moveToNext());
                }

            }
        // Still -1 means no row was built: the select-all row, the checkbox column and the delete
        // button are hidden.
        if (maxCheckWidth == -1) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.allCboxRow_ll).setVisibility(View.GONE);
                    findViewById(R.id.cb_rows_ll).setVisibility(View.GONE);
                    findViewById(R.id.delBtn_btn).setVisibility(View.GONE);

                }
            });

        }

        } finally {
         // Closed whether or not row building finished.
         if (cursor != null)
             cursor.close();
        }
    }

    /**
     * Ends the activity with no appointment chosen: -1 for each date part and an empty time. It
     * acts only for the ok_btn view and always returns true.
     */
    public boolean onOkClicked(View currentView) {
         if (currentView.getId() == R.id.ok_btn) {
             Intent intent = new Intent();

             intent.putExtra("to_year", -1);
             intent.putExtra("to_month", -1 );
             intent.putExtra("to_day", -1);
             intent.putExtra("to_time", "");
             setResult(RESULT_OK, intent);
             finish();
            }
         return true;
    }
    /**
     * Starts a new search for the current servantId and cancels any task that is not yet
     * cancelled. It acts only for the search_btn view and always returns true.
     */
    public boolean onSearchClicked(View currentView) {
        if (currentView.getId() == R.id.search_btn) {

            // cancel(true) interrupts the old task's thread, so a task still in its 200 ms wait
            // exits without loading rows.
            if (searchTask != null && !searchTask.isCancelled())
                searchTask.cancel( true);
            searchTask= new SearchTask( handler,  servantId);
            searchTask.execute();
        }
        return true;
    }

    /**
     * Runs loadRows off the UI thread. The search and OK buttons are disabled from onPreExecute
     * until onPostExecute. Android calls onPostExecute only for a task that was not cancelled, so
     * after a cancel the next task enables the buttons again.
     */
    class SearchTask extends AsyncTask<Void, Integer, Integer>  {
        private Handler handler = null;
        private long servantId = -1;

        public SearchTask(Handler handler, long servantId) {
            this.servantId = servantId;
            this.handler = handler;
        }

        /**
         * The wait merges quick repeated requests: a later request cancels this task before it
         * queries. A null handler means nothing is done.
         */
        protected Integer doSearch(Void... params) {
            if (this.handler == null)
                return 0;
            // Waits 200 ms before querying. An interrupt from cancel(true) ends the task without
            // loading.
            try {Thread.sleep( 200);} catch (Exception e) { return 0; }
            // The servant id is the one captured when the task was created, not the activity's
            // current field.
            loadRows( servantId);
            return 0;
        }
        /**
         * Enables the search and OK buttons again through the handler.
         */
        protected void onSearchDone(Integer result){
            if (this.handler == null)
                return;

            handler.post(new Runnable() {
                 @Override
                 public void run() {
                     ImageView searchBtn = (ImageView) activity.findViewById(R.id.search_btn);
                     searchBtn.setEnabled(true);
                     ImageButton finishBtn = (ImageButton )activity.findViewById(R.id.ok_btn);
                     finishBtn.setEnabled(true);
                 }
             });
        }
        /**
         * Runs on the background thread; the result is always 0.
         */
        @Override
        protected  Integer doInBackground(Void... params) {
            return doSearch(  params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            onSearchDone( result );
        }

        /**
         * Disables the search and OK buttons while a search runs, so neither can be used while
         * rows are being rebuilt.
         */
        @Override
        protected void onPreExecute(){
            if (this.handler == null)
                return;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    ImageView searchBtn = (ImageView) activity.findViewById(R.id.search_btn);
                    searchBtn.setEnabled(false);
                    ImageButton finishBtn = (ImageButton )activity.findViewById(R.id.ok_btn);
                    finishBtn.setEnabled(false);

                }
            });
        }
    }
    /**
     * Handles the options popup; msg.arg1 holds the chosen option's view id. Unknown ids are still
     * reported as handled.
     */
    final Handler.Callback optionsCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.arg1) {
                // Deletion mode: when there are rows, the list is rebuilt by clicking search, then
                // RowSelectionUtils.toggleRowsVisibility is called.
                case R.id.srch_opt_del:
                    LinearLayout selRowsLayout = (LinearLayout) activity.findViewById(R.id.cb_rows_ll);

                    if (selRowsLayout.getChildCount() > 0) {
                        findViewById(R.id.search_btn).performClick();

                        RowSelectionUtils.toggleRowsVisibility(activity);
                    }
                    return true;
                // The bound being edited is stored in pendingField, and the picker starts at
                // fromDate's current year, zero-based month and day.
                case R.id.srch_opt_from:
                    pendingField = msg.arg1;
                    Intent srchDatePickerIntent = new Intent(getApplicationContext(), DatePickerAct.class);

                    srchDatePickerIntent.putExtra("svi", R.id.srch_opt_from);
                    srchDatePickerIntent.putExtra("y", fromDate.get(Calendar.YEAR));
                    srchDatePickerIntent.putExtra("m", fromDate.get(Calendar.MONTH));
                    srchDatePickerIntent.putExtra("d", fromDate.get(Calendar.DAY_OF_MONTH));

                    // The result comes back in onActivityResult, which reads pendingField to know
                    // which bound to change.
                    startActivityForResult(srchDatePickerIntent, getApplicationContext().getResources().getInteger(R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID));

                    return true;

                case R.id.srch_opt_to:
                    pendingField = msg.arg1;
                    Intent toDatePickerIntent = new Intent(getApplicationContext(), DatePickerAct.class);

                    toDatePickerIntent.putExtra("svi", R.id.srch_opt_to);
                    toDatePickerIntent.putExtra("y", toDate.get(Calendar.YEAR));
                    toDatePickerIntent.putExtra("m", toDate.get(Calendar.MONTH));
                    toDatePickerIntent.putExtra("d", toDate.get(Calendar.DAY_OF_MONTH));

                    startActivityForResult(toDatePickerIntent, getApplicationContext().getResources().getInteger(R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID));

                    return true;

            }
            return true;
        }
    };
    /**
     * Applies a date picked in DatePickerAct to the bound named by pendingField, saves it, updates
     * the header and restarts the search. The request code is not checked, so any OK result
     * carrying "to_year" is taken as a picked date.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker leaves both dates and the rows unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (!data.hasExtra("to_year") || !data.hasExtra("to_year") || !data.hasExtra("to_year"))
            return;
        // Any pendingField other than R.id.srch_opt_from changes toDate.
        if (pendingField == R.id.srch_opt_from) {
            fromDate.set(Calendar.YEAR,   data.getExtras().getInt("to_year"));
            fromDate.set(Calendar.MONTH,  data.getExtras().getInt("to_month"));
            fromDate.set(Calendar.DAY_OF_MONTH,  data.getExtras().getInt("to_day"));
            // The lower bound starts at 00:00:00 of the chosen day before it is saved as a
            // timestamp.
            fromDate.set(Calendar.HOUR_OF_DAY,0);
            fromDate.set(Calendar.MINUTE,0);
            fromDate.set(Calendar.SECOND,0);
            RowSelectionUtils.saveTimestamp( getApplicationContext(), true,  fromDate.getTimeInMillis());
        } else {
            // The picker's month is zero-based, as is Calendar.MONTH, so it is stored unchanged.
            toDate.set(Calendar.YEAR,  data.getExtras().getInt("to_year"));
            toDate.set(Calendar.MONTH,  data.getExtras().getInt("to_month"));
            toDate.set(Calendar.DAY_OF_MONTH,  data.getExtras().getInt("to_day"));
            // The upper bound is saved as 23:56:00 on the chosen day; the query compares only
            // year, month and day, so the time does not change which rows match.
            toDate.set(Calendar.HOUR_OF_DAY,23);
            toDate.set(Calendar.MINUTE,56);
            toDate.set(Calendar.SECOND,0);
            RowSelectionUtils.saveTimestamp( getApplicationContext(), false,  toDate.getTimeInMillis());
        }

        // Header shows the full range as "from  -  to".
        TextView label = findViewById(R.id.hdr_label);
        label.setText(DateTimeFormats.formatFullDate(activity, fromDate)+"  -  " + DateTimeFormats.formatFullDate(activity, toDate));

        // The task is restarted directly, not through onSearchClicked.
        if (searchTask != null && !searchTask.isCancelled())
            searchTask.cancel(true);
        searchTask = new SearchTask(handler, servantId);
        searchTask.execute();

    }

    /**
     * pendingField must survive recreation while the date picker is open, because onActivityResult
     * reads it.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("pendingField", pendingField);
    }

    /**
     * Rows get a minimum width from the screen width, so a configuration change reruns the search
     * and rebuilds them.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);

        View searchBtn = findViewById(R.id.search_btn);
        searchBtn.performClick();
    }
    /**
     * Sets up the theme, colours, layout, ads, database, button listeners and saved date range;
     * the first search runs from onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Brings back which date bound the open picker is editing.
        if (savedInstanceState != null)
            pendingField = savedInstanceState.getInt("pendingField", pendingField);

        // The theme must be applied before the colour attributes are read and before
        // setContentView inflates the layout.
        UiHelper.applyThemeFromPrefs( activity);

        // Each text colour comes from a theme attribute, so the rows follow the chosen theme.
        labelColor = UiHelper.getColorFromAttr( activity , R.attr.textColor_r1);
        timeColor = UiHelper.getColorFromAttr( activity , R.attr.textColor_r2);
        durationColor = UiHelper.getColorFromAttr( activity , R.attr.textColor_r3);
        extraColor = UiHelper.getColorFromAttr( activity , R.attr.textColor_r4);
        ownerColor = UiHelper.getColorFromAttr( activity , R.attr.textColor_r5);
        titleColor = UiHelper.getColorFromAttr( activity , R.attr.textColor_r6);

        // Must be requested before setContentView, as Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.search_service_reservations_layout   );

        // google Ads
        if (!AdPolicy.isPurchaseRequired(activity)) {
            // An ad is loaded and shown only when AdPolicy.isPurchaseRequired returns false;
            // otherwise the ad view is hidden.
            AdConsentManager adm = new AdConsentManager();
            adView = (AdView) findViewById(R.id.adView);
            adView.loadAd(adm.buildAdRequest(activity));
            findViewById(R.id.adView).setVisibility(View.VISIBLE);
        }
        else
            findViewById(R.id.adView).setVisibility(View.GONE);

        // Loads the stored configuration values; the database helper is opened next and closed in
        // onDestroy.
        initializer = new SettingsStore(getApplicationContext());
        config = SettingsStore.readConfigValues(getApplicationContext());

        dbHelper = new ReservationDb(getApplicationContext());
        lastFilterId=-1;

        // Tapping the servant button opens the group select dialog, whose choice arrives in
        // servantCallback.
        serviceButton= findViewById(R.id.srchPerSrvc_service_spinner_btn);
        serviceButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                GroupSelectDialog.showGroupSelectDialog(activity, dbHelper, servantCallback);
            }
        });
        findViewById(R.id.search_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onSearchClicked(view);
            }
        });
        // The checkbox column and select-all row start hidden; RowSelectionUtils.bindCheckAll then
        // wires the select-all checkbox.
        findViewById(R.id.allCboxRow_ll).setVisibility(View.GONE);
        findViewById(R.id.cb_rows_ll).setVisibility(View.GONE);
        RowSelectionUtils.bindCheckAll( activity);

        // The delete button asks for confirmation only when countCheckedRows, called with true,
        // returns more than zero.
        ImageButton delBtn= (ImageButton) findViewById(R.id.delBtn_btn);

        delBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view ) {
                long checkCnt = RowSelectionUtils.countCheckedRows (activity, dbHelper, true);
                if (checkCnt > 0)
                    ConfirmDeleteDialog.showConfirmDialog(view,
                            "?", dialogCallback, false );
            }
        });
        // Hidden until deletion mode is turned on through the options popup.
        findViewById(R.id.delBtn_btn).setVisibility(View.GONE);
        ImageButton okBtn= (ImageButton) findViewById(R.id.ok_btn);

        okBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view){
                onOkClicked(view);
            }});

            // appointment filter
        if (fromDate == null) {
            // Each bound is loaded from its saved timestamp, true for the lower and false for the
            // upper, and only when it is still null.
            fromDate= Calendar.getInstance();
            fromDate.setTimeInMillis( RowSelectionUtils.loadTimestamp( getApplicationContext(), true));
        }
        if (toDate == null) {
            toDate= Calendar.getInstance();
            toDate.setTimeInMillis( RowSelectionUtils.loadTimestamp( getApplicationContext(), false));
        }

        // Header shows the range that the first search will use.
        TextView label = findViewById(R.id.hdr_label);
        label.setText(DateTimeFormats.formatFullDate(this, fromDate)+"  -  " + DateTimeFormats.formatFullDate(this, toDate));

        // The menu button opens the options popup anchored to the OK button, showing both bounds
        // as day, abbreviated month and year.
        View menuBtn= findViewById(R.id.menu_btn);
        menuBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                String startStr = String.format(Locale.getDefault(),"%te %tb %tY", fromDate, fromDate, fromDate);
                String endStr = String.format(Locale.getDefault(),"%te %tb %tY", toDate, toDate, toDate);
                SearchOptionsDialog.showSearchOptions((ImageButton) ( findViewById(R.id.ok_btn)),
                        getBaseContext().getResources().getString(R.string.app_options_label_text),
                        optionsCallback, startStr, endStr, false);
            }
        });

        // The servant button shows "?" and servantId is -1 until a servant is picked; loadServants
        // then fills labels.
        Button txt = findViewById( R.id.srchPerSrvc_service_spinner_btn);
        txt.setText( "?");
        servantId =-1;
        servantConstId = -1;
        loadServants();
    }


    /**
     * Handles the delete confirmation dialog. Only the OK choice calls countCheckedRows with
     * false, then runs the search again to rebuild the rows.
     */
    final Handler.Callback dialogCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            if (msg.arg1 == R.id.ok_btn) {

                RowSelectionUtils.countCheckedRows(activity, dbHelper, false);
                onSearchClicked( findViewById(R.id.search_btn) );
                return true;
            }
            return false;
        }
    };

    /**
     * The menu key opens the same options popup as the menu button. Returning false tells Android
     * not to show a system menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ImageButton menuBtn = (ImageButton) ( findViewById(R.id.ok_btn));
        String label= getBaseContext().getResources().getString(R.string.app_options_label_text);
        String startStr = String.format(Locale.getDefault(),"%te %tb %tY", fromDate, fromDate, fromDate);
        String endStr = String.format(Locale.getDefault(),"%te %tb %tY", toDate, toDate, toDate);
        SearchOptionsDialog.showSearchOptions(menuBtn,  label, optionsCallback, startStr, endStr, false);

        return false;
    }

    /**
     * Frees the ad view, cancels any running search and closes the database helper. It also sets a
     * result with -1 date parts and an empty time, as onOkClicked does.
     */
    @Override
    protected void onDestroy() {

        if (adView != null)
            adView.destroy();
        if (searchTask != null && !searchTask.isCancelled())
            searchTask.cancel(true);
        searchTask = null;

        if (dbHelper != null)
            dbHelper.close();
        Intent intent = new Intent();

        intent.putExtra("to_year", -1);
        intent. putExtra("to_month", -1);
        intent. putExtra("to_day", -1);
        intent.putExtra("to_time", "");
        setResult(RESULT_OK, intent);

        super.onDestroy();
    }

    /**
     * Back sets RESULT_OK with no intent, so the caller receives no date extras.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                setResult( RESULT_OK);
                finish();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * The ad view is paused and resumed together with the activity.
     */
    @Override
    protected void onPause() {
        if (adView != null)
            adView.pause();
        super.onPause();
    }
    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null)
            adView.resume();
    }

    /**
     * Each start clears both columns and runs a fresh search with the current servantId.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LinearLayout selRowsLayout = (LinearLayout) activity.findViewById(R.id.cb_rows_ll);
        selRowsLayout.removeAllViews();
        LinearLayout textRowsLayout = (LinearLayout) activity.findViewById(R.id.text_rows_ll);
        textRowsLayout.removeAllViews();
        onSearchClicked( findViewById(R.id.search_btn) );
    }
}
