package gmin.app.reservations.tiles.free.map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ZoomButtonsController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowZoomButtonsController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import gmin.app.reservations.servant.free.AddAppointmentActivity;
import gmin.app.reservations.servant.free.AppConfigActivity;
import gmin.app.reservations.servant.free.AppStarter;
import gmin.app.reservations.servant.free.AppointmentDao;
import gmin.app.reservations.servant.free.CreateUserActivity;
import gmin.app.reservations.servant.free.CsAppMl23Activity;
import gmin.app.reservations.servant.free.CustomersActivity;
import gmin.app.reservations.servant.free.DatePickerAct;
import gmin.app.reservations.servant.free.R;
import gmin.app.reservations.servant.free.ReservationDb;
import gmin.app.reservations.servant.free.SettingsStore;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MapJobsTest.ZoomButtonsShadow.class, MapJobsTest.PrintManagerShadow.class})
public class MapJobsTest {
    /** The print framework: keeps the jobs handed to it (Robolectric has no PrintManager shadow). */
    @Implements(PrintManager.class)
    public static class PrintManagerShadow {
        static final List<Object[]> jobs = new ArrayList<>();

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            jobs.add(new Object[]{name, adapter});
            return null;
        }
    }

    /** Robolectric's ZoomButtonsController shadow skips the constructor but not the setters that MapView calls. */
    @Implements(ZoomButtonsController.class)
    public static class ZoomButtonsShadow extends ShadowZoomButtonsController {
        @Implementation
        protected void setZoomInEnabled(boolean enabled) {
        }

        @Implementation
        protected void setZoomOutEnabled(boolean enabled) {
        }
    }

    private CsAppMl23Activity main;

    @Before
    public void start() {
        main = AppStarter.start().get();
        // No tile server: the network is reported off and plain HTTP would go to a closed loopback port.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "9");
    }

    @After
    public void proxyOff() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void dayMapShowsTheDaysAppointmentsAndTheMenuOfATappedOne() {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 3);
        long first = addAppointment(day, 10, "Fix the roof", 52.52, 13.40, 1);
        addAppointment(day, 12, "Paint the fence", 52.40, 13.10, 1);
        addAppointment(day, 14, "Cancelled visit", 52.30, 13.00, 2);
        long noPlace = addAppointment(day, 16, "At the customer's", -1, -1, 1);
        setPersons(noPlace, "5"); // Eva Wilson, 52.5064 14.1358

        MapMainOSMAct map = open(MapMainOSMAct.class, menuItem(R.id.app_opt_mapView));
        // The date button opens the date picker; the picked day comes back as its result.
        map.findViewById(R.id.date_buttonH).performClick();
        Intent pick = shadowOf(map).getNextStartedActivity();
        assertEquals(DatePickerAct.class.getName(), pick.getComponent().getClassName());
        shadowOf(map).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("to_year", day.get(Calendar.YEAR))
                .putExtra("to_month", day.get(Calendar.MONTH)).putExtra("to_day", day.get(Calendar.DATE)));
        idle();
        MapView mapView = map.findViewById(R.id.map);
        List<OverlayItem> markers = markers(mapView);
        assertEquals(3, markers.size()); // not the cancelled one; the last at its customer's place
        assertEquals(52.52, markers.get(0).getPoint().getLatitude(), 1e-5);
        assertEquals(13.10, markers.get(1).getPoint().getLongitude(), 1e-5);
        assertEquals(14.1358, markers.get(2).getPoint().getLongitude(), 1e-4);

        tap(mapView, markers.get(0).getPoint(), 5);
        assertEquals(View.VISIBLE, map.findViewById(R.id.listview_footerA).getVisibility());
        assertEquals("Fix the roof", ((TextView) map.findViewById(R.id.fotter_text)).getText().toString());
        map.findViewById(R.id.listview_footerC).performClick();
        idle();
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(R.id.hour_item_menu_edit).performClick();
        Intent edit = shadowOf(map).getNextStartedActivity();
        assertEquals(AddAppointmentActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(first, edit.getLongExtra("appointment_db_id", -1));

        // The day arrows move to the next day (nothing there) and back.
        map.findViewById(R.id.date_arr_right).performClick();
        idle();
        assertEquals(0, markers(mapView).size());
        map.findViewById(R.id.date_arr_left).performClick();
        idle();
        assertEquals(3, markers(mapView).size());
    }

    @Test
    public void customersMapFindsTheNearestCustomerAndShowsTheDistanceInTheSetUnit() {
        AppConfigActivity settings = open(AppConfigActivity.class, menuItem(R.id.app_opt_settings));
        settings.findViewById(R.id.units_btn_iv).performClick(); // km -> mi
        assertEquals("mi", ((Button) settings.findViewById(R.id.units_btn_iv)).getText().toString());
        CustomersActivity customers = open(CustomersActivity.class, menuItem(R.id.app_opt_customers));
        customers.findViewById(R.id.map_btn).performClick();
        MapCustomersOSMAct map = open(MapCustomersOSMAct.class, shadowOf(customers).getNextStartedActivity());
        MapView mapView = map.findViewById(R.id.map);
        assertEquals(7, markers(mapView).size()); // every seeded customer has a location

        map.findViewById(R.id.my_location_ll).performClick(); // tracking on
        allowPermissions(map);
        // The device is 534 m north of customer 3 (Clara Brown, 52.6252 13.6868): 580 yd in whole tens.
        simulateFix(map, 52.6300, 13.6868);
        assertEquals(3, prefs(map).getLong(map.getString(R.string.appShPref_map_closestItem_dbId), -1));
        assertEquals(View.VISIBLE, map.findViewById(R.id.targetDistanceInfo_ll).getVisibility());
        assertEquals("580", ((TextView) map.findViewById(R.id.targetDistance_tv)).getText().toString());
        assertEquals("yd", ((TextView) map.findViewById(R.id.distanceUnit_tv)).getText().toString());

        OverlayItem clara = null;
        for (OverlayItem it : markers(mapView)) {
            if (Math.abs(it.getPoint().getLatitude() - 52.6252) < 1e-4) clara = it;
        }
        map.findViewById(R.id.menu_btn_ll).performClick();
        map.findViewById(R.id.zoom_l_btn).performClick(); // zoom 13: the device's arrows no longer cover Clara's marker
        tap(mapView, clara.getPoint(), 5);
        assertEquals("Clara Brown", ((TextView) map.findViewById(R.id.fotter_cu_name_tv)).getText().toString());
        map.findViewById(R.id.listview_footerC).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.gpsloc_btn).performClick();
        Intent show = shadowOf(map).getNextStartedActivity();
        assertEquals(MapItemLocationAct.class.getName(), show.getComponent().getClassName());
        assertEquals(52.6252, show.getDoubleExtra("lat", 0), 1e-4);
    }

    @Test
    public void locationPickedOnTheMapIsSavedWithANewAppointment() {
        main.findViewById(R.id.main_add_round_btn).performClick();
        ActivityController<AddAppointmentActivity> formCtl = Robolectric.buildActivity(AddAppointmentActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        AddAppointmentActivity form = formCtl.get();
        form.findViewById(R.id.location_iv).performClick();
        Intent pickIntent = shadowOf(form).getNextStartedActivity();
        formCtl.pause().stop();
        MapItemLocationAct pick = open(MapItemLocationAct.class, pickIntent);
        MapView mapView = pick.findViewById(R.id.map);
        showFrame(mapView);
        GeoPoint spot = new GeoPoint(mapView.getMapCenter().getLatitude() + 0.01, mapView.getMapCenter().getLongitude() + 0.02);
        tap(mapView, spot, 0);
        List<OverlayItem> target = markers(mapView);
        assertEquals(1, target.size());
        pick.findViewById(R.id.ok_btn).performClick();
        assertTrue(pick.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        shadowOf(form).receiveResult(pickIntent, Activity.RESULT_OK, null);
        formCtl.restart().resume();
        idle();
        form.findViewById(R.id.ok_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(form.isFinishing());
        // The new appointment is the only one with a location: the picked point (kept as float on its way).
        List<double[]> located = appointmentLocations();
        assertEquals(1, located.size());
        assertEquals(target.get(0).getPoint().getLatitude(), located.get(0)[0], 1e-4);
        assertEquals(target.get(0).getPoint().getLongitude(), located.get(0)[1], 1e-4);
    }

    @Test
    public void colourModeZoomPresetAndPrintOfTheDayMap() {
        MapMainOSMAct map = open(MapMainOSMAct.class, menuItem(R.id.app_opt_mapView));
        MapView mapView = map.findViewById(R.id.map);
        map.findViewById(R.id.day_night_mode_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ShadowDialog.getLatestDialog().findViewById(R.id.n1_btn).performClick();
        idle();
        assertEquals(3, prefs(map).getInt(map.getString(R.string.appShPref_mapColorModeID), 1));
        for (ThemedTilesOverlay tiles : tileOverlays(mapView)) {
            assertSame(tiles.modeThreeFilters, tiles.activeFilters); // night 1
        }

        map.findViewById(R.id.menu_btn_ll).performClick();
        assertEquals(View.VISIBLE, map.findViewById(R.id.map_opts_ll).getVisibility());
        map.findViewById(R.id.zoom_h_btn).performClick();
        idle();
        assertEquals(18, mapView.getZoomLevel());
        assertEquals(View.GONE, map.findViewById(R.id.map_opts_ll).getVisibility());

        PrintManagerShadow.jobs.clear();
        map.findViewById(R.id.share_loc_btn).performClick();
        idle();
        assertEquals(1, PrintManagerShadow.jobs.size());
        assertEquals(map.getString(R.string.text_AppointmentsMap_filePrefix), PrintManagerShadow.jobs.get(0)[0]);
        Bitmap printed = (Bitmap) field(PrintManagerShadow.jobs.get(0)[1], "mBitmap");
        View screen = map.findViewById(R.id.act_rl);
        assertEquals(screen.getWidth(), printed.getWidth());
        assertEquals(screen.getHeight(), printed.getHeight());
        // The capture hides the controls and uses the print colours (mode 5) until the screen is back.
        assertEquals(View.GONE, map.findViewById(R.id.zoom_btns_ll).getVisibility());
        for (ThemedTilesOverlay tiles : tileOverlays(mapView)) {
            assertSame(tiles.modeDefaultFilters, tiles.activeFilters);
        }
    }

    private static Object field(Object o, String name) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Answers the system's permission dialog, if the screen opened one, as a user who allows. */
    private static void allowPermissions(Activity a) {
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        if (request == null) {
            return;
        }
        shadowOf(a.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        idle();
    }

    private static android.content.SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE);
    }

    private static void simulateFix(Activity a, double lat, double lng) {
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((android.location.LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
    }

    @Test
    public void trackingIsRememberedAndTheCustomersMapWaitsForAFixBeforeFollowingIt() {
        CustomersActivity customers = open(CustomersActivity.class, menuItem(R.id.app_opt_customers));
        customers.findViewById(R.id.map_btn).performClick();
        ActivityController<MapCustomersOSMAct> first = Robolectric.buildActivity(MapCustomersOSMAct.class,
                shadowOf(customers).getNextStartedActivity()).setup();
        first.get().findViewById(R.id.my_location_ll).performClick(); // tracking on
        allowPermissions(first.get());
        first.pause().stop().destroy();

        customers.findViewById(R.id.map_btn).performClick();
        MapCustomersOSMAct map = open(MapCustomersOSMAct.class, shadowOf(customers).getNextStartedActivity());
        MapView mapView = map.findViewById(R.id.map);
        LocationManager gps = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
        assertEquals(1, shadowOf(gps).getLocationUpdateListeners().size()); // still tracking
        showFrame(mapView);
        // No fix yet: no nearest customer, no distance panel, and the last known position is kept.
        assertEquals(-1, prefs(map).getLong(map.getString(R.string.appShPref_map_closestItem_dbId), -1));
        assertEquals(View.GONE, map.findViewById(R.id.targetDistanceInfo_ll).getVisibility());
        assertEquals(52.516449, Double.parseDouble(SettingsStore.getConfigValue(map, map.getString(R.string.appCfg_lastKnownLocation)).split(",")[0]), 1e-6);
        assertTrue(mapView.getMapCenter().getLatitude() > 50);
        simulateFix(map, 52.6300, 13.6868);
        assertEquals(View.VISIBLE, map.findViewById(R.id.targetDistanceInfo_ll).getVisibility());
        assertEquals("530", ((TextView) map.findViewById(R.id.targetDistance_tv)).getText().toString());
        assertEquals("m", ((TextView) map.findViewById(R.id.distanceUnit_tv)).getText().toString());
    }

    @Test
    public void customersLocationIsShownInTheFormsMapAndCanBeDeleted() {
        CustomersActivity customers = open(CustomersActivity.class, menuItem(R.id.app_opt_customers));
        clickRowWithText(customers.getWindow().getDecorView(), "Clara");
        ShadowDialog.getLatestDialog().findViewById(R.id.edit_btn).performClick();
        ActivityController<CreateUserActivity> formCtl = Robolectric.buildActivity(CreateUserActivity.class,
                shadowOf(customers).getNextStartedActivity()).setup();
        CreateUserActivity form = formCtl.get();
        form.findViewById(R.id.location_iv).performClick();
        Intent mapIntent = shadowOf(form).getNextStartedActivity();
        assertEquals(1, mapIntent.getIntExtra("l4", -1)); // a customer's location
        formCtl.pause().stop();
        MapItemLocationAct map = open(MapItemLocationAct.class, mapIntent);
        MapView mapView = map.findViewById(R.id.map);
        List<OverlayItem> target = markers(mapView);
        assertEquals(1, target.size());
        assertEquals(52.6252, target.get(0).getPoint().getLatitude(), 1e-4); // her marker
        assertEquals(View.VISIBLE, map.findViewById(R.id.delete_btn).getVisibility());

        map.findViewById(R.id.delete_btn).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick(); // confirm
        idle();
        assertTrue(map.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        shadowOf(form).receiveResult(mapIntent, Activity.RESULT_OK, null);
        formCtl.restart().resume();
        idle();
        form.findViewById(R.id.ok_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertArrayEquals(new double[]{-1, -1}, customerLocation(3), 0);
    }

    private Intent menuItem(int itemId) {
        main.findViewById(R.id.hour_btns_topSpare).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(itemId).performClick();
        idle();
        return shadowOf(main).getNextStartedActivity();
    }

    private long addAppointment(Calendar day, int hour, String note, double lat, double lng, int state) {
        ReservationDb db = new ReservationDb(main);
        ContentValues values = new ContentValues();
        try (Cursor c = db.getReadableDatabase().query(main.getString(R.string.db_tbl_appointment), null, null, null, null, null, null, "1")) {
            c.moveToFirst();
            DatabaseUtils.cursorRowToContentValues(c, values);
        }
        values.remove(main.getString(R.string.tc_id));
        values.put(main.getString(R.string.tc_appointment_year), day.get(Calendar.YEAR));
        values.put(main.getString(R.string.tc_appointment_month), day.get(Calendar.MONTH));
        values.put(main.getString(R.string.tc_appointment_day), day.get(Calendar.DATE));
        values.put(main.getString(R.string.tc_appointment_hour), hour);
        values.put(main.getString(R.string.tc_appointment_minute), 0);
        values.put(main.getString(R.string.tc_appointment_note), note);
        values.put(main.getString(R.string.tc_appointment_state), state);
        values.put(main.getString(R.string.tc_rsv_loc_lat), lat);
        values.put(main.getString(R.string.tc_rsv_loc_lng), lng);
        long id = AppointmentDao.insertAppointment(values, main, db);
        db.close();
        return id;
    }

    private void setPersons(long appointmentId, String persons) {
        ReservationDb db = new ReservationDb(main);
        ContentValues values = new ContentValues();
        values.put(main.getString(R.string.tc_rsv_persons_list), persons);
        AppointmentDao.updateAppointment(appointmentId, values, main, db);
        db.close();
    }

    private double[] customerLocation(long id) {
        ReservationDb db = new ReservationDb(main);
        try (Cursor c = db.getReadableDatabase().query(main.getString(R.string.db_tbl_user),
                new String[]{main.getString(R.string.tc_user_loc_lat), main.getString(R.string.tc_user_loc_lng)},
                "_id = ?", new String[]{"" + id}, null, null, null)) {
            assertTrue(c.moveToFirst());
            return new double[]{c.getDouble(0), c.getDouble(1)};
        } finally {
            db.close();
        }
    }

    /** Clicks the clickable row around the first text that contains the given text. */
    private static void clickRowWithText(View root, String text) {
        View v = findText(root, text);
        assertNotNull(text, v);
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        idle();
    }

    private static View findText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = findText(((android.view.ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private List<double[]> appointmentLocations() {
        List<double[]> out = new ArrayList<>();
        ReservationDb db = new ReservationDb(main);
        String lat = main.getString(R.string.tc_rsv_loc_lat);
        String lng = main.getString(R.string.tc_rsv_loc_lng);
        try (Cursor c = db.getReadableDatabase().query(main.getString(R.string.db_tbl_appointment), new String[]{lat, lng},
                lat + " != -1 OR " + lng + " != -1", null, null, null, null)) {
            while (c.moveToNext()) {
                out.add(new double[]{c.getDouble(0), c.getDouble(1)});
            }
        }
        db.close();
        return out;
    }

    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return a;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<ThemedTilesOverlay> tileOverlays(MapView mapView) {
        List<ThemedTilesOverlay> out = new ArrayList<>();
        for (Overlay o : mapView.getOverlays()) {
            if (o instanceof ThemedTilesOverlay) {
                out.add((ThemedTilesOverlay) o);
            }
        }
        assertFalse(out.isEmpty());
        return out;
    }

    /** The items of every marker overlay on the map, in overlay order. */
    private static List<OverlayItem> markers(MapView mapView) {
        List<OverlayItem> items = new ArrayList<>();
        for (Overlay o : mapView.getOverlays()) {
            if (o instanceof ItemizedIconOverlay) {
                ItemizedIconOverlay<?> io = (ItemizedIconOverlay<?>) o;
                for (int i = 0; i < io.size(); i++) {
                    items.add((OverlayItem) io.getItem(i));
                }
            }
        }
        return items;
    }

    /**
     * Lets a second pass and draws the screen once, as the display does: map animations move on in
     * computeScroll while drawing, and osmdroid places the markers' hit boxes while drawing them.
     */
    private static void showFrame(View v) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        View root = v.getRootView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** A finger tap dy pixels above the point (markers stand on their point). */
    private static void tap(MapView mapView, IGeoPoint point, int dy) {
        showFrame(mapView);
        android.graphics.Point p = mapView.getProjection().toPixels(point, null);
        long t = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - dy, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y - dy, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
