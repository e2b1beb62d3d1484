/*
 * Runs the main day screen of a reservations calendar. It keeps the selected date and the number
 * of days shown, hands them to HourSlotBuilder.buildSlots, and fills the cache_layout queue strip
 * with appointments whose state is APPOINTMENT_STATE_IN_CACHE. Popup dialogs route their buttons
 * back into onAppointmentMenuClick and onHourMenuClick. The static selectedView carries the
 * clicked slot or appointment from a popup to the code that acts on it, and pendingItemId carries
 * the single-or-series choice into the delete callbacks. Order matters across the lifecycle:
 * onStart rereads the settings and the stored view-day count before onResume rebuilds the queue
 * and slots, and the results of launched screens only update the selection fields that onResume
 * then uses. Many appointment edits are bracketed by ReminderService "RM" and "ST" dispatches and
 * followed by a WebCalSyncState timestamp.
 */
package gmin.app.reservations.servant.free;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import gmin.app.lib.modcsappcommon.ContactList;
import gmin.app.lib.modcsappcommon.StyledDialog;
import gmin.app.lib.modcsappcommon.UsageConsent;
import gmin.app.reservations.tiles.free.map.MapItemLocationAct;
import gmin.app.reservations.tiles.free.map.MapMainOSMAct;
import gmin.app.reservations.ts.free.ntbcp.NetDrvUpdtChkService;
import gmin.app.reservations.ts.free.rmd.AlarmAudioService;
import gmin.app.reservations.ts.free.rmd.ReminderService;
import gmin.app.reservations.ts.free.rpt.SelRsvItems4rptDlg;
import gmin.app.reservations.ts.free.shape.AppointmentButton;
import gmin.app.reservations.ts.free.shape.SelectableCompatView;
import gmin.app.reservations.ts.free.tdl.ThemedDialogHelper;
import gmin.app.reservations.ts.free.tdl.ToDoTasksActivity;
import gmin.app.reservations.ts.free.widget.WidgetService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class CsAppMl23Activity extends Activity {

    /**
     * onCreate builds this ad task only when no purchase is required, and onResume may build one
     * without a view. onPause and onResume disable and enable it, and onKeyDown asks it whether
     * Back should show an interstitial instead of finishing.
     */
    AdLoaderTask adTask;
    private AdView adView;
    /**
     * While this stays false, the circular progress overlay is made visible before a map screen
     * starts. onActivityResult hides the overlay again for every result.
     */
    private boolean progressHidden=false;
    /**
     * Holds the theme index recorded in onCreate. onStart and the settings result compare it with
     * the current index and restart the activity when they differ. Because it is static, every
     * instance of this class shares one value.
     */
    private static int cfgVersion;
    /**
     * Static hand-off between a click and the code that acts on it. The popups and showHourPopup
     * store the clicked view here, and the menu handlers, moveToCache, removeCacheItem and
     * putFromCache read it back, casting it to AppointmentButton or SelectableCompatView depending
     * on the path.
     */
    static View selectedView;
    /**
     * The map launches use mapItemRequest and mapRequest. The move-all and copy-all launches, and
     * their branch in onActivityResult, use the literals 12927 and 12928, which equal
     * moveAllRequest and copyAllRequest. Changing only these two fields therefore changes nothing.
     */
    private final int mapItemRequest=12934;
    private final int mapRequest=13092;
    private final int moveAllRequest=12927;
    private final int copyAllRequest=12928;
    /**
     * Created in onCreate and closed in onDestroy, right after old appointments are purged through
     * it. showDayLabelMenu and the move/copy result branch return early when it is null.
     */
    private ReservationDb dbHelper;
    private SettingsStore appConfig;
    Activity hostActivity=this;
    /**
     * Built lazily by the first showFooterFor call and restarted for each later appointment. It is
     * stopped whenever the footer is hidden, and on pause and destroy.
     */
    ReservationTimer durationPanel;
    /**
     * Holds the to_time extra of the last search or month-view result, and stays empty when that
     * result carried none.
     */
    String pendingTime ="";

    /**
     * Snapshot of the config table from SettingsStore.readConfigValues, reread in onCreate, in
     * every onStart and after saveViewDays. loadCacheQueue takes the label mode from it,
     * onDateArrowClick the shown-days string, loadViewDays the view-day count, and clearCollisions
     * receives it whole.
     */
    ContentValues settingsValues=null;
    /**
     * Starts at -1 so that onCreate can tell whether the launch intent supplied a date. The month
     * is zero-based like java.util.Calendar.MONTH, because every value assigned here comes from
     * Calendar.get or from extras filled the same way.
     */
    int selectedYear = -1;
    int selectedMonth = -1;
    int selectedDay = -1;
    float viewScale = 1f;
    /**
     * Set to -1 here, to 1 in onCreate, then to the stored value by loadViewDays in onStart.
     * onDateArrowClick moves one enabled weekday when it is below 7 and jumps by the whole count
     * otherwise.
     */
    int viewDaysCount = -1;
    private Activity activityRef=this;
    Intent launchIntent=null;
    /**
     * Created on the thread that constructs the activity. It is passed to buildSlots, the duration
     * timer and the ad task, and it also runs the delayed finish in onRequestPermissionsResult.
     */
    Handler uiHandler=new Handler();
    /**
     * Receives the pressed button id in arg1 from the search dialog opened by optionsMenuCallback.
     * Name and text search open the same screen, and the text search is flagged with the "md"
     * extra. Their results come back to onActivityResult, where the branch for these request codes
     * reads to_year, to_month and to_day.
     */
    final Handler.Callback searchOptionsCallback =new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.arg1) {
                case R.id.searchbyname_btn: startActivityForResult(new Intent(activityRef, SearchReservationActivity.class),
                        getResources().getInteger(R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID));
                    break;
                case R.id.searchbygroup_btn: startActivityForResult(new Intent(activityRef, SearchServiceReservationActivity.class),
                        getResources().getInteger(R.integer.SEARCH_GROUP_RESERVATIONS_ACT_ID));
                    break;
                case R.id.searchbytext_btn:
                    Intent outIntent=new Intent(activityRef, SearchReservationActivity.class);
                    outIntent.putExtra("md", SearchReservationActivity.modeText);
                    startActivityForResult(outIntent,
                            getResources().getInteger(R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID));
                    break;
                default:
            }
            return true;
        }
    };

    /**
     * Dispatches on the option id that OptionsMenuDialog puts in arg1. That dialog opens from the
     * top menu button and from onCreateOptionsMenu. An unknown id does nothing and still returns
     * true.
     */
    final Handler.Callback optionsMenuCallback =new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.arg1) {
                case R.id.app_opt_customers:startActivityForResult(new Intent(activityRef, CustomersActivity.class),
                        getResources().getInteger(R.integer.APP_CUSTOMERS_ACTIVITY_ID));
                    break;
                case R.id.app_opt_settings:startActivityForResult(new Intent(activityRef, AppConfigActivity.class),
                        getResources().getInteger(R.integer.APP_CONFIG_ACTIVITY_ID));
                    break;
                case R.id.app_opt_search:
                    // The cancel button id is included in the list, so pressing it delivers a
                    // message that matches no case in searchOptionsCallback.
                    ThemedDialogHelper.showDialog(activityRef, searchOptionsCallback, R.layout.app_opt_search_sel_dlg, new int[]{ R.id.searchbyname_btn,  R.id.searchbygroup_btn, R.id.searchbytext_btn, R.id.dlg_cancel_btn}, activityRef.getString(R.string.text_search), 17);
                    break;
                case R.id.app_opt_mapView:
                    // The overlay shown here stays up until onActivityResult hides it when the map
                    // screen returns.
                    if(!progressHidden) findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);

                    Intent iMap=new Intent(activityRef, MapMainOSMAct.class);
                    iMap.putExtra("y",selectedYear);
                    iMap.putExtra("m",selectedMonth);
                    iMap.putExtra("d",selectedDay);
                    startActivityForResult(iMap, mapRequest);
                    break;
                case R.id.app_opt_monthView:
                    SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    float savedScale = prefs.getFloat(getString(R.string.shPref_scaleDivider), 1f); // default 1f

                    int newScale;
                    int currentViewDaysCount=CalendarDayBuilder.getViewDays(activityRef, appConfig);
                    // Cycles the span 7 → 14 → 31 → 7 and stores the matching scale divider 1, 1.5
                    // or 2. For example, a 14-day view becomes 31 days with divider 2f. Any other
                    // stored count matches no branch, so saveViewDays is skipped and the divider
                    // read above is written back unchanged.
                    if(currentViewDaysCount == 7) {
                        newScale=14;
                        saveViewDays(newScale);
                        savedScale = 1.5f;
                    } else if(currentViewDaysCount == 14) {
                        newScale=31;
                        saveViewDays(newScale);
                        savedScale = 2f;
                    } else if(currentViewDaysCount == 31) {
                        newScale=7;
                        saveViewDays(newScale);
                        savedScale = 1f;
                    }

                    // Zapisz zawsze
                    editor.putFloat(getString(R.string.shPref_scaleDivider), savedScale);
                    // commit writes synchronously, so the new divider is stored before buildSlots
                    // below reads any preferences.
                    editor.commit();

                    // viewDaysCount here is the count that saveViewDays has just assigned, or the
                    // previous one when no branch matched.
                    HourSlotBuilder.buildSlots(activityRef, dbHelper, appConfig,
                            uiHandler, selectedYear, selectedMonth, selectedDay, viewDaysCount);

                    break;
                case R.id.app_opt_save2file:
                    Intent iRpt=new Intent(activityRef, SelRsvItems4rptDlg.class);
                    iRpt.setAction(Intent.ACTION_PICK);
                    iRpt.putExtra("y", selectedYear);
                    iRpt.putExtra("m", selectedMonth);
                    iRpt.putExtra("d", selectedDay);
                    iRpt.putExtra("vd",viewDaysCount);
                    // Passes the visible range to the report picker as the selected date plus
                    // "vd", the number of days shown.
                    startActivityForResult(iRpt, 17482);
                    break;
                case R.id.app_opt_tasks:startActivity(new Intent(activityRef, ToDoTasksActivity.class));
                    break;
                case R.id.app_opt_grpmsg:
                    Intent outIntent=new Intent(activityRef, MassMessageActivity2.class);
                    outIntent.setAction(Intent.ACTION_PICK);
                    startActivity(outIntent);
                    break;
                default:

            }
            return true;
        }
    };

    /**
     * Clears all five footer texts and hides the footer, bringing back the round add button.
     * Unlike hideFooter, it leaves the texts empty instead of writing placeholders, and it does
     * not stop the duration timer.
     */
    final Runnable hideFooterTask=new Runnable() {
        @Override
        public void run() {
            ((TextView)findViewById(R.id.fotter_hour_tv)).setText("");
            ((TextView)findViewById(R.id.fotter_dur_tv)).setText("");
            ((TextView)findViewById(R.id.fotter_cu_name)).setText("");
            ((TextView)findViewById(R.id.fotter_text)).setText("");
            ((TextView)findViewById(R.id.fotter_text2)).setText("");
            findViewById(R.id.listview_footerA).setVisibility(View.GONE);
            findViewById(R.id.main_add_round_btn).setVisibility(View.VISIBLE);
        }
    };

    /**
     * Looks up one servant row by _ID and copies its _ID and constant-id column. It returns empty
     * ContentValues when no row matches. showFooterFor uses the constant id to choose the footer
     * icon.
     */
    private ContentValues loadServantValues(long servantId){
        ContentValues servantVals = new ContentValues();
        final String tc_servant =getApplicationContext().getResources().getString(R.string.db_tbl_servant);
        String[] servantColumns={BaseColumns._ID, getApplicationContext().getResources().getString(R.string.tc_servant_const_id)};
        String servantWhereClause =BaseColumns._ID + " = ?";
        String[] whereArgs={""+servantId};
        Cursor servantCursor = dbHelper.getReadableDatabase().query(tc_servant, servantColumns, servantWhereClause, whereArgs, null, null, null, null);
        if (servantCursor.moveToFirst()) {
            servantVals.put(BaseColumns._ID, servantCursor.getInt(servantCursor.getColumnIndex(BaseColumns._ID)));
            servantVals.put(getApplicationContext().getResources().getString(R.string.tc_servant_const_id),
                    servantCursor.getString(servantCursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_servant_const_id))));
        }
        // The cursor is closed on both paths before the values are returned.
        if(null!=servantCursor) servantCursor.close();
        return servantVals;
    }

    /**
     * Only updates the existing config row. The update changes zero rows unless loadViewDays has
     * already inserted it, which happens in onStart. settingsValues is reread afterwards so that
     * later reads of the view-day key see the new count.
     */
    private void saveViewDays(int viewDaysCount) {
        this.viewDaysCount = viewDaysCount;
        final String tc =getResources().getString(R.string.db_tbl_config);
        ContentValues settingsValues = new ContentValues();
        settingsValues.clear();
        // Buduj odpowiednie pole
        settingsValues.put(getResources().getString(R.string.tc_cfg_param_name), getResources().getString(R.string.app_cfg_param_view_days));
        settingsValues.put(getResources().getString(R.string.tc_cfg_param_value), ""+this.viewDaysCount);
        String where = getResources().getString(R.string.tc_cfg_param_name) + " = ?";
        String[] whereArgs = {getResources().getString(R.string.app_cfg_param_view_days)};
        dbHelper.getWritableDatabase().update(tc, settingsValues, where, whereArgs);
        this.settingsValues = SettingsStore.readConfigValues(getApplicationContext());
    }

    /**
     * Reads the appointment id from selectedView, which must be an AppointmentButton. buttonId
     * travels as the "mode" extra: -1 from the menus, or single_only_btn or whole_seq_btn from
     * showRepeatDialog through handleMenuItem. When the editor returns, onResume rebuilds the
     * queue and the slots.
     */
    private void openAddAppointment(int menuId, int buttonId) {
        Intent i = new Intent(activityRef, AddAppointmentActivity.class);
        i.putExtra("appointment_db_id", new Long(((AppointmentButton) selectedView).getAppointmentId()));
        i.putExtra("mode", new Integer(buttonId));
        startActivityForResult(i, getResources().getInteger(R.integer.ADD_APPOINTMENT_ACTIVITY_ID));
    }

    /**
     * Carries out the chosen action of the day-label menu for the given date. Move and copy only
     * launch a date picker here; the actual move or copy runs in onActivityResult when the picker
     * returns a target date.
     */
    private void handleAllButton(int buttonId, int selYear, int selMonth, int selDay) {
        Intent outIntent=null;
        int action=0;
        // Both pickers receive the source date and the pressed button id as "svi". They are
        // launched under 12927 or 12928, which selects moveAppointmentsToDate or
        // copyAppointmentsToDate in onActivityResult.
        if(buttonId== R.id.move_all_btn){
            action=12927;
            outIntent=new Intent(activityRef, DatePickerAct.class);
            outIntent.putExtra("svi",R.id.move_all_btn);
            outIntent.putExtra("y",selYear);outIntent.putExtra("m",selMonth);outIntent.putExtra("d",selDay);
            startActivityForResult(outIntent,action);
        }else if(buttonId== R.id.copy_all_btn){
            action=12928;
            outIntent=new Intent(activityRef, DatePickerAct.class);
            outIntent.putExtra("svi",R.id.copy_all_btn);
            outIntent.putExtra("y",selYear);outIntent.putExtra("m",selMonth);outIntent.putExtra("d",selDay);
            startActivityForResult(outIntent,action);
        }else if(buttonId== R.id.email_all_btn){
            // The e-mail button returns without doing anything.
            return;
        }else if(buttonId== R.id.sms_all_btn){
            ContactList batchReq;
            // When getContactsOfDay returns null, nothing is sent and no dialog opens.
            if(null==(batchReq= AppointmentDao.getContactsOfDay(hostActivity,dbHelper,selYear,selMonth,selDay))) return;
            sendSmsToAll(batchReq, selYear, selMonth, selDay);
        }else if(buttonId== R.id.delete_all_btn){
            // The date is copied into final locals so the confirm callback below can read it after
            // this method has returned.
            final int selY=selYear;final int selM= selMonth;final int selD=selDay;
            ConfirmDeleteDialog.showConfirmDialog((Button) findViewById(R.id.date_buttonH), "?", new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    switch (msg.arg1){
                        // Only the OK button deletes. Any other button falls out of the switch,
                        // and the callback returns false.
                        case R.id.ok_btn:
                            ReminderService.dispatchAction(getApplicationContext(), "RM","");
                            // The day delete sits between the "RM" and "ST" dispatches and is
                            // followed by the sync timestamp, the same pattern removeCacheItem and
                            // moveToCache use.
                            AppointmentDao.deleteOkAppointmentsOfDay(getApplicationContext(),dbHelper,selY,selM,selD);
                            ReminderService.dispatchAction(getApplicationContext(), "ST", "");
                            new WebCalSyncState().setLastDataUpdate(hostActivity, System.currentTimeMillis(), 2);
                            HourSlotBuilder.buildSlots(activityRef, dbHelper, appConfig, uiHandler, selectedYear, selectedMonth, selectedDay, viewDaysCount);
                            break;
                    }
                    return false;
                }
            }, false);
            return;
         }
    }

    /**
     * Deletes a single row by _ID unless buttonId is whole_seq_btn. In that case it reads the
     * row's seq id and deletes every row sharing it. For example, appointment 40 with seq id 7
     * removes all rows whose seq id is 7.
     */
    private void deleteAppointment(long appointmentId, int buttonId) {
        final String tbl_app =getResources().getString(R.string.db_tbl_appointment);
        ContentValues cv = new ContentValues();
        String where = BaseColumns._ID + " = ?";
        String[] whereArgs = {"" + appointmentId};

        if (buttonId == R.id.whole_seq_btn) {
            cv = AppointmentDao.getAppointmentValues(appointmentId, (Context) activityRef, dbHelper);
            long seqId = cv.getAsLong(getResources().getString(R.string.tc_appointment_seq_id));
            where = getResources().getString(R.string.tc_appointment_seq_id) + " = ?";
            whereArgs = new String[]{"" + seqId};
        }
        dbHelper.getWritableDatabase().delete(tbl_app, where, whereArgs);
    }

    /**
     * Called by both buttons of the repeat dialog, so view.getId() is single_only_btn or
     * whole_seq_btn. Move-to-cache receives that id as itemId, the delete paths park it in
     * pendingItemId for the confirm callbacks, and edit passes it to openAddAppointment as the
     * mode.
     */
    private void handleMenuItem(View view, int itemId) {
        switch (itemId) {
            case R.id.hour_item_menu_move2cache:
                moveToCache( itemId, view.getId());
                break;
            case R.id.hour_item_menu_delete:
                pendingItemId=view.getId();
                ConfirmDeleteDialog.showConfirmDialog((Button) findViewById(R.id.date_buttonH), "?", hourDeleteCallback, false);
                break;
            case R.id.hour_item_menu_edit:
                openAddAppointment(itemId, view.getId());
                break;
            case R.id.cache_item_menu_delete:
                pendingItemId=view.getId();
                ConfirmDeleteDialog.showConfirmDialog((Button) findViewById(R.id.date_buttonH), "?", cacheDeleteCallback, false);
                break;
            case R.id.cache_item_menu_edit:
                openAddAppointment(itemId, view.getId());
                break;
            default:
        }
    }

    /**
     * Opens an editable SMS dialog for all contacts of one day and, on send, hands the whole batch
     * to an external SMS service. It stops at once with an explanatory dialog when that service is
     * not installed.
     */
    private void sendSmsToAll(final ContactList callContentValues, int selYear, int selMonth, int selDay) {
        if(!ReminderService.isSmsServiceInstalled(hostActivity)) {ReminderService.showSmsLibRequiredDialog(hostActivity);return;}
        java.util.Calendar sendDate= Calendar.getInstance();
        // Sets the chosen day at 00:00:01. The value is only used to format the date in the title
        // and the default text.
        sendDate.set(selYear, selMonth, selDay, 0, 0, 1);
        String textContent=getString(R.string.text_AllAppontmentsOnDate)+" "+DateTimeFormats.formatFullDate(hostActivity,sendDate)+" ... \n"+
                SettingsStore.getConfigValue(hostActivity, getString(R.string.app_cfg_param_sms_sign));
        SmsDialogs.showSmsDialog(hostActivity,
                getString(R.string.text_sms2all)+":  "+DateTimeFormats.formatFullDate(hostActivity, sendDate),textContent,
                new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        // Ignores any message whose obj is not the edited text String, so only a
                        // send that carries text does anything.
                        if(null==msg.obj||!(msg.obj instanceof String)) return false;
                        switch(msg.arg1){
                            case R.id.send_msg_btn:
                                String textContent=(String)msg.obj;
                                // Overwrites every per-contact entry with the single edited text,
                                // so each recipient gets the same message.
                                for (int i = 0; i < callContentValues.getTexts().size(); i++) callContentValues.getTexts().set(i, textContent);
                                FirebaseAnalytics mFirebaseAnalytics=null;
                                // Analytics is logged only with usage consent. Any exception is
                                // swallowed so that sending still goes ahead.
                                if(UsageConsent.isAnalyticsAllowed(hostActivity)){
                                    try{
                                        mFirebaseAnalytics = FirebaseAnalytics.getInstance(hostActivity);
                                        Bundle bundle1 = new Bundle();
                                        bundle1.putString(FirebaseAnalytics.Param.ITEM_ID, "SMS-C-hr2-free");
                                        bundle1.putString(FirebaseAnalytics.Param.ITEM_NAME, "SMS_c_hr2_free");
                                        bundle1.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "sms_c_cnt");
                                        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle1);
                                    }catch(Exception ignored){}
                                }

                                // Builds an explicit intent for a service in another package. It
                                // carries the app name and three parallel lists: names, numbers
                                // and texts.
                                Intent intent = new Intent();
                                intent.setClassName("gmin.app.libsms", "gmin.app.libsms.CsLibSmsSrvc");
                                intent.putExtra("an", hostActivity.getString(R.string.app_name));
                                intent.putExtra("cn", callContentValues.getNames());
                                intent.putExtra("tn", callContentValues.getNumbers());
                                intent.putExtra("ts", callContentValues.getTexts());
                                intent.setAction("RUN");
                                // From Android O on, a service started this way must be started as
                                // a foreground service, so ContextCompat.startForegroundService is
                                // used there.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) hostActivity.startService(intent);
                                else ContextCompat.startForegroundService(hostActivity, intent);
                            default:
                        }
                        return false;
                    }
                });
    }

    /**
     * Deletes every appointment row at exactly this date, hour and minute, whatever its servant or
     * state. The where clause spells the column names literally instead of using the resource
     * names read above. The method returns true in every case.
     */
    private boolean deleteAppointmentsAt(int selYear, int selMonth, int selDay, int hourNumber, int minuteNumber) {
        String tc_app_year = getResources().getString(R.string.tc_appointment_year);
        String tc_app_month = getResources().getString(R.string.tc_appointment_month);
        String tc_app_day = getResources().getString(R.string.tc_appointment_day);
        String tc_app_hour = getResources().getString(R.string.tc_appointment_hour);
        String tc_app_minute = getResources().getString(R.string.tc_appointment_minute);
        String[] appWhereArgs = {"" + selYear, "" + selMonth, "" + selDay, "" + hourNumber, "" + minuteNumber};
        String tc_app = getResources().getString(R.string.db_tbl_appointment);
        dbHelper.getWritableDatabase().delete(tc_app, "appointment_year == ? AND appointment_month == ? AND appointment_day == ? AND appointment_hour == ? AND appointment_minute == ?", appWhereArgs);
        return true;
    }

    /**
     * Returns true when it has opened the single-or-series dialog, which tells the caller to stop.
     * It returns false when selectedView is not an AppointmentButton or its row's repeat mode
     * equals DONT_REPEAT_CONST_ID, and the caller then acts on the single entry itself.
     */
    private boolean showRepeatDialog(final int itemId, String appoinmentText) {
        // Obsłuż dialog powtarzalne / pojedyncze wystąpienie
        boolean showRepeatDialog = false;
        if (CsAppMl23Activity.selectedView instanceof AppointmentButton) {
            ContentValues appVals = AppointmentDao.getAppointmentValues((((AppointmentButton) CsAppMl23Activity.selectedView).getAppointmentId()), (Context) activityRef, dbHelper);
            int repeatMode = appVals.getAsInteger(getResources().getString(R.string.tc_appointment_repeat_mode));
            int DONT_REPEAT_CODE = getResources().getInteger(R.integer.DONT_REPEAT_CONST_ID);
            showRepeatDialog = (repeatMode != DONT_REPEAT_CODE);
        }
        // Jeśli powtarzalne -> dialog 'tylko to' / 'całą serię'
        if (showRepeatDialog) {
            final StyledDialog smsDialog = new StyledDialog(this, R.style.custom_dialog_style);
            smsDialog.setContentView(R.layout.single_or_all_sub_dialog);
            smsDialog.setTitle(appoinmentText);
            DateTimeFormats.applyTitleStyle(smsDialog);
            smsDialog.setCancelable(true);
            ((Button) smsDialog.findViewById(R.id.single_only_btn)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    handleMenuItem(v, itemId);
                    smsDialog.dismiss();
                }
            });

            ((Button) smsDialog.findViewById(R.id.whole_seq_btn)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    handleMenuItem(v, itemId);
                    smsDialog.dismiss();
                }
            });
            smsDialog.show();
        }
        return showRepeatDialog;
    }

    /**
     * Rebuilds the queue strip from the database and always returns true. Each queued row becomes
     * an AppointmentButton whose click selects it for putFromCache and whose long click opens the
     * cache popup.
     */
    private boolean loadCacheQueue(Activity activityContext) {
        final LinearLayout cacheLayout = (LinearLayout) activityContext.findViewById(R.id.cache_layout);
        // Existing children are removed first, so repeated calls from onResume, moveToCache and
        // putFromCache do not duplicate entries.
        cacheLayout.removeAllViews();
        // Skonstruuj poszczególne elementy kolejki rezerwacji (wpisy ze statusem "W kolejce")
        String tc_app = activityContext.getString(R.string.db_tbl_appointment);
        String[] columns = {BaseColumns._ID, activityContext.getString(R.string.tc_appointment_duration),
                activityContext.getString(R.string.tc_appointment_servant_id), activityContext.getString(R.string.tc_appointment_user_id),
                activityContext.getString(R.string.tc_appointment_state), activityContext.getString(R.string.tc_appointment_title),
                activityContext.getString(R.string.tc_rsv_persons_list)};
        String selection = "appointment_state = ?";
        String[] selectionArgs = {"" + activityContext.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE)};
        String orderBy = null;
        Cursor c = dbHelper.getReadableDatabase().query(tc_app, columns, selection, selectionArgs, null, null, orderBy, null);
        // Maps servant ids to icon resources; the background of each button is looked up here by
        // its servant id.
        HashMap<Long, Integer> servants = ServantDb.mapIdToIconRes(activityContext, dbHelper);
        if (null != c && c.moveToFirst()) {
            do {
                int appointmentId = c.getInt(c.getColumnIndex(BaseColumns._ID));
                int duration = c.getInt(c.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_appointment_duration)));
                long userId = c.getLong(c.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_appointment_user_id)));
                long servantId = c.getLong(c.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_appointment_servant_id)));
                AppointmentButton btn = new AppointmentButton(getApplicationContext(), appointmentId, servantId);
                btn.setDuration(duration);
                btn.setBackgroundResource(servants.get(servantId));
                btn.setPadding(activityContext.getResources().getDimensionPixelSize(R.dimen.calView_hour_btn_paddingLeft) * 3, 1, activityContext.getResources().getDimensionPixelSize(R.dimen.calView_hour_btn_paddingLeft) * 3, 1);
                btn.setTextAppearance(this, R.style.cache_queue_item_style);
                // The description carries the cursor position, e.g. the first queued row gets
                // "cacheApptBtn0".
                btn.setContentDescription("cacheApptBtn" + c.getPosition());
                btn.setMaxLines(1);
                btn.setSingleLine();
                btn.setGravity(Gravity.CENTER);
                btn.setEllipsize(TextUtils.TruncateAt.END);
                // A click resets every queue button to the queue style and paints the clicked one
                // 0xFFFFFF00. putFromCache finds the chosen queue entry by exactly this text
                // colour, so the two values must stay the same. The click also fills the footer in
                // the yellow queue variant.
                btn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        for (int i=0;i<cacheLayout.getChildCount();i++)
                            ((AppointmentButton)cacheLayout.getChildAt(i)).setTextAppearance(getApplicationContext(), R.style.cache_queue_item_style);
                        ((AppointmentButton)v).setTextColor(0xFFFFFF00);
                        showFooterFor(v, true);
                    }
                });

                // The long click returns true so that no regular click follows it.
                btn.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        showAppointmentCacheSimpleMenuPopup(v);
                        return true;
                    }
                });
                //   Pobierz nazwisko z usera
                ArrayList<Long> personsList = AppointmentDao.parseIdList(c.getString(c.getColumnIndex(getResources().getString(R.string.tc_rsv_persons_list))));
                String personText = "";
                if (personsList.size() > 0) {
                    for (Long pId : personsList) {
                        ContentValues personVals = UserRepository.loadUserBrief(pId, activityContext, dbHelper);
                        if (null == personVals) continue;
                        if (personText.length() > 0) personText += ", ";
                        if (personVals.getAsString(activityContext.getString(R.string.tc_user_surname)).length() > 0) {
                            personText += personVals.getAsString(activityContext.getString(R.string.tc_user_surname));
                            if (personVals.getAsString(activityContext.getString(R.string.tc_user_name)).length() > 0)
                                personText += " ";
                        }
                        if (personVals.getAsString(activityContext.getString(R.string.tc_user_name)).length() > 0)
                            personText += personVals.getAsString(activityContext.getString(R.string.tc_user_name));
                    }
                }
                // Branch na tryb etykietki
                ContentValues servantVals = ServantQueries.getServantValues(getApplicationContext(), servantId);
                // The servant fallback label is the surname immediately followed by the name.
                String servantText = servantVals.getAsString(getResources().getString(R.string.tc_servant_surname)) + servantVals.getAsString(getResources().getString(R.string.tc_servant_name));
                String labelText = personText;
                // In title mode the row title wins, then the persons, then the servant. In name
                // mode the persons are used unless they are empty. Any other mode always uses the
                // servant. For example, name mode with no persons shows the servant text.
                int optLabelMode = settingsValues.getAsInteger(getResources().getString(R.string.app_cfg_param_use_as_label));
                if (optLabelMode == getResources().getInteger(R.integer.OPT_LABEL_USE_TITLE)) {
                    String titleText = c.getString(c.getColumnIndex(getResources().getString(R.string.tc_appointment_title)));
                    if (titleText.length() != 0) labelText = titleText;
                    if (labelText.length() == 0) labelText = servantText;
                } else if (optLabelMode != getResources().getInteger(R.integer.OPT_LABEL_USE_NAME) || labelText.length() == 0) {
                    labelText = servantText;
                }
                if (labelText == null) labelText = "";
                // Labels longer than 20 characters are cut. A 25-character label becomes its first
                // 18 characters plus "..", exactly 20.
                if (labelText.length() > 20) labelText = labelText.substring(0, 18) + "..";
                btn.setText(labelText);
                // Add the button to the queue layout
                LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams((int) (hostActivity.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minWidth) * .6f), getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight));
                btnParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.calView_reserv_btn_marginLeft);
                btnParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.calView_reserv_btn_marginLeft);
                cacheLayout.addView(btn, btnParams);
            } while (c.moveToNext());
        }
        if (null != c) c.close();
        return true;
    }

    /**
     * Deletes the appointment in selectedView after a confirmed delete. Only the cache-menu delete
     * removes the button from the queue strip right away; the hour-slot path relies on the
     * buildSlots call below. itemId reaches deleteAppointment, so whole_seq_btn deletes the whole
     * series.
     */
    private void removeCacheItem(int menuId, int itemId) {
        AppointmentButton btnSource;
        if (CsAppMl23Activity.selectedView instanceof AppointmentButton) {
            btnSource = (AppointmentButton) CsAppMl23Activity.selectedView;
            // Delete
            if (menuId == R.id.cache_item_menu_delete) {
                LinearLayout linearLayout = (LinearLayout) findViewById(R.id.cache_layout);
                linearLayout.removeView(btnSource);
            }
            ReminderService.dispatchAction(getApplicationContext(), "RM", "");
            deleteAppointment(btnSource.getAppointmentId(), itemId);
            HourSlotBuilder.buildSlots(activityRef, dbHelper, appConfig, uiHandler, selectedYear, selectedMonth, selectedDay, viewDaysCount);
            ReminderService.dispatchAction(getApplicationContext(), "ST", "");
            new WebCalSyncState().setLastDataUpdate(hostActivity, System.currentTimeMillis(), 2);
        }
    }

    private void moveToCache( int menuId, int itemId) {
        // Any Button passes this check, yet the code below casts selectedView to
        // AppointmentButton.
        if(!(CsAppMl23Activity.selectedView instanceof Button)) return;
        // Ustaw status na "W kolejce"
        ReminderService.dispatchAction(getApplicationContext(), "RM", "");
        // Direct moves (itemId -1) and single_only_btn put only this row in the queue. The -1
        // arguments are passed for date and time.
        if (itemId != R.id.whole_seq_btn) {
            WorkingHours.updateAppointment(getApplicationContext(), dbHelper,
                    ((AppointmentButton) CsAppMl23Activity.selectedView).getAppointmentId(), getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE), -1, -1, -1, -1, -1);
            // Jeśli single only -> zapisz odpowiednie pole, w przeciwnym razie -> utwórz wpis dla całej serii i usuń tę pozycję
            if (itemId == R.id.single_only_btn) {
                // The individual flag set here is what makes putFromCache later treat this row as
                // a single entry rather than a series member.
                WorkingHours.setIndividualInSeq(getApplicationContext(), dbHelper, ((AppointmentButton) CsAppMl23Activity.selectedView).getAppointmentId(), 1);
            }
        } else {
            // For the whole series, findNextAppointment picks one remaining occurrence. Every
            // other row with the same seq id is then deleted, the survivor's individual flag is
            // cleared, and the survivor is put in the queue, so the series becomes one queued row
            // that still carries its seq id.
            ContentValues source = AppointmentDao.getAppointmentValues(((AppointmentButton) CsAppMl23Activity.selectedView).getAppointmentId(), (Context) activityRef, dbHelper);
            ContentValues newAppt = WorkingHours.findNextAppointment(getApplicationContext(), dbHelper, source.getAsLong(getResources().getString(R.string.tc_appointment_seq_id)), true);
            // Delete the other entries of the series
            String tc_appointment = getResources().getString(R.string.db_tbl_appointment);
            String whereParam = BaseColumns._ID + " <> ? AND " + getResources().getString(R.string.tc_appointment_seq_id) + " = ?";
            String[] whereParamValList = {"" + newAppt.getAsLong(BaseColumns._ID),
                    "" + newAppt.getAsLong(getResources().getString(R.string.tc_appointment_seq_id))};
            dbHelper.getWritableDatabase().delete(tc_appointment, whereParam, whereParamValList);
            // Clear the individual flag on the new entry
            ContentValues cv = new ContentValues();
            String apptSel = BaseColumns._ID + " = ?";
            String[] selArgs = {"" + newAppt.getAsLong(BaseColumns._ID)};
            cv.put(getResources().getString(R.string.tc_appointment_individual_in_seq), 0); // W tym wypadku aktualizowana jest cała seria
            dbHelper.getWritableDatabase().update(tc_appointment, cv, apptSel, selArgs);
            WorkingHours.updateAppointment(getApplicationContext(), dbHelper, newAppt.getAsLong(BaseColumns._ID),
                    getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE), -1, -1, -1, -1, -1);
        }
        // The queue and slots are rebuilt before "ST" is dispatched and the sync time is stamped.
        loadCacheQueue(activityRef);
        HourSlotBuilder.buildSlots(activityRef, dbHelper, appConfig, uiHandler, selectedYear, selectedMonth, selectedDay, viewDaysCount);
        ReminderService.dispatchAction(getApplicationContext(), "ST", "" );
        new WebCalSyncState().setLastDataUpdate(hostActivity, System.currentTimeMillis(), 2);
    }

    /**
     * Maps the keep-days setting to a count, e.g. "WEEK" → 7 and "ALWAYS" → -1. Any other text,
     * including an empty one, gives 0. onDestroy passes the result to deleteOldAppointments.
     */
    private int getKeepDays(){
        String daysStr= SettingsStore.getConfigValue(hostActivity, getString(R.string.app_cfg_param_keep_days));
        if(daysStr.equals("DAY")) return 1;
        else if(daysStr.equals("WEEK")) return 7;
        else if(daysStr.equals("MONTH")) return 31;
        else if(daysStr.equals("YEAR")) return 365;
        else if(daysStr.equals("ALWAYS")) return -1;
        else return 0;
    }

    /**
     * Places one queued appointment into the highlighted hour slot of the selected day. It returns
     * without writing when the queue is empty, no slot is highlighted, or a collision check fails.
     */
    private void putFromCache() {
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.cache_layout);
        if (linearLayout.getChildCount() == 0) return;
        // Find the highlighted queue item, the first one if none is highlighted
        int idx = 0;
        // Takes the queue entry painted 0xFFFFff00 by its click listener. When none is painted,
        // the loop runs to the end and the first entry is used.
        for (idx = 0; idx < linearLayout.getChildCount(); idx++) {
            if (((AppointmentButton) linearLayout.getChildAt(idx)).getTextColors().getDefaultColor() == 0xFFFFff00) break;
        }
        if (idx >= linearLayout.getChildCount()) idx = 0;
        long appointmentId = ((AppointmentButton) linearLayout.getChildAt(idx)).getAppointmentId();
        ContentValues cacheAppVals = AppointmentDao.getAppointmentValues(appointmentId, (Context) activityRef, dbHelper);
        // Pobierz selected year, month, day
        java.util.Calendar selDateVal = CalendarDayBuilder.getSelectedDay(activityRef);
        int selYear = selDateVal.get(Calendar.YEAR);
        int selMonth = selDateVal.get(Calendar.MONTH);
        int selDay = selDateVal.get(Calendar.DAY_OF_MONTH);
        LinearLayout layout = (LinearLayout) findViewById(R.id.hours);
        // Pobierz status wybrany (checked)
        boolean found = false;
        SelectableCompatView selSlot = null;
        // Looks for the slot marked highlighted by selectHour. When the loop finds none, a message
        // is shown and nothing changes.
        for (int j = 0; j < layout.getChildCount(); j++) {
            if (!(layout.getChildAt(j) instanceof SelectableCompatView)) continue;
            selSlot = (SelectableCompatView) layout.getChildAt(j);
            if (selSlot.highlighted) {
                found = true;
                break;
            }
        }
        if (!found) {
            UiHelper.showTemporaryMessage(hostActivity, getResources().getString(R.string.alert_none_hour_selected));
            return;
        }
        // Pobierz ze slota godzinę
        cacheAppVals.put((String) getString(R.string.tc_appointment_hour), (Integer) selSlot.slot);
        // Pobierz ze slota minutę
        cacheAppVals.put((String) getString(R.string.tc_appointment_minute), (Integer) selSlot.position);
        // Sprawdź kolizję 1
        boolean collision = false;
        // Obsłuż przypadek jednego wpisu...
        if (cacheAppVals.getAsLong(getResources().getString(R.string.tc_appointment_seq_id)) <= 0 ||
                cacheAppVals.getAsLong(getResources().getString(R.string.tc_appointment_individual_in_seq)) != 0) {
            cacheAppVals.put(getResources().getString(R.string.tc_appointment_year), selYear);
            cacheAppVals.put(getResources().getString(R.string.tc_appointment_month), selMonth);
            cacheAppVals.put(getResources().getString(R.string.tc_appointment_day), selDay);
            collision = AppointmentScheduler.hasCollision(activityRef, dbHelper, selYear, selMonth, selDay, selSlot.slot, selSlot.position, cacheAppVals.getAsInteger(getResources().getString(R.string.tc_appointment_duration)),
                    cacheAppVals.getAsLong(getResources().getString(R.string.tc_appointment_servant_id)), appointmentId,
                    cacheAppVals.getAsInteger(getResources().getString(R.string.tc_appointment_repeat_mode)), cacheAppVals.getAsLong(getResources().getString(R.string.tc_appointment_seq_id)));
            // A collision returns before "RM" is dispatched, so nothing has been written yet.
            if (collision) {
                return;
            }
            ReminderService.dispatchAction(getApplicationContext(), "RM", "");
            // The whole row, now carrying the new date, time and the OK state, is written back.
            cacheAppVals.put(getString(R.string.tc_appointment_state), getResources().getInteger(R.integer.APPOINTMENT_STATE_OK));
            AppointmentDao.updateAppointment(appointmentId, cacheAppVals, hostActivity, dbHelper);
        }else {
            collision = AppointmentScheduler.hasCollision(activityRef, dbHelper, selYear, selMonth, selDay, selSlot.slot, selSlot.position, cacheAppVals.getAsInteger(getResources().getString(R.string.tc_appointment_duration)),
                    cacheAppVals.getAsLong(getResources().getString(R.string.tc_appointment_servant_id)), appointmentId,
                    cacheAppVals.getAsInteger(getResources().getString(R.string.tc_appointment_repeat_mode)), cacheAppVals.getAsLong(getResources().getString(R.string.tc_appointment_seq_id)));
            if (collision) {
                return;
            }
            // Before the series end date, the row is first dry-run as a single occurrence. Its
            // full values are overlaid with the new date, time and in-cache state and checked with
            // ONLY_CHECK_COLLISIONS, and a "v" result of COLLISION_DETECTED aborts.
            if (selDateVal.getTimeInMillis() < cacheAppVals.getAsLong(getResources().getString(R.string.tc_appointment_seq_to_date))) {
                // Obsłuż to jako pojedyncze wystąpienie
                ContentValues singleAppVals = new ContentValues();
                singleAppVals.put(getResources().getString(R.string.tc_appointment_year), selYear);
                singleAppVals.put(getResources().getString(R.string.tc_appointment_month), selMonth);
                singleAppVals.put(getResources().getString(R.string.tc_appointment_day), selDay);
                // Pobierz ze slota godzinę
                singleAppVals.put(getResources().getString(R.string.tc_appointment_hour), selSlot.slot);
                // Pobierz ze slota minutę
                singleAppVals.put(getResources().getString(R.string.tc_appointment_minute), selSlot.position);
                singleAppVals.put(getResources().getString(R.string.tc_appointment_state), getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE));
                // Copy the individual-in-sequence flag
                singleAppVals.put(getResources().getString(R.string.tc_appointment_individual_in_seq),
                        cacheAppVals.getAsInteger(getResources().getString(R.string.tc_appointment_individual_in_seq)));
                cacheAppVals.put(BaseColumns._ID, appointmentId); // Dodać id dla aktualizacji ...
                // The series is checked from the shown day on, where it is put back.
                cacheAppVals.putAll(singleAppVals);
                // Sprawdź kolizję 2
                ContentValues singleResult = AppointmentScheduler.checkAndInsertAppointment(hostActivity, dbHelper, cacheAppVals, getResources().getInteger(R.integer.ONLY_CHECK_COLLISIONS));
                if (singleResult.getAsInteger("v") == getResources().getInteger(R.integer.COLLISION_DETECTED))
                    return;
            }
            // From here the row is marked OK at the chosen date and time. What follows depends on
            // how the selected day compares with the series end date.
            ReminderService.dispatchAction(getApplicationContext(), "RM", "");
            WorkingHours.updateAppointment(getApplicationContext(), dbHelper,
                    appointmentId, getResources().getInteger(R.integer.APPOINTMENT_STATE_OK), selYear, selMonth, selDay, selSlot.slot, selSlot.position);
            // Before the end date, the updated row is read again and passed with DO_DB_ACTION.
            // After the end date, a collision check runs and the series end is moved to the
            // selected day. On exactly the end date, neither branch runs.
            if (selDateVal.getTimeInMillis() < cacheAppVals.getAsLong(getResources().getString(R.string.tc_appointment_seq_to_date))) {
                ContentValues tmppost = AppointmentDao.getAppointmentValues(appointmentId, (Context) activityRef, dbHelper);
                tmppost.put(BaseColumns._ID, appointmentId); // Dodać id dla aktualizacji ...
                ContentValues resultSingle = AppointmentScheduler.checkAndInsertAppointment(hostActivity, dbHelper, tmppost, getResources().getInteger(R.integer.DO_DB_ACTION));
            } else if (selDateVal.getTimeInMillis() > cacheAppVals.getAsLong(getResources().getString(R.string.tc_appointment_seq_to_date))) {
                // Przywracane w ramach serii ... ale data po terminie
                // Obsłuż kolizję...
                collision = AppointmentScheduler.hasCollision(activityRef, dbHelper, selYear, selMonth, selDay, selSlot.slot, selSlot.position, cacheAppVals.getAsInteger(getResources().getString(R.string.tc_appointment_duration)),
                        cacheAppVals.getAsLong(getResources().getString(R.string.tc_appointment_servant_id)), appointmentId,
                        cacheAppVals.getAsInteger(getResources().getString(R.string.tc_appointment_repeat_mode)), cacheAppVals.getAsLong(getResources().getString(R.string.tc_appointment_seq_id)));
                if (collision) {
                    return;
                }
                // Zapisz - zaktualizuj datę
                ContentValues masterApp = new ContentValues();
                masterApp.clear();
                masterApp.put(getResources().getString(R.string.tc_appointment_seq_to_date), selDateVal.getTimeInMillis());
                // The queue entry at idx is the one that supplied appointmentId above.
                String[] mPar = {"" + ((AppointmentButton) linearLayout.getChildAt(idx)).getAppointmentId()};
                String tc_apps = getResources().getString(R.string.db_tbl_appointment);
                ReminderService.dispatchAction(getApplicationContext(), "RM", "");
                dbHelper.getWritableDatabase().update(tc_apps, masterApp, BaseColumns._ID + " = ?", mPar);
            }
        }
        // Rebuilds the queue and slots, dispatches "ST" and stamps the sync time, as the single
        // path does.
        loadCacheQueue(activityRef);
        HourSlotBuilder.buildSlots(activityRef, dbHelper, appConfig, uiHandler, selectedYear, selectedMonth, selectedDay, viewDaysCount);
        ReminderService.dispatchAction(getApplicationContext(), "ST", "");
        new WebCalSyncState().setLastDataUpdate(hostActivity, System.currentTimeMillis(), 2);
    }

    /**
     * Opens the regular appointment popup for selectedView. It returns false without opening
     * anything when that appointment's values cannot be read.
     */
    private boolean openAppointmentMenu() {
        boolean result=true;
        ContentValues cacheAppVals = AppointmentDao.getAppointmentValues((((AppointmentButton) CsAppMl23Activity.selectedView).getAppointmentId()), (Context) activityRef, dbHelper);
        if (cacheAppVals == null) { result=false; }else showAppointmentSimpleMenuPopup(CsAppMl23Activity.selectedView);
        return result;
    }

    /**
     * Returns the stored view-day count, e.g. a stored "14" gives 14. When settingsValues has no
     * such key, it inserts a config row with the default 7 and returns 7. insertOrThrow throws
     * when the insert fails.
     */
    private int loadViewDays() {
        String tc_cfg = getResources().getString(R.string.db_tbl_config);
        boolean viewDaysNoInit = !settingsValues.containsKey(getResources().getString(R.string.app_cfg_param_view_days));
        int viewDaysCount = 7;

        if (!viewDaysNoInit) {
            viewDaysCount = settingsValues.getAsInteger(getResources().getString(R.string.app_cfg_param_view_days));
        } else {
            ContentValues cv = new ContentValues();
            cv.clear();
            cv.put(getResources().getString(R.string.tc_cfg_param_name), getResources().getString(R.string.app_cfg_param_view_days));
            // default 7 view days
            cv.put(getResources().getString(R.string.tc_cfg_param_value), viewDaysCount+"");
            dbHelper.getWritableDatabase().insertOrThrow(tc_cfg, null, cv);
        }
        return viewDaysCount;
    }

    /**
     * Sets the footer height from the calInfoFotter_height dimension before making it visible.
     */
    final void showFooter() {
        // Show footer
        ViewGroup.LayoutParams params = ((LinearLayout) findViewById(R.id.listview_footerA)).getLayoutParams();
        final int screenWidth = getResources().getDisplayMetrics().widthPixels;
        final int screenHeight = getResources().getDisplayMetrics().heightPixels;
        params.height = getResources().getDimensionPixelSize(R.dimen.calInfoFotter_height);
        ((LinearLayout) findViewById(R.id.listview_footerA)).setLayoutParams(params);
        ((LinearLayout) findViewById(R.id.listview_footerA)).invalidate();
        findViewById(R.id.listview_footerA).setVisibility(View.VISIBLE);
    }

    /**
     * Opens the day-label menu for one date. Its action buttons go through handleAllButton, and
     * they are greyed out when that day has nothing to act on.
     */
    public void showDayLabelMenu(final int selYear,final int selMonth,final int selDay) {
        final StyledDialog dayHeaderDialog = new StyledDialog(activityRef, R.style.custom_dialog_style);
        dayHeaderDialog.setContentView(R.layout.date_label_lclick_menu);

        UiHelper.applyTitleStyle(dayHeaderDialog);
        java.util.Calendar dateVal = Calendar.getInstance();
        dateVal.set(selYear, selMonth, selDay, 0, 0, 1);
        // Two-letter weekday abbreviation, then the date
        String dateVal1 = String.format(Locale.getDefault(), "%ta", dateVal, dateVal);
        dateVal1 = dateVal1.substring(0, 1).toUpperCase();
        if(String.format(Locale.getDefault(), "%ta", dateVal, dateVal).length()>1)
            dateVal1+=String.format(Locale.getDefault(), "%ta", dateVal, dateVal).substring(1, 2).toLowerCase();
        dateVal1 += "   ";

        dateVal1 += String.format(Locale.getDefault(), "%te %tb %tY", dateVal, dateVal, dateVal);
        dayHeaderDialog.setTitle(dateVal1);
        dayHeaderDialog.setCancelable(true);
        // All five action buttons call handleAllButton with their own id and then dismiss. Which
        // action runs is decided only by that id.
        dayHeaderDialog.findViewById(R.id.move_all_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleAllButton(v.getId(), selYear, selMonth, selDay);
                dayHeaderDialog.dismiss();
            }
        });
        dayHeaderDialog.findViewById(R.id.copy_all_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleAllButton(v.getId(), selYear, selMonth, selDay);
                dayHeaderDialog.dismiss();
            }
        });
        dayHeaderDialog.findViewById(R.id.email_all_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleAllButton(v.getId(), selYear, selMonth, selDay);
                dayHeaderDialog.dismiss();
            }
        });
        dayHeaderDialog.findViewById(R.id.sms_all_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleAllButton(v.getId(), selYear, selMonth, selDay);
                dayHeaderDialog.dismiss();
            }
        });
        dayHeaderDialog.findViewById(R.id.delete_all_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleAllButton(v.getId(), selYear, selMonth, selDay);
                dayHeaderDialog.dismiss();
            }
        });

        // Without a database helper the method returns here, before show, so no dialog appears.
        if(null==dbHelper) return;
            // With no appointments on the date, all five action buttons are disabled and dimmed to
            // 0.4 alpha. Otherwise only SMS is disabled, and only when the day's contacts have no
            // phone numbers.
            if( true ==AppointmentDao.hasNoAppointmentsOnDate(hostActivity, dbHelper, selYear, selMonth, selDay)) {
                dayHeaderDialog.findViewById(R.id.move_all_btn).setEnabled(false);
                dayHeaderDialog.findViewById(R.id.move_all_btn).setAlpha(.4f);
                dayHeaderDialog.findViewById(R.id.copy_all_btn).setEnabled(false);
                dayHeaderDialog.findViewById(R.id.copy_all_btn).setAlpha(.4f);
                dayHeaderDialog.findViewById(R.id.delete_all_btn).setEnabled(false);
                dayHeaderDialog.findViewById(R.id.delete_all_btn).setAlpha(.4f);
                dayHeaderDialog.findViewById(R.id.sms_all_btn).setEnabled(false);
                dayHeaderDialog.findViewById(R.id.sms_all_btn).setAlpha(.4f);
                dayHeaderDialog.findViewById(R.id.email_all_btn).setEnabled(false);
                dayHeaderDialog.findViewById(R.id.email_all_btn).setAlpha(.4f);
            }else {
                ContactList phoneContent = AppointmentDao.getContactsOfDay(hostActivity, dbHelper, selYear, selMonth, selDay);
                if(phoneContent.getNumbers().size()==0){
                    dayHeaderDialog.findViewById(R.id.sms_all_btn).setEnabled(false);
                    dayHeaderDialog.findViewById(R.id.sms_all_btn).setAlpha(.4f);
                }
            }
        dayHeaderDialog.findViewById(R.id.dlg_cancel_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dayHeaderDialog.dismiss();
            }
        });
        dayHeaderDialog.show();
    }

    /**
     * Fills and shows the footer for an AppointmentButton. The three texts are cleared first so
     * that nothing from the previous appointment remains if this one lacks a value. The method
     * returns early, footer unchanged, when the row cannot be read.
     */
    public void showFooterFor(View v, boolean print2synth) {
        AppointmentButton whereFrom=(AppointmentButton) v;
        ((TextView)findViewById(R.id.fotter_cu_name)).setText("");
        ((TextView)findViewById(R.id.fotter_text)).setText("");
        ((TextView)findViewById(R.id.fotter_text2)).setText("");

        //get something from the cache object
        ContentValues val = AppointmentDao.getAppointmentValues(whereFrom.getAppointmentId(), (Context) activityRef, dbHelper);
        if(null==val) return;
        ContentValues userVal = new ContentValues();
        String persons = "";
        ArrayList<Long> personsList = AppointmentDao.parseIdList(val.getAsString(activityRef.getString(R.string.tc_rsv_persons_list)));
        // Each person becomes one line, "surname name / phone". A person that cannot be loaded is
        // skipped, and the text view is rewritten after every person.
        for (Long pid : personsList) {
            if (null == (userVal = UserRepository.loadUser(pid, (Context) activityRef, dbHelper))) continue;
            if (persons.length() > 0) persons += "\n";
            persons += userVal.getAsString(activityRef.getString(R.string.tc_user_surname)) + " " +
                    userVal.getAsString(activityRef.getString(R.string.tc_user_name)) + " / " +
                    userVal.getAsString(activityRef.getString(R.string.tc_user_tel_no));
            ((TextView) findViewById(R.id.fotter_cu_name)).setText(persons);
        }
        String duration=DateTimeFormats.formatDuration(activityRef, val.getAsInteger(activityRef.getString(R.string.tc_appointment_duration)));
        ((TextView)findViewById(R.id.fotter_text)).setText(val.getAsString(activityRef.getString(R.string.tc_appointment_note)));
        ((TextView)findViewById(R.id.fotter_text2)).setText(val.getAsString(activityRef.getString(R.string.tc_rsv_progress_note)));
        ContentValues servantVals=loadServantValues(whereFrom.getServantId());
        // The footer icon comes from the servant's constant id, not from its row id.
        int servantSelect=servantVals.getAsInteger(getApplicationContext().getResources().getString(R.string.tc_servant_const_id));
        int iconResId=ServantDb.getServantIconRes(activityRef, servantSelect);
        ((LinearLayout)findViewById(R.id.fotter_btn)).setBackgroundResource(iconResId);
        java.util.Calendar mDateTime=Calendar.getInstance();
        // Seconds are zeroed because the five-argument set leaves the seconds field as it was.
        mDateTime.set(Calendar.SECOND, 0);
        mDateTime.set(val.getAsInteger(getString(R.string.tc_appointment_year)),
                val.getAsInteger(getString(R.string.tc_appointment_month)),
                val.getAsInteger(getString(R.string.tc_appointment_day)),
                val.getAsInteger(getString(R.string.tc_appointment_hour)),
                val.getAsInteger(getString(R.string.tc_appointment_minute)));
        ((TextView)findViewById(R.id.fotter_hour_tv)).setText(
                DateTimeFormats.formatDayOfWeek(getApplicationContext(), mDateTime) + "\n" +
                DateTimeFormats.formatShortDate(getApplicationContext(), mDateTime) + "\n" +
                DateTimeFormats.formatTimeOfDay(getApplicationContext(),
                        val.getAsInteger(getString(R.string.tc_appointment_hour)),
                        val.getAsInteger(getString(R.string.tc_appointment_minute))));
        ((TextView)findViewById(print2synth ?R.id.fotter_hour_tv:R.id.fotter_hour_tv)).setTextColor(
                print2synth?0xFFF0FF00:0xFFFFFFFF);
        ((TextView)findViewById(R.id.fotter_dur_tv)).setText(duration);

        // The timer object is created once and then restarted with the new appointment id.
        // hideFooter, the footer button and Back stop it.
        if(null==durationPanel)durationPanel=new ReservationTimer(hostActivity, dbHelper,uiHandler, null,
                (TextView) findViewById(R.id.rsv_rtc_duration_btn), whereFrom.getAppointmentId(), false);
        else durationPanel.startTimer(hostActivity, dbHelper,uiHandler, null,
                (TextView) findViewById(R.id.rsv_rtc_duration_btn), whereFrom.getAppointmentId(), false);
        showFooter();
    }

    /**
     * Clears the highlighted mark and styling of every slot in the hours layout, then highlights
     * v. putFromCache and showFreePlacePopup later find the target slot through this highlighted
     * flag. The footer is hidden, and the method always returns true.
     */
    public boolean selectHour(View v) {
        LinearLayout layout = (LinearLayout) findViewById(R.id.hours);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (!(layout.getChildAt(i) instanceof SelectableCompatView)) continue;
            SelectableCompatView btn = (SelectableCompatView) layout.getChildAt(i);
            btn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            btn.setBackgroundResource(R.drawable.day_hour_selector);
            btn.highlighted =false;
            // Set color
            btn.setTypeface(null, 0);
            btn.setTextColor(UiHelper.getColorFromAttr(hostActivity, R.attr.textWhiteColor));
            btn.invalidate();
        }
        SelectableCompatView mBtn = (SelectableCompatView) v;
        mBtn.setBackgroundResource(R.drawable.day_selected_hour_selector);
        mBtn.setTextColor(UiHelper.getColorFromAttr(hostActivity, R.attr.textColor_sh1));
        mBtn.highlighted=true;
        mBtn.invalidate();
        hideFooter();
        return true;
    }

    /**
     * Writes placeholder texts, hides the footer, brings back the round add button and stops the
     * duration timer.
     */
    void hideFooter(){
        ((TextView)findViewById(R.id.fotter_cu_name)).setText(" ... ");
        ((TextView)findViewById(R.id.fotter_text)).setText("  ...  ");
        ((TextView)findViewById(R.id.fotter_text2)).setText("  ...  ");
        ((TextView)findViewById(R.id.fotter_hour_tv)).setText(" --:-- ");
        findViewById(R.id.listview_footerA).setVisibility(View.GONE);
        findViewById(R.id.main_add_round_btn).setVisibility(View.VISIBLE);
        if(null!=durationPanel)durationPanel.stopTimer();
    }

    void setSelectedDate(int selYear, int selMonth, int selDay) {
        this.selectedYear = selYear;
        this.selectedMonth = selMonth;
        this.selectedDay = selDay;
    }

    //This function is for buttons: 'Add', 'Delete slot', 'Move to cache', 'Put from cache'
    public boolean onHourMenuClick(View view) {
        // These locals hide the selectedYear fields: add, move and delete use the date from
        // CalendarDayBuilder, while the buildSlots calls below use the fields. selectedView is
        // cast to SelectableCompatView for every button, cancel included.
        java.util.Calendar selDate = CalendarDayBuilder.getSelectedDay(activityRef);
        int selectedYear = selDate.get(Calendar.YEAR);
        int selectedMonth = selDate.get(Calendar.MONTH);
        int selectedDay = selDate.get(Calendar.DAY_OF_MONTH);
        SelectableCompatView thisView = (SelectableCompatView) CsAppMl23Activity.selectedView;
        switch (view.getId()) {
            // Prefills the editor with the selected day and the slot's hour (slot) and minute
            // (position).
            case R.id.hour_menu_add:
                Intent i = new Intent(this, AddAppointmentActivity.class);
                i.putExtra("year", selectedYear);
                i.putExtra("month", selectedMonth);
                i.putExtra("day", selectedDay);
                i.putExtra("hour", thisView.slot);
                i.putExtra("minute", thisView.position);
                startActivityForResult(i, getResources().getInteger(R.integer.ADD_APPOINTMENT_ACTIVITY_ID));
                break;
            case R.id.hour_menu_put_from_cache:
                putFromCache();
                break;
            case R.id.hour_menu_move2cache:
                // clearCollisions receives the slot and the settings snapshot. The queue is
                // rebuilt afterwards so that whatever it moved shows up there.
                WorkingHours.clearCollisions(getApplicationContext(), dbHelper, selectedYear, selectedMonth, selectedDay, thisView.slot, thisView.position, settingsValues);
                loadCacheQueue(activityRef);
                HourSlotBuilder.buildSlots(activityRef, dbHelper, appConfig, uiHandler, this.selectedYear, this.selectedMonth, this.selectedDay, this.viewDaysCount);
                break;
            case R.id.hour_menu_delete:
                // Removes every appointment starting at this slot. There is no confirm dialog, no
                // reminder bracket and no sync stamp on this path.
                deleteAppointmentsAt(selectedYear, selectedMonth, selectedDay, thisView.slot, thisView.position);
                HourSlotBuilder.buildSlots(activityRef, dbHelper, appConfig, uiHandler, this.selectedYear, this.selectedMonth, this.selectedDay, this.viewDaysCount);
                break;
            default:
        }
        return true;
    }

    /**
     * The date button shows the weekday, " - ", then the full date of the selection fields.
     */
    void updateDateButton() {
        Calendar inputVal = Calendar.getInstance();
        inputVal.set(Calendar.YEAR, this.selectedYear);
        inputVal.set(Calendar.MONTH, this.selectedMonth);
        inputVal.set(Calendar.DAY_OF_MONTH, this.selectedDay);
        inputVal.set(Calendar.HOUR_OF_DAY, 1);
        ((Button) findViewById(R.id.date_buttonH)).setText(
                DateTimeFormats.formatDayOfWeek(getApplicationContext(), inputVal) + " - " +
                DateTimeFormats.formatFullDate(getApplicationContext(), inputVal));
    }

    /**
     * Handles the buttons of both appointment popups. It returns false only for the GPS item when
     * the appointment has no location, and true otherwise.
     */
    public boolean onAppointmentMenuClick(View view) {

        boolean result = true;
        java.util.Calendar selDate = CalendarDayBuilder.getSelectedDay(activityRef);
        int selectedYear = selDate.get(Calendar.YEAR);
        int selectedMonth = selDate.get(Calendar.MONTH);
        int selectedDay = selDate.get(Calendar.DAY_OF_MONTH);

        AppointmentButton btn;
        switch (view.getId()) {
            case R.id.hour_item_menu_edit:
                // Obsłuż dialog powtarzalne / pojedyncze edycja
                if (showRepeatDialog(view.getId(), ((Button) view).getText().toString())) break;
                openAddAppointment(view.getId(), -1);
                break;
            case R.id.cache_item_menu_edit:
                openAddAppointment(view.getId(), -1);
                break;
            case R.id.whatsapp_btn:
            case R.id.whatsapp_ll:
              // Both WhatsApp ids reopen the regular popup for selectedView.
              openAppointmentMenu();
              break;
            case R.id.hour_item_menu_delete:
            case R.id.cache_item_menu_delete:
                // Obsłuż dialog powtarzalne / pojedyncze delete
                if (showRepeatDialog(view.getId(), ((Button) view).getText().toString())) break;
                pendingItemId=-1;
                ConfirmDeleteDialog.showConfirmDialog((Button) findViewById(R.id.date_buttonH), "?",
                        view.getId() == R.id.cache_item_menu_delete ?cacheDeleteCallback:hourDeleteCallback, false);
                break;
            case R.id.cache_item_menu_move2hr:
                putFromCache();
                break;
            case R.id.hour_item_menu_gps:
            case R.id.cache_item_menu_gps:
                if (CsAppMl23Activity.selectedView instanceof AppointmentButton) {
                    // Pobierz wpis
                    ContentValues appVals = AppointmentDao.getAppointmentLocation(((AppointmentButton) CsAppMl23Activity.selectedView).getAppointmentId(), activityRef, dbHelper);
                    // Latitude and longitude both -1 mean no stored location, the same test the
                    // popups use to hide the GPS row.
                    if (appVals.getAsDouble("lat") == -1 && appVals.getAsDouble("lng") == -1) {
                        result=false;
                        break;
                    }
                    if(!progressHidden) ((RelativeLayout)findViewById(R.id.running_circle_progress_rl)).setVisibility(View.VISIBLE);
                // Pokaż mapę ( startActivityForResult )
                Intent iMapCI=new Intent(getApplicationContext(), MapItemLocationAct.class);
                iMapCI.putExtra("lat",appVals.getAsDouble("lat")); iMapCI.putExtra("lng",appVals.getAsDouble("lng"));
                startActivityForResult(iMapCI, mapItemRequest);
            }
                    break;
        // Restyles the button as confirmed and re-saves the row with the OK state at its own hour
        // and minute, on the date held in the selectedYear fields rather than the locals above.
        case R.id.hour_item_menu_ack:
            if (CsAppMl23Activity.selectedView instanceof AppointmentButton) {
                btn = (AppointmentButton) CsAppMl23Activity.selectedView;
                btn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                btn.setBackgroundResource(R.drawable.day_list_item_selector);
                btn.setTextAppearance(this, R.style.appointment_item_ok_style);
                btn.setContentDescription(getResources().getString(R.string.appointment_ok));
                btn.setText(btn.getText().toString().trim());
                btn.setOnClickListener(view.getId() == R.id.hour_item_menu_ack ? new View.OnClickListener() {
                    public void onClick(View v) {
                        showAppointmentSimpleMenuPopup(v);
                    }
                } : new View.OnClickListener() {
                    public void onClick(View v) {
                        showAppointmentCacheSimpleMenuPopup(v);
                    }
                });
                int hour = btn.getHour();
                int minute = btn.getMinute();
                WorkingHours.updateAppointment(getApplicationContext(), dbHelper, btn.getAppointmentId(),
                        getResources().getInteger(R.integer.APPOINTMENT_STATE_OK), this.selectedYear, this.selectedMonth, this.selectedDay, hour, minute);
                btn.invalidate();
            }
            break;
        case R.id.hour_item_menu_move2cache:
            // A repeating entry opens the repeat dialog; a single one moves straight to the queue
            // with itemId -1.
            if (showRepeatDialog(view.getId(), ((Button) view).getText().toString())) break;
            moveToCache(view.getId(), -1);
            break;
        default:

    }
        return result;
}

