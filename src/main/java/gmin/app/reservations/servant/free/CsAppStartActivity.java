/*
 * Shows the launch screen while a worker thread prepares the app, then opens CsAppMl23Activity
 * with the "start_lang" extra and finishes. The worker thread first requests the user's ad-consent
 * status. It then creates missing tables and columns, adds config defaults and the history table,
 * and keeps the screen up for at least one second. Next it waits on consent, then hands over to
 * the next activity. onCreate builds the runnable and thread once. Below API 23 the thread starts
 * at once; otherwise it starts after the permission result, and onStart can also start it.
 * consentState is written by the consent callbacks and polled by the worker thread.
 */
package gmin.app.reservations.servant.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.TextView;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import gmin.app.lib.modcsappcommon.AdConsentSupport;

import java.net.MalformedURLException;
import java.net.URL;

public class CsAppStartActivity extends Activity
{
/**
 * Holds PermissionHelper.requestPermissions' result; while true, onStart does not start the worker
 * thread.
 */
private boolean waitingForPermissions=false;

SettingsStore configStore=null;

ReservationDb  dbHelper=null;

/**
 * Stays 0 until database setup has run once, so a repeated run of startTask skips
 * createTablesIfMissing and initDatabase.
 */
int initStep=0;

ConsentForm consentForm;

Runnable startTask=null;
Thread   startThread=null;
Handler  handler=new Handler();

String startLang=null;

/**
 * Lets the anonymous runnable and listeners refer to this activity.
 */
Activity activity=this;


// state of the ad consent request
int consentState=0;

/**
 * consentState moves from 0 (no request) to REQUESTED, then either FORM_SHOWN or ANSWERED. The
 * worker thread waits only in REQUESTED or FORM_SHOWN, so staying at 0 means no waiting at all.
 */
final int CONSENT_REQUESTED=1;
final int CONSENT_FORM_SHOWN=2;
final int CONSENT_ANSWERED=3;


/**
 * Request the user's ad consent status, unless consent handling is not available.
 */
private void requestConsent(Activity activity)
{
    // This reset keeps a form or state left from an earlier run from holding the worker thread.
    consentForm=null;
    consentState=0;


    // When state returns 0, consentState stays 0 and the worker thread goes straight to the next
    // activity.
    if(AdConsentSupport.state(activity)==0)
        return;

    ConsentInformation consentInformation = ConsentInformation.getInstance(activity);
    String[] publisherIds = {"pub-0000000000000000"};
    // This is set before the request is issued, so the worker thread waits for whichever callback
    // arrives.
    consentState=CONSENT_REQUESTED;
    consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
        @Override
        public void onConsentInfoUpdated(ConsentStatus consentStatus) {
            // User's consent status successfully updated.
            final AdConsentManager consentManager=new AdConsentManager();

            // When f() returns false, consent is simply stored as true. When it returns true, the
            // status decides what is stored.
            if (ConsentInformation.getInstance(activity).f()) {
                switch (consentStatus) {
                    case PERSONALIZED:
                        consentManager.setEuConsent(activity, true);
                        break;
                    case NON_PERSONALIZED:
                        consentManager.setEuConsent(activity, false);
                        break;
                    // For UNKNOWN the state becomes FORM_SHOWN instead of ANSWERED. Any other
                    // unlisted status returns with the state left at REQUESTED, so the worker
                    // thread waits out its 12 s limit.
                    case UNKNOWN:
                        // pop up a consent form
                        showConsentForm();
                        return;
                    default:
                        return;
                }

                consentState=CONSENT_ANSWERED;
            } // if is in EU
            else
            {
                consentManager.setEuConsent(activity, true);
                consentState=CONSENT_ANSWERED;
            }
        }

        @Override
        public void onFailedToUpdateConsentInfo(String errorDescription) {
            // no status available, so the start thread must not wait for a form
            consentState=CONSENT_ANSWERED;
        }
    }); // consentInformation.requestConsentInfoUpdate
} // requestConsent


/**
 * Probes the table with a one-row query on "_id". Any exception counts as a missing table and
 * triggers the CREATE statement. Returns false only when that statement throws, and true when the
 * table exists or was created.
 */
