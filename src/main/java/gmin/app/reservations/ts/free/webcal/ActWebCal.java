/*
 * Lets the user enter business details for a web calendar, saves them to config and asks
 * background services to create, update or clear the calendar. The OK button runs saveSettings,
 * which stores every field and checks the password and subscription. It then either requests a
 * server directory id, signing in with Google first if needed, or starts SrvcWebCal with action
 * GDA. Service results arrive on updateReceiver, which calls saveSettings again once an id is
 * known, so a first save runs as a chain of steps. The serverDir and clearOnUpdate fields carry
 * state between these steps and the receiver.
 */
package gmin.app.reservations.ts.free.webcal;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import gmin.app.reservations.servant.free.R;
import gmin.app.reservations.servant.free.UiHelper;
import gmin.app.reservations.servant.free.ConfirmDeleteDialog;
import gmin.app.reservations.servant.free.NameEditDialog;
import gmin.app.reservations.servant.free.SettingsStore;
import gmin.app.reservations.servant.free.AdPolicy;

/**
 * Settings screen for the web calendar. Edits are stored as SettingsStore config
 * values. Network work runs in services, and their results come back as local broadcasts that
 * updateReceiver handles.
 */
public class ActWebCal extends Activity
{
    private Activity activity = this;
    /**
     * Used only to post the delayed finish after an update status arrives.
     */
    private Handler  handler  = new Handler();
    /**
     * Last message dialog shown; onPause dismisses it and drops the reference.
     */
    private Dialog   dialog   = null;

    /**
     * Calendar id used as the server directory. Empty means none is known yet, which makes
     * saveSettings request one instead of uploading. It is loaded from config in onStart or set
     * from a .gsdr broadcast.
     */
    private String serverDir    = "";
    /**
     * Set by the delete confirmation so that the next successful .upst result also empties the
     * stored id and password.
     */
    private boolean clearOnUpdate = false;

    /**
     * Returns the non-empty e() value of the last signed-in account. Otherwise it launches the
     * sign-in screen and returns an empty string, so callers must read empty as waiting for
     * onActivityResult.
     */
    private String obtainAccountEmail(){

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        if (account!= null){
            if (!account.e().isEmpty())
                return account.e();
        }
        // no usable signed-in account: start the sign-in flow, result comes back in onActivityResult
        GoogleSignInOptions gsi = new GoogleSignInOptions.Builder(GoogleSignInOptions.f).b().build();
        // Request code 31093 is the one onActivityResult checks before it repeats the save.
        startActivityForResult(GoogleSignIn.getClient(this, gsi).getSignInIntent(), 31093);
        return "";

    }

