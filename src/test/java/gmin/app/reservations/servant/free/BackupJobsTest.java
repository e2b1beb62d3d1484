/*
 * Drives the reservations app's settings screen under Robolectric: backup into a picked document
 * folder, restore from a picked document, the file menu's share and delete, the map cache size and
 * erase, the purchases list, and the banner and exit ad. Every test starts the app through
 * AppStarter.start(), opens further screens by clicking their buttons and building an activity
 * from the started intent, and then checks dialogs, files under Docs.root, shared preferences or a
 * text dump of the database. The shadow classes keep static lists and a counter that outlive a
 * single test, so setUp empties them together with the billing and storage state.
 */
package gmin.app.reservations.servant.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static gmin.app.reservations.servant.free.TestSupport.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.billingclient.api.PlayBillingTestAccess;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Settings-screen jobs: local backup and restore through the app's storage folder, the file menu,
 * storage and map cache, purchases and ads. The ads stand-in shows no ad; the shadows at the end
 * record what the app asks of it and hand back an exit ad, as the ad network would (one sandbox for
 * the class, so they are declared here rather than on the ads test).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BackupJobsTest.RecordingAdView.class, BackupJobsTest.RecordingInterstitial.class,
        BackupJobsTest.RemoteConfigExitAd.class},
        instrumentedPackages = {"com.google.android.gms.ads", "com.google.firebase.remoteconfig"})
public class BackupJobsTest {

    // JUnit creates this folder anew for each test and removes it afterwards, so the folder handed
    // to Docs.install starts empty every time.
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws IOException {
        // Runs before anything else in the test, so every file the app writes or picks lands in
        // this test's own folder.
        Docs.install(tmp.newFolder("storage"));
        PlayBillingTestAccess.reset();
        // These static fields of the shadows live for the whole class run; without clearing them,
        // a test could see the ad requests of an earlier one.
        RecordingAdView.banners.clear();
        RecordingInterstitial.asked.clear();
        // Zero switches the override in RemoteConfigExitAd.b off, so every key reaches the real
        // method until a test sets a value.
        RemoteConfigExitAd.exitAd = 0;
    }

    // ---- 1. local backup