private boolean createTableIfMissing(String table, String query)
{
    Cursor cr=null;
    String[] columns={"_id"};
    boolean missing;

    try
    {
        cr=dbHelper.getWritableDatabase().query(table, columns, "", new String[0], "", "", "", "1");
        missing=false;
    }
    catch(Exception missing1)
    { missing=true; }

    if(cr!=null)
    {
        try
        { cr.close(); }
        catch(Exception cx)
        { }
    }

    if(missing)
    {
        try
        {
            dbHelper.getWritableDatabase().execSQL(query);
        }
        catch(Exception cx)
        {
            // the table could not be created
            return false;
        }

    }

    return true;
} // createTableIfMissing



private boolean addColumnIfMissing(String table, String column, String type, String default_value)
{
    Cursor cr=dbHelper.getReadableDatabase().rawQuery("PRAGMA table_info("+table+")",null);
    boolean missing=false;
    if(cr!=null && cr.moveToFirst()) {
        do {
            if (cr.getString(1).equals(column))
            {
                missing=false;
                break;
            }
            else
                missing = true;
        } while(cr.moveToNext());
    }

    if(missing==true)
        dbHelper.getWritableDatabase().execSQL("ALTER TABLE "+table+" ADD COLUMN "+column+" "+type+" DEFAULT "+default_value);

    if(cr!=null) cr.close();
    return true;
} // addColumnIfMissing;


private void showConsentForm()
{
    URL pppUrl=null;


    try
    {
        // If the resource URL is malformed, pppUrl stays null and is passed to the builder as it
        // is.
        pppUrl=new URL(activity.getString(R.string.appShPref_prvplcy_url));
    }
    catch(MalformedURLException ignored)
    { }


    // The listener acts only in a(), where it calls b() on the built form. The error and closed
    // callbacks leave consentState untouched.
    consentForm = new ConsentForm.Builder(activity, pppUrl)
            .withListener(new ConsentFormListener() {
                @Override
                public void a() {
                    // Consent form loaded successfully.
                    consentForm.b();
                }

                @Override
                public void onConsentFormError(String errorDescription) {
                    // Consent form error.
                }

                @Override
                public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                }

                @Override
                public void b() {
                }
            })
            .a()
            .b()
            .c();

    consentForm.a();
    // Because ANSWERED is never set here, the worker thread's first wait loop ends only when c()
    // returns true or the 12 s limit passes.
    consentState=CONSENT_FORM_SHOWN;
} // showConsentForm


/**
 * Add config. database entry only if no parameter with the given name exists, yet.
 */
private boolean putConfigIfAbsent(String name, String value)
{
    // first read the current set of parameters
    if(!SettingsStore.readConfigValues(this).containsKey(name))
    {
        String tbl=getResources().getString(R.string.db_tbl_config);
        SQLiteDatabase db=dbHelper.getWritableDatabase();
        ContentValues val=new ContentValues();

        val.clear();
        val.put(getResources().getString(R.string.tc_cfg_param_name), name);
        val.put(getResources().getString(R.string.tc_cfg_param_value), value);
        db.insertOrThrow(tbl, null, val);
    }

    return(true);
} // putConfigIfAbsent


/**
 * Do all those database related initialization tasks that are necessary to run the app.
 */
