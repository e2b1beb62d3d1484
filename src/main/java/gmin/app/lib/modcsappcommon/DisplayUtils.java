package gmin.app.lib.modcsappcommon;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * Display size in pixels, and dialog sizing from it.
 */
public class DisplayUtils {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Makes the dialog as wide as the display less R.dimen.dialog_layout_margin on each side, with
     * its height wrapping the content. Call after setContentView.
     */
    public static void applyDialogLayout(Dialog dialog) {
        try {
            Context context = dialog.getContext();
            Window window = dialog.getWindow();
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(window.getAttributes());
            lp.width = getScreenWidth(context)
                    - 2 * context.getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin);
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        } catch (Exception e) {
        }
    }
}
