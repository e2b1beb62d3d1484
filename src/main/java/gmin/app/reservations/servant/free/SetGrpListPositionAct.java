/*
 * Shows the servants as a vertical list of buttons in servantIds order and lets the user move the
 * selected one with a seek bar, then writes each servant's index back as its group list position.
 * onCreate loads the summaries into servantIds and servantsById and takes the servant from the
 * "id" extra or the default one. restorePosition then aligns fromPosition, toPosition and the seek
 * bar with that servant. Each seek bar change calls moveItem, which shifts entries in servantIds
 * and posts a rebuildList. Tapping a button changes the selection, reset puts every servant at its
 * fixed slot, OK saves through saveOrder, and back leaves without saving.
 */
package gmin.app.reservations.servant.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lets the user move a servant to another position in the group list.
 */
public class SetGrpListPositionAct extends Activity {
    Activity activity = this;
    ReservationDb dbHelper = null;
    /**
     * Row id of the servant being moved; -1 until set from the intent or the default servant.
     */
    private long selectedId = -1L;
    /**
     * fromPosition and toPosition are indexes into servantIds; while toPosition is -1, seek bar
     * changes are ignored.
     */
    private int fromPosition = -1;
    private int toPosition = -1;
    /**
     * Details per servant row id; servantIds holds the same ids in the order shown and saved.
     */
    HashMap<Long, ServantItem> servantsById = null;
    long[] servantIds;
    /**
     * Set by rebuildList to the last row's measured button height plus twice the row top margin.
     */
    private int rowHeight = -1;

    /**
     * Name, constant id, stored list position and availability flag of one servant; available 0
     * draws its button at 0.7 alpha.
     */
    class ServantItem {
        String name;
        int servantConstId;
        int listPosition;
        int available;
        public ServantItem(String name, int servantConstId, int listPosition, int available) {
            this.name = name;
            this.servantConstId = servantConstId;
            this.listPosition = listPosition;
            this.available = available;
        }

        public String getName() {
            return name;
        }

        public int getServantConstId() {
            return servantConstId;
        }

        public int getListPosition() {
            return listPosition;
        }

        public int getAvailable() {
            return available;
        }
    }

