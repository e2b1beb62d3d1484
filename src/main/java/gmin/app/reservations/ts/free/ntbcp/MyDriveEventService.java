/*
 * Watches for a change event on one item in the user's cloud drive and posts a notification when
 * that item is the app's backup file and it is newer than last recorded. When a() gets an event
 * whose c() is true, it passes event.b() to checkForBackupUpdate. That method needs the last
 * signed-in Google account to hold both required scopes before it builds the clients and asks
 * resourceClient about that id. The "ntb_ts" time in the package-named preferences is shared with
 * NetDrvUpdtChkService, so a backup time that either service has already announced is not
 * announced again.
 */
package gmin.app.reservations.ts.free.ntbcp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.d.e;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.a.d;
import com.google.android.gms.drive.j;
import com.google.android.gms.drive.l;

import gmin.app.reservations.servant.free.DateTimeFormats;
import gmin.app.reservations.servant.free.R;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class MyDriveEventService extends d {

    private j      resourceClient;
    private com.google.android.gms.drive.d     driveClient;

    /**
     * Both clients are rebuilt from the given account on every call. The query runs only when
     * driveClient is non-null, even though it is issued through resourceClient.
     */
    private void initClientsAndCheck( GoogleSignInAccount signInAccount, final DriveId ddrvId) {

        driveClient    = com.google.android.gms.drive.b.a(getApplicationContext(), signInAccount);
        resourceClient =  com.google.android.gms.drive.b.b(getApplicationContext(), signInAccount);

        if (driveClient == null) return;

        queryBackupFile( ddrvId);
    }
    private void queryBackupFile(final DriveId driveId) {
        if (driveId == null) return;
        resourceClient.a( driveId.a()
            ).a( new e<l>() {
                @Override
                public void a(l metadata){
                    // The expected name is the prefix, then the directory-name resource with every
                    // space removed, then the suffix. With made-up values "B_", "My Files" and
                    // ".zip" it would be "B_MyFiles.zip".
                    String tstBackupName = getApplicationContext().getString( R.string.text_CloudBackup_prefixA)
                        + getApplicationContext().getString( R.string.app_defaultFilesDirName)
                .replace(" ","") +
                            getApplicationContext().getString( R.string.text_bcp_zipFileSuffix);
                // This is an exact, case-sensitive match, so an event for any other file stops
                // here.
                if (!metadata.c().equals( tstBackupName)) return;
                final SharedPreferences sp
                        = getSharedPreferences(getPackageName(), 0);
                // The default of 0 means the first backup time ever seen is announced. The test is
                // strictly greater, so a repeat event with the same time is ignored.
                if (metadata.b().getTime() > sp.getLong("ntb_ts", 0)){
                    SharedPreferences.Editor spEdit = sp.edit();
                    spEdit.putLong("ntb_ts", metadata.b().getTime());
                    // commit() writes the new time synchronously before the notification is built,
                    // so the next check already sees it.
                    spEdit.commit();

                    Calendar calendarUpdate = Calendar.getInstance();
                    calendarUpdate.setTimeInMillis(metadata.b().getTime());

                    // This builds the same channel id that onStartCommand and NetDrvUpdtChkService
                    // use.
                    String nchID = getString(R.string.app_name) + ": " + getString( R.string.text_CloudDrive);

                    // The fixed id 126 means a newer backup notice replaces the earlier one
                    // instead of stacking with it.
                    NotificationHelper.showNotification(getApplicationContext()
                            , getString(R.string.app_name)
                            , getString(R.string.text_CloudBcpUpdateC)
                                        + " " + DateTimeFormats.formatDateTime( getApplicationContext(), calendarUpdate)
                            ,nchID
                            , 126
                    );
                }
                // else ignore

            } } ).a( new com.google.android.gms.d.d(){
                @Override
                public void a(Exception e) {
                }
            } );
    }
    /**
     * If there is no signed-in account, or either scope is missing from k(), no client is built
     * and nothing happens.
     */
    protected void checkForBackupUpdate( DriveId driveId) {

        GoogleSignInAccount signInAccount;
        Set<Object> requiredScopes = new HashSet<>(2);
        requiredScopes.add(com.google.android.gms.drive.b.b);
        requiredScopes.add(com.google.android.gms.drive.b.c);
        signInAccount = GoogleSignIn.getLastSignedInAccount(this);
        if (signInAccount != null && signInAccount.k()
                .containsAll(requiredScopes)) {
            initClientsAndCheck( signInAccount, driveId);
        }

    }
    @Override
    public void a(com.google.android.gms.drive.a.a event) {
        if (event.c()){
            checkForBackupUpdate( event.b());
        }
    }
    /**
     * On API 26 and up this creates a silent channel and shows the minimal foreground notification
     * with id 105. Below that, the service does not go foreground. START_NOT_STICKY keeps the
     * system from recreating the service on its own after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String nchID = getString(R.string.app_name) + ": " + getString( R.string.text_CloudDrive);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(nchID, nchID, NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setShowBadge(false);
            mChannel.setSound(null, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            NotificationManager nf = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            nf.createNotificationChannel(mChannel);

            Notification notif = new NotificationCompat.Builder( getApplicationContext(), nchID)
                    .setSmallIcon(R.drawable.ic_cloud_bcp_stbar_empty).setAutoCancel(true)
                    .setPriority(Notification.PRIORITY_MIN)
                    .setContentTitle( (CharSequence) getString( R.string.text_CloudDrive))
                    .setSound(null, AudioManager.STREAM_NOTIFICATION).build();
            startForeground(105, notif);
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
}
