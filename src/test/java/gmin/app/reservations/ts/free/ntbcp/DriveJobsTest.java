/*
 * Runs the cloud backup activity ActNetDriveBcp under Robolectric in its "tt" modes, then the
 * update watcher NetDrvUpdtChkService and MyDriveEventService, and checks result codes, status
 * text, files on disk and notifications. Each case starts the app with start() and builds the
 * activity with drive(), which creates it, idles the main looper and hands it back. answerSignIn
 * feeds the sign-in screen's result to an activity that asked for one. The sign-in stays valid for
 * later activities in the same case, so only the first drive() call in each case gets answered.
 * localBackup writes seeded random bytes into the backup folder, and driveTitle and driveFiles
 * give the expected Drive name and what the Drive holds under it.
 */
package gmin.app.reservations.ts.free.ntbcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static gmin.app.reservations.servant.free.TestSupport.await;
import static gmin.app.reservations.servant.free.TestSupport.openSettings;
import static gmin.app.reservations.servant.free.TestSupport.prefs;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.SignInStandInActivity;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.l;
import com.google.android.gms.drive.m;

import gmin.app.reservations.servant.free.AppConfigActivity;
import gmin.app.reservations.servant.free.AppStarter;
import gmin.app.reservations.servant.free.CsAppMl23Activity;
import gmin.app.reservations.servant.free.CsAppStartActivity;
import gmin.app.reservations.servant.free.R;
import gmin.app.reservations.servant.free.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;

