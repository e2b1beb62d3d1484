/*
 * Shows a cancelable single-field text dialog, filled with the trimmed text, and passes the edited
 * value to a caller's Handler.Callback when OK is pressed. The title both labels the dialog and
 * picks the input mode. A title that starts with either password label switches the field to
 * visible-password input, capped at 32 characters. Cancel or back closes the dialog without a
 * message.
 */
package gmin.app.reservations.servant.free;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import gmin.app.lib.modcsappcommon.StyledDialog;

public class NameEditDialog {

    public static void showNameEditDialog(Context context, String eltTitle, String txt, Handler.Callback msgCallback) {

        final StyledDialog dlg = new StyledDialog(context, R.style.custom_dialog_style);
        dlg.setContentView(R.layout.name_edit_dlg);
        dlg.setTitle(eltTitle);
        UiHelper.applyTitleStyle(dlg);
        dlg.setCancelable(true);
        TextView etlbl = dlg.findViewById(R.id.et_lbl);
        // The field's own label is hidden, so the dialog title alone describes the field.
        etlbl.setVisibility(View.GONE);

        // Matching is by prefix of the localized strings, so a password label followed by more
        // text still counts. eltTitle and txt must not be null, since both are dereferenced.
        if(eltTitle.startsWith(context.getString(R.string.text_NewPasswordC)) || eltTitle.startsWith(context.getString(R.string.text_PasswordC))) {
            // password entry: shown as plain text, limited to 32 characters
            ((EditText) dlg.findViewById(R.id.name_edit)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            ((EditText) dlg.findViewById(R.id.name_edit)).setHint(R.string.text_hintMax32Letters);
            ((EditText) dlg.findViewById(R.id.name_edit)).setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        }
        ((EditText) dlg.findViewById(R.id.name_edit)).setText(txt.trim());

        // Cancel sends nothing to the callback.
        dlg.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        dlg.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNameEditOkClicked(v, dlg, msgCallback);
            }
        });

        // show it
        dlg.show();
    }
    /////////////////////////////////////////////////////////////////////

    public static boolean onNameEditOkClicked(View button, Dialog dlg, Handler.Callback msgCallback) {
        // arg1 carries the OK button's id and obj the trimmed text. For example, "  Ann " arrives
        // as "Ann", and a blank field arrives as an empty string. The message is handled on the
        // current thread's Looper after dismiss.
        Handler h = new Handler(msgCallback);
        Message msg = new Message();
        msg.arg1 = button.getId();
        msg.obj = ((EditText)dlg.findViewById(R.id.name_edit)).getText().toString().trim();
        h.sendMessage(msg);
        dlg.dismiss();

        return true;
    }
}
