/*
 * Builds a screen that sends one SMS text to many users at once. A mode dialog picks how
 * recipients are chosen: by servant, by servants' reservations inside a date range, or by single
 * reservations in that range. Each fill method clears and rebuilds two parallel columns, one of
 * checkboxes and one of labels, whose rows are added through handler posts. Checkbox listeners
 * rebuild selectedIds and the count label, and updatingChecks mutes them while the code sets
 * checks itself. The send button joins the selected users' phone numbers and passes them, with the
 * edited text, to PhoneCallReceiver.sendSms; the date range sits in fromTime and toTime, which are
 * loaded and saved through RowSelectionUtils and changed through DatePickerAct results.
 */
package gmin.app.reservations.servant.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import gmin.app.lib.modcsappcommon.UsageConsent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * Row i of cb_rows_ll and row i of text_rows_ll belong to the same record, because each fill
 * method posts them in the same loop pass; the count methods read only the checkbox column.
 */
public class MassMessageActivity2 extends Activity {
    /**
     * These colour statics are filled from theme attributes in onCreate after the theme is
     * applied, so they follow the theme of the most recently created instance. colorOrange and
     * colorOrangeAccent both read the same attribute.
     */
    static int colorOrange;
    static int colorLightPurple;
    static int colorWhite;
    static int colorOrangeAccent;

    /**
     * Row text colours. fillRsvDateRows reads textColor2 for the date, textColor3 for the
     * duration, textColor6 for the person names and textColor1 for the note.
     */
    static int textColor1;
    static int textColor2;
    static int textColor3;
    static int textColor4;
    static int textColor5;
    static int textColor6;

    /**
     * Alias of this, so code inside the anonymous listeners can reach the activity without
     * qualifying it.
     */
    Activity activity=MassMessageActivity2.this;
    /**
     * Reads single config values, such as the SMS signature and the message template, in onCreate.
     */
    SettingsStore dbInitializer=null;
    /**
     * Database helper handed to every DAO call here; it is closed in onDestroy.
     */
    ReservationDb dbHelper = null;
    ContentValues settingsValues=null;
    /**
     * Created in onCreate on the main thread. Posted runnables run after the current call returns,
     * so rows built in a fill loop appear only once that method has finished.
     */
    Handler handler = null;
    /**
     * Row ids of the users who will receive the text. It is rebuilt by the count methods and the
     * reservation checkbox listener, and read by the send button and sendMessages; duplicates are
     * skipped as it is filled.
     */
    ArrayList<Long> selectedIds=new ArrayList<Long>();
    /**
     * Range bounds in epoch milliseconds. They hold -1 until onCreate loads the saved values, and
     * onActivityResult later sets from to 00:00 and to to 23:56 of the chosen days.
     */
    long fromTime =-1, toTime=-1;
    /**
     * Id of the date button that started the picker. onActivityResult uses it to choose which
     * bound the returned date sets; any id other than from_btn is taken as the to bound.
     */
    int pendingDateButtonId=-1;
    /**
     * The mode values are final ints set from constants, which makes them compile-time constants,
     * so updateModeButton can use them as switch case labels.
     */
    final int modeCuGroup=1;
    final int modeRsvGroup=2;
    /**
     * Starts in single mode, which is the only mode in which sendMessages collects numbers and
     * sendAndWait hands them on.
     */
    int smsMode=1;
    final int smsModeSingle=1;
    final int smsModeMulti=2;
    final int modeRsvDate=3;
    int mode=-1;

    /**
     * Registered for actionSmsSent in onCreate and unregistered in onDestroy. It writes
     * sendResult: 0 for RESULT_OK and 1 for any other code.
     */
    BroadcastReceiver smsSentReceiver;
    final String actionSmsSent="SMS_SENT";
    /**
     * Null means no SMS_SENT result has arrived since the last reset in sendAndWait.
     */
    Integer sendResult=null;

    /**
     * Shared layout params built once in onCreate. The same instances are reused for every row, so
     * changing one changes all rows that use it.
     */
    private LinearLayout.LayoutParams valueParams=null, labelParams=null, checkRowParams=null, textRowParams=null
            , boxParams=null, colorBoxParams=null;
    /**
     * When false, the checkbox listeners return at once. Code sets it to false around each
     * setChecked call it makes itself, so the all-box and the row boxes do not retrigger each
     * other.
     */
    boolean updatingChecks=true;
    /**
     * Cleared elsewhere to stop the recipient loop in sendMessages, which checks it before each
     * number.
     */
    boolean sending=true;

    /**
     * In single mode this hands the text to the SMS app. It does not wait for an SMS_SENT
     * result: that app sends none, and waiting here would block the UI thread that delivers it.
     * Returns 0 only when smsSentReceiver has already reported RESULT_OK, otherwise 1. The text
     * sent comes from the msg_text field, not from msg.
     */
    private synchronized int sendAndWait(String phoneNo, String msg){
        // Cleared first so that a result left over from an earlier send is not reported for this
        // call.
        sendResult=null;
        if(smsMode==smsModeSingle) {
            sendMessageTo(phoneNo);
        }
        // With no broadcast received yet the result is 1. It is 0 only if smsSentReceiver already
        // stored 0 before this line runs.
        return (sendResult==null ? 1 : sendResult);
    }

