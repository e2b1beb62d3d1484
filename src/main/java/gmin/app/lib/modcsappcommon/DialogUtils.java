/*
 * Shows a two-button alert dialog and reports the choice later: each button's listener posts a
 * Message to the caller's callback, then dismisses the dialog.
 */
package gmin.app.lib.modcsappcommon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

/**
 * Message dialogs of this library.
 */
public class DialogUtils {

    /**
     * Shows title and text with OK and cancel. OK sends arg1 = 1 to messageHandler, cancel sends
     * arg1 = 0.
     */
    public static void showMessageActivityFromPhone(Activity activity, String title, String text,
                                                    final Handler.Callback messageHandler) {
        // The dialog is cancelable, so closing it with back or an outside touch sends no message
        // at all; only the two buttons call sendResult.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(text)
                .setCancelable(true)
                .setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendResult(messageHandler, 1);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendResult(messageHandler, 0);
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * new Handler(callback) binds to the calling thread's Looper, so the callback runs on a later
     * turn of the UI loop, not inside onClick.
     */
    private static void sendResult(Handler.Callback messageHandler, int arg1) {
        Message msg = new Message();
        msg.arg1 = arg1;
        new Handler(messageHandler).sendMessage(msg);
    }
}
