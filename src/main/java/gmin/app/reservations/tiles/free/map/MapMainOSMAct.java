/*
 * Shows the appointments of one selected day as markers on an osmdroid map, with a date header, an
 * optional GPS arrow for the device position, map colour modes, zoom and scale presets, a screen
 * brightness panel and printing of a snapshot of the screen. onCreate builds the map and wires the
 * controls, then calls applyDayNightTheme and initMapState. onStart recentres the map and calls
 * refreshMapData, which posts a UI-thread rebuild: it clears the overlays, adds a gesture overlay,
 * adds the day's markers through MapMarkers and redraws the arrow through showCurrentLocation.
 * Every date change goes through updateDateHeader, which always forces a full refresh. Callbacks
 * share state through fields such as selectedDateMillis, trackingLocation, currentLocation,
 * currentBearing, mapScale and scrollSuspendUntilMillis.
 */
package gmin.app.reservations.tiles.free.map;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gmin.app.lib.modcsappcommon.CommonChecker;
import gmin.app.lib.modcsappcommon.StyledDialog;
import gmin.app.reservations.servant.free.AddAppointmentActivity;
import gmin.app.reservations.servant.free.AppointmentDao;
import gmin.app.reservations.servant.free.DatePickerAct;
import gmin.app.reservations.servant.free.DateTimeFormats;
import gmin.app.reservations.servant.free.ReservationDb;
import gmin.app.reservations.servant.free.PermissionHelper;
import gmin.app.reservations.servant.free.PersonSelectDialog;
import gmin.app.reservations.servant.free.PhoneCallReceiver;
import gmin.app.reservations.servant.free.R;
import gmin.app.reservations.servant.free.SettingsStore;
import gmin.app.reservations.servant.free.StorageUtils;
import gmin.app.reservations.servant.free.UiHelper;
import gmin.app.reservations.servant.free.WhatsAppHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.events.MapAdapter;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;

