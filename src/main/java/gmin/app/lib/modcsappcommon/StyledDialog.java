package gmin.app.lib.modcsappcommon;

import android.app.Dialog;
import android.content.Context;

/**
 * A Dialog drawn with the given style resource. A caller that wants no title bar calls
 * requestWindowFeature(Window.FEATURE_NO_TITLE) itself before setContentView.
 */
public class StyledDialog extends Dialog {

    public StyledDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
}
