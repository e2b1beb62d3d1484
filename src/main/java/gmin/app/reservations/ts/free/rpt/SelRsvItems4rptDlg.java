/*
 * A dialog activity where the user picks a date range and the report sections to include, then
 * starts an HTML report. onCreate reads the start day and day count from the intent into static
 * fields. initViews then restores the saved range and checkbox states from the app's private
 * SharedPreferences and wires the listeners, and every change is written back at once. The date
 * buttons open DatePickerAct, and the picked day comes back through onActivityResult, which stores
 * it and enables OK only while from is not after to. OK first makes sure the app folder is
 * accessible through SafFsUtils, then runs GenerateReportTask, which disables the controls, builds
 * the reports off the UI thread and re-enables the controls when done.
 */
package gmin.app.reservations.ts.free.rpt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import gmin.app.lib.modcsappcommon.ActHtmlViewerCL;
import gmin.app.lib.modcsappcommon.saf.SafFsUtils;
import gmin.app.reservations.servant.free.DatePickerAct;
import gmin.app.reservations.servant.free.DateTimeFormats;
import gmin.app.reservations.servant.free.ReservationDb;
import gmin.app.reservations.servant.free.R;
import gmin.app.reservations.servant.free.SettingsStore;
import gmin.app.reservations.servant.free.UiHelper;

import java.util.Calendar;

public class SelRsvItems4rptDlg extends Activity {

    /* Задумка данного диалога:
    1. Указываем начало промежутка и конец
    2. Выбираем какие параметры (услуги, клиенты, платежи и группы) попадут в отчет
    3. Генерируем HTML
    */

    Activity hostActivity;

    /**
     * Keeps a reference to the activity itself so the anonymous listeners and the inner task can
     * pass it where an Activity or Context is needed.
     */
    public SelRsvItems4rptDlg() {
        hostActivity = this;
    }


    /**
     * Static, so every instance of this activity shares the values and they survive the activity
     * being recreated. They hold the range bounds in epoch milliseconds: -1 until initViews runs,
     * then the stored or default value. from is set to 00:00 of its day and to is set to 23:59 of
     * its day.
     */
    static long fromMillis = -1; // long from selected TW
    static long toMillis = -1;

    /**
     * The day the range report in GenerateReportTask starts from. The month is zero-based, as in
     * Calendar.MONTH. -1 means not yet set.
     */
    static int selYear, selMonth, selDay;
    static int rangeDays; // extra "vd": number of days added to the selected day for the report range

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before setContentView, or Android throws, so the theme and
        // the no-title flag come first.
        super.onCreate(savedInstanceState);
        UiHelper.applyDialogThemeFromPrefs(hostActivity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.html_rpt_items_dlg);

        // The fields are static, so they are reset here; otherwise values from an earlier instance
        // would leak into this one.
        selYear = -1;
        selMonth = -1;
        selDay = -1;
        rangeDays = 7;

        if (getIntent() != null) {
            // Without the "vd" extra the range stays 7 days.
            rangeDays = getIntent().getIntExtra("vd", 7);
        }

        // An explicit day is taken only when all three extras are present.
        if (getIntent() != null && getIntent().hasExtra("y")
                && getIntent().hasExtra("m")
                && getIntent().hasExtra("d")) {

            selYear = getIntent().getIntExtra("y", -1);
            selMonth = getIntent().getIntExtra("m", -1);
            selDay = getIntent().getIntExtra("d", -1);
        }

        // Fallback for a missing or -1 year. Any extra that is present still wins over today's
        // value. For example, an intent carrying only "y" falls through the check above, so it
        // keeps that year and takes the month and day from today.
        if (selYear == -1) {
            Calendar calFrom = Calendar.getInstance();

            selYear = getIntent().getIntExtra("y", calFrom.get(Calendar.YEAR));
            selMonth = getIntent().getIntExtra("m", calFrom.get(Calendar.MONTH));
            selDay = getIntent().getIntExtra("d", calFrom.get(Calendar.DAY_OF_MONTH));
        }

        initViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    void initViews() {
        // All settings in this class use one preference file named after the package. commit
        // writes synchronously, so later reads see the new value.
        final SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        final SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        // one calendar for both ends: a missing "to" is derived from the "from" day
        Calendar cal = Calendar.getInstance();

        // from
        fromMillis = sharedPreferences.getLong(getString(R.string.appShPref_htmlDlg_from), 0);
        // 0 means no saved start. The default is today at 00:00:00, which is written back so the
        // next opening shows the same day. Milliseconds are left as they were.
        if (fromMillis > 0) {
            cal.setTimeInMillis(fromMillis);
        } else {
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            sharedPreferencesEditor.putLong(getString(R.string.appShPref_htmlDlg_from), cal.getTimeInMillis());
            sharedPreferencesEditor.commit();
            fromMillis = cal.getTimeInMillis();
        }
        ((Button) findViewById(R.id.html_from_btn)).setText(DateTimeFormats.formatFullDate(hostActivity, cal));
        // /from

        // TO
        toMillis = sharedPreferences.getLong(getString(R.string.appShPref_htmlDlg_to), 0);
        // When no end is saved, cal still holds the start that was just resolved. For a start at
        // 00:00 on day D, the default end becomes 23:59 on day D+30, and it is saved like the
        // start.
        if (toMillis > 0) {
            cal.setTimeInMillis(toMillis);
        } else {
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.add(Calendar.DATE, 30);

            sharedPreferencesEditor.putLong(getString(R.string.appShPref_htmlDlg_to), cal.getTimeInMillis());
            sharedPreferencesEditor.commit();
            toMillis = cal.getTimeInMillis();
        }
        ((Button) findViewById(R.id.html_to_btn)).setText(DateTimeFormats.formatFullDate(hostActivity, cal));
        // /to


        ((CheckBox) findViewById(R.id.groups_cb)).setChecked(
                sharedPreferences.getBoolean(getString(R.string.appShPref_htmlDlg_inc_groups), true));
        ((CheckBox) findViewById(R.id.customers_cb)).setChecked(
                sharedPreferences.getBoolean(getString(R.string.appShPref_htmlDlg_inc_customers), true));
        ((CheckBox) findViewById(R.id.services_cb)).setChecked(
                sharedPreferences.getBoolean(getString(R.string.appShPref_htmlDlg_inc_srvcs), true));
        ((CheckBox) findViewById(R.id.payments_cb)).setChecked(
                sharedPreferences.getBoolean(getString(R.string.appShPref_htmlDlg_inc_payments), true));

        ((CheckBox) findViewById(R.id.rsv_dur_cb)).setChecked(
                sharedPreferences.getBoolean(getString(R.string.appShPref_htmlRsv_dur), true));
        ((CheckBox) findViewById(R.id.rsv_title_cb)).setChecked(
                sharedPreferences.getBoolean(getString(R.string.appShPref_htmlRsv_title), true));
        ((CheckBox) findViewById(R.id.rsv_participants_cb)).setChecked(
                sharedPreferences.getBoolean(getString(R.string.appShPref_htmlRsv_participants), true));
        ((CheckBox) findViewById(R.id.rsv_desc_cb)).setChecked(
                sharedPreferences.getBoolean(getString(R.string.appShPref_htmlRsv_desc), true));

        ((Button) findViewById(R.id.html_from_btn)).setOnClickListener(new View.OnClickListener() {
            // Opens the date picker on the current start day. "svi" carries the button id, and
            // request code 17485 sends the answer to the start branch of onActivityResult.
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(hostActivity, DatePickerAct.class);
                intent.putExtra("svi", v.getId());

                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(fromMillis);

                intent.putExtra("y", cal.get(Calendar.YEAR));
                intent.putExtra("m", cal.get(Calendar.MONTH));
                intent.putExtra("d", cal.get(Calendar.DAY_OF_MONTH));

                startActivityForResult(intent, 17485);
            }
        });