public class MapMainOSMAct
        extends Activity
{
    /**
     * Holds a reference to this activity, so anonymous listeners can reach it where `this` means
     * the listener.
     */
    Activity activity = this;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * UI thread. Overlay rebuilds, location drawing and invalidates all go through it.
     */
    Handler handler = new Handler();
    /**
     * Opened in onCreate and closed in onDestroy. It is passed to the appointment DAO calls and to
     * MapMarkers.
     */
    ReservationDb db;
    /**
     * Set to a DefaultTileConfig in onCreate. It supplies the tile source and the min and max
     * zoom, and the zoom buttons do nothing while it is null.
     */
    TileSourceProvider mapConfig = null;
    private MapView mapView;
    /**
     * Created in onCreate before initMapState, which needs it for the gesture overlay. It is also
     * passed to every overlay built later.
     */
    private DefaultResourceProxyImpl resourceProxy;
    private Drawable myLocationDrawable = null;
    /**
     * Item list backing itemOverlay. showCurrentLocation appends the location arrow item to it.
     */
    private ArrayList<OverlayItem> overlayItems = new ArrayList<OverlayItem>();
    /**
     * Passed to MapMarkers.addAppointmentMarkers on each refresh, which reads and fills it.
     */
    HashMap<Integer,Long> loadedAppointmentIds = new HashMap<Integer,Long>();
    private ItemizedIconOverlay<OverlayItem> itemOverlay;
    private static final GeoPoint DEFAULT_CENTER_POINT  = new GeoPoint(53.12799835205078, 18.013999938964844);
    private static final GeoPoint BERLIN_POINT  = new GeoPoint(52.517398834228516, 13.405400276184082);
    /**
     * Start of the day the map shows. It is set to 00:00:01 of the chosen day in onCreate and
     * onActivityResult, moved by whole days in shiftSelectedDate, and used by MapMarkers to pick
     * the day's appointments.
     */
    long selectedDateMillis = -1;
    long nowMillis = -1;
    /**
     * -1 marks no fix yet. Both coordinates are overwritten by every accepted location fix.
     */
    double currentLatitude = -1.0;
    double currentLongitude = -1.0;
    /**
     * Position used for centring when the activity starts. -1 for both means none. initMapState
     * fills it from intent extras or the stored last known location, and onStart reads it.
     */
    double targetLatitude = -1.0;
    double targetLongitude = -1.0;
    /**
     * True only when the launching intent carries scsh == 1. It lets fixes through even with
     * tracking off, replaces each fix with a fixed position, and keeps the progress spinner hidden
     * before the GPS screen opens.
     */
    private boolean autoLocateMode = false;
    /**
     * Both zoom fields are read only in onCreate, which starts the map at initialZoom.
     */
    int currentZoom = 13;
    int initialZoom = 11;
    /**
     * Whether GPS updates are requested and the arrow is drawn. It is stored in config as "1" or
     * "0" under appCfg_trackMyLocation and restored in initMapState.
     */
    boolean trackingLocation = false;
    /**
     * Bearing of the last fix that had one. A fix without a bearing leaves it unchanged, and the
     * arrow is always rotated by this value.
     */
    float currentBearing = 0.0F;
    /**
     * Copy of the latest accepted fix, null until the first one. Each map refresh passes it to
     * showCurrentLocation to redraw the arrow.
     */
    Location currentLocation = null;
    /**
     * View scale of the map, cycling through 1, 2 and 3. It also selects the arrow marker size and
     * is passed to MapMarkers.
     */
    float mapScale = 1.0f;
    /**
     * Set to now plus 10 s on each user scroll. While the current time is before it, fixes move
     * the arrow but do not pan the map. Example: a scroll at t makes a fix at t+5 s stay put,
     * while a fix at t+11 s animates the map to it.
     */
    long scrollSuspendUntilMillis = 0L;
    /**
     * OVERLAY_MODE_OSM is the only mode defined, so the overlay-mode checks below always pass.
     */
    private static final int OVERLAY_MODE_OSM = 1;
    private int overlayMode = OVERLAY_MODE_OSM;
    /**
     * Appointment chosen in showAppointmentMenu, with -1 meaning none. The menu handlers and
     * person dialogs read it afterwards.
     */
    long selectedAppointmentId = -1;
    /**
     * Obtained in onCreate. toggleLocationTracking does nothing while it is null.
     */
    LocationManager locationManager = null;
    /**
     * Returns true when it has just opened the system screen for granting the write-settings
     * permission, on API 23 and above when that permission is missing, and the caller must stop.
     * Returns false when system settings may be written now, including on all releases below API
     * 23.
     */
    private boolean requestWriteSettings(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(getApplicationContext())) {
                // The package: URI opens the permission page for this app directly.
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                        Uri.parse("package:" + getPackageName()));
                startActivity(intent);
                return true;
            } else return false;
        }
        return false;
    }
    /**
     * Wires the options-panel buttons: the colour mode dialog, the menu toggle, the three zoom
     * presets and the scale cycle. onCreate calls it once, after the layout is inflated, since it
     * looks up views by id.
     */
    private void setupClickListeners() {
        ((ImageView)findViewById(R.id.day_night_mode_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((LinearLayout)findViewById(R.id.map_opts_ll)).setVisibility(View.GONE);
                // The options panel is hidden first, and the colour dialog opens 200 ms later.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MapColorDialog.showColorDialog(activity, new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                // The dialog reports the pressed button's id in msg.arg1. The four
                                // colour buttons map to colour modes 1 to 4 in the app's private
                                // preferences, and applyDayNightTheme treats 3 and 4 as night.
                                SharedPreferences.Editor colorEditor = activity.
                                        getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).edit();
                                int msgWhat = msg.arg1;
                                switch (msgWhat) {
                                    case R.id.d1_btn:
                                        colorEditor.putInt(getString(R.string.appShPref_mapColorModeID), 1);
                                        break;
                                    case R.id.d2_btn:
                                        colorEditor.putInt(getString(R.string.appShPref_mapColorModeID), 2);
                                        break;
                                    case R.id.n1_btn:
                                        colorEditor.putInt(getString(R.string.appShPref_mapColorModeID), 3);
                                        break;
                                    case R.id.n2_btn:
                                        colorEditor.putInt(getString(R.string.appShPref_mapColorModeID), 4);
                                        break;
                                    // The brightness button returns before the commit, so neither
                                    // the colour mode nor the theme changes. The brightness panel
                                    // is shown only when write permission is already held;
                                    // otherwise the permission screen opens instead.
                                    case R.id.set_bright_btn:
                                        if (!requestWriteSettings(getApplicationContext())) {
                                            updateBrightnessUi();
                                            findViewById(R.id.brightness_dlg).setVisibility(View.VISIBLE);
                                        }
                                        return true;
                                }
                                // Reached for the four colour buttons and for any unknown id. In
                                // the unknown case nothing new is written, but the theme and map
                                // are still reapplied.
                                colorEditor.commit();
                                // Builds a new tiles overlay with the chosen filter before the
                                // markers and arrow are rebuilt.
                                applyDayNightTheme();
                                refreshMapData(false);
                                return false;
                            }
                        });
                    }
                }, 200L);
            }
        });
        ((LinearLayout)findViewById(R.id.menu_btn_ll)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening or closing the options panel always closes the brightness panel and
                // footer first.
                findViewById(R.id.brightness_dlg).setVisibility(View.GONE);
                findViewById(R.id.listview_footerA).setVisibility(View.GONE);
                if (((LinearLayout)findViewById(R.id.map_opts_ll)).getVisibility() == View.VISIBLE) {
                    ((LinearLayout) findViewById(R.id.map_opts_ll)).setVisibility(View.GONE);
                }else{
                    ((LinearLayout) findViewById(R.id.map_opts_ll)).setVisibility(View.VISIBLE);
                }
            }
        });
        ((ImageView)findViewById(R.id.zoom_l_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The three presets set absolute zoom levels 13, 15 and 18, whatever the current
                // zoom.
                mapView.getController().setZoom(13);
                ((LinearLayout)findViewById(R.id.map_opts_ll)).setVisibility(View.GONE);
            }
        });
        ((ImageView)findViewById(R.id.zoom_m_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mapView.getController().setZoom(15);
                ((LinearLayout)findViewById(R.id.map_opts_ll)).setVisibility(View.GONE);
            }
        });
        ((ImageView)findViewById(R.id.zoom_h_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mapView.getController().setZoom(18);
                ((LinearLayout)findViewById(R.id.map_opts_ll)).setVisibility(View.GONE);
            }
        });
        ((ImageView)findViewById(R.id.map_x2_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((LinearLayout)findViewById(R.id.map_opts_ll)).setVisibility(View.GONE);
                // Cycles 1 → 2 → 3 → 1. Any other value falls back to 1.
                if ( mapScale == 1.0f )
                    mapScale = 2.0f;
                else if (mapScale == 2.0f)
                    mapScale = 3.0f;
                else
                    mapScale = 1.0f;
                // Scales the MapView itself, not the zoom level. The refresh that follows redraws
                // the markers and arrow at sizes matching the new scale.
                mapView.setScaleX(mapScale);
                mapView.setScaleY(mapScale);
                if ( overlayMode == OVERLAY_MODE_OSM ) {
                    refreshMapData(false);
                }
            }
        });
    }

    /**
     * Starts or stops GPS updates, stores the choice in config, swaps the button icon and redraws
     * the location overlay. Turning tracking on may instead start a permission request, and
     * onRequestPermissionsResult calls back here with true once that succeeds.
     */
    private void toggleLocationTracking(boolean trackingOn)
    {
        if( locationManager == null )
            return;
    if ( trackingOn ) {
        // permission request still pending
        if ( PermissionHelper.requestPermissions(this, handler, 2) )
            return;
        // A separate system LocationManager is used only for the GPS-enabled check. If GPS is off,
        // location settings open after 800 ms, and updates are still requested below.
        LocationManager systemLocationManager = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        try {
            // open location settings when GPS is off
            if (!systemLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                    }
                }, 800L); // 0.80 secs
            }
        }catch(Exception ex) {
        }
        try {
            // Requests GPS fixes at intervals of at least 4 ms and 5 m of movement. A
            // SecurityException leaves trackingLocation, the stored config and the icon unchanged.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 4L, 5.0F, locationListener);
            // initMapState reads this "1" on the next start, so tracking resumes without another
            // tap.
            SettingsStore.setConfigValue(activity, activity.getString(R.string.appCfg_trackMyLocation), "1");
            trackingLocation = true;
            ((ImageView) findViewById(R.id.my_location_iv)).setImageResource(R.drawable.my_loc_on);
        } catch (SecurityException e) {
        }
    }
    else {
        // Stopping always persists "0", so the next start begins with tracking off.
        locationManager.removeUpdates(locationListener);
        SettingsStore.setConfigValue(activity, activity.getString(R.string.appCfg_trackMyLocation), "0");
        trackingLocation = false;
        ((ImageView) findViewById(R.id.my_location_iv)).setImageResource(R.drawable.my_loc_off);
    }
        // With a null location, the overlay is emptied and re-added without an arrow. This clears
        // the arrow when tracking stops, and when it starts it waits for the first fix.
        showCurrentLocation(null, 0.0F );
    }

    /**
     * Receives GPS fixes and records them. The overlay work is posted to the UI handler.
     */
    final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            // Fixes are dropped unless tracking is on or autoLocateMode is set.
            if ( (! trackingLocation) && (! autoLocateMode) )
                return;
            // The fields and the stored "lat,lng" string are updated before the override below. As
            // a result, currentLocation and the stored last position keep the real fix even in
            // autoLocateMode.
            currentLatitude = location.getLatitude();
            currentLongitude = location.getLongitude();
            // A single Location object is kept and overwritten with set(), so each refresh reads
            // the latest fix.
            if ( currentLocation == null )
                currentLocation = new Location("gps");
            currentLocation.set(location);
            // Stored as "lat,lng". initMapState splits it on the comma to centre the map on the
            // next start.
            SettingsStore.setConfigValue(activity, activity.getString(R.string.appCfg_lastKnownLocation),
                    "" + location.getLatitude() + "," + location.getLongitude());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // screenshot mode: fixed demo position
                    if ( autoLocateMode ) {
                        // Only the posted fix object and the latitude and longitude fields are
                        // changed here. currentLocation is not.
                        location.setLatitude(52.614044);
                        location.setLongitude(13.687142);
                        location.setBearing(348.0f);
                        location.setSpeed(12f);
                        currentLatitude = location.getLatitude();
                        currentLongitude = location.getLongitude();
                    }
                    Location locationL = location;
                    if (locationL == null)
                        return;
                    // -1/-1 and 0/0 are both treated as no fix, so nothing is drawn for them.
                    if (locationL.getLatitude() == -1.0 && locationL.getLongitude() == -1.0)
                        return;
                    if (locationL.getLatitude() == 0.0 && locationL.getLongitude() == 0.0)
                        return;
                    // Stays -1 when the fix has no bearing. currentBearing is updated only from
                    // fixes that carry one.
                    float bearing = -1.0F;
                    if (location.hasBearing()) {
                        bearing = location.getBearing();
                        currentBearing = bearing;
                    }
                    showCurrentLocation(locationL, bearing);
                }
            });
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onProviderDisabled(String provider) {}
    };
    /**
     * Rebuilds the single icon overlay holding the device arrow. It removes the old overlay, adds
     * an arrow item only when a location is given and tracking is on, creates a new overlay
     * whenever a location is given, and adds it back. Callers: fixes, tracking toggles, refreshes
     * and initMapState.
     */
    private void showCurrentLocation(Location location, float bearing) {
        Location locationL = new Location("gps");
        // The previous overlay is emptied and taken off the map, so re-adding it below never
        // leaves two copies in the list.
        if ( itemOverlay != null )
            itemOverlay.removeAllItems();
        if ( itemOverlay != null )
            mapView.getOverlays().remove(itemOverlay);
        // With tracking off, a non-null location still rebuilds the overlay but never draws an
        // arrow or moves the map.
        if ( (location != null) && (trackingLocation) ) {
            GeoPoint loc = new GeoPoint( location.getLatitude(), location.getLongitude() );
            // Pans to the fix unless a user scroll in the last 10 s set scrollSuspendUntilMillis
            // ahead of now.
            if ( System.currentTimeMillis() > scrollSuspendUntilMillis )
                mapView.getController().animateTo(loc);
            OverlayItem myLocationOverlayItem = new OverlayItem("a", "n", loc);

            // The arrow also needs a recorded fix. The stored-position call from initMapState
            // draws nothing until the first real fix arrives.
            if ( (overlayMode == OVERLAY_MODE_OSM) && (currentLocation != null) ) {
                myLocationOverlayItem.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                // The arrow is rotated by the kept bearing, which a fix without one leaves as it was.
                RotatedImageView iv = new RotatedImageView(activity, currentBearing);
                // Marker size follows the view scale: 1 uses currLocMarker_size, 2 uses _m, and
                // any other value uses _l. This offsets the enlarged view, so the arrow keeps a
                // readable size.
                int widthResId = R.dimen.currLocMarker_size;
                if ( mapScale == 1.0f )
                    widthResId = R.dimen.currLocMarker_size;
                else if ( mapScale == 2.0f )
                    widthResId = R.dimen.currLocMarker_size_m;
                else
                    widthResId = R.dimen.currLocMarker_size_l;
                // Width and height come from the same dimension, so the scaled arrow bitmap is
                // always square.
                int size = activity.getResources().getDimensionPixelSize(widthResId);
                int height = activity.getResources().getDimensionPixelSize(widthResId);
                iv.setImageBitmap(Bitmap.createScaledBitmap(
                        UiHelper.getBitmapFromDrawable(activity, R.drawable.map_ic_nav_arrow_r), size, height, true));
                // The marker is the drawable held by the rotated view, and its hotspot is centred
                // on the position.
                Drawable widget1Drw = iv.getDrawable();
                myLocationOverlayItem.setMarker(widget1Drw);
                myLocationOverlayItem.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                overlayItems.add(myLocationOverlayItem);
            }
        }
        ((LinearLayout)findViewById(R.id.targetDistanceInfo_ll)).setVisibility(View.GONE);
        // A new overlay is built over overlayItems whenever a location is passed, even if no arrow
        // was appended above.
        if (location != null) { // recreate itemOverlay
            itemOverlay = new ItemizedIconOverlay<>(overlayItems, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
                            // Taps and long presses on the arrow are consumed by returning true,
                            // and nothing else happens.
                            public boolean handleTap(int pos, OverlayItem item) { return true; }
                            public boolean handleLongPress(int pos, OverlayItem item) { return true; }
                            @Override
                            public boolean onItemLongPress(int i, OverlayItem item) {
                                return handleLongPress(i, item);
                            }
                            @Override
                            public boolean onItemSingleTapUp(int i, OverlayItem item) {
                                return handleTap(i, item);
                            }
                        }, resourceProxy);
        }
        // Re-adds the overlay that was removed above, or the new one, so the arrow stays in the
        // overlay list after refreshes that cleared it.
        if (itemOverlay != null)
            mapView.getOverlays().add(itemOverlay);
        // The redraw is posted, so it runs after the current UI work finishes.
        handler.post(new Runnable() {  @Override
            public void run() {
                mapView.invalidate();
            }
        });
    }

    /**
     * Does nothing until onCreate has assigned mapView. clearMap is passed on as forceRefresh to
     * MapMarkers.
     */
    public void refreshMapData(boolean clearMap) {
        if ( mapView == null )
            return;
        // refreshMapInBackground is called directly on the calling thread, and it only posts the
        // rebuild to the handler. The AsyncTask hooks onPreExecute and onPostExecute are not
        // invoked on this path.
        new MapLoadTask(activity, clearMap).refreshMapInBackground();
    }
    /**
     * Holds one map rebuild: clearing the overlays, gestures, markers, arrow and the saved centre.
     * refreshMapData creates one per refresh.
     */
    class MapLoadTask extends AsyncTask<Void, Void, Integer> {
        /**
         * This activity field hides the outer one, so the gesture overlay names the outer field
         * explicitly with MapMainOSMAct.this.
         */
        String label = ""; String hint = ""; Activity activity; boolean forceRefresh;
        public MapLoadTask( Activity activity, boolean forceRefresh ) {
            this.activity = activity;
            this.forceRefresh = forceRefresh;
        }
        /**
         * Always returns 1. The rebuild runs later on the UI thread, and any exception while
         * posting is swallowed.
         */
        protected Integer refreshMapInBackground(Void... voids) {
            if (activity == null)
                return 1;
            try {
                handler.post(new Runnable() {
                    public void run() {
                        // Draws nothing. It only observes gestures: a scroll pauses auto-panning,
                        // and a single tap closes the brightness panel.
                        Overlay capture_overlay = new Overlay(resourceProxy) {
                            @Override
                            protected void draw(Canvas c, MapView osmv, boolean shad) {
                            }

                            @Override
                            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY, MapView mapView) {
                                super.onScroll(e1, e2, distanceX, distanceY, mapView);
                                // Returning false leaves the scroll to the map, which still pans.
                                // Only following the GPS fix pauses, for 10 s.
                                scrollSuspendUntilMillis = System.currentTimeMillis() + 10000L;
                                return false;
                            }

                            @Override
                            public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
                                super.onSingleTapConfirmed(e, mapView);
                                MapMainOSMAct.this.activity.findViewById(R.id.brightness_dlg).setVisibility(View.GONE);
                                return false;
                            }
                        };
                        // Clearing removes every overlay in the list, including the themed tiles
                        // overlays and the arrow overlay. The gesture overlay, markers and arrow
                        // are then added again in that order.
                        mapView.getOverlays().clear();
                        mapView.getOverlays().add(capture_overlay);
                        // Adds the markers for selectedDateMillis, sized for mapScale.
                        // forceRefresh comes from the refreshMapData argument.
                        MapMarkers.addAppointmentMarkers(
                                activity, db, handler, mapView, resourceProxy, loadedAppointmentIds, selectedDateMillis, mapScale, forceRefresh);
                        // check my location
                        showCurrentLocation(currentLocation, currentBearing);
                        // Saves the current map centre under lkmca and lkmco. onStart reads these
                        // to restore the view.
                        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE).edit();
                        editor.putFloat("lkmca", new Float(mapView.getMapCenter().getLatitude() ));
                        editor.putFloat("lkmco", new Float(mapView.getMapCenter().getLongitude()));
                        editor.commit();
                    }
                });
            }catch(Exception ex) {}
            return 1;
        }
        /**
         * Hides the progress spinner through the UI handler. It is called from onPostExecute.
         */
        protected void hideProgress(Integer dummy) {
            if (activity == null)
                return;
            handler.post(new Runnable(){ public void run() {
                ((RelativeLayout)activity.findViewById(R.id.running_circle_progress_rl)).setVisibility(View.GONE);
            }});
        }
        /**
         * When the task is executed as an AsyncTask, this runs on a worker thread and only posts
         * the rebuild, so the UI work still happens on the main thread.
         */
        @Override protected Integer doInBackground(Void... voids) {
            return refreshMapInBackground(voids);
        }
        @Override
        protected void onPreExecute() {
            if (activity == null)
                return;
            handler.post(new Runnable(){ public void run() {
                ((RelativeLayout)activity.findViewById(R.id.running_circle_progress_rl)).setVisibility(View.VISIBLE);
            }});
        }
        @Override
        protected void onPostExecute(Integer dummy) {  hideProgress(dummy); }
    }
    /**
     * Moves the selected day by one: back for the left arrow, forward for any other view. It
     * returns false and changes nothing if the result falls outside the years 1971 to 2100. On
     * success it updates the header, which refreshes the map.
     */
    public boolean shiftSelectedDate(View view)
    {
        int shiftDays = 0;
        setTitle(getApplicationContext().getResources().getString(R.string.app_name) );
        if (view.getId() == R.id.date_arr_left)
            shiftDays = -1;
        else
            shiftDays = 1;
        Calendar cal = Calendar.getInstance(); // get calendar instance
        cal.setTimeInMillis(selectedDateMillis);
        // Calendar.add rolls over month and year boundaries, so stepping back from the first of a
        // month lands on the previous month's last day.
        cal.add(Calendar.DATE, shiftDays * 1);
        if ((cal.get(Calendar.YEAR) >= 1971)
                && (cal.get(Calendar.YEAR) <= 2100)) {
            this.selectedDateMillis = cal.getTimeInMillis();
            updateDateHeader();
            return true;
        } else
            return false;
    }

    /**
     * Returns false when the selected appointment no longer exists. Otherwise it reopens the
     * appointment menu for it.
     */
    private boolean openAppointmentDialog() {
        ContentValues values = AppointmentDao.getAppointmentValues(selectedAppointmentId, activity, db);
        if (values == null)
            return false;
        showAppointmentMenu(selectedAppointmentId, findViewById(R.id.ok_btn));
        return true;
    }

    /**
     * Writes "weekday - day month year" into the date button, then always forces a full map
     * refresh. Called from onCreate before mapView exists, where the refresh returns early.
     */
    void updateDateHeader() {
        Button dateBtn = (Button)findViewById(R.id.date_buttonH);
        {
            String weekDayStr = "";
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(selectedDateMillis);
            switch (cal.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.SUNDAY: weekDayStr = activity.getString(R.string.text_weekday_Sun); break;
                case Calendar.MONDAY: weekDayStr = activity.getString(R.string.text_weekday_Mon); break;
                case Calendar.TUESDAY: weekDayStr = activity.getString(R.string.text_weekday_Tue); break;
                case Calendar.WEDNESDAY: weekDayStr = activity.getString(R.string.text_weekday_Wed); break;
                case Calendar.THURSDAY: weekDayStr = activity.getString(R.string.text_weekday_Thu); break;
                case Calendar.FRIDAY: weekDayStr = activity.getString(R.string.text_weekday_Fri); break;
                case Calendar.SATURDAY: weekDayStr = activity.getString(R.string.text_weekday_Sat); break;
            }
            // %te gives the day without padding, %tb the short month name in the default locale,
            // and %tY the four-digit year.
            String dateStr = weekDayStr + " - " +
                    String.format(Locale.getDefault(), "%te %tb %tY", cal, cal, cal);
            dateBtn.setText(dateStr);
        }
        refreshMapData(true);
    }

    /**
     * Builds and shows the action dialog for one appointment. The rows that do not apply are
     * hidden: email needs contact flag 2; SMS and call need flag 1, GSM enabled and device
     * capability; the messaging row needs flag 1 and the helper's check; GPS needs a stored
     * location.
     */
    public void showAppointmentMenu( long rsvID, View anchorView ) {
        this.selectedAppointmentId = rsvID; // store in local state
        final StyledDialog dialog = new StyledDialog(activity, R.style.custom_dialog_style);
        dialog.setContentView(R.layout.hour_item_click_simple_dialog_hr2g);
        DateTimeFormats.applyTitleStyle(dialog);
        dialog.setCancelable(true);
        ContentValues values = AppointmentDao.getAppointmentValues(this.selectedAppointmentId, activity, db);
        // A missing appointment leaves the dialog built but never shown, while
        // selectedAppointmentId is already updated.
        if ( values == null )
            return;
        // The stored month goes straight into Calendar.set, so it is zero-based like
        // Calendar.MONTH. Seconds keep their current value, but only the day and time reach the
        // title.
        Calendar today = Calendar.getInstance();
        today.set(
                values.getAsInteger(getString(R.string.tc_appointment_year)),
                values.getAsInteger(getString(R.string.tc_appointment_month)),
                values.getAsInteger(getString(R.string.tc_appointment_day)),
                values.getAsInteger(getString(R.string.tc_appointment_hour)),
                values.getAsInteger(getString(R.string.tc_appointment_minute)));
        String title = DateTimeFormats.formatDayOfWeek(getApplicationContext(), today) + " - " +
                DateTimeFormats.formatFullDate(getApplicationContext(), today) + " - " +
                DateTimeFormats.formatTimeOfDay(getApplicationContext(), today);
        dialog.setTitle(title);
        Button but = (Button) dialog.findViewById(R.id.hour_item_menu_edit);
        but.setOnClickListener(new View.OnClickListener() { @Override
        public void onClick(View v) {
            onAppointmentMenuClick(v);
            dialog.dismiss();
        } });
        but = (Button) dialog.findViewById(R.id.hour_item_menu_move2cache);
        but.setOnClickListener(new View.OnClickListener() { @Override
        public void onClick(View v) {
            onAppointmentMenuClick(v);
            dialog.dismiss();
        } });
        but = (Button) dialog.findViewById(R.id.hour_item_menu_copy2cache);
        but.setOnClickListener(new View.OnClickListener() { @Override
        public void onClick(View v) {
            onAppointmentMenuClick(v);
            dialog.dismiss();
        }});
        // check allowed send methods
        int contactTypes = AppointmentDao.getContactFlags(values.getAsString(getString(R.string.tc_rsv_persons_list)), getApplicationContext(), db);
        if ( (contactTypes & 2) != 0 ) {
            but = (Button) dialog.findViewById(R.id.hour_item_menu_send_email);
            but.setOnClickListener(new View.OnClickListener() { @Override
            public void onClick(View v) {
                PersonSelectDialog.showPersonsDialog(activity, db, new SettingsStore(activity), 2, 3, selectedAppointmentId, null, dialog, v.getId());
            } });
        }
        else
            dialog.findViewById(R.id.hour_item_menu_send_email_ll).setVisibility(View.GONE);
        // Only "Y" after trimming counts as GSM on. Any other stored value hides the SMS and call
        // rows.
        boolean gsmOn = (SettingsStore.getConfigValue( activity, activity.getString(R.string.app_cfg_param_useGsm)).trim().equals("Y")) ? true : false;
        if ( (! gsmOn) || (! PhoneCallReceiver.isVoiceCapable(activity)) )
            dialog.findViewById(R.id.hour_item_menu_call_ll).setVisibility(View.GONE);
        if ( (! gsmOn) || (! PhoneCallReceiver.isSmsCapable(activity)) )
            dialog.findViewById(R.id.hour_item_menu_send_sms_ll).setVisibility(View.GONE);
        // Even when the capability checks above kept them, the SMS and call rows are hidden unless
        // GSM is on and bit value 1 is set.
        if ( (gsmOn) && ( (contactTypes & 1) != 0) ) {
            but = (Button) dialog.findViewById(R.id.hour_item_menu_send_sms);
            but.setOnClickListener(new View.OnClickListener() { @Override
            public void onClick(View v) {
                PersonSelectDialog.showPersonsDialog(activity, db, new SettingsStore(activity), 2, 4, selectedAppointmentId, null, dialog, v.getId());
            } });
            but = (Button) dialog.findViewById(R.id.hour_item_menu_call);
            but.setOnClickListener(new View.OnClickListener() { @Override
            public void onClick(View v) {
                PersonSelectDialog.showPersonsDialog(activity, db, new SettingsStore(activity), 1, 4, selectedAppointmentId, null, dialog, v.getId());
            } });
        } else {
            dialog.findViewById(R.id.hour_item_menu_send_sms_ll).setVisibility(View.GONE);
            dialog.findViewById(R.id.hour_item_menu_call_ll).setVisibility(View.GONE);
        }
        if ( (WhatsAppHelper.isWhatsAppInstalled(activity)) && ( (contactTypes & 1) != 0) ) {
            dialog.findViewById(R.id.whatsapp_ll).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.whatsapp_btn).setOnClickListener(new View.OnClickListener() { @Override
            public void onClick(View v) {
                PersonSelectDialog.showPersonsDialog(activity, db, new SettingsStore(activity), 1, 4, selectedAppointmentId, null, dialog, v.getId());
            }});
        }
        else
            dialog.findViewById(R.id.whatsapp_ll).setVisibility(View.GONE);
        // gps menu
        but = (Button) dialog.findViewById(R.id.hour_item_menu_gps);
        {
            // -1 for both lat and lng marks an appointment without a location, and then the GPS
            // row is hidden.
            ContentValues loc = AppointmentDao.getAppointmentLocation(selectedAppointmentId, activity, db);
            if ( (loc.getAsDouble("lat").doubleValue() == -1) && (loc.getAsDouble("lng").doubleValue() == -1) ) {
                dialog.findViewById(R.id.hour_item_menu_gps_ll).setVisibility(View.GONE);
            }else {
                // The button only gets the readable text colour and is enabled when a location
                // exists.
                but.setTextColor(UiHelper.getColorFromAttr(activity, R.attr.textWhiteColor));
                but.setEnabled(true);
                but.setOnClickListener(new View.OnClickListener() { @Override
                public void onClick(View view) {
                    onAppointmentMenuClick(view);
                    dialog.dismiss();
                } });
                dialog.findViewById(R.id.hour_item_menu_gps_ll).setVisibility(View.VISIBLE);
            }
        }
        but = (Button) dialog.findViewById(R.id.hour_item_menu_delete);
        but.setOnClickListener(new View.OnClickListener() { @Override
        public void onClick(View v) {
            onAppointmentMenuClick(v);
            dialog.dismiss();
        } });
        ImageButton ibut = (ImageButton) dialog.findViewById(R.id.hour_item_dialog_cancel_btn);
        ibut.setOnClickListener(new View.OnClickListener() { @Override
        public void onClick(View v) {
            dialog.dismiss();
        } });
        // hide 'cache menu' options
        dialog.findViewById(R.id.hour_item_menu_move2cache_ll).setVisibility(View.GONE);
        dialog.findViewById(R.id.hour_item_menu_copy2cache_ll).setVisibility(View.GONE);
        dialog.findViewById(R.id.hour_item_menu_delete_ll).setVisibility(View.GONE);
        dialog.show();
    }
    /**
     * Runs the action for a menu button id, with the cache_ and hour_ variants of an id behaving
     * the same. Returns false only when the GPS action finds no location, and true for every other
     * id, including unknown ones.
     */
    public boolean onAppointmentMenuClick(View v) {
        switch (v.getId()) {
            case R.id.cache_item_menu_edit:
            case R.id.hour_item_menu_edit:
                Intent intent = new Intent(this, AddAppointmentActivity.class);
                // The editor receives the id as a Long extra "appointment_db_id". On RESULT_OK,
                // onActivityResult refreshes the map through updateDateHeader.
                intent.putExtra("appointment_db_id", new Long( this.selectedAppointmentId ));
                startActivityForResult(intent,
                        this.getResources().getInteger(R.integer.ADD_APPOINTMENT_ACTIVITY_ID));
                return true;
            case R.id.cache_item_menu_gps:
            case R.id.hour_item_menu_gps:
                // get lat-lng from appointment
                ContentValues loc = AppointmentDao.getAppointmentLocation(selectedAppointmentId, activity, db);
                // Same -1/-1 rule as the menu. This guard stops the GPS screen from opening
                // without a location.
                if ( (loc.getAsDouble("lat").doubleValue() == -1) && (loc.getAsDouble("lng").doubleValue() == -1) )
                    return false; // ignore menu if location is not set
                // The spinner stays up while the location screen starts, and onActivityResult
                // hides it on return.
                if ( ! autoLocateMode )
                    ((RelativeLayout)findViewById(R.id.running_circle_progress_rl)).setVisibility(View.VISIBLE);
                Intent intentLoc = new Intent(getApplicationContext(), MapItemLocationAct.class);
                intentLoc.putExtra("lat", new Double(loc.getAsDouble("lat")));
                intentLoc.putExtra("lng", new Double(loc.getAsDouble("lng")));
                // Request code 31031 is not handled specially on return. An OK result only
                // refreshes the map.
                this.startActivityForResult(intentLoc, 31031);
                return true;
            case R.id.whatsapp_btn:
            case R.id.whatsapp_ll:
            {
                // These ids reopen the appointment menu for the same appointment.
                openAppointmentDialog();
            }
            return true;
        }
        return true;
    }

    /**
     * Hides the spinner on every return. For RESULT_OK only, it applies a picked date when the
     * request is the date picker, then refreshes the map for any request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        ((RelativeLayout)findViewById(R.id.running_circle_progress_rl)).setVisibility(View.GONE);
        // Check if result is OK
        if (resultCode != Activity.RESULT_OK)
            return;
        if (requestCode == getResources().getInteger(R.integer.DATE_SELECT_ACTIVITY_ID)) {
            int year = returnedIntent.getExtras().getInt("to_year");
            int month = returnedIntent.getExtras().getInt("to_month");
            int day = returnedIntent.getExtras().getInt("to_day");
            // A year of 0 or less leaves the selected day as it was, though the map is still
            // refreshed.
            if ( year > 0 ) {
                Calendar selCal = Calendar.getInstance();
                // Matches onCreate: 00:00:01 of the picked day. The milliseconds keep their value
                // from the current time. The month is zero-based, as sent by the date button
                // below.
                selCal.set(Calendar.SECOND, 1); selCal.set(Calendar.MINUTE, 0); selCal.set(Calendar.HOUR_OF_DAY, 0);
                selCal.set(Calendar.YEAR, year); selCal.set(Calendar.MONTH, month); selCal.set(Calendar.DATE, day);
                selectedDateMillis = selCal.getTimeInMillis();
            }
        }
        updateDateHeader();
    } // endof onActivityResult()

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must be applied before setContentView, so the inflated views pick up its
        // attributes.
        UiHelper.applyThemeFromPrefs(activity);
        setContentView(R.layout.mapv2_osm_act);
        // scsh == 1 turns on autoLocateMode for the whole life of the activity.
        if ( (getIntent() != null) && (getIntent().getIntExtra("scsh", 0) == 1) )
            autoLocateMode = true;
        else
            autoLocateMode = false;
        ((LinearLayout)findViewById(R.id.map_opts_ll)).setVisibility(View.GONE);
        db = new ReservationDb(activity);

        { // get date from intent extras
            // Extras y, m and d are used only if all three differ from -1, and m is a zero-based
            // month. Otherwise today is used. Either way the time is set to 00:00:01.
            Calendar currCal = Calendar.getInstance();
            nowMillis = currCal.getTimeInMillis();
            int initY = getIntent().getIntExtra("y", -1);
            int initM = getIntent().getIntExtra("m", -1);
            int initD = getIntent().getIntExtra("d", -1);
            currCal.set(Calendar.SECOND, 1); currCal.set(Calendar.MINUTE, 0); currCal.set(Calendar.HOUR_OF_DAY, 0);
            if ((initY != -1) && (initM != -1) && (initD != -1)) {
                currCal.set(Calendar.YEAR, initY); currCal.set(Calendar.MONTH, initM); currCal.set(Calendar.DATE, initD);
            }
            selectedDateMillis = currCal.getTimeInMillis();
            // show date
            updateDateHeader();
        }
        mapConfig = new DefaultTileConfig();
        try {
            // Sets the user agent that osmdroid sends with tile requests. A failure is ignored.
            OpenStreetMapTileProviderConstants.setUserAgentValue("gmin.app.reservations.ts.free");
        } catch (Exception ex1) {
        }
        // Only when check() returns false: creates the osmdroid folder and its tiles subfolder,
        // and points the tile cache and offline map paths at them. Each step has its own try, so
        // one failure does not skip the rest.
        boolean licenseValid = new CommonChecker().check(getApplicationContext());
        if ( ! licenseValid ) {
            File mapDir = new File( StorageUtils.getOsmdroidPath(activity) );
            try {
                mapDir.mkdir();
            } catch (Exception ex) {
            }

            try {
                new File(mapDir.getPath() + "/tiles").mkdirs();
            } catch (Exception ex) {
            }
            try {
                OpenStreetMapTileProviderConstants.setCachePath(mapDir.getPath() + "/tiles");
            } catch (Exception ex) {
            }
            try {
                OpenStreetMapTileProviderConstants.setOfflineMapsPath(mapDir.getPath());
            } catch (Exception ex) {
            }
        }
        // Built-in zoom buttons are off because the layout's own plus and minus buttons are used.
        // Pinch zoom stays on.
        mapView = (MapView) findViewById(R.id.map);
        mapView.setTileSource(mapConfig.getTileSource());
        mapView.setBuiltInZoomControls(false);
        mapView.setMultiTouchControls(true);
        this.currentZoom = initialZoom;
        mapView.getController().setZoom(this.currentZoom);
        // Temporarily caps the zoom at 19. The min and max from mapConfig replace it further down.
        mapView.setMaxZoomLevel(19);
        // The colour filter depends on the zoom level, so every ThemedTilesOverlay gets its filter
        // reselected with the stored colour mode and the new zoom.
        mapView.setMapListener(new MapAdapter(){
            @Override
            public boolean onZoom(ZoomEvent event) {
                for (Overlay overlay : mapView.getOverlays()) {
                    if (overlay instanceof ThemedTilesOverlay) {
                        SharedPreferences sh_prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
                        ((ThemedTilesOverlay) overlay).selectColorFilter(
                                1,
                                sh_prefs.getInt(getString(R.string.appShPref_mapColorModeID), 1),
                                mapView.getZoomLevel());
                    }
                }
                return super.onZoom(event);
            }
        });
        // First themed tiles overlay, using the stored colour mode (default 1) at the starting
        // zoom. applyDayNightTheme at the end of onCreate adds another.
        ThemedTilesOverlay overlay = new ThemedTilesOverlay(mapView.getTileProvider(), getApplicationContext());
        SharedPreferences sh_prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        overlay.selectColorFilter(1, sh_prefs.getInt(getString(R.string.appShPref_mapColorModeID), 1), mapView.getZoomLevel());
        mapView.getOverlays().add(overlay);

        resourceProxy = new DefaultResourceProxyImpl(getApplicationContext());
        myLocationDrawable = getResources().getDrawable(R.drawable.my_loc_on);

        mapView.setMinZoomLevel(mapConfig.getMinZoomLevel());
        mapView.setMaxZoomLevel(mapConfig.getMaxZoomLevel());
        // location manager obj
        locationManager = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

        ((ImageView)findViewById(R.id.share_loc_btn)).setImageResource(R.drawable.ic_prt);
        // Printing needs API 19. Capture mode hides the controls, lightens the header and switches
        // the tiles to colour mode 5. Then act_rl is drawn into an ARGB bitmap of its current size
        // and passed to PrintHelper. onResume restores the normal look.
        findViewById(R.id.share_loc_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(android.os.Build.VERSION.SDK_INT < 19) {
                    UiHelper.showTemporaryMessage(activity,
                            getString(R.string.text_Os44orLaterRequired) + " " + android.os.Build.VERSION.RELEASE );
                    return;
                }
                findViewById(R.id.map_opts_ll).setVisibility(View.GONE);
                setCaptureMode(true);
                View v1 = activity.findViewById(R.id.act_rl);
                Bitmap b = Bitmap.createBitmap(v1.getWidth(), v1.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(b);
                v1.draw(c);
                androidx.print.PrintHelper shareHelper = new androidx.print.PrintHelper(activity);
                // 1 is PrintHelper.SCALE_MODE_FIT, which fits the whole bitmap on the page.
                shareHelper.setScaleMode(1);
                String title = getString(R.string.text_AppointmentsMap_filePrefix);
                shareHelper.printBitmap(title, b);
            }
        });
        ((LinearLayout)findViewById(R.id.my_location_ll)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the tracking state. When tracking is turned on, the permission request may
                // still defer it.
                toggleLocationTracking( trackingLocation ? false : true);
            }
        });

        ((ImageView)findViewById(R.id.zoom_minus_iv)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mapConfig == null)
                    return;
                if (mapView == null)
                    return;
                // Steps the zoom down by one only while it is above the configured minimum, and up
                // by one only below the maximum in the plus button. At the limit the map is just
                // redrawn.
                if ( mapView.getZoomLevel() > mapConfig.getMinZoomLevel() )
                    mapView.getController().setZoom(mapView.getZoomLevel() - 1);
                handler.post(new Runnable() {  @Override public void run() { mapView.invalidate(); } });
            }
        });
        ((ImageView) findViewById(R.id.zoom_plus_iv)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mapConfig == null)
                    return;
                if (mapView == null)
                    return;
                if ( mapView.getZoomLevel() < mapConfig.getMaxZoomLevel() )
                    mapView.getController().setZoom(mapView.getZoomLevel() + 1);
                handler.post(new Runnable() {  @Override public void run() { mapView.invalidate(); } });
            }
        });
        ((ImageButton)findViewById(R.id.date_arr_left)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shiftSelectedDate(view);
            }
        });
        ((ImageButton)findViewById(R.id.date_arr_right)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shiftSelectedDate(view);
            }
        });
        ((Button)findViewById(R.id.date_buttonH)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker receives the selected day as y, m (zero-based) and d, and returns
                // to_year, to_month and to_day to onActivityResult under DATE_SELECT_ACTIVITY_ID.
                Calendar cal = Calendar.getInstance(); // get calendar instance
                cal.setTimeInMillis(selectedDateMillis);
                Intent intent = new Intent(activity, DatePickerAct.class);
                intent.putExtra("svi", R.id.date_buttonH);
                intent.putExtra("y", cal.get(Calendar.YEAR));
                intent.putExtra("m", cal.get(Calendar.MONTH));
                intent.putExtra("d", cal.get(Calendar.DATE));
                startActivityForResult(intent,
                        getResources().getInteger(R.integer.DATE_SELECT_ACTIVITY_ID));
            }
        });
        // Toggles system brightness between manual and automatic, treating a missing setting as
        // manual. Nothing is written while the permission screen had to be opened.
        findViewById(R.id.br_auto_cb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (requestWriteSettings(getApplicationContext()))
                    return;
                Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                        (Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) ==
                                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL ?
                                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL));
                updateBrightnessUi();
            }
        });
        findViewById(R.id.br_plus_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (requestWriteSettings(getApplicationContext()))
                    return;
                // Steps up by 5 at 70 or below, by 15 from 71 to 150 and by 25 above 150. Above
                // 70, a result over 240 is set to 255. Examples: 60 → 65, 100 → 115, 160 → 185,
                // 220 → 245 → 255. Manual mode is then forced so the value takes effect.
                int currBrightness = Settings.System.getInt( activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 1);
                int brightness = currBrightness;
                if (currBrightness > 70) {
                    if (currBrightness > 150)
                        brightness += 25;
                    else
                        brightness += 15;
                    if (brightness > 255 - 15)
                        brightness = 255;
                } else {
                    brightness += 5;
                }
                Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
                Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                updateBrightnessUi();
            }
        });
        findViewById(R.id.br_minus_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (requestWriteSettings(getApplicationContext()))
                    return;
                // Steps down by the same bands, 25, 15 or 5, and never goes below 2. Examples: 160
                // → 135, 100 → 85, 72 → 57, 5 → 2. Manual mode is then forced.
                int currBrightness = Settings.System.getInt( activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 1);
                int brightness = currBrightness;
                if (currBrightness > 70) {
                    if (currBrightness > 150)
                        brightness -= 25;
                    else
                        brightness -= 15;
                    if (brightness < 2)
                        brightness = 2;
                } else {
                    brightness -= 5;
                    if (brightness < 2)
                        brightness = 2;
                }
                Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
                Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                updateBrightnessUi();
            }
        });
        // Order matters: the listeners need the views, applyDayNightTheme needs mapView, and
        // initMapState needs resourceProxy and locationManager.
        setupClickListeners();
        applyDayNightTheme();
        initMapState();
    }// endof onCreate()
    /**
     * Shows "Auto" with a tick in automatic mode. Otherwise it shows the brightness as an integer
     * percentage of 255: 128 × 100 / 255 gives 50%.
     */
    private void updateBrightnessUi() {
        if ( Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) ==
                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC ) {
            ((TextView) findViewById(R.id.br_auto_lbl)).setText("Auto");
            ((ImageView) findViewById(R.id.br_auto_cb)).setImageResource(R.drawable.ic_ok);
        }else {
            ((TextView)findViewById(R.id.br_auto_lbl)).setText("" +
                    Settings.System.getInt( activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 1) * 100 / 255 + "%");
            ((ImageView) findViewById(R.id.br_auto_cb)).setImageResource(0);
        }
    }
    /**
     * Sets the mode button icon and the control backgrounds from the stored colour mode:
     * translucent white for modes 3 and 4, translucent black otherwise. Any mode outside 1 to 4
     * keeps the current icon. Each call then adds a new ThemedTilesOverlay with that mode's
     * filter.
     */
    private void applyDayNightTheme() {
        if ( overlayMode != OVERLAY_MODE_OSM )
            return;
        SharedPreferences sh_prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        boolean nightTheme = false;
        switch (sh_prefs.getInt(getString(R.string.appShPref_mapColorModeID), 1)) {
            case 1:
                ((ImageView)findViewById(R.id.day_night_mode_btn)).setImageResource(R.drawable.ic_day_mode_1);
                break;
            case 2:
                ((ImageView)findViewById(R.id.day_night_mode_btn)).setImageResource(R.drawable.ic_day_mode_2);
                break;
            case 3:
                ((ImageView)findViewById(R.id.day_night_mode_btn)).setImageResource(R.drawable.ic_day_mode_night);
                nightTheme = true;
                break;
            case 4:
                ((ImageView)findViewById(R.id.day_night_mode_btn)).setImageResource(R.drawable.ic_day_mode_night2);
                nightTheme = true;
                break;
        }
        {
            if (nightTheme) {
                ((LinearLayout)findViewById(R.id.my_location_ll)).setBackgroundColor(0x32ffffff);
                ((LinearLayout)findViewById(R.id.menu_btn_ll)).setBackgroundColor(0x32ffffff);
                ((ImageView)findViewById(R.id.zoom_minus_iv)).setBackgroundColor(0x32ffffff);
                ((ImageView)findViewById(R.id.zoom_plus_iv)).setBackgroundColor(0x32ffffff);
            } else {
                ((LinearLayout)findViewById(R.id.my_location_ll)).setBackgroundColor(0x52000000);
                ((LinearLayout)findViewById(R.id.menu_btn_ll)).setBackgroundColor(0x52000000);
                ((ImageView)findViewById(R.id.zoom_minus_iv)).setBackgroundColor(0x52000000);
                ((ImageView)findViewById(R.id.zoom_plus_iv)).setBackgroundColor(0x52000000);
            }
        }
        ThemedTilesOverlay overlay = new ThemedTilesOverlay(mapView.getTileProvider(), activity);
        overlay.selectColorFilter(1, sh_prefs.getInt(getString(R.string.appShPref_mapColorModeID),1),
                mapView.getZoomLevel());
        mapView.getOverlays().add(overlay);
        mapView.invalidate();
    }
    /**
     * true prepares the screen for printing by hiding the arrows, zoom, location and menu
     * controls, giving the header a light background and black date text, and switching the tiles
     * to colour mode 5. false restores the themed look and the stored colour mode.
     */
    private void setCaptureMode(boolean mode) {
        if (mode) {
            findViewById(R.id.top_bar_ll).setBackgroundResource(R.drawable.map_hdr_bg_4prt);
            findViewById(R.id.date_arr_left).setVisibility(View.GONE);
            findViewById(R.id.date_arr_right).setVisibility(View.GONE);
            findViewById(R.id.date_buttonH).setBackgroundResource(R.drawable.map_hdr_bg_4prt);
            ((Button)findViewById(R.id.date_buttonH)).setTextColor(0xff000000);
            ((Button)findViewById(R.id.date_buttonH)).setBackgroundResource(R.drawable.map_hdr_bg_4prt);
            findViewById(R.id.act_rl).setBackgroundResource(R.drawable.map_hdr_bg_4prt);
            findViewById(R.id.zoom_btns_ll).setVisibility(View.GONE);
            findViewById(R.id.my_location_ll).setVisibility(View.GONE);
            findViewById(R.id.menu_btn_ll).setVisibility(View.GONE);
            findViewById(R.id.date_arr_left).setVisibility(View.GONE);
            findViewById(R.id.date_arr_right).setVisibility(View.GONE);
            refreshOverlayTheme(true);
        } else {
            findViewById(R.id.top_bar_ll).setBackgroundResource(UiHelper.getResourceIdFromAttr(activity, R.attr.actHdrAndStatusBarBgColor));
            findViewById(R.id.date_arr_left).setVisibility(View.VISIBLE);
            findViewById(R.id.date_arr_right).setVisibility(View.VISIBLE);
            findViewById(R.id.date_buttonH).setBackgroundResource(UiHelper.getResourceIdFromAttr(activity, R.attr.calDaysBarDayBtn));
            ((Button)findViewById(R.id.date_buttonH)).setTextColor(UiHelper.getColorFromAttr(activity, R.attr.mainCalTopBtnTextColor));
            findViewById(R.id.act_rl).setBackgroundResource(UiHelper.getResourceIdFromAttr(activity, R.attr.calActBgColor) );
            findViewById(R.id.zoom_btns_ll).setVisibility(View.VISIBLE);
            findViewById(R.id.my_location_ll).setVisibility(View.VISIBLE);
            findViewById(R.id.menu_btn_ll).setVisibility(View.VISIBLE);
            findViewById(R.id.date_arr_left).setVisibility(View.VISIBLE);
            findViewById(R.id.date_arr_right).setVisibility(View.VISIBLE);
            refreshOverlayTheme(false);
        }
    }
    /**
     * Reselects the filter on every ThemedTilesOverlay at the current zoom, using mode 5 for
     * capture or the stored colour mode.
     */
    private void refreshOverlayTheme(boolean generateScreenShot) {
        for (Overlay overlay : mapView.getOverlays()) {
            if (overlay instanceof ThemedTilesOverlay) {
                SharedPreferences sh_prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                // capture mode uses the fixed color mode 5
                ((ThemedTilesOverlay)overlay).selectColorFilter(1,
                        generateScreenShot ? 5 : sh_prefs.getInt(getString(R.string.appShPref_mapColorModeID),1)
                        ,mapView.getZoomLevel() );
            }
        }
    }
    /**
     * Adds the gesture overlay, restores the tracking state from config and applies it, and
     * chooses a start position: first the intent extras lat and lng, then the stored last known
     * position. If either coordinate differs from -1, the overlay is rebuilt at that point.
     */
    private void initMapState() {
        if ( overlayMode == OVERLAY_MODE_OSM ) {
            Overlay capture_overlay = new Overlay(resourceProxy) {
                @Override protected void draw(Canvas c, MapView osmv, boolean shad) {}

                @Override
                public boolean onSingleTapConfirmed(final MotionEvent e, final MapView mapView) {
                    super.onSingleTapConfirmed(e, mapView);
                    activity.findViewById(R.id.brightness_dlg).setVisibility(View.GONE);
                    return false;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY, MapView mapView) {
                    super.onScroll(e1, e2, distanceX, distanceY, mapView);
                    scrollSuspendUntilMillis = System.currentTimeMillis() + 10000L;
                    return false;
                }
            };
            mapView.getOverlays().add(capture_overlay);
        }
        // check my location
        ((LinearLayout)findViewById(R.id.my_location_ll)).setVisibility(View.VISIBLE);
        // A missing config value leaves trackingLocation at its current value, false on first
        // start.
        if ((SettingsStore.getConfigValue(activity, activity.getString(R.string.appCfg_trackMyLocation))) != null)
            if ( SettingsStore.getConfigValue(activity, activity.getString(R.string.appCfg_trackMyLocation)).equals("1") )
                trackingLocation = true;
            else
                trackingLocation = false;
        // Calling toggleLocationTracking with the stored value also writes it back and may start
        // the permission request.
        if (trackingLocation)
            toggleLocationTracking(true);
        else
            toggleLocationTracking(false);
        targetLatitude = -1; targetLongitude = -1;
        if ( (activity.getIntent() != null) && (activity.getIntent().hasExtra("lat")) && (activity.getIntent().hasExtra("lng")) ) {
            targetLatitude = activity.getIntent().getDoubleExtra("lat", -1.0);
            targetLongitude = activity.getIntent().getDoubleExtra("lng", -1.0);
        }
        if ( (targetLatitude == -1.0) && (targetLongitude == -1.0) ) {
            String lastKnownLocationConf = SettingsStore.getConfigValue(activity, activity.getString(R.string.appCfg_lastKnownLocation));
            // Accepted only in the "lat,lng" form written by the location listener. A parse
            // failure resets both values to -1.
            if ( (lastKnownLocationConf != null) && (lastKnownLocationConf.contains(",")) && (lastKnownLocationConf.split(",").length == 2) ) {
                try {
                    targetLatitude = Double.parseDouble(lastKnownLocationConf.split(",")[0]);
                    targetLongitude = Double.parseDouble(lastKnownLocationConf.split(",")[1]);
                } catch (Exception ex) { targetLatitude = -1.0; targetLongitude = -1.0; }
            }
        }
        // With tracking off, or before any fix, this only rebuilds the overlay, since the arrow
        // and the panning need both tracking and a recorded fix.
        if ( (targetLatitude != -1) || (targetLongitude != -1) ) {
            Location left = new Location("gps");
            left.setLatitude(targetLatitude);
            left.setLongitude(targetLongitude);
            showCurrentLocation(left, 0.0F);
        }
    } // endof initMapState()

    /**
     * The menu key toggles the options panel after closing the brightness panel and footer.
     * Returning false shows no system options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        findViewById(R.id.brightness_dlg).setVisibility(View.GONE);
        findViewById(R.id.listview_footerA).setVisibility(View.GONE);
        boolean visible = ( ((LinearLayout)findViewById(R.id.map_opts_ll)).getVisibility() == View.VISIBLE);
        if ( visible )
            ((LinearLayout)findViewById(R.id.map_opts_ll)).setVisibility(View.GONE);
        else
            ((LinearLayout)findViewById(R.id.map_opts_ll)).setVisibility(View.VISIBLE);
        return false;
    }
    @Override
    protected void onDestroy() {
        // Stops GPS updates before the activity goes away, then closes the database.
        if( locationManager != null )
            if ( locationListener != null )
                locationManager.removeUpdates(locationListener);
        if (db != null)
            db.close();
        super.onDestroy();
    }

    /**
     * Back closes the options panel first, then the brightness panel, and finishes only when
     * neither is open. The key is always consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (findViewById(R.id.map_opts_ll).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.map_opts_ll).setVisibility(View.GONE);
                }else if (findViewById(R.id.brightness_dlg).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.brightness_dlg).setVisibility(View.GONE);
                } else
                    finish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        {
            // Saves the map centre on every pause, under the same keys the refresh uses, so
            // onStart can restore the view.
            SharedPreferences.Editor ed = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE).edit();
            ed.putFloat("lkmca", new Float(mapView.getMapCenter().getLatitude() ));
            ed.putFloat("lkmco", new Float(mapView.getMapCenter().getLongitude()));
            ed.commit();
        }
        super.onPause();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A result of 0 from the helper starts tracking, which checks the permissions again first.
        if (PermissionHelper.onPermissionsResult(this, handler, requestCode, permissions, grantResults) == 0)
            toggleLocationTracking(true);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Undoes capture mode, for example when the print screen returns.
        setCaptureMode(false);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The target from initMapState is only a fallback. If either stored centre value differs
        // from -1, the last saved map centre replaces it.
        GeoPoint tempLocation = null;
        if ( (targetLatitude == -1) && (targetLongitude == -1) )
            tempLocation = null;
        else
            tempLocation = new GeoPoint( targetLatitude, targetLongitude );
        SharedPreferences sh_prefs = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        if ( ( (sh_prefs.getFloat("lkmca", -1.0f) != -1.0f) ) || (sh_prefs.getFloat("lkmco", -1.0f) != -1.0f) )
            tempLocation = new GeoPoint(new Double(sh_prefs.getFloat("lkmca", -1.0f)),
                    new Double(sh_prefs.getFloat("lkmco", -1.0f)));
        if ( tempLocation != null )
        {
            mapView.getController().setCenter(tempLocation);
            mapView.invalidate();
        }
        // Loads the markers for the selected day with forceRefresh true. This is the first refresh
        // that runs, since onCreate's refresh came before mapView was set.
        refreshMapData(true);
    }

}