    @Test
    public void backupButtonZipsTheEncryptedDataWithTheHtmlFolderIntoThePickedFolderAndOffersToShareIt() throws Exception {
        // openSettings reaches the settings screen from the started main activity; the report is
        // written into the folder the settings hold as the backup path.
        AppConfigActivity cfg = openSettings(AppStarter.start().get());
        File html = new File(backupDir(cfg), "HTML/report.html");
        write(html, "<html>report</html>");

        cfg.findViewById(R.id.bcp_btn).performClick();
        idle();
        // the first time the app asks for its folder, then the system folder picker opens
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Answers the folder picker that the hint's positive button opened; only then does the
        // backup run and end in the dialog with the share button.
        Docs.pickTree(cfg);
        Dialog result = awaitDialog(R.id.share_btn);

        String shown = ((TextView) result.findViewById(R.id.alert_text1)).getText().toString();
        // The shown path is relative to Docs.root: a folder, then a name of eight digits, a dash
        // and four digits, as in /Book/bcp-full-12345678-1234.zip.
        assertTrue(shown, shown.matches("/Book/bcp-full-\\d{8}-\\d{4}\\.zip"));
        File zip = new File(Docs.root, shown);
        try (ZipFile z = new ZipFile(zip)) {
            List<String> names = new ArrayList<>();
            for (ZipEntry e : Collections.list(z.entries())) names.add(e.getName());
            // Sorting makes the check independent of the order in which the entries were written.
            Collections.sort(names);
            assertEquals(Arrays.asList("HTML/report.html", "bcpdata.dat", "info.dat"), names);
            byte[] head = new byte[8];
            try (InputStream in = z.getInputStream(z.getEntry("bcpdata.dat"))) {
                // read must fill all eight bytes, so a data file shorter than that fails here
                // rather than in the comparison below.
                assertEquals(8, in.read(head));
            }
            assertNotEquals("the data file is encrypted", "dHNmbGI=", new String(head));
        }
        // nothing of it stays in the local folder
        assertTrue(html.exists());
        // Only the HTML folder is left: the data files zipped beside it are gone and the zip
        // itself went to the picked folder.
        assertEquals(Arrays.asList("HTML"), Arrays.asList(backupDir(cfg).list()));

        result.findViewById(R.id.share_btn).performClick();
        // The share button starts a chooser that wraps the ACTION_SEND intent; the stream is the
        // zip's document inside the picked tree, built the same way as docInTree.
        Intent chooser = shadowOf(cfg).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(docInTree(zip.getName()), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    // ---- 2. restore

    @Test
    public void restoreOfABackupBringsBackCustomersGroupsAppointmentsTasksHistoryAndSettings() throws Exception {
        CsAppMl23Activity main = AppStarter.start().get();
        ReservationDb db = new ReservationDb(main);
        // Adds a history row, so that table also holds data the restore has to bring back.
        ContentValues h = new ContentValues();
        h.put(main.getString(R.string.tc_hist_title), "Closed visit");
        h.put(main.getString(R.string.tc_hist_complete_ts), 1700000000000L);
        db.getWritableDatabase().insert(main.getString(R.string.db_tbl_history), null, h);
        ContentValues noDescription = new ContentValues();
        // A NULL description on task 1: after the restore it returns as an empty string, which the
        // final comparison allows for.
        noDescription.putNull(main.getString(R.string.tc_todotask_desc));
        db.getWritableDatabase().update(main.getString(R.string.db_tbl_todotask), noDescription, "_id = 1", null);
        // The dump is taken before the backup, so it is the state the restore must reproduce.
        String before = dump(main, db);
        AppConfigActivity cfg = openSettings(main);
        File zip = backup(cfg);

        // Each of these steps changes a different table or a setting, so each one must come back
        // for the two dumps to match.
        db.getWritableDatabase().delete(main.getString(R.string.db_tbl_user), null, null);
        db.getWritableDatabase().delete(main.getString(R.string.db_tbl_history), null, null);
        db.getWritableDatabase().delete(main.getString(R.string.db_tbl_todotask), "_id = 1", null);
        db.getWritableDatabase().delete(main.getString(R.string.db_tbl_servant), "_id = 3", null);
        db.getWritableDatabase().delete(main.getString(R.string.db_tbl_appointment), "_id > 20", null);
        SettingsStore.setConfigValue(main, main.getString(R.string.app_cfg_param_time_slot_size), "60");
        // Guards the test itself: if the changes left the dump unchanged, the final equality would
        // prove nothing.
        assertNotEquals(before, dump(main, db));

        pickForRestore(cfg, Docs.doc("Book/" + zip.getName()));
        // After a good restore the settings screen finishes and starts itself again with the extra
        // "rst" set to 1.
        await(cfg::isFinishing);
        Intent restart = shadowOf(cfg).getNextStartedActivity();
        assertEquals(AppConfigActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(1, restart.getIntExtra("rst", 0));
        assertEquals(before.replace("todotask_desc=null", "todotask_desc="), dump(main, db));
    }

    // Three failing picks come first: a wrong password, a file named .zip that is not a zip, and a
    // file without that suffix; the right password then restores.
    @Test
    public void restoreWithAnotherPasswordOrOfAFileThatIsNoBackupLeavesTheDataAsItWas() throws Exception {
        CsAppMl23Activity main = AppStarter.start().get();
        ReservationDb db = new ReservationDb(main);
        AppConfigActivity cfg = openSettings(main);
        // The backup takes the password that is in the field when the button is pressed.
        enterPassword(cfg, "alpha");
        File zip = backup(cfg);
        db.getWritableDatabase().delete(main.getString(R.string.db_tbl_user), null, null);
        // Users are deleted after the backup, so this dump differs from the backed-up state and
        // any partial restore would show up.
        String changed = dump(main, db);

        enterPassword(cfg, "beta");
        pickForRestore(cfg, Docs.doc("Book/" + zip.getName()));
        // A wrong password ends in the failure dialog and leaves the database exactly as it was.
        assertEquals(main.getString(R.string.text_failed), text(awaitDialog(R.id.alert_text1), R.id.alert_text1));
        assertEquals(changed, dump(main, db));

        File notZip = new File(Docs.root, "Book/notes.zip");
        write(notZip, "not a zip at all");
        pickForRestore(cfg, Docs.doc("Book/notes.zip"));
        assertEquals(main.getString(R.string.text_failed), text(awaitDialog(R.id.alert_text1), R.id.alert_text1));
        assertEquals(changed, dump(main, db));

        // a file without the backup suffix is not even opened
        write(new File(Docs.root, "Book/notes.txt"), "text");
        pickForRestore(cfg, Docs.doc("Book/notes.txt"));
        // The progress view never appears, so no restore was started for a .txt document.
        assertEquals(View.GONE, cfg.findViewById(R.id.running_circle_progress_rl).getVisibility());

        // with the backup's own password it restores
        enterPassword(cfg, "alpha");
        pickForRestore(cfg, Docs.doc("Book/" + zip.getName()));
        await(cfg::isFinishing);
        // The dump moves away from the changed state because the deleted users come back.
        assertNotEquals(changed, dump(main, db));
    }

    // ---- 3. file menu (nothing in the app opens it: shown here on the settings screen)

    @Test
    public void fileMenuSharesAndDeletesAReportFile() throws Exception { // its "view": SearchJobsTest.htmlViewer*
        AppConfigActivity cfg = openSettings(AppStarter.start().get());
        File report = new File(backupDir(cfg), "HTML/report.html");
        write(report, "<html>report</html>");
        // Each time the menu reports a finished action, msg.arg1 is collected here; the share step
        // adds nothing, as the final list shows.
        List<Integer> results = new ArrayList<>();
        Handler.Callback done = msg -> results.add(msg.arg1);

        FileMenuDialog.showFileMenu(cfg, report, done);
        ShadowDialog.getLatestDialog().findViewById(R.id.share_btn).performClick();
        Intent send = shadowOf(cfg).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is shared as a content URI, also set as the intent data, and reading it through
        // the resolver returns the report's bytes.
        assertEquals("content", shared.getScheme());
        assertEquals(send.getData(), shared);
        try (InputStream in = cfg.getContentResolver().openInputStream(shared)) {
            assertEquals("<html>report</html>", new String(in.readAllBytes()));
        }

        FileMenuDialog.showFileMenu(cfg, report, done);
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_btn).performClick();
        // Delete asks for confirmation in a second dialog; only its ok button removes the file,
        // and the callback then reports 1.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        idle();
        assertFalse(report.exists());
        assertEquals(Arrays.asList(1), results);
    }

    @Test
    public void fileMenuOfAFolderOffersOnlyDeleteWhichTakesTheWholeTreeUnlessCancelled() throws Exception {
        AppConfigActivity cfg = openSettings(AppStarter.start().get());
        File folder = new File(backupDir(cfg), "HTML");
        write(new File(folder, "old/a.html"), "a");
        List<Integer> results = new ArrayList<>();

        // For a folder the view and share buttons are hidden, so delete is the only action.
        FileMenuDialog.showFileMenu(cfg, folder, msg -> results.add(msg.arg1));
        Dialog menu = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, menu.findViewById(R.id.view_btn).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.share_btn).getVisibility());
        menu.findViewById(R.id.delete_btn).performClick();
        // Cancel leaves the tree in place and reports 0; the same menu stays usable for the second
        // delete.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn).performClick();
        idle();
        assertTrue(new File(folder, "old/a.html").exists());

        menu.findViewById(R.id.delete_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        idle();
        assertFalse(folder.exists());
        // The cancel reports 0 and the confirmed delete reports 1, in that order.
        assertEquals(Arrays.asList(0, 1), results);
    }

    // ---- 4. storage and the map cache

    @Test
    public void storageScreenShowsTheMapCacheSizeAndErasesIt() throws Exception {
        AppConfigActivity cfg = openSettings(AppStarter.start().get());
        // Tiles live under the first external cache directory, which is the path the screen is
        // expected to show at its end.
        File tiles = new File(ContextCompat.getExternalCacheDirs(cfg)[0], "osmdroid/tiles");
        // Each file holds 1000 '\0' chars, one byte each when encoded, so the three files give
        // 3000 bytes in total.
        for (int i = 0; i < 3; i++) write(new File(tiles, "Mapnik/12/" + i + ".png"), new String(new char[1000]));

        cfg.findViewById(R.id.mem_mgr_btn).performClick();
        DiskSpaceInfoAct disk = Robolectric.buildActivity(DiskSpaceInfoAct.class, shadowOf(cfg).getNextStartedActivity()).setup().get();
        TextView size = disk.findViewById(R.id.tempBufferSize_tv);
        // The size appears only after the service run with "AGS" has finished and the screen has
        // made the text view visible.
        runService(ClearMapCacheService.class, "AGS");
        await(() -> size.getVisibility() == View.VISIBLE);
        // Formats 3000 with the platform's formatter, so the expected text follows the same locale
        // rules as the screen.
        assertEquals(android.text.format.Formatter.formatShortFileSize(disk, 3000), size.getText().toString());
        assertTrue(((TextView) disk.findViewById(R.id.tilesDirPath_lbl)).getText().toString().endsWith("osmdroid/tiles"));

        disk.findViewById(R.id.eraseBuffer_btn).performClick();
        // The erase button stays disabled while the "AER" run is in progress and is enabled again
        // when it ends.
        assertFalse(disk.findViewById(R.id.eraseBuffer_btn).isEnabled());
        runService(ClearMapCacheService.class, "AER");
        await(() -> disk.findViewById(R.id.eraseBuffer_btn).isEnabled());
        assertFalse(tiles.exists());
        // With the tiles folder gone, the size reads "0 B" and the button shows its normal Erase
        // text again.
        assertEquals("0 B", size.getText().toString());
        assertEquals(disk.getString(R.string.text_Erase), ((TextView) disk.findViewById(R.id.eraseBuffer_btn)).getText().toString());
    }

    // ---- 5. purchases

    @Test
    public void purchasesScreenListsTheProductsUnpaidAndACancelledPurchaseUnlocksNothing() {
        CsAppMl23Activity main = AppStarter.start().get();
        PurchaseProdAct shop = openPurchases(openSettings(main));
        LinearLayout list = shop.findViewById(R.id.sku_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row in sku_list holds a group of labels at index 0 (the title, then the price)
            // and the buy button at index 1.
            ViewGroup labels = (ViewGroup) ((ViewGroup) list.getChildAt(i)).getChildAt(0);
            titles.add(((TextView) labels.getChildAt(0)).getText().toString());
            assertTrue(((TextView) labels.getChildAt(1)).getText().toString().startsWith(shop.getString(R.string.text_PriceC)));
            assertTrue(((ViewGroup) list.getChildAt(i)).getChildAt(1).isEnabled());
        }
        // The rows come in the same order as the subscription keys.
        assertEquals(new AdPolicy().getSubscriptionKeys(), titles);

        ((ViewGroup) list.getChildAt(0)).getChildAt(1).performClick();
        // The click starts a purchase flow that the test expects to end unpaid, and assertLocked
        // confirms that nothing was stored.
        idle();
        assertLocked(shop);
        // A freshly opened settings screen still shows the banner.
        assertEquals(View.VISIBLE, openSettings(main).findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void aPaidAdFreePeriodHidesTheAdsButAnExpiredWebCalendarPurchaseStaysLocked() {
        // a purchase older than its period: the 3-minute web calendar test product bought 4 minutes ago
        PlayBillingTestAccess.buy("webcal.30", System.currentTimeMillis() - 240000);
        // With this set, the purchase flow started by the click ends as a purchase.
        PlayBillingTestAccess.setFlowBuys(true);
        // The controller is kept so the calendar can be driven through its lifecycle later.
        ActivityController<CsAppMl23Activity> calendar = AppStarter.start();
        CsAppMl23Activity main = calendar.get();
        PurchaseProdAct shop = openPurchases(openSettings(main));
        LinearLayout list = shop.findViewById(R.id.sku_list);
        ((ViewGroup) list.getChildAt(0)).getChildAt(1).performClick(); // adb.100, paid by the user
        // After the purchase the list is rebuilt; the wait lasts until all six rows exist again
        // and the first buy button is disabled.
        await(() -> list.getChildCount() == 6 && !((ViewGroup) list.getChildAt(0)).getChildAt(1).isEnabled());

        ViewGroup adb = (ViewGroup) ((ViewGroup) list.getChildAt(0)).getChildAt(0);
        // A paid product's second label shows a "to date" text instead of a price.
        assertTrue(((TextView) adb.getChildAt(1)).getText().toString().startsWith(shop.getString(R.string.text_ToDateC)));
        ViewGroup webcal30 = (ViewGroup) list.getChildAt(2);
        // Bought 240000 ms ago, longer than its period, the web calendar product still offers its
        // buy button and price.
        assertTrue(webcal30.getChildAt(1).isEnabled());
        assertTrue(((TextView) ((ViewGroup) webcal30.getChildAt(0)).getChildAt(1)).getText().toString().startsWith(shop.getString(R.string.text_PriceC)));
        assertTrue(AdPolicy.isAdbSubscriptionActive(shop));
        assertTrue(AdPolicy.isPurchaseRequired(shop));
        assertFalse(AdPolicy.isWebcalSubscriptionActive(shop));

        // With the ad-free period active, the banner is hidden on a newly opened settings screen.
        assertEquals(View.GONE, openSettings(main).findViewById(R.id.adView).getVisibility());
        // back on the calendar the banner is gone, and leaving asks for no exit ad
        calendar.pause().stop().restart().start().resume();
        // The stop and resume let the calendar apply the purchase to its banner.
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        // The back key finishes the activity at once, since no exit ad was requested.
        assertTrue(main.isFinishing());
    }

    // ---- 6. ads

    @Test
    public void unpaidStartStoresTheConsentAsksForTheBannerAndShowsTheExitAdBeforeClosing() {
        // the remote config asks for an exit ad, as stored by the previous start's fetch
        RemoteConfigExitAd.exitAd = 1;
        // Stores 1 under the same key that RemoteConfigExitAd overrides.
        prefs().edit().putLong("FCMRC_CMTX_7118", 1).commit();
        CsAppMl23Activity main = AppStarter.start().get();
        // Waits until the app has made exactly one interstitial load request, which
        // RecordingInterstitial records instead of loading.
        await(() -> RecordingInterstitial.asked.size() == 1);

        assertTrue(prefs().getBoolean(main.getString(R.string.appShPref_admobcns_eu), false));
        assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());
        // At least one banner request was recorded by RecordingAdView.loadAd.
        assertFalse(RecordingAdView.banners.isEmpty());
        ExitAd ad = new ExitAd();
        // Hands the app an ad through its own load callback, as the network would once loading
        // succeeds.
        RecordingInterstitial.asked.get(0).onAdLoaded(ad);

        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertTrue(ad.shown);
        // While the exit ad is shown, the back key does not finish the activity.
        assertFalse(main.isFinishing());
        ad.callback.b(); // the user closes the ad
        // Finishing is posted to the main looper after the ad closes; advancing the clock 700 ms
        // lets it run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertTrue(main.isFinishing());
    }

    // ---- helpers

    static void assertLocked(Context c) {
        // Zero means no time is stored under the "adb.100" key.
        assertEquals(0L, prefs().getLong("adb.100", 0));
        assertFalse(AdPolicy.isAdbSubscriptionActive(c));
        assertFalse(AdPolicy.isPurchaseRequired(c));
        assertFalse(AdPolicy.isWebcalSubscriptionActive(c));
    }

    // Reads the preferences file named after the package, the one the tests read the consent and
    // product keys from.
    static SharedPreferences prefs() {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    static PurchaseProdAct openPurchases(AppConfigActivity cfg) {
        cfg.findViewById(R.id.paid_info_btn).performClick();
        Intent i = shadowOf(cfg).getNextStartedActivity();
        assertEquals(PurchaseProdAct.class.getName(), i.getComponent().getClassName());
        PurchaseProdAct shop = Robolectric.buildActivity(PurchaseProdAct.class, i).setup().get();
        LinearLayout list = shop.findViewById(R.id.sku_list);
        // All six product rows must be present before callers index into the list.
        await(() -> list.getChildCount() == 6);
        return shop;
    }

    static File backupDir(Context c) {
        // The folder is whatever path the app has stored as its backup setting.
        return new File(SettingsStore.getConfigValue(c, c.getString(R.string.app_cfg_param_bcp_path)));
    }

    /** Backup button; the first time the folder is picked as in the backup job. Returns the zip in the folder. */
    static File backup(AppConfigActivity cfg) {
        cfg.findViewById(R.id.bcp_btn).performClick();
        idle();
        AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
        // The hint appears only while no folder has been picked yet; later backups go straight to
        // the result dialog.
        if (hint != null && hint.isShowing()) {
            hint.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            Docs.pickTree(cfg);
        }
        Dialog d = awaitDialog(R.id.share_btn);
        // The dialog shows the zip's path relative to Docs.root.
        File zip = new File(Docs.root, text(d, R.id.alert_text1));
        // Closing the result dialog keeps it from matching the next awaitDialog.
        d.findViewById(R.id.ok_btn).performClick();
        return zip;
    }

    /** Restore button, the permission it asks for granted, then the document picked in the system picker. */
    static void pickForRestore(AppConfigActivity cfg, Uri document) {
        cfg.findViewById(R.id.rst_btn).performClick();
        idle();
        ShadowActivity.IntentForResult next = shadowOf(cfg).getNextStartedActivityForResult();
        // On a permission request, allowPermissions answers it and the picker comes next;
        // otherwise the picker was the first intent started.
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.intent.getAction()) && allowPermissions(cfg)) {
            next = shadowOf(cfg).getNextStartedActivityForResult();
        }
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, next.intent.getAction());
        // Clears the dialogs seen so far, so a later awaitDialog cannot return one left from an
        // earlier step.
        ShadowDialog.reset();
        // Returns the picked document with a read grant, in the form a document picker's result
        // takes.
        shadowOf(cfg).receiveResult(next.intent, Activity.RESULT_OK, new Intent().setData(document)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    static void enterPassword(AppConfigActivity cfg, String password) {
        enterText(cfg.findViewById(R.id.bcp_password_et), password);
        // Reads the field back from the window, confirming the text is in the field the backup and
        // restore buttons use.
        assertEquals(password, text(cfg.getWindow().getDecorView(), R.id.bcp_password_et));
    }

    static Uri docInTree(String name) {
        // The document id is "primary:Book/" plus the file name inside Docs.TREE, the same URI the
        // backup's share intent carries.
        return DocumentsContract.buildDocumentUriUsingTree(Docs.TREE, "primary:Book/" + name);
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void write(File f, String s) throws IOException {
        // Creates the missing parent folders first; getBytes uses the platform's default charset.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(s.getBytes());
        }
    }

    /**
     * Every row of the tables a backup holds, as text, in a stable order. The history's own id is
     * left out (a restored entry gets a new one, nothing refers to it); an appointment's unused
     * user id and sequence end are stored empty by the backup and come back as 0, the same "none".
     */
    static String dump(Activity a, ReservationDb db) {
        // Tables follow a fixed order and rows are sorted within each table, so the dump does not
        // depend on insertion or query order.
        StringBuilder sb = new StringBuilder();
        for (int t : new int[]{R.string.db_tbl_config, R.string.db_tbl_servant, R.string.db_tbl_user,
                R.string.db_tbl_appointment, R.string.db_tbl_todotask, R.string.db_tbl_history}) {
            List<String> rows = new ArrayList<>();
            Cursor c = db.getReadableDatabase().query(a.getString(t), null, null, null, null, null, null);
            while (c.moveToNext()) {
                StringBuilder r = new StringBuilder(a.getString(t)).append(':');
                for (int i = 0; i < c.getColumnCount(); i++) {
                    String col = c.getColumnName(i);
                    String v = c.getString(i);
                    if (t == R.string.db_tbl_history && col.equals("_id")) continue;
                    // Both a null from getString and the text "NULL" become "0"; for example,
                    // appointment_user_id=NULL is dumped as appointment_user_id=0.
                    if ((col.equals("appointment_user_id") || col.equals("appointment_seq_to_date")) && (v == null || v.equals("NULL"))) v = "0";
                    r.append(' ').append(col).append('=').append(v);
                }
                rows.add(r.toString());
            }
            // Each table's cursor is closed before the next query.
            c.close();
            Collections.sort(rows);
            for (String r : rows) sb.append(r).append('\n');
        }
        return sb.toString();
    }

    static Dialog awaitDialog(int viewId) {
        // The latest dialog must be showing and contain the wanted view, so a dialog from an
        // earlier step that lacks it does not end the wait.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ShadowDialog.getLatestDialog();
    }

    // ---- the ad network, as the app meets it through the ads stand-in

    @Implements(AdView.class)
    public static class RecordingAdView extends org.robolectric.shadows.ShadowViewGroup {
        /**
         * Each loadAd call adds its request here; no banner is loaded.
         */
        static final List<AdRequest> banners = new ArrayList<>();

        @Implementation
        protected void loadAd(AdRequest request) {
            banners.add(request);
        }
    }

    @Implements(InterstitialAd.class)
    public static class RecordingInterstitial {
        /**
         * Load callbacks are only stored, never called; a test calls onAdLoaded itself with an ad
         * of its choice.
         */
        static final List<InterstitialAdLoadCallback> asked = new ArrayList<>();

        @Implementation
        protected static void load(Context context, String unit, AdRequest request, InterstitialAdLoadCallback callback) {
            asked.add(callback);
        }
    }

    /** An exit ad served by the network: records that it was shown. */
    static class ExitAd extends InterstitialAd {
        /**
         * The callback the app registers on the ad; the test calls it to act as the user closing
         * the ad.
         */
        FullScreenContentCallback callback;
        boolean shown;

        @Override
        public void setFullScreenContentCallback(FullScreenContentCallback callback) {
            this.callback = callback;
        }

        @Override
        public void show(Activity activity) {
            // Sets the flag and nothing else, so the ad appears closed only when the test calls
            // the stored callback.
            shown = true;
        }
    }

    /** The remote config's exit-ad placement (FCMRC_CMTX_7118) as the console sets it; other values as served. */
    @Implements(com.google.firebase.remoteconfig.a.class)
    public static class RemoteConfigExitAd {
        static long exitAd;
        @RealObject
        com.google.firebase.remoteconfig.a real;

        @Implementation
        protected long b(String key) {
            // Only FCMRC_CMTX_7118 is overridden, and only while exitAd is not zero.
            if (exitAd != 0 && "FCMRC_CMTX_7118".equals(key)) return exitAd;
            // The reflector with @Direct calls the real b, not this shadow again, so every other
            // key returns its served value.
            return reflector(Served.class, real).b(key);
        }

        /**
         * Describes the real class to the reflector so that its b can be called past the shadow.
         */
        @ForType(com.google.firebase.remoteconfig.a.class)
        interface Served {
            @Direct
            long b(String key);
        }
    }
}
