/*
 * Shows a two-column, tickable list of services read from the database, keeps a running total of
 * duration and price for the ticked ones, and returns the ticks as an "svi" string. onCreate
 * parses the incoming "svi" string into selections. populateRows runs from onStart and after a
 * successful edit; it builds one checkbox row and one text row per service and ticks those found
 * in selections. Every tick change runs updateTotals, which rebuilds selections and both totals
 * from the checkboxes on screen. The OK button's submit turns the current ticks into the result
 * string, while tapping a text row or the add button opens ServiceEditAct.
 */
package gmin.app.reservations.servant.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import gmin.app.reservations.ts.free.shape.TimedEntry;

/**
 * Lets the user select services and shows their total duration and price.
 */
public class ServiceSelectAct extends Activity {
    /**
     * Lets the anonymous listeners and helper calls reach the activity without qualifying this.
     */
    Activity activity = this;
    private ReservationDb dbHelper;
    private SettingsStore settings;
    /**
     * Ticked services as TimedEntry pairs whose timestamp field holds the service row id and whose
     * second value is 1; seeded from the incoming string and rebuilt by updateTotals, so
     * populateRows can re-tick the same services after a reload.
     */
    ArrayList<TimedEntry> selections = new ArrayList<>();
    /**
     * Duration and price of every listed service, refilled by populateRows and searched by id in
     * updateTotals.
     */
    ArrayList<ServiceEntry> services = new ArrayList<>();
    /**
     * Currency suffix with a leading space, appended to every price; onCreate replaces it with the
     * first word of the payment-units setting.
     */
    String currencyUnit = " ";
    private String savedSelection = "?";

    /**
     * Text-column row container tagged with the id of the service it shows.
     */
    private class ServiceRow extends LinearLayout {
        private long serviceId;

        public ServiceRow(Context context, long serviceId) {
            super(context);

            this.serviceId = serviceId;
        }
    }

    /**
     * Checkbox that carries its service id, which is how updateTotals and buildSelectionString map
     * a tick back to a service.
     */
    class ServiceCheckBox extends CheckBox {
        private long serviceId;
        public ServiceCheckBox(Context context, long serviceId) {
            super(context);

            this.serviceId = serviceId;
        }
        public long getServiceId() {
            return serviceId;
        }
    }

    /**
     * Duration in minutes and price of one service, cached from the same query that builds the
     * rows.
     */
    private class ServiceEntry {
        public long serviceId;
        public int durationMins;
        public double price;

        public ServiceEntry(long serviceId, int durationMins, double price) {
            this.serviceId = serviceId;
            this.durationMins = durationMins;
            this.price = price;
        }
    }

    /**
     * Load service list.
     */
    private void populateRows() {
        // prmQ is shared by every row in both columns, prmT1 puts a right margin after each
        // checkbox and text cell, and prmT3 gives the end placeholder one pixel of width.
        final LinearLayout.LayoutParams prmQ;
        final LinearLayout.LayoutParams prmT1;
        final LinearLayout.LayoutParams prmT3;
        LinearLayout llR;
        LinearLayout llQ;
        CheckBox cb;
        CheckBox dummy;
        EditText qty;
        EditText name;
        TextView nameView;
        TextView duration;
        TextView price;
        String durationText;
        int hours;
        int minutes;

        prmQ = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        prmQ.setMargins(0, 0, 0, 0);
        prmQ.gravity = Gravity.CENTER_VERTICAL;

        prmT1 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        prmT1.setMargins(0, 0,
                activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0);
        prmT1.gravity = Gravity.CENTER_VERTICAL;

        prmT3 = new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.WRAP_CONTENT);
        prmT3.setMargins(0, 0, 0, 0);
        prmT3.gravity = Gravity.CENTER_VERTICAL;

        ((LinearLayout) findViewById(R.id.qty_rows_ll)).removeAllViews();
        ((LinearLayout) findViewById(R.id.text_rows_ll)).removeAllViews();

