package gmin.app.reservations.servant.free;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/** Starts the app as a phone would: the launcher activity, its permission request granted, then the screen it hands over to. */
public final class AppStarter {
    private AppStarter() {
    }

    public static ActivityController<CsAppMl23Activity> start() {
        ActivityController<CsAppStartActivity> startController = Robolectric.buildActivity(CsAppStartActivity.class).setup();
        CsAppStartActivity start = startController.get();
        ShadowActivity shadow = shadowOf(start);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        if (request != null) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            start.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        Intent next = null;
        long deadline = System.currentTimeMillis() + 30000;
        while (next == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadow.getNextStartedActivity();
            if (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                next = null; // the system's permission dialog, answered above
            }
            if (next == null) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        if (next == null) {
            throw new IllegalStateException("the start did not hand over; finishing=" + start.isFinishing());
        }
        if (next.getComponent() == null || !CsAppMl23Activity.class.getName().equals(next.getComponent().getClassName())) {
            throw new IllegalStateException("the start handed over to " + next);
        }
        return Robolectric.buildActivity(CsAppMl23Activity.class, next).setup();
    }
}