public boolean initDatabase()
{
    // add columns and config entries missing from databases of older versions
    addColumnIfMissing(getResources().getString(R.string.db_tbl_servant),
                       getResources().getString(R.string.tc_grp_list_position),
                       "INTEGER","-1");


    putConfigIfAbsent(getResources().getString(R.string.appCfg_paymentUnits),
                      getResources().getString(R.string.text_defaultPayUnit));


    addColumnIfMissing(getResources().getString(R.string.db_tbl_appointment),
            getResources().getString(R.string.tc_rsv_srvcs),
            "TEXT","''");

    putConfigIfAbsent(getResources().getString(R.string.appCfg_msgAutoConfirmOnRsvCreatedTemplate),
                      getResources().getString(R.string.msgText_autoConfirm_created));

    putConfigIfAbsent(getResources().getString(R.string.appCfg_msgAutoConfirmOnRsvCancelTemplate),
                      getResources().getString(R.string.msgText_autoConfirm_cancelled));

    putConfigIfAbsent(getResources().getString(R.string.appCfg_autoSmsOnRsvCreated),"0");

    putConfigIfAbsent(getResources().getString(R.string.appCfg_autoSmsOnRsvCancelled),"0");

    putConfigIfAbsent(getResources().getString(R.string.appCfg_alertPeriodMs),"10000");

    addColumnIfMissing(getResources().getString(R.string.db_tbl_user),
            getResources().getString(R.string.tc_user_loc_lat),
            "REAL", "-1.0");

    addColumnIfMissing(getResources().getString(R.string.db_tbl_user),
            getResources().getString(R.string.tc_user_loc_lng),
            "REAL", "-1.0");

    addColumnIfMissing(getResources().getString(R.string.db_tbl_appointment),
            getResources().getString(R.string.tc_rsv_loc_lat),
            "REAL", "-1.0");

    addColumnIfMissing(getResources().getString(R.string.db_tbl_appointment),
            getResources().getString(R.string.tc_rsv_loc_lng),
            "REAL", "-1.0");

    putConfigIfAbsent(getResources().getString(R.string.appCfg_distanceUnit),"0");

    // the maps' "track my location" switch, kept between openings
    putConfigIfAbsent(getResources().getString(R.string.appCfg_trackMyLocation),"0");

    // default location
    putConfigIfAbsent(getResources().getString(R.string.appCfg_lastKnownLocation),"52.516449,13.420381");


    putConfigIfAbsent(getResources().getString(R.string.appCfg_webCal_coName),"");

    putConfigIfAbsent(getResources().getString(R.string.appCfg_webCal_coDescr),"");

    putConfigIfAbsent(getResources().getString(R.string.appCfg_webCal_coTel),"");

    putConfigIfAbsent(getResources().getString(R.string.appCfg_webCal_coEma),"");

    putConfigIfAbsent(getResources().getString(R.string.appCfg_webCal_coLocLat),"");

    putConfigIfAbsent(getResources().getString(R.string.appCfg_webCal_coLocLng),"");

    putConfigIfAbsent(getResources().getString(R.string.appCfg_webCal_subDir),"");

    putConfigIfAbsent(getResources().getString(R.string.appCfg_webCal_pass),"");

    putConfigIfAbsent(getResources().getString(R.string.appCfg_webCal_orderNo),"");


    putConfigIfAbsent(getResources().getString(R.string.appCfg_defaultRsvRmd),"-1");


    putConfigIfAbsent(getResources().getString(R.string.appCfg_defaultRsvSmsRmd),"-1");


    addColumnIfMissing(getResources().getString(R.string.db_tbl_appointment),
            getResources().getString(R.string.tc_rsv_rtc_start_ts),
            "DATE","0");

    addColumnIfMissing(getResources().getString(R.string.db_tbl_appointment),
            getResources().getString(R.string.tc_rsv_rtc_duration_ms),
            "DATE","0");



    // determine whether the app was updated since the last time it was started
    try
    {
        // useGsm is set to "Y" only when the installed versionCode is 310 and the stored "spappv"
        // differs from it or is absent. For example, stored 305 and installed 310 sets it once; on
        // the next start stored 310 skips it. "spappv" is rewritten on every start.
        int ver=getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        SharedPreferences sharedPref=getSharedPreferences(getPackageName(),MODE_PRIVATE);
        int last_ver=sharedPref.getInt("spappv", -1);

        if(ver==310 && (last_ver==-1 || last_ver!=ver))
        {
            if(PhoneCallReceiver.isSmsCapable(activity) || PhoneCallReceiver.isVoiceCapable(activity))
                SettingsStore.setConfigValue(activity, activity.getString(R.string.app_cfg_param_useGsm), "Y");
        }


        SharedPreferences.Editor editor=sharedPref.edit();
        editor.putInt("spappv",ver);
        editor.commit();
    }
    catch(PackageManager.NameNotFoundException nf3)
    { nf3.printStackTrace(); }



    // create the reservation history table if missing
    boolean rcode=createTableIfMissing(activity.getString(R.string.db_tbl_history),
                                "CREATE TABLE "+activity.getString(R.string.db_tbl_history) +"("+
                                "_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
                                activity.getString(R.string.tc_hist_complete_ts)+" DATE DEFAULT -1,"+
                                activity.getString(R.string.tc_hist_title)+" TEXT DEFAULT '',"+
                                activity.getString(R.string.tc_hist_td_due_ts)+" DATE DEFAULT -1,"+
                                activity.getString(R.string.tc_hist_rsv_grp_name)+" TEXT DEFAULT '',"+
                                activity.getString(R.string.tc_hist_rsv_from_ts)+" DATE DEFAULT -1,"+
                                activity.getString(R.string.tc_hist_rsv_to_ts)+" DATE DEFAULT -1,"+
                                activity.getString(R.string.tc_hist_rsv_dur)+" TEXT DEFAULT '',"+
                                activity.getString(R.string.tc_hist_desc)+" TEXT DEFAULT '',"+
                                activity.getString(R.string.tc_hist_progress)+" TEXT DEFAULT '',"+
                                activity.getString(R.string.tc_hist_closing_comment)+" TEXT DEFAULT '',"+
                                activity.getString(R.string.tc_hist_rsv_participants_text)+" TEXT DEFAULT '',"+
                                activity.getString(R.string.tc_hist_rsv_services_text)+" TEXT DEFAULT '',"+
                                activity.getString(R.string.tc_hist_rsv_paymentTotal)+"  REAL DEFAULT 0.0," +
                                activity.getString(R.string.tc_hist_rsv_paymentDiscount)+"  REAL DEFAULT 0.0," +
                                activity.getString(R.string.tc_hist_rsv_paymentAdvance)+"  REAL DEFAULT 0.0," +
                                activity.getString(R.string.tc_hist_rsv_paymentDeposit)+"  REAL DEFAULT 0.0," +
                                activity.getString(R.string.tc_hist_rsv_paymentUnit)+" TEXT DEFAULT ''," +
                                activity.getString(R.string.tc_hist_rsv_employee_text)+" TEXT DEFAULT ''," +
                                activity.getString(R.string.tc_hist_rsv_resource_text)+" TEXT DEFAULT ''," +
                                activity.getString(R.string.tc_hist_rsv_adults_cnt)+" INTEGER DEFAULT 0," +
                                activity.getString(R.string.tc_hist_rsv_children_cnt)+" INTEGER DEFAULT 0," +
                                activity.getString(R.string.tc_hist_rsv_loc_lat)+" REAL DEFAULT -1.0," +
                                activity.getString(R.string.tc_hist_rsv_loc_lon)+" REAL DEFAULT -1.0 )");


    SettingsStore.migrateBcpPath(activity);

    // A false result means the history table could not be created. The column and config steps
    // above do not affect it.
    return rcode;
} // initDatabase


