/*
 * Runs a Bluetooth sync screen. The connect click checks location settings and runtime
 * permissions, creates a BluetoothSyncManager on first use and starts a scan. The mirror click
 * sends one nine-byte packet through that manager. A partial wake lock is taken in onCreate;
 * onStop releases it, stops the manager and closes the database helper. Returning from location
 * settings restarts the activity with the rsc extra, and permission results re-run whichever click
 * was interrupted.
 */
package gmin.app.reservations.ts.free.sync;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.core.location.LocationManagerCompat;

import gmin.app.reservations.servant.free.R;
import gmin.app.reservations.servant.free.PermissionHelper;
import gmin.app.reservations.servant.free.OrientationHelper;
import gmin.app.reservations.servant.free.UiHelper;
import gmin.app.reservations.servant.free.SettingsStore;
import gmin.app.reservations.servant.free.ReservationDb;

import java.util.Calendar;

public class BTmainActivity extends Activity
{
    final Activity activity = this;
    /**
     * BluetoothSyncManager for handling basic bluetooth operations
     */
    BluetoothSyncManager connection;
    /**
     * storage for db data
     */
    SettingsStore store = null;
    /**
     * db helper
     */
    ReservationDb dbHelper = null;

    /**
     * Stays null when WAKE_LOCK is not granted. Both acquire and release swallow their exceptions.
     */
    private PowerManager.WakeLock wakeLock = null;

    /**
     * request code for the location settings screen
     */
    final int requestCode = 18932;

    /**
     * Set while the mirror click waits for its permissions, so the granted result repeats it.
     */
    boolean mirrorPending = false;

    /**
     * Scans only when a manager with an adapter exists. Otherwise it shows the init-failed message
     * and drops the manager, so the next connect click builds a new one.
     */
    private void startConnection() {
        if(connection != null && connection.getAdapter() != null)
            connection.startScan(activity);
        else {
            UiHelper.showTemporaryMessage(activity, getString(R.string.text_BluetoothInitFailedEx));
            connection = null;
        }
    }

    /**
     * Check whether user grants required permission
     * and ask if permission was not yet granted.
     *
     * @return true if permission is already granted or permission not needed
     */
    private boolean needsPermission() {
        if (Build.VERSION.SDK_INT < 23) return true;
        // A true result from requestPermissions means a request is now pending. The method then
        // returns false, and the click waits for onRequestPermissionsResult to run it again.
        boolean status = true == PermissionHelper.requestPermissions(activity, new Handler(), 4);
        return(status != true);
    }

