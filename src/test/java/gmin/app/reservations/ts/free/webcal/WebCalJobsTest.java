/*
 * Robolectric tests that drive the web calendar from the app's start screen. A test opens
 * settings, buys the subscription on the purchase screen, fills in the details, signs in, and then
 * runs each upload or lookup service by hand. It then checks what the local WebCalServer holds,
 * along with the app's settings and pending flags. The app's HTTP requests reach that server
 * because the standard proxy properties point at its loopback port. State between steps lives in
 * SettingsStore values and the WebCalSyncState pending flags. setUpCalendar chains the whole first
 * set-up and returns the calendar id that later tests work on.
 */
package gmin.app.reservations.ts.free.webcal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static gmin.app.reservations.servant.free.TestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.billingclient.api.PlayBillingTestAccess;
import com.google.android.gms.auth.api.signin.SignInStandInActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import gmin.app.reservations.servant.free.AddAppointmentActivity;
import gmin.app.reservations.servant.free.AdPolicy;
import gmin.app.reservations.servant.free.AppConfigActivity;
import gmin.app.reservations.servant.free.AppStarter;
import gmin.app.reservations.servant.free.ConnMonitorSrvc;
import gmin.app.reservations.servant.free.CsAppMl23Activity;
import gmin.app.reservations.servant.free.PurchaseProdAct;
import gmin.app.reservations.servant.free.R;
import gmin.app.reservations.servant.free.SettingsStore;
import gmin.app.reservations.servant.free.WebCalSyncState;
import webcal.server.WebCalServer;

