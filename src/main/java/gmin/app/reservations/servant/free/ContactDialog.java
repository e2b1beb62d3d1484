/*
 * Builds and shows the action dialog for one contact record. show() inflates the layout and hides
 * or shows each action row. It decides from the GSM setting, device capabilities, the record's
 * contact mask and its stored coordinates, then attaches click listeners. Buttons inside the kept
 * rows are wired through wireChildButtons. Their listeners call dispatchDialogAction, which posts
 * a Message with the clicked button's id and the record id to the caller's Handler.Callback and
 * closes the dialog. Search and cancel are handled directly in show().
 */
package gmin.app.reservations.servant.free;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import gmin.app.lib.modcsappcommon.StyledDialog;

/**
 * Dialog with contact actions
 *
 *
 */
public class ContactDialog {

    /** Shows standard dialog */
    public static void show(final Activity activity, ReservationDb reservationDb, String title, String contactId,
            final long recId, final boolean readOnlyMode, final Handler.Callback callback) {

        final StyledDialog dialog = new StyledDialog(activity, R.style.custom_dialog_style);
        
        dialog.setContentView(R.layout.cu_list_item_dialog);
        // A placeholder title is set before UiHelper styles the title, and the real title replaces
        // it a few lines below.
        dialog.setTitle("?");
        UiHelper.applyTitleStyle(dialog);
        
        dialog.setCancelable(true);

        dialog.setTitle(title);
        dialog.findViewById(R.id.delete_btn_ll).setVisibility(View.VISIBLE);

        // The setting counts as enabled only when its trimmed value is exactly "Y"; any other
        // value hides both the call and SMS rows.
        boolean useGsm = SettingsStore.getConfigValue(activity,
                activity.getString(R.string.app_cfg_param_useGsm)).trim().equals("Y");

        if (!(useGsm && PhoneCallReceiver.isVoiceCapable(activity))) {

            dialog.findViewById(R.id.call_btn_ll).setVisibility(View.GONE);
        }

        if (!(useGsm && PhoneCallReceiver.isSmsCapable(activity))) {

            dialog.findViewById(R.id.sms_btn_ll).setVisibility(View.GONE);
        }

        int contactMask = UserRepository.getContactMask(recId, activity, reservationDb);
        ContentValues userCdtl = UserRepository.loadUserLatLng(recId, activity, reservationDb);

        // The location row is hidden when no coordinates were loaded or when both are -1; a single
        // -1 coordinate still shows it.
        if (userCdtl == null
                || userCdtl.size() == 0
                || (userCdtl.getAsDouble("lat") == -1 && userCdtl.getAsDouble("lng") == -1)) {
            dialog.findViewById(R.id.gpsloc_btn_ll).setVisibility(View.GONE);
        } else {
            dialog.findViewById(R.id.gpsloc_btn_ll).setVisibility(View.VISIBLE);
        }


        // buttons shown depending on the contact data (mask bit 1: phone, bit 2: e-mail)
        int[] buttons = {R.id.edit_btn_ll, R.id.email_btn_ll, R.id.sms_btn_ll, R.id.call_btn_ll,
                R.id.whatsapp_ll, R.id.gpsloc_btn_ll, R.id.delete_btn_ll

        };
        // Rows no branch matches (edit, location, delete) are always wired, even when hidden.
        // Wiring never changes visibility, so a call or SMS row hidden by the GSM check stays
        // hidden even if the loop wires it.
        for (int btnId : buttons) {

            if (btnId == R.id.email_btn_ll) {
                if ((contactMask & 2) == 0) {
                    dialog.findViewById(btnId).setVisibility(View.GONE);
                    continue;
                }
            } else if (btnId == R.id.sms_btn_ll || btnId == R.id.call_btn_ll) {
                // Call and SMS get listeners only in read-only mode with the phone bit set;
                // otherwise they are hidden here, whatever the GSM check decided.
                if (readOnlyMode && (contactMask & 1) != 0) {
                    wireChildButtons(dialog, callback, btnId, recId);
                    continue;
                } else {
                    dialog.findViewById(btnId).setVisibility(View.GONE);
                    continue;
                }
            } else if (btnId == R.id.whatsapp_ll) {
                // WhatsApp needs both the app installed and the phone bit; when both hold, the row
                // is made visible and falls through to the common wiring below.
                if (!WhatsAppHelper.isWhatsAppInstalled(activity)
                        || (contactMask & 1) == 0) {
                    dialog.findViewById(btnId).setVisibility(View.GONE);
                    continue;
                } else {
                    dialog.findViewById(R.id.whatsapp_ll).setVisibility(View.VISIBLE);
                }

            }

            wireChildButtons(dialog, callback, btnId, recId);
        }

        // Add quick search button
        dialog.findViewById(R.id.search_btn_ll).setVisibility(View.VISIBLE);
        dialog.findViewById(R.id.search_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The search screen receives the record id as a long extra under "cid", and the
                // dialog closes after the activity starts.
                final Intent searchIntent = new Intent(activity, SearchReservationActivity.class);
                searchIntent.putExtra("cid", recId);
                activity.startActivity(searchIntent);
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }


    /** Adds OnClick action to buttons */
    private static void wireChildButtons(final Dialog dialog, final Handler.Callback callback, int layoutId,
            final long recId) {

        // do nothing if child is not linear layout
        if (!(dialog.findViewById(layoutId) instanceof LinearLayout)) {
            // A missing view is not a LinearLayout either, so an unknown layout id also returns
            // without wiring anything.
            return;
        }

        // Only direct children that are Buttons are wired; buttons nested deeper in the row get no
        // listener.
        for (int j = 0; j < ((LinearLayout) dialog.findViewById(layoutId)).getChildCount(); j++) {
            // check the button
            if (!(((LinearLayout) dialog.findViewById(layoutId)).getChildAt(j) instanceof Button)) {
                continue;
            }
            final Button b = (Button) ((LinearLayout) dialog.findViewById(layoutId)).getChildAt(j);
            b.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dispatchDialogAction(v, dialog, callback, recId);
                }
            });
        }
    }

    /** Handler for selected dialog action */
    public static boolean dispatchDialogAction(View view, final Dialog dialog, final Handler.Callback callback,
            final long recId) {

        // The Handler binds to the calling thread's Looper, so the callback runs on a later loop
        // pass, after the dialog has been dismissed below.
        Handler actionHandler = new Handler(callback);
        Message messageAction = new Message();
        // the button id identifies the action
        messageAction.arg1 = view.getId();
        // Receivers read arg1 as the clicked view's id and obj as a Long record id.
        messageAction.obj = new Long(recId);

        actionHandler.sendMessage(messageAction);
        // close dialog
        dialog.dismiss();

        return true;
    }
}