    /**
     * Given to MassMessageDialog. msg.arg1 carries the id of the chosen mode button; the mode is
     * stored and the matching rows are rebuilt. An unknown id leaves mode and rows as they are,
     * and true is returned either way to mark the message as handled.
     */
    Handler.Callback modeCallback=new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            final int itemId=msg.arg1;
            switch (itemId){
                case R.id.btn_grpmsg_mode_cugrp: {
                    mode=modeCuGroup;
                    fillCuGroupRows();
                } break;
                case R.id.btn_grpmsg_mode_rsvgrp: {
                    mode=modeRsvGroup;
                    fillRsvGroupRows();
                } break;
                case R.id.btn_grpmsg_mode_rsvdate: {
                    mode=modeRsvDate;
                    fillRsvDateRows();
                } break;
                default: return true;
            }
            return true;
        }
    };

    /**
     * Sets the mode button's label and left icon from mode. When the theme index is above 4, the
     * servant and date modes use alternative icons; the reservation-group icon is the same for
     * every theme. For any other mode value the label is empty and imgId stays -1.
     */
    private void updateModeButton() {
        String label="";
        int imgId=-1;
        switch (mode) {
            case modeCuGroup: {
                label = activity.getString(R.string.text_smsCuGroup);
                imgId=(UiHelper.getThemeIndex(activity)>4 ? R.drawable.ic_group_thl3 : R.drawable.ic_group);
            } break;
            case  modeRsvDate: {
                label = activity.getString(R.string.text_smsRsvDate);
                imgId=(UiHelper.getThemeIndex(activity)>4 ? R.drawable.ic_go2cal_thl : R.drawable.ic_go2cal);
            } break;
            case modeRsvGroup:
                label = activity.getString(R.string.text_smsRsvGroup);
                imgId=R.drawable.ic_group2;
                break;
        }
        ((Button) findViewById(R.id.to_mode_btn)).setText(label);
        ((Button) findViewById(R.id.to_mode_btn)).setCompoundDrawablesWithIntrinsicBounds(imgId, 0, 0, 0);
    }

    /**
     * Always sends the current text of msg_text, trimmed, to the phoneNo string; if the field is
     * empty it returns without sending anything. phoneNo may hold several numbers joined by
     * commas, as built in sendMessages.
     */
    private void sendMessageTo(String phoneNo){
        if(((EditText) activity.findViewById(R.id.msg_text)).getText()==null) return;
        if(((EditText) activity.findViewById(R.id.msg_text)).getText().toString().isEmpty()) return;

        PhoneCallReceiver.sendSms(activity, phoneNo
                , ((EditText) activity.findViewById(R.id.msg_text)).getText().toString().trim(), false);
    }

    /**
     * Lists each available servant as one row. The RecipientCheckBox carries the servant's row id,
     * and the label shows the servant's icon background with surname and name joined with no space
     * between them.
     */
    private void fillCuGroupRows(){
        mode=MassMessageActivity2.this.modeCuGroup;
        // Sets the mode itself because onCreate calls this method directly, before any mode has
        // been chosen in the dialog.
        updateModeButton();
        ((RelativeLayout) findViewById(R.id.allCboxRow_ll)).setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.cb_rows_ll)).removeAllViews();
        ((LinearLayout) findViewById(R.id.text_rows_ll)).removeAllViews();
        ((LinearLayout) findViewById(R.id.set_dates_ll)).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.msgsnum_tv)).setText("0");

        // A null list leaves the cleared, empty screen with the select-all row hidden.
        ArrayList<RowValues> list=ServantDb.loadAllServants(activity, dbHelper);
        if (list == null) {
            return;
        }

        // The platform's check-box drawable is looked up by name; getIdentifier returns 0 when no
        // resource has that name.
        final int cookedIconId = android.content.res.Resources.getSystem().getIdentifier("btn_check", "drawable", "android");
        for (RowValues r : list) {
            // Servants whose available column is 0 get no row, but they still count in list.size()
            // below.
            if(r.getValues().getAsInteger(getString(R.string.tc_servant_available))==0) continue;
            int servCId1=r.getValues().getAsInteger(activity.getString(R.string.tc_servant_const_id));
            String name=r.getValues().getAsString(activity.getString(R.string.tc_servant_surname))
                    + r.getValues().getAsString(activity.getString(R.string.tc_servant_name));
            TextView nametxt=new TextView(activity);
            UiHelper.setTextViewAppearance(activity, nametxt, R.style.dataForm_labelStyle);
            nametxt.setTextColor(0xFFFFFFFF);
            nametxt.setText(name);
            nametxt.setMaxLines(1);
            nametxt.setEllipsize(TextUtils.TruncateAt.END);
            nametxt.setGravity(Gravity.CENTER_HORIZONTAL| Gravity.CENTER_VERTICAL);
            // The background resource is chosen from the servant's const id, not from its row id.
            nametxt.setBackgroundResource(ServantDb.getServantIconRes(activity, servCId1));
            nametxt.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight)
                    , activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin)
                    , activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight)
                    , activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));

            // Carries the servant's row id, which updateCuGroupCount compares with the users'
            // group id column.
            RecipientCheckBox cb=new RecipientCheckBox(activity, r.getRowId());
            cb.setButtonDrawable(cookedIconId);
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                    // Programmatic changes made while updatingChecks is false are ignored, so
                    // select-all can set many boxes and recount only once.
                    if(!updatingChecks) return;
                    updateCuGroupCount();

                    if(!checked) {//change all-check
                        // Unchecking any row also clears the all-box. The flag is dropped around
                        // that call so the all-box listener does not uncheck every other row.
                        updatingChecks=false;
                        ((CheckBox)activity.findViewById(R.id.all_cb)).setChecked(false);
                        updatingChecks=true;
                    }
                }
            });

            // One pixel wide (boxParams width is 1) and placed first in the label row. It uses the
            // same check drawable, so both columns get the same row height.
            final CheckBox iconCb=new CheckBox(activity);
            iconCb.setButtonDrawable(cookedIconId);
            iconCb.setWidth(1);
            iconCb.setBackgroundColor(0x112233);

            final LinearLayout ll1 = new LinearLayout(activity);
            ll1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            ll1.setOrientation(LinearLayout.HORIZONTAL);
            ll1.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin)
                    , 0
                    , getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin)
                    , 0);
            ll1.addView(cb);
            // Posted, so the row is attached after this method returns. Until the posts run,
            // cb_rows_ll has no children, and a count taken in between sees nothing checked.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((LinearLayout) activity.findViewById(R.id.cb_rows_ll)).addView(ll1, checkRowParams);
                }
            });
            final LinearLayout ll2=new LinearLayout(activity);
            ll2.setOrientation(LinearLayout.HORIZONTAL);
            ll2.addView(iconCb, boxParams);
            ll2.addView(nametxt, labelParams);
            ll2.setPadding(0,0,0,0);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((LinearLayout) activity.findViewById(R.id.text_rows_ll)).addView(ll2, textRowParams);
                }
            });
        }//for

        // Shown only when the query returned at least one servant; it is posted so it appears
        // after the rows.
        if(list.size()>0) handler.post(new Runnable() {
            @Override
            public void run() {
                ((RelativeLayout) findViewById(R.id.allCboxRow_ll)).setVisibility(View.VISIBLE);
            }
        });

        // Runs before the posted rows exist. The all-box is reset with the flag down so its
        // listener does not act on the new, still-empty list.
        updatingChecks=false;
        ((CheckBox)activity.findViewById(R.id.all_cb)).setChecked(false);
        updatingChecks=true;
    }

    /**
     * Finds users who can receive an SMS through the checked servants. It collects the checked
     * servants' row ids, keeps each user whose group id column is one of them and whose trimmed
     * phone is at least 4 characters, and writes the count to msgsnum_tv. For example, with
     * servant 5 checked, a user of group 5 with phone " 123 " is skipped (3 characters) and one
     * with "5551234" is added, so the count is 1.
     */
    private void updateCuGroupCount(){
        if(!updatingChecks) return;

        // Cleared before any early return, so no checked rows, or a failed user query, leaves zero
        // recipients and a count of 0.
        selectedIds.clear();
        ((TextView) findViewById(R.id.msgsnum_tv)).setText(""+0);

        //get checked ServantIDs
        ArrayList<Long> checkedSgroupIds=new ArrayList<Long>();
        // View.findViewById returns the view itself when its id matches, so the chained call
        // resolves to cb_rows_ll again.
        for(int pos1=0; pos1<(((LinearLayout) findViewById(R.id.cb_rows_ll).findViewById(R.id.cb_rows_ll)).getChildCount()); pos1++) {
            LinearLayout ll1= (LinearLayout) ((LinearLayout) findViewById(R.id.cb_rows_ll)).getChildAt(pos1);
            for(int pos2=0; pos2<ll1.getChildCount(); pos2++) {
                // Each row holds only its RecipientCheckBox; the instanceof test skips any other
                // child.
                if (ll1.getChildAt(pos2) instanceof RecipientCheckBox) {
                    if(((RecipientCheckBox)ll1.getChildAt(pos2)).isChecked()) {
                        if(!checkedSgroupIds.contains(((RecipientCheckBox)ll1.getChildAt(pos2)).getRecipientId())) checkedSgroupIds.add(((RecipientCheckBox)ll1.getChildAt(pos2)).getRecipientId());
                    }
                }
            }
        }
        if (checkedSgroupIds.size()==0) return;

        //find related users
        ArrayList<RowValues> list = UserRepository.loadAllUsersDetailed(-9999, activity, dbHelper);
        if (list == null) return;
        // contains compares Long values with equals, so a user with a null group id matches no
        // checked servant and is skipped.
        int cnt=0;
        for (RowValues r : list) {
            TableRow row1=new TableRow(getApplicationContext());
            row1.setPadding(0, 0, 0, 0);
            if(!checkedSgroupIds.contains(r.getValues().getAsLong(activity.getString(R.string.tc_user_group_id)))){
                continue;
            }

            //add SMS-able users
            if((r.getValues().getAsString(activity.getString(R.string.tc_user_tel_no)).trim().length())<4) continue;
            // A user already in selectedIds is neither added nor counted again.
            if(!selectedIds.contains(r.getRowId())){
                selectedIds.add(r.getRowId());
                cnt++;
            }
        }

        ((TextView) findViewById(R.id.msgsnum_tv)).setText(""+cnt);
    }

    /**
     * Builds the same servant rows as fillCuGroupRows but shows the date-range bar, and its boxes
     * recount through updateRsvGroupCount. It does not set mode itself; the callers set it to
     * modeRsvGroup first.
     */
    private void fillRsvGroupRows(){
        updateModeButton();
        ((RelativeLayout) findViewById(R.id.allCboxRow_ll)).setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.cb_rows_ll)).removeAllViews();
        ((LinearLayout) findViewById(R.id.text_rows_ll)).removeAllViews();
        ((LinearLayout) findViewById(R.id.set_dates_ll)).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.msgsnum_tv)).setText("0");
        // A null list leaves the cleared screen, with the date bar still visible.
        ArrayList<RowValues> list=ServantDb.loadAllServants(activity, dbHelper);
        if (list == null) {
            return;
        }

        final int cookedIconId = android.content.res.Resources.getSystem().getIdentifier("btn_check", "drawable", "android");
        for (RowValues r : list) {
            if(r.getValues().getAsInteger(getString(R.string.tc_servant_available))==0) continue;
            int servCId1=r.getValues().getAsInteger(activity.getString(R.string.tc_servant_const_id));
            String name=r.getValues().getAsString(activity.getString(R.string.tc_servant_surname))
                    + r.getValues().getAsString(activity.getString(R.string.tc_servant_name));
            TextView nametxt=new TextView(activity);
            UiHelper.setTextViewAppearance(activity, nametxt, R.style.dataForm_labelStyle);
            nametxt.setTextColor(0xFFFFFFFF);
            nametxt.setText(name);
            nametxt.setMaxLines(1);
            nametxt.setEllipsize(TextUtils.TruncateAt.END);
            nametxt.setGravity(Gravity.CENTER_HORIZONTAL| Gravity.CENTER_VERTICAL);
            nametxt.setBackgroundResource(ServantDb.getServantIconRes(activity, servCId1));
            nametxt.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight)
                    , activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin)
                    , activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight)
                    , activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));

            // Carries the servant's row id, which updateRsvGroupCount compares with each
            // appointment's servant id column.
            RecipientCheckBox cb=new RecipientCheckBox(activity, r.getRowId());
            cb.setButtonDrawable(cookedIconId);
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                    if(!updatingChecks) return;
                    // The recount here also filters by fromTime and toTime, so a date change is
                    // only reflected after onActivityResult rebuilds these rows.
                    updateRsvGroupCount();

                    if(!checked) {//change all-check
                        // Same all-box reset as in fillCuGroupRows, done with the flag down so
                        // other rows stay checked.
                        updatingChecks=false;
                        ((CheckBox)activity.findViewById(R.id.all_cb)).setChecked(false);
                        updatingChecks=true;
                    }
                }
            });

            final CheckBox iconCb=new CheckBox(activity);
            iconCb.setButtonDrawable(cookedIconId);
            iconCb.setWidth(1);
            iconCb.setBackgroundColor(0x112233);

            final LinearLayout ll1 = new LinearLayout(activity);
            ll1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            ll1.setOrientation(LinearLayout.HORIZONTAL);
            ll1.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin)
                    , 0
                    , getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin)
                    , 0);
            ll1.addView(cb);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((LinearLayout) activity.findViewById(R.id.cb_rows_ll)).addView(ll1, checkRowParams);
                }
            });
            final LinearLayout ll2=new LinearLayout(activity);
            ll2.setOrientation(LinearLayout.HORIZONTAL);
            ll2.addView(iconCb, boxParams);
            ll2.addView(nametxt, labelParams);
            ll2.setPadding(0,0,0,0);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((LinearLayout) activity.findViewById(R.id.text_rows_ll)).addView(ll2, textRowParams);
                }
            });
        }//for

        if(list.size()>0) handler.post(new Runnable() {
            @Override
            public void run() {
                ((RelativeLayout) findViewById(R.id.allCboxRow_ll)).setVisibility(View.VISIBLE);
            }
        });

        // Runs before the posted rows are attached, so the reset applies to an empty list and no
        // recount happens.
        updatingChecks=false;
        ((CheckBox)activity.findViewById(R.id.all_cb)).setChecked(false);
        updatingChecks=true;
    }

    /**
     * Counts reachable users who take part in appointments of the checked servants within the date
     * range. Every appointment is loaded, both bounds are passed as -1, and the range test is done
     * here.
     */
    private void updateRsvGroupCount(){
        if(!updatingChecks) return;

        // Cleared first, so an empty check set or a failed query ends with zero recipients.
        selectedIds.clear();
        ((TextView) findViewById(R.id.msgsnum_tv)).setText(""+0);

        //get checked ServantIDs
        ArrayList<Long> checkedSgroupIds=new ArrayList<Long>();
        for(int pos1=0; pos1<(((LinearLayout) findViewById(R.id.cb_rows_ll).findViewById(R.id.cb_rows_ll)).getChildCount()); pos1++) {
            LinearLayout ll1= (LinearLayout) ((LinearLayout) findViewById(R.id.cb_rows_ll)).getChildAt(pos1);
            for(int pos2=0; pos2<ll1.getChildCount(); pos2++) {
                if (ll1.getChildAt(pos2) instanceof RecipientCheckBox) {
                    if(((RecipientCheckBox)ll1.getChildAt(pos2)).isChecked()) {
                        if(!checkedSgroupIds.contains(((RecipientCheckBox)ll1.getChildAt(pos2)).getRecipientId())) checkedSgroupIds.add(((RecipientCheckBox)ll1.getChildAt(pos2)).getRecipientId());
                    }
                }
            }
        }
        if (checkedSgroupIds.size()==0) return;

        // The range is filtered below, not by this query.
        ArrayList<RowValues> list = AppointmentDao.getAppointmentsInRange(activity, dbHelper, -1, -1);
        if (list == null) return;
        int cnt=0;
        // One Calendar is reused for every row. Each field used is set again per row, except
        // milliseconds, which keep the value they had when getInstance ran.
        Calendar c=Calendar.getInstance();
        for (RowValues r : list) {
            TableRow row1=new TableRow(getApplicationContext());
            row1.setPadding(0, 0, 0, 0);
            if(!checkedSgroupIds.contains(r.getValues().getAsLong(activity.getString(R.string.tc_appointment_servant_id)))){
                continue;
            }

            //skip out of time-range
            c.set(Calendar.YEAR,r.getValues().getAsInteger(activity.getString(R.string.tc_appointment_year)));
            c.set(Calendar.MONTH,r.getValues().getAsInteger(activity.getString(R.string.tc_appointment_month)));
            c.set(Calendar.DAY_OF_MONTH,r.getValues().getAsInteger(activity.getString(R.string.tc_appointment_day)));
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 1);
            // The interval is day-based: it starts at 00:00:01 of the appointment date and ends
            // after the duration in minutes, whatever the hour stored. A 90 minute appointment
            // gives 00:00:01 to 01:30:01 on its day.
            long timeMinutes=c.getTimeInMillis();
            c.add(Calendar.MINUTE,r.getValues().getAsInteger(activity.getString(R.string.tc_appointment_duration)));
            // Overlap test: the appointment is skipped only if it ends before fromTime or starts
            // after toTime. With fromTime at 00:00 and toTime at 23:56 of the same day, the 90
            // minute example above is kept.
            if((c.getTimeInMillis()< fromTime) || (timeMinutes >toTime)){
                continue;
            }

            //add all SMS-able clients
            String persons_list_str=r.getValues().getAsString(activity.getString(R.string.tc_rsv_persons_list));
            // Every person id listed on the appointment is loaded; ids with no stored user are
            // skipped.
            ArrayList<Long> persons_list=AppointmentDao.parseIdList(persons_list_str);
            for(Long personId : persons_list) {
                ContentValues personValues=UserRepository.loadUser(personId, activity, dbHelper);
                if(personValues!=null) {
                    // Same reachability rule as for servant groups: at least 4 characters after
                    // trimming.
                    if((personValues.getAsString(activity.getString(R.string.tc_user_tel_no)).trim().length())<4) continue;
                    // A person who appears in several appointments is added and counted once.
                    if(!selectedIds.contains(personId)){
                        selectedIds.add(personId);
                        cnt++;
                    }
                }
            }//for SMS-able clients
        }//for rows
        ((TextView) findViewById(R.id.msgsnum_tv)).setText(""+cnt);
    }

    /**
     * Receives the date picked in DatePickerAct. The request code is not checked, so any OK result
     * that carries to_year, to_month and to_day is taken as a date pick.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker leaves both bounds and labels unchanged.
        if (resultCode != Activity.RESULT_OK) return;

        if ((!data.hasExtra("to_year")) || (!data.hasExtra("to_month")) || (!data.hasExtra("to_day"))) {
            return;
        }

        Button b=null;
        Calendar c=Calendar.getInstance();
        // Seconds are cleared here; hour and minute are set per bound below, and milliseconds keep
        // their current value.
        c.set(Calendar.SECOND, 0);
        if(pendingDateButtonId==R.id.from_btn) {
            c.set(Calendar.YEAR, data.getExtras().getInt("to_year"));
            c.set(Calendar.MONTH, data.getExtras().getInt("to_month"));
            c.set(Calendar.DAY_OF_MONTH, data.getExtras().getInt("to_day"));
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            // The from bound becomes midnight of the chosen day and is saved with the flag true,
            // so it is restored on the next onCreate.
            fromTime =c.getTimeInMillis();
            RowSelectionUtils.saveTimestamp(activity.getApplicationContext(), true, fromTime);
            b = (Button) findViewById(R.id.from_btn);
            // The label shows day of month, short month name and year in the default locale.
            b.setText(String.format(Locale.getDefault(),"%te %tb %tY", c, c, c));
        }
        else {
            c.set(Calendar.YEAR, data.getExtras().getInt("to_year"));
            c.set(Calendar.MONTH, data.getExtras().getInt("to_month"));
            c.set(Calendar.DAY_OF_MONTH, data.getExtras().getInt("to_day"));
            c.set(Calendar.HOUR_OF_DAY, 23);
            c.set(Calendar.MINUTE, 56);
            // The to bound becomes 23:56 of the chosen day and is saved with the flag false.
            toTime =c.getTimeInMillis();
            RowSelectionUtils.saveTimestamp(activity.getApplicationContext(), false, toTime);
            b = (Button) findViewById(R.id.to_btn);
            b.setText(String.format(Locale.getDefault(),"%te %tb %tY", c, c, c));
        }
        // Only the two date-dependent modes rebuild their rows; servant-group mode ignores the
        // range.
        if(mode==modeRsvGroup) this.fillRsvGroupRows();
        else if(mode==modeRsvDate) this.fillRsvDateRows();
    }

    /**
     * Lists each appointment in the range whose state is APPOINTMENT_STATE_OK as a row. The
     * checkbox carries the appointment's row id; the label row holds the spacer box, the servant's
     * colour box, date and time, duration, person names when there are any, and the note.
     */
    private void fillRsvDateRows(){
        updateModeButton();
        ((RelativeLayout) findViewById(R.id.allCboxRow_ll)).setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.cb_rows_ll)).removeAllViews();
        ((LinearLayout) findViewById(R.id.text_rows_ll)).removeAllViews();
        ((LinearLayout) findViewById(R.id.set_dates_ll)).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.msgsnum_tv)).setText("0");
        // The query receives the bounds, and the rows are filtered again below by whole days.
        ArrayList<RowValues> list = AppointmentDao.getAppointmentsInRange(activity, dbHelper, fromTime, toTime);
        if (list == null) return;

        Calendar c=Calendar.getInstance();
        //set from_time
        c.setTimeInMillis(fromTime);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 1);
        // rangeMin is 00:00:01 on the day of fromTime.
        long rangeMin=c.getTimeInMillis();
        //set to_time
        c.setTimeInMillis(toTime);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 58);
        c.set(Calendar.SECOND, 1);
        // rangeMax is 23:58:01 on the day of toTime, so an appointment is kept when its day-based
        // interval overlaps these two days or any day between them.
        long rangeMax=c.getTimeInMillis();

        final int cookedIconId = android.content.res.Resources.getSystem().getIdentifier("btn_check", "drawable", "android");

        // Maps servant id to the icon resource used for the colour box.
        HashMap<Long, Integer> servantId_gIcon_map=ServantDb.mapIdToIconRes(activity, dbHelper);

        for (RowValues r : list) {
            final int state=r.getValues().getAsInteger(activity.getString(R.string.tc_appointment_state));
            // Appointments in any state other than OK get no row.
            if(state!=activity.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK)) continue;

            //skip out of range reservations
            c.set(Calendar.YEAR, r.getValues().getAsInteger(activity.getString(R.string.tc_appointment_year)));
            c.set(Calendar.MONTH, r.getValues().getAsInteger(activity.getString(R.string.tc_appointment_month)));
            c.set(Calendar.DAY_OF_MONTH, r.getValues().getAsInteger(activity.getString(R.string.tc_appointment_day)));
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 1);
            // Same day-based interval as in updateRsvGroupCount: 00:00:01 of the appointment's day
            // plus its duration.
            final long rsvHourMin=c.getTimeInMillis();
            c.add(Calendar.MINUTE, r.getValues().getAsInteger(activity.getString(R.string.tc_appointment_duration)));
            final long rsvHourMax=c.getTimeInMillis();
            if( (rsvHourMax<rangeMin)
                    || (rsvHourMin>rangeMax))
            {
                continue;
            }

            final long id=r.getRowId();
            final int rYear=r.getValues().getAsInteger(activity.getString(R.string.tc_appointment_year));
            final int rMonth=r.getValues().getAsInteger(activity.getString(R.string.tc_appointment_month));
            final int rDay=r.getValues().getAsInteger(activity.getString(R.string.tc_appointment_day));
            final int rHour=r.getValues().getAsInteger(activity.getString(R.string.tc_appointment_hour));
            final int rMinute=r.getValues().getAsInteger(activity.getString(R.string.tc_appointment_minute));
            // Held as a long, so the boxed key passed to the map's get is a Long and can equal its
            // Long keys; a boxed Integer would never be equal to any of them.
            final long servCId1=r.getValues().getAsInteger(activity.getString(R.string.tc_appointment_servant_id));
            final String persons_list_str=r.getValues().getAsString(activity.getString(R.string.tc_rsv_persons_list));

            // Only the date is reset here; the time left from the duration step does not matter,
            // because the format shows only the date.
            c.set(rYear, rMonth, rDay);
            final String dateStr=String.format(Locale.getDefault(),"%te %tb %tY", c, c, c);
            final String timeStr= DateTimeFormats.formatTimeOfDay(activity.getApplicationContext(),rHour,rMinute);
            TextView datetxt=new TextView(activity.getApplicationContext());
            datetxt.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH)
                    ,activity.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingV)
                    ,0
                    ,activity.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingV));
            UiHelper.setTextViewAppearance(activity, datetxt , R.style.dataForm_labelStyle);
            datetxt.setText(dateStr+ "  " + timeStr);
            datetxt.setTextColor(textColor2);
            datetxt.setSingleLine(true);
            datetxt.setEllipsize(TextUtils.TruncateAt.END);
            datetxt.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

            int durMin=r.getValues().getAsInteger(activity.getString(R.string.tc_appointment_duration));
            String durStr="";
            int durH=durMin/60;
            // Splits minutes into hours and minutes, each part padded by "%-2s %-3s". For 90
            // minutes durH is 1 and the remaining 30 are added after a space; 60 gives only the
            // hour part, and 0 gives an empty string.
            if(durH>0) durStr=String.format("%-2s %-3s", durH, activity.getString(R.string.text_unit_hours));
            durMin=durMin%60;
            if(durMin>0) durStr=durStr+" "+String.format("%-2s %-3s", durMin, activity.getString(R.string.text_unit_minutes));
            TextView durationtxt=new TextView(activity.getApplicationContext());
            durationtxt.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH)
                    ,0
                    ,0
                    ,0);
            UiHelper.setTextViewAppearance(activity, durationtxt , R.style.dataForm_labelStyle);
            durationtxt.setText(durStr);
            durationtxt.setTextColor(textColor3);
            durationtxt.setSingleLine(true);
            durationtxt.setEllipsize(TextUtils.TruncateAt.END);
            durationtxt.setGravity(Gravity.CENTER_VERTICAL);

            //set servant's color box
            final View colorBox=new View(activity);
            colorBox.setClickable(false);
            // The id is looked up as given; the map holds only what mapIdToIconRes returned.
            colorBox.setBackgroundResource(servantId_gIcon_map.get(servCId1));

            //add all clients for the record
            String persons="";
            if (persons_list_str != null && !persons_list_str.isEmpty()) {
                ArrayList<Long> persons_list=AppointmentDao.parseIdList(persons_list_str);
                for(Long personId : persons_list){
                    ContentValues personValues=UserRepository.loadUser(personId, activity, dbHelper);
                    if(personValues==null) continue;

                    String lname= personValues.getAsString(activity.getString(R.string.tc_user_surname));
                    if (!lname.isEmpty()) lname=lname+" ";
                    String name = lname + personValues.getAsString(activity.getString(R.string.tc_user_name));
                    persons=persons+(persons.isEmpty() ? "( " : ", ")+name;
                    // Once the text passes 100 characters it is cut to 100, "..." is added and no
                    // more names are read; the closing " )" is still added after that.
                    if(persons.length()>100) {
                        persons=persons.substring(0,100)+"...";
                        break;
                    }
                }
                if(!persons.isEmpty()) persons=persons+" )";
            }

            // Created for every row but added to the row only when names were found.
            final TextView personstxt=new TextView(activity.getApplicationContext());
            if(!persons.isEmpty()) {
                personstxt.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH)
                        ,0
                        ,activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH)
                        ,0);
                personstxt.setGravity(Gravity.CENTER_VERTICAL);
                UiHelper.setTextViewAppearance(activity, personstxt, R.style.dataForm_labelStyle);
                personstxt.setText(persons);
                personstxt.setTextColor(textColor6);
                personstxt.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                personstxt.setSingleLine(true);
                personstxt.setEllipsize(TextUtils.TruncateAt.END);
            }

            //get note
            String notetxt=r.getValues().getAsString(activity.getString(R.string.tc_appointment_note)).toString().replace("\n", " ");
            // Newlines become spaces so the note fits on one line. Notes over 100 characters are
            // cut to 100 characters plus "...".
            if(notetxt.length()>100) notetxt=notetxt.substring(0,100)+"...";
            final TextView notetextv=new TextView(activity.getApplicationContext());
            notetextv.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH)
                    ,0
                    ,activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH)
                    ,0);
            notetextv.setGravity(Gravity.CENTER_VERTICAL);
            UiHelper.setTextViewAppearance(activity, notetextv, R.style.dataForm_labelStyle);
            notetextv.setText(notetxt);
            notetextv.setTextColor(textColor1);
            notetextv.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            notetextv.setSingleLine(true);
            notetextv.setEllipsize(TextUtils.TruncateAt.END);


            // Carries the appointment's row id; the listener below reloads that appointment to
            // find its persons.
            RecipientCheckBox cb=new RecipientCheckBox(activity, id);
            cb.setButtonDrawable(cookedIconId);
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                    // Ignored while updatingChecks is down, so select-all triggers a single
                    // recount, from the last row.
                    if(!updatingChecks) return;

                    //collect recipients of all checked reservations
                    MassMessageActivity2.this.selectedIds.clear();
                    // Rebuilds the recipients from every checked appointment, not only this one.
                    // Each appointment is reloaded, missing ones are skipped, and each person is
                    // filtered with the same rules as in updateRsvGroupCount: phone of at least 4
                    // characters after trimming, added once.
                    int cnt=0;
                    for(int pos1=0; pos1<(((LinearLayout) MassMessageActivity2.this.findViewById(R.id.cb_rows_ll).findViewById(R.id.cb_rows_ll)).getChildCount()); pos1++) {
                        LinearLayout ll1= (LinearLayout) ((LinearLayout) MassMessageActivity2.this.findViewById(R.id.cb_rows_ll)).getChildAt(pos1);
                        for(int pos2=0; pos2<ll1.getChildCount(); pos2++) {
                            if (ll1.getChildAt(pos2) instanceof RecipientCheckBox) {
                                if(((RecipientCheckBox)ll1.getChildAt(pos2)).isChecked()) {
                                    final long appointmentId=((RecipientCheckBox)ll1.getChildAt(pos2)).getRecipientId();
                                    ContentValues values=AppointmentDao.getAppointmentValues(appointmentId, activity, dbHelper);
                                    if (values == null) continue;
                                    String persons_list_str=values.getAsString(activity.getString(R.string.tc_rsv_persons_list));

                                    //get all selected scheduled clients
                                    ArrayList<Long> persons_list=AppointmentDao.parseIdList(persons_list_str);
                                    for(Long personId : persons_list) {
                                        ContentValues personValues=UserRepository.loadUser(personId, activity, dbHelper);
                                        if(personValues!=null) {
                                            if((personValues.getAsString(activity.getString(R.string.tc_user_tel_no)).trim().length())<4) continue;
                                            if(!selectedIds.contains(personId)){
                                                selectedIds.add(personId);
                                                cnt++;
                                            }
                                        }
                                    }//for selected clients
                                }
                            }
                        }
                    }//for
                    ((TextView) MassMessageActivity2.this.findViewById(R.id.msgsnum_tv)).setText(""+cnt);

                    // Same all-box reset as the other modes, with the flag down.
                    if(!checked) {//change all-check
                        updatingChecks=false;
                        ((CheckBox)activity.findViewById(R.id.all_cb)).setChecked(false);
                        updatingChecks=true;
                    }
                }
            });

            final CheckBox iconCb=new CheckBox(activity);
            iconCb.setButtonDrawable(cookedIconId);
            iconCb.setWidth(1);
            iconCb.setBackgroundColor(0x112233);

            final LinearLayout ll1 = new LinearLayout(activity);
            ll1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            ll1.setOrientation(LinearLayout.HORIZONTAL);
            ll1.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin)
                    , 0
                    , getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin)
                    , 0);
            ll1.addView(cb);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((LinearLayout) activity.findViewById(R.id.cb_rows_ll)).addView(ll1, checkRowParams);
                }
            });

            // Row order: spacer, colour box, date and time, duration, names when present, note.
            // The date, duration, names and note share valueParams.
            final LinearLayout ll2=new LinearLayout(activity);
            ll2.setOrientation(LinearLayout.HORIZONTAL);
            ll2.addView(iconCb, boxParams);
            ll2.addView(colorBox, colorBoxParams);
            ll2.addView(datetxt, valueParams);
            ll2.addView(durationtxt, valueParams);
            if (!persons.isEmpty()) ll2.addView(personstxt, valueParams);
            ll2.addView(notetextv, valueParams);
            ll2.setPadding(0,0,0,0);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((LinearLayout) activity.findViewById(R.id.text_rows_ll)).addView(ll2, textRowParams);
                }
            });
        }//for list

        // Shown only when the query returned rows, even if every row was filtered out above.
        if(list.size()>0) handler.post(new Runnable() {
            @Override
            public void run() {
                ((RelativeLayout) findViewById(R.id.allCboxRow_ll)).setVisibility(View.VISIBLE);
            }
        });

        // Runs before the posted rows are attached, so it resets the all-box without a recount.
        updatingChecks=false;
        ((CheckBox)activity.findViewById(R.id.all_cb)).setChecked(false);
        updatingChecks=true;
    }

    /**
     * msgsnum_tv holds only digits set by this class, so parseInt reads the current recipient
     * count. Both checks run before sending is set.
     */
    private int sendMessages(){	//returns 0 if sent; 1 if no recipients or empty message
        if (Integer.parseInt(((TextView) activity.findViewById(R.id.msgsnum_tv)).getText().toString()) == 0)  {
            return 1;
        }
        if(((EditText) activity.findViewById(R.id.msg_text)).getText().toString().trim().length()==0) return 1;

        // Set to true before the loop, so a stop requested during an earlier send does not carry
        // over.
        sending=true;
        String phoneNos="";
        // selectedIds is read as last filled by a count method or listener. Ids whose user no
        // longer loads are skipped.
        for (Long id : selectedIds) {
            ContentValues values = UserRepository.loadUser(id, activity, dbHelper);
            if (values == null) continue;
            if (!sending) break;  //stop if sending was canceled

            // A comma is placed only between numbers, so "555123" and "555987" give
            // "555123,555987".
            if(smsMode==smsModeSingle) {
                if(phoneNos.trim().length()==0) phoneNos+="";
                else                            phoneNos+=",";
                phoneNos+=values.getAsString(activity.getString(R.string.tc_user_tel_no));
            }
        }//for valid recipients

        //send all numbers in one request
        if(phoneNos.trim().length()>5) {
            // The msg argument is null because the text is read from msg_text inside
            // sendMessageTo. A joined string of 5 characters or fewer is not sent, yet 0 is still
            // returned.
            sendAndWait(phoneNos, null);
        }

        return 0;
    }

    /**
     * Order matters: the theme is applied before colours are read and before the layout is
     * inflated, so both use the chosen theme, and requestWindowFeature must run before
     * setContentView.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiHelper.applyThemeFromPrefs(activity);

        MassMessageActivity2.colorOrange=UiHelper.getColorFromAttr(activity, R.attr.textOrangeColor);
        MassMessageActivity2.colorLightPurple=UiHelper.getColorFromAttr(activity, R.attr.textLightPurpleColor);
        MassMessageActivity2.colorWhite=UiHelper.getColorFromAttr(activity, R.attr.textWhiteColor);
        MassMessageActivity2.colorOrangeAccent=UiHelper.getColorFromAttr(activity, R.attr.textOrangeColor);

        MassMessageActivity2.textColor1=UiHelper.getColorFromAttr(activity, R.attr.textColor_r1);
        MassMessageActivity2.textColor2=UiHelper.getColorFromAttr(activity, R.attr.textColor_r2);
        MassMessageActivity2.textColor3=UiHelper.getColorFromAttr(activity, R.attr.textColor_r3);
        MassMessageActivity2.textColor4=UiHelper.getColorFromAttr(activity, R.attr.textColor_r4);
        MassMessageActivity2.textColor5=UiHelper.getColorFromAttr(activity, R.attr.textColor_r5);
        MassMessageActivity2.textColor6=UiHelper.getColorFromAttr(activity, R.attr.textColor_r6);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mass_msg_act);

        dbInitializer=new SettingsStore(getApplicationContext());
        settingsValues=SettingsStore.readConfigValues(getApplicationContext());
        dbHelper=new ReservationDb(getApplicationContext());

        // Built on the main thread here, so posted rows are added on the UI thread.
        handler=new Handler();

        settingsValues.getAsString(getResources().getString(R.string.app_cfg_param_bcp_path));

        // The template's signature placeholder is replaced with the configured signature and the
        // name placeholders with empty text, because the same text goes to every recipient. The
        // user can still edit it before sending.
        String msg="";
        String smsSign = dbInitializer.readConfigValue(activity.getString(R.string.app_cfg_param_sms_sign));
        msg=dbInitializer.readConfigValue(activity.getString(R.string.appCfg_msgSimpleTemplate));
        msg=msg.replace(activity.getString(R.string.smsPattern_signature), smsSign);
        msg=msg.replace(activity.getString(R.string.smsPattern_fname), "");
        msg=msg.replace(activity.getString(R.string.smsPattern_name), "");
        ((EditText) findViewById(R.id.msg_text)).setText(msg);


        ((Button)findViewById(R.id.from_btn)).setOnClickListener(new View.OnClickListener() {
            // Opens DatePickerAct at the day of the current fromTime, and remembers in
            // pendingDateButtonId which bound the result is for.
            @Override
            public void onClick(View v) {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(fromTime);
                pendingDateButtonId=v.getId();
                Intent i=new Intent(getApplicationContext(), DatePickerAct.class);
                i.putExtra("svi", R.id.from_btn);
                i.putExtra("y", c.get(Calendar.YEAR));
                i.putExtra("m", c.get(Calendar.MONTH));
                i.putExtra("d", c.get(Calendar.DAY_OF_MONTH));
                // Both date buttons use the same request code, so only pendingDateButtonId tells
                // their results apart.
                startActivityForResult(i, activity.getApplicationContext().getResources().getInteger(R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID));
            }
        });
        // The saved bound is loaded after the listener is set but before any click can happen, so
        // the picker opens at that day.
        fromTime =RowSelectionUtils.loadTimestamp(activity.getApplicationContext(), true);
        Calendar c2=Calendar.getInstance();
        c2.setTimeInMillis(fromTime);
        ((Button)findViewById(R.id.from_btn)).setText(String.format(Locale.getDefault(),"%te %tb %tY", c2, c2, c2));

        ((Button)findViewById(R.id.to_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(toTime);
                // Sets pendingDateButtonId to the to-button id, so onActivityResult sets the end
                // of the range.
                pendingDateButtonId=v.getId();
                Intent i=new Intent(getApplicationContext(), DatePickerAct.class);
                i.putExtra("svi", R.id.to_btn);
                i.putExtra("y", c.get(Calendar.YEAR));
                i.putExtra("m", c.get(Calendar.MONTH));
                i.putExtra("d", c.get(Calendar.DAY_OF_MONTH));
                startActivityForResult(i, activity.getApplicationContext().getResources().getInteger(R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID));
            }
        });
        // Loaded with the flag false, matching the save of the to bound in onActivityResult.
        toTime = RowSelectionUtils.loadTimestamp(activity.getApplicationContext(), false);
        Calendar c3=Calendar.getInstance();
        c3.setTimeInMillis(toTime);
        ((Button)findViewById(R.id.to_btn)).setText(String.format(Locale.getDefault(),"%te %tb %tY", c3, c3, c3));

        ((Button)findViewById(R.id.to_mode_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chosen mode returns through modeCallback, which switches mode and rebuilds
                // the rows.
                MassMessageDialog.showMassMessageDialog(activity, activity.getString(R.string.app_options_label_text), modeCallback);
            }
        });

        ((TextView) findViewById(R.id.msgsnum_tv)).setText("0");
        // Shows a warning when the device cannot send SMS or selectedIds is empty. Otherwise it
        // sends and returns without a dialog if sendMessages reports 0; if it reports 1 (count 0
        // or blank text) a prompt is shown.
        findViewById(R.id.send_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog dialog=null;
                String label=null;
                DialogInterface.OnClickListener listener=null;
                if(!PhoneCallReceiver.isSmsCapable(activity)){
                    dialog = new AlertDialog.Builder(activity).create();
                    dialog.setTitle("!");
                    dialog.setMessage(activity.getString(R.string.text_noGsm_warn));
                    label=activity.getString(R.string.text_ok);
                    listener=new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            return;
                        }
                    };
                }
                else if(selectedIds==null || selectedIds.size()==0){
                    dialog = new AlertDialog.Builder(activity).create();
                    dialog.setMessage(activity.getString(R.string.text_setMsgAndTargets));
                    label=activity.getString(R.string.text_ok);
                    listener=new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            return;
                        }
                    };
                }
                else {
                    if(UsageConsent.isAnalyticsAllowed(activity)) {
                        // Logs the send only when the user has allowed analytics; any exception is
                        // swallowed, so a logging failure never stops the send.
                        try {
                            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "SMS-MM-ts-free");
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "SMS_mm_ts_free");
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "sms_mm_cnt");
                            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                        } catch (Exception ex){}
                    }

                    // Returns before the dialog code below when sent; otherwise a warning is set
                    // up for it, as in the other branches.
                    if(sendMessages()==0) return;
                    // In this branch listener stays null; the positive button then simply
                    // dismisses the dialog.
                    dialog = new AlertDialog.Builder(activity).create();
                    dialog.setMessage(activity.getString(R.string.text_setMsgAndTargets));
                    label=activity.getString(R.string.text_ok);
                }

                // Every branch that reaches here has created a dialog and label.
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, label, listener);
                dialog.show();
            }
        });

        ((ImageButton)findViewById(R.id.cancel_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns RESULT_CANCELED with an empty intent to whoever started this screen.
                setResult(RESULT_CANCELED, new Intent());
                finish();
            }
        });

        // Turns the broadcast's result code into 0 or 1 for sendAndWait. It runs on the main
        // thread, so a value arrives only after the send handler has returned.
        smsSentReceiver=new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                int result;
                switch (getResultCode())
                {
                    case Activity.RESULT_OK:
                        result=0;
                        break;
                    default:
                        result=1;
                        break;
                }
                sendResult=new Integer(result);
            }
        };

        // Paired with unregisterReceiver in onDestroy; only broadcasts with the action SMS_SENT
        // reach this receiver.
        registerReceiver(smsSentReceiver,
                new IntentFilter(actionSmsSent));

        //=============================== util params ========================================
        labelParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Labels fill their row; the top margin puts their text level with the checkbox next to
        // them.
        labelParams.setMargins(0, getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 0, 0);
        labelParams.gravity= Gravity.CENTER_VERTICAL;

        valueParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        valueParams.setMargins(0, getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 0, 0);
        valueParams.gravity= Gravity.CENTER_VERTICAL;

        // The checkbox rows and the text rows get the same height, edit_text_height times 1.07 cut
        // to an int (48 px gives 51), so the two columns stay level row by row.
        checkRowParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT
                , (int)(getResources().getDimensionPixelSize(R.dimen.edit_text_height)*1.07F));
        checkRowParams.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0);
        checkRowParams.gravity= Gravity.CENTER_VERTICAL;

        textRowParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT
                , (int)(getResources().getDimensionPixelSize(R.dimen.edit_text_height)*1.07F));
        textRowParams.setMargins(0, 0, 0, 0);
        textRowParams.gravity= Gravity.CENTER_VERTICAL;

        // One pixel wide, for the hidden spacer checkbox at the start of each label row.
        boxParams=new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.WRAP_CONTENT);
        boxParams.setMargins(0, 0, 0, 0);
        boxParams.gravity=Gravity.CENTER_VERTICAL;

        // Size of the servant colour box comes from dimensions; the top margin is 0.76 of the
        // button margin.
        colorBoxParams=new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.grpColorBox_w), getResources().getDimensionPixelSize(R.dimen.grpColorBox_h));
        colorBoxParams.setMargins(getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin)
                ,(int)(getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin)*0.76F)
                ,getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingV)*2
                ,0);
        colorBoxParams.gravity=Gravity.CENTER_VERTICAL;

        //=============================== select/de-select all ===================================
        ((CheckBox) activity.findViewById(R.id.all_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                // Sets every row checkbox to the new state with updatingChecks down, so the rows
                // do not recount each time. The flag is raised again only before the last row's
                // final change.
                if(!updatingChecks) return;

                updatingChecks=false;

                int sz=((LinearLayout) activity.findViewById(R.id.cb_rows_ll)).getChildCount();
                for(int pos1=0; pos1<sz; pos1++) {
                    final LinearLayout ll1 = (LinearLayout) ((LinearLayout) activity.findViewById(R.id.cb_rows_ll)).getChildAt(pos1);
                    for (int pos2 = 0; pos2 < ll1.getChildCount(); pos2++) {
                        // For the last row the box is first set to the opposite state while the
                        // flag is still down, then the flag is raised and the box is set to the
                        // target state, so it always changes and its listener recounts once over
                        // all rows. With three unchecked rows and the all-box checked, rows 0 and
                        // 1 turn on silently, row 2 turns on with the flag up, and the count
                        // covers all three.
                        if (ll1.getChildAt(pos2) instanceof RecipientCheckBox) {
                            //last row: re-enable updates so its change recounts recipients
                            if(pos1==sz-1) {
                                ((RecipientCheckBox)ll1.getChildAt(pos2)).setChecked(!checked);
                                updatingChecks=true;
                            }
                            ((RecipientCheckBox)ll1.getChildAt(pos2)).setChecked(checked);
                        }
                    }
                }
            }
        });


        // Servant mode is the starting view; fillCuGroupRows sets mode to it.
        fillCuGroupRows();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null only if onCreate failed before the helper was created.
        if(dbHelper !=null) dbHelper.close();
        // Balances the registerReceiver call in onCreate.
        unregisterReceiver(smsSentReceiver);
    }

    @Override
    protected void onStart() {
        // Only forwards to the superclass.
        super.onStart();
        return;
    }
}