        ((Button) findViewById(R.id.html_to_btn)).setOnClickListener(new View.OnClickListener() {
            // The same for the end bound. The picker opens on the current end day, and request
            // code 17486 selects the end branch.
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(hostActivity, DatePickerAct.class);
                intent.putExtra("svi", v.getId());

                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(toMillis);

                intent.putExtra("y", cal.get(Calendar.YEAR));
                intent.putExtra("m", cal.get(Calendar.MONTH));
                intent.putExtra("d", cal.get(Calendar.DAY_OF_MONTH));

                startActivityForResult(intent, 17486);
            }
        });

        ((CheckBox) findViewById(R.id.groups_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Each checkbox listener commits its state at once under the same key that initViews
            // reads, so the next opening restores exactly what is on screen. A key that was never
            // written reads as checked.
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                final SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                final SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

                sharedPreferencesEditor.putBoolean(getString(R.string.appShPref_htmlDlg_inc_groups), isChecked);
                sharedPreferencesEditor.commit();
            }
        });
        ((CheckBox) findViewById(R.id.customers_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                final SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                final SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

                sharedPreferencesEditor.putBoolean(getString(R.string.appShPref_htmlDlg_inc_customers), isChecked);
                sharedPreferencesEditor.commit();
            }
        });
        ((CheckBox) findViewById(R.id.services_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                final SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                final SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

                sharedPreferencesEditor.putBoolean(getString(R.string.appShPref_htmlDlg_inc_srvcs), isChecked);
                sharedPreferencesEditor.commit();
            }
        });
        ((CheckBox) findViewById(R.id.payments_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                final SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                final SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

                sharedPreferencesEditor.putBoolean(getString(R.string.appShPref_htmlDlg_inc_payments), isChecked);
                sharedPreferencesEditor.commit();
            }
        });
        ((CheckBox) findViewById(R.id.rsv_dur_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                final SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                final SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

                sharedPreferencesEditor.putBoolean(getString(R.string.appShPref_htmlRsv_dur), isChecked);
                sharedPreferencesEditor.commit();
            }
        });
        ((CheckBox) findViewById(R.id.rsv_title_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                final SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                final SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

                sharedPreferencesEditor.putBoolean(getString(R.string.appShPref_htmlRsv_title), isChecked);
                sharedPreferencesEditor.commit();
            }
        });
        ((CheckBox) findViewById(R.id.rsv_participants_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                final SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                final SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

                sharedPreferencesEditor.putBoolean(getString(R.string.appShPref_htmlRsv_participants), isChecked);
                sharedPreferencesEditor.commit();
            }
        });
        ((CheckBox) findViewById(R.id.rsv_desc_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                final SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                final SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

                sharedPreferencesEditor.putBoolean(getString(R.string.appShPref_htmlRsv_desc), isChecked);
                sharedPreferencesEditor.commit();
            }
        });

        findViewById(R.id.dlg_cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only sets the cancelled result and closes. The preferences already committed by
                // the listeners stay saved.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        findViewById(R.id.dlg_ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // without access to the app folder ask for it first; the report starts after the pick
                SafFsUtils safFsUtils = new SafFsUtils();
                if (!safFsUtils.hasAppDirAccess((Context) hostActivity)) {
                    safFsUtils.launchAppDirPicker(hostActivity);
                } else {
                    // The task disables the controls in onPreExecute and enables them again in
                    // onPostExecute.
                    new GenerateReportTask(hostActivity, "...").execute();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every cancelled pick returns here. That includes a dismissed folder picker, after which
        // nothing is generated, and it also skips the OK-button range check at the end.
        if (resultCode != Activity.RESULT_OK) return;

        // After the folder is picked and access is confirmed, the stored path is migrated and OK
        // is clicked again in code, so the report starts without another tap. If access is still
        // missing, nothing else happens.
        if (requestCode == 17032) { // app folder picked
            SafFsUtils safFsUtils = new SafFsUtils();
            safFsUtils.handlePickedAppDir(hostActivity, data);
            if (safFsUtils.hasAppDirAccess(getApplicationContext())) {
                SettingsStore.migrateBcpPath(getApplicationContext());
                setControlsEnabled(false);
                // callOnClick calls the listener directly, so it runs even though
                // setControlsEnabled(false) has just disabled the button. The listener now sees
                // access and starts the task.
                findViewById(R.id.dlg_ok_btn).callOnClick();
            }
            return;
        }

        if (requestCode == 17485) { // from pick
            // Both pickers return their day under the same "to_*" keys. A year above 0 marks a
            // real answer. Calendar.set(y, m, d) keeps the current time of day, so the time is
            // reset explicitly below.
            if (data != null && data.getIntExtra("to_year", -1) > 0) {

                Calendar calendar = Calendar.getInstance();
                calendar.set(data.getIntExtra("to_year", -1),
                        data.getIntExtra("to_month", -1),
                        data.getIntExtra("to_day", -1));

                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                fromMillis = calendar.getTimeInMillis();

                final SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                final SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                sharedPreferencesEditor.putLong(getString(R.string.appShPref_htmlDlg_from), calendar.getTimeInMillis());
                sharedPreferencesEditor.commit();

                ((Button) findViewById(R.id.html_from_btn)).setText(DateTimeFormats.formatFullDate(hostActivity, calendar));
            }
        }
        // The end bound is stored as 23:59:00 of the picked day, so a range whose start and end
        // fall on the same day covers that whole day.
        if (requestCode == 17486) { // to pick
            if (data != null && data.getIntExtra("to_year", -1) > 0) {

                Calendar calendar = Calendar.getInstance();
                calendar.set(data.getIntExtra("to_year", -1),
                        data.getIntExtra("to_month", -1),
                        data.getIntExtra("to_day", -1));

                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MINUTE, 59);
                calendar.set(Calendar.HOUR_OF_DAY, 23);
                toMillis = calendar.getTimeInMillis();

                final SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                final SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                sharedPreferencesEditor.putLong(getString(R.string.appShPref_htmlDlg_to), calendar.getTimeInMillis());
                sharedPreferencesEditor.commit();

                ((Button) findViewById(R.id.html_to_btn)).setText(DateTimeFormats.formatFullDate(hostActivity, calendar));
            }
        }

        // This runs after either date pick. Equal bounds are allowed. For example, from 00:00 on
        // day D and to 23:59 on day D-1 disables OK and dims it to alpha 100 of 255.
        if (fromMillis > toMillis) {
            ((ImageButton) findViewById(R.id.dlg_ok_btn)).setEnabled(false);
            ((ImageButton) findViewById(R.id.dlg_ok_btn)).setImageAlpha(100);
        } else {
            ((ImageButton) findViewById(R.id.dlg_ok_btn)).setEnabled(true);
            ((ImageButton) findViewById(R.id.dlg_ok_btn)).setImageAlpha(255);
        }

    }

    /**
     * Dims to 0.79 alpha rather than hiding, so the dialog stays readable while a report is built.
     */
    private void setControlsEnabled(boolean isEnable) {
        float alpha = ( isEnable ? 1.0f : 0.79f);

        findViewById(R.id.html_from_btn).setEnabled(isEnable);
        findViewById(R.id.html_from_btn).setAlpha(alpha);
        findViewById(R.id.html_to_btn).setEnabled(isEnable);
        findViewById(R.id.html_to_btn).setAlpha(alpha);
        findViewById(R.id.dlg_cancel_btn).setEnabled(isEnable);
        findViewById(R.id.dlg_cancel_btn).setAlpha(alpha);
        findViewById(R.id.dlg_ok_btn).setEnabled(isEnable);
        findViewById(R.id.dlg_ok_btn).setAlpha(alpha);
        // checkboxes sit inside the RelativeLayout rows of the dialog
        for(int i=0; i<  ((LinearLayout) findViewById(R.id.html_items_dialog1)).getChildCount(); i++) {
            // Only direct RelativeLayout children of the container are searched, and only their
            // direct CheckBox children. A checkbox nested any deeper keeps its state.
            if ( ((LinearLayout) findViewById(R.id.html_items_dialog1)).getChildAt(i) instanceof RelativeLayout) {
                RelativeLayout v = (RelativeLayout) ((LinearLayout) findViewById(R.id.html_items_dialog1)).getChildAt(i);
                for (int j=0; j < v.getChildCount(); j++) {
                    if (v.getChildAt(j) instanceof CheckBox) {
                        ((CheckBox) v.getChildAt(j)).setEnabled(isEnable);
                    }
                }
            }
        }
    }




    // builds the HTML range report and the report file off the UI thread
    class GenerateReportTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Status text from each of the two report steps. An empty value raises no dialog. A value
         * equal to text_file_not_saved triggers the failure dialog in genReportFinished.
         */
        String htmlStatus = "";
        String fileStatus = "";

        Activity owner;
        String title;
        public GenerateReportTask(Activity owner, String title) { this.owner=owner; this.title=title; }

        /**
         * With no owner, the controls stay enabled, and generateReport also skips its work.
         */
        @Override protected void onPreExecute() {
            if (owner==null) return;

            setControlsEnabled(false);
        }

        /**
         * onPostExecute runs on the UI thread, so genReportFinished may touch views.
         * doInBackground runs on a worker thread.
         */
        @Override protected void onPostExecute(Integer result) { genReportFinished(result); }
        @Override protected Integer doInBackground(Void... v) { return generateReport(); }

        /**
         * The range comes from selYear, selMonth, selDay and rangeDays, not from fromMillis and
         * toMillis. With rangeDays 7, calTo is 00:00 seven days after the selected day.
         */
        Integer generateReport() {
            ReservationDb dbHelper = new ReservationDb(getApplicationContext());
            SettingsStore reservationDbInitializer = new SettingsStore(getApplicationContext());

            if (owner != null) {
                Calendar calFrom = Calendar.getInstance();
                calFrom.set(Calendar.YEAR, selYear);
                calFrom.set(Calendar.MONTH, selMonth);
                calFrom.set(Calendar.DAY_OF_MONTH, selDay);
                // Only the hour is set on the start. Its minutes and seconds keep the current
                // clock time.
                calFrom.set(Calendar.HOUR_OF_DAY, 1);

                Calendar calTo = Calendar.getInstance();
                calTo.set(Calendar.YEAR, selYear);
                calTo.set(Calendar.MONTH, selMonth);
                calTo.set(Calendar.DAY_OF_MONTH, selDay);
                calTo.set(Calendar.SECOND, 0);
                calTo.set(Calendar.MINUTE, 0);
                calTo.set(Calendar.HOUR_OF_DAY, 0);
                calTo.add(Calendar.DAY_OF_MONTH, rangeDays);


                try {
                    htmlStatus = HtmlReports.generateRangeReport(owner, dbHelper, reservationDbInitializer, 1L,
                        calFrom, calTo,
                        true);

                    // The loop polls every 50 ms and ends as soon as isLoaded() is false or 7 s
                    // have passed. A timeout is not treated as an error.
                    ActHtmlViewerCL.markLoaded();

                    // wait up to 7 s for the viewer
                    long millis = System.currentTimeMillis();
                    while (ActHtmlViewerCL.isLoaded() && System.currentTimeMillis() - millis < 7_000) {
                        Thread.sleep(50);
                    }

                } catch (Exception e) {
                    // Any exception here, including an interrupted sleep, leaves the not-saved
                    // status and skips the wait.
                    htmlStatus = owner.getString(R.string.text_file_not_saved);
                }

                // The file step runs even when the range report failed. If folder access is gone,
                // the picker is launched instead and fileStatus stays empty, so no failure dialog
                // appears for this step.
                try {
                    Thread.sleep(250);
                    SafFsUtils safFsUtils = new SafFsUtils();
                    if (! safFsUtils.hasAppDirAccess((Context) hostActivity)) {
                        safFsUtils.launchAppDirPicker(hostActivity);
                    } else {
                        fileStatus = HtmlReports.generateReport(owner, dbHelper, true);
                    }
                } catch (Exception e) {
                    fileStatus = owner.getString(R.string.text_file_not_saved);
                }
            }

            return 1;
        }

        /**
         * Re-enables the controls in every case. Only a not-saved status from either step shows a
         * dialog; success shows nothing from here.
         */
        void genReportFinished(Integer result) {
            setControlsEnabled(true);

            String notSaved = owner.getString(R.string.text_file_not_saved);
            if (notSaved.equals(htmlStatus) || notSaved.equals(fileStatus)) {
                String status = owner.getString(R.string.text_file_not_saved);
                HtmlReports.showResultDialog(owner, false, status);
            }
        }

    }

}