    /**
     * Check if location is needed for current android version
     * If location is not enabled then demand enabling and
     * map result in on_activity_result before scanning for devices
     * @return true if the user was asked to enable location
     */
    private boolean promptLocationSettings() {
        // Location only gates scanning from API 29 on; earlier versions go straight on.
        if(Build.VERSION.SDK_INT < 29) return false;
        // It returns true as soon as the hint is shown, whatever the user answers, so the connect
        // click stops there. An arg1 of 1 opens location settings, and that result comes back
        // through onActivityResult.
        if(false == LocationManagerCompat.isLocationEnabled((LocationManager) getSystemService(LOCATION_SERVICE))) {
            UiHelper.showUsageHint(activity, null,
                    getString(R.string.text_BtSyncLocationHint), new android.os.Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message message) {
                            if(1 == message.arg1)
                                startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                                        requestCode);
                            return false;        // false - to allow other handlers receive message
                        }
                    });
            return true;
        } else return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // If location is still off after the settings screen, the activity closes as cancelled.
        if(requestCode == this.requestCode) {
            if(false == LocationManagerCompat.isLocationEnabled((LocationManager) getSystemService(LOCATION_SERVICE))) {
                this.setResult(Activity.RESULT_CANCELED);
                this.finish();
                return;
            }
            // After 400 ms the activity finishes and starts a fresh copy with rsc set to 1.
            // onStart sees that 1 > -1 and clicks connect, so scanning resumes without another
            // tap.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(activity, activity.getClass());
                    intent.putExtra("rsc", 1);
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                    activity.startActivity(intent);
                    activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            }, 400);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UiHelper.applyThemeFromPrefs(activity);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sync_activity);
        OrientationHelper.applyDisplayOrientation(activity);
        this.store = new SettingsStore(getApplicationContext());
        dbHelper = new ReservationDb(getApplicationContext());

        // Without WAKE_LOCK on API 23 and up, onCreate returns here, which also skips the button
        // listeners set below.
        if(Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.WAKE_LOCK)
                != PackageManager.PERMISSION_GRANTED)
            return;

        {
            PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
            // A partial lock keeps the CPU running while the screen is off. It is acquired with no
            // timeout and released only in onStop.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ts:lt:WL7A43k93aBT");

            if (wakeLock != null) {
                try {
                    wakeLock.acquire();
                } catch (Exception ex) {

                }
            }
        }

        // connection is still null here, so the button always starts with the enable-Bluetooth
        // label until onPostResume changes it.
        if(connection == null || connection.adapter == null)
            ((Button)findViewById(R.id.connect_btn)).setText(getString(R.string.text_enableBluetooth));

        findViewById(R.id.connect_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Location comes first, then permissions. Each can return early and is resumed
                // later, by the activity restart or by the permission result.
                if(true == promptLocationSettings())
                    return;
                if(needsPermission()) {

                    // Built lazily, and rebuilt if the previous manager had no adapter.
                    if(connection == null || connection.adapter == null)
                        connection = new BluetoothSyncManager(activity, dbHelper, store);

                    //start only when Bluetooth is enabled; with no adapter startConnection reports it
                    if(connection.adapter == null || connection.adapter.isEnabled()) {
                        startConnection();
                    }
                }

            }
        });

        findViewById(R.id.req_mirror_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(connection != null) {
                    // When isSupported is false, the manager's onDeviceRejected runs instead of a
                    // send.
                    if (false == connection.isSupported())
                        connection.onDeviceRejected();
                    else {
                        // A true result means a permission request is pending, so nothing is sent
                        // now.
                        if (true == PermissionHelper.requestPermissions(activity, new Handler(), 1)) {
                            mirrorPending = true;
                            return;
                        }
                        Calendar.getInstance();
                        // Sized for one type byte plus an eight-byte long, both filled by
                        // PacketUtil before the write.
                        byte[] buf = new byte[9];
                        PacketUtil.writeType((byte) 2, buf);
                        PacketUtil.writeLong(81139050L, buf);
                        connection.write(buf);
                    }
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The label changes only when the adapter is on and both connectable and discoverable.
        if(connection != null && connection.getAdapter() != null && connection.adapter.isEnabled()
                && connection.adapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE)
            ((Button)findViewById(R.id.connect_btn)).setText(getString(R.string.text_connect));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int result = PermissionHelper.onPermissionsResult(this, new android.os.Handler(),
                requestCode, permissions, grantResults);
        // The flag is read and cleared first, so a re-run click that asks for permission again
        // sets it anew.
        boolean mirror = mirrorPending;
        mirrorPending = false;
        // A zero result re-runs the click (mirror or connect) whose permission request
        // interrupted the flow.
        if(0 != result)
            UiHelper.showTemporaryMessage(activity, getString(R.string.text_PermissionRequired));
        else if(mirror)
            findViewById(R.id.req_mirror_btn).callOnClick();
        else
            findViewById(R.id.connect_btn).callOnClick();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Normal launches lack the extra and get -1; only the restart from onActivityResult passes
        // 1.
        int autoStart = getIntent().getIntExtra("rsc", -1);
        if(autoStart > -1)
            findViewById(R.id.connect_btn).callOnClick();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Teardown on every stop: the manager is stopped, the wake lock released, the database
        // helper closed and the orientation reset.
        if(connection != null)
            connection.stopAll(this, false);
        if(wakeLock != null) {
            try {
                wakeLock.release();
            } catch(Exception ex) {}
        }
        if(dbHelper != null)
            dbHelper.close();
        OrientationHelper.resetOrientation(activity);
    }
}
