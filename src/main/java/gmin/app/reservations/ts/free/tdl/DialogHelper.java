/*
 * Shows a cancelable dialog built from a layout, sets its title, the title's background color and
 * the window gravity, and hides the title when it is empty. Each listed button is hooked so that a
 * click posts a message to the caller's callback, with the button's id in arg1, and then dismisses
 * the dialog. The callback runs later, through the looper of the thread that handled the click.
 */
package gmin.app.reservations.ts.free.tdl;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import gmin.app.reservations.servant.free.R;
import gmin.app.reservations.servant.free.UiHelper;

public class DialogHelper {
    public static void showDialog( final Activity activity, final Handler.Callback callback, int dlgViewId, int[] buttonIds,
                                   String title, int alignment) {
        final Dialog dialog = new Dialog(activity);
        dialog.setContentView(dlgViewId);
        dialog.setTitle(title);
        UiHelper.applyTitleStyle( dialog);
        ((TextView)dialog.findViewById( android.R.id.title)).setBackgroundColor( dialog.getContext().getResources().getColor( R.color.dialog_title_bgColor));
        dialog.setCancelable(true);

        if( title.isEmpty()) {
            // Any exception while hiding the title is swallowed, and the title is left visible.
            try { ((TextView)dialog.findViewById(android.R.id.title)).setVisibility(View.GONE); } catch(Exception x) {}
        }

        android.view.Window window = dialog.getWindow();
        android.view.WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = alignment;
        window.setAttributes(wlp);

        for (int btnId : buttonIds) {
            dialog.findViewById(btnId).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendClickAndDismiss( v, dialog, callback);
                }
            });
        }

        dialog.show();
    }

    /**
     * Queues a new Message through a Handler that wraps cb, then dismisses the dialog. Because the
     * message is only queued, the dialog is dismissed before cb runs. Returns true.
     */
    public static boolean sendClickAndDismiss( View view, Dialog dlg, Handler.Callback cb) {
        final Handler hnd = new Handler( cb);
        Message msg = new Message();
        msg.arg1 = view.getId();
        hnd.sendMessage( msg);

        dlg.dismiss();
        return true;
    }
}
