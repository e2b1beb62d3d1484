/*
 * Builds and shows a dialog listing the persons booked on one appointment, for calling them by
 * phone or WhatsApp or for picking recipients of an e-mail or SMS. showPersonsDialog loads the
 * appointment, stores its formatted date in a static field, and fills items_list_ll with one row
 * per person, separated by thin Button dividers. In message mode each row holds a
 * TimestampCheckBox that carries the person id, and a select-all row comes first. The private
 * helpers later walk those same rows to count the checked boxes and to collect addresses and
 * names, so the row layout is the state shared between building the dialog and sending. The OK
 * handler fills a message template and passes it to an e-mail chooser or to an SMS send, and a
 * dialog passed in by the caller is dismissed through a posted runnable.
 */
package gmin.app.reservations.servant.free;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import gmin.app.lib.modcsappcommon.StyledDialog;
import gmin.app.reservations.ts.free.shape.TimestampCheckBox;
import gmin.app.reservations.tiles.free.map.MapMarkers;

/**
 * Holds only static members, so every call shares the one formattedDate field below.
 */
public class PersonSelectDialog {

    /**
     * Set by updateFormattedDate on each showPersonsDialog call and read by the OK handler when it
     * is clicked, so the last dialog opened decides the date text put into a message.
     */
    private static String formattedDate = "";
    static String getFormattedDate() {return formattedDate; }

