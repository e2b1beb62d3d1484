/*
 * Lists every servant loaded from ServantDb as two aligned columns. On the left, a checkbox
 * switches the servant's availability and writes it to the database at once. On the right, a name
 * button opens UpdateServantActivity. Rows are rebuilt in onStart and after any activity result,
 * so edits made in the edit screen show up. The OK button ends with RESULT_OK.
 */
package gmin.app.reservations.servant.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class ActGroupMenuItems extends Activity {

    /**
     * These params are built once in onCreate and reused for every row. The checkbox row and the
     * text row both use 0.96 × edit_text_height, so the two columns line up row by row.
     */
    LinearLayout.LayoutParams rowLayoutParams;
    LinearLayout.LayoutParams checkBoxParams;
    LinearLayout.LayoutParams buttonParams;
    LinearLayout.LayoutParams textRowParams;

    /**
     * Gives the anonymous listeners and runnables a direct reference to this activity.
     */
    private Activity activity = this;
    /**
     * Queues the view insertions made by populateServantRows; each rebuild clears it first.
     */
    private Handler handler = new Handler();

    ReservationDb dbHelper = null;

    /**
     * Rebuilds for any request and result code, so changes saved by UpdateServantActivity appear
     * on return.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        populateServantRows();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        UiHelper.applyThemeFromPrefs(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_groupmenu_items);

        dbHelper = new ReservationDb(getApplicationContext());

        View okBtn = findViewById(R.id.ok_btn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                setResult(Activity.RESULT_OK);
                finish();
            }
        });

        // For example, an edit_text_height of 100 px gives rows of (int) 96.0 = 96 px.
        rowLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                (int) ((getResources().getDimensionPixelSize(R.dimen.edit_text_height) * 0.96f)));
        rowLayoutParams.setMargins(0, getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingV),
                getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingV), 0);
        rowLayoutParams.gravity = Gravity.CENTER_VERTICAL;

        // The 1-px width is for the invisible placeholder that fills the checkbox slot in each
        // text row.
        checkBoxParams = new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.WRAP_CONTENT);
        checkBoxParams.setMargins(0, 0, 0, 0);
        checkBoxParams.gravity = Gravity.CENTER_VERTICAL;

        buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        buttonParams.setMargins(0, 0, 0, 0);
        buttonParams.gravity = Gravity.CENTER_VERTICAL;

        // Uses the same height and top margin as rowLayoutParams, so each button sits level with
        // its checkbox.
        textRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int) ((getResources().getDimensionPixelSize(R.dimen.edit_text_height) * 0.96f)));

        textRowParams.setMargins(getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingV),
                getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingV), 0, 0);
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
    protected void onDestroy() {

        super.onDestroy();
    }

    @Override
    protected void onStart() {

        super.onStart();

        // Each rebuild first clears both columns, so running it from both onStart and
        // onActivityResult does not duplicate rows.
        populateServantRows();
    }

    private void populateServantRows(){

        // Pending posts from an earlier rebuild are dropped first; otherwise they would run after
        // the clear and add their rows a second time.
        handler.removeCallbacksAndMessages(null);
        LinearLayout checkBoxesLLayout = (LinearLayout) findViewById(R.id.cb_rows_ll);
        checkBoxesLLayout.removeAllViews();

        LinearLayout textRowsLLayout = (LinearLayout) findViewById(R.id.text_rows_ll);
        textRowsLLayout.removeAllViews();

        ArrayList<RowValues> records = null;
        records = ServantDb.loadAllServants(activity, dbHelper);

        // A null list leaves both columns empty.
        if(records == null)return;
        // Looks up the platform btn_check drawable by name at runtime; getIdentifier returns 0
        // when no such resource exists.
        int idRes = Resources.getSystem().getIdentifier("btn_check",
                "drawable", "android");

        for (RowValues row : records) {
            int servantBlogId = row.getValues().getAsInteger(activity.getString(R.string.tc_servant_const_id));
            String servantFullName = row.getValues().getAsString(activity.getString(R.string.tc_servant_surname))
                    + row.getValues().getAsString(activity.getString(R.string.tc_servant_name));

            final Button button = new Button(activity);
            UiHelper.setTextViewAppearance(this, button, R.style.dataForm_labelStyle);
            button.setTextColor(Color.WHITE);
            button.setText(servantFullName);
            button.setMaxLines(1);
            button.setEllipsize(TextUtils.TruncateAt.END);
            button.setGravity(Gravity.CENTER);
            button.setBackgroundResource(ServantDb.getServantIconRes(activity, servantBlogId));
            button.setCompoundDrawablesWithIntrinsicBounds(0,
                    0, R.drawable.ic_edit_color_ftbtn, 0);
            button.setCompoundDrawablePadding(
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight));
            button.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));
            // An availability of 0 dims the button to 0.7 alpha. The checkbox below is checked
            // only for exactly 1, so any other value shows unchecked at full opacity.
            button.setAlpha((row.getValues().getAsInteger(activity.getString(R.string.tc_servant_available)) == 0) ? 0.7f : 1f);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), UpdateServantActivity.class);
                    // The edit screen receives the row id as "servant_id"; its result comes back
                    // through onActivityResult, which rebuilds the list.
                    intent.putExtra("servant_id", row.getRowId());
                    startActivityForResult(intent, getApplicationContext().getResources()
                            .getInteger(R.integer.EDIT_SERVANT_ACTIVITY_ID));
                }
            });

            // The checkbox carries the servant's row id, which the listener uses to save the
            // change.
            final RecipientCheckBox checkBox = new RecipientCheckBox(this, row.getRowId());
            checkBox.setButtonDrawable(idRes);
            checkBox.setChecked((row.getValues().getAsInteger(activity.getString(R.string.tc_servant_available)) == 1));
            // The listener is attached after setChecked, so setting the initial state does not
            // write to the database.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ContentValues vals = new ContentValues();

                    // Keeps the button's alpha matching the stored value, using the same 0.7 / 1
                    // rule as when the row was built.
                    if(!isChecked){
                        vals.put(getString(R.string.tc_servant_available), 0);
                        button.setAlpha(0.7f);
                    }else{
                        vals.put(getString(R.string.tc_servant_available), 1);
                        button.setAlpha(1f);
                    }

                    ServantDb.updateServant(checkBox.getRecipientId(), vals, activity, dbHelper);
                }
            });

            final CheckBox placeHolderBox = new CheckBox(this);
            placeHolderBox.setWidth(1);
            // 0x112233 has a zero alpha byte, so the placeholder background is fully transparent.
            placeHolderBox.setBackgroundColor(0x112233);

            final LinearLayout rowLayout = new LinearLayout(activity);
            rowLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            rowLayout.addView(checkBox);

            // Rows are added through posted runnables run in loop order, so both columns keep the
            // same servant order.
            handler.post(new Runnable() {
                @Override
                public void run() {

                    LinearLayout checkBoxesLLayout = (LinearLayout) activity.findViewById(R.id.cb_rows_ll);
                    checkBoxesLLayout.addView(rowLayout, rowLayoutParams);
                }
            });

            final LinearLayout textRowLayout = new LinearLayout(activity);
            textRowLayout.setOrientation(LinearLayout.HORIZONTAL);

            // The placeholder sits in front of the button, in the same slot the checkbox fills in
            // the other column.
            textRowLayout.addView(placeHolderBox, checkBoxParams);
            textRowLayout.addView(button, buttonParams);

            textRowLayout.setPadding(0, 0, 0, 0);

            handler.post(new Runnable() {
                @Override
                public void run() {

                    LinearLayout textRowsLLayout = (LinearLayout) activity.findViewById(R.id.text_rows_ll);
                    textRowsLLayout.addView(textRowLayout, textRowParams);
                }
            });
        }
    }
}