/**
 * Moves the selection backward for date_arr_left and forward for any other view. It returns false
 * and leaves the selection unchanged when the target year falls outside 1971–2100.
 */
public boolean onDateArrowClick(View view) {
    setTitle(getApplicationContext().getResources().getString(R.string.app_name));
        hideFooter();
        int arrow = Integer.MAX_VALUE;
        if (view.getId() == R.id.date_arr_left) arrow = -1;
        else arrow = +1;

        // Pobierz dane odnoszące się do selekcji...
        java.util.Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, this.selectedYear);
        cal.set(Calendar.MONTH, this.selectedMonth);
        cal.set(Calendar.DAY_OF_MONTH, this.selectedDay);

        // Branch with days
        String days = settingsValues.getAsString(getApplicationContext().getResources().getString(R.string.app_cfg_param_show_days));

        // Views shorter than 7 days step one day at a time to the next weekday listed in the
        // shown-days string, where Monday is "1" and Sunday "7". Longer views jump by the whole
        // span, e.g. a 14-day view moved left goes back 14 days.
        int viewDays=this.viewDaysCount;
        if (viewDays < 7) {
            // Step to the next day that is enabled in the shown days setting
            int loopCount = 0;
            String dstDay = "";
            do {
                cal.add(Calendar.DAY_OF_MONTH, arrow);
                int weekDay = cal.get(Calendar.DAY_OF_WEEK);
                switch (weekDay) {
                    case java.util.Calendar.MONDAY:
                        dstDay = "1";
                        break;
                    case java.util.Calendar.TUESDAY:
                        dstDay = "2";
                        break;
                    case java.util.Calendar.WEDNESDAY:
                        dstDay = "3";
                        break;
                    case java.util.Calendar.THURSDAY:
                        dstDay = "4";
                        break;
                    case java.util.Calendar.FRIDAY:
                        dstDay = "5";
                        break;
                    case java.util.Calendar.SATURDAY:
                        dstDay = "6";
                        break;
                    case java.util.Calendar.SUNDAY:
                        dstDay = "7";
                        break;
                    default:
                }
                // For example, with "12345" and a Friday selected, the right arrow tries Saturday
                // "6", then Sunday "7", and stops on Monday "1".
                if (days.contains(dstDay)) {
                    break;
                }
                // The loop ends after at most nine steps, so a shown-days string with no digit
                // from 1 to 7 lands nine days away.
                loopCount++;
            }
            while (loopCount <= 8);
        } else
            cal.add(Calendar.DAY_OF_MONTH, viewDays * arrow);
        // Only a date that passes this guard reaches the fields, the date button and buildSlots
        // below.
        if(cal.get(Calendar.YEAR)<1971 || cal.get(Calendar.YEAR)>2100) return false;

        // Uaktualnij dane i call updateDateButton
        this.selectedYear = (cal.get(Calendar.YEAR));
        this.selectedMonth = (cal.get(Calendar.MONTH));
        this.selectedDay = (cal.get(Calendar.DAY_OF_MONTH));

        updateDateButton();
        HourSlotBuilder.buildSlots(activityRef, dbHelper, appConfig, uiHandler, this.selectedYear, this.selectedMonth, this.selectedDay, this.viewDaysCount);
        return true;
}