    /**
     * channelCallOrMsg picks the mode (1 call rows, 2 checkbox rows). msgChannel picks the message
     * route (3 e-mail, 4 SMS). viewSrcId switches call rows to WhatsApp when it is the WhatsApp
     * button or layout id.
     */
    public static void showPersonsDialog(Activity activity, final ReservationDb db, final SettingsStore dbButlerTS,
                                  int channelCallOrMsg, int msgChannel, long reservationRowid,
                                  Handler.Callback dialogOnClickHandler, Dialog dlgToDismiss,
                                  final int viewSrcId)
    {
        // Final copy of the activity that the anonymous listeners below capture and use after this
        // method returns.
        final Activity fActivity = activity;
        final StyledDialog dialog = new StyledDialog(activity, R.style.custom_dialog_style);
        dialog.setContentView(R.layout.sel_persons4msg_dlg);
        UiHelper.applyTitleStyle(dialog);
        dialog.setCancelable(true);
        ((LinearLayout)dialog.findViewById(R.id.items_list_ll)).removeAllViews();
        final ContentValues userRsvCVs;

        // When the appointment cannot be loaded the method returns before anything is shown, and
        // dlgToDismiss is left open because its dismissal is only scheduled at the end.
        if((userRsvCVs = AppointmentDao.getAppointmentValues(reservationRowid, activity, db)) == null)
            return;

        // Starts from the current time; updateFormattedDate then overwrites the fields from the
        // date down to the minute.
        Calendar calendar = Calendar.getInstance();
        // Must run before the title is set, because the e-mail and SMS titles append
        // formattedDate. A msgChannel other than 3 or 4 in message mode leaves the layout's own
        // title.
        updateFormattedDate(activity, userRsvCVs, calendar);

        // 1 = call, 2 = message; message channel 3 = e-mail, 4 = SMS
        if(channelCallOrMsg == 1)
            dialog.setTitle(activity.getString(R.string.text_call));
        else if(msgChannel == 3) {
            dialog.setTitle(activity.getString(R.string.text_email)+":  "+formattedDate);
        }
        else if(msgChannel == 4) {
            dialog.setTitle(activity.getString(R.string.text_sms)+":  "+formattedDate);
        }

        // Person ids of the appointment in stored order; rows are built in this order, so the
        // helpers later gather names and addresses in the same order.
        final ArrayList<Long> listOfPersonIDs = AppointmentDao.parseIdList(userRsvCVs.getAsString(activity.getString(R.string.tc_rsv_persons_list)));
        // Layout for each person row and for the select-all row, with equal top and bottom margins
        // taken from the dialog margin dimension.
        LinearLayout.LayoutParams linearLayoutParams
                = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        linearLayoutParams.topMargin = activity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin);;
        linearLayoutParams.bottomMargin = activity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin);

        // Square size for the call or WhatsApp icon: 1.3 times the default text size, truncated to
        // int, e.g. 20 px gives 26 px and 15 px gives 19 px.
        final LinearLayout.LayoutParams linearLayoutParams_btn = new LinearLayout
                .LayoutParams((int)(1.3 * activity.getResources().getDimensionPixelSize(R.dimen.app_default_textSize)),
                              (int)(1.3 * activity.getResources().getDimensionPixelSize(R.dimen.app_default_textSize)));
        linearLayoutParams_btn.setMargins(activity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding), 0,
                                          activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0);
        linearLayoutParams_btn.gravity = Gravity.CENTER_VERTICAL;

        final LinearLayout.LayoutParams linearLayoutParams_txt = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayoutParams_txt.setMargins(0,
                activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));
        linearLayoutParams_txt.gravity = Gravity.CENTER_VERTICAL;

        final LinearLayout.LayoutParams linearLayoutParams_chkBox = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayoutParams_chkBox.setMargins(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                0, activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 0);
        linearLayoutParams_chkBox.gravity = Gravity.CENTER_VERTICAL;

        // A divider one border-width high, with top spacing, used only as the first child of the
        // list.
        final LinearLayout.LayoutParams linearLayoutParams_divider = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                activity.getResources().getDimensionPixelSize(R.dimen.thinFrame_border_width_1));
        linearLayoutParams_divider.setMargins(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingV),
                activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), 0);

        // Divider used after each row; same as the first one but without the top margin.
        final LinearLayout.LayoutParams linearLayoutParams_btnDivider = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                activity.getResources().getDimensionPixelSize(R.dimen.thinFrame_border_width_1));
        linearLayoutParams_btnDivider.setMargins(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                0,
                activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), 0);

        // Looks up the platform check-box drawable by name at runtime, so every check box uses it.
        int buttonDrawable
                = Resources.getSystem().getIdentifier("btn_check", "drawable", "android");
        ((RadioGroup) dialog.findViewById(R.id.radio_grp)).removeAllViews();
        ((LinearLayout) dialog.findViewById(R.id.items_list_ll)).removeAllViews();

        // The list always opens with a divider. Dividers are Buttons, not LinearLayouts, so the
        // scans in the listeners and helpers pass over them.
        Button tempBtn = new Button(activity);
        // ARGB colours: message mode uses zero alpha, so its dividers are invisible, while call
        // mode draws a half-transparent grey line.
        final int rowDividerColor = (channelCallOrMsg == 2) ? 0x00112233 : 0x77AAAAAA;
        tempBtn.setBackgroundColor(rowDividerColor);
        ((LinearLayout) dialog.findViewById(R.id.items_list_ll)).addView(tempBtn, linearLayoutParams_divider);

        if (channelCallOrMsg == 2) { // SMS/Mail Dialog-->> Insert "ALL"-Checkbox
            // Select-all box created with id -1, so it carries no person id of the list; it sits
            // in its own LinearLayout row, so the scans that look for TimestampCheckBox children
            // meet it too.
            TimestampCheckBox checkBoxDlg = new TimestampCheckBox(activity, -1L);
            checkBoxDlg.setButtonDrawable(buttonDrawable);
            checkBoxDlg.setChecked(false);
            checkBoxDlg.setSingleLine();
            checkBoxDlg.setText("");
            checkBoxDlg.setPadding(0, activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0,
                                  activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding)*3);
            // Copies the select-all state onto every enabled check box in the list. Disabled boxes
            // keep their state, so persons without the needed contact can never be selected this
            // way. The loop also reaches this box, which already holds the value.
            checkBoxDlg.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    final int groups = ((LinearLayout) dialog.findViewById(R.id.items_list_ll)).getChildCount();
                    for (int ix_group = 0; ix_group < groups; ix_group++) {
                        if (((LinearLayout) dialog.findViewById(R.id.items_list_ll)).getChildAt(ix_group) instanceof LinearLayout) {
                            LinearLayout linearLayout = (LinearLayout) ((LinearLayout) dialog.findViewById(R.id.items_list_ll)).getChildAt(ix_group);
                            final int children = linearLayout.getChildCount();
                            for (int ix_child = 0; ix_child < children; ix_child++) {
                                if (linearLayout.getChildAt(ix_child) instanceof TimestampCheckBox) {
                                    // Setting a person box that changes state fires that box's own
                                    // listener, which is what updates the OK button after a
                                    // select-all.
                                    if( ((TimestampCheckBox) linearLayout.getChildAt(ix_child)).isEnabled()) {
                                        ((TimestampCheckBox) linearLayout.getChildAt(ix_child)).setChecked(isChecked);
                                    }
                                }
                            }
                        }
                    }
                }
            });
            LinearLayout linearLayout = new LinearLayout(activity);
            linearLayout.setBackgroundResource(R.drawable.td_row_selector);
            linearLayout.setLayoutParams(linearLayoutParams);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout.setClickable(true);
            // Empty label next to the select-all box; it only keeps the row's height and layout in
            // line with the person rows.
            TextView textView = new TextView(activity); UiHelper.setTextViewAppearance(activity, textView, R.style.dataForm_labelStyle);
            linearLayout.addView(checkBoxDlg, linearLayoutParams_chkBox);
            linearLayout.addView(textView, linearLayoutParams_txt);
            ((LinearLayout) dialog.findViewById(R.id.items_list_ll)).addView(linearLayout, linearLayoutParams);

            tempBtn = new Button(activity);
            tempBtn.setBackgroundColor(rowDividerColor);
            ((LinearLayout) dialog.findViewById(R.id.items_list_ll)).addView(tempBtn, linearLayoutParams_btnDivider);
        }

        // One row per listed id, each followed by a divider; ids whose user cannot be loaded get
        // neither a row nor a divider.
        for(long personID : listOfPersonIDs) {
            LinearLayout linearLayout = new LinearLayout(activity);
            linearLayout.setBackgroundResource(R.drawable.td_row_selector);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout.setClickable(true);

            ContentValues userCVs = UserRepository.loadUser(personID, activity, db);
            if(userCVs == null) {
                continue;
            }
            final String personCallNo = userCVs.getAsString(activity.getString(R.string.tc_user_tel_no));

            // The first name is appended only when a surname is present, e.g. surname S and name N
            // give "S N"; with no surname the label stays empty.
            String personFullName = userCVs.getAsString(activity.getString(R.string.tc_user_surname));
            if(personFullName==null) personFullName = "";
            if(!personFullName.isEmpty()) personFullName += " " + userCVs.getAsString(activity.getString(R.string.tc_user_name));

            // bit 1: phone number present, bit 2: e-mail present
            byte ALLOWED_ACTIONS_BITS = 0;
            // Calls, WhatsApp and SMS test bit 1; e-mail tests bit 2.
            if (!userCVs.getAsString(activity.getString(R.string.tc_user_tel_no)).isEmpty())
                ALLOWED_ACTIONS_BITS |= 1;
            if (!userCVs.getAsString(activity.getString(R.string.tc_user_email)).isEmpty())
                ALLOWED_ACTIONS_BITS |= 2;

            TextView textView = new TextView(activity);
            UiHelper.setTextViewAppearance(activity, textView, R.style.dataForm_labelStyle);
            textView.setSingleLine();
            textView.setTextColor(UiHelper.getColorFromAttr(activity, R.attr.textWhiteColor));
            textView.setText("  " + personFullName);
            textView.setPadding(0,
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));

            // The label's minimum width is a fraction of the footer-button width, e.g. 200 px
            // gives 140 px for calls and 146 px for messages.
            float txtViewWidthFactor = 0.7f;
            if (channelCallOrMsg == 2) txtViewWidthFactor = 0.73f;
            textView.setMinWidth((int)(activity.getResources().getDimensionPixelSize(R.dimen.dialog_2fotterBtn_minWidth)
                                        * txtViewWidthFactor));
            textView.setGravity(Gravity.CENTER);

            if (channelCallOrMsg == 2) {
                // The person id goes into the box so that the helpers can reload the user from its
                // timestamp field when OK is clicked.
                TimestampCheckBox checkBoxDlg = new TimestampCheckBox(activity, personID);
                checkBoxDlg.setButtonDrawable(buttonDrawable);
                checkBoxDlg.setChecked(false);
                checkBoxDlg.setSingleLine();
                checkBoxDlg.setText("");
                checkBoxDlg.setPadding(0,activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                                          0, activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding));
                // In message mode the row itself takes no clicks; only the check box toggles
                // selection.
                linearLayout.setClickable(false);

                // && binds tighter than ||, so a box is disabled when e-mail is chosen and the
                // person has no e-mail, or when SMS is chosen and there is no phone number. For
                // example, msgChannel 4 with bits 2 (e-mail only) disables it.
                if( (msgChannel == 3) &&
                        ((ALLOWED_ACTIONS_BITS & 2) == 0)
                    || (msgChannel == 4) &&
                        ((ALLOWED_ACTIONS_BITS & 1) == 0)
                    ) {
                    // Dimmed and disabled boxes get no listener, so they never change the OK
                    // button.
                    checkBoxDlg.setAlpha(0.6f);
                    textView.setAlpha(0.6f);
                    checkBoxDlg.setEnabled(false);
                } else {
                    checkBoxDlg.setAlpha(1);
                    textView.setAlpha(1);
                    checkBoxDlg.setEnabled(true);

                    checkBoxDlg.setOnCheckedChangeListener(
                            new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    // Scans all rows after each change, not just this box, so OK
                                    // stays enabled while any box in the list is still checked.
                                    boolean someChecked = false;

                                    final int groups = ((LinearLayout) dialog.findViewById(R.id.items_list_ll)).getChildCount();
                                    for (int ix_group = 0; ix_group < groups; ix_group++) {
                                        if (((LinearLayout) dialog.findViewById(R.id.items_list_ll)).getChildAt(ix_group) instanceof LinearLayout) {
                                            LinearLayout linearLayout = (LinearLayout) ((LinearLayout) dialog.findViewById(R.id.items_list_ll)).getChildAt(ix_group);
                                            final int children = linearLayout.getChildCount();
                                            for (int ix_child = 0; ix_child < children; ix_child++) {
                                                if (linearLayout.getChildAt(ix_child) instanceof TimestampCheckBox) {
                                                    if (((TimestampCheckBox) (linearLayout.getChildAt(ix_child))).isChecked()) {
                                                        someChecked = true;
                                                        break;  //no further search needed
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // The OK button starts disabled with the off icon; this pair
                                    // keeps the icon in step with its enabled state.
                                    final ImageButton mOkBtn = (ImageButton) dialog.findViewById(R.id.ok_btn);
                                    if(someChecked){
                                        mOkBtn.setEnabled(true);
                                        mOkBtn.setImageResource(R.drawable.ic_ok);
                                    } else {
                                        mOkBtn.setEnabled(false);
                                        mOkBtn.setImageResource(R.drawable.ic_ok_off);
                                    }
                                }
                            }
                    );
                }

                linearLayout.addView(checkBoxDlg, linearLayoutParams_chkBox);
                linearLayout.addView(textView, linearLayoutParams_txt);
                ((LinearLayout) dialog.findViewById(R.id.items_list_ll)).addView(linearLayout, linearLayoutParams);
            } else if (channelCallOrMsg == 1) {
                ImageView callImgView = new ImageView(activity);
                // Call mode needs only a phone number, and this applies to WhatsApp as well.
                boolean allowEnabled = false;

                if((ALLOWED_ACTIONS_BITS & 1) == 0) {
                    callImgView.setAlpha(0.6f);
                    textView.setAlpha(0.6f);
                    allowEnabled = false;
                } else {
                    callImgView.setAlpha(1);
                    textView.setAlpha(1);
                    allowEnabled = true;
                }
                // A row without a phone number is disabled and gets no click listener, so tapping
                // it does nothing.
                linearLayout.setEnabled(allowEnabled);

                if ( (viewSrcId == R.id.whatsapp_btn) || (viewSrcId == R.id.whatsapp_ll) ) {
                    // Final copies for the click listener, since personFullName is reassigned
                    // above and cannot be captured directly.
                    final String personPhone = personCallNo;
                    final String personFullNameFinal = personFullName;
                    callImgView.setImageResource(R.drawable.ic_whatsapp);

                    if (allowEnabled) {
                        linearLayout.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                // Closes this dialog on a later message-loop turn, so the click
                                // finishes before the WhatsApp dialog opens.
                                dismissDelayed(dialog);
                                WhatsAppHelper.showWhatsAppDialog(fActivity, personPhone, personFullNameFinal);
                            }//onClick()
                        });
                    }//if(allowed)
                } else {//if(What's app) else Phone
                    final String personCallNoFinal = personCallNo;
                    callImgView.setImageResource(R.drawable.ic_call_cn);
                    if (allowEnabled) {
                        linearLayout.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                // Same deferred close, then dials the number stored for this row.
                                dismissDelayed(dialog);
                                PhoneCallReceiver.dial(fActivity, personCallNoFinal);
                            }   //onClick()
                        });
                    }//if(allowed)
                }
                linearLayout.addView(callImgView, linearLayoutParams_btn);
                linearLayout.addView(textView, linearLayoutParams_txt);
                ((LinearLayout) dialog.findViewById(R.id.items_list_ll)).addView(linearLayout, linearLayoutParams);
            }

            // Divider that closes each built row; a mode other than 1 or 2 still gets dividers but
            // no rows.
            tempBtn = new Button(activity);
            tempBtn.setBackgroundColor(rowDividerColor);
            ((LinearLayout) dialog.findViewById(R.id.items_list_ll)).addView(tempBtn, linearLayoutParams_btnDivider);
        }// for(personID)

        // Only message mode uses OK; it starts disabled below and is enabled by the person-box
        // listeners.
        if (channelCallOrMsg == 2) {
            ImageButton mImgBtn = (ImageButton) dialog.findViewById(R.id.ok_btn);
            mImgBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Closes at once; the later dismissDelayed calls on this dialog then find it
                    // no longer showing and do nothing.
                    dialog.dismiss();
                    // Replaces the template's date, duration and GPS placeholders with values from
                    // the appointment loaded when the dialog was built.
                    String sbMsg = SettingsStore.getConfigValue(fActivity, fActivity.getString(R.string.appCfg_msgExtTemplate))
                            .replace(fActivity.getString(R.string.smsPattern_date),
                                     PersonSelectDialog.getFormattedDate());
                    sbMsg = sbMsg.replace(fActivity.getString(R.string.smsPattern_duration),
                                          DateTimeFormats.formatDuration(fActivity,
                                                         userRsvCVs.getAsInteger(fActivity.getString(R.string.tc_appointment_duration))));
                    sbMsg = sbMsg.replace(fActivity.getString(R.string.smsPattern_gpsLocation),
                                          MapMarkers.formatGpsCoordinates(
                                                  userRsvCVs.getAsDouble(fActivity.getString(R.string.tc_rsv_loc_lat)),
                                                  userRsvCVs.getAsDouble(fActivity.getString(R.string.tc_rsv_loc_lng))));

                    // If no checked box maps to a loadable user, the dialog is already closed and
                    // nothing is sent.
                    if(countCheckedPersons(dialog, fActivity, db) == 0)
                        return;

                    String personFName="", personName="";
                    // One recipient fills both name placeholders using name types 0 and 1. With
                    // several, the joined list of type 2 goes only into the fname placeholder if
                    // the template has it, otherwise into the name placeholder; the other
                    // placeholder becomes empty. For example, three checked persons and a template
                    // with fname give "A, B, C" there.
                    if (countCheckedPersons(dialog, fActivity, db) == 1) {
                        personFName = getCheckedPersonNames(dialog, fActivity, db, 0);
                        personName = getCheckedPersonNames(dialog, fActivity, db, 1);
                    } else {
                        if (sbMsg.contains(fActivity.getString(R.string.smsPattern_fname))) {
                            personFName = getCheckedPersonNames(dialog, fActivity, db, 2);
                        } else if (sbMsg.contains(fActivity.getString(R.string.smsPattern_name))) {
                            personName = getCheckedPersonNames(dialog, fActivity, db, 2);
                        }
                    }
                    sbMsg = sbMsg.replace(fActivity.getString(R.string.smsPattern_fname), personFName).
                                  replace(fActivity.getString(R.string.smsPattern_name), personName);

                    // The signature comes from the settings store each time OK is clicked.
                    sbMsg = sbMsg.replace(fActivity.getString(R.string.smsPattern_signature),
                            SettingsStore.getConfigValue(fActivity, fActivity.getString(R.string.app_cfg_param_sms_sign)));

                    String callSMSEmailTxt = "";
                    if (msgChannel == 3) {
                        // Comma-joined e-mail addresses of the checked persons; split back on
                        // commas to give EXTRA_EMAIL an array.
                        callSMSEmailTxt = getCheckedContactAddresses(dialog, fActivity, db, 3);
                        // A trimmed result shorter than four characters sends nothing and only
                        // closes the dialog.
                        if (callSMSEmailTxt.trim().length() >= 4) {
                            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, callSMSEmailTxt.split(","));
                            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, " ... ?");
                            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, sbMsg);
                            // The message/rfc822 type limits the chooser to apps that handle
                            // e-mail.
                            emailIntent.setType("message/rfc822");
                            dismissDelayed(dialog);
                            fActivity.startActivity(Intent.createChooser(emailIntent, fActivity.getString(R.string.text_email)));
                        } else { dismissDelayed(dialog); }
                    } else if(msgChannel == 4) {
                        callSMSEmailTxt = getCheckedContactAddresses(dialog,fActivity, db, 4);
                        if (callSMSEmailTxt.trim().length() >= 4) {
                            dismissDelayed(dialog);
                            // All numbers go to the SMS sender as one comma-joined string, e.g.
                            // two persons give "n1,n2".
                            PhoneCallReceiver.sendSms(fActivity, callSMSEmailTxt, sbMsg, false);
                        } else { dismissDelayed(dialog); }
                    }
                }//OnClick
            });
            mImgBtn.setEnabled(false);
            mImgBtn.setImageResource(R.drawable.ic_ok_off);
        } else {
            // Call mode has no confirm step: OK and its gap are hidden and Cancel gets its own
            // footer background.
            dialog.findViewById(R.id.ok_btn).setVisibility(View.GONE);
            dialog.findViewById(R.id.ok_cancel_gap).setVisibility(View.GONE);
            dialog.findViewById(R.id.cancel_btn).setBackgroundResource(R.drawable.r_dlg_fotter_btn_selector);
        }

        ((ImageButton) dialog.findViewById(R.id.cancel_btn)).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        dialog.dismiss();
                    }//onClick()
                });

        // The caller's dialog is closed on a later loop turn, after this dialog has been shown; a
        // null argument is ignored there.
        dismissDelayed(dlgToDismiss);
        dialog.show();
    }