/** The web calendar, each job run from the app's start against the server stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class WebCalJobsTest {

    /**
     * A new server is started for each test, so calendar ids, company data and password hashes
     * never carry over from one test to the next.
     */
    private WebCalServer server;

    @Before
    public void startServer() throws Exception {
        // reset runs both here and in stopServer, so each test starts from the same billing
        // test-access state, whatever an earlier test set with setFlowBuys.
        PlayBillingTestAccess.reset();
        // Port 0 lets the system pick a free port; port() reads it back for the proxy setting.
        server = WebCalServer.start(0);
        // http.proxyHost and http.proxyPort are standard Java networking properties that
        // HttpURLConnection and URL.openStream honour. Every plain HTTP request, whatever host it
        // names, goes to the loopback server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.port());
    }

    @After
    public void stopServer() {
        // The properties are process-wide, so they are cleared before the server stops; otherwise
        // later tests would send HTTP requests to a dead port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
        PlayBillingTestAccess.reset();
    }

    // ---- jobs ----

    @Test
    public void setUpSignsInGetsCalendarIdAndUploadsAll() {
        AppConfigActivity cfg = openSettings(AppStarter.start().get());
        buyWebCal(cfg);
        ActWebCal wc = openWebCal(cfg);
        fill(wc, "Hair & Co", "Cuts", "555 1234", "shop@example.com", "52.1", "21.0", "secret1");
        wc.findViewById(R.id.ok_btn).performClick();
        idle();
        signIn(wc);
        // SrvcGetServerDir makes the server create exactly one calendar, and its id is stored
        // under appCfg_webCal_subDir and shown on the screen.
        runService(SrvcGetServerDir.class);

        String id = config(R.string.appCfg_webCal_subDir);
        assertEquals(1, server.calendarIds().size());
        assertEquals(server.calendarIds().get(0), id);
        assertEquals(id, ((TextView) wc.findViewById(R.id.serverdir_tv)).getText().toString());

        // SrvcWebCal sends the company details and the grid; the map keys are checked as the
        // server stores them.
        runService(SrvcWebCal.class);
        Map<String, String> co = server.company(id);
        assertEquals("Hair & Co", co.get("con"));
        assertEquals("shop@example.com", co.get("coe"));
        assertEquals("52.1", co.get("cla"));
        assertNotNull(server.grid(id).get("bz"));
        // The server keeps only the MD5 hex of the password, so it is compared with the md5
        // helper's result, not with the plain text.
        assertEquals(md5("secret1"), server.passwordHash(id));
        assertEquals(wc.getString(R.string.text_Updated), messageText());
        // The screen finishes only after the "Updated" message has been shown for a while; moving
        // the main looper's clock two seconds ahead lets that delayed finish run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(wc.isFinishing());
        assertFalse(WebCalSyncState.isCoDataPending(wc) || WebCalSyncState.isGridDataPending(wc));
    }

    @Test
    public void changesMadeOfflineAreUploadedWhenTheNetworkReturns() {
        CsAppMl23Activity main = AppStarter.start().get();
        String id = setUpCalendar(main);
        assertEquals("15", server.grid(id).get("ts"));
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network the app treats itself as offline; the saved NetworkInfo is
        // restored later.
        shadowOf(cm).setActiveNetworkInfo(null);

        AppConfigActivity cfg = openSettings(main);
        choose(cfg, R.id.calTimeslot_btn, R.id.btn_calTimeslot_30min);
        cfg.findViewById(R.id.ok_btn).performClick();
        idle();
        // Saving the 30-minute time slot offline marks both the company data and the grid as
        // pending.
        assertTrue(WebCalSyncState.isCoDataPending(cfg) && WebCalSyncState.isGridDataPending(cfg));
        runService(SrvcWebCal.class);
        runService(SrvcWebCal.class);
        // Neither offline run reaches the server, so "ts" keeps its set-up value of "15".
        assertEquals("15", server.grid(id).get("ts"));

        ConnMonitorSrvc monitor = runService(ConnMonitorSrvc.class);
        shadowOf(cm).setActiveNetworkInfo(online);
        // The shadow does not call registered callbacks on its own, so each one is told by hand
        // that a network is available. The monitor then stops itself.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onAvailable(ShadowNetwork.newInstance(1));
        assertTrue(shadowOf(monitor).isStoppedBySelf());
        runService(SrvcWebCal.class);
        runService(SrvcWebCal.class);
        assertEquals("30", server.grid(id).get("ts"));
        assertFalse(WebCalSyncState.isCoDataPending(cfg) || WebCalSyncState.isGridDataPending(cfg));
    }

    @Test
    public void changesPasswordThenDeletesCalendar() {
        CsAppMl23Activity main = AppStarter.start().get();
        String id = setUpCalendar(main);
        ActWebCal wc = openWebCal(openSettings(main));
        enterText(wc.findViewById(R.id.password_chg_btn), "secret2");
        runService(SrvcChgPass.class);
        assertEquals(md5("secret2"), server.passwordHash(id));
        // The new password is stored on the phone only after the server took it; compare
        // serverOutOfReachKeepsOldPasswordAndLeavesDataPending, where the old one stays.
        assertEquals("secret2", config(R.string.appCfg_webCal_pass));

        wc.findViewById(R.id.delete_btn).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        idle();
        // The deletion is sent by the upload service after the dialog is confirmed. After it, the
        // local id and password are empty and the screen shows "?".
        runService(SrvcWebCal.class);
        assertTrue(server.calendarIds().isEmpty());
        assertEquals("", config(R.string.appCfg_webCal_subDir));
        assertEquals("", config(R.string.appCfg_webCal_pass));
        assertEquals("?", ((TextView) wc.findViewById(R.id.serverdir_tv)).getText().toString());
    }

    @Test
    public void usagePageLinksToTheUsersCalendar() throws Exception {
        CsAppMl23Activity main = AppStarter.start().get();
        String id = setUpCalendar(main);
        ActWebCal wc = openWebCal(openSettings(main));
        wc.findViewById(R.id.info_btn_iv).performClick();
        idle();
        ActWebCalUsageInfo info = launch(wc, ActWebCalUsageInfo.class);
        String link = ((TextView) info.findViewById(R.id.href_my_cal)).getText().toString();
        // The link is the server address followed by the calendar id and a slash; the embed code
        // points at that calendar's index_e.html.
        assertEquals("http://webcal-server.example/" + id + "/", link);
        assertTrue(((TextView) info.findViewById(R.id.cal_ifr_code)).getText().toString().contains("/" + id + "/index_e.html"));
        info.findViewById(R.id.href_my_cal).performClick();
        Intent view = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(link, view.getDataString());
        // browse goes through the proxy to the loopback server, whose page escapes "&" in the
        // company name as "&amp;".
        assertTrue(browse(view.getDataString()).contains("<h1>Hair &amp; Co</h1>"));
    }

    // ---- rules, branches and error paths ----

    @Test
    public void appointmentAddedOfflineGoesUpAsBusyTimeOnceConnectivityReturns() {
        CsAppMl23Activity main = AppStarter.start().get();
        String id = setUpCalendar(main);
        String before = server.grid(id).get("bz");
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);

        main.findViewById(R.id.main_add_round_btn).performClick();
        idle();
        AddAppointmentActivity add = launch(main, AddAppointmentActivity.class);
        Calendar day = toFreeDay(add);
        ((EditText) add.findViewById(R.id.title_edit)).setText("Cut");
        add.findViewById(R.id.ok_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // A new appointment touches only the grid; the company data stays unchanged.
        assertTrue(WebCalSyncState.isGridDataPending(main));
        assertFalse(WebCalSyncState.isCoDataPending(main));
        runService(SrvcWebCal.class);
        // The offline run fails to upload; draining then drops every service started so far, so
        // the next drain sees only what the broadcast queued.
        drainStartedServices();

        // the system's connectivity broadcast: only the pending grid is queued
        shadowOf(cm).setActiveNetworkInfo(online);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // Exactly one SrvcWebCal start is expected, with action "GDG", because only the grid is
        // pending.
        List<Intent> queued = drainStartedServices();
        assertEquals(1, queued.size());
        assertEquals("GDG", queued.get(0).getAction());
        run(SrvcWebCal.class, queued.get(0));
        // Removing the old comma-separated "bz" entries from the new ones leaves just the
        // appointment's entry.
        List<String> added = new ArrayList<>(Arrays.asList(server.grid(id).get("bz").split(",")));
        added.removeAll(Arrays.asList(before.split(",")));
        assertEquals(1, added.size());
        // %<t reuses the same Calendar argument, so the pattern is the chosen day's year, month,
        // day and hour, two minute digits from 00 to 59, a plus sign and one or more digits.
        assertTrue(added.get(0), added.get(0).matches(String.format(Locale.US, "%tY%<tm%<td%<tH[0-5][0-9]\\+[0-9]+", day)));
        assertFalse(WebCalSyncState.isGridDataPending(main));
    }

    @Test
    public void beforeSetUpNothingIsSentWithoutSubscriptionAndUsagePageShowsDemos() {
        CsAppMl23Activity main = AppStarter.start().get();
        ActWebCal wc = openWebCal(openSettings(main));
        drainStartedServices();
        fill(wc, "Hair & Co", "Cuts", "555 1234", "shop@example.com", "52.1", "21.0", "secret1");
        wc.findViewById(R.id.ok_btn).performClick();
        idle();
        // Without a subscription, saving shows the renewal message but still stores the password
        // locally. No sign-in screen opens, no upload service starts and no calendar is made.
        assertEquals(wc.getString(R.string.text_PurchaseRenewalRquiredEx), messageText());
        assertEquals("secret1", config(R.string.appCfg_webCal_pass));
        assertNull(shadowOf(wc).getNextStartedActivity());
        assertTrue(drainStartedServices().isEmpty());
        assertTrue(server.calendarIds().isEmpty());

        wc.findViewById(R.id.info_btn_iv).performClick();
        idle();
        ActWebCalUsageInfo info = launch(wc, ActWebCalUsageInfo.class);
        // Before set-up the page hides the user's calendar links and offers only the demo link.
        assertEquals(View.GONE, info.findViewById(R.id.calendar_liks).getVisibility());
        info.findViewById(R.id.href_cal_demo).performClick();
        assertEquals("http://webcal-server.example/demohr/", shadowOf(info).getNextStartedActivity().getDataString());
    }

    @Test
    public void calendarIdComesBackOnlyWithItsPassword() {
        CsAppMl23Activity main = AppStarter.start().get();
        String id = setUpCalendar(main);
        // the web-calendar settings lost on the phone (as after a reinstall); the server keeps the calendar
        SettingsStore.setConfigValue(main, main.getString(R.string.appCfg_webCal_subDir), "");
        SettingsStore.setConfigValue(main, main.getString(R.string.appCfg_webCal_pass), "");
        ActWebCal wc = openWebCal(openSettings(main));
        ((EditText) wc.findViewById(R.id.password_et)).setText("wrong1");
        wc.findViewById(R.id.ok_btn).performClick();
        idle();
        runService(SrvcGetServerDir.class);
        // A wrong password returns an error, not a new calendar, so the stored id stays empty.
        assertEquals(wc.getString(R.string.text_CreateGetCalIDErrE), messageText());
        assertEquals("", config(R.string.appCfg_webCal_subDir));

        ((EditText) wc.findViewById(R.id.password_et)).setText("secret1");
        wc.findViewById(R.id.ok_btn).performClick();
        idle();
        runService(SrvcGetServerDir.class);
        assertEquals(id, config(R.string.appCfg_webCal_subDir));
        // The right password returns the same id, and the server still holds one calendar, not a
        // second one.
        assertEquals(1, server.calendarIds().size());
    }

    @Test
    public void serverOutOfReachKeepsOldPasswordAndLeavesDataPending() {
        CsAppMl23Activity main = AppStarter.start().get();
        String id = setUpCalendar(main);
        // Nothing listens on port 1, so every request through the proxy fails to connect.
        System.setProperty("http.proxyPort", "1"); // nothing listens there
        ActWebCal wc = openWebCal(openSettings(main));
        enterText(wc.findViewById(R.id.password_chg_btn), "secret2");
        runService(SrvcChgPass.class);
        assertEquals(wc.getString(R.string.text_UpdateFailedEx), messageText());
        assertEquals("secret1", config(R.string.appCfg_webCal_pass));
        // The failed change leaves both the local password and the server's hash at "secret1".
        assertEquals(md5("secret1"), server.passwordHash(id));

        AppConfigActivity cfg = openSettings(main);
        choose(cfg, R.id.calTimeslot_btn, R.id.btn_calTimeslot_30min);
        cfg.findViewById(R.id.ok_btn).performClick();
        idle();
        runService(SrvcWebCal.class);
        runService(SrvcWebCal.class);
        // Both uploads fail, so both pending flags stay set for a later retry.
        assertTrue(WebCalSyncState.isCoDataPending(cfg) && WebCalSyncState.isGridDataPending(cfg));
    }

    // ---- helpers ----

    private static String config(int key) {
        // The application context is used, so values can be read after the activities that wrote
        // them have finished.
        return SettingsStore.getConfigValue(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication().getString(key));
    }

    private static String messageText() {
        // This assumes the latest dialog is the app's message dialog with alert_text1; any other
        // dialog makes findViewById return null.
        Dialog d = ShadowDialog.getLatestDialog();
        return ((TextView) d.findViewById(R.id.alert_text1)).getText().toString();
    }

    /** Set-up done quickly: bought, details and password saved, signed in, id fetched, first upload sent. */
    private String setUpCalendar(CsAppMl23Activity main) {
        AppConfigActivity cfg = openSettings(main);
        buyWebCal(cfg);
        ActWebCal wc = openWebCal(cfg);
        fill(wc, "Hair & Co", "Cuts", "555 1234", "shop@example.com", "52.1", "21.0", "secret1");
        wc.findViewById(R.id.ok_btn).performClick();
        idle();
        signIn(wc);
        runService(SrvcGetServerDir.class);
        runService(SrvcWebCal.class);
        // This lets the web calendar screen finish after its "Updated" message, as in
        // setUpSignsInGetsCalendarIdAndUploadsAll, before settings is closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        cfg.finish();
        idle();
        // The id stored by SrvcGetServerDir; callers use it to look up the server's data.
        return config(R.string.appCfg_webCal_subDir);
    }

    /** Settings, "purchases": buys the 100-day web calendar as the user would (the store stand-in set to pay). */
    private static void buyWebCal(AppConfigActivity cfg) {
        cfg.findViewById(R.id.paid_info_btn).performClick();
        idle();
        PurchaseProdAct shop = launch(cfg, PurchaseProdAct.class);
        AppStarter.settle();
        // This is set before the buy click, so the purchase flow started by that click ends in a
        // purchase.
        PlayBillingTestAccess.setFlowBuys(true);
        ViewGroup list = shop.findViewById(R.id.sku_list);
        View buy = null;
        // In each row, child 0 is a group whose first child is the title, and child 1 is the buy
        // view. If several rows match, the last one wins.
        for (int r = 0; r < list.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) list.getChildAt(r);
            TextView title = (TextView) ((ViewGroup) row.getChildAt(0)).getChildAt(0);
            if (title.getText().toString().equals(AdPolicy.getSubscriptionWebcal100())) buy = row.getChildAt(1);
        }
        assertNotNull("no web calendar product offered", buy);
        buy.performClick();
        AppStarter.settle();
        // The purchase must already count as an active web calendar subscription before the shop
        // screen is left.
        assertTrue(AdPolicy.isWebcalSubscriptionActive(shop));
        shop.findViewById(R.id.cancel_btn).performClick();
        idle();
    }

    private static ActWebCal openWebCal(AppConfigActivity cfg) {
        cfg.findViewById(R.id.webcalendar_btn).performClick();
        idle();
        // launch takes the activity that the button click started, so the click and idle must come
        // first.
        return launch(cfg, ActWebCal.class);
    }

    private static void fill(Activity a, String name, String descr, String tel, String email, String lat, String lng, String pass) {
        ((EditText) a.findViewById(R.id.co_name_et)).setText(name);
        ((EditText) a.findViewById(R.id.co_descr_et)).setText(descr);
        ((EditText) a.findViewById(R.id.tel_no_et)).setText(tel);
        ((EditText) a.findViewById(R.id.email_et)).setText(email);
        ((EditText) a.findViewById(R.id.gps_lat_et)).setText(lat);
        ((EditText) a.findViewById(R.id.gps_lon_et)).setText(lng);
        ((EditText) a.findViewById(R.id.password_et)).setText(pass);
    }

    /** The sign-in screen the web calendar opened; its result handed back. */
    private static void signIn(Activity wc) {
        // The web calendar screen starts sign-in for a result; the recorded intent is what the
        // sign-in activity is built from.
        Intent i = shadowOf(wc).getNextStartedActivityForResult().intent;
        assertEquals(SignInStandInActivity.class.getName(), i.getComponent().getClassName());
        Activity signIn = Robolectric.buildActivity(SignInStandInActivity.class, i).setup().get();
        // The sign-in activity's result code and data are handed back to the web calendar screen
        // as if sign-in had returned them.
        shadowOf(wc).receiveResult(i, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        idle();
    }

    /** The services started since the last look, web-calendar uploads only. */
    private static List<Intent> drainStartedServices() {
        List<Intent> out = new ArrayList<>();
        // The whole started-service queue is drained, and services other than SrvcWebCal are
        // dropped. Each call therefore also clears starts a later check should not see.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (SrvcWebCal.class.getName().equals(i.getComponent().getClassName())) out.add(i);
        }
        return out;
    }

    /** What a browser on the same network gets for that address. */
    private static String browse(String url) throws Exception {
        // URL.openStream also honours the proxy properties, so the link's host need not resolve;
        // the request reaches the loopback server.
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    private static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            // b & 0xFF makes the byte unsigned, so %02x always gives two lowercase hex digits; for
            // example, byte -1 becomes "ff". getBytes uses the platform's default charset.
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(s.getBytes())) hex.append(String.format("%02x", b & 0xFF));
            return hex.toString();
        } catch (Exception e) {
            // Every Java platform must support MD5, so this path is reached only if the platform
            // breaks that rule.
            throw new IllegalStateException(e);
        }
    }
}
