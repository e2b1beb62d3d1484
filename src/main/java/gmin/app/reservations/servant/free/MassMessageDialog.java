/*
 * Shows a cancelable dialog that offers three mass-message targets and reports the choice to a
 * caller-supplied Handler.Callback. Each target button forwards to onMassMessageTargetClicked,
 * which packs the button's id and label into a Message and closes the dialog. Cancel closes it
 * without sending anything.
 */
package gmin.app.reservations.servant.free;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import gmin.app.lib.modcsappcommon.StyledDialog;

public class MassMessageDialog {
    // Passes the clicked target button's id and label to the callback, then closes the dialog
    public static boolean onMassMessageTargetClicked(View btn, Dialog dlg, Handler.Callback msgCallback) {
        // The Handler wraps the callback on the current thread's Looper, which click handlers
        // have. The message is delivered later, after dismiss has already run.
        Handler h = new Handler(msgCallback);
        Message msg = new Message();
        // The caller tells targets apart by comparing arg1 with the three R.id values listed
        // below.
        msg.arg1 = btn.getId();
        msg.obj = ((Button)btn).getText().toString();
        h.sendMessage(msg);
        dlg.dismiss();
        return true;
    }

    // Shows the dialog for choosing the mass message target
    public static void showMassMessageDialog(Activity act, String title, Handler.Callback msgCallback) {

        final StyledDialog dialog = new StyledDialog(act, R.style.custom_dialog_style);
        dialog.setContentView(R.layout.mass_msg_target_dlg);
        dialog.setTitle(title);
        UiHelper.applyTitleStyle(dialog);
        dialog.setCancelable(true);

        // A new target needs its id here and a button in the layout; the loop gives every listed
        // button the same listener.
        int[] buttons = new int [] {
                R.id.btn_grpmsg_mode_cugrp,
                R.id.btn_grpmsg_mode_rsvgrp,
                R.id.btn_grpmsg_mode_rsvdate            };

        for(int i = 0; i < buttons.length; i++) {
            dialog.findViewById(buttons[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMassMessageTargetClicked(v, dialog, msgCallback);
                }
            });
        }


        // Cancel, like a back press on this cancelable dialog, sends no message, so the callback
        // never hears of it.
        dialog.findViewById(R.id.dialog_cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

}