    /**
     * All fields are written to config before any check, so a save that is rejected later still
     * keeps the typed values.
     */
    private void saveSettings(int okBtnId){

        boolean fullVersion= AdPolicy.isWebcalSubscriptionActive(getApplicationContext());

        String val = ((EditText) findViewById(R.id.password_et)).getText().toString();
        if (val!=null)
            SettingsStore.setConfigValue(activity, getString(R.string.appCfg_webCal_pass), val.trim());
        val = ((EditText) findViewById(R.id.co_name_et)).getText().toString();
        if (val!=null)
            SettingsStore.setConfigValue(activity, getString(R.string.appCfg_webCal_coName), val.trim());
        val = ((EditText) findViewById(R.id.co_descr_et)).getText().toString();
        if (val!=null)
            SettingsStore.setConfigValue(activity, getString(R.string.appCfg_webCal_coDescr), val.trim());
        val = ((EditText) findViewById(R.id.tel_no_et)).getText().toString();
        if (val!=null)
            SettingsStore.setConfigValue(activity, getString(R.string.appCfg_webCal_coTel), val.trim());
        val = ((EditText) findViewById(R.id.email_et)).getText().toString();
        if (val!=null)
            SettingsStore.setConfigValue(activity, getString(R.string.appCfg_webCal_coEma), val.trim());
        val = ((EditText) findViewById(R.id.gps_lat_et)).getText().toString();
        if (val!=null)
            SettingsStore.setConfigValue(activity, getString(R.string.appCfg_webCal_coLocLat), val.trim());
        val = ((EditText) findViewById(R.id.gps_lon_et)).getText().toString();
        if (val!=null)
            SettingsStore.setConfigValue(activity, getString(R.string.appCfg_webCal_coLocLng), val.trim());

        // Read from the view again, so the checks below see the same text that was just stored.
        String pass = ((EditText) findViewById(R.id.password_et)).getText().toString().trim();

        // An empty password gets a purchase message when there is no subscription, and otherwise a
        // prompt to enter one.
        if (pass==null || pass.isEmpty())
        {
            if (!fullVersion)
                dialog= UiHelper.showTemporaryMessage(activity, getString(R.string.text_PurchaseRenewalRquiredEx));
            else
                dialog= UiHelper.showTemporaryMessage(activity, getString(R.string.text_CreateEnterPasswordC));
            return;
        }
        // Example: a 65-character password is rejected here and nothing is sent, while 64
        // characters pass.
        if (pass.length() > 64) {
            dialog=UiHelper.showTemporaryMessage(activity, getString(R.string.text_PasswordC).replace(":", " !")+"\n"+getString(R.string.text_Max64LettersEx));
            return;
        }

        // Reached only with a valid password, so a missing subscription is reported here rather
        // than by the empty-password check.
        if(!fullVersion)
        {
            dialog= UiHelper.showTemporaryMessage(activity, getString(R.string.text_PurchaseRenewalRquiredEx));
            return;
        }

        // Without an id nothing can be uploaded yet. The id request is sent instead, and the .gsdr
        // handler calls saveSettings again once the id is stored.
        if (serverDir==null || serverDir.isEmpty()) {
            String email = obtainAccountEmail();

            // An empty email means sign-in was just launched; onActivityResult restarts the save
            // after it succeeds.
            if (email!=null && !email.isEmpty()) {

                Intent i= new Intent(getApplicationContext(), SrvcGetServerDir.class);
                i.putExtra("cgae", email);

                // The progress overlay is hidden again by updateReceiver when a result arrives.
                findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);

                // From Android 8.0 the service is started through startForegroundService.
                if (Build.VERSION.SDK_INT<Build.VERSION_CODES.O)
                    getApplicationContext().startService(i);
                else
                    ContextCompat.startForegroundService(activity, i);
            }
            return;
        }


        // With an id known, asks SrvcWebCal to upload; its result comes back as a .upst broadcast.
        Intent i=new Intent(getApplicationContext(), SrvcWebCal.class);
        i.setAction("GDA");
        i.putExtra("lbr", 1);

        findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.O)
            getApplicationContext().startService(i);
        else
            ContextCompat.startForegroundService(activity, i);

    }

    /**
     * Does nothing when the new password equals the stored one. Otherwise SrvcChgPass does the
     * change, and the stored value is replaced only when its .chpr broadcast reports success.
     */
    private void changePassword(String newPass){

        String oldPass = SettingsStore.getConfigValue(activity, getString(R.string.appCfg_webCal_pass));
        if (newPass.equals(oldPass))
            return;
        Intent i=new Intent(getApplicationContext(), SrvcChgPass.class);
        i.putExtra("newp", newPass);
        findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.O)
            getApplicationContext().startService(i);
        else
            ContextCompat.startForegroundService(activity, i);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // Only the sign-in request started by obtainAccountEmail is handled; a cancelled sign-in
        // ends silently.
        if (requestCode== 31093) {
            if (resultCode!= Activity.RESULT_OK)
                return;
            // On success the whole save is repeated, and this time it finds a signed-in account.
            if (GoogleSignIn.getSignedInAccountFromIntent(data).b()) {
                saveSettings(R.id.ok_btn);
            }
            else {
                dialog = UiHelper.showTemporaryMessage(activity, getApplicationContext().getString(R.string.text_failed));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        UiHelper.applyThemeFromPrefs(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_web_cal);

        findViewById(R.id.info_btn_iv).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent ai = new Intent(activity, ActWebCalUsageInfo.class);
                ai.putExtra("sdr", SettingsStore.getConfigValue(activity, getString(R.string.appCfg_webCal_subDir)));
                // Passes the stored id as sdr, so the info screen shows the user's own links, or
                // demos when the id is empty.
                startActivityForResult(ai, 21043);

            }
        });

        findViewById(R.id.password_chg_btn).setOnClickListener(new View.OnClickListener()
        {
           @Override
           public void onClick(View view)
           {
               // Empty input, or any button other than OK, leaves the password unchanged.
               NameEditDialog.showNameEditDialog(activity, getString(R.string.text_PasswordChangeE), "", new Handler.Callback() {
                   @Override
                   public boolean handleMessage(Message message) {
                       if (message.arg1 != R.id.ok_btn)
                           return false;
                       if (message.obj!=null && message.obj instanceof String)
                       {
                           if (((String)message.obj).isEmpty())
                               return false;
                           changePassword((String)message.obj);
                       }
                       return false;
                   }
               });

           }
       });

        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                saveSettings(view.getId());
            }
        });

        clearOnUpdate=false;
        findViewById(R.id.delete_btn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ConfirmDeleteDialog.showConfirmDialog(view, "?", new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message message) {
                        if (message.arg1==R.id.ok_btn){

                            // Business fields are reset to placeholders in config. The stored id
                            // and password are emptied only after the CCD request reports success
                            // through .upst.
                            SettingsStore.setConfigValue(getApplicationContext(), getString(R.string.appCfg_webCal_coName), "....");
                            SettingsStore.setConfigValue(getApplicationContext(), getString(R.string.appCfg_webCal_coDescr), "....");
                            SettingsStore.setConfigValue(getApplicationContext(), getString(R.string.appCfg_webCal_coTel), "");
                            SettingsStore.setConfigValue(getApplicationContext(), getString(R.string.appCfg_webCal_coEma), "");
                            SettingsStore.setConfigValue(getApplicationContext(), getString(R.string.appCfg_webCal_coLocLat), "0");
                            SettingsStore.setConfigValue(getApplicationContext(), getString(R.string.appCfg_webCal_coLocLng), "0");
                            clearOnUpdate = true;

                            Intent i=new Intent(getApplicationContext(), SrvcWebCal.class);
                            i.setAction("CCD");
                            i.putExtra("lbr", 1);

                            findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
                            if (Build.VERSION.SDK_INT<Build.VERSION_CODES.O)
                                getApplicationContext().startService(i);
                            else
                                ContextCompat.startForegroundService(activity, i);

                            // Calls onStart directly to reload the form from the placeholders just
                            // written.
                            onStart();
                        }
                        return false;
                    }
                }, false);

            }
        });

        // One receiver handles all three actions and tells them apart by action in onReceive.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter(getApplicationContext().getPackageName()+".gsdr"));
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter(getApplicationContext().getPackageName()+".upst"));
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter(getApplicationContext().getPackageName()+".chpr"));

    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // This one call removes every filter registered for the receiver.
        if (updateReceiver!=null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
    }

    @Override
    protected void onPause()
    {
        // Dismissed here so a message dialog does not outlive the visible activity.
        if (dialog != null)
            dialog.dismiss();
        dialog = null;
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

    }

    /**
     * Refills the form from config each time the activity becomes visible.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        ((EditText) findViewById(R.id.co_name_et)).setText(SettingsStore.getConfigValue(activity, getString(R.string.appCfg_webCal_coName)));
        ((EditText) findViewById(R.id.co_descr_et)).setText(SettingsStore.getConfigValue(activity, getString(R.string.appCfg_webCal_coDescr)));
        ((EditText) findViewById(R.id.tel_no_et)).setText(SettingsStore.getConfigValue(activity, getString(R.string.appCfg_webCal_coTel)));
        ((EditText) findViewById(R.id.email_et)).setText(SettingsStore.getConfigValue(activity, getString(R.string.appCfg_webCal_coEma)));
        ((EditText) findViewById(R.id.gps_lat_et)).setText(SettingsStore.getConfigValue(activity, getString(R.string.appCfg_webCal_coLocLat)));
        ((EditText) findViewById(R.id.gps_lon_et)).setText(SettingsStore.getConfigValue(activity, getString(R.string.appCfg_webCal_coLocLng)));
        String val= SettingsStore.getConfigValue(activity, getString(R.string.appCfg_webCal_pass));
        // Once a password is stored the field is read-only, and changes go through the change
        // dialog and SrvcChgPass.
        if (val==null || val.isEmpty()){
            ((EditText) findViewById(R.id.password_et)).setText("");
            ((EditText) findViewById(R.id.password_et)).setEnabled(true);
        }
        else {
            ((EditText) findViewById(R.id.password_et)).setText(val);
            ((EditText) findViewById(R.id.password_et)).setEnabled(false);
        }

        // An id already held in serverDir is kept; otherwise the stored one is loaded. The delete
        // button is enabled only when an id is known.
        if (serverDir==null || serverDir.isEmpty()){

            val =SettingsStore.getConfigValue(activity, getString(R.string.appCfg_webCal_subDir));
            if (val==null || val.isEmpty()){
                findViewById(R.id.delete_btn).setEnabled(false);
            }
            else{
                serverDir=val;
                ((TextView) findViewById(R.id.serverdir_tv)).setText(serverDir);
                findViewById(R.id.delete_btn).setEnabled(true);
            }
        }


    }

    // results of the web calendar services: server dir lookup, password change, update status
    private BroadcastReceiver updateReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(final Context context, final Intent intent){

            {
                if (intent.getAction().equals(getApplicationContext().getPackageName()+".gsdr"))
                {
                    // The overlay is hidden only for broadcasts carrying rcsd; a .gsdr broadcast
                    // without it leaves the overlay showing.
                    if (intent.hasExtra("rcsd")) {
                        findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);

                        // rc defaults to -1 when absent, so only an explicit 0 counts as success.
                        if (intent.getIntExtra("rc", -1) == 0) {
                            serverDir = intent.getStringExtra("rcsd");

                            // Accepts only all-digit ids such as "12345". Anything else shows an
                            // error, is not written to config and is not kept, so the next save asks again.
                            if (serverDir == null || serverDir.isEmpty() || !serverDir.matches("[0-9]+")) {
                                serverDir = "";
                                dialog = UiHelper.showTemporaryMessage(activity, getString(R.string.text_CreateGetCalIDErrE));
                                return;
                            }

                            // Stored before saveSettings is called, so its serverDir check now
                            // passes and the upload starts.
                            SettingsStore.setConfigValue(activity, getString(R.string.appCfg_webCal_subDir), serverDir);
                            ((TextView) findViewById(R.id.serverdir_tv)).setText(serverDir);
                            findViewById(R.id.delete_btn).setEnabled(true);
                            saveSettings(R.id.ok_btn);
                        }

                    }
                }

                if (intent.getAction().equals(getApplicationContext().getPackageName()+".chpr"))
                {
                    findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
                    // The reply carries the new password as np; an empty np is ignored even on
                    // success.
                    if (intent.getIntExtra("rc", -1)==0){
                        if (intent.getStringExtra("np")==null || intent.getStringExtra("np").isEmpty())
                            return;
                        try{
                            SettingsStore.setConfigValue(activity, getString(R.string.appCfg_webCal_pass), intent.getStringExtra("np") );
                            dialog= UiHelper.showTemporaryMessage(activity, getString(R.string.text_Updated)+": "+intent.getStringExtra("np"));
                            ((EditText) findViewById(R.id.password_et)).setText(intent.getStringExtra("np"));
                        }
                        catch (Exception ex){
                        }
                    }
                    else{
                        dialog= UiHelper.showTemporaryMessage(activity, getString(R.string.text_UpdateFailedEx));
                    }
                }

                if (intent.getAction().equals(getApplicationContext().getPackageName()+".upst"))
                {
                    String msg = "?";
                    findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
                    // Codes 101 and 102 report failure and 0 success; -1 (missing) and any other
                    // code keep the message "?".
                    switch (intent.getIntExtra("rc", -1)){
                        case 101:
                        case 102:
                            msg = getString(R.string.text_UpdateFailedEx);
                            break;
                        case 0:
                            msg =getString(R.string.text_Updated);
                            // After a delete the stored id and password are emptied only here,
                            // once the clear request has succeeded.
                            if (clearOnUpdate) {
                                clearOnUpdate = false;
                                SettingsStore.setConfigValue(getApplicationContext(), getString(R.string.appCfg_webCal_subDir),   "");
                                SettingsStore.setConfigValue(getApplicationContext(), getString(R.string.appCfg_webCal_pass), "");
                                ((TextView)findViewById(R.id.serverdir_tv)).setText("?");
                                ((EditText) findViewById(R.id.password_et)).setText("");
                            }

                            break;
                        case -1:
                        default:
                            break;
                    }

                    // Whatever the code, the message is shown and the activity finishes with
                    // RESULT_OK 2000 ms later, unless it is already finishing.
                    if (activity==null || activity.isFinishing())
                        return;
                    dialog= UiHelper.showTemporaryMessage(activity, msg);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            activity.setResult(RESULT_OK);
                            activity.finish();
                        }
                    }, 2000);
                    return;

                }

            }
        }
    };

}
