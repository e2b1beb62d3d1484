/*
 * Works like DialogHelper, but builds a StyledDialog with a custom style, styles its title through
 * DateTimeFormats and sets no title background color. It also keeps the last shown dialog in a
 * static field. A button click posts its id to the callback and dismisses the dialog that the
 * button belongs to.
 */
package gmin.app.reservations.ts.free.tdl;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import gmin.app.reservations.servant.free.DateTimeFormats;
import gmin.app.reservations.servant.free.R;

public class ThemedDialogHelper {
    /**
     * Holds only the most recently shown dialog. Each click listener dismisses the dialog
     * its button belongs to.
     */
    static gmin.app.lib.modcsappcommon.StyledDialog currentDialog;

    public static void showDialog( final Activity activity, final Handler.Callback callback, int dlgViewId, int[] buttonIds,
                                   String title, int alignment) {
        // Each call replaces the reference to any earlier dialog without dismissing that dialog.
        currentDialog = new gmin.app.lib.modcsappcommon.StyledDialog(activity, R.style.custom_dialog_style);
        currentDialog.setContentView(dlgViewId);
        currentDialog.setTitle(title);
        DateTimeFormats.applyTitleStyle( currentDialog);
        currentDialog.setCancelable(true);

        if( title.isEmpty()) {
            try { ((TextView)currentDialog.findViewById(android.R.id.title)).setVisibility(View.GONE); } catch(Exception x) {}
        }

        android.view.Window window = currentDialog.getWindow();
        android.view.WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = alignment;
        window.setAttributes(wlp);

        // The listeners capture this local copy rather than reading currentDialog when clicked. A
        // later showDialog call therefore cannot redirect an older dialog's dismiss to the newer
        // dialog.
        final gmin.app.lib.modcsappcommon.StyledDialog shownDialog = currentDialog;
        for (int btnId : buttonIds) {
            currentDialog.findViewById(btnId).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendClickAndDismiss( v, shownDialog, callback);
                }
            });
        }

        currentDialog.show();
    }

    /**
     * Sends a new Message with the clicked view's id in arg1 through a Handler that wraps cb, then
     * dismisses the dialog. cb runs once the looper delivers the message, after the dialog is
     * dismissed.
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
