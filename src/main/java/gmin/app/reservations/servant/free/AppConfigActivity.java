/*
 * Settings screen of a reservation app, built around one config table whose rows are keyed by
 * parameter name. onCreate wires every widget to dialogs or sub-activities, and onStart copies
 * stored values into widgets and into fields that use -1, null or empty as a "not loaded yet"
 * marker. Each onStart fills only fields still holding that marker, so choices made in dialogs
 * survive a later onStart. Most choices stay in fields until saveSettings writes them on OK.
 * Reminder defaults, alert period, volume, distance unit and backup password are written at once.
 * Backup and restore run in BackupTask off the UI thread, against a directory picked through the
 * storage access framework.
 */
package gmin.app.reservations.servant.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import gmin.app.lib.modcsappcommon.StyledDialog;
import gmin.app.lib.modcsappcommon.saf.SafFsUtils;
import gmin.app.reservations.ts.free.ntbcp.ActNetDriveBcp;
import gmin.app.reservations.ts.free.rmd.ReminderService;
import gmin.app.reservations.ts.free.sync.BTmainActivity;
import gmin.app.reservations.ts.free.webcal.ActWebCal;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

/**
 * One activity instance owns the database helper opened in onCreate and closed in onDestroy. Inner
 * listeners and callbacks read and write its fields directly.
 */
public class AppConfigActivity extends android.app.Activity {
  /**
   * Used by saveSettings for the two auto-SMS flags, which are stored as "1" or "0".
   */
  SettingsStore appPrefs =null;
  /**
   * Every config update in this class goes through this helper's writable database. Each update
   * matches a row by parameter name and never inserts a row, so a missing row means the value is
   * simply not stored.
   */
  ReservationDb database =null;
  /**
   * Snapshot of all config values, keyed by the parameter-name string resources. It is reread in
   * onCreate, on every onStart and after saveRmdVolume, so the volume dialog always opens with the
   * last saved level.
   */
  ContentValues settingsRow =null;

  private AdView adView;
  private LinearLayout daysLayout=null;
    /**
     * Static, so they are shared by every instance in the process. onCreate resets all four to -1,
     * onStart loads them from config only while they are -1, and the time picker result overwrites
     * them. saveSettings writes a time only when both its hour and minute are 0 or more.
     */
    static 	int toHour,toMinute,fromHour,fromMinute;
  /**
   * Selects which branch BackupTask.doInBackground runs and which result handling onPostExecute
   * applies.
   */
  private static int BACKUP_MODE=1;
  private static int RESTORE_MODE=2;


  /**
   * Directory path passed to DbBackup.createBackup. It comes from the backup-path config row and
   * falls back to the external storage root when that row is blank.
   */
  private String backupPath =null;
  /**
   * Alias for this activity, so anonymous listeners and the inner task can pass it where an
   * Activity or Context is needed.
   */
  private Activity act = this;

  /**
   * Carries the result of a backup: the path returned by createBackup, which
   * showBackupResultDialog treats as failed when null or empty. Restore branches of
   * onActivityResult also set it, to the local file being restored.
   */
  String backupFilePath=null;
  /**
   * Source of a restore. It must be set before a RESTORE_MODE task is started, because
   * doInBackground reads it from the worker thread.
   */
  Uri restoreUri =null;
  /**
   * Created in onCreate. The auto-SMS checkbox listener uses it to post its delayed revert.
   */
  Handler handler = null;
  private long reloadMarker;

  /**
   * Request code for the sync activity. A RESULT_OK for it makes onActivityResult restart this
   * screen.
   */
  final int syncRequestCode=119;