/**
 * The Drive backup on the Drive replacement in stubs/: ActNetDriveBcp ("tt" 1..4) and the update
 * watchers. The settings screen hides cloud backup, so these run when started by their intents.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveJobsTest {

    @Test
    public void driveBackupSignsInUploadsThenFindsAndDownloadsTheBackup() throws Exception {
        CsAppMl23Activity main = start();
        AppConfigActivity cfg = openSettings(main);
        // Cloud backup can only be reached through intents here, because the settings screen hides
        // its checkbox.
        assertEquals(View.GONE, cfg.findViewById(R.id.cloud_cb).getVisibility());
        // The default passed is true, so this assertion holds only when a false value is actually
        // stored under "ntbcp".
        assertFalse(prefs().getBoolean("ntbcp", true));

        // tt 4: sign in only, through the sign-in screen, and hand "tt" back
        ActNetDriveBcp signIn = drive(new Intent().putExtra("tt", 4));
        answerSignIn(signIn, true);
        // idleFor advances the looper clock by 200 ms so that work posted with a delay after
        // sign-in can run and finish the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(signIn.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        // The result intent echoes the requested mode, so a caller can tell which job came back.
        assertEquals(4, shadowOf(signIn).getResultIntent().getIntExtra("tt", -1));
        // signed in already: hands "tt" back at once
        ActNetDriveBcp again = drive(new Intent().putExtra("tt", 4));
        // The status text is passed as the failure message, so a failing run shows what the screen
        // reported.
        assertTrue(status(again), again.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        assertEquals(4, shadowOf(again).getResultIntent().getIntExtra("tt", -1));

        // tt 3: upload the local backup file; it is removed once uploaded
        byte[] content = randomBytes(2000);
        File local = localBackup(main, content);
        ActNetDriveBcp upload = drive(new Intent().putExtra("tt", 3).putExtra("lbp", local.getPath()));
        // The upload runs asynchronously, so the check polls until the activity finishes instead
        // of idling once.
        await(upload::isFinishing);
        // The status reads the "uploaded" text, a newline and the local file's name.
        assertEquals(upload.getString(R.string.text_UploadedC) + "\n" + local.getName(), status(upload));
        assertFalse(local.exists());

        // tt 2: find it on the drive and download it into the backup folder
        ActNetDriveBcp download = drive(new Intent().putExtra("tt", 2));
        await(download::isFinishing);
        String downloaded = shadowOf(download).getResultIntent().getStringExtra("nbp");
        // The "nbp" extra holds the downloaded path, which is the backup folder plus the Drive
        // title rather than the uploaded file's own nanoTime name.
        assertEquals(new File(backupDir(main), driveTitle(main)).getPath(), downloaded);
        assertArrayEquals(content, Files.readAllBytes(new File(downloaded).toPath()));
        assertEquals(Activity.RESULT_OK, shadowOf(download).getResultCode());
    }

    @Test
    public void lookupOfAnEmptyDriveFindsNothingAndASecondUploadReplacesTheFirstFile() throws Exception {
        CsAppMl23Activity main = start();
        ActNetDriveBcp first = drive(new Intent().putExtra("tt", 2));
        // The first Drive job in this case opens the sign-in screen, and no backup has been
        // uploaded yet.
        answerSignIn(first, true);
        await(() -> status(first).equals(first.getString(R.string.text_NoBcpFileFoundOnCd)));
        // When nothing is found, the activity shows a status and stays open instead of finishing
        // with a result.
        assertFalse(first.isFinishing());

        ActNetDriveBcp firstUpload = drive(new Intent().putExtra("tt", 3).putExtra("lbp", localBackup(main, randomBytes(1000)).getPath()));
        await(firstUpload::isFinishing);
        // With 1500 as the seed and length, these bytes differ from the first upload's 1000, so
        // the final download shows which upload won.
        byte[] newer = randomBytes(1500);
        ActNetDriveBcp second = drive(new Intent().putExtra("tt", 3).putExtra("lbp", localBackup(main, newer).getPath()));
        await(second::isFinishing);
        // After two uploads the query result's b() must report 1.
        assertEquals(1, driveFiles(main).b());

        ActNetDriveBcp lookup = drive(new Intent().putExtra("tt", 1));
        // startsWith is used because the status may hold more text after the title line.
        await(() -> status(lookup).startsWith(lookup.getString(R.string.text_CDBcpFileFoundC) + "\n" + driveTitle(main)));
        ActNetDriveBcp download = drive(new Intent().putExtra("tt", 2));
        await(download::isFinishing);
        // The downloaded bytes must be the second upload's.
        assertArrayEquals(newer, Files.readAllBytes(new File(shadowOf(download).getResultIntent().getStringExtra("nbp")).toPath()));
    }

    @Test
    public void refusedSignInAndATooSmallLocalFileLeaveTheDriveUntouched() throws Exception {
        CsAppMl23Activity main = start();
        ActNetDriveBcp refused = drive(new Intent().putExtra("tt", 1));
        // Backing out of sign-in leaves a failure status and stores no account.
        answerSignIn(refused, false);
        assertEquals(refused.getString(R.string.text_LoggingIntoCdFailed), status(refused));
        assertNull(GoogleSignIn.getLastSignedInAccount(main));

        // Activities queued so far are cleared, so the check at the end sees only what the last
        // activity started.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // Mode 3 without an "lbp" path finishes at once.
        ActNetDriveBcp none = drive(new Intent().putExtra("tt", 3));
        assertTrue(none.isFinishing());
        ActNetDriveBcp tiny = drive(new Intent().putExtra("tt", 3).putExtra("lbp", localBackup(main, randomBytes(50)).getPath()));
        assertTrue(tiny.isFinishing());
        // A 50-byte file also finishes the activity without opening the sign-in screen.
        assertNull(shadowOf(tiny).getNextStartedActivity());
    }

    @Test
    public void updateWatcherAndDriveEventsNotifyOncePerNewCloudBackup() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        CsAppMl23Activity first = start();
        // A first upload gives the watcher an existing backup to report.
        ActNetDriveBcp up = drive(new Intent().putExtra("tt", 3).putExtra("lbp", localBackup(first, randomBytes(1000)).getPath()));
        answerSignIn(up, true);
        await(up::isFinishing);
        // The first query entry is kept, so its id and its b() time can be compared after a later
        // upload.
        l uploaded = driveFiles(first).b(0);

        // with cloud backup on, the calendar starts the watcher
        prefs().edit().putBoolean("ntbcp", true).commit();
        CsAppMl23Activity main = start();
        // The app may start other services first, so they are skipped until the watcher's start
        // intent turns up.
        Intent watch = shadowOf(main.getApplication()).getNextStartedService();
        while (!NetDrvUpdtChkService.class.getName().equals(watch.getComponent().getClassName()))
            watch = shadowOf(main.getApplication()).getNextStartedService();
        assertEquals("AGO4P", watch.getStringExtra("KEY1"));
        // The watcher is built with the same intent the app sent, then created and given one start
        // command.
        ServiceController<NetDrvUpdtChkService> watcher = Robolectric.buildService(NetDrvUpdtChkService.class, watch).create().startCommand(0, 1);
        try {
            // The notification may come from the watcher's own thread, so this polls instead of
            // idling.
            await(() -> shadowOf(nm).getNotification(126) != null);
        } finally {
            // The REMOVE command runs in finally, so the watcher is stopped even when the wait
            // times out.
            try {
                watcher.withIntent(new Intent().putExtra("KEY1", "REMOVE")).startCommand(0, 2);
            } catch (NullPointerException e) {
                // the watcher's woken thread deleted its channel first: a phone ignores the second delete, Robolectric's shadow throws
            }
        }
        Notification n = shadowOf(nm).getNotification(126);
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString().startsWith(app.getString(R.string.text_CloudBcpUpdateC)));
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        // Tapping the notification opens CsAppStartActivity.
        assertEquals(CsAppStartActivity.class.getName(), opens.getComponent().getClassName());
        // The watcher stores the uploaded entry's time under "ntb_ts", and later notices are
        // compared against it.
        assertEquals(uploaded.b().getTime(), prefs().getLong("ntb_ts", 0));

        // a Drive change event for the same version stays silent; one for a newer version notifies
        nm.cancelAll();
        MyDriveEventService events = Robolectric.buildService(MyDriveEventService.class).create().get();
        // onStartCommand is called directly on the created service rather than through a
        // controller.
        events.onStartCommand(new Intent(), 0, 1);
        DriveId id = uploaded.a();
        // The event is built from the uploaded entry's id, and the stored "ntb_ts" already matches
        // that version, so nothing is posted.
        events.a(new com.google.android.gms.drive.a.a(id, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(nm).getNotification(126));

        // Times are compared in milliseconds, so the pause makes sure the next upload gets a
        // strictly later time.
        Thread.sleep(5);
        // randomBytes(1000) repeats the first upload's bytes, so only the time tells the two
        // versions apart.
        drive(new Intent().putExtra("tt", 3).putExtra("lbp", localBackup(main, randomBytes(1000)).getPath()));
        await(() -> driveFiles(main).b(0).b().getTime() > uploaded.b().getTime());
        // The same id is sent again, but the Drive now holds a newer time, so a notification is
        // expected and "ntb_ts" moves forward.
        events.a(new com.google.android.gms.drive.a.a(id, true));
        await(() -> shadowOf(nm).getNotification(126) != null);
        assertEquals(driveFiles(main).b(0).b().getTime(), prefs().getLong("ntb_ts", 0));
    }

    // ---- helpers

    static CsAppMl23Activity start() {
        // Activities started by an earlier case are cleared, so later getNextStartedActivity calls
        // see only this case's starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return AppStarter.start().get();
    }

    static ActNetDriveBcp drive(Intent extras) {
        // The caller's extras are copied onto an explicit intent for ActNetDriveBcp.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ActNetDriveBcp.class).putExtras(extras);
        ActivityController<ActNetDriveBcp> c = Robolectric.buildActivity(ActNetDriveBcp.class, i).create();
        // an activity that finishes in onCreate is not started
        if (!c.get().isFinishing()) c.start().postCreate(null).resume().visible();
        // Idling runs the work the activity posted during its lifecycle before the caller inspects
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    /** The sign-in screen the activity opened: the user signs in (or backs out), its result goes back. */
    static void answerSignIn(ActNetDriveBcp a, boolean signsIn) {
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        // The activity asks for sign-in with request code 0.
        assertEquals(0, asked.requestCode);
        if (signsIn) {
            // setup() runs the sign-in screen's whole lifecycle, so its result code and data are
            // set before they are handed back.
            SignInStandInActivity screen = Robolectric.buildActivity(SignInStandInActivity.class, asked.intent).setup().get();
            shadowOf(a).receiveResult(asked.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        } else {
            // Backing out is modelled as RESULT_CANCELED with no data.
            shadowOf(a).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The Drive's files named as the app's cloud backup, newest first (read from the Drive replacement). */
    static m driveFiles(Context c) {
        com.google.android.gms.drive.query.c query = new com.google.android.gms.drive.query.c.a()
                .a(com.google.android.gms.drive.query.b.a(com.google.android.gms.drive.query.d.a, driveTitle(c))).a();
        // This uses the last signed-in account, so it needs a sign-in earlier in the same case.
        return com.google.android.gms.drive.b.b(c, GoogleSignIn.getLastSignedInAccount(c)).a(query).d();
    }

    static String driveTitle(Context c) {
        // The title is the prefix, then the default folder name with spaces removed ("My Files"
        // becomes "MyFiles"), then the zip suffix.
        return c.getString(R.string.text_CloudBackup_prefixA) + c.getString(R.string.app_defaultFilesDirName).replace(" ", "")
                + c.getString(R.string.text_bcp_zipFileSuffix);
    }

    static File backupDir(Context c) {
        // The folder comes from the app's configured backup path, the same value the app reads.
        return new File(SettingsStore.getConfigValue(c, c.getString(R.string.app_cfg_param_bcp_path)));
    }

    static File localBackup(Context c, byte[] content) throws IOException {
        // nanoTime keeps each local file name distinct, so several backups made in one case never
        // overwrite each other.
        File f = new File(backupDir(c), "bcp-cloud-" + System.nanoTime() + ".zip");
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(content);
        }
        return f;
    }

    static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        // Seeding Random with n makes equal sizes give equal bytes and different sizes give
        // different bytes.
        new Random(n).nextBytes(b);
        return b;
    }

    static String status(Activity a) {
        return ((TextView) a.findViewById(R.id.status_tv)).getText().toString();
    }
}