// ---------- Utility methods with inner scope
    static private void updateFormattedDate(Context context, ContentValues userRsvCVs, Calendar calendar) {
        // The five-field set does not touch seconds, so they are zeroed first; milliseconds keep
        // the current value.
        calendar.set(Calendar.SECOND, 0);
        // The stored year, month, day, hour and minute are passed to Calendar.set unchanged.
        calendar.set(userRsvCVs.getAsInteger(context.getString(R.string.tc_appointment_year)),
                userRsvCVs.getAsInteger(context.getString(R.string.tc_appointment_month)),
                userRsvCVs.getAsInteger(context.getString(R.string.tc_appointment_day)),
                userRsvCVs.getAsInteger(context.getString(R.string.tc_appointment_hour)),
                userRsvCVs.getAsInteger(context.getString(R.string.tc_appointment_minute)));
        formattedDate = DateTimeFormats.formatDateTime(context, calendar);
    }

    /**
     * Counts checked TimestampCheckBoxes in the list rows, skipping any whose id does not load a
     * user; dividers and the other views are not counted.
     */
    static private int countCheckedPersons(Dialog dlg, Activity activity, ReservationDb db) {
        int checkedPersons = 0;

        for(int ix_group=0; ix_group<((LinearLayout) dlg.findViewById(R.id.items_list_ll)).getChildCount(); ix_group++) {
            if(((LinearLayout) dlg.findViewById(R.id.items_list_ll)).getChildAt(ix_group) instanceof LinearLayout) {
                LinearLayout personLL = (LinearLayout) ((LinearLayout) dlg.findViewById(R.id.items_list_ll)).getChildAt(ix_group);
                for(int ix_child=0; ix_child<personLL.getChildCount(); ix_child++) {
                    if(personLL.getChildAt(ix_child) instanceof TimestampCheckBox) {
                        if(((TimestampCheckBox)personLL.getChildAt(ix_child)).isChecked()) {
                            if(UserRepository.loadUser(((TimestampCheckBox) personLL.getChildAt(ix_child)).timestamp, activity, db) == null)
                                continue;
                            checkedPersons++;
                        }
                    }
                }
            }
        }

        return checkedPersons;
    }

    /**
     * Posts the dismissal to a Handler on the calling thread's looper, so it runs after the
     * current event finishes. It checks for null and for a dialog that is already closed first, so
     * repeated calls are harmless.
     */
    static private void dismissDelayed(final Dialog toBeDismissed) {
        Handler delayedDismiss = new Handler();
        delayedDismiss.post(new Runnable() {
            @Override
            public void run() {
                if(toBeDismissed == null)
                    return;
                if(!toBeDismissed.isShowing())
                    return;
                toBeDismissed.dismiss();
            }
        });
    }

    /**
     * Walks the rows in list order and joins the contact value of each checked, loadable person
     * with commas. channelIx 3 reads the e-mail column and 4 the phone column.
     */
    static private String getCheckedContactAddresses(Dialog dlg, Activity activity, ReservationDb db, int channelIx) {
        String cNumbers = "";

        String contactKey;

        for(int ix_group=0; ix_group<((LinearLayout) dlg.findViewById(R.id.items_list_ll)).getChildCount(); ix_group++) {
            if(((LinearLayout) dlg.findViewById(R.id.items_list_ll)).getChildAt(ix_group) instanceof LinearLayout) {
                LinearLayout personLL = (LinearLayout) ((LinearLayout) dlg.findViewById(R.id.items_list_ll)).getChildAt(ix_group);
                for(int ix_child=0; ix_child<personLL.getChildCount(); ix_child++) {
                    if(personLL.getChildAt(ix_child) instanceof TimestampCheckBox) {
                        if(((TimestampCheckBox)personLL.getChildAt(ix_child)).isChecked()) {
                            ContentValues userCVs = UserRepository.loadUser(((TimestampCheckBox) personLL.getChildAt(ix_child)).timestamp, activity, db);
                            if(userCVs == null)
                                continue;

                            // Any other channelIx gives an empty key, so nothing is appended and
                            // the result stays empty.
                            contactKey = (channelIx==3) ?
                                                activity.getString(R.string.tc_user_email) :
                                                (channelIx==4) ?
                                                activity.getString(R.string.tc_user_tel_no) : "";
                            if(contactKey.trim().length() > 0) {
                                // A comma goes in only before the second and later values, e.g. a
                                // then b gives "a,b".
                                cNumbers += (cNumbers.length() > 0 ? "," : "") + userCVs.getAsString(contactKey);
                            }
                        }
                    }
                }
            }
        }// for(personGroup)

        return cNumbers;
    }

    /**
     * Joins the display names of checked, loadable persons with ", " in list order. returnNameType
     * is passed on unchanged to UserRepository.getDisplayName.
     */
    static private String getCheckedPersonNames(Dialog dlg, Activity activity, ReservationDb db, int returnNameType) {
        String cPersons = "";

        for(int ix_group=0; ix_group<((LinearLayout) dlg.findViewById(R.id.items_list_ll)).getChildCount(); ix_group++) {
            if(((LinearLayout) dlg.findViewById(R.id.items_list_ll)).getChildAt(ix_group) instanceof LinearLayout) {
                LinearLayout personLL = (LinearLayout) ((LinearLayout) dlg.findViewById(R.id.items_list_ll)).getChildAt(ix_group);
                for(int ix_child=0; ix_child<personLL.getChildCount(); ix_child++) {
                    if(personLL.getChildAt(ix_child) instanceof TimestampCheckBox) {
                        if(((TimestampCheckBox)personLL.getChildAt(ix_child)).isChecked()) {
                            ContentValues userCVs = UserRepository.loadUser(((TimestampCheckBox) personLL.getChildAt(ix_child)).timestamp, activity, db);
                            if(userCVs == null)
                                continue;
                            // Each name is fetched again by id, so the user is loaded twice per
                            // checked box: once for the null check and once here.
                            cPersons += (cPersons.length() > 0 ? ", " : "") +
                                         UserRepository.getDisplayName( activity, db,
                                                                       ((TimestampCheckBox) personLL.getChildAt(ix_child)).timestamp,
                                                                       returnNameType);
                        }
                    }
                }
            }
        }// for(personGroup)

        return cPersons;
    }


}// class PersonSelectDialog