@Override
protected void onActivityResult(int requestCode, int resultCode, Intent idata)
{
    super.onActivityResult(requestCode,resultCode,idata);

    // Any activity result, such as one started by the permission flow, ends this launch screen.
    finish();
}


@Override
protected void onCreate(Bundle savedInstanceState)
{
    super.onCreate(savedInstanceState);

    // This may be null; the worker thread replaces null with "" before it is used for table
    // creation and passed on.
    startLang=getIntent().getStringExtra("start_lang");

    // Note: It will provoke an exception if the content view is set before the title style is defined!
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.app_start_activity);


    /* Display program version in start activity */
    PackageManager manager=activity.getPackageManager();
    if(manager!=null)
    {
        try
        {
            PackageInfo info=manager.getPackageInfo(activity.getPackageName(),0);
            TextView tv=findViewById(R.id.label2);
            tv.setText("v"+info.versionName);
        }
        catch(PackageManager.NameNotFoundException nf)
        { }
    }



    configStore=new SettingsStore(getApplicationContext());

    // open database
    dbHelper=new ReservationDb(activity);


    // Both null checks keep the runnable and thread as one instance per activity object. The
    // thread can therefore be started only once, which is why later start attempts are guarded.
    if(startTask==null)
    {
        startTask=new Runnable() {
            @Override
            public void run() {
                // query if the end user allows that ads in the app are personalized
                CsAppStartActivity.this.requestConsent(activity);


                // ts is taken before database setup, so setup time counts toward the minimum. For
                // example, 300 ms of setup is followed by a 700 ms sleep, while 1200 ms of setup
                // gets no sleep.
                final long ts = System.currentTimeMillis();

                if (CsAppStartActivity.this.initStep == 0) {
                    if(startLang==null) startLang="";


                    // create or upgrade database
                    CsAppStartActivity.this.configStore.createTablesIfMissing(startLang);

                    CsAppStartActivity.this.initDatabase();

                    CsAppStartActivity.this.initStep++;
                } // if database was not initialized yet

                // make sure the start screen is shown at least 1000ms
                if (System.currentTimeMillis() - ts < 1000) {
                    try
                    { Thread.sleep(1000 - (System.currentTimeMillis() - ts)); }
                    catch (Exception threadEx)
                    { }
                }


                // The helper is closed here before handing over; onDestroy closes it again if it
                // is non-null.
                CsAppStartActivity.this.dbHelper.close();



                // loop while the end-user still has a choice on the ad privacy statement form displayed
                if (consentState == CONSENT_REQUESTED || consentState == CONSENT_FORM_SHOWN) {
                    final long ts2 = System.currentTimeMillis();
                    // Polls every 100 ms for up to 12 s. It stops early when c() returns true or
                    // the state becomes ANSWERED.
                    while ((consentForm == null || !consentForm.c()) && (System.currentTimeMillis() - ts2) < 12000) {
                        try {
                            Thread.sleep(100);
                        } catch (Exception exx) {
                        }

                        if (consentState == CONSENT_ANSWERED) break;
                    } // loop while the consent form is not yet visible but a timeout of 12s has not yet reached


                    // This second loop has no time limit; it keeps polling every 100 ms for as
                    // long as c() returns true.
                    while (consentForm != null && consentForm.c()) {
                        try {
                            Thread.sleep(100);
                        } catch (Exception exx) {
                        }
                    } // loop while the consent form is visible
                } // if a choice on the ad privacy statement form is displayed


                final Intent panel_intent=new Intent(activity,CsAppMl23Activity.class);
                panel_intent.putExtra("start_lang", startLang);

                startActivity(panel_intent);

                finish();
            }
        };
    } // if(startTask==null)

    if(startThread==null)
    {
        startThread=new Thread(startTask);
    }

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
    {
        // Only a thread in NEW or TERMINATED state passes this check. Starting a TERMINATED thread
        // throws, and the catch then finishes the activity.
        if (startThread.getState()!=Thread.State.RUNNABLE && startThread.getState()!=Thread.State.WAITING && startThread.getState()!=Thread.State.TIMED_WAITING && startThread.getState()!=Thread.State.BLOCKED)
        {
            try
            { startThread.start(); }
            catch(Exception wx)
            { finish(); }
        }
    }
    else
    {
        // From API 23 the worker thread is started from onRequestPermissionsResult or onStart
        // instead of here.
        waitingForPermissions=PermissionHelper.requestPermissions(this,handler,0);
    }
} // onCreate