    /**
     * Rebuild UI from servant summary array.
     */
    private void rebuildList() {
        String servantName;
        int servantConstId;
        Button itReg;
        LinearLayout.LayoutParams prmRA;
        LinearLayout.LayoutParams prmLA;
        LinearLayout.LayoutParams prmRW;
        LinearLayout.LayoutParams prmNameW;
        LinearLayout llRow;
        ImageView imLA;
        ImageView imVD;
        Display display;
        Point size;
        int width;

        ((LinearLayout) activity.findViewById(R.id.items_list_ll)).removeAllViews();
        // Each row gets side margins, a top gap and no bottom gap.
        prmRW = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        prmRW.leftMargin
                = prmRW.rightMargin
                = activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin);
        prmRW.topMargin
                = activity.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingV);
        prmRW.bottomMargin = 0;

        display = ((WindowManager) activity
                .getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

        size = new Point();
        display.getSize(size);

        // Arrow columns take 15% of the display width each and the name button 50%, e.g. 1080
        // pixels gives 162, 540 and 162; widths are read from the current display size on every
        // rebuild.
        width = size.x;
        width = (int) (width * 0.15f);
        prmLA = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        prmLA.gravity = Gravity.CENTER;
        width = size.x;
        width = (int) (width * 0.15f);
        prmRA = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        prmRA.gravity = Gravity.CENTER;
        width = size.x;
        width = (int) (width * 0.50);
        prmNameW = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        prmNameW.gravity = Gravity.CENTER;

        // One row per entry in servantIds, so the list shows the current order, including moves
        // not yet saved.
        for (int i = 0; i < servantIds.length; i++) {
            final long finalServantId = servantIds[i];
            servantConstId = servantsById.get(servantIds[i]).getServantConstId();
            servantName = servantsById.get(servantIds[i]).getName();
            if (servantConstId == activity.getResources().getInteger(R.integer.SERVANT1_CONST_ID)) {
            } else if (servantConstId == activity.getResources().getInteger(R.integer.SERVANT2_CONST_ID)) {
            } else if (servantConstId == activity.getResources().getInteger(R.integer.SERVANT3_CONST_ID)) {
            }

            // The button background comes from the servant's constant id through
            // ServantDb.getServantIconRes.
            itReg = new Button(activity);
            itReg.setBackgroundResource(
                    ServantDb.getServantIconRes(
                            activity,
                            servantConstId));
            UiHelper.setTextViewAppearance(activity, itReg, R.style.dataForm_labelStyle);
            itReg.setSingleLine();
            itReg.setEllipsize(TextUtils.TruncateAt.END);
            itReg.setTextColor(Color.WHITE);
            itReg.setText(servantName);
            itReg.setPadding(
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));
            // selection button
            itReg.setAlpha(servantsById.get(servantIds[i]).getAvailable() == 0 ? 0.7f : 1.0f);
            // Tapping a button selects that servant at its current index; both positions are set
            // before setProgress, so the seek bar callback sees from equal to to and shifts
            // nothing.
            itReg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = -1;
                    for (int i = 0; i < servantIds.length; i++) {
                        if (servantIds[i] == finalServantId) {
                            position = i;
                            break;
                        }
                    }
                    if (position == -1) {
                        return;
                    }
                    SetGrpListPositionAct.this.fromPosition = SetGrpListPositionAct.this.toPosition = position;
                    selectedId = finalServantId;
                    ((SeekBar) activity.findViewById(R.id.item_position_sb)).setProgress(position);

                    // Rebuilt at once so the frame and arrows move to the new selection.
                    rebuildList();
                }
            });

            llRow = new LinearLayout(activity);
            imLA = new ImageView(activity);
            imLA.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding));
            imVD = new ImageView(activity);
            imVD.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding));

            // tag selected item
            if (servantIds[i] == selectedId) {
                llRow.setBackgroundResource(R.drawable.tp_hm_frame);
                imLA.setImageResource(R.drawable.ic_ptr_h_arrow_l_thl);
                imVD.setImageResource(R.drawable.ic_ptr_h_arrow_r_thl);
            }

            llRow.addView(imLA, prmLA);
            llRow.addView(itReg, prmNameW);
            llRow.addView(imVD, prmRA);
            ((LinearLayout) activity.findViewById(R.id.items_list_ll)).addView(llRow, prmRW);

            // measure(0, 0) asks for an unconstrained size so the height is known before layout
            // runs.
            itReg.measure(0, 0);
            rowHeight = itReg.getMeasuredHeight() + prmRW.topMargin * 2;
        }
    }

    /**
     * Moves selectedId from fromPosition to toPosition by shifting the entries in between one
     * step; it relies on servantIds[fromPosition] holding selectedId. Forward, e.g. B moved from 1
     * to 3 in [A,B,C,D], gives [A,C,D,B].
     */
    private void moveItem(int fromPosition, int toPosition) {
        boolean forward = false;

        if (fromPosition < toPosition) {
            forward = true;
        }
        else {
            // Backward moves swap the indexes so fromPosition is the smaller, e.g. D moved from 3
            // to 1 in [A,B,C,D] shifts B and C right and gives [A,D,B,C].
            forward = false;
            int temp = toPosition;
            toPosition = fromPosition;
            fromPosition = temp;
        }

        // Equal indexes reach here through the swap branch and change nothing.
        if (fromPosition == toPosition) {
            return;
        }

        if (forward) {
            while (fromPosition < toPosition) {
                servantIds[fromPosition] = servantIds[fromPosition + 1];
                fromPosition++;
            }
            servantIds[toPosition] = selectedId;
        }
        else {
            while (toPosition > fromPosition) {
                servantIds[toPosition] = servantIds[toPosition - 1];
                toPosition--;
            }
            servantIds[fromPosition] = selectedId;
        }

        // The rebuild is posted to the current thread's queue rather than run inline, so it
        // happens after the seek bar callback has returned.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                rebuildList();
            }
        });
    }

    private void saveOrder() {
        long servantId;
        ContentValues changes;

        changes = new ContentValues();
        // Each servant's index in servantIds becomes its stored group list position, one update
        // per servant, e.g. the first shown is saved as 0.
        for (int i = 0; i < servantIds.length; i++) {
            servantId = servantIds[i];
            changes.clear();
            changes.put(activity.getString(R.string.tc_grp_list_position), i);
            ServantDb.updateServant(servantId, changes, activity, dbHelper);
        }

        // RESULT_OK tells the caller that the order was written.
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }

    private void resetPosition() {
        int slot;

        // Places every servant at ServantDb.slotOrder for its constant id; the slots must be
        // distinct indexes inside servantIds for every entry to be placed.
        for (long servantId : servantsById.keySet()) {
            slot = ServantDb.slotOrder[servantsById.get(servantId).servantConstId];
            servantIds[slot] = servantId;
            if (servantId == selectedId) {
                fromPosition = slot;
                toPosition = slot;
            }
        }

        ((SeekBar) activity.findViewById(R.id.item_position_sb)).setProgress(toPosition);
        // The seek bar is set before the rebuild; since fromPosition and toPosition already equal
        // the slot, its callback moves nothing.
        rebuildList();
    }

    /**
     * Sets only the positions and the seek bar from the selected servant's stored list position;
     * servantIds is not reordered. A stored position outside 0 to 15, or past the list, gives way to
     * the servant's place in the shown order.
     */
    private void restorePosition() {
        int listPosition;

        // Only the selected servant's entry is examined, and the loop stops after it.
        for (long servantId : servantsById.keySet()) {
            if (servantId == selectedId) {
                listPosition = servantsById.get(servantId).getListPosition();
                if (listPosition < 0 || listPosition > 15 || listPosition >= servantIds.length) {
                    listPosition = -1;
                    // The fallback scan keeps the last index that holds selectedId.
                    for (int i = 0; i < servantIds.length; i++) {
                        if (servantIds[i] == selectedId) {
                            listPosition = i;
                        }
                    }
                }
                // If the selected servant is not in servantIds, both positions keep their earlier
                // values (-1 on the first call), so seek bar changes stay ignored until a button
                // is tapped.
                if (listPosition >= 0) {
                    fromPosition = listPosition;
                    toPosition = listPosition;
                    ((SeekBar) activity.findViewById(R.id.item_position_sb)).setProgress(listPosition);
                }
                break;
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** Rebuilds the list on configuration change. */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        rebuildList();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiHelper.applyThemeFromPrefs(activity);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.set_grp_item_position_act);

        // The servant to move comes from the "id" extra; without one the default servant is used,
        // and the screen closes when there is none.
        if (getIntent() != null && getIntent().hasExtra("id")) {
            selectedId = getIntent().getLongExtra("id", -1L);
        }
        dbHelper = new ReservationDb(activity);
        if (selectedId == -1L) {
            ContentValues item = ServantDb.loadDefaultServant(activity, dbHelper);
            if (item == null) {
                finish();
                return;
            }
            if (item.size() == 0) {
                finish();
                return;
            }
            selectedId = item.getAsLong("_id");
        }

        // With no summaries there is nothing to order, so the screen closes.
        ArrayList<RowValues> list = ServantDb.loadServantSummaries(activity, dbHelper);
        if (list == null) {
            finish();
            return;
        }
        if (list.size() == 0) {
            finish();
            return;
        }
        servantsById = new HashMap<>();
        servantIds = new long[list.size()];
        // servantIds keeps the order the summaries were loaded in, which is the first order shown;
        // each name is surname and name joined directly.
        for (int i = 0; i < list.size(); i++) {
            servantIds[i] = list.get(i).getRowId();
            int servantConstId = list.get(i).getValues().getAsInteger(activity.getString(R.string.tc_servant_const_id));
            int available= list.get(i).getValues().getAsInteger(activity.getString(R.string.tc_servant_available));
            int listPosition = list.get(i).getValues().getAsInteger(activity.getString(R.string.tc_grp_list_position));
            String itemName = list.get(i).getValues().getAsString(activity.getString(R.string.tc_servant_surname))
                    + list.get(i).getValues().getAsString(activity.getString(R.string.tc_servant_name));
            servantsById.put(
                    list.get(i).getRowId(),
                    new ServantItem(
                            itemName,
                            servantConstId,
                            listPosition,
                            available));
        }

        ((SeekBar) activity.findViewById(R.id.item_position_sb)).setMax(servantsById.size() - 1);
        ((SeekBar) activity.findViewById(R.id.item_position_sb)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // The seek bar runs from 0 to the servant count minus 1, one step per index. Each
            // change, from the user or from setProgress, moves the selected servant from the last
            // toPosition to the new progress.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (toPosition == -1) {
                    return;
                }
                fromPosition = toPosition;
                toPosition = progress;
                moveItem(fromPosition, toPosition);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        activity.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back reports RESULT_CANCELED without writing; moves made so far exist only in
                // servantIds.
                activity.setResult(Activity.RESULT_CANCELED);
                activity.finish();
            }
        });
        activity.findViewById(R.id.reset_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetPosition();
            }
        });
        activity.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveOrder();
            }
        });

        // Runs after the listener is attached; because it sets both positions equal before
        // setProgress, the resulting callback moves nothing.
        restorePosition();
    }

    @Override
    protected void onDestroy() {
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
        // The list is drawn on each start, after onCreate has filled servantIds.
        rebuildList();
    }
}
