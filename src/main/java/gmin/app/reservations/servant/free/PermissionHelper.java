/*
 * Groups permissions into named sets, asks the system for a chosen set at runtime, and reads the
 * answer. requestPermissions maps a small integer to a set and a request code, checks each
 * permission in it, and asks for the whole set when any is missing. onPermissionsResult handles
 * only the two request codes that requestPermissions uses, and shows a short message when any
 * permission was refused.
 */
package gmin.app.reservations.servant.free;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionHelper {

    static final String[] allPermissions = new String[] {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.VIBRATE,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.RECEIVE_BOOT_COMPLETED,
            Manifest.permission.WAKE_LOCK
    };

    static final String[] contactPermissions = new String[] {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,

    };

    static final String[] contactCallPermissions = new String[] {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.CALL_PHONE,

    };

    static final String[] locationPermissions = new String[] {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    static final String[] contactLocationPermissions = new String[] {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    static final String[] cameraPermissions = new String[] {
            Manifest.permission.CAMERA
    };

    // runtime perms

    public static int onPermissionsResult(Activity activity, Handler messageHandler, int reqCode,
                                          String[] permissions, int[] grantResults) {
        int rval = 0;
        // Any other request code returns 0 and shows nothing.
        if(reqCode == 3892 ||
                reqCode == 3893)
        {
            // The flag turns true once any result is not granted, so it means at least one
            // refusal. For example, results [GRANTED, DENIED] set it, return 1 and show the
            // message, while all-granted or empty arrays return 0. grantResults is read at the
            // same index as permissions, so it must be at least as long.
            boolean allGranted = false;
            for(int i = 0; i < permissions.length; i++) {
                if(grantResults[i] != PackageManager.PERMISSION_GRANTED)
                    allGranted = true;
            }
            if(allGranted == true) {
                rval = 1;
                // A failure while showing the message is swallowed, and the method still returns
                // 1.
                try {
                    int id = R.string.text_PermissionRequired;
                    UiHelper.showTemporaryMessage(activity, activity.getString(id));
                }
                catch (Exception ea){}
            }
        }
        return rval;
    }

    public static boolean requestPermissions(Activity act, Handler handler, int ids) {
        boolean rval = false;
        int reqCode = 3892;
        String permissions[] = null;
        // 0 picks all, 1 contacts, 2 location, 3 camera, 4 contacts plus location, and 5 contacts
        // plus call under request code 3893. Any other value falls back to all.
        if(ids == 0)
            permissions = allPermissions;
        else if(ids == 1)
            permissions = contactPermissions;
        else if(ids == 2)
            permissions = locationPermissions;
        else if(ids == 3)
            permissions = cameraPermissions;
        else if(ids == 4)
            permissions = contactLocationPermissions;
        else if(ids == 5) {
            permissions = contactCallPermissions;
            reqCode = 3893;
        }
        else
            permissions = allPermissions;

        int showRationale = 0;
        for(int i = 0; i < permissions.length; i++) {
            // Above API 29 the two storage permissions are left out of the check, but they are
            // still in the array that is requested below.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q &&
                    (permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE) ||
                     permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)))
                continue;

            int permCheck = ContextCompat.checkSelfPermission(act, permissions[i]);
            // rval turns true at the first missing permission, and showRationale can only be set
            // inside this same branch.
            if(permCheck != PackageManager.PERMISSION_GRANTED) {
                rval = true;
                if (ActivityCompat.shouldShowRequestPermissionRationale(act, permissions[i])) {
                    showRationale = 1;
                }
            }
        }

        // The request sends every permission in the set, including those already granted. The
        // answer arrives later through the activity's result callback, so the return value tells
        // only whether a request was made.
        if (showRationale == 1 || rval == true) {
            // The callback method gets the result of the request.
            ActivityCompat.requestPermissions(act,
                    permissions,
                    reqCode);
        }
        return rval; // false if granted all
    }

}