@Override
protected void onDestroy()
{
    if(dbHelper!=null) dbHelper.close();
    super.onDestroy();
} // onDestroy


@Override
public void onRequestPermissionsResult(int requestCode,
                                       String[] permissions,
                                       int[] grantResults)
{
    int result;


    // A result of 1 closes the launch screen; 0 or any other value starts the worker thread if it
    // is not already running.
    result=PermissionHelper.onPermissionsResult(this, handler, requestCode, permissions, grantResults);

    switch(result)
    {
        case 0:
        default:
            if(startThread.getState()!=Thread.State.RUNNABLE && startThread.getState()!=Thread.State.WAITING && startThread.getState()!=Thread.State.TIMED_WAITING && startThread.getState()!=Thread.State.BLOCKED)
            {
                try
                { startThread.start(); }
                catch(Exception xq)
                { finish(); }
            }
            break;


        case 1:
            finish();
            break;
    }
} // onRequestPermissionsResult


@Override
protected void onStart()
{

    super.onStart();


    // onStart follows onCreate, so below API 23 the thread has usually just been started and this
    // check returns. A thread that has already ended reaches start(), which throws, and the
    // activity then finishes.
    if(waitingForPermissions || startThread.getState()==Thread.State.RUNNABLE || startThread.getState()==Thread.State.WAITING || startThread.getState()==Thread.State.TIMED_WAITING || startThread.getState()==Thread.State.BLOCKED)
    {
        return;
    }

    try
    { startThread.start(); }
    catch(Exception stx)
    { finish(); }
} // onStart


@Override
public void onWindowFocusChanged(boolean hasFocus)
{
    super.onWindowFocusChanged(hasFocus);
}
} // class CsAppStartActivity