        // The platform's own check drawable is looked up by name and used for every box.
        final int checkboxImgId = Resources.getSystem().getIdentifier("btn_check", "drawable", "android");
        // The rows, cleared just above, and services are rebuilt together, so each call leaves
        // exactly one entry per service and no duplicates.
        services.clear();

        // Each queried row yields one ServiceEntry, one checkbox row in qty_rows_ll and one text
        // row in text_rows_ll, added in the same order so the nth rows of the two columns belong
        // to the same service.
        for (final RowValues row : ServiceQuery.queryRows(activity, dbHelper)) {
            services.add(new ServiceEntry(row.getRowId(),
                    row.getValues().getAsInteger(activity.getString(R.string.tc_srvc_def_dur_mins)),
                    row.getValues().getAsDouble(activity.getString(R.string.tc_srvc_price))));

            // checkbox for quantity column
            cb = new ServiceCheckBox(activity, row.getRowId());
            cb.setButtonDrawable(checkboxImgId);
            cb.setPadding(0, 0, 0, 0);
            // A service is pre-ticked when a selection's timestamp equals its row id; the tick is
            // set before the listener is attached, so building rows does not call updateTotals
            // once per box.
            for (TimedEntry selection : selections) {
                if (selection.getTimestamp() == row.getRowId()) {
                    cb.setChecked(true);
                    break;
                }
            }
            // Disabled services (enabled value 0) are shown unticked and cannot be ticked, even
            // when the incoming selection named them; the next updateTotals drops them from
            // selections.
            if (row.getValues().getAsInteger(activity.getString(R.string.tc_srvc_enabled)) == 0) {
                cb.setChecked(false);
                cb.setEnabled(false);
            }
            // Every tick change recounts totals and selections from all checkboxes rather than
            // adjusting by the changed one.
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    updateTotals();
                }
            });

            // narrow placeholder checkbox at the end of the row
            dummy = new CheckBox(activity);
            dummy.setButtonDrawable(checkboxImgId);
            dummy.setMaxWidth(1);
            dummy.setPadding(0, 0, 0, 0);

            // fixed text for quantity
            qty = new EditText(activity);
            qty.setSingleLine();
            qty.setEms(3);
            qty.setInputType(InputType.TYPE_CLASS_NUMBER);
            qty.setText("");
            qty.setGravity(Gravity.CENTER);

            // hidden edit field for name
            name = new EditText(activity);
            UiHelper.setTextViewAppearance(activity, name, R.style.dataForm_labelStyle);
            name.setTextColor(
                    UiHelper.getColorFromAttr(activity, R.attr.textWhiteColor));
            name.setSingleLine();
            name.setBackgroundResource(R.drawable.edit_text_selector);
            name.setText("");
            name.setVisibility(View.INVISIBLE);

            // fixed text for name
            nameView = new TextView(activity);
            UiHelper.setTextViewAppearance(activity, nameView, R.style.textInput_style);
            nameView.setTextColor(
                    UiHelper.getColorFromAttr(activity, R.attr.textWhiteColor));
            if (row.getValues().getAsInteger(activity.getString(R.string.tc_srvc_enabled)) == 0) {
                nameView.setTextColor(
                        UiHelper.getColorFromAttr(activity, R.attr.textGrayColor));
            }
            nameView.setSingleLine();
            nameView.setText(row.getValues().getAsString(activity.getString(R.string.tc_srvc_name)));

            // fixed text for duration
            durationText = "";
            // Minutes are split into hours and remainder, e.g. 135 gives 2 with the hours unit
            // followed by 15 with the minutes unit; 60 gives only the hours part, and 0 leaves the
            // text empty.
            minutes = row.getValues().getAsInteger(activity.getString(R.string.tc_srvc_def_dur_mins));
            hours = minutes / 60;
            minutes %= 60;
            if (hours > 0) {
                durationText = hours + activity.getString(R.string.text_unit_hours);
            }
            if (minutes > 0) {
                if (!durationText.isEmpty()) {
                    durationText += " ";
                }
                durationText += " " + minutes;
                durationText += " " + activity.getString(R.string.text_unit_minutes);
            }
            duration = new TextView(activity);
            UiHelper.setTextViewAppearance(activity, duration, R.style.textInput_style);
            duration.setTextColor(
                    UiHelper.getColorFromAttr(activity, R.attr.textColor_r2));
            duration.setSingleLine();
            duration.setText("  "
                    + durationText);

            // fixed text for price
            price = new TextView(activity);
            UiHelper.setTextViewAppearance(activity, price, R.style.textInput_style);
            price.setTextColor(
                    UiHelper.getColorFromAttr(activity, R.attr.textColor_r3));
            price.setSingleLine();
            // The row shows the stored price text as read, while the totals use the parsed double
            // held in ServiceEntry.
            price.setText("  "
                    + row.getValues().getAsString(activity.getString(R.string.tc_srvc_price))
                    + currencyUnit);

            // The checkbox sits alone in its quantity-column row; the text row carries name,
            // duration and price, with the one-pixel placeholder last.
            llQ = new LinearLayout(activity);
            llQ.setOrientation(LinearLayout.HORIZONTAL);
            llQ.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            llQ.setPadding(0, 0, 0, 0);

            llR = new ServiceRow(activity, row.getRowId());
            llR.setOrientation(LinearLayout.HORIZONTAL);
            llR.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            llR.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0,
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0);
            llR.setBackgroundResource(R.drawable.td_row_selector);

            llQ.addView(cb, prmT1);
            llR.addView(nameView, prmT1);
            llR.addView(duration, prmT1);
            llR.addView(price, prmT1);

            llR.addView(dummy, prmT3);

            ((LinearLayout) findViewById(R.id.qty_rows_ll)).addView(llQ, prmQ);
            ((LinearLayout) findViewById(R.id.text_rows_ll)).addView(llR, prmQ);

            // Tapping a text row opens the editor for that service; a RESULT_OK reply reloads the
            // list through onActivityResult.
            llR.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent serviceEditIntent = new Intent(activity, ServiceEditAct.class);
                    serviceEditIntent.putExtra("id", row.getRowId());
                    startActivityForResult(serviceEditIntent, 20392);
                }
            });
        }
        // Run once after the loop so totals and selections reflect the pre-ticked boxes, whose
        // ticks were set before any listener existed.
        updateTotals();
    }

    /**
     * Returns a list of selected services and closes.
     */
    private void submit() {
        ContentValues changes;

        changes = new ContentValues();
        changes.put(activity.getString(R.string.tc_rsv_srvcs), buildSelectionString());

        // The result uses the same "svi" key and id:quantity format that onCreate reads, so the
        // returned string can be passed back in to reopen with the same ticks.
        Intent data = new Intent();
        data.putExtra("svi", buildSelectionString());
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * Compute totals and show selections on UI.
     */
    private void updateTotals() {
        int totalDuration;
        double totalPrice;
        CheckBox cb;
        String priceFmt;

        // Totals start from zero and selections is cleared, so each call recounts every ticked box
        // from scratch.
        totalDuration = 0;
        totalPrice = 0.0;

        selections.clear();
        for (int row = 0;
            row < ((LinearLayout) findViewById(R.id.qty_rows_ll)).getChildCount();
                row++) {
            if (((LinearLayout) findViewById(R.id.qty_rows_ll)).getChildAt(row) instanceof LinearLayout) {
                LinearLayout llR = (LinearLayout) ((LinearLayout) findViewById(R.id.qty_rows_ll)).getChildAt(row);
                for (int col = 0; col < llR.getChildCount(); col++) {
                    // checkbox for quantity column
                    if (llR.getChildAt(col) instanceof ServiceCheckBox) {
                        cb = (ServiceCheckBox) llR.getChildAt(col);
                        if (cb.isChecked()) {
                            // Duration and price come from the cached ServiceEntry with the same
                            // id; every ticked service is recorded with quantity 1.
                            for (ServiceEntry se : services) {
                                if (se.serviceId == ((ServiceCheckBox) llR.getChildAt(col)).getServiceId()) {
                                    totalDuration += se.durationMins;
                                    totalPrice += se.price;
                                    break;
                                }
                            }
                            selections.add(new TimedEntry(((ServiceCheckBox) llR.getChildAt(col)).getServiceId(), 1));
                        }
                    }
                }

            }
        }

        // show totals
        ((TextView) findViewById(R.id.sum_time_tv)).setText(
                DateTimeFormats.formatDuration(activity, totalDuration));

        // Whole totals print without decimals and others with two, e.g. 45.0 shows as 45 and 45.5
        // as 45.50; String.format uses the default locale, so the decimal separator follows it.
        priceFmt = "%.0f";
        if (totalPrice % 1 != 0) {
            priceFmt = "%.2f";
        }
        ((TextView) findViewById(R.id.sum_price_tv)).setText(
                String.format(priceFmt, totalPrice) + currencyUnit);

    }

    /**
     * Returns list of selections as a comma separated string of item ID : quantity.
     */
    private String buildSelectionString() {
        String selection;
        CheckBox cb;

        // Walks the quantity column in row order and joins each ticked id as id:1 with commas,
        // e.g. ticks on services 4 and 9 give "4:1,9:1"; with no ticks the result is empty.
        selection = "";
        for (int row = 0;
             row < ((LinearLayout) findViewById(R.id.qty_rows_ll)).getChildCount();
             row++) {
            if (((LinearLayout) findViewById(R.id.qty_rows_ll)).getChildAt(row) instanceof LinearLayout) {
                LinearLayout llR = (LinearLayout) ((LinearLayout) findViewById(R.id.qty_rows_ll)).getChildAt(row);
                for (int col = 0; col < llR.getChildCount(); col++) {
                    // checkbox for quantity column
                    if (llR.getChildAt(col) instanceof ServiceCheckBox) {
                        cb = (ServiceCheckBox) llR.getChildAt(col);
                        if (cb.isChecked()) {
                            if (!selection.isEmpty()) {
                                selection += ",";
                            }
                            selection += ((ServiceCheckBox) llR.getChildAt(col)).getServiceId()
                                    + ":" + "1";
                        }
                    }
                }
            }
        }

        return selection;
    }

    /**
     * Reloads the service list after a successful edit.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean updateItem;

        super.onActivityResult(requestCode, resultCode, data);
        // Any request code is handled the same way: only RESULT_OK triggers a reload, and a
        // cancelled edit leaves the rows as they are.
        if (resultCode == RESULT_OK) {
            updateItem = true;
        } else {
            updateItem = false;
        }

        if (!updateItem) {
            return;
        }

        populateRows();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated layout uses it.
        UiHelper.applyThemeFromPrefs(activity);

        // Window features have to be requested before setContentView, or the platform rejects
        // them.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.service_select_act);

        dbHelper = new ReservationDb(getApplicationContext());
        settings = new SettingsStore(getApplicationContext());

        // recover initiating parameters
        savedSelection = getIntent().getStringExtra("svi");
        // With an empty string the initial empty selections list is kept; otherwise the id:level
        // pairs are parsed into it.
        if (!savedSelection.isEmpty()) {
            selections = AppointmentDao.parseIdLevelPairs(savedSelection);
        }

        // load app config settings
        currencyUnit = settings.readConfigValue(activity.getString(R.string.appCfg_paymentUnits));
        // Only the first word of the setting is kept, split on a comma or space, e.g. "EUR, USD"
        // ends up as " EUR" once the leading space is added.
        currencyUnit = currencyUnit.trim().split("[,\\ ]")[0];
        currencyUnit = " " + currencyUnit;

        // wire up action bar
        ((ImageButton) findViewById(R.id.add_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The add button opens the editor with id -1 and the same request code as row
                // edits, so saving a new service also reloads the list.
                Intent serviceEditIntent = new Intent(activity, ServiceEditAct.class);
                serviceEditIntent.putExtra("id", new Long(-1));
                startActivityForResult(serviceEditIntent, 20392);
            }
        });
        ((ImageButton) findViewById(R.id.ok_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // dbHelper is opened in onCreate and released here.
        if (dbHelper != null) {
            dbHelper.close();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Rows are rebuilt each time the activity becomes visible, ticked from the current
        // selections.
        populateRows();
    }
}