/**
 * Most result branches only set the selection fields. The rebuild happens in onResume, which
 * Android runs after onActivityResult. The move/copy branch alone rebuilds immediately.
 */
@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The progress overlay shown before the map screens is hidden for every result, and any
        // failure is swallowed.
        try {findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);}catch(Exception ignored){}

        // After settings, a changed theme index finishes this activity and starts a new one with a
        // fade. This check runs before the result-code filter, so it applies whatever settings
        // returned.
        if (requestCode== getResources().getInteger(R.integer.APP_CONFIG_ACTIVITY_ID)&&
                cfgVersion != UiHelper.getThemeIndex((Context) hostActivity)) {hostActivity.finish(); hostActivity.startActivity(new Intent(hostActivity,hostActivity.getClass())); hostActivity.overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);}
        // Android's RESULT_OK is -1, so cancelled or other results stop here.
        if(resultCode!=-1) return;
        if (requestCode == getResources().getInteger(R.integer.DATE_SELECT_ACTIVITY_ID)) {
            selectedYear = data.getExtras().getInt("Y");
            selectedMonth = data.getExtras().getInt("M");
            selectedDay = data.getExtras().getInt("D");
        }
        else if (requestCode == getResources().getInteger(R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID)
                || requestCode == getResources().getInteger(R.integer.MONTH_VIEW_ACTIVITY_ID)
        ) {
        // Only a positive to_year replaces the selection. pendingTime is reset and then takes
        // to_time when that extra is present and non-empty.
        if(null!=data&&data.getExtras().getInt("to_year")>0) {selectedYear = data.getExtras().getInt("to_year"); selectedMonth = data.getExtras().getInt("to_month"); selectedDay = data.getExtras().getInt("to_day");}
        pendingTime="";
        if(null!=data&&data.hasExtra("to_time")&&!data.getExtras().getString("to_time").equals("")) pendingTime = data.getExtras().getString("to_time");
        }
        else if (requestCode == getResources().getInteger(R.integer.SEARCH_GROUP_RESERVATIONS_ACT_ID)) {
        if(null!=data&&data.getExtras().getInt("to_year")>0) {selectedYear = data.getExtras().getInt("to_year");selectedMonth = data.getExtras().getInt("to_month");selectedDay = data.getExtras().getInt("to_day");}
        pendingTime="";
        if(null!=data&&data.hasExtra("to_time")&&!data.getExtras().getString("to_time").equals("")) {pendingTime = data.getExtras().getString("to_time"); }
        }
        else if (requestCode == 12927 || requestCode == 12928) {
        // The move and copy results need both the source date (fy, fm, fd) and the target date
        // (to_year, to_month, to_day). Any value left at -1 aborts before anything is written.
        if(null==data) return;
        int toYear, toMonth, toDay, fY, fM, fD;
        toYear = data.getIntExtra("to_year", -1);toMonth = data.getIntExtra("to_month", -1);toDay = data.getIntExtra("to_day", -1);
        fY = data.getIntExtra("fy", -1); fM = data.getIntExtra("fm", -1);fD = data.getIntExtra("fd", -1);

        if(toYear==-1||toMonth==-1||toDay==-1||fY==-1||fM==-1||fD==-1) {
            return;}
        if(null==dbHelper)return;

        ((HorizontalScrollView) findViewById(R.id.center_appointments_vs)).scrollTo(0, 0);

        // The move or copy sits between the "RM" and "ST" dispatches and is followed by the sync
        // timestamp.
        ReminderService.dispatchAction(getApplicationContext(), "RM","" );
        if (requestCode == 12927) AppointmentDao.moveAppointmentsToDate(getApplicationContext(), dbHelper, fY, fM, fD, toYear, toMonth, toDay);
        else
            AppointmentDao.copyAppointmentsToDate(getApplicationContext(), dbHelper, fY, fM, fD, toYear, toMonth, toDay);
        ReminderService.dispatchAction(getApplicationContext(), "ST", "");
        new WebCalSyncState().setLastDataUpdate(hostActivity, System.currentTimeMillis(), 2);

        // The selection jumps to the target date so that the moved or copied entries are in view.
        selectedYear = toYear;
        selectedMonth = toMonth;
        selectedDay = toDay;
        HourSlotBuilder.buildSlots(activityRef, dbHelper, appConfig, uiHandler, toYear, toMonth, toDay, viewDaysCount);
    }
}

    /**
     * Sets up the layout, ads, the initial date and the click handlers. The day-count, settings
     * and slot work is left to onStart and onResume, which follow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The theme is applied before setContentView so that the inflated layout uses it.
            // cfgVersion records the applied index for the later checks.
            UiHelper.applyThemeFromPrefs(hostActivity);
        cfgVersion=UiHelper.getThemeIndex(getApplicationContext());
        startTime = System.currentTimeMillis();
        launchIntent=getIntent();

        // requestWindowFeature must come before setContentView; Android rejects it once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        // When a purchase is required, the ad view is hidden and no ad task is created here.
        if(AdPolicy.isPurchaseRequired(hostActivity)) findViewById(R.id.adView).setVisibility(View.GONE);
        else {
            adView = (AdView) this.findViewById(R.id.adView);
            adTask=new AdLoaderTask(activityRef, uiHandler,(AdView)findViewById(R.id.adView)); adTask.execute();
            findViewById(R.id.adView).setVisibility(View.VISIBLE);
        }
        pendingTime = "";
        java.util.Calendar c = Calendar.getInstance();
        // A launch with to_* extras opens on that date; a missing month or day falls back to -1.
        if(null!=getIntent()&&getIntent().hasExtra("to_year")) {
            selectedYear = getIntent().getIntExtra("to_year",-1);
            selectedMonth = getIntent().getIntExtra("to_month", -1);
            selectedDay = getIntent().getIntExtra("to_day", -1);
        }

        // Without a supplied year, the screen opens on today's date.
        if (selectedYear == -1) {
            selectedYear = c.get(java.util.Calendar.YEAR);
            selectedMonth = c.get(java.util.Calendar.MONTH);
            selectedDay = c.get(java.util.Calendar.DAY_OF_MONTH);
        }
        dbHelper = new ReservationDb(getApplicationContext());
        appConfig = new SettingsStore(getApplicationContext());
        // Provisional value only; onStart replaces it with the stored count before onResume builds
        // the slots.
        viewDaysCount = 1;

        c.set(selectedYear, this.selectedMonth, selectedDay);
        settingsValues = SettingsStore.readConfigValues(activityRef);

        findViewById(R.id.date_arr_left).setOnClickListener(new View.OnClickListener() {public void onClick(View v) {onDateArrowClick(v);}});
        findViewById(R.id.date_arr_right).setOnClickListener(new View.OnClickListener() {public void onClick(View v) {onDateArrowClick(v);}});
        // The date picker is launched under the search request code, so its to_* result is handled
        // by the same onActivityResult branch as a search.
        findViewById(R.id.date_buttonH).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            Intent outIntent=new Intent(activityRef, DatePickerAct.class);
            outIntent.putExtra("svi",R.id.date_buttonH);
            outIntent.putExtra("y",selectedYear);outIntent.putExtra("m",selectedMonth);outIntent.putExtra("d",selectedDay);
            startActivityForResult(outIntent,
                    getResources().getInteger(R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID));}});
        // A long press opens the month overview; onActivityResult takes its to_* date like the picker's.
        findViewById(R.id.date_buttonH).setOnLongClickListener(new View.OnLongClickListener() { public boolean onLongClick(View v) {
            Intent outIntent=new Intent(activityRef, MonthViewActivity.class);
            outIntent.putExtra("y",selectedYear);outIntent.putExtra("m",selectedMonth);outIntent.putExtra("d",selectedDay);
            startActivityForResult(outIntent, getResources().getInteger(R.integer.MONTH_VIEW_ACTIVITY_ID)); return true;}});
        // The menu button and the options key (onCreateOptionsMenu) open the same dialog with
        // optionsMenuCallback.
        findViewById(R.id.hour_btns_topSpare).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
        OptionsMenuDialog.showOptionsMenu(((Button) findViewById(R.id.date_buttonH)), getBaseContext().getResources().getString(R.string.app_options_label_text), optionsMenuCallback);
        }});
        // Tapping the footer icon hides the footer and stops the duration timer, as Back does.
        findViewById(R.id.fotter_btn).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            findViewById(R.id.listview_footerA).setVisibility(View.GONE);
            findViewById(R.id.main_add_round_btn).setVisibility(View.VISIBLE);
            if(null!=durationPanel){durationPanel.stopTimer();} }});
        ScrollSync.syncScrollViews(activityRef);
        final SharedPreferences myPrefs = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();
        // Writes false under "alen" in the package-named preferences and releases
        // AlarmAudioService's wake lock each time the main screen is created.
        prefsEditor.putBoolean("alen", false);
        prefsEditor.commit();
        AlarmAudioService.releaseWakeLock(hostActivity);
        findViewById(R.id.main_add_round_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(hostActivity, AddAppointmentActivity.class);
                startActivityForResult(intent, getResources().getInteger(R.integer.ADD_APPOINTMENT_ACTIVITY_ID));
            }
        });
        // Daily reminders are cancelled whenever this screen is created.
        ReminderService.cancelDailyReminders(hostActivity);
    }

    @Override
    public Dialog onCreateDialog(int id){
        // Id 2 gives a time picker preset to pickedHour and pickedMinute, with the 24-hour view
        // off. Id 3 gives a date picker preset to the selection. Any other id yields null.
        switch(id) {
            case TIME_DIALOG_ID: return new TimePickerDialog(this, timeSetListener, pickedHour, pickedMinute, false);
            case DATE_DIALOG_ID: return new DatePickerDialog(this, dateSetListener, selectedYear, selectedMonth, selectedDay);
            default: Dialog d; d=null;return d;}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the system options menu from showing; the custom dialog opened
        // here appears instead.
        OptionsMenuDialog.showOptionsMenu(((Button)findViewById(R.id.date_buttonH)),
                getBaseContext().getResources().getString(R.string.app_options_label_text), optionsMenuCallback);
     return false;
    }

    @Override
    protected void onDestroy() {
            // Old appointments are purged using the keep-days setting while dbHelper is still
            // open, and it is closed only afterwards.
            super.onDestroy();
        if(null!=durationPanel) durationPanel.stopTimer();
            if(adView!=null) adView.destroy();
            if(null!=dbHelper){
                WorkingHours.deleteOldAppointments(activityRef.getApplicationContext(),dbHelper,getKeepDays());
                dbHelper.close();
            }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first Back hides an open footer. Otherwise a launch with a date returns
        // RESULT_CANCELED to its caller, and a normal launch may first show an interstitial before
        // finishing.
        boolean doFinish = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (findViewById(R.id.listview_footerA).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.listview_footerA).setVisibility(View.GONE);
                    findViewById(R.id.main_add_round_btn).setVisibility(View.VISIBLE);
                    if(null!=durationPanel){durationPanel.stopTimer();}
                    // Returns false after hiding the footer; super.onKeyDown is not called on this
                    // path.
                    return false;
                } else {
                    // Started for a given date: return to the caller
                    if (-1 != getIntent().getIntExtra("to_year", -1)
                            && -1 != getIntent().getIntExtra("to_month", -1)
                            && -1 != getIntent().getIntExtra("to_day", -1)) {
                        // All three to_* extras must be present, i.e. not -1, for the
                        // caller-return path.
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                        return true;
                    }else{
                        findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
                        // The screen stays open when the ad task's showInterstitial returns 0. Any
                        // other value, or no ad task, leads to finish below.
                        if(!AdPolicy.isPurchaseRequired(hostActivity)) if(null!=adTask) if(adTask.showInterstitial()==0) return false;
                        doFinish = true;
                    }
                }
        } // switch
        // super.onKeyDown runs for every key that reaches here; finish follows only when Back
        // chose to finish.
        super.onKeyDown(keyCode, event);
        if (doFinish == true)
            finish();
        return false;
    }

    @Override
    protected void onPause() {
        // Ads are paused, the timer stopped and the home-screen widget refreshed on every pause.
        if(adView!=null) adView.pause();
        if(adTask!=null) adTask.disableAds();
        if(null!=durationPanel)durationPanel.stopTimer();
        WidgetService.refresh(hostActivity.getApplicationContext());
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        // A 3893 request with code 0 from PermissionHelper reopens the appointment popup for
        // selectedView. Any other request with code 1 finishes the activity after 4000 ms.
        int retCode=PermissionHelper.onPermissionsResult(hostActivity, uiHandler, requestCode, permissions, grantResults);
        if(requestCode==3893&& retCode==0){
            openAppointmentMenu();
        }else if (requestCode != 3893 && retCode == 1){
            try{uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 4*1000);}catch(Exception ignored){}
        }
    }

    @Override
    protected void onResume() {
            super.onResume();
        // The queue, slots and footer are rebuilt from the state that onStart and onActivityResult
        // have just set.
        loadCacheQueue(activityRef);
        HourSlotBuilder.buildSlots(activityRef, dbHelper, appConfig, uiHandler, selectedYear, selectedMonth, selectedDay, viewDaysCount);
        hideFooter();
        if(adView!=null) adView.resume();
        // Without an active subscription, a missing ad task is created here without an ad view
        // before ads are enabled.
        if(!AdPolicy.isAdbSubscriptionActive(getApplicationContext())) {
            if(null==adTask) adTask=new AdLoaderTask(hostActivity, uiHandler,null);
        }
        if(null!=adTask) adTask.enableAds();
    }

    @Override
    protected void onStart() {
            super.onStart();
        WebCalSyncState lState=new WebCalSyncState();
        // WebCalSyncState.checkAndSync runs each time the screen starts.
        lState.checkAndSync(getApplicationContext());
        SharedPreferences mSharedPref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        // When the stored boolean "ntbcp" is true, NetDrvUpdtChkService starts with its extra, as
        // a foreground service on Android O and later.
        if(mSharedPref.getBoolean("ntbcp", false)){
        Intent ntdrvis=new Intent(hostActivity, NetDrvUpdtChkService.class);
        ntdrvis.putExtra("KEY1","AGO4P");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) startService(ntdrvis); else ContextCompat.startForegroundService(getApplicationContext(), ntdrvis);
        }

        if(AdPolicy.isPurchaseRequired(hostActivity)) findViewById(R.id.adView).setVisibility(View.GONE);
        // A theme changed elsewhere since onCreate finishes this activity and starts a new one
        // with a fade.
        if(cfgVersion != UiHelper.getThemeIndex(getApplicationContext())) {finish(); startActivity(new Intent(hostActivity,hostActivity.getClass())); overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);}
        launchIntent.getStringExtra("start_lang");
        // The settings are reread before onResume's loadCacheQueue reads the label mode, and
        // before loadViewDays below reads the view-day key.
        settingsValues = SettingsStore.readConfigValues(activityRef);

        activityRef.setTitle(getApplicationContext().getResources().getString(R.string.text_act_title_new_settings));
        // Theme indexes below 5 get the white menu icon and the others the dark one.
        if(UiHelper.getThemeIndex((Context) activityRef)<5) ((ImageView)activityRef.findViewById(R.id.hour_btns_topSpare)).setImageResource(R.drawable.ic_menu2_white);
        else ((ImageView)activityRef.findViewById(R.id.hour_btns_topSpare)).setImageResource(R.drawable.ic_menu2_dark);
        findViewById(R.id.listview_footerA).setVisibility(View.GONE);
        findViewById(R.id.main_add_round_btn).setVisibility(View.VISIBLE);
        if(null!=durationPanel){durationPanel.stopTimer();}
        // Runs after the settings reread, because loadViewDays decides from settingsValues whether
        // to insert the default row.
        viewDaysCount = loadViewDays();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Applies the date chosen in the date picker dialog.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        // Applies the same 1971–2100 year range as the arrows, then rebuilds the slots and hides
        // the footer.
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            if(year < 1971 || year>2100) return;
            selectedYear = year;
            selectedMonth = monthOfYear;
            selectedDay = dayOfMonth;
            HourSlotBuilder.buildSlots(activityRef, dbHelper, appConfig, uiHandler, selectedYear, selectedMonth, selectedDay, viewDaysCount);
            hideFooter();
        }
    };
    /**
     * Ids matched in onCreateDialog.
     */
    private static final int TIME_DIALOG_ID = 2;
    private static final int DATE_DIALOG_ID = 3;
    /**
     * Static, so a picked time is shared across instances; onCreateDialog presets the time picker
     * with it.
     */
    static int pickedHour;
    static int pickedMinute;
    long startTime;

    /**
     * A listener to populate the {@link TimePickerDialog}.
     */
    private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            pickedHour = hourOfDay;
            pickedMinute = minute;
        }
    };

    /**
     * Builds the popup for a queued appointment. Each row is shown or hidden from the
     * appointment's contact flags, the GSM setting, device abilities and stored location, and the
     * editing actions route back into onAppointmentMenuClick.
     */
    public void showAppointmentCacheSimpleMenuPopup(View v) {
        CsAppMl23Activity.selectedView = (AppointmentButton) v;
        final StyledDialog cacheDialog = new StyledDialog(this, R.style.custom_dialog_style);
        cacheDialog.setContentView(R.layout.cache_item_click_simple_dialog_ts);
        DateTimeFormats.applyTitleStyle(cacheDialog);
        cacheDialog.setCancelable(true);

        ContentValues appointmentValues = AppointmentDao.getAppointmentValues(((AppointmentButton) CsAppMl23Activity.selectedView).getAppointmentId(), (Context) activityRef, dbHelper);
        // When the row cannot be read, the dialog is never shown, but selectedView has already
        // been set to v.
        if (appointmentValues == null) {
            return;
        }

        java.util.Calendar targetCal = java.util.Calendar.getInstance();
        targetCal.set(
                appointmentValues.getAsInteger(activityRef.getString(R.string.tc_appointment_year)),
                appointmentValues.getAsInteger(activityRef.getString(R.string.tc_appointment_month)),
                appointmentValues.getAsInteger(activityRef.getString(R.string.tc_appointment_day)),
                appointmentValues.getAsInteger(activityRef.getString(R.string.tc_appointment_hour)),
                appointmentValues.getAsInteger(activityRef.getString(R.string.tc_appointment_minute))
        );

        // Ustaw datę jako tytuł
        cacheDialog.setTitle("** " + DateTimeFormats.formatDayOfWeek(getApplicationContext(), targetCal) + " - "
                + DateTimeFormats.formatFullDate(getApplicationContext(), targetCal) +
                " - " + DateTimeFormats.formatTimeOfDay(getApplicationContext(), targetCal) + " **");

        ((Button) cacheDialog.findViewById(R.id.cache_item_menu_edit)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onAppointmentMenuClick(v);
                cacheDialog.dismiss();
            }
        });

        ((Button) cacheDialog.findViewById(R.id.cache_item_menu_move2hr)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onAppointmentMenuClick(v);
                cacheDialog.dismiss();
            }
        });

        String personsList = appointmentValues.getAsString(getString(R.string.tc_rsv_persons_list));
        // Bit 2 of the contact flags enables the e-mail row, and bit 1 enables SMS, call and
        // WhatsApp.
        int personsAdminFlags = AppointmentDao.getContactFlags(personsList, getApplicationContext(), dbHelper);
        if ((personsAdminFlags & 2) != 0) {
        ((Button) cacheDialog.findViewById(R.id.cache_item_menu_send_email)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PersonSelectDialog.showPersonsDialog(activityRef, dbHelper, appConfig, 2, 3, ((AppointmentButton) CsAppMl23Activity.selectedView).getAppointmentId(), null, cacheDialog, v.getId());
            }
        });}
        else {
            cacheDialog.findViewById(R.id.cache_item_menu_send_email_ll).setVisibility(View.GONE);
        }

        boolean useGsm = false;
        // GSM actions need the useGsm setting to read exactly "Y" after trimming.
        useGsm = (SettingsStore.getConfigValue(hostActivity, hostActivity.getString(R.string.app_cfg_param_useGsm)).trim().equals("Y"));

        // Call and SMS rows are hidden separately when the device cannot place calls or send SMS.
        if(!useGsm||!PhoneCallReceiver.isVoiceCapable(hostActivity)){
            cacheDialog.findViewById(R.id.cache_item_menu_call_ll).setVisibility(View.GONE);
        }
        if(!useGsm||!PhoneCallReceiver.isSmsCapable(hostActivity)){
            cacheDialog.findViewById(R.id.cache_item_menu_send_sms_ll).setVisibility(View.GONE);
        }

        // With GSM on and bit 1 set, listeners are attached; rows hidden just above stay hidden.
        // Otherwise both rows are hidden.
        if(useGsm&& (personsAdminFlags & 1) != 0){
        ((Button) cacheDialog.findViewById(R.id.cache_item_menu_send_sms)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PersonSelectDialog.showPersonsDialog(activityRef, dbHelper, appConfig, 2, 4, ((AppointmentButton) CsAppMl23Activity.selectedView).getAppointmentId(), null, cacheDialog, v.getId());
            }
        });

            ((Button) cacheDialog.findViewById(R.id.cache_item_menu_call)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    PersonSelectDialog.showPersonsDialog(activityRef, dbHelper, appConfig, 1, 4, ((AppointmentButton) CsAppMl23Activity.selectedView).getAppointmentId(), null, cacheDialog, v.getId());
                }
            });
        }else{
           cacheDialog.findViewById(R.id.cache_item_menu_send_sms_ll).setVisibility(View.GONE);
            cacheDialog.findViewById(R.id.cache_item_menu_call_ll).setVisibility(View.GONE);
        }

        // Sekcja Send via WhatsApp
        if(WhatsAppHelper.isWhatsAppInstalled(hostActivity) && (personsAdminFlags&1)!=0) {
            // WhatsApp needs the app to be installed and bit 1 of the contact flags.
            cacheDialog.findViewById(R.id.whatsapp_ll).setVisibility(View.VISIBLE);
            cacheDialog.findViewById(R.id.whatsapp_btn).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    PersonSelectDialog.showPersonsDialog(activityRef, dbHelper, appConfig,
                            1, 4, ((AppointmentButton) CsAppMl23Activity.selectedView).getAppointmentId(), null, cacheDialog, v.getId());
                }
            });
        }else{
            cacheDialog.findViewById(R.id.whatsapp_ll).setVisibility(View.GONE);
        }

        Button b=(Button)cacheDialog.findViewById(R.id.cache_item_menu_gps);
        // The GPS row is hidden when both coordinates are -1. Otherwise it is enabled and routes
        // to onAppointmentMenuClick, which opens the location map.
        ContentValues appVals = AppointmentDao.getAppointmentLocation(((AppointmentButton) CsAppMl23Activity.selectedView).getAppointmentId(), activityRef, dbHelper);
        if (appVals.getAsDouble("lat") == -1 && appVals.getAsDouble("lng") == -1)
        {
            cacheDialog.findViewById(R.id.cache_item_menu_gps_ll).setVisibility(View.GONE);
        }else {
            b.setTextColor(UiHelper.getColorFromAttr(hostActivity, R.attr.textWhiteColor));
            b.setEnabled(true);
            b.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onAppointmentMenuClick(v);
                    cacheDialog.dismiss();
                }
            });
            cacheDialog.findViewById(R.id.cache_item_menu_gps_ll).setVisibility(View.VISIBLE);
        }

        // Delete routes through onAppointmentMenuClick, which shows the repeat dialog or the
        // confirm dialog before anything is removed.
        cacheDialog.findViewById(R.id.cache_item_menu_delete).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onAppointmentMenuClick(v);
                cacheDialog.dismiss();
            }
        });

        cacheDialog.findViewById(R.id.cache_item_dialog_cancel_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cacheDialog.dismiss();
            }
        });
        cacheDialog.show();
    }

    /**
     * Builds the popup for an appointment in the hour view, mirroring the cache popup but with
     * hour_item ids, move-to-queue in place of move-to-hour, and a title without the asterisks.
     */
    public void showAppointmentSimpleMenuPopup(View v) {
        CsAppMl23Activity.selectedView = (AppointmentButton) v;

        final StyledDialog appointmentSlotDialog = new StyledDialog(hostActivity, R.style.custom_dialog_style);
        appointmentSlotDialog.setContentView(R.layout.hour_item_click_simple_dialog_ts);
        DateTimeFormats.applyTitleStyle(appointmentSlotDialog);
        appointmentSlotDialog.setCancelable(true);


        ContentValues appointmentValues = AppointmentDao.getAppointmentValues(((AppointmentButton) CsAppMl23Activity.selectedView).getAppointmentId(), (Context) activityRef, dbHelper);
        if (appointmentValues == null) {
            // When the row cannot be read, the dialog is never shown, but selectedView has already
            // been set to v.
            return;
        }
        java.util.Calendar targetCal = java.util.Calendar.getInstance();
        targetCal.set(
                appointmentValues.getAsInteger(activityRef.getString(R.string.tc_appointment_year)),
                appointmentValues.getAsInteger(activityRef.getString(R.string.tc_appointment_month)),
                appointmentValues.getAsInteger(activityRef.getString(R.string.tc_appointment_day)),
                appointmentValues.getAsInteger(activityRef.getString(R.string.tc_appointment_hour)),
                appointmentValues.getAsInteger(activityRef.getString(R.string.tc_appointment_minute))
        );

        // set date as title
        appointmentSlotDialog.setTitle(DateTimeFormats.formatDayOfWeek(getApplicationContext(), targetCal) + " - "
                + DateTimeFormats.formatFullDate(getApplicationContext(), targetCal) +
                " - " + DateTimeFormats.formatTimeOfDay(getApplicationContext(), targetCal));

        appointmentSlotDialog.findViewById(R.id.hour_item_menu_edit).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onAppointmentMenuClick(v);
                appointmentSlotDialog.dismiss();
            }
        });

        appointmentSlotDialog.findViewById(R.id.hour_item_menu_move2cache).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onAppointmentMenuClick(v);
                appointmentSlotDialog.dismiss();
            }
        });

        String personsList = appointmentValues.getAsString(getString(R.string.tc_rsv_persons_list));
        // The same flag bits as in the cache popup: 2 gates e-mail, 1 gates SMS, call and
        // WhatsApp.
        int personsAdminFlags = AppointmentDao.getContactFlags(personsList, getApplicationContext(), dbHelper);
        if ((personsAdminFlags & 2) != 0) {
        appointmentSlotDialog.findViewById(R.id.hour_item_menu_send_email).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PersonSelectDialog.showPersonsDialog(activityRef, dbHelper, appConfig, 2, 3, ((AppointmentButton) CsAppMl23Activity.selectedView).getAppointmentId(), null, appointmentSlotDialog, v.getId());
            }
        });} else {
            appointmentSlotDialog.findViewById(R.id.hour_item_menu_send_email_ll).setVisibility(View.GONE);
        }

        boolean useGsm = false;
        useGsm = (SettingsStore.getConfigValue(hostActivity, hostActivity.getString(R.string.app_cfg_param_useGsm)).trim().equals("Y"));

        if(!useGsm||!PhoneCallReceiver.isVoiceCapable(hostActivity)){
            appointmentSlotDialog.findViewById(R.id.hour_item_menu_call_ll).setVisibility(View.GONE);
        }
        if(!useGsm||!PhoneCallReceiver.isSmsCapable(hostActivity)){
            appointmentSlotDialog.findViewById(R.id.hour_item_menu_send_sms_ll).setVisibility(View.GONE);
        }

        // With GSM on and bit 1 set, listeners are attached, and the capability checks above may
        // already have hidden these rows. Otherwise both rows are hidden.
        if(useGsm&&(personsAdminFlags&1)!=0) {
        appointmentSlotDialog.findViewById(R.id.hour_item_menu_send_sms).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PersonSelectDialog.showPersonsDialog(activityRef, dbHelper, appConfig, 2, 4, ((AppointmentButton) CsAppMl23Activity.selectedView).getAppointmentId(), null, appointmentSlotDialog, v.getId());
            }
        });
            appointmentSlotDialog.findViewById(R.id.hour_item_menu_call).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    PersonSelectDialog.showPersonsDialog(activityRef, dbHelper, appConfig, 1, 4, ((AppointmentButton) CsAppMl23Activity.selectedView).getAppointmentId(), null, appointmentSlotDialog, v.getId());
                }
            });
        }else {
            appointmentSlotDialog.findViewById(R.id.hour_item_menu_send_sms_ll).setVisibility(View.GONE);
            appointmentSlotDialog.findViewById(R.id.hour_item_menu_call_ll).setVisibility(View.GONE);
        }

        // Sekcja Send via WhatsApp
        if(WhatsAppHelper.isWhatsAppInstalled(hostActivity) && (personsAdminFlags&1)!=0) {
            appointmentSlotDialog.findViewById(R.id.whatsapp_ll).setVisibility(View.VISIBLE);
            appointmentSlotDialog.findViewById(R.id.whatsapp_btn).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    PersonSelectDialog.showPersonsDialog(activityRef, dbHelper, appConfig,
                            1, 4, ((AppointmentButton) CsAppMl23Activity.selectedView).getAppointmentId(), null, appointmentSlotDialog, v.getId());
                }
            });
        }else{
            appointmentSlotDialog.findViewById(R.id.whatsapp_ll).setVisibility(View.GONE);
        }
        // Enable gps menu item
        Button b=(Button)appointmentSlotDialog.findViewById(R.id.hour_item_menu_gps);
        // Both coordinates at -1 hide the GPS row; otherwise it routes to onAppointmentMenuClick.
        ContentValues appVals = AppointmentDao.getAppointmentLocation(((AppointmentButton) CsAppMl23Activity.selectedView).getAppointmentId(), activityRef, dbHelper);
        if (appVals.getAsDouble("lat") == -1 && appVals.getAsDouble("lng") == -1)
        {
            appointmentSlotDialog.findViewById(R.id.hour_item_menu_gps_ll).setVisibility(View.GONE);
        }else {
            b.setTextColor(UiHelper.getColorFromAttr(hostActivity, R.attr.textWhiteColor));
            b.setEnabled(true);
            b.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onAppointmentMenuClick(v);
                    appointmentSlotDialog.dismiss();
                }
            });
            appointmentSlotDialog.findViewById(R.id.hour_item_menu_gps_ll).setVisibility(View.VISIBLE);
        }


        appointmentSlotDialog.findViewById(R.id.hour_item_menu_delete).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onAppointmentMenuClick(v);
                appointmentSlotDialog.dismiss();
            }
        });

        ((ImageButton) appointmentSlotDialog.findViewById(R.id.hour_item_dialog_cancel_btn)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                appointmentSlotDialog.dismiss();
            }
        });
        appointmentSlotDialog.show();
    }

    /**
     * Opens the add and put-from-queue menu for the highlighted hour slot. It relies on selectHour
     * having marked that slot and makes it the new selectedView.
     */
    public void showFreePlacePopup(View v) {
        java.util.Calendar selDateVal = CalendarDayBuilder.getSelectedDay(activityRef);
        String hourIndicator = "";
        LinearLayout layout = (LinearLayout) findViewById(R.id.hours);
// When several slots are highlighted, the last one in layout order becomes selectedView.
for(int i=0;i<layout.getChildCount();i++){
        if (layout.getChildAt(i) instanceof Button) {
            if (((SelectableCompatView) layout.getChildAt(i)).highlighted) {
                hourIndicator = ((Button) layout.getChildAt(i)).getText().toString();
                CsAppMl23Activity.selectedView = (Button) layout.getChildAt(i);
            }
        }
}
// Returns when the highlighted slot's text is shorter than four characters. That includes the case
// where no slot is highlighted and the text stays empty.
if(hourIndicator.length()<4)return;       if (!(CsAppMl23Activity.selectedView instanceof SelectableCompatView)) return;
        // A slot whose checked flag is set gets no menu.
        if (((SelectableCompatView) CsAppMl23Activity.selectedView).checked) return;

        // The queue counts as empty unless at least one child of cache_layout is an
        // AppointmentButton.
        boolean cacheEmpty = false;
        LinearLayout cacheLayout = (LinearLayout) findViewById(R.id.cache_layout);
        if (cacheLayout.getChildCount() == 0) {
            cacheEmpty = true;
        } else {
            cacheEmpty = true;
            for (int idx = 0; idx < cacheLayout.getChildCount(); idx++) {
                if (!(cacheLayout.getChildAt(idx) instanceof AppointmentButton)) continue;
                cacheEmpty = false;
                break;
            }
        }

        final StyledDialog cacheDialog = new StyledDialog(this, R.style.custom_dialog_style);
        cacheDialog.setContentView(R.layout.free_place_click_dialog_ts);
        cacheDialog.setTitle(
                DateTimeFormats.formatDayOfWeek(getApplicationContext(), selDateVal) + " - "
                + DateTimeFormats.formatFullDate(getApplicationContext(), selDateVal)
                + " - " + hourIndicator);
        DateTimeFormats.applyTitleStyle(cacheDialog);
        cacheDialog.setCancelable(true);

        cacheDialog.findViewById(R.id.hour_menu_add).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onHourMenuClick(v);
                cacheDialog.dismiss();
            }
        });
        // The put-from-queue row is hidden when there is nothing queued.
        if (cacheEmpty) cacheDialog.findViewById(R.id.hour_menu_put_from_cache_ll).setVisibility(View.GONE);
        else{
            cacheDialog.findViewById(R.id.hour_menu_put_from_cache).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onHourMenuClick(v);
                    cacheDialog.dismiss();
                }
            });
        }
        // The cancel id matches no case in onHourMenuClick, so the click only dismisses the
        // dialog.
        cacheDialog.findViewById(R.id.hour_dialog_cancel_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onHourMenuClick(v);
                cacheDialog.dismiss();
            }
        });
        cacheDialog.show();
    }

    /**
     * Opens the same slot menu for the clicked view v. It returns without a dialog when v is not a
     * SelectableCompatView or its checked flag is set.
     */
    public void showHourPopup(View v) {
        CsAppMl23Activity.selectedView = (Button) v;
        if (!(CsAppMl23Activity.selectedView instanceof SelectableCompatView)) return;
        if (((SelectableCompatView) CsAppMl23Activity.selectedView).checked) return;

        boolean cacheEmpty = false;
        LinearLayout cacheLayout = (LinearLayout) findViewById(R.id.cache_layout);
        if (cacheLayout.getChildCount() == 0) {
            cacheEmpty = true;
        } else {
            cacheEmpty = true;
            for (int idx = 0; idx < cacheLayout.getChildCount(); idx++) {
                if (!(cacheLayout.getChildAt(idx) instanceof AppointmentButton)) continue;
                cacheEmpty = false;
                break;
            }
        }

        CsAppMl23Activity.selectedView = (Button) v;
        java.util.Calendar selDateVal = CalendarDayBuilder.getSelectedDay(activityRef);

        final StyledDialog cacheDialog = new StyledDialog(this, R.style.custom_dialog_style);
        cacheDialog.setContentView(R.layout.hour_click_dialog_ts);
        cacheDialog.setTitle(
                DateTimeFormats.formatDayOfWeek(getApplicationContext(), selDateVal) + " - "
                + DateTimeFormats.formatFullDate(getApplicationContext(), selDateVal)
                + " - " + ((Button) v).getText().toString());
        DateTimeFormats.applyTitleStyle(cacheDialog);
        cacheDialog.setCancelable(true);

        cacheDialog.findViewById(R.id.hour_menu_add).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onHourMenuClick(v);
                cacheDialog.dismiss();
            }
        });
        if (cacheEmpty) {
            cacheDialog.findViewById(R.id.hour_menu_put_from_cache_ll).setVisibility(View.GONE);
            cacheDialog.findViewById(R.id.hour_menu_delete_ll).setVisibility(View.GONE);
        }else {
            cacheDialog.findViewById(R.id.hour_menu_put_from_cache).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onHourMenuClick(v);
                    cacheDialog.dismiss();
                }
            });
        }
        // The delete row is hidden whether or not the queue is empty, so this menu offers add,
        // put-from-queue and cancel only.
        cacheDialog.findViewById(R.id.hour_menu_delete_ll).setVisibility(View.GONE);
        cacheDialog.findViewById(R.id.hour_dialog_cancel_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onHourMenuClick(v);
                cacheDialog.dismiss();
            }
        });
        cacheDialog.show();
    }

    /**
     * Accepts any menu item and reports it as handled without acting on it.
     */
    public boolean smsQueueMenuPopupListenner(MenuItem item) {
        return true;
    }

    /**
     * Holds the single-or-series choice between a delete request and its confirmation.
     * handleMenuItem stores single_only_btn or whole_seq_btn here, and onAppointmentMenuClick
     * stores -1. removeCacheItem passes it to deleteAppointment, where whole_seq_btn widens the
     * delete to the whole series.
     */
    int pendingItemId=-1;
    /**
     * Confirm callback for deletes started from the hour popup. Only OK proceeds, and the queue
     * strip is left to the rebuild.
     */
    Handler.Callback hourDeleteCallback=new Handler.Callback() {
                public boolean handleMessage(Message msg) {
                    if(msg.arg1!=R.id.ok_btn) return false;
                    removeCacheItem(R.id.hour_item_menu_delete, pendingItemId);
                    return false;
                }
            };

    /**
     * Confirm callback for deletes started from the cache popup. On OK, removeCacheItem also drops
     * the button from the queue strip immediately.
     */
    Handler.Callback cacheDeleteCallback=new Handler.Callback() {
                public boolean handleMessage(Message msg) {
                    if(msg.arg1!=R.id.ok_btn) return false;
                    removeCacheItem(R.id.cache_item_menu_delete, pendingItemId);
                    return false;
                }
            };


}
