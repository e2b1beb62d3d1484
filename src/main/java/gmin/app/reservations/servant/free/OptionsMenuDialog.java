/*
 * Builds a dialog with one button per menu entry in a scrolling vertical list and places it just
 * under the anchor view. Each button takes its view id from ITEM_IDS, so the handler can tell the
 * entries apart by the clicked view alone. Every click listener shares the one dialog instance, so
 * any tap both reports the choice and closes the menu.
 */
package gmin.app.reservations.servant.free;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import gmin.app.lib.modcsappcommon.StyledDialog;

/**
 * The main screen's options menu: one button per app_opt_* entry. A tap posts a message whose
 * arg1 is the entry's view id (through DialogUtils.sendResultAndDismiss) and closes the menu;
 * cancelling sends nothing.
 */
public class OptionsMenuDialog {

    /**
     * ITEM_IDS and ITEM_TEXTS are read in step: entry i's id goes with label i. The loop runs over
     * ITEM_IDS.length, so both arrays must keep the same length and order.
     */
    static final int[] ITEM_IDS = { R.id.app_opt_customers, R.id.app_opt_search, R.id.app_opt_monthView, R.id.app_opt_mapView,
            R.id.app_opt_tasks, R.id.app_opt_grpmsg, R.id.app_opt_save2file, R.id.app_opt_settings };
    static final int[] ITEM_TEXTS = { R.string.app_opt_customers_text, R.string.app_opt_search_text, R.string.app_opt_monthView_text, R.string.app_opt_mapView_text,
            R.string.app_opt_tasks_text, R.string.app_opt_grpmsg_text, R.string.app_opt_save2file_text, R.string.app_opt_settings_text };

    /**
     * anchor gives the context and the position: the menu opens just below it. title must not be
     * null.
     */
    public static void showOptionsMenu(View anchor, String title, final Handler.Callback callback) {
        Context ctx = anchor.getContext();
        final StyledDialog dialog = new StyledDialog(ctx, R.style.custom_dialog_style);
        ScrollView scroll = new ScrollView(ctx);
        LinearLayout ll = new LinearLayout(ctx);
        ll.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(ll, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setContentView(scroll);
        dialog.setTitle(title);
        UiHelper.applyTitleStyle(dialog);
        dialog.setCancelable(true);

        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The side margins use the full dialog margin but the bottom gap is only half the button
        // margin, so stacked buttons sit closer together than they sit to the edges.
        btnParams.leftMargin = btnParams.rightMargin = ctx.getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin);
        btnParams.bottomMargin = ctx.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin) / 2;
        for (int i = 0; i < ITEM_IDS.length; i++) {
            Button btn = new Button(ctx);
            // This id is what sendResultAndDismiss reports, so it is the only link between a
            // button and its menu entry.
            btn.setId(ITEM_IDS[i]);
            UiHelper.setTextViewAppearance(ctx, btn, R.style.dialog_menu_item_style);
            btn.setText(ctx.getString(ITEM_TEXTS[i]));
            btn.setGravity(Gravity.CENTER);
            btn.setPadding(ctx.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                    ctx.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                    ctx.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                    ctx.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding));
            // The listener captures the final dialog created above, so each button can close that
            // same dialog.
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    DialogUtils.sendResultAndDismiss(v, dialog, callback);
                }
            });
            ll.addView(btn, btnParams);
        }

        Window window = dialog.getWindow();
        int[] loc = new int[2];
        // loc[1] is the anchor's top edge in screen coordinates.
        anchor.getLocationOnScreen(loc);
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // With TOP gravity, y is an offset from the top, so the menu starts at the anchor's bottom
        // edge. For example, an anchor at y = 200 that is 48 px tall puts the menu's top at 248.
        wlp.y = loc[1] + anchor.getHeight();
        window.setAttributes(wlp);
        // Shown only after the window attributes are set, so the menu opens already in place.
        dialog.show();
    }
}
