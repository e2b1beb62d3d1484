/*
 * Checks in the background whether a backup file in the user's cloud drive has a newer time than
 * the one last recorded, and posts a notification when it has. onCreate goes foreground, starts
 * UpdateCheckThread and registers ScreenOnReceiver, while onBind and onStartCommand each run one
 * extra check on a new thread. A check goes ahead only with an active network, the "ntbcp"
 * preference set to true and a signed-in account holding both scopes. It then calls
 * driveClient.a(), and that call's completion runs queryBackupFile, which compares the time
 * against "ntb_ts". stopChecking ends all of this, and it is reached from a "REMOVE" start, an
 * unbind while "ntbcp" is false, stopService, or the end of the loop.
 */
package gmin.app.reservations.ts.free.ntbcp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.d.c;
import com.google.android.gms.d.e;
import com.google.android.gms.d.h;
import com.google.android.gms.drive.d;
import com.google.android.gms.drive.j;
import com.google.android.gms.drive.l;
import com.google.android.gms.drive.m;

import gmin.app.reservations.servant.free.DateTimeFormats;
import gmin.app.reservations.servant.free.R;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class NetDrvUpdtChkService extends Service {


    /**
     * This is static, so the count is shared by every instance and survives for the life of the
     * process.
     */
    static int checkCount;
    /**
     * This flag is read by the loop thread and cleared by stopChecking and onDestroy.
     */
    boolean running = true;
    Thread checkThread = null;
    ScreenOnReceiver screenReceiver = null;
    String notificationTitle = "?";
    final String logTag = "XXX_NtChkSrvc";

    /**
     * This time is set only by checks that pass the network and preference tests. Both the loop
     * and the screen-on receiver skip checking while it is less than 60 seconds old.
     */
    private long lastCheckTime = 0;

    private j     resourceClient;
    private d     driveClient;

    private void initDriveClients(GoogleSignInAccount signInAccount) {

        driveClient    = com.google.android.gms.drive.b.a(getApplicationContext(), signInAccount);
        resourceClient =  com.google.android.gms.drive.b.b(getApplicationContext(), signInAccount);

        if (driveClient == null) return;
        // The first callback does nothing. The second calls queryBackupFile without looking at the
        // task it is given, so the query is not gated on that task's outcome.
        h<Void> taskC = driveClient.a().a( new e<Void>() {
            @Override
            public void a(Void aVoid) {
            }
        } ).a(new c<Void>() {
            @Override
            public void a(h<Void> task)  {
                queryBackupFile();

            }
        });

        taskC.a( new com.google.android.gms.d.d(){
            @Override
            public void a(Exception e) {
            }
        } ) ;
    }
    private void showForegroundNotification( String nchID) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(nchID, nchID, NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setShowBadge(false);
            mChannel.setSound(null, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            NotificationManager nf = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nf.createNotificationChannel(mChannel);

            Notification notif = new NotificationCompat.Builder( getApplicationContext(), nchID)
                    .setSmallIcon(R.drawable.ic_cloud_bcp_stbar_empty)
                    .setPriority(Notification.PRIORITY_MIN)
                    .setAutoCancel(true)
            .setContentTitle( (CharSequence) getString( R.string.text_CloudDrive))
            .setSound(null, AudioManager.STREAM_NOTIFICATION).build();
            startForeground(105, notif);
        }


    }
    /**
     * Clearing running and then interrupting lets a sleeping loop wake, see the flag and exit.
     * Because the loop itself calls this method on exit, the teardown steps have to tolerate being
     * run twice, which is why the receiver is null-checked and the unregister call is wrapped in a
     * try.
     */
    private void stopChecking( String nchID){
        running = false;
        if( checkThread != null) {checkThread.interrupt();}
        checkThread = null;
        if (screenReceiver != null) {
            try { unregisterReceiver(screenReceiver);}
            catch (Exception e) {}
            screenReceiver = null;
        }

        try {
            Thread.sleep( 10);
        }
        catch (Exception e){}


        // Below API 26 nothing was made foreground and no channel exists, so there is nothing to
        // remove.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground( true);
            ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).deleteNotificationChannel(nchID);
        }
    }

    class UpdateCheckThread extends Thread{
        @Override
        public void run() {
            super.run();
            // The loop checks about every 252 seconds. For example, after a check at t=0 it sleeps
            // until t=252, sees more than 60 s have passed and checks again. If a screen-on check
            // ran at t=230, then at t=252 only 22 s have passed, so it sleeps in 10 s steps until
            // t=290 and checks then.
            while( running){
                if (System.currentTimeMillis() - lastCheckTime < 60000){
                    try {
                        Thread.sleep(10000);
                    }
                    catch (Exception e){}

                }else {
                    // The count goes up on every pass, even when checkForUpdates returns early.
                    checkCount++;
                    checkForUpdates();
                    try {
                        // The loop sleeps here even when the check returned early without setting
                        // lastCheckTime, so an offline device is polled at the same 252 s pace.
                        Thread.sleep(252000);
                    }
                    catch (Exception e){}
                }

            }

            stopChecking( notificationTitle);

        }
    }
    class ScreenOnReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // onReceive runs on the main thread, so checkForUpdates and its network-state lookup
            // run there for this path.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                if (System.currentTimeMillis() - lastCheckTime < 60000){
                    return;   // just checked
                }
                checkForUpdates();
            }
        }
    }
    private void queryBackupFile(){
        final String tstBackupName = getApplicationContext().getString( R.string.text_CloudBackup_prefixA)
                + getApplicationContext().getString( R.string.app_defaultFilesDirName)
                .replace(" ","") +
                getApplicationContext().getString( R.string.text_bcp_zipFileSuffix);
        // The query filter compares the same built name used by MyDriveEventService against the
        // field a of query.d.
        com.google.android.gms.drive.query.c query = new com.google.android.gms.drive.query.c.a()
                .a(com.google.android.gms.drive.query.b.a( com.google.android.gms.drive.query.d.a, tstBackupName)).a();
        h<m> queryTask = resourceClient.a(query);
        queryTask.a( new e<m>()
        {
            @Override
            public void a(m md) {
                // When md.b() is zero, nothing else happens. Otherwise only the entry at index 0
                // is examined.
                if (md.b() == 0)return;
                md.b(0).a().a();
                l dm = md.b(0);
                if (dm.c().equals( tstBackupName)){
                 resourceClient.c( md.b(0).a().a());
                    final SharedPreferences sp
                            = getSharedPreferences(getPackageName(), 0);
                    // This uses the same strictly-greater test against "ntb_ts", with a default of
                    // 0, as MyDriveEventService, so a time already announced by either service is
                    // skipped.
                    if (dm.b().getTime() > sp.getLong("ntb_ts", 0)){
                        SharedPreferences.Editor spEdit = sp.edit();
                        spEdit.putLong("ntb_ts", dm.b().getTime());
                        spEdit.commit();
                        Calendar calendarUpdate = Calendar.getInstance();
                        calendarUpdate.setTimeInMillis(dm.b().getTime());

                        showForegroundNotification( notificationTitle);
                        NotificationHelper.showNotification(getApplicationContext()
                               , getString(R.string.app_name)
                                , getString(R.string.text_CloudBcpUpdateC)
                                        + " " + DateTimeFormats.formatDateTime( getApplicationContext(), calendarUpdate)
                                ,notificationTitle
                                , 126
                        );
                    }
                    // else ignore

                }
            }
        });
    }
    /**
     * Each call starts its own thread. Unlike the loop and the receiver, this path does not look
     * at lastCheckTime.
     */
    public void startCheckAsync(){
        new Thread( new Runnable(){
            @Override public void run(){
                checkForUpdates();
            }
        }).start();

    }
    protected void checkForUpdates() {

        final ConnectivityManager connectivityManager
                = (ConnectivityManager)getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo active = connectivityManager.getActiveNetworkInfo();
        // If there is no active network, the method returns before lastCheckTime changes, so the
        // next screen-on event tries again at once.
        final boolean isConnected = active != null && active.isConnected();
        if (!isConnected) return;
        final SharedPreferences sp
                = getSharedPreferences(getPackageName(), 0);
        // Checking stays off until the "ntbcp" preference is explicitly set to true.
        boolean really = sp.getBoolean("ntbcp", false);
        if (!really) return;

        // The time is recorded before the account test, so a missing account or scope still counts
        // as a check for the 60-second throttle.
        lastCheckTime = System.currentTimeMillis();

        Set<Object> requiredScopes = new HashSet<>(2);
        requiredScopes.add(com.google.android.gms.drive.b.b);
        requiredScopes.add(com.google.android.gms.drive.b.c);
        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(this);
        if (signInAccount != null && signInAccount.k()
                .containsAll(requiredScopes)) {
            initDriveClients(signInAccount);
        }

    }
    public NetDrvUpdtChkService() {
    }


    @Override
    public IBinder onBind(Intent intent) {
        startCheckAsync();

        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel id and the title both come from this string, which every later call passes
        // to showForegroundNotification and stopChecking.
        notificationTitle = getString(R.string.app_name) + ": " + getString( R.string.text_CloudDrive);

        showForegroundNotification( notificationTitle);

        // The check runs only while no live loop thread exists, so a second onCreate cannot start
        // a second loop.
        if (checkThread == null || !checkThread.isAlive()){
            running = true;
            checkThread = new UpdateCheckThread();
            checkThread.start();
        }

        // ACTION_SCREEN_ON reaches only receivers registered at runtime, so it is registered here
        // and unregistered in stopChecking and onDestroy.
        IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenReceiver = new ScreenOnReceiver();
        registerReceiver( screenReceiver, screenStateFilter);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unlike stopChecking, this does not remove the foreground notification or delete the
        // channel.
        running = false;
        if( checkThread != null) {checkThread.interrupt();}
        checkThread = null;
        if (screenReceiver != null) {
            try {  unregisterReceiver( screenReceiver);}
            catch (Exception e) {}
            screenReceiver = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A "KEY1" extra equal to "REMOVE" tears everything down. Any other start, including a
        // null intent, re-posts the foreground notification and runs one check.
        if (intent != null && intent.getStringExtra("KEY1") != null
            && intent.getStringExtra("KEY1").equals("REMOVE")) {
            stopChecking( notificationTitle);
            return START_NOT_STICKY;
        }

        showForegroundNotification( notificationTitle);
        startCheckAsync();
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        final SharedPreferences sp
                = getSharedPreferences(getPackageName(), 0);
        boolean really = sp.getBoolean("ntbcp", false);
        // Checking continues after unbind only while "ntbcp" is still true.
        if (!really){
            stopChecking( notificationTitle);
        }

        return super.onUnbind(intent);
    }
    @Override
    public boolean stopService(Intent name) {
        stopChecking( notificationTitle);
        return super.stopService(name);
    }

}
