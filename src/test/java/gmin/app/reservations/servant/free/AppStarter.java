/*
 * Starts the app under Robolectric the way a device would: start() builds the launcher activity,
 * answers any permission request it made as granted, then runs the main looper until the launcher
 * starts another activity. That intent must name CsAppMl23Activity; the main screen is built from
 * it, and settle() waits until the main looper and the AsyncTask pool stay quiet. start() throws
 * when no hand-over comes within 30 s.
 */
package gmin.app.reservations.servant.free;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.concurrent.ThreadPoolExecutor;

/** Starts the app as a phone would: the launcher activity, its permission request granted, then the screen it hands over to. */
public final class AppStarter {
    private AppStarter() {
    }

    public static ActivityController<CsAppMl23Activity> start() {
        // setup() takes the launcher through create, start and resume, so its permission request
        // and its hand-over are already set off here.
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
            // getNextStartedActivity removes the intent it returns, so dropping the permission
            // dialog's intent lets the loop go on to the start that follows it.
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
        // A hand-over to any other screen, or an intent without an explicit component, fails the
        // start instead of building the wrong activity.
        if (next.getComponent() == null || !CsAppMl23Activity.class.getName().equals(next.getComponent().getClassName())) {
            throw new IllegalStateException("the start handed over to " + next);
        }
        ActivityController<CsAppMl23Activity> main = Robolectric.buildActivity(CsAppMl23Activity.class, next).setup();
        settle();
        return main;
    }

    /** Runs the main looper until the app's background tasks (AsyncTasks) are done and nothing is left to run, at most 10 s. */
    public static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long deadline = System.currentTimeMillis() + 10000;
        int quiet = 0;
        // Three quiet samples in a row are needed because a finishing task can post to the main
        // looper, which can start another task; one quiet sample between them would stop too
        // early. At the deadline the loop just ends, without an error.
        while (quiet < 3 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle();
            quiet = idle ? quiet + 1 : 0;
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