  /**
   * Runs one backup or one restore per instance. The spinner overlay is shown in onPreExecute and
   * hidden in onPostExecute. The work itself runs in doInBackground on a worker thread. Results
   * are not returned; they travel through the activity field backupFilePath and this task's
   * restoreOk.
   */
  class BackupTask
      extends AsyncTask<Void,Void,Integer>
   {
    /**
     * Text shown under the spinner while the task runs.
     */
    String progressText;
    /**
     * Set only by a restore and read in onPostExecute. It stays false for a backup.
     */
    boolean restoreOk=false;
      int mode;
    public BackupTask(int mode,String text) {
      this.progressText = text;
      this.mode =mode;
    }


    /**
     * Runs on the UI thread before the work starts. It applies the helper's display orientation,
     * then shows the spinner overlay with the task's text.
     */
    @Override
    protected void onPreExecute() {
        OrientationHelper.applyDisplayOrientation(act);
      ((TextView) findViewById(R.id.progress_spinner_tv)).setText(this.progressText);
      findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
    }

    /**
     * Must not touch views, since it runs off the UI thread. The returned 1 is ignored; a backup
     * reports through backupFilePath and a restore through restoreOk. Any mode other than the two
     * constants does nothing.
     */
    @Override
    protected Integer doInBackground(Void[] param) {
      if(mode==BACKUP_MODE) {
        backupFilePath= DbBackup.createBackup(backupPath, act, database);
      } else if(mode==RESTORE_MODE) {
        // The restore is always run with the helper's decrypt mode, so it reads from restoreUri
        // whether that came from the document picker or from a local file.
        restoreOk=DbBackup.restoreBackup(false,BackupHelper.MODE_DECRYPT,restoreUri,act,database);
      }

      return 1;
    }

    @Override
    protected void onPostExecute(Integer val) {
        // act is initialised to this and never cleared in the shown code, so this guard only
        // matters if that changes.
        if(act ==null) return;
      findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
      if(mode==RESTORE_MODE) {
        // A successful restore shows the OK text in the overlay. After 400 ms it closes this
        // screen and starts a fresh one, so every widget is reloaded from the restored data.
        if (restoreOk) {
          ((TextView) findViewById(R.id.progress_spinner_tv)).setText(getResources().getString(R.string.text_ok));

          new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
              act.setResult(android.app.Activity.RESULT_OK);
              act.finish();
              // The new instance gets rst=1. Its onStart reads that extra and removes it, so the
              // battery-optimisation check there runs once per restart.
              Intent i = new Intent(act, act.getClass())
                  .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              i.putExtra("rst", 1);  //request application restart
              act.startActivity(i);
              act.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }//run
          }, 400);
        } else UiHelper.showTemporaryMessage(act, act.getString(R.string.text_failed));
      } else if(mode==BACKUP_MODE) {
          //hide progress spinner
          findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);

          // When the ntbcp preference is true, the local backup path is handed to ActNetDriveBcp
          // with tt=3. Otherwise the result dialog is shown here. hideCloudBackup sets this
          // preference to false on every onStart.
          if (
              AppConfigActivity.this.getSharedPreferences(getPackageName(), MODE_PRIVATE).getBoolean("ntbcp", false) == true
          ) {
              Intent i = new Intent(getApplicationContext(), ActNetDriveBcp.class);
              i.putExtra("tt", 3);
              i.putExtra("lbp", backupFilePath);
              startActivity(i);
          } else {
              showBackupResultDialog();
          }
      }
    }

  }

  /**
   * Finds the created backup inside the saved storage-access directory by its file name and shows
   * where it is. It returns without a dialog when no directory URI is saved, or when a backup path
   * exists but no file of that name is in the directory. A null or empty backupFilePath shows the
   * failure dialog. Example: backupFilePath "/x/y/bk.zip" gives the file name "bk.zip".
   */
  public void showBackupResultDialog() {
      String bfn="";
        // With a null path or one without a separator, bfn stays empty. findFile is then asked for
        // an empty name, and the failure branch of the dialog is used.
        if(backupFilePath!=null && backupFilePath.contains(File.separator)) {
            bfn =backupFilePath.substring(backupFilePath.lastIndexOf(File.separator)+1);
        }
            Uri dirFullUri = new SafFsUtils().getSavedAppDirUri(act);
            if (dirFullUri==null) return;

            androidx.documentfile.provider.DocumentFile dir = androidx.documentfile.provider.DocumentFile.fromTreeUri(act,dirFullUri);

            final androidx.documentfile.provider.DocumentFile backupFile = dir.findFile(bfn);
            // A missing file is only allowed through when the backup itself failed; then fileUri
            // and the shown path stay empty.
            if(backupFile ==null && backupFilePath!=null && !backupFilePath.isEmpty()) return;

            final Uri fileUri = backupFile==null ? null : backupFile.getUri();
            // The shown path is the part of the document URI path after its last ':', with a
            // separator put in front. Example: a path ending in "vol:Backups/bk.zip" is shown as
            // "/Backups/bk.zip".
            String backupFilePath_= fileUri==null ? "" : fileUri.getPath();
            backupFilePath_=backupFilePath_.substring(backupFilePath_.lastIndexOf(":")+1);
            backupFilePath_= File.separator+backupFilePath_;
            // The title picks the device-storage label when the URI path up to its first ':'
            // contains the dirUriStrPattern_primary string, and the SD-card label otherwise.
            String dlgTitle= fileUri==null ? "" : getString(fileUri.getPath().substring(0,fileUri.getPath().indexOf(":")).
                contains(getString(R.string.dirUriStrPattern_primary)) ?
                R.string.text_DeviceStorageC : R.string.text_SDcardStorageC);

      final StyledDialog mDialog = new StyledDialog(act, R.style.custom_dialog_style);
      mDialog.setContentView(R.layout.bcp_result_dlg);
      UiHelper.applyTitleStyle(mDialog);
      mDialog.setCancelable(true);

      // Failure layout: title " !", red "failed" text, a cancel icon on the OK button, and no
      // share button, since there is no file to send.
      if(backupFilePath==null || backupFilePath.isEmpty()) {
            mDialog.setTitle(" !");
            ((TextView) mDialog.findViewById(R.id.alert_text1)).setTextColor(UiHelper.getColorFromAttr(act,R.attr.textRedColor));
            ((TextView) mDialog.findViewById(R.id.alert_text1)).setText(getString(R.string.text_failed));
            ((android.widget.ImageButton) mDialog.findViewById(R.id.ok_btn)).setImageResource(R.drawable.ic_cancel);

            mDialog.findViewById(R.id.share_btn).setVisibility(View.GONE);
      } else {
          mDialog.setTitle(dlgTitle);
          ((TextView) mDialog.findViewById(R.id.alert_text1)).setMaxLines(6);
          ((TextView) mDialog.findViewById(R.id.alert_text1)).setText(backupFilePath_);
      }


      // Shares the backup document by its content URI. The read-permission grant lets the chosen
      // app open a document it has no access to itself. The subject is the app name, the backup
      // label and the current date and time formatted by DateTimeFormats.
      mDialog.findViewById(R.id.share_btn).setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v) {
          Intent sendIntent = new Intent();
          sendIntent.setAction(Intent.ACTION_SEND);
          sendIntent.setDataAndType(fileUri, "application/x-binary");
          Bundle extras = new Bundle();
          extras.putParcelable(Intent.EXTRA_STREAM, fileUri);
          sendIntent.putExtras(extras);
          sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name)+" - "+getString(R.string.text_BackupC)+"  "+ DateTimeFormats.formatDateTime(getApplicationContext(),Calendar.getInstance()));
          startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.text_Send)));
          mDialog.dismiss();
        }
      });
      mDialog.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v) {
          mDialog.dismiss();
        }
      });
      mDialog.show();
  }

  /**
   * Stores a reminder volume level straight into its config row, without waiting for OK, then
   * rereads settingsRow. The button shows the level as a percentage of the music stream maximum,
   * with integer division. Example: level 7 with a maximum of 15 shows 7*100/15 = "46 %".
   */
  public void saveRmdVolume(int volLevel) {
    String tblName= act.getString(R.string.db_tbl_config);
    //----
    ContentValues cv = new ContentValues();
    cv.clear();
    cv.put(act.getString(R.string.tc_cfg_param_value),""+volLevel );
    String whereClause = act.getString(R.string.tc_cfg_param_name)+" = ?";
    String[]whereParams={ act.getString(R.string.appCfg_rmdVolume) };
    database.getWritableDatabase().update(tblName, cv, whereClause, whereParams);
    settingsRow = SettingsStore.readConfigValues(
        getApplicationContext());

    AudioManager am = (AudioManager)
        act.getApplicationContext().getSystemService(AUDIO_SERVICE);
    ((Button)findViewById(R.id.rmdVol_btn)).setText((volLevel*100/am.getStreamMaxVolume(AudioManager.STREAM_MUSIC))+" %");
  }


  /**
   * Plain dialog titled with the File string, showing up to four lines of message.
   */
  public void showMessageDialog(String message) {
    final StyledDialog mDialog = new StyledDialog(act, R.style.custom_dialog_style);
    mDialog.setContentView(R.layout.tmessage);
    mDialog.setTitle(getString(R.string.text_File));
    UiHelper.applyTitleStyle(mDialog);
    mDialog.setCancelable(true);
    ((TextView) mDialog.findViewById(R.id.alert_text1)).setMaxLines(4);
    ((TextView) mDialog.findViewById(R.id.alert_text1)).setText(message);
    mDialog.show();
  }

   /**
    * Title and URI string of the reminder tone. Null means not loaded; onStart fills them from
    * config only while null, so a tone picked in the ringtone picker is not replaced by stored
    * values on a later onStart.
    */
   String ringtoneTitle=null,ringtoneUri=null;

  /**
   * On OK it writes every pending field into its config row, flags data as updated when a watched
   * value changed, sets RESULT_OK and finishes. On cancel it only sets RESULT_CANCELED and
   * finishes, so pending field changes are dropped. Settings stored earlier, such as the reminder
   * defaults, are not rolled back. Any other view finishes without setting a result. It always
   * returns true.
   */
  public boolean saveSettings(View view) {
    AutoCompleteTextView customerEdit = (AutoCompleteTextView)findViewById(R.id.customer_edit);
    boolean updated=false;

    if (view.getId()==R.id.ok_btn) {
      database.getWritableDatabase().setVersion(1);
      database.getWritableDatabase().setLocale(Locale.getDefault());
      database.getWritableDatabase().setLockingEnabled(true);
      String[] columns = new String[]{"_id"};

      String tblName=getApplicationContext().getResources().getString(R.string.db_tbl_config);

        //SHOW DAYS--------------
        String dayVal="";

        // Builds the shown-days value from the checkbox rows of daysLayout. Row 0 counts as 7 and
        // row c as c, which matches the 1=Monday through 7=Sunday decoding in onStart, so the
        // layout must list Sunday first and then Monday to Saturday. Example: checked boxes in
        // rows 0, 1 and 5 give "7,1,5". Nothing checked gives "".
        for(int c=0;c<daysLayout.getChildCount();c++) {
            if (!(daysLayout.getChildAt(c) instanceof LinearLayout)) continue;

            LinearLayout  ll = (LinearLayout)daysLayout.getChildAt(c);
            for(int k=0;k<ll.getChildCount();k++) {
                if(!(ll.getChildAt(k) instanceof CheckBox) ||
                    ((CheckBox)ll.getChildAt(k)).isChecked()==false ) continue;
                String dayVal_=(c==0) ? "7" : ""+c;  //first row is Sunday, stored as 7
                if(dayVal.length()==0) dayVal=dayVal_;
                else dayVal=dayVal+","+dayVal_;
            }

        }

      ContentValues cv = new ContentValues();
      cv.clear();
      cv.put(getApplicationContext().getResources().getString(R.string.tc_cfg_param_value),dayVal );

      // Only days, time slot and the from and to times count as watched values for updated. The
      // original values are captured on their first load in onStart.
      if(this.origShowDays!=null && this.origShowDays.equals(dayVal)==false ) updated=true;

      String whereClause = getApplicationContext().getResources().getString(R.string.tc_cfg_param_name)+" = ?";
      String[]whereParams={ getApplicationContext().getResources().getString(R.string.app_cfg_param_show_days) };
      database.getWritableDatabase().update(tblName, cv, whereClause, whereParams);
        //--------------

      cv.clear();
      cv.put(getApplicationContext().getResources().getString(R.string.tc_cfg_param_value),timeSlotMinutes );

      // origTimeSlotMinutes is an Integer and timeSlotMinutes an int, so != unboxes and compares
      // numbers rather than references.
      if(origTimeSlotMinutes!=null && origTimeSlotMinutes!=timeSlotMinutes  ) updated=true;

      whereClause = getApplicationContext().getResources().getString(R.string.tc_cfg_param_name)+" = ?";


      // whereClause stays the same; only the single where parameter is swapped for each setting.
      // The same array is reused below.
      whereParams[0]=getApplicationContext().getResources().getString(R.string.app_cfg_param_time_slot_size);
      database.getWritableDatabase().update(tblName, cv, whereClause, whereParams);

          //default reservation duration
          cv.clear();
          cv.put(getApplicationContext().getResources().getString(R.string.tc_cfg_param_value),defaultRsvDurMinutes);
          whereClause = getApplicationContext().getResources().getString(R.string.tc_cfg_param_name)+" = ?";
          whereParams[0]=getApplicationContext().getResources().getString(R.string.appCfg_defaultRsvDur);
          database.getWritableDatabase().update(tblName, cv, whereClause, whereParams);


      //time from
      if(fromHour>=0 && fromMinute>=0) {
          String col_val = "";
          if(fromMinute<10) col_val=""+fromHour+":0"+fromMinute;
          else  col_val=""+fromHour+":"+fromMinute;

          cv.clear();
          cv.put(getApplicationContext().getResources().getString(R.string.tc_cfg_param_value),col_val );

          whereClause = getApplicationContext().getResources().getString(R.string.tc_cfg_param_name)+" = ?";
          whereParams[0]=getApplicationContext().getResources().getString(R.string.app_cfg_param_show_from_hour);

          database.getWritableDatabase().update(tblName, cv, whereClause, whereParams);

          // && binds tighter than ||, so a change of either the hour or the minute against its
          // original marks the data as updated.
          if(origFromHour!=null && origFromHour.intValue()!=fromHour || origFromMinute!=null && origFromMinute.intValue()!=fromMinute) updated=true;
      }
        //time to
        if(toHour>=0 && toMinute>=0) {
            String col_val = "";
            if (toMinute < 10) col_val = "" + toHour + ":0" + toMinute;
            else col_val = "" + toHour + ":" + toMinute;

            cv.clear();
            cv.put(getApplicationContext().getResources().getString(R.string.tc_cfg_param_value), col_val);

            whereClause = getApplicationContext().getResources().getString(R.string.tc_cfg_param_name) + " = ?";
            whereParams[0] = getApplicationContext().getResources().getString(R.string.app_cfg_param_show_to_hour);

            database.getWritableDatabase().update(tblName, cv, whereClause, whereParams);
            if (origToHour != null && origToHour.intValue() != toHour || origToMinute != null && origToMinute.intValue() != toMinute)
                updated = true;
        }

      //--
      ServantDb.setDefaultServant(act,database,this.selectedGroupId);

      //keep days
      cv.clear();
      cv.put(getApplicationContext().getResources().getString(R.string.tc_cfg_param_value),keepDays );
      whereParams[0]=getApplicationContext().getResources().getString(R.string.app_cfg_param_keep_days);
      whereClause = getApplicationContext().getResources().getString(R.string.tc_cfg_param_name)+" = ?";
      database.getWritableDatabase().update(tblName, cv, whereClause, whereParams);

        //use as label
        cv.clear();
        cv.put(getApplicationContext().getResources().getString(R.string.tc_cfg_param_value),labelMode );
        whereClause = getApplicationContext().getResources().getString(R.string.tc_cfg_param_name)+" = ?";
        whereParams[0]=getApplicationContext().getResources().getString(R.string.app_cfg_param_use_as_label);
        database.getWritableDatabase().update(tblName, cv, whereClause, whereParams);

       //collision alert
        cv.clear();
        // Stored as 1 or 0; onStart treats any value above 0 as checked.
        cv.put(getResources().getString(R.string.tc_cfg_param_value),((CheckBox)findViewById(R.id.chk_collisions)).isChecked() ? 1 : 0 );
        whereClause = getResources().getString(R.string.tc_cfg_param_name)+" = ?";
        whereParams[0]=getResources().getString(R.string.app_cfg_param_alertOnCollisions);
        database.getWritableDatabase().update(tblName, cv, whereClause, whereParams);

       //gsm
        if(PhoneCallReceiver.isSmsCapable(act) || PhoneCallReceiver.isVoiceCapable(act)) {
              cv.clear();
              // Stored as "Y" or "N"; onStart checks the trimmed value against "Y".
              cv.put(getResources().getString(R.string.tc_cfg_param_value), ((CheckBox) findViewById(R.id.useSmsCall_cb)).isChecked() ? "Y" : "N");
              whereClause = getResources().getString(R.string.tc_cfg_param_name) + " = ?";
              whereParams[0] = getResources().getString(R.string.app_cfg_param_useGsm);
              database.getWritableDatabase().update(tblName, cv, whereClause, whereParams);

            cv.clear();
            cv.put(getResources().getString(R.string.tc_cfg_param_value), ((EditText) findViewById(R.id.sms_sign)).getText().toString().trim());
            whereClause = getResources().getString(R.string.tc_cfg_param_name) + " = ?";
            whereParams[0] = getResources().getString(R.string.app_cfg_param_sms_sign);
            database.getWritableDatabase().update(tblName, cv, whereClause, whereParams);
        }

                // The auto-SMS flags go through appPrefs.setConfigValue, not the table updates
                // above. onCreate reads them back through SettingsStore.getConfigValue and
                // compares with "1".
                if(((CheckBox)findViewById(R.id.sms_oncreated_cb)).isChecked()) //send auto messages
                    appPrefs.setConfigValue(act.getString(R.string.appCfg_autoSmsOnRsvCreated),"1");
                else appPrefs.setConfigValue(act.getString(R.string.appCfg_autoSmsOnRsvCreated),"0");
                if(((CheckBox)findViewById(R.id.sms_oncancelled_cb)).isChecked()) //send auto messages
                    appPrefs.setConfigValue(act.getString(R.string.appCfg_autoSmsOnRsvCancelled),"1");
                else appPrefs.setConfigValue(act.getString(R.string.appCfg_autoSmsOnRsvCancelled),"0");




       //sound notification alert
        cv.clear();
        // May store null when "silent" was picked. When no title was stored, onStart sets "?", and
        // that "?" is what gets written back here.
        cv.put(getResources().getString(R.string.tc_cfg_param_value),ringtoneTitle);
        whereClause = getApplicationContext().getResources().getString(R.string.tc_cfg_param_name)+" = ?";
        whereParams[0]=getResources().getString(R.string.appCfg_rmdToneName);
        database.getWritableDatabase().update(tblName, cv, whereClause, whereParams);

        //sound notification uri
        cv.clear();
        cv.put(getResources().getString(R.string.tc_cfg_param_value),ringtoneUri);
        whereClause = getApplicationContext().getResources().getString(R.string.tc_cfg_param_name)+" = ?";
        whereParams[0]=getResources().getString(R.string.appCfg_rmdToneUriStr);
        database.getWritableDatabase().update(tblName, cv, whereClause, whereParams);

    }//if ok_btn

    Intent extraData = new Intent();

    // When a watched value changed, the current time is recorded as the last data update for both
    // indexes 1 and 2 of WebCalSyncState.
    if (view.getId()==R.id.ok_btn) {
      if(updated==true) {
      WebCalSyncState syncState=new WebCalSyncState();
      syncState.setLastDataUpdate(act,System.currentTimeMillis(),1);
      syncState.setLastDataUpdate(act,System.currentTimeMillis(),2);
      }
      setResult(android.app.Activity.RESULT_OK,extraData);
    }
    else if (view.getId()==R.id.cancel_btn)
      setResult(android.app.Activity.RESULT_CANCELED,extraData);

    finish();
    return true;
  }

  /**
   * Dispatches the backup-path, backup and restore buttons; param is not read. Only the
   * backup-path button returns false. When no directory access is held, the backup button asks for
   * a directory first. The 17033 branch of onActivityResult then starts the backup after a pick.
   */
  public boolean handleButtonClick(View view,String param) {
    if(view.getId()==R.id.backup_path ) {
        SafFsUtils safu = new SafFsUtils();
        safu.launchAppDirPicker(act);
        return false;
    } else if(view.getId()==R.id.bcp_btn ) {
        SafFsUtils safu = new SafFsUtils();
        if(true==safu.hasAppDirAccess(act)) {
            new BackupTask(BACKUP_MODE,getResources().getString(R.string.text_backup_waitMsg)).execute();
        } else {
            safu.launchAppDirPickerSecond(act);
        }
    } else if(view.getId()==R.id.rst_btn ) {
        //Runtime permission
        if(true==PermissionHelper.requestPermissions(this,new
         Handler(), 1)) return true;
         SafFsUtils safu = new SafFsUtils();

        getSharedPreferences(getPackageName(), MODE_PRIVATE);
        Uri dirFullUri = (safu.hasAppDirAccess(act)) ? safu.getSavedAppDirUri(act) : null;
        // The document picker opens at the saved app directory when access to it is held, and with
        // no start location otherwise.
        safu.openDocumentPicker(act, dirFullUri);
     }
    return true;
  }


  /**
   * Resumes an interrupted restore click once PermissionHelper.onPermissionsResult returns 0. Any
   * other result leaves the restore unstarted.
   */
  @Override
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
   if(PermissionHelper.onPermissionsResult(this,new Handler(),requestCode,permissions,grantResults)==0) {
     handleButtonClick(findViewById(R.id.rst_btn),"");
   }
  }

  /**
   * Every branch below is skipped unless the result is RESULT_OK, so a cancelled picker, time
   * dialog or sync screen changes nothing. Results for the web calendar, group ordering and group
   * menu screens match no branch here.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    if(resultCode!=Activity.RESULT_OK) return;

    // Directory picked from the backup-path button: the pick is stored, and with access held the
    // old backup-path setting is migrated by SettingsStore.
    if (requestCode== 17032) {
      SafFsUtils safu = new SafFsUtils();
      safu.handlePickedAppDir(act, data);
      if (!safu.hasAppDirAccess(act))
        return;

        SettingsStore.migrateBcpPath(act);

      return;
    } else if (requestCode== 17033) {
          SafFsUtils safu = new SafFsUtils();
          safu.handlePickedAppDir(act, data);
          if (!safu.hasAppDirAccess(act))
            return;

            SettingsStore.migrateBcpPath(act);


            new BackupTask(BACKUP_MODE, getResources().getString(R.string.text_backup_waitMsg)).execute();
          return;

    } else if (requestCode== 17034) {
      SafFsUtils safu = new SafFsUtils();
      restoreUri= safu.getPickedUri(act,data);

      String dFileName=safu.getDisplayName(getApplicationContext(),restoreUri);
      if(dFileName.endsWith(getString(R.string.text_bcp_zipFileSuffix))) {
          new BackupTask(RESTORE_MODE, getResources().getString(R.string.text_restore_waitMsg)).execute();
      }
      return;

		} else if(requestCode == 31043) {
		    // A result carrying tt=4 ends here. Without an nbp extra a fatal message is shown.
		    // Otherwise the downloaded local file at nbp is restored.
		    if(data.hasExtra("tt") && data.getIntExtra("tt",-1)==4 )
		        return;

        if(!data.hasExtra("nbp")) {
            showMessageDialog("FATAL - cloud backup download problem !");
            return;
        }
        backupFilePath=data.getStringExtra("nbp");
        restoreUri = Uri.fromFile(new File(backupFilePath));

            new BackupTask(RESTORE_MODE, getResources().getString(R.string.text_restore_waitMsg)).execute();

    } else if (requestCode == this.getResources().getInteger(R.integer.MY_FILE_MANAGER_ACTIVITY_ID)) {
      backupPath = data.getStringExtra(this.getResources().getString(R.string.app_cfg_param_bcp_path));
      String shortPersonaText = backupPath.replace("/mnt", "");
      if(shortPersonaText.length()>12) {
        shortPersonaText.substring(0,7);
      }
      String tblName= getApplicationContext().getResources().getString(R.string.db_tbl_config);
      //----
      ContentValues cv = new ContentValues();
      cv.put(this.getResources().getString(R.string.tc_cfg_param_value), backupPath );
      String whereClause = getApplicationContext().getResources().getString(R.string.tc_cfg_param_name)+" = ?";
      String[]whereParams={this.getResources().getString(R.string.app_cfg_param_bcp_path) };
      this.database.getWritableDatabase().update(tblName, cv, whereClause, whereParams);
    }

    // The remaining checks are separate ifs, not part of the chain above, and each compares a
    // distinct request code. Here a local backup file given by path is restored.
    if (requestCode == 83928) {
    if(!data.hasExtra(this.getResources().getString(R.string.app_cfg_param_bcp_path))) return;
    backupFilePath = data.getStringExtra(this.getResources().getString(R.string.app_cfg_param_bcp_path));
    restoreUri = Uri.fromFile(new File(backupFilePath));
    new BackupTask(RESTORE_MODE, getResources().getString(R.string.text_restore_waitMsg)).execute();

  }

  //sound selection dialog

      if (requestCode == 121) {
          Uri pickedUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            ringtoneTitle = (String) (Object) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_TYPE);

            // getRingtone gives null for "silent" (a null URI) or a tone it cannot open; the title is then null.
            android.media.Ringtone picked = RingtoneManager.getRingtone(getApplicationContext(), pickedUri);
            ringtoneTitle= picked == null ? null : picked.getTitle(getApplicationContext());
            ringtoneUri=(pickedUri!=null ? pickedUri.toString() : null);
            if(ringtoneTitle!=null)
                ((Button)findViewById(R.id.rmdAlert_btn)).setText(ringtoneTitle);
            else
                ((Button)findViewById(R.id.rmdAlert_btn)).setText("-");
      }


      // Time picker result. svi names which button opened the picker, and h and m are the chosen
      // time. A result missing either h or m is dropped. The new time stays in the static fields
      // and the button label until saveSettings writes it.
      if(requestCode == 12763) {
        if(!data.hasExtra("svi")) return;

        if (data.getIntExtra("h", -1) == -1 || data.getIntExtra("m", -1) == -1) {
            return;
        }
              Calendar cal;
              if(data.getIntExtra("svi",-1)==R.id.from_btn) {
                  cal = Calendar.getInstance();
                  fromHour = data.getIntExtra("h", 0);
                  fromMinute = data.getIntExtra("m", 0);
                  cal.set(Calendar.SECOND, 0);
                  cal.set(Calendar.HOUR_OF_DAY, fromHour);
                  cal.set(Calendar.MINUTE, fromMinute);
                  ((Button) this.findViewById(R.id.from_btn)).setText(DateTimeFormats.formatTimeOfDay(getApplicationContext(), cal));
              } else if(data.getIntExtra("svi",-1)==R.id.to_btn) {
                  cal = Calendar.getInstance();
                  toHour = data.getIntExtra("h", 0);
                  toMinute = data.getIntExtra("m", 0);
                  cal.set(Calendar.SECOND, 0);
                  cal.set(Calendar.HOUR_OF_DAY, toHour);
                  cal.set(Calendar.MINUTE, toMinute);
                  ((Button) this.findViewById(R.id.to_btn)).setText(DateTimeFormats.formatTimeOfDay(getApplicationContext(), cal));
              }
          }

          // A template editor closed with OK; the sign and template labels are refreshed from
          // config, since the editor stores the templates itself.
          if (requestCode==31044) {
              updateSmsTemplateLabels();
          }


            // A successful sync restarts this screen after 400 ms in the same way as a successful
            // restore, with rst=1 for the new instance.
            if (requestCode==syncRequestCode) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        act.setResult(android.app.Activity.RESULT_OK);
                        act.finish();
                        Intent i = new Intent(act, act.getClass())
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.putExtra("rst", 1);  //request application restart
                        act.startActivity(i);
                        act.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }//run
                }, 400);
            }
        }

  /**
   * Builds the screen and attaches all listeners; stored values are loaded into the widgets later,
   * in onStart.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
      // The theme is applied before setContentView so inflated views use it. requestWindowFeature
      // must also come before setContentView, or the platform throws.
      UiHelper.applyThemeFromPrefs(act);
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.config_panel_layout);

    // The ad view is loaded and shown only when AdPolicy.isPurchaseRequired returns false;
    // otherwise it is hidden and adView stays null, which the lifecycle methods check.
    if(!AdPolicy.isPurchaseRequired(act)) {
        AdConsentManager acm = new AdConsentManager();
        adView = (AdView) findViewById(R.id.adView);
        adView.loadAd(acm.buildAdRequest(act));
        findViewById(R.id.adView).setVisibility(View.VISIBLE);
    } else findViewById(R.id.adView).setVisibility(View.GONE);

    appPrefs =new SettingsStore(this.getApplicationContext());
    settingsRow= SettingsStore.readConfigValues(this.getApplicationContext());
    database =new ReservationDb(this.getApplicationContext());
    handler =new Handler();
      // Resets the group and static time markers, so onStart loads fresh values instead of ones
      // left by an earlier instance in the same process.
      selectedGroupId=-1;
    toMinute=toHour=fromMinute=fromHour=-1;

      UiHelper.setThemeNameOnButton(act, (Button)findViewById(R.id.uiThemeSel_btn));
      findViewById(R.id.uiThemeSel_btn).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
              UiHelper.restartWithNextTheme(act);
          }
      });

    // Blank or whitespace-only stored paths fall back to the external storage root; otherwise the
    // stored value is used untrimmed.
    backupPath = settingsRow.getAsString(getResources().getString(R.string.app_cfg_param_bcp_path)).trim().equals("") ? Environment.getExternalStorageDirectory().getAbsolutePath() : settingsRow.getAsString(getResources().getString(R.string.app_cfg_param_bcp_path));

    ((Button)findViewById(R.id.calTimeslot_btn)).setOnClickListener(new View.OnClickListener(){
        @Override
      public void onClick(View v){
          ItemListDialog.showItemListDialog(act
                  , getString(R.string.text_CalendarTimeSlotC)
                  , ItemListDialog.SECTION_TIMESLOT
                  , timeSlotCallback);
        }
    });

            ((Button)findViewById(R.id.defaultRsvDur_btn)).setOnClickListener(new View.OnClickListener(){
        public void onClick(View v){
            ItemListDialog.showItemListDialog(act
                    , getString(R.string.text_DefaultVisitDurationC)
                    , ItemListDialog.SECTION_DURATION
                    , durationCallback);
          }
      });

          ((Button)findViewById(R.id.deleteAfter_btn)).setOnClickListener(new View.OnClickListener(){
              public void onClick(View v){
                  ItemListDialog.showItemListDialog(act
                          , getString(R.string.text_keep_days)
                          , ItemListDialog.SECTION_DELETE_AFTER
                          , keepCallback);
              }
          });
            //rsvBtnLabelMode_btn
    ((Button)findViewById(R.id.rsvBtnLabelMode_btn)).setOnClickListener(new View.OnClickListener(){
      public void onClick(View v){
          ItemListDialog.showItemListDialog(act
              , getString(R.string.text_use_as_btn_label)
              , ItemListDialog.SECTION_BUTTON_TEXT
              , labelCallback);
      }
  });

      ((Button)findViewById(R.id.from_btn)).setOnClickListener(new View.OnClickListener(){
          public void onClick(View view) {
              try {
                  Intent i = new Intent(getApplicationContext(), TimePickerDlgAct.class);
                  i.putExtra("h", fromHour);
                  i.putExtra("m", fromMinute);
                  i.putExtra("mg", timeSlotMinutes);
                  i.putExtra("svi", R.id.from_btn);
                  i.putExtra("tt","");
                  startActivityForResult(i, 12763);
              }catch(Exception e) {}
          }
      });
      ((Button)findViewById(R.id.to_btn)).setOnClickListener(new View.OnClickListener(){
          public void onClick(View view) {
              try {
                  Intent i = new Intent(getApplicationContext(), TimePickerDlgAct.class);
                  i.putExtra("h", toHour);
                  i.putExtra("m", toMinute);
                  i.putExtra("mg", timeSlotMinutes);
                  i.putExtra("svi", R.id.to_btn);
                  i.putExtra("tt","");
                  startActivityForResult(i, 12763);
              }catch(Exception e) {}
          }
      });

    this.findViewById(R.id.backup_path).setOnClickListener(new View.OnClickListener(){
      public void onClick(View v){
        handleButtonClick(v,"");
      }
    });

    ((ImageButton)this.findViewById(R.id.ok_btn)).setOnClickListener(new View.OnClickListener(){
      public void onClick(View v){
        saveSettings(v);
      }
    });
    ((ImageButton)this.findViewById(R.id.cancel_btn)).setOnClickListener(new View.OnClickListener(){
      public void onClick(View v){
        saveSettings(v);
      }
    });

    this.findViewById(R.id.webcalendar_btn).setOnClickListener(new View.OnClickListener(){
      public void onClick(View v){
          Intent i = new Intent(getApplicationContext(), ActWebCal.class);
          startActivityForResult(i,31045);

      }
    });


      ((Button)this.findViewById(R.id.group_select_btn)).setOnClickListener(new View.OnClickListener(){
          public void onClick(View v){
              GroupSelectDialog.showGroupSelectDialog(act,database,groupSelectCallback);
          }
      });

      ((ImageView)findViewById(R.id.sort_groups_btn)).setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
            ContentValues defSrvt=ServantDb.loadDefaultServant(act,database);
            if(defSrvt==null) return;

            Intent i = new Intent(getApplicationContext(), SetGrpListPositionAct.class);
            i.putExtra("id", defSrvt.getAsLong("_id"));
            startActivityForResult(i, 83930);
        }
      });

        ((View)this.findViewById(R.id.enable_groups_btn)).setOnClickListener(new View.OnClickListener() {
          public void onClick(View view) {
              Intent i = new Intent(getApplicationContext(), ActGroupMenuItems.class);
              startActivityForResult(i, 83941);
          }
      });

      ((View)findViewById(R.id.bcp_password_et)).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
              String pass = ((TextView)findViewById(R.id.bcp_password_et)).getText().toString();
              pass= pass==null ? "" : pass;

          NameEditDialog.showNameEditDialog(act,
              getString(R.string.text_PasswordC),pass,passwordCallback);
          }
      });

      ((View)this.findViewById(R.id.bcp_btn)).setOnClickListener(new View.OnClickListener() {
    public void onClick(View view) {
        handleButtonClick(view,"");
    }
      });
            ((View)this.findViewById(R.id.rst_btn)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                handleButtonClick(view,"");
            }
          });


      ((View)this.findViewById(R.id.sync_btn)).setOnClickListener(new View.OnClickListener()
      {
          public void onClick(View view) {
              Intent intent = new Intent(act, BTmainActivity.class);
              intent.setAction(android.content.Intent.ACTION_PICK);
              startActivityForResult(intent,syncRequestCode);
            }

      });

        // The GSM option and SMS signature rows are hidden when the device can neither send SMS
        // nor place calls, matching the condition saveSettings uses.
        if(PhoneCallReceiver.isSmsCapable(act)==false && PhoneCallReceiver.isVoiceCapable(act)==false) {
            ((RelativeLayout)findViewById(R.id.useSmsCall_rl)).setVisibility(View.GONE);
            ((LinearLayout)findViewById(R.id.smsSignText_ll)).setVisibility(View.GONE);
        }

      ((Button)findViewById(R.id.rmdAlert_btn)).setOnClickListener(new View.OnClickListener()
      {
      public void onClick(View view) {
        //Create the intent to show the ringtone picker
        Intent ringtoneIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        //Set the ringtone type of the ringtone
        ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,RingtoneManager.TYPE_NOTIFICATION);
        ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,act.getString(R.string.text_rmdAudioName) );
        //no ringtone preselected
        ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri)null) ;

        //send intent to receiving activity - result will come back to us
        startActivityForResult(ringtoneIntent,121);
      }
      });


      ((Button)findViewById(R.id.rmdVol_btn)).setOnClickListener(new View.OnClickListener()
      {
      public void onClick(View view) {
        VolumeDialog.show(act,database,Integer.parseInt(settingsRow.getAsString(act.getString(R.string.appCfg_rmdVolume))),ringtoneUri,
                volumeCallback);
      }
      });

      ((Button)findViewById(R.id.alertPeriod_btn)).setOnClickListener(new View.OnClickListener()
      {
      public void onClick(View view) {
        DialogUtils.showOptionsDialog(act
            ,alertPeriodCallback
            ,R.layout.sel_alert_period_dlg
            ,new int[]{R.id.per_3000ms,R.id.per_5000ms, R.id.per_10000ms, R.id.per_15000ms, R.id.per_30000ms}
            ,act.getString(R.string.text_AlarmRepeatingC)
            ,17
        );
      }
      });
            ((ImageView)findViewById(R.id.mem_mgr_btn)).setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                  Intent intent = new Intent(act, DiskSpaceInfoAct.class);
                  intent.setAction(android.content.Intent.ACTION_PICK);
                  startActivity(intent);
              }
            });


      //auto sms on reservation created / cancelled
      if(SettingsStore.getConfigValue(act,act.getString(R.string.appCfg_autoSmsOnRsvCreated)).equals("1")) ((CheckBox)findViewById(R.id.sms_oncreated_cb)).setChecked(true);
      else ((CheckBox)findViewById(R.id.sms_oncreated_cb)).setChecked(false);
      if(SettingsStore.getConfigValue(act,act.getString(R.string.appCfg_autoSmsOnRsvCancelled)).equals("1")) ((CheckBox)findViewById(R.id.sms_oncancelled_cb)).setChecked(true);
       else ((CheckBox)findViewById(R.id.sms_oncancelled_cb)).setChecked(false);
        // Shared by both auto-SMS checkboxes. Only a change to checked is examined. If the SMS
        // service is not installed, both boxes are cleared and the SMS library dialog is shown
        // after 120 ms, so the revert runs after this callback has returned.
        CompoundButton.OnCheckedChangeListener changeListener = new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton compoundButton, boolean isCheked) {
              if (isCheked == false) return;
              if (ReminderService.isSmsServiceInstalled(act)==false) {
                  handler.postDelayed(new Runnable() {
                      @Override
                      public void run() {
                          ((CheckBox) findViewById(R.id.sms_oncreated_cb)).setChecked(false);
                          ((CheckBox) findViewById(R.id.sms_oncancelled_cb)).setChecked(false);
                          ReminderService.showSmsLibRequiredDialog(act);
                      }
                  }, 120);
              }
          }
            };
      ((CheckBox)findViewById(R.id.sms_oncreated_cb)).setOnCheckedChangeListener(changeListener);
        ((CheckBox)findViewById(R.id.sms_oncancelled_cb)).setOnCheckedChangeListener(changeListener);

    // Template editors for modes 0 to 4 all return under 31044, which refreshes every template
    // label.
    findViewById(R.id.msg_simple_pattern_btn).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent i = new Intent(act, EditMessageTemplatesAct.class);
            i.putExtra("md",new Integer(0));
            startActivityForResult(i, 31044);
        }
    });
        findViewById(R.id.msg_ext_pattern_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(act, EditMessageTemplatesAct.class);
                i.putExtra("md",new Integer(1));
                startActivityForResult(i, 31044);
            }
        });

        findViewById(R.id.sms_rmd_pattern_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(act, EditMessageTemplatesAct.class);
                i.putExtra("md",new Integer(2));
                startActivityForResult(i, 31044);
            }
        });

        findViewById(R.id.sms_oncreated_pattern_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(act, EditMessageTemplatesAct.class);
                i.putExtra("md",new Integer(3));
                startActivityForResult(i, 31044);
            }
        });

        findViewById(R.id.sms_oncancelled_pattern_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(act, EditMessageTemplatesAct.class);
                i.putExtra("md",new Integer(4));
                startActivityForResult(i, 31044);
            }
        });

        //--------------
      try { //distance_unit

        if (Integer.parseInt(SettingsStore.getConfigValue(act, act.getString(R.string.appCfg_distanceUnit))) == 0)
            ((Button) findViewById(R.id.units_btn_iv)).setText("km");
        else ((Button) findViewById(R.id.units_btn_iv)).setText("mi");
      } catch(Exception e) {}

      ((Button)findViewById(R.id.units_btn_iv)).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
              try {
                  int curVal=Integer.parseInt(SettingsStore.getConfigValue(act, act.getString(R.string.appCfg_distanceUnit)));
                  int newVal= (curVal==0 ? 1 : 0);

                  SettingsStore.setConfigValue(act, act.getString(R.string.appCfg_distanceUnit),""+newVal);

                  if (newVal == 0)
                      ((Button) findViewById(R.id.units_btn_iv)).setText("km");
                  else
                      ((Button) findViewById(R.id.units_btn_iv)).setText("mi");
              } catch(Exception e) {}
          }
      });

      findViewById(R.id.paid_info_btn).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
              Intent i = new Intent(act, PurchaseProdAct.class);
              startActivity(i);
          }
      });

        // A failure while showing the version or wiring the store button is swallowed, leaving
        // those widgets as inflated.
        try {
            final gmin.app.lib.modcsappcommon.AppInfoHelper ai = new gmin.app.lib.modcsappcommon.AppInfoHelper();
            ai.showAppVersion(getApplicationContext(), (TextView) findViewById(R.id.appVersion_tv));

            findViewById(R.id.appStore_btn).setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View view) {
                            ai.openAppStore(act, "", false);
                        }
                    }
            );
        } catch(Exception e) {}
      //--------------

      SharedPreferences prefs=this.getSharedPreferences(this.getPackageName(), MODE_PRIVATE);
      ((TextView)findViewById(R.id.bcp_password_et)).setText(prefs.getString(getString(R.string.appBackupPass_shPrefName),""));

      // The chosen default reminder is stored by rmdCallback as soon as it is picked.
      this.findViewById(R.id.defaultRsvRmd_btn).setOnClickListener(new View.OnClickListener(){
          public void onClick(View v){
            ReminderTimeCalc.showReminderDialog(act,
                act.getString(R.string.text_Remind),
                R.layout.sel_rmd_dlg,
                new int[] { R.id.btn_normd, R.id.rmd_5m, R.id.rmd_15m, R.id.rmd_30m, R.id.rmd_1h, R.id.rmd_2h, R.id.rmd_4h, R.id.rmd_1d8, R.id.rmd_1d11, R.id.rmd_1d16, R.id.rmd_1d19 },
                rmdCallback);
          }});

            this.findViewById(R.id.defaultRsvSmsRmd_btn).setOnClickListener(new View.OnClickListener(){
                public void onClick(View v){
                    // SMS reminders are offered only on SMS-capable devices. Without the SMS
                    // service, the dialog asking for the SMS library is posted instead.
                    if(PhoneCallReceiver.isSmsCapable(act)==false) return;

                    if(ReminderService.isSmsServiceInstalled(act)==false ) {
                        // The dialog is posted to the main looper instead of being shown inside
                        // the click handler.
                        new Handler().post(new Runnable() {
                        public void run() {
                            ReminderService.showSmsLibRequiredDialog(act);
                        }});
                    } else {
                            ReminderTimeCalc.showReminderDialog(act,
                                act.getString(R.string.text_SmsRemind),
                                R.layout.sel_sms_rmd_dlg,
                                new int[] { R.id.btn_normd, R.id.rmd_15m, R.id.rmd_30m, R.id.rmd_1h, R.id.rmd_2h, R.id.rmd_4h, R.id.rmd_1d8, R.id.rmd_1d11, R.id.rmd_1d16, R.id.rmd_1d19 },
                                smsRmdCallback);
                    }
                }});

  }
  /**
   * Releases the ad view and the database helper. database is not reopened, so no config write may
   * run after this.
   */
  @Override
  protected void onDestroy() {
    if(adView!=null) adView.destroy();
    if(database!=null) database.close();
    super.onDestroy();
  }
  /**
   * Pauses the ad with the activity; onResume resumes it. Both skip when no ad was loaded.
   */
  @Override
  protected void onPause() {
    if(adView!=null) adView.pause();
    super.onPause();
  }
  @Override
  protected void onResume() {
    super.onResume();
    if(adView!=null) adView.resume();
  }

  /**
   * Loads every stored setting into fields and widgets. Fields already holding a value are kept,
   * so edits made before a stop and restart are not lost.
   */
  @Override
  protected void onStart() {
    super.onStart();

    int restart = 0;
    try {
      // The extra is removed right after it is read, so the restart check below runs only once for
      // the intent that carried it.
      restart =this.getIntent().getIntExtra("rst", 0);
      this.getIntent().removeExtra("rst");
    } catch(Exception e) {};

      // After a restart, and only when AppointmentDao reports an upcoming reminder while battery
      // optimisation still applies to the app, a hint is shown. Its callback asks the system to
      // exempt the app.
      if(restart == 1) {
         if (AppointmentDao.hasUpcomingReminder(act,database)) {
            gmin.app.lib.modcsappcommon.BatteryOptimizationHelper batteryHelper=new gmin.app.lib.modcsappcommon.BatteryOptimizationHelper();
            if(batteryHelper.isIgnoringBatteryOptimizations(act)==false) {
                UiHelper.showUsageHint(act,act.getString(R.string.text_batteryOptimiserOFFrequired),null,new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message message) {
                        batteryHelper.requestIgnoreBatteryOptimizations(act);
                        return false;
                    }
                });

            }
          }
      }


    // Reread on every start, so values stored by other screens, such as the message templates,
    // show up here.
    settingsRow = SettingsStore.readConfigValues(this.getApplicationContext());
    if(this.backupPath.trim().equals("")) {
      this.backupPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    }
    String shortPersonaText = backupPath.replace("/mnt","");
    if(shortPersonaText.length()>12) shortPersonaText = shortPersonaText.substring(0,7);


        // Runs on every start. It stores ntbcp as false and hides and disables the cloud checkbox.
        hideCloudBackup();

      setTitle(this.getResources().getString(R.string.text_act_title_new_settings)
            );

        // The reminder defaults are always reread from config, since their callbacks store them at
        // once. An unparsable value leaves -1, which is passed to the label and icon helpers.
        rsvRmdMinutes = -1;
        try {
            rsvRmdMinutes = Integer.parseInt(SettingsStore.getConfigValue(act, getString(R.string.appCfg_defaultRsvRmd)));
        }catch(Exception e) {}

        ((TextView) findViewById(R.id.rsv_rmdmins_btn)).setText(ReminderTimeCalc.getReminderLabel(act, rsvRmdMinutes));
        updateRmdIcon();

        rsvSmsRmdMinutes = -1;
        try {
            rsvSmsRmdMinutes = Integer.parseInt(SettingsStore.getConfigValue(act, getString(R.string.appCfg_defaultRsvSmsRmd)));
        }catch(Exception e) {}

        ((TextView) findViewById(R.id.rsv_sms_rmdmins_btn)).setText(ReminderTimeCalc.getReminderLabel(act, rsvSmsRmdMinutes));
        updateSmsRmdIcon();

      // daysLayout is assigned only here, so saveSettings depends on onStart having run, as it
      // does before any click.
      daysLayout =(LinearLayout)this.findViewById(R.id.days_chk_layout);
    //load from settings table -------------
    String persistString = settingsRow.getAsString(getResources().getString(R.string.app_cfg_param_show_days));
    // The original days are captured only on the first start of this instance, so later starts do
    // not move the base used for change detection.
    if(origShowDays==null) origShowDays=new String(persistString);
    // An empty stored value leaves the checkboxes as inflated. Otherwise all are cleared and each
    // listed number checks its day. Example: "1,3,7" checks Monday, Wednesday and Sunday. Numbers
    // outside 1 to 7 are ignored.
    if(persistString.length()>0) {
      //Clear checkboxes ----------
      for(int c=0;c<daysLayout.getChildCount();c++) {
        if (!(daysLayout.getChildAt(c) instanceof LinearLayout)) continue;

        LinearLayout  ll = (LinearLayout)daysLayout.getChildAt(c);
        for(int k=0;k<ll.getChildCount();k++) {
          if(!(ll.getChildAt(k) instanceof CheckBox) ) continue;
          ((CheckBox)ll.getChildAt(k)).setChecked(false);
        }

      }


      String[] vals = persistString.split(",");
      CheckBox cb; //monday=1 ... sunday=7
      for(String val : vals) {
        switch(Integer.parseInt(val)) {
          case 1:
            cb = (CheckBox)this.findViewById(R.id.chk_monday);
            break;
          case 2:
            cb = (CheckBox)this.findViewById(R.id.chk_tuesday);
            break;
          case 3:
            cb = (CheckBox)this.findViewById(R.id.chk_wednesday);
            break;
          case 4:
            cb = (CheckBox)this.findViewById(R.id.chk_thursday);
            break;
          case 5:
            cb = (CheckBox)this.findViewById(R.id.chk_friday);
            break;
          case 6:
            cb = (CheckBox)this.findViewById(R.id.chk_saturday);
            break;
          case 7:
            cb = (CheckBox)this.findViewById(R.id.chk_sunday);
            break;
          default:
            cb = null;
            break;
        }
        if(cb!=null) cb.setChecked(true);
      }
    }


      //-------------------------------
          if(timeSlotMinutes == -1) {
            timeSlotMinutes = settingsRow.getAsInteger(getResources().getString(R.string.app_cfg_param_time_slot_size));
              if(origTimeSlotMinutes==null)
                  origTimeSlotMinutes=new Integer(timeSlotMinutes);
          }
          updateTimeSlotLabel();
