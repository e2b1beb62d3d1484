/*
 * Shows a dialog-themed list of reminder rows, each pairing one text from the "dta" list with one
 * from the "ita" list, for the date given in "fy", "fm" and "fd". onCreate reads the date and
 * lists from the launch intent and wires the buttons. A local broadcast with action package name
 * plus ".adu" appends more pairs, and refreshItems rebuilds the rows on the main thread. Every way
 * out (OK, back, the start button, a row tap) first writes "alen" false and sends "BT" to
 * ReminderService. The start button and the rows also open CsAppMl23Activity at the reminder date.
 */
package gmin.app.reservations.ts.free.rmd;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import gmin.app.reservations.servant.free.CsAppMl23Activity;
import gmin.app.reservations.servant.free.R;
import gmin.app.reservations.servant.free.ReservationDb;
import gmin.app.reservations.servant.free.UiHelper;

import java.util.ArrayList;

public class ReminderAlertAct extends Activity {
    /**
     * Reminder date taken from the launch intent; each is -1 when its extra is absent, and then
     * onCreate stops before wiring the buttons.
     */
    int alarmYear;
    int alarmMonth;
    int alarmDay;
    private Activity activity = this;
    ReservationDb database = null;
    /**
     * Parallel lists: entry i of dataValues is shown beside entry i of itemValues.
     */
    ArrayList<String> dataValues;
    ArrayList<String> itemValues;
    /**
     * Created during construction on the main thread, so runnables posted to it run there.
     */
    Handler handler = new Handler();

