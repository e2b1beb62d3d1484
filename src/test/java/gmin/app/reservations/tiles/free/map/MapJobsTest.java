/*
 * Robolectric tests of the app's map screens: the day map of appointments, the customers map with
 * location tracking and the nearest customer's distance, the location picker for an appointment or
 * a customer, and the day map's colour mode, zoom preset and print. Each test starts the app in a
 * fresh main screen and cuts off tile downloads before any map opens. Tests move between screens
 * with TestSupport's helpers and read the outcome from the MapView's marker overlays, the app's
 * shared preferences and direct database queries. Appointments are added by cloning the first
 * stored appointment row and changing its date, hour, note, state and location.
 */
package gmin.app.reservations.tiles.free.map;

import static org.junit.Assert.*;
import static gmin.app.reservations.servant.free.TestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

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
import gmin.app.reservations.servant.free.TestSupport.Printer;
import gmin.app.reservations.servant.free.TestSupport.ZoomButtonsShadow;

/**
 * ZoomButtonsShadow lets osmdroid's MapView call the zoom controller's setters, and Printer
 * records print jobs so the print test can read them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ZoomButtonsShadow.class, Printer.class})
public class MapJobsTest {

    // A new main screen for each test, used as the Context for database helpers and as the
    // starting point for menus.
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
        // These system properties are global to the JVM, so they are removed after each test and
        // don't reach later tests.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void dayMapShowsTheDaysAppointmentsAndTheMenuOfATappedOne() {
        Calendar day = Calendar.getInstance();
        // Three days on, so the day holds only the appointments added below; the next-day check
        // further down expects no markers.
        day.add(Calendar.DATE, 3);
        // Arguments: hour, note, latitude, longitude, state. State 2 is the one the marker count
        // expects left off the map.
        long first = addAppointment(day, 10, "Fix the roof", 52.52, 13.40, 1);
        addAppointment(day, 12, "Paint the fence", 52.40, 13.10, 1);
        addAppointment(day, 14, "Cancelled visit", 52.30, 13.00, 2);
        // Latitude and longitude of -1 mean the appointment has no place of its own; the map then
        // takes the position of the customer set as its person.
        long noPlace = addAppointment(day, 16, "At the customer's", -1, -1, 1);
        setPersons(noPlace, "5"); // Eva Wilson, 52.5064 14.1358

        MapMainOSMAct map = openFromMenu(main, R.id.app_opt_mapView, MapMainOSMAct.class);
        // The date button opens the date picker; the picked day comes back as its result.
        map.findViewById(R.id.date_buttonH).performClick();
        // The picker is not run. Its result is handed back directly with a zero-based month, as
        // Calendar gives it.
        Intent pick = shadowOf(map).getNextStartedActivity();
        assertEquals(DatePickerAct.class.getName(), pick.getComponent().getClassName());
        shadowOf(map).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("to_year", day.get(Calendar.YEAR))
                .putExtra("to_month", day.get(Calendar.MONTH)).putExtra("to_day", day.get(Calendar.DATE)));
        idle();
        MapView mapView = map.findViewById(R.id.map);
        // The indexes assume markers follow the appointments' hours: 10:00, 12:00, then 16:00,
        // since the 14:00 state-2 one is missing.
        List<OverlayItem> markers = markers(mapView);
        assertEquals(3, markers.size()); // not the cancelled one; the last at its customer's place
        assertEquals(52.52, markers.get(0).getPoint().getLatitude(), 1e-5);
        assertEquals(13.10, markers.get(1).getPoint().getLongitude(), 1e-5);
        assertEquals(14.1358, markers.get(2).getPoint().getLongitude(), 1e-4);

        // Taps 5 px above the point, because a marker's icon stands on its point.
        tapMap(mapView, markers.get(0).getPoint(), 5);
        assertEquals(View.VISIBLE, map.findViewById(R.id.listview_footerA).getVisibility());
        assertEquals("Fix the roof", ((TextView) map.findViewById(R.id.fotter_text)).getText().toString());
        // This footer button opens the tapped appointment's menu; its edit entry must start the
        // form with that appointment's id.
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
        AppConfigActivity settings = openSettings(main);
        // One tap switches the unit setting from km to mi; the distance panel then shows yards for
        // short distances.
        settings.findViewById(R.id.units_btn_iv).performClick(); // km -> mi
        assertEquals("mi", ((Button) settings.findViewById(R.id.units_btn_iv)).getText().toString());
        CustomersActivity customers = openFromMenu(main, R.id.app_opt_customers, CustomersActivity.class);
        customers.findViewById(R.id.map_btn).performClick();
        MapCustomersOSMAct map = launch(customers, MapCustomersOSMAct.class);
        MapView mapView = map.findViewById(R.id.map);
        // Seven markers means every seeded customer got one.
        assertEquals(7, markers(mapView).size()); // every seeded customer has a location

        map.findViewById(R.id.my_location_ll).performClick(); // tracking on
        allowPermissions(map);
        // The device is 534 m north of customer 3 (Clara Brown, 52.6252 13.6868): 580 yd in whole tens.
        simulateFix(map, 52.6300, 13.6868);
        // The nearest customer's id is kept in preferences; -1 stands for none.
        assertEquals(3, prefs().getLong(map.getString(R.string.appShPref_map_closestItem_dbId), -1));
        assertEquals(View.VISIBLE, map.findViewById(R.id.targetDistanceInfo_ll).getVisibility());
        // 534 m is about 584 yd (534 / 0.9144), shown in whole tens.
        assertEquals("580", ((TextView) map.findViewById(R.id.targetDistance_tv)).getText().toString());
        assertEquals("yd", ((TextView) map.findViewById(R.id.distanceUnit_tv)).getText().toString());

        // Clara is picked out by latitude within 1e-4. If she were missing, clara would stay null
        // and tapMap would fail.
        OverlayItem clara = null;
        for (OverlayItem it : markers(mapView)) {
            if (Math.abs(it.getPoint().getLatitude() - 52.6252) < 1e-4) clara = it;
        }
        map.findViewById(R.id.menu_btn_ll).performClick();
        // The options panel must be open before its zoom button is tapped.
        map.findViewById(R.id.zoom_l_btn).performClick(); // zoom 13: the device's arrows no longer cover Clara's marker
        tapMap(mapView, clara.getPoint(), 5);
        assertEquals("Clara Brown", ((TextView) map.findViewById(R.id.fotter_cu_name_tv)).getText().toString());
        map.findViewById(R.id.listview_footerC).performClick();
        idle();
        // The location entry of the customer's menu starts MapItemLocationAct with that customer's
        // latitude in the "lat" extra.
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
        // Moves the form to a free day, because a clash with a seeded appointment would keep it
        // from saving.
        toFreeDay(form);
        form.findViewById(R.id.location_iv).performClick();
        Intent pickIntent = shadowOf(form).getNextStartedActivity();
        // The form is paused and stopped as it would be behind a full-screen child. It is
        // restarted only after the result arrives, in the same order as on a device.
        formCtl.pause().stop();
        MapItemLocationAct pick = build(pickIntent, MapItemLocationAct.class).get();
        MapView mapView = pick.findViewById(R.id.map);
        showFrame(mapView);
        // A point 0.01° north and 0.02° east of the map's centre, so it stays on screen at the
        // starting zoom.
        GeoPoint spot = new GeoPoint(mapView.getMapCenter().getLatitude() + 0.01, mapView.getMapCenter().getLongitude() + 0.02);
        // dy 0: the tap lands on the point itself, where the picker puts its single target marker.
        tapMap(mapView, spot, 0);
        List<OverlayItem> target = markers(mapView);
        assertEquals(1, target.size());
        pick.findViewById(R.id.ok_btn).performClick();
        assertTrue(pick.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        // The result carries no data; the later assertions show the picked point still reaches the
        // saved appointment.
        shadowOf(form).receiveResult(pickIntent, Activity.RESULT_OK, null);
        formCtl.restart().resume();
        idle();
        form.findViewById(R.id.ok_btn).performClick();
        // Runs the main looper 100 ms on, so work the save posts with a delay is done before the
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(form.isFinishing());
        // The new appointment is the only one with a location: the picked point (kept as float on its way).
        List<double[]> located = appointmentLocations();
        assertEquals(1, located.size());
        assertEquals(target.get(0).getPoint().getLatitude(), located.get(0)[0], 1e-4);
        assertEquals(target.get(0).getPoint().getLongitude(), located.get(0)[1], 1e-4);
    }

    // Covers the day map's colour-mode dialog, the high zoom preset and printing the screen,
    // checking the preference and each tile overlay's active filters after every step.
    @Test
    public void colourModeZoomPresetAndPrintOfTheDayMap() {
        MapMainOSMAct map = openFromMenu(main, R.id.app_opt_mapView, MapMainOSMAct.class);
        MapView mapView = map.findViewById(R.id.map);
        map.findViewById(R.id.day_night_mode_btn).performClick();
        // Lets delayed posts run, so the colour dialog exists before the latest dialog is fetched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ShadowDialog.getLatestDialog().findViewById(R.id.n1_btn).performClick();
        idle();
        // The n1 entry stores mode 3. The default of 1 in the read would make a missing value fail
        // the check.
        assertEquals(3, prefs().getInt(map.getString(R.string.appShPref_mapColorModeID), 1));
        for (ThemedTilesOverlay tiles : tileOverlays(mapView)) {
            assertSame(tiles.modeThreeFilters, tiles.activeFilters); // night 1
        }

        map.findViewById(R.id.menu_btn_ll).performClick();
        assertEquals(View.VISIBLE, map.findViewById(R.id.map_opts_ll).getVisibility());
        map.findViewById(R.id.zoom_h_btn).performClick();
        idle();
        // The high preset sets zoom 18 and closes the options panel.
        assertEquals(18, mapView.getZoomLevel());
        assertEquals(View.GONE, map.findViewById(R.id.map_opts_ll).getVisibility());

        Printer.clear();
        map.findViewById(R.id.share_loc_btn).performClick();
        idle();
        assertEquals(1, Printer.names.size());
        assertEquals(map.getString(R.string.text_AppointmentsMap_filePrefix), Printer.names.get(0));
        // The printed bitmap is read from the adapter's private field. Its size must match the
        // act_rl view, so the capture covers that layout.
        Bitmap printed = (Bitmap) field(Printer.adapters.get(0), "mBitmap");
        View screen = map.findViewById(R.id.act_rl);
        assertEquals(screen.getWidth(), printed.getWidth());
        assertEquals(screen.getHeight(), printed.getHeight());
        // The capture hides the controls and uses the print colours (mode 5) until the screen is back.
        assertEquals(View.GONE, map.findViewById(R.id.zoom_btns_ll).getVisibility());
        for (ThemedTilesOverlay tiles : tileOverlays(mapView)) {
            assertSame(tiles.modeDefaultFilters, tiles.activeFilters);
        }
    }

    // Both timestamps are set to now before the fix goes through the LocationManager shadow to the
    // registered listeners. The looper then runs what they posted.
    private static void simulateFix(Activity a, double lat, double lng) {
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((android.location.LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
    }

    // Tracking switched on in one map screen must still be on when the screen is opened again.
    // Until a fix arrives, the map keeps the stored last position and shows no nearest customer.
    @Test
    public void trackingIsRememberedAndTheCustomersMapWaitsForAFixBeforeFollowingIt() {
        CustomersActivity customers = openFromMenu(main, R.id.app_opt_customers, CustomersActivity.class);
        customers.findViewById(R.id.map_btn).performClick();
        ActivityController<MapCustomersOSMAct> first = Robolectric.buildActivity(MapCustomersOSMAct.class,
                shadowOf(customers).getNextStartedActivity()).setup();
        first.get().findViewById(R.id.my_location_ll).performClick(); // tracking on
        allowPermissions(first.get());
        // The first screen is fully destroyed, so a registered listener below can only come from
        // the remembered setting.
        first.pause().stop().destroy();

        customers.findViewById(R.id.map_btn).performClick();
        MapCustomersOSMAct map = launch(customers, MapCustomersOSMAct.class);
        MapView mapView = map.findViewById(R.id.map);
        LocationManager gps = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
        assertEquals(1, shadowOf(gps).getLocationUpdateListeners().size()); // still tracking
        showFrame(mapView);
        // No fix yet: no nearest customer, no distance panel, and the last known position is kept.
        assertEquals(-1, prefs().getLong(map.getString(R.string.appShPref_map_closestItem_dbId), -1));
        assertEquals(View.GONE, map.findViewById(R.id.targetDistanceInfo_ll).getVisibility());
        // The stored value is "lat,lng"; only the latitude before the comma is checked.
        assertEquals(52.516449, Double.parseDouble(SettingsStore.getConfigValue(map, map.getString(R.string.appCfg_lastKnownLocation)).split(",")[0]), 1e-6);
        assertTrue(mapView.getMapCenter().getLatitude() > 50);
        simulateFix(map, 52.6300, 13.6868);
        assertEquals(View.VISIBLE, map.findViewById(R.id.targetDistanceInfo_ll).getVisibility());
        // With km as the unit the same 534 m shows in metres, in whole tens: 530.
        assertEquals("530", ((TextView) map.findViewById(R.id.targetDistance_tv)).getText().toString());
        assertEquals("m", ((TextView) map.findViewById(R.id.distanceUnit_tv)).getText().toString());
    }

    @Test
    public void customersLocationIsShownInTheFormsMapAndCanBeDeleted() {
        CustomersActivity customers = openFromMenu(main, R.id.app_opt_customers, CustomersActivity.class);
        // Opens Clara's customer row, whose menu has the edit entry.
        clickRowWithText(customers.getWindow().getDecorView(), "Clara");
        ShadowDialog.getLatestDialog().findViewById(R.id.edit_btn).performClick();
        ActivityController<CreateUserActivity> formCtl = Robolectric.buildActivity(CreateUserActivity.class,
                shadowOf(customers).getNextStartedActivity()).setup();
        CreateUserActivity form = formCtl.get();
        form.findViewById(R.id.location_iv).performClick();
        Intent mapIntent = shadowOf(form).getNextStartedActivity();
        assertEquals(1, mapIntent.getIntExtra("l4", -1)); // a customer's location
        // The form steps back as behind a full-screen child and resumes after the map's result,
        // the same order used for the appointment form.
        formCtl.pause().stop();
        MapItemLocationAct map = build(mapIntent, MapItemLocationAct.class).get();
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
        // A deleted location is stored as -1, -1 in customer 3's row.
        assertArrayEquals(new double[]{-1, -1}, customerLocation(3), 0);
    }

    // Copies the first appointment row (limit "1") so every other column keeps a valid value, then
    // sets the fields the test controls. The id is removed so the insert gets a new one. This
    // needs at least one stored appointment; it returns the new row's id.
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

    // The persons list is stored as text of customer ids, such as "5".
    private void setPersons(long appointmentId, String persons) {
        ReservationDb db = new ReservationDb(main);
        ContentValues values = new ContentValues();
        values.put(main.getString(R.string.tc_rsv_persons_list), persons);
        AppointmentDao.updateAppointment(appointmentId, values, main, db);
        db.close();
    }

    // Reads customer id's stored latitude and longitude straight from the user table; the
    // assertion fails if no row has that id.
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
        // The climb goes up from the first match to the nearest ancestor with a click listener,
        // and it assumes there is one.
        View v = findText(root, text);
        assertNotNull(text, v);
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        idle();
    }

    // Depth-first in child order, matching on "contains", so "Clara" finds "Clara Brown".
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

    // -1 in a coordinate means no location, so only rows where either coordinate differs from -1
    // are returned as {lat, lng}.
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

    private static List<ThemedTilesOverlay> tileOverlays(MapView mapView) {
        List<ThemedTilesOverlay> out = new ArrayList<>();
        for (Overlay o : mapView.getOverlays()) {
            if (o instanceof ThemedTilesOverlay) {
                out.add((ThemedTilesOverlay) o);
            }
        }
        // At least one tile overlay is required, so the filter loops in the tests cannot pass
        // without checking anything.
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
                    // Each marker overlay's items are cast to OverlayItem, which is what the tests
                    // read points from.
                    items.add((OverlayItem) io.getItem(i));
                }
            }
        }
        return items;
    }
}