//---
          if(defaultRsvDurMinutes == -1) {
              defaultRsvDurMinutes = settingsRow.getAsInteger(getResources().getString(R.string.appCfg_defaultRsvDur));
          }


          updateDefaultDurationLabel();
          //time from hour
          if(fromHour==-1) {
            reloadMarker=-1;
            loadFromHour();
          }
        //time to hour
        if(toHour==-1) {
            reloadMarker=-1;
            loadToHour();
        }

          //


        if(selectedGroupId == -1) {
            try {
                ContentValues defSrv = ServantDb.loadDefaultServant(act, database);
                selectedGroupId = defSrv.getAsLong("_id");
                setGroupButton(selectedGroupId
                        , defSrv.getAsInteger(getResources().getString(R.string.tc_servant_const_id))
                        , defSrv.getAsString(getResources().getString(R.string.tc_servant_surname)) + defSrv.getAsString(getResources().getString(R.string.tc_servant_name))
                );
            } catch(Exception ex) {}
        }

          // Loaded while empty or null; keepCallback fills it with one of five tokens.
          if(keepDays==null || keepDays.isEmpty()) keepDays= settingsRow.getAsString(act.getResources().getString(R.string.app_cfg_param_keep_days));
          updateKeepLabel();

            if(labelMode==-1) labelMode=settingsRow.getAsInteger(getResources().getString(R.string.app_cfg_param_use_as_label));
            updateLabelModeLabel();


      if(settingsRow.getAsInteger(getResources().getString(R.string.app_cfg_param_alertOnCollisions))>0) ((CheckBox)findViewById(R.id.chk_collisions)).setChecked(true);
      else ((CheckBox)findViewById(R.id.chk_collisions)).setChecked(false);
        if(PhoneCallReceiver.isSmsCapable(act) || PhoneCallReceiver.isVoiceCapable(act)) {


              if(settingsRow.getAsString(getResources().getString(R.string.app_cfg_param_useGsm)).trim().equals("Y"))
                  ((CheckBox) findViewById(R.id.useSmsCall_cb)).setChecked(true);
              else
                  ((CheckBox) findViewById(R.id.useSmsCall_cb)).setChecked(false);


            updateSmsTemplateLabels();
        }




    // Tries to create the legacy backup directory when it is not one yet; any failure is ignored.
    File bcpFile = new File(backupPath);

    if(bcpFile.isDirectory()==false) {
      try {
        bcpFile.mkdirs();
      } catch(Exception e) {}
    }

    // A missing or empty stored title is shown as "?".
    if(ringtoneTitle==null) ringtoneTitle = settingsRow.getAsString(getApplicationContext().getResources().getString(R.string.appCfg_rmdToneName));
    if(ringtoneUri==null) ringtoneUri = settingsRow.getAsString(getApplicationContext().getResources().getString(R.string.appCfg_rmdToneUriStr));


    if(ringtoneTitle==null) ringtoneTitle= "?";
    if(ringtoneTitle.isEmpty()) ringtoneTitle= "?";
    ((Button)findViewById(R.id.rmdAlert_btn)).setText(ringtoneTitle);

    // Same percentage as saveRmdVolume: the stored level times 100, divided with integer division
    // by the music stream maximum.
    int cur_volume = Integer.parseInt(settingsRow.getAsString(getApplicationContext().getResources().getString(R.string.appCfg_rmdVolume)));

    AudioManager am = (AudioManager)
        act.getApplicationContext().getSystemService(AUDIO_SERVICE);
    ((Button)findViewById(R.id.rmdVol_btn)).setText((cur_volume*100/am.getStreamMaxVolume(AudioManager.STREAM_MUSIC))+" %");


        // Falls back to 10000 ms when the stored value is missing or not a number.
        int alertPeriod=10000;
        try {
            alertPeriod = Integer.parseInt(SettingsStore.getConfigValue(act, act.getString(R.string.appCfg_alertPeriodMs)));
        } catch(Exception e) {}
        ((Button)findViewById(R.id.alertPeriod_btn)).setText(act.getString(alertPeriodLabelRes(alertPeriod)));

      // A stored timestamp longer than three characters is read as epoch milliseconds. It is shown
      // as day, abbreviated month, year and 24-hour time in the default locale.
      String lastSyncTs= settingsRow.getAsString(getApplicationContext().getResources().getString(R.string.app_cfg_param_lastSyncTs));
        if(lastSyncTs!=null && lastSyncTs.trim().length()>3) {
            long v = Long.parseLong(lastSyncTs);
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(v);
            ((TextView)findViewById(R.id.sync_date)).setText(
                String.format(Locale.getDefault(),"%te-%tb-%tY %tR"
                ,c,c,c,c
                ));
        }
  }


    /**
     * Shows the servant's icon as the button background with white text, and records servId as the
     * group saveSettings will store as default.
     */
    private void setGroupButton(long servId,int servantConstId,String mButtonText) {
        ((Button)act.findViewById(R.id.group_select_btn)).setBackgroundResource(
                ServantDb.getServantIconRes(act, servantConstId));
        ((Button)act.findViewById(R.id.group_select_btn)).setTextColor(Color.WHITE);
        ((Button)act.findViewById(R.id.group_select_btn)).setText(mButtonText);
        selectedGroupId = servId;
    }

    /**
     * Maps the five supported periods, in milliseconds, to their label strings.
     */
    private int alertPeriodLabelRes(int ms) {
        switch (ms) {
            case 3000:
                return R.string.text_3secs;
            case 5000:
                return R.string.text_5secs;
            case 10000:
                return R.string.text_10secs;
            case 15000:
                return R.string.text_15secs;
            case 30000:
                return R.string.text_30secs;
        }//switch

        return -1;
    }

    /**
     * Slot sizes of 5, 10, 15, 30 and 60 minutes have labels; any other value leaves the button
     * text unchanged.
     */
    private void updateTimeSlotLabel() {
        int numbId = -1;
        switch (timeSlotMinutes) {
            case 5:
                numbId = R.string.text_rsvDur_5min;
                break;

            case 10:
                numbId = R.string.text_rsvDur_10min;
                break;

            case 15:
                numbId = R.string.text_rsvDur_15min;
                break;


            case 30:
                numbId = R.string.text_rsvDur_30min;
                break;


            case 60:
                numbId = R.string.text_rsvDur_1h;
                break;
        }
        if (numbId == -1) return;

        ((Button) act.findViewById(R.id.calTimeslot_btn)).setText(act.getString(numbId));
    }

    /**
     * Labels the default reservation duration in minutes, with 0 meaning automatic. A value not in
     * the list leaves the button text unchanged.
     */
    private void updateDefaultDurationLabel() {
        int numbId = -1;
        switch (defaultRsvDurMinutes) {
            case 0:
                numbId = R.string.text_rsvDur_auto;
                break;
            case 5:
                numbId = R.string.text_rsvDur_5min;
                break;
            case 10:
                numbId = R.string.text_rsvDur_10min;
                break;
            case 15:
                numbId = R.string.text_rsvDur_15min;
                break;
            case 30:
                numbId = R.string.text_rsvDur_30min;
                break;
            case 45:
                numbId = R.string.text_rsvDur_45min;
                break;
            case 60:
                numbId = R.string.text_rsvDur_1h;
                break;
            case 90:
                numbId = R.string.text_rsvDur_1h5;
                break;
            case 120:
                numbId = R.string.text_rsvDur_2h;
                break;
            case 150:
                numbId = R.string.text_rsvDur_2h5;
                break;
            case 180:
                numbId = R.string.text_rsvDur_3h;
                break;
            case 210:
                numbId = R.string.text_rsvDur_3h5;
                break;
            case 240:
                numbId = R.string.text_rsvDur_4h;
                break;
            case 270:
                numbId = R.string.text_rsvDur_4h5;
                break;
            case 5*60:
                numbId = R.string.text_rsvDur_5h;
                break;
            case 6*60:
                numbId = R.string.text_rsvDur_6h;
                break;
            case 7*60:
                numbId = R.string.text_rsvDur_7h;
                break;
            case 8*60:
                numbId = R.string.text_rsvDur_8h;
                break;
            case 10*60:
                numbId = R.string.text_rsvDur_10h;
                break;
            case 12*60:
                numbId = R.string.text_rsvDur_12h;
                break;

        }
        if (numbId == -1) return;

        ((Button) act.findViewById(R.id.defaultRsvDur_btn)).setText(act.getString(numbId));
    }
    /**
     * Minutes; -1 until onStart loads it or durationCallback sets it.
     */
    private int defaultRsvDurMinutes= -1;

    /**
     * Label modes are compared with integer resources, the same ones labelCallback stores. An
     * unknown mode leaves the button text unchanged.
     */
    private void updateLabelModeLabel() {
        int numbId = -1;
            if(labelMode== getResources().getInteger(R.integer.OPT_LABEL_USE_TITLE))
                numbId= R.string.text_use_title;
            else if(labelMode== getResources().getInteger(R.integer.OPT_LABEL_USE_NAME))
                numbId= R.string.text_use_name;
            else if(labelMode== getResources().getInteger(R.integer.OPT_LABEL_USE_GROUP))
                numbId= R.string.text_group_name;
            else return;
        ((Button) act.findViewById(R.id.rsvBtnLabelMode_btn)).setText(act.getString(numbId));
    }

    /**
     * The keep-days tokens are the ones keepCallback produces. An empty value or unknown token
     * leaves the button unchanged.
     */
    private void updateKeepLabel() {
        if(keepDays==null||keepDays.isEmpty()) return;

        int numbId=-1;

        if(keepDays.equals("ALWAYS")) numbId=R.string.text_keep_always;
        else if(keepDays.equals("DAY")) numbId=R.string.text_keep_1d;
        else if(keepDays.equals("WEEK"))       numbId=R.string.text_keep_1w;
        else if(keepDays.equals("MONTH")) numbId=R.string.text_keep_1m;
        else if(keepDays.equals("YEAR")) numbId=R.string.text_keep_1y;

        if(numbId==-1) return;

        ((Button) act.findViewById(R.id.deleteAfter_btn)).setText(act.getString(numbId));
    }
     /**
      * Empty, -1 and -2 mark values not yet loaded. saveSettings writes keepDays, timeSlotMinutes,
      * selectedGroupId and labelMode as they stand.
      */
     private String keepDays="";
     private int timeSlotMinutes = -1;
                 private long selectedGroupId=-1;
   private  int labelMode = -1;
    int rsvRmdMinutes=-2;
    int rsvSmsRmdMinutes=-2;

    //-------- vals, held on activity creation...
    private Integer origTimeSlotMinutes=null;//holding values to compare
    private Integer origFromHour=null,origFromMinute=null,origToHour=null,origToMinute=null;
    private String origShowDays=null;

    /**
     * Stores the backup password from a NameEditDialog result into shared preferences,
     * synchronously via commit, and shows it in the field. A result that is not a String is
     * ignored.
     */
    Handler.Callback passwordCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (!(message.obj instanceof String)) return false;
            String newValue = (String) message.obj;
            newValue = newValue == null ? "" : newValue;
            // Values longer than 32 characters are cut to their first 31. Example: a 40-character
            // entry is stored as its first 31 characters.
            if (newValue.isEmpty() == false)
                if (newValue.length() > 32)
                    newValue = newValue.substring(0, 31);

            SharedPreferences prefs = act.getSharedPreferences(act.getPackageName(), MODE_PRIVATE);

            SharedPreferences.Editor prefsEdit = prefs.edit();
            prefsEdit.putString(act.getString(R.string.appBackupPass_shPrefName), newValue);
            prefsEdit.commit();

            ((TextView)act.findViewById(R.id.bcp_password_et)).setText(newValue);
            return true;
        }
    };

    private void updateRmdIcon() {
        ((ImageView)act.findViewById(R.id.rsv_rmdmins_btn_ico)).setImageResource(
                ReminderTimeCalc.getClockDrawable(act,rsvRmdMinutes));
    }

    private void updateSmsRmdIcon() {
        ((ImageView)act.findViewById(R.id.rsv_sms_rmdmins_btn_ico)).setImageResource(
                ReminderTimeCalc.getClockDrawable(act,rsvSmsRmdMinutes));
    }


  /**
   * The chosen volume level arrives in arg1 and is stored at once by saveRmdVolume.
   */
  Handler.Callback volumeCallback =
          new Handler.Callback() {
              @Override
              public boolean handleMessage(Message data) {
                  final int newValue=data.arg1;
                  saveRmdVolume(newValue);
                  return true;
              }
          };

            /**
             * msg.obj must be the selected servant id as a Long. An id that loads no servant
             * returns false and leaves the button and selectedGroupId unchanged.
             */
            Handler.Callback groupSelectCallback =
            new Handler.Callback() {
              @Override
              public boolean handleMessage(Message msg) {
                long servantId = (Long)msg.obj;
                  ContentValues cv = ServantDb.loadServant(servantId,act, database);
                  if(cv==null) return false;

                  String servantName=cv.getAsString(getResources().getString(R.string.tc_servant_surname))+cv.getAsString(getResources().getString(R.string.tc_servant_name));

                setGroupButton(servantId
                        ,cv.getAsInteger(getResources().getString(R.string.tc_servant_const_id))
                        ,servantName
                        );
                return true;
            }
        };

        /**
         * Maps the chosen option id to a slot size in minutes. An unknown id is consumed without
         * changing the field. The new size is written only by saveSettings.
         */
        Handler.Callback timeSlotCallback =
          new Handler.Callback() {
              @Override
              public boolean handleMessage(Message msg) {
                  int minutes = -1;
                  switch (msg.arg1) {
                      case R.id.btn_calTimeslot_5min:
                          minutes = 5;
                          break;
                      case R.id.btn_calTimeslot_10min:
                          minutes = 10;
                          break;
                      case R.id.btn_calTimeslot_15min:
                          minutes = 15;
                          break;
                      case R.id.btn_calTimeslot_30min:
                          minutes = 30;
                          break;
                      case R.id.btn_calTimeslot_60min:
                          minutes = 60;
                          break;
                      default:
                          return true;
                  }
                  timeSlotMinutes = minutes;

                  updateTimeSlotLabel();
                  return true;
              }
          };
        /**
         * Maps the chosen option id to minutes, with 0 for automatic, using the same values
         * updateDefaultDurationLabel recognises. Example: the 2h5 option gives 2*60+30 = 150.
         */
        Handler.Callback durationCallback =
          new Handler.Callback() {
              @Override
              public boolean handleMessage(Message msg) {
                  int minutes = -1;
                  switch (msg.arg1) {
                      case R.id.btn_rsvDur_auto_ll:
                          minutes = 0;
                          break;
                      case R.id.btn_rsvDur_5min:
                          minutes = 5;
                          break;
                      case R.id.btn_rsvDur_10min:
                          minutes = 10;
                          break;
                      case R.id.btn_rsvDur_15min:
                          minutes = 15;
                          break;

                      case R.id.btn_rsvDur_30min:
                          minutes = 30;
                          break;
                      case R.id.btn_rsvDur_45min:
                          minutes = 45;
                          break;

                      case R.id.btn_rsvDur_1h:
                          minutes = 60;
                          break;
                      case R.id.btn_rsvDur_1h5:
                          minutes = 1*60 + 30;
                          break;

                      case R.id.btn_rsvDur_2h:
                          minutes = 2*60;
                          break;
                      case R.id.btn_rsvDur_2h5:
                          minutes = 2*60+30;
                          break;

                      case R.id.btn_rsvDur_3h:
                          minutes = 3*60;
                          break;
                      case R.id.btn_rsvDur_3h5:
                          minutes = 3*60+30;
                          break;

                      case R.id.btn_rsvDur_4h:
                          minutes = 4*60;
                          break;
                      case R.id.btn_rsvDur_4h5:
                          minutes = 4*60+30;
                          break;
                      case R.id.btn_rsvDur_5h:
                          minutes = 5*60;
                          break;
                      case R.id.btn_rsvDur_6h:
                          minutes = 6*60;
                          break;
                      case R.id.btn_rsvDur_7h:
                          minutes = 7*60;
                          break;
                      case R.id.btn_rsvDur_8h:
                          minutes = 8*60;
                          break;

                      case R.id.btn_rsvDur_10h:
                          minutes = 10*60;
                          break;
                      case R.id.btn_rsvDur_12h:
                          minutes = 12*60;
                          break;
                      default:
                          return true;
                  }
                  defaultRsvDurMinutes = minutes;

                  updateDefaultDurationLabel();
                  return true;
              }
          };
        /**
         * Maps the chosen option to one of five tokens, which updateKeepLabel and saveSettings use
         * as they stand. An unknown id changes nothing.
         */
        Handler.Callback keepCallback =
          new Handler.Callback() {
              @Override
              public boolean handleMessage(Message msg) {
                  String val="";
                  switch (msg.arg1) {
                      case R.id.btn_deleteAfter_never:
                          val="ALWAYS";
                          break;
                      case R.id.btn_deleteAfter_1d:
                          val="DAY";
                          break;
                      case R.id.btn_deleteAfter_1w:
                          val="WEEK";
                          break;
                      case R.id.btn_deleteAfter_1m:
                          val="MONTH";
                          break;
                      case R.id.btn_deleteAfter_1y:
                          val="YEAR";
                          break;
                      default:
                          return true;
                  }
                  keepDays = val;

                  updateKeepLabel();
                  return true;
              }
          };
        /**
         * arg1 carries the reminder minutes and obj the label text. A message without text changes
         * nothing; otherwise the default is stored at once.
         */
        Handler.Callback rmdCallback =
              new Handler.Callback() {
                  @Override
                  public boolean handleMessage(Message msg) {
                      if(msg.obj==null) return true;
                      rsvRmdMinutes = msg.arg1;
                      ((TextView)findViewById(R.id.rsv_rmdmins_btn)).setText((String)msg.obj);
                      updateRmdIcon();
                      SettingsStore.setConfigValue(act, act.getString(R.string.appCfg_defaultRsvRmd), rsvRmdMinutes+"");
                      return true;
                  }
              };
        /**
         * Same handling as rmdCallback, for the SMS reminder default and its own config row.
         */
        Handler.Callback smsRmdCallback =
              new Handler.Callback() {
                  @Override
                  public boolean handleMessage(Message msg) {
                      if(msg.obj==null) return true;
                      rsvSmsRmdMinutes = msg.arg1;
                      ((TextView)findViewById(R.id.rsv_sms_rmdmins_btn)).setText((String)msg.obj);
                      updateSmsRmdIcon();
                      SettingsStore.setConfigValue(act, act.getString(R.string.appCfg_defaultRsvSmsRmd), rsvSmsRmdMinutes+"");
                      return true;
                  }
              };
          /**
           * Stores the integer resource value for the picked label mode. An unknown id changes
           * nothing.
           */
          Handler.Callback labelCallback =
              new Handler.Callback() {
                  @Override
                  public boolean handleMessage(Message msg) {
                      int val=-1;
                      switch (msg.arg1) {
                          case R.id.btn_rsvBtnText_title:
                              val=act.getResources().getInteger(R.integer.OPT_LABEL_USE_TITLE);
                              break;
                          case R.id.btn_rsvBtnText_name:
                              val=act.getResources().getInteger(R.integer.OPT_LABEL_USE_NAME);
                              break;
                          case R.id.btn_rsvBtnText_grp:
                              val=act.getResources().getInteger(R.integer.OPT_LABEL_USE_GROUP);
                              break;
                          default:
                              return true;
                      }
                      labelMode = val;

                      updateLabelModeLabel();
                      return true;
                  }
              };

        /**
         * Maps the chosen option to milliseconds, relabels the button and stores the period at
         * once, without waiting for OK.
         */
        Handler.Callback alertPeriodCallback =
              new Handler.Callback() {
                  @Override
                  public boolean handleMessage(Message msg) {
                      int val=0;
                      switch (msg.arg1) {
                          case R.id.per_3000ms:
                              val=3000;
                              break;
                          case R.id.per_5000ms:
                              val=5000;
                              break;
                          case R.id.per_10000ms:
                              val=10000;
                              break;
                          case R.id.per_15000ms:
                              val=15000;
                              break;
                          case R.id.per_30000ms:
                              val=30000;
                              break;
                      }

                      ((Button)findViewById(R.id.alertPeriod_btn)).setText(act.getString(alertPeriodLabelRes(val)));
                      SettingsStore.setConfigValue(act, act.getString(R.string.appCfg_alertPeriodMs), val+"");

                      return true;
                  }
              };

          /**
           * Stores ntbcp as false, detaches the cloud checkbox's click listener, then unchecks,
           * disables and hides the checkbox and its icon.
           */
          private void hideCloudBackup() {
              SharedPreferences.Editor se = getSharedPreferences(getPackageName(), MODE_PRIVATE).edit();
              se.putBoolean("ntbcp",false);
              se.commit();

              ((CheckBox)findViewById(R.id.cloud_cb)).setOnClickListener(null);
              ((ImageView)findViewById(R.id.cloud_ico)).setImageResource(R.drawable.ic_cloud_bcp_off);
              ((CheckBox)findViewById(R.id.cloud_cb)).setChecked(false);
              ((CheckBox)findViewById(R.id.cloud_cb)).setEnabled(false);

              ((ImageView)findViewById(R.id.cloud_ico)).setVisibility(View.GONE);
              ((CheckBox)findViewById(R.id.cloud_cb)).setVisibility(View.GONE);
          }

          /**
           * Refreshes the SMS signature and the five template buttons from config. Line breaks in
           * the two auto-confirm templates become spaces so each shows as one line.
           */
          private void updateSmsTemplateLabels() {
              ((EditText)findViewById(R.id.sms_sign)).setText(SettingsStore.getConfigValue(act, act.getString(R.string.app_cfg_param_sms_sign)));

              ((Button)findViewById(R.id.msg_simple_pattern_btn)).setText(SettingsStore.getConfigValue(act, act.getString(R.string.appCfg_msgSimpleTemplate)));
              ((Button)findViewById(R.id.msg_ext_pattern_btn)).setText(SettingsStore.getConfigValue(act, act.getString(R.string.appCfg_msgExtTemplate)));
              ((Button)findViewById(R.id.sms_rmd_pattern_btn)).setText(SettingsStore.getConfigValue(act, act.getString(R.string.appCfg_msgRmdTemplate)));
              ((Button)findViewById(R.id.sms_oncreated_pattern_btn)).setText(SettingsStore.getConfigValue(act, act.getString(R.string.appCfg_msgAutoConfirmOnRsvCreatedTemplate)).replace("\n"," "));
              ((Button)findViewById(R.id.sms_oncancelled_pattern_btn)).setText(SettingsStore.getConfigValue(act, act.getString(R.string.appCfg_msgAutoConfirmOnRsvCancelTemplate)).replace("\n"," "));
          }

          /**
           * Parses the stored "H:MM" end time into the static fields and labels the button. A
           * failure at any step is swallowed and leaves the fields as far as parsing got. Example:
           * "18:x" sets toHour 18 but keeps toMinute -1, so saveSettings skips the end time.
           */
          private void loadToHour() {
              try {
                  String cfgValue = SettingsStore.getConfigValue(act, act.getString(R.string.app_cfg_param_show_to_hour));

                  toHour = Integer.parseInt(cfgValue.split(":")[0].trim());
                  toMinute = Integer.parseInt(cfgValue.split(":")[1].trim());
                  if(origToHour==null) origToHour=new Integer(toHour);
                  if(origToMinute==null) origToMinute=new Integer(toMinute);

                  String hText = DateTimeFormats.formatTimeOfDay(
                          getApplicationContext(), toHour, toMinute);
                  ((Button)findViewById(R.id.to_btn)).setText(hText);
              } catch(Exception e) {}
          }


          /**
           * Same parsing as loadToHour, for the start time and its button. Its originals are
           * likewise captured only on the first successful load.
           */
          private void loadFromHour() {
              try {
                  String cfgValue = SettingsStore.getConfigValue(act, act.getString(R.string.app_cfg_param_show_from_hour));

                  fromHour = Integer.parseInt(cfgValue.split(":")[0].trim());
                  fromMinute = Integer.parseInt(cfgValue.split(":")[1].trim());
                  if(origFromHour==null) origFromHour=new Integer(fromHour);
                  if(origFromMinute==null) origFromMinute=new Integer(fromMinute);

                  String hText = DateTimeFormats.formatTimeOfDay(
                          getApplicationContext(), fromHour, fromMinute);
                  ((Button) findViewById(R.id.from_btn)).setText(hText);
              } catch(Exception e) {}
          }
}