    /**
     * Appends pairs only when both "dta" and "ita" are present, and creates the lists if onCreate
     * returned before creating them.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ReminderAlertAct.this.getApplicationContext().getPackageName() + ".adu")) {
                if (intent.hasExtra("dta")) {
                    if (intent.hasExtra("ita")) {
                        if (dataValues == null)
                            dataValues = new ArrayList<String>();
                        if (itemValues == null)
                            itemValues = new ArrayList<String>();
                        dataValues.addAll(intent.getStringArrayListExtra("dta"));
                        itemValues.addAll(intent.getStringArrayListExtra("ita"));
                        // The rebuild is posted through the handler, so it runs on the main thread
                        // after this receiver returns.
                        handler.post(new Runnable() {
                            public void run() {
                                refreshItems();
                            }
                        });
                    }
                }
            }
        }
    };

    /**
     * Returns without touching the layout when either list is null, the sizes differ or the lists
     * are empty, so any rows already shown stay. Example: 3 data entries with 2 items leaves the
     * view unchanged. Otherwise every row is removed and rebuilt.
     */
    private void refreshItems() {
        if (dataValues == null || itemValues == null)
            return;
        if (dataValues.size() != itemValues.size())
            return;
        if (dataValues.size() == 0)
            return;
        final LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        final LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params2.rightMargin = getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding);
        params2.leftMargin = getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding);
        ((LinearLayout) findViewById(R.id.items_ll)).removeAllViews();
        ((LinearLayout) findViewById(R.id.items_ll)).invalidate();
        // One horizontal, clickable row per index, with the data text then the item text, each
        // padded on both sides by the dialog button padding.
        for (int i = 0; i < dataValues.size(); i++) {
            TextView dataView = new TextView(this.getApplicationContext());
            UiHelper.setTextViewAppearance(this.activity, dataView, R.style.dataForm_labelStyle);
            dataView.setGravity(Gravity.LEFT);
            dataView.setTextColor(UiHelper.getColorFromAttr(this.activity, R.attr.textYellowColor));
            dataView.setText(dataValues.get(i));
            TextView itemView = new TextView(this.getApplicationContext());
            UiHelper.setTextViewAppearance(this.activity, itemView, R.style.dataForm_labelStyle);
            itemView.setGravity(Gravity.LEFT);
            itemView.setTextColor(UiHelper.getColorFromAttr(this.activity, R.attr.textWhiteColor));
            itemView.setText(itemValues.get(i));
            LinearLayout ll = new LinearLayout(ReminderAlertAct.this);
            ll.setClickable(true);
            // Copied into finals for the listener; every row opens the same date.
            final int year = this.alarmYear;
            final int month = this.alarmMonth;
            final int day = this.alarmDay;
            ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The alert is switched off before navigating, as every exit path does.
                    setAlertEnabled(false);
                    // Row clicks pass the date under the names the calendar reads, as the start
                    // button does.
                    Intent intent = new Intent(ReminderAlertAct.this.getApplicationContext(), CsAppMl23Activity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("to_year", year);
                    intent.putExtra("to_month", month);
                    intent.putExtra("to_day", day);
                    startActivity(intent);
                    ReminderAlertAct.this.finish();
                }
            });
            ll.setLayoutParams(params1);
            ll.setOrientation(LinearLayout.HORIZONTAL);
            ll.addView(dataView, params2);
            ll.addView(itemView, params2);
            ((LinearLayout) findViewById(R.id.items_ll)).addView(ll, params1);
        }
        if (((LinearLayout) findViewById(R.id.items_ll)).getChildCount() == 0) {
            finish();
            return;
        }
    }

    /**
     * Writes "alen", then starts ReminderService with action "BT" and a "bst" extra. rr has no
     * extras when it is read, so getIntExtra returns its default: bState is 1 when enabling and 0
     * when disabling.
     */
    private void setAlertEnabled(boolean enable) {
        SharedPreferences prefs = getSharedPreferences(this.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        Intent rr = new Intent(this.getApplicationContext(), ReminderService.class);
        int bState;
        if (enable) {
            prefsEditor.putBoolean("alen", true);
            bState = rr.getIntExtra("st", 1);
        } else {
            prefsEditor.putBoolean("alen", false);
            bState = rr.getIntExtra("st", 0);
        }
        rr.putExtra("bst", bState);
        // commit writes synchronously, so the flag is saved before the service is started.
        prefsEditor.commit();
        rr.setAction("BT");
        this.startService(rr);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiHelper.applyDialogThemeFromPrefs(this.activity);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.rmd_alert);
        // FLAG_NOT_TOUCH_MODAL lets touches outside the dialog window reach the windows behind it.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        alarmYear = this.getIntent().getIntExtra("fy", -1);
        alarmMonth = this.getIntent().getIntExtra("fm", -1);
        alarmDay = this.getIntent().getIntExtra("fd", -1);
        // Without a full date and both lists, the activity stays open with no buttons wired and no
        // receiver registered; refreshItems in onStart then finds null lists and shows no rows.
        if (alarmYear == -1 || alarmMonth == -1 || alarmDay == -1 || !(this.getIntent().hasExtra("dta")) || !(this.getIntent().hasExtra("ita")))
            return;
        dataValues = new ArrayList<String>();
        itemValues = new ArrayList<String>();
        // A list extra that is missing or not a string list makes addAll throw, and onCreate
        // returns with the lists empty or partly filled.
        try {
            dataValues.addAll(this.getIntent().getStringArrayListExtra("dta"));
            itemValues.addAll(this.getIntent().getStringArrayListExtra("ita"));
        } catch (Exception e) {
            return;
        }
        // Closed in onDestroy.
        database = new ReservationDb(getApplicationContext());
        ((ImageButton) findViewById(R.id.ok_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAlertEnabled(false);
                // Routes through onKeyDown with the back key, which disables the alert and
                // finishes the activity.
                onKeyDown(KeyEvent.KEYCODE_BACK, null);
            }
        });
        ((ImageButton) findViewById(R.id.start_app_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAlertEnabled(false);
                Intent intent = new Intent(ReminderAlertAct.this.getApplicationContext(), CsAppMl23Activity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("to_year", alarmYear);
                intent.putExtra("to_month", alarmMonth);
                intent.putExtra("to_day", alarmDay);
                startActivity(intent);
                ReminderAlertAct.this.finish();
            }
        });
        //register updater
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter(getApplicationContext().getPackageName() + ".adu"));
    }

    @Override
    protected void onDestroy() {
        //unregister updater
        if (updateReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        updateReceiver = null;
        // Null when onCreate returned before opening the database.
        if (database != null)
            database.close();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        switch (keyCode) {
            // The back key disables the alert, finishes the activity and is consumed; other keys
            // get default handling.
            case KeyEvent.KEYCODE_BACK:
                setAlertEnabled(false);
                finish();
                return true;
        }
        return super.onKeyDown(keyCode, msg);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Rebuilds the rows each time the activity becomes visible, including right after
        // onCreate.
        refreshItems();
    }
}
