/*
 * Shows an osmdroid map with an optional target marker, optional GPS tracking that draws the
 * device position with a heading arrow, and the distance to the target. When the intent carries
 * "ee", the user can tap the map to place the target and return it through shared preferences.
 * onCreate wires the views, then runs setupMap, applyColorMode and refreshState in that order. GPS
 * fixes flow through locationListener into updateMarkers, which rebuilds the marker overlay from
 * the shared fields lat/lng, targetLat/targetLng, trackingEnabled, markerScale and currBearing. A
 * coordinate pair of -1/-1 means "no value" throughout.
 */
package gmin.app.reservations.tiles.free.map;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import gmin.app.lib.modcsappcommon.CommonChecker;
import gmin.app.reservations.servant.free.ConfirmDeleteDialog;
import gmin.app.reservations.servant.free.PermissionHelper;
import gmin.app.reservations.servant.free.PhoneCallReceiver;
import gmin.app.reservations.servant.free.R;
import gmin.app.reservations.servant.free.SettingsStore;
import gmin.app.reservations.servant.free.StorageUtils;
import gmin.app.reservations.servant.free.UiHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.osmdroid.events.MapAdapter;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.ResourceProxyImpl;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * The fields below are written by button handlers, the location listener and lifecycle callbacks,
 * and read by updateMarkers on the main thread; coordinate fields use -1 as the "unset" marker.
 */
public class MapItemLocationAct extends Activity {

    /**
     * Alias of this, so the anonymous listeners and runnables below can reach the activity without
     * Outer.this syntax.
     */
    Activity a = this;

    /**
     * Static, so it outlives a single instance; onDestroy sets it back to null so the next
     * setupTileOverlay call builds a fresh overlay for the new MapView.
     */
    static ThemedTilesOverlay tileOverlay = null;
    /**
     * Main-thread handler; location callbacks, delayed dialogs and screenshot redraws are posted
     * through it so they touch views on the UI thread.
     */
    android.os.Handler mh = new android.os.Handler();

    /**
     * Device position used for the position marker and the distance; set by location fixes, by the
     * last-known-location fallback in refreshState, or by defaultPoint in screenshot mode.
     */
    double lat = -1;
    double lng = -1;
    /**
     * Target to show or edit; comes from the "lat"/"lng" extras or from a tap while editing. Both
     * at -1 means there is no target.
     */
    double targetLat = -1;
    double targetLng = -1;

    /**
     * Read from the "l4" extra; 0 selects the retValGps preference keys and 1 the retValCuGps
     * keys. Any other value (the default is -1) writes no coordinates, but the activity still
     * finishes with RESULT_OK.
     */
    int resultMode = 0;

    /**
     * Gate for the distance panel and target arrow in updateMarkers; it is private and only set
     * here.
     */
    private int editDistanceEnabled = 1;

    /**
     * When true, a single tap on the map moves the target there.
     */
    boolean editingLocation = false;

    /**
     * Zoom bounds for the plus and minus buttons. applyColorMode reads it without a null check, so
     * onCreate assigns it before its first applyColorMode call.
     */
    TileSourceProvider zoomLimits = null;
    int initialZoom = 13;

    /**
     * currBearing keeps the last heading a fix reported, so the arrow keeps pointing the same way
     * when a fix has no bearing; currentLocation is a copy of the last fix, created on the first
     * one.
     */
    boolean trackingEnabled = false;
    float currBearing = 0;
    Location currentLocation = null;


    /**
     * Configures the tile source, the storage paths and the zoom range of the R.id.map view, so it
     * must run after setContentView. It also installs the themed tile overlay and keeps its color
     * filter in step with the zoom level.
     */
    private void setupMap(Activity a) {
        // The user agent is set before the map requests any tiles; failures are ignored and the
        // library default stays.
        String ua = "gmin.app.reservations.ts.free";
        try {
            OpenStreetMapTileProviderConstants.setUserAgentValue(ua);
        } catch (Exception ex) {}

        CommonChecker ccUtils = new CommonChecker();

        // Only when the check returns false are the tile paths redirected. For example, if
        // getOsmdroidPath returns "/x/osmdroid", offline maps are read from there and the tile
        // cache goes to "/x/osmdroid/tiles". Each step swallows its own exception, so a failed
        // mkdir still lets the next setting run.
        if (ccUtils.check(getApplicationContext()) == false) {
            String folder = StorageUtils.getOsmdroidPath(this.a);
            File dir = new File(folder);
            try {
                dir.mkdir();
            } catch (Exception ex) {}
            String tilesDirStr = dir.getPath() + "/tiles";
            File tilesDir = new File(tilesDirStr);
            try {
                tilesDir.mkdirs();
            } catch (Exception e) {}
            try {
                OpenStreetMapTileProviderConstants.setCachePath(tilesDir.getPath());
            } catch (Exception ex) {}
            try {
                OpenStreetMapTileProviderConstants.setOfflineMapsPath(dir.getPath());
            } catch (Exception ex) {}
        }

        MapView map = (MapView)a.findViewById(R.id.map);
        map.setTileSource(TileSourceFactory.MAPNIK);

        org.osmdroid.views.MapView.LayoutParams params = new org.osmdroid.views.MapView.LayoutParams(-1, -1, null, 0, 0, 0);
        map.setBuiltInZoomControls(false);
        map.setMultiTouchControls(true);

        // Called after setTileSource, so the overlay is built on the provider for that source.
        MapItemLocationAct.setupTileOverlay(map, a.getApplicationContext());

        // The start zoom is set before the limits; the limits then come from DefaultTileConfig,
        // the same type onCreate uses for the zoom buttons.
        map.getController().setZoom(10);
        TileSourceProvider defCfg = new DefaultTileConfig();
        map.setMinZoomLevel(defCfg.getMinZoomLevel());
        map.setMaxZoomLevel(defCfg.getMaxZoomLevel());

        // On every zoom change, each ThemedTilesOverlay in the map reselects its filter for the
        // new level. The color mode is read from preferences on each event (default 1), so a mode
        // saved by the color dialog takes effect without re-registering the listener.
        map.setMapListener(new MapAdapter() {
            @Override
            public boolean onZoom(ZoomEvent e) {
                List<Overlay> ll = map.getOverlays();
                for(Overlay ovl : ll) {
                    if (ovl instanceof ThemedTilesOverlay == true) {
                        SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
                        ((ThemedTilesOverlay)ovl).selectColorFilter(1, prefs.getInt(getString(R.string.appShPref_mapColorModeID), 1), map.getZoomLevel());
                    }
                }
                return super.onZoom(e);
            }
        });
    }

    /**
     * Fixed position used only in screenshot mode, both as the device position and as the fix the
     * location listener reports.
     */
    private static final GeoPoint defaultPoint = new GeoPoint(52.13127517700195, 13.646736145019531);

    /**
     * True only when the "scsh" extra equals 1; it forces tracking on and fixes the map center and
     * the position.
     */
    private boolean screenshotMode = false;
    private ItemizedIconOverlay<OverlayItem> itemOverlay;
    /**
     * Selects the marker style; 1 enables the heading arrows, the tap/scroll overlay and the color
     * modes, and 1 is the only value assigned in this class.
     */
    private int markerMode = 1;
    private Drawable mMyLocationDrawable = null;
    /**
     * Items handed to the ItemizedIconOverlay. The target is kept at index 0 and the arrows come
     * after it.
     */
    private ArrayList<OverlayItem> overlayItems = new ArrayList<OverlayItem>();

    /**
     * Cycles 1, 2, 3 from the options menu. It scales the whole MapView and picks the base, _m or
     * _l marker dimension resources.
     */
    float markerScale = 1;
    /**
     * Epoch milliseconds until which tracking does not recenter the map; a scroll sets it to now
     * plus 10 seconds.
     */
    long followPauseUntil = 0;
    int targetIndex = -1;

    LocationManager locationManager = null;
    /**
     * distanceUnit is passed to MapMarkers.formatDistance and falls back to 0 when the stored
     * setting does not parse; defaultZoom is copied into initialZoom in onCreate.
     */
    int distanceUnit = 0, defaultZoom = 13;

    /**
     * Rebuilds all markers. The old item overlay is removed, then up to three items are added to
     * overlayItems: the position arrow, the target pin and, when tracking in view mode, an arrow
     * from the position toward the target. A new overlay is built over that list. forceRefresh
     * suppresses recentering, so redraws after a style or scale change do not move the map.
     */
    private void updateMarkers(Location currLocation, float bearing, boolean forceRefresh) {
        MapView map = (MapView)findViewById(R.id.map);
        if (map == null) {
            return;
        }

        Location targetLocation = null;
        GeoPoint currPoint = null;
        int insertIndx = -1;
        if (this.itemOverlay != null) {
            this.itemOverlay.removeAllItems();
        }
        if (this.itemOverlay != null) {
            map.getOverlays().remove(this.itemOverlay);
        }
        // Position markers need both a non-null location argument and tracking on. setTracking
        // passes null, so its redraw shows only the target.
        if (currLocation != null && trackingEnabled == true) {
            // Built from the lat/lng fields, not from currLocation. Callers such as the scale
            // button pass the target location but still get the arrow at the device position.
            currPoint = new GeoPoint(lat, lng);
            // Recentering is skipped on forced redraws and for ten seconds after the user scrolls
            // the map.
            if (!forceRefresh && System.currentTimeMillis() > followPauseUntil) {
                map.getController().animateTo(currPoint);
            }

            OverlayItem myLocationOverlayItem = new OverlayItem("a", "n", currPoint);

            if (markerMode == 1 && currentLocation != null) {
                myLocationOverlayItem.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                // The arrow is rotated by currBearing, the last known heading, not by the bearing
                // argument. Its size follows markerScale: 1 uses currLocMarker_size, 2 the _m
                // size, and anything else the _l size.
                RotatedImageView rotImgView = new RotatedImageView(a, currBearing);
                int width, height;
                if (markerScale == 1) {
                    width = a.getResources().getDimensionPixelSize(R.dimen.currLocMarker_size);
                    height = a.getResources().getDimensionPixelSize(R.dimen.currLocMarker_size);
                } else if (markerScale == 2) {
                    width = a.getResources().getDimensionPixelSize(R.dimen.currLocMarker_size_m);
                    height = a.getResources().getDimensionPixelSize(R.dimen.currLocMarker_size_m);
                } else {
                    width = a.getResources().getDimensionPixelSize(R.dimen.currLocMarker_size_l);
                    height = a.getResources().getDimensionPixelSize(R.dimen.currLocMarker_size_l);
                }
                Bitmap photo = UiHelper.getBitmapFromDrawable(a, R.drawable.map_ic_nav_arrow_r);
                photo = Bitmap.createScaledBitmap(photo, width, height, true);
                rotImgView.setImageBitmap(photo);
                myLocationOverlayItem.setMarker(rotImgView.getDrawable());
                myLocationOverlayItem.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                // Appended at the end of the list; the target block below inserts at index 0, so
                // with a target present this arrow ends up behind it.
                this.overlayItems.add(myLocationOverlayItem);
            }
        }

        // 2. add target
        if (targetLat != -1 || targetLng != -1) {
            // Shown when either coordinate differs from -1. The same Location is reused below as
            // the destination for distance and bearing.
            targetLocation = new Location("gps");
            targetLocation.setLatitude(targetLat);
            targetLocation.setLongitude(targetLng);
            GeoPoint gGeoPoint = new GeoPoint(targetLat, targetLng);
            OverlayItem ovi = new OverlayItem("t", "t", gGeoPoint);
            ovi.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);
            int width, height;
            if (markerScale == 1) {
                width = a.getResources().getDimensionPixelSize(R.dimen.targetMarker_size);
                height = a.getResources().getDimensionPixelSize(R.dimen.targetMarker_size);
            } else if (markerScale == 2) {
                width = a.getResources().getDimensionPixelSize(R.dimen.targetMarker_size_m);
                height = a.getResources().getDimensionPixelSize(R.dimen.targetMarker_size_m);
            } else {
                width = a.getResources().getDimensionPixelSize(R.dimen.targetMarker_size_l);
                height = a.getResources().getDimensionPixelSize(R.dimen.targetMarker_size_l);
            }
            // The pin is narrowed to 70 percent of the square size, truncated. For example, a 40
            // px dimension gives a 28 px wide and 40 px tall bitmap.
            width = (int)((float)width * 0.7f);
            Bitmap photo = UiHelper.getBitmapFromDrawable(a, R.drawable.map_ic_marker3_r);
            photo = Bitmap.createScaledBitmap(photo, width, height, true);
            Drawable bd = new BitmapDrawable(a.getResources(), photo);
            ovi.setMarker(bd);
            // insertIndx records the target slot, so the heading-to-target arrow can be placed
            // directly after it.
            this.overlayItems.add(0, ovi);
            insertIndx = 0;
            targetIndex = 0;
        }
        // The distance panel exists only in view mode; in edit mode ("ee" present) it is always
        // hidden.
        if (getIntent().hasExtra("ee") == false) {
            // The distance needs tracking on, at least one recorded fix (currentLocation) and a
            // location passed in; any missing condition hides the panel.
            if (trackingEnabled == true && this.editDistanceEnabled == 1
                    && this.currentLocation != null && currLocation != null) {
                if (targetLat != -1 || targetLng != -1) {
                    ((LinearLayout)findViewById(R.id.targetDistanceInfo_ll)).setVisibility(View.VISIBLE);
                    Location locBase = new Location("gps");
                    locBase.setLatitude(lat);
                    locBase.setLongitude(lng);
                    // formatDistance is expected to return {value, unit}; the labels are only
                    // updated when exactly two strings come back, otherwise the previous text
                    // stays.
                    String formatted[] = MapMarkers.formatDistance(
                            MapMarkers.distanceMeters(a, locBase, targetLocation), this.distanceUnit);
                    if (formatted != null && formatted.length == 2) {
                        TextView distLabel = ((TextView)findViewById(R.id.targetDistance_tv));
                        distLabel.setText(formatted[0]);
                        ((TextView)findViewById(R.id.distanceUnit_tv)).setText(formatted[1]);
                    }

                    // currPoint is non-null here because this branch requires the same
                    // currLocation and trackingEnabled conditions that created it above.
                    OverlayItem ovi = new OverlayItem("t", "n", currPoint);
                    if (markerMode == 1) {
                        ovi.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                    }

                    // bearingTo gives degrees east of true north from the device position to the
                    // target, so the arrow image is rotated to face the target.
                    RotatedImageView rotImgView = new RotatedImageView(a, locBase.bearingTo(targetLocation));
                    int width, height;
                    if (markerScale == 1) {
                        width = a.getResources().getDimensionPixelSize(R.dimen.cLoc2TargetMarker_size);
                        height = a.getResources().getDimensionPixelSize(R.dimen.cLoc2TargetMarker_size);
                    } else if (markerScale == 2) {
                        width = a.getResources().getDimensionPixelSize(R.dimen.cLoc2TargetMarker_size_m);
                        height = a.getResources().getDimensionPixelSize(R.dimen.cLoc2TargetMarker_size_m);
                    } else {
                        width = a.getResources().getDimensionPixelSize(R.dimen.cLoc2TargetMarker_size_l);
                        height = a.getResources().getDimensionPixelSize(R.dimen.cLoc2TargetMarker_size_l);
                    }
                    Bitmap photo = UiHelper.getBitmapFromDrawable(a, R.drawable.map_ic_nav_arrow_target);
                    photo = Bitmap.createScaledBitmap(photo, width, height, true);
                    rotImgView.setImageBitmap(photo);
                    ovi.setMarker(rotImgView.getDrawable());
                    // This branch requires a target, so insertIndx is 0 and the arrow goes to
                    // index 1, right after the target pin.
                    this.overlayItems.add(insertIndx + 1, ovi);
                } else { // no target
                    ((LinearLayout)findViewById(R.id.targetDistanceInfo_ll)).setVisibility(View.GONE);
                }
            } else {
                ((LinearLayout)findViewById(R.id.targetDistanceInfo_ll)).setVisibility(View.GONE);
            }
        } else {
            ((LinearLayout)findViewById(R.id.targetDistanceInfo_ll)).setVisibility(View.GONE);
        }
        // A new overlay is created only when something may be drawn: a location was passed or a
        // target exists.
        if (currLocation != null || targetLat != -1 || targetLng != -1) {
            ResourceProxyImpl resProxy = new ResourceProxyImpl(getLayoutInflater().getContext().getApplicationContext());
            // Both gesture callbacks return true, so taps and long presses on markers count as
            // handled and do nothing else.
            this.itemOverlay = new ItemizedIconOverlay<OverlayItem>(overlayItems,
                    new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
                        @Override
                        public boolean onItemLongPress(final int index, final OverlayItem item) {
                            return true;
                        }
                        @Override
                        public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
                            return true;
                        }
                    }, resProxy);
        }
        if (this.itemOverlay != null) {
            map.getOverlays().add(this.itemOverlay);
        }
        // Forces a redraw so the removed and added overlays show at once.
        map.invalidate();
    }

    /**
     * tileOverlay is static, so only the first call since the last onDestroy creates it and adds it to a
     * map. Later calls only reapply the color filter for the current zoom.
     */
    private static void setupTileOverlay(MapView mapView, Context c) {
        if (tileOverlay == null) {
            tileOverlay = new ThemedTilesOverlay(mapView.getTileProvider(), c);
            mapView.getOverlays().add(tileOverlay);
        }
        SharedPreferences prefs = c.getSharedPreferences(c.getPackageName(), MODE_PRIVATE);
        // The mode comes from the same preference key the color dialog writes, default 1, and the
        // current zoom is passed so the filter matches the visible level.
        tileOverlay.selectColorFilter(1, prefs.getInt(c.getString(R.string.appShPref_mapColorModeID), 1), mapView.getZoomLevel());
        mapView.invalidate();
    }

    /**
     * Turns GPS tracking on or off, stores the choice under appCfg_trackMyLocation so refreshState
     * restores it, swaps the button icon and redraws the markers. It does nothing until onCreate
     * has set locationManager.
     */
    private void setTracking(boolean onOff) {
        if (locationManager == null) {
            return;
        }
        if (onOff == true) {

            // When the helper returns true, the permission request is pending and this returns
            // without redrawing; onRequestPermissionsResult calls setTracking(true) again when the
            // helper reports 0.
            if (PermissionHelper.requestPermissions(this, mh, 2) == true) {
                return;
            }

            LocationManager mlocManager = (LocationManager)a.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            try {
                boolean enabled = mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

                // With GPS switched off, the system location settings open after 800 ms; the code
                // still goes on to request updates, so tracking counts as on even before the user
                // enables GPS.
                if (enabled == false) {
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent in = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            a.startActivity(in);
                        }
                    }, 800);
                }
            } catch (Exception ex) {}

            try {
                // Updates are requested at most every 4 ms and only after moving 5 m. If a
                // SecurityException is thrown, the rest of the block is skipped, so the stored
                // setting, trackingEnabled and the icon stay unchanged.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 4L, 5.0f, locationListener);
                SettingsStore.setConfigValue(a, a.getString(R.string.appCfg_trackMyLocation), "1");
                this.trackingEnabled = true;
                ((ImageView)findViewById(R.id.my_location_iv)).setImageResource(R.drawable.my_loc_on);
                if (screenshotMode == true) {
                    // Screenshot mode pushes one synthetic fix at 0,0; the listener replaces it
                    // with defaultPoint in its posted runnable before the 0,0 check, so it is
                    // drawn.
                    locationListener.onLocationChanged(new Location("gps"));
                }
            } catch (SecurityException ex) {}
        
        } else {
            locationManager.removeUpdates(locationListener);
            SettingsStore.setConfigValue(a, a.getString(R.string.appCfg_trackMyLocation), "0");
            this.trackingEnabled = false;
            ((ImageView)findViewById(R.id.my_location_iv)).setImageResource(R.drawable.my_loc_off);
        }
        // Passing null leaves out the position arrows and hides the distance panel until the next
        // fix redraws them.
        updateMarkers(null, 0, false);
    }

    /**
     * Returns true after opening the system screen for the write-settings permission on API 23 and
     * newer, so brightness callers stop instead of writing; returns false when writing is already
     * allowed or the API level is lower.
     */
    private boolean requestWriteSettingsIfNeeded(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(getApplicationContext()) == false) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                   Uri.parse("package:" + getPackageName()));
                startActivity(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * Wires the options panel of view mode; onCreate calls it only when the intent has no "ee"
     * extra.
     */
    private void bindButtons() {
        findViewById(R.id.day_night_mode_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.map_opts_ll).setVisibility(View.GONE);
                // The panel is hidden first and the dialog opens 200 ms later.
                mh.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MapColorDialog.showColorDialog(a, new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                SharedPreferences.Editor ed = a.getSharedPreferences(a.getPackageName(), MODE_PRIVATE).edit();
                                // Dialog buttons d1, d2, n1 and n2 map to color modes 1 to 4. The
                                // brightness button returns early, so nothing is committed and the
                                // map is not restyled.
                                switch (msg.arg1) {
                                    case R.id.d1_btn:
                                        ed.putInt(getString(R.string.appShPref_mapColorModeID), 1);
                                        break;
                                    case R.id.d2_btn:
                                        ed.putInt(getString(R.string.appShPref_mapColorModeID), 2);
                                        break;
                                    case R.id.n1_btn:
                                        ed.putInt(getString(R.string.appShPref_mapColorModeID), 3);
                                        break;
                                    case R.id.n2_btn:
                                        ed.putInt(getString(R.string.appShPref_mapColorModeID), 4);
                                        break;
                                    case R.id.set_bright_btn:
                                        // The brightness panel is shown only when write permission
                                        // is already granted; otherwise the system permission
                                        // screen has been opened instead.
                                        boolean done = requestWriteSettingsIfNeeded(getApplicationContext());
                                        if (!done) {
                                            updateBrightnessLabel();
                                            View ll = findViewById(R.id.brightness_dlg);
                                            ll.setVisibility(View.VISIBLE);
                                        }
                                        return true;
                                }
                                // applyColorMode clears every overlay, including the tap/scroll
                                // overlay, so refreshState must follow to add that overlay again
                                // and redraw the target.
                                ed.commit();
                                applyColorMode();
                                refreshState();
                                return false;
                            }
                        });
                    } // run
                }, 200);
            }
        });

        // onCreate already set a listener on this view before calling bindButtons; this one
        // replaces it and also hides the brightness panel.
        findViewById(R.id.menu_btn_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View ll = findViewById(R.id.brightness_dlg);
                ll.setVisibility(View.GONE);

                LinearLayout optsLl = (LinearLayout)findViewById(R.id.map_opts_ll);
                if (optsLl.getVisibility() == View.VISIBLE) {
                    ((LinearLayout)findViewById(R.id.map_opts_ll)).setVisibility(View.GONE);
                } else {
                    ((LinearLayout)findViewById(R.id.map_opts_ll)).setVisibility(View.VISIBLE);
                }
            }
        });
        // The three zoom buttons jump to the fixed levels 13, 15 and 18 and close the options
        // panel.
        findViewById(R.id.zoom_l_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapView map = (MapView)findViewById(R.id.map);
                if (map == null) {
                    return;
                }
                map.getController().setZoom(13);
                ((LinearLayout)findViewById(R.id.map_opts_ll)).setVisibility(View.GONE);
            }
        });
        findViewById(R.id.zoom_m_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapView map = (MapView)findViewById(R.id.map);
                if (map == null) {
                    return;
                }
                map.getController().setZoom(15);
                ((LinearLayout)findViewById(R.id.map_opts_ll)).setVisibility(View.GONE);
            }
        });
        findViewById(R.id.zoom_h_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapView map = (MapView)findViewById(R.id.map);
                if (map == null) {
                    return;
                }
                map.getController().setZoom(18);
                ((LinearLayout)findViewById(R.id.map_opts_ll)).setVisibility(View.GONE);
            }
        });
        findViewById(R.id.map_x2_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapView map = (MapView)findViewById(R.id.map);
                if (map == null) {
                    return;
                }
                ((LinearLayout)findViewById(R.id.map_opts_ll)).setVisibility(View.GONE);
                // Cycles 1 → 2 → 3 → 1. The MapView is scaled by the same factor, so at 2 it is
                // drawn twice as large.
                if (markerScale == 1) {
                    markerScale = 2f;
                } else if (markerScale == 2) {
                    markerScale = 3f;
                } else {
                    markerScale = 1f;
                }
                map.setScaleX(markerScale);
                map.setScaleY(markerScale);

                int mode = markerMode;
                // The redraw needs both coordinates set, unlike the either-coordinate checks
                // elsewhere. The target is passed as the location, with forceRefresh so the map is
                // not recentered.
                if (targetLat != -1 && targetLng != -1) {
                    Location targetLocation = new Location("gps");
                    targetLocation.setLatitude(targetLat);
                    targetLocation.setLongitude(targetLng);
                    updateMarkers(targetLocation, 0, true);
                }
            }
        });
        findViewById(R.id.share_loc_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing to share without a target.
                if (targetLat == -1 && targetLng == -1) {
                    return;
                }
                String dec = "6";
                // Six decimals, and a comma from a locale that uses comma decimals is turned into
                // a dot, so 1.25 formatted as "1,250000" becomes "1.250000".
                String latStr = String.format("%."+dec+"f", targetLat).replace(",", ".");
                String lngStr = String.format("%."+dec+"f", targetLng).replace(",", ".");
                UiHelper.showEmailSmsDialog(a, getString(R.string.text_SendLocationC), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        if (msg == null) {
                            return false;
                        }
                        // Both links embed the same coordinates and a zoom of 14; the URL prefixes
                        // come from string resources.
                        String gMapUrlStr = getString(R.string.text_mapUrlPrefix_google) + "" + latStr + "," + lngStr + "/@" + latStr + "," + lngStr + ",14z";
                        String oMapUrlStr = getString(R.string.text_mapUrlPrefix_osm) + "" + latStr + "&mlon=" + lngStr + "#map=14/" + latStr + "/" + lngStr;
                        StringBuffer sb = new StringBuffer();
                        // Only the SMS text gets an extra heading line; for email the same heading
                        // goes into the subject.
                        if (msg.arg1 == R.id.sms_btn) {
                            sb.append(getString(R.string.text_LocationC) + "\n");
                        }
                        sb.append("\n" + getString(R.string.text_OnGoogle_mapC) + "  " + Uri.parse(gMapUrlStr));
                        sb.append("\n\n" + getString(R.string.text_OnOSM_mapC) + "  " + Uri.parse(oMapUrlStr));
                        sb.append("\n\n" + getString(R.string.app_name));
                        // The message/rfc822 type narrows the chooser to mail apps, and the
                        // chooser is only started when at least one activity can handle the
                        // intent.
                        if (msg.arg1 == R.id.email_btn) {
                            Intent intent2 = new Intent(Intent.ACTION_SEND);
                            intent2.putExtra(Intent.EXTRA_EMAIL, new String[] { });
                            intent2.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.text_LocationC));
                            intent2.putExtra(Intent.EXTRA_TEXT, sb.toString());
                            intent2.setType("message/rfc822");
                            if (intent2.resolveActivity(getPackageManager()) != null) {
                                startActivity(Intent.createChooser(intent2, getResources().getString(R.string.text_email)));
                            }
                        } else if (msg.arg1 == R.id.sms_btn) {
                            // The SMS is sent with an empty recipient.
                            PhoneCallReceiver.sendSms(a, "", sb.toString(), true);
                        }
                        return false;
                    }
                });
                ((LinearLayout)findViewById(R.id.map_opts_ll)).setVisibility(View.GONE);
            }
        });
    }

    /**
     * Loads the state that depends on the intent and settings: it adds the tap/scroll overlay,
     * restores the tracking setting, reads the target, sets the edit state and draws the target.
     * onCreate runs it last, and the color dialog runs it after applyColorMode has cleared the
     * overlays.
     */
    private void refreshState() {
        if (markerMode == 1) {
            ResourceProxyImpl resProxy = new ResourceProxyImpl(getLayoutInflater().getContext().getApplicationContext());
            // Draws nothing and only watches gestures; returning false from both handlers lets the
            // map still pan and handle taps.
            Overlay eventsOverlay = new Overlay(resProxy) {

                @Override
                protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY, MapView mapView) {
                    super.onScroll(e1, e2, distanceX, distanceY, mapView);
                    // Any drag pauses recentering for 10 000 ms, so the user can look around while
                    // tracking.
                    followPauseUntil = System.currentTimeMillis() + (1000 * 10);
                    return false;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
                    super.onSingleTapConfirmed(e, mapView);
                    findViewById(R.id.brightness_dlg).setVisibility(View.GONE);
                    // The brightness panel closes on every tap, but taps move the target only
                    // while editing.
                    if (editingLocation == false) {
                        return false;
                    }
                    int x = (int)e.getX();
                    int y = (int)e.getY();
                    // Screen pixels are converted into map coordinates through the current
                    // projection.
                    GeoPoint loc = (GeoPoint)mapView.getProjection().fromPixels(x, y);

                    Location targetLocation = new Location("gps");
                    targetLocation.setLatitude(loc.getLatitude());
                    targetLocation.setLongitude(loc.getLongitude());
                    targetLat = loc.getLatitude();
                    targetLng = loc.getLongitude();

                    String gpsPref = loc.getLatitude() + "," + loc.getLongitude();
                    // The tapped point is also saved as the last known location, the same key
                    // refreshState uses as a fallback for lat/lng.
                    SettingsStore.setConfigValue(a, a.getString(R.string.appCfg_lastKnownLocation), gpsPref);
                    updateMarkers(targetLocation, 0, false);
                    return false;
                }
            };
            MapView map = (MapView)findViewById(R.id.map);
            map.getOverlays().add(eventsOverlay);
        }

        ((LinearLayout)findViewById(R.id.my_location_ll)).setVisibility(View.VISIBLE);
        String pref = null;

        // A missing setting keeps the current trackingEnabled value.
        pref = SettingsStore.getConfigValue(a, a.getString(R.string.appCfg_trackMyLocation));
        if (pref != null) {
            if (pref.equals("1") == true) {
                trackingEnabled = true;
            } else {
                trackingEnabled = false;
            }
        }
        // setTracking is called in both cases so the listener registration and the icon match the
        // restored state; screenshot mode always turns tracking on.
        if (trackingEnabled == true || screenshotMode == true) {
            ((ImageView)findViewById(R.id.my_location_iv)).setImageResource(R.drawable.my_loc_on);
            setTracking(true);
        } else {
            setTracking(false);
        }
        // lat, lng
        {
            // The target is reset on every call and reloaded from the intent, so a target placed
            // by tapping is replaced by the intent value when the color dialog triggers a refresh.
            targetLat = -1;
            targetLng = -1;
            if (a.getIntent() != null
                    && a.getIntent().hasExtra("lat")
                    && a.getIntent().hasExtra("lng")
            ) {
                targetLat = a.getIntent().getDoubleExtra("lat", -1);
                targetLng = a.getIntent().getDoubleExtra("lng", -1);
            }
            // In edit mode, opening without a target starts editing at once with the footer shown
            // and delete hidden. Opening with a target starts not editing and wires delete to the
            // okCallback confirmation.
            if (getIntent().hasExtra("ee") == true) {
                if (targetLat == -1 && targetLng == -1) {
                    editingLocation = true;
                    findViewById(R.id.edit_location_ll).setBackgroundResource(R.drawable.map_edit_btn_sel_g);
                    ((ImageView)findViewById(R.id.edit_location_iv)).setImageResource(R.drawable.ic_edit_color);
                    findViewById(R.id.fotter_btns_ll).setVisibility(View.VISIBLE);
                    findViewById(R.id.delete_btn).setVisibility(View.GONE);
                } else {
                    editingLocation = false;
                    findViewById(R.id.edit_location_ll).setBackgroundResource(R.drawable.map_edit_btn_sel_off);
                    ((ImageView)findViewById(R.id.edit_location_iv)).setImageResource(R.drawable.ic_edit_off);

                    findViewById(R.id.delete_btn).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                          // Both values are passed through to the confirmation dialog unchanged.
                          final boolean reload = false;
                          final String extraParam = "?";
                          ConfirmDeleteDialog.showConfirmDialog(v, extraParam, okCallback, reload);
                        }
                    });
                }
            }
            // Without a target, the position falls back to the stored "lat,lng" string.
            // "10.5,20.25" gives lat 10.5 and lng 20.25; a value that does not parse leaves the
            // earlier values.
            if (targetLat == -1 && targetLng == -1) {
                String ll = SettingsStore.getConfigValue(a, a.getString(R.string.appCfg_lastKnownLocation));
                if (ll != null && ll.contains(",") == true && ll.split(",").length == 2) {
                    try {
                        lat = Double.parseDouble(ll.split(",")[0]);
                        lng = Double.parseDouble(ll.split(",")[1]);
                    } catch(Exception ex) {}
                }
            }
        }

        // Screenshot mode overrides whatever position was loaded.
        if (screenshotMode == true) {
            lat = defaultPoint.getLatitude();
            lng = defaultPoint.getLongitude();
        }
        // The target is drawn now; position arrows appear when the first fix reaches the listener.
        if (targetLat != -1 || targetLng != -1) {
            Location targetLocation = new Location("gps");
            targetLocation.setLatitude(targetLat);
            targetLocation.setLongitude(targetLng);
            updateMarkers(targetLocation, 0, false);
        }
        // The screenshot view gets a fixed zoom and center, and the map is redrawn again after 500
        // ms.
        if (screenshotMode == true) {
            ((MapView)findViewById(R.id.map)).getController().setZoom(13);
            ((MapView)findViewById(R.id.map)).getController().setCenter(new GeoPoint(52.14703369140625, 13.652864456176758));
            mh.postDelayed(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.map).invalidate();
                }
            }, 500);
        }
    } // refreshState

    /**
     * Receives GPS fixes. The fields and the stored last-known location are updated on the calling
     * thread, and the marker redraw is posted to the main handler.
     */
    final LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(final Location location) {
            // Fixes that arrive while tracking is off are dropped, unless screenshot mode is on.
            if (!trackingEnabled && !screenshotMode) {
                return;
            }
            lat = location.getLatitude();
            lng = location.getLongitude();
            if (currentLocation == null) {
                currentLocation = new Location("gps");
            }
            // Copies the fix into the one Location kept for the lifetime of the activity; its
            // presence is what updateMarkers checks before drawing the arrow.
            currentLocation.set(location);
            SettingsStore.setConfigValue(a, a.getString(R.string.appCfg_lastKnownLocation), location.getLatitude() + "," + location.getLongitude());
            mh.post(new Runnable() {
                public void run() {
                    // In screenshot mode the fix is rewritten to defaultPoint with a fixed bearing
                    // and speed before it is checked and drawn.
                    if (screenshotMode == true) {
                        location.setLatitude(defaultPoint.getLatitude());
                        location.setLongitude(defaultPoint.getLongitude());
                        location.setBearing(348);
                        location.setSpeed(12);
                        lat = location.getLatitude();
                        lng = location.getLongitude();
                    }
                    if (location == null) { return; }
                    // Fixes at -1,-1 or 0,0 are not drawn; lat/lng and the stored location were
                    // already updated above.
                    if (location.getLatitude() == -1 && location.getLongitude() == -1) { return; }
                    if (location.getLatitude() == 0 && location.getLongitude() == 0) { return; }
                    float bearing = -1;
                    // currBearing changes only when the fix carries a bearing; otherwise the arrow
                    // keeps its last heading and bearing stays -1.
                    if (location != null && location.hasBearing() == true) {
                        bearing = location.getBearing();
                        currBearing = bearing;
                    }
                    updateMarkers(location, bearing, false);
                }
            });
        }
        public void onStatusChanged(String provider, int status, Bundle extras) {}
        public void onProviderEnabled(String provider) {}
        public void onProviderDisabled(String provider) {}
    };

    // --------------------------------------
    private void applyColorMode() {
        if (markerMode != 1) {
            return;
        }
        SharedPreferences prefs = a.getSharedPreferences(a.getPackageName(), MODE_PRIVATE);
        int colorMode = prefs.getInt(a.getString(R.string.appShPref_mapColorModeID), 1);
        boolean isBlackModeEnabled = false;
        // Modes 3 and 4 are the night styles; any other value leaves the icon unchanged and gets
        // the day background.
        switch (colorMode) {
            case 1: // day 1
                ((ImageView)findViewById(R.id.day_night_mode_btn)).setImageResource(R.drawable.ic_day_mode_1);
                break;
            case 2: // day 2
                ((ImageView)findViewById(R.id.day_night_mode_btn)).setImageResource(R.drawable.ic_day_mode_2);
                break;
            case 3: // night 1
                ((ImageView)findViewById(R.id.day_night_mode_btn)).setImageResource(R.drawable.ic_day_mode_night);
                isBlackModeEnabled = true;
                break;
            case 4: // night 2
                ((ImageView)findViewById(R.id.day_night_mode_btn)).setImageResource(R.drawable.ic_day_mode_night2);
                isBlackModeEnabled = true;
                break;
        }
        int color = 0;
        if (isBlackModeEnabled == true) {
            // Night uses white at alpha 0x32 (50 of 255) and day uses black at alpha 0x52 (82 of
            // 255), so the controls contrast with a dark or light map.
            color = 0x32FFFFFF;
            ((LinearLayout)findViewById(R.id.targetDistanceInfo_ll)).setBackgroundColor(color);
        } else {
            color = 0x52000000;
            ((LinearLayout)findViewById(R.id.targetDistanceInfo_ll)).setBackgroundColor(color);
        }
        ((LinearLayout)findViewById(R.id.my_location_ll)).setBackgroundColor(color);
        ((LinearLayout)findViewById(R.id.menu_btn_ll)).setBackgroundColor(color);
        ((ImageView)findViewById(R.id.zoom_minus_iv)).setBackgroundColor(color);
        ((ImageView)findViewById(R.id.zoom_plus_iv)).setBackgroundColor(color);

        MapView map = (MapView)findViewById(R.id.map);
        if (map == null) {
            return;
        }
        // The tile overlay, the marker overlay and the tap/scroll overlay all go; the static
        // tileOverlay field is not replaced here, because the local variable below shadows it.
        map.getOverlays().clear();

        ThemedTilesOverlay tileOverlay = new ThemedTilesOverlay(map.getTileProvider(), a);
        // zoomLimits must already be set, since it is read without a null check.
        tileOverlay.selectColorFilter(zoomLimits.getMinZoomLevel(), prefs.getInt(getString(R.string.appShPref_mapColorModeID), 1), ((MapView)findViewById(R.id.map)).getZoomLevel());
        map.getOverlays().add(tileOverlay);

        // The current position is passed only so updateMarkers treats the call as having a
        // location; forceRefresh keeps the map from moving.
        Location targetLocation = new Location("gps");
        targetLocation.setLatitude(lat);
        targetLocation.setLongitude(lng);
        updateMarkers(targetLocation, 0, true);
    }

    /**
     * Shows "Auto" with a check mark in automatic mode; otherwise it shows the 0–255 system
     * brightness as a percent with integer division, so 128 shows 50%. An unset value reads as 1
     * and shows 0%.
     */
    private void updateBrightnessLabel() {
        ContentResolver contentResolver = a.getContentResolver();
        int mode = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
            ((TextView)findViewById(R.id.br_auto_lbl)).setText("Auto");
            ((ImageView)findViewById(R.id.br_auto_cb)).setImageResource(R.drawable.ic_ok);
        } else {
            int brightness = Settings.System.getInt(a.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 1);
            int proc = (brightness * 100) / 255;
            ((TextView)findViewById(R.id.br_auto_lbl)).setText(proc + "%");
            ((ImageView)findViewById(R.id.br_auto_cb)).setImageResource(0);
        }
    }

    /**
     * Runs after the delete confirmation. Only the OK button acts: it writes -1/-1, the "no
     * location" pair, to the keys chosen by resultMode, then finishes with RESULT_OK.
     */
    Handler.Callback okCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.arg1 != R.id.ok_btn) {
                return false;
            }
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE);
            SharedPreferences.Editor ed = prefs.edit();
            if (resultMode == 0) {
                 ed.putFloat(getString(R.string.appShPref_retValGpsLat), -1);
                 ed.putFloat(getString(R.string.appShPref_retValGpsLng), -1);
            } else if (resultMode == 1) {
                 ed.putFloat(getString(R.string.appShPref_retValCuGpsLat), -1);
                 ed.putFloat(getString(R.string.appShPref_retValCuGpsLng), -1);
            }
            ed.commit();
            setResult(Activity.RESULT_OK);
            finish();
            return false;
        }
    };

    // --------------------------------------
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The theme is applied before setContentView so the inflated views use it, and every
     * findViewById below depends on that layout.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiHelper.applyThemeFromPrefs(a);
        setContentView(R.layout.map_itemloc_act_osm);
        findViewById(R.id.map_opts_ll).setVisibility(View.GONE);
        {
            if (getIntent() != null && getIntent().getIntExtra("scsh", 0) == 1) {
                screenshotMode = true;
            } else {
                screenshotMode = false;
            }
            // The coordinates are reset before setupMap and refreshState fill them in.
            lat = -1;
            lng = -1;
            targetLat = -1;
            targetLng = -1;

            setupMap(a);

            // -1 when the extra is absent, which makes the OK and delete handlers write no
            // coordinates.
            resultMode = getIntent().getIntExtra("l4", -1);

            // The header shows the "lt" extra after the location label when it is present and not
            // empty.
            if (getIntent().hasExtra("lt") && getIntent().getStringExtra("lt").isEmpty() == false) {
                ((TextView)findViewById(R.id.hdr_label)).setText(a.getString(R.string.text_LocationC) + "  " +getIntent().getStringExtra("lt"));
            }
            try {
                String v = SettingsStore.getConfigValue(a, getString(R.string.appCfg_distanceUnit));
                distanceUnit = Integer.parseInt(v);
            } catch(Exception ex) {
                distanceUnit = 0;
            }

            // Must come before either applyColorMode call, since that method reads zoomLimits.
            zoomLimits = new DefaultTileConfig();
            initialZoom = defaultZoom;

            SharedPreferences prefs = a.getSharedPreferences(a.getPackageName(), MODE_PRIVATE);
            int colorMode = prefs.getInt(getString(R.string.appShPref_mapColorModeID), 1);
            // Night modes are applied early here and again at the end of onCreate.
            if (colorMode == 3 || colorMode == 4) {
                applyColorMode();
            }
            mMyLocationDrawable = getResources().getDrawable(R.drawable.my_loc_on);
            // Needed by setTracking, which does nothing while this is null; refreshState, called
            // below, relies on it.
            locationManager = (LocationManager)a.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            findViewById(R.id.my_location_ll).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles tracking; setTracking persists the new state.
                    setTracking(trackingEnabled ? false : true);
                }
            });
            editingLocation = false;

            ((LinearLayout)findViewById(R.id.map_opts_ll)).setVisibility(View.GONE);
            // View mode hides the edit toggle and shows the options menu; edit mode ("ee") does
            // the reverse.
            if (getIntent().hasExtra("ee") == false) {
                findViewById(R.id.edit_location_ll).setVisibility(View.GONE);
                findViewById(R.id.menu_btn_ll).setVisibility(View.VISIBLE);
                findViewById(R.id.menu_btn_ll).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (findViewById(R.id.map_opts_ll).getVisibility() == View.VISIBLE) {
                            findViewById(R.id.map_opts_ll).setVisibility(View.GONE);
                        } else {
                            findViewById(R.id.map_opts_ll).setVisibility(View.VISIBLE);
                        }
                    }
                });

                bindButtons();
            } else {
                // Edit mode toggle: turning editing on also shows the footer; turning it off
                // leaves the footer as it is.
                findViewById(R.id.edit_location_ll).setBackgroundResource(R.drawable.map_edit_btn_sel_off);
                findViewById(R.id.edit_location_ll).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!editingLocation) {
                            editingLocation = true;
                            findViewById(R.id.edit_location_ll).setBackgroundResource(R.drawable.map_edit_btn_sel_g);
                            ((ImageView)findViewById(R.id.edit_location_iv)).setImageResource(R.drawable.ic_edit_color);
                            findViewById(R.id.fotter_btns_ll).setVisibility(View.VISIBLE);
                        } else {
                            editingLocation = false;
                            findViewById(R.id.edit_location_ll).setBackgroundResource(R.drawable.map_edit_btn_sel_off);
                            ((ImageView)findViewById(R.id.edit_location_iv)).setImageResource(R.drawable.ic_edit_off);
                        }
                    }
                });
                ((LinearLayout)findViewById(R.id.edit_location_ll)).setVisibility(View.VISIBLE);
                ((LinearLayout)findViewById(R.id.menu_btn_ll)).setVisibility(View.GONE);
            }

            ((ImageView)findViewById(R.id.zoom_minus_iv)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MapView map = (MapView)findViewById(R.id.map);
                    if (map == null) {
                        return;
                    }
                    if (zoomLimits == null) {
                        return;
                    }
                    if (map == null) {
                        return;
                    }
                    // Steps down one level only while above the configured minimum, so at the
                    // minimum the press only redraws.
                    if (map.getZoomLevel() > zoomLimits.getMinZoomLevel()) {
                        map.getController().setZoom(map.getZoomLevel() - 1);
                    }
                    map.invalidate();
                }
            });
            ((ImageView)findViewById(R.id.zoom_plus_iv)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MapView map = (MapView)findViewById(R.id.map);
                    if (map == null) {
                        return;
                    }
                    if (zoomLimits == null) {
                        return;
                    }
                    if (map == null) {
                        return;
                    }
                    // Steps up one level only while below the configured maximum.
                    if (map.getZoomLevel() < zoomLimits.getMaxZoomLevel()) {
                        map.getController().setZoom(map.getZoomLevel() + 1);
                    }
                    map.invalidate();
                }
            });

            // The OK/cancel footer exists only in edit mode.
            if (getIntent().hasExtra("ee") == false) {
                findViewById(R.id.fotter_btns_ll).setVisibility(View.GONE);
            } else {
                findViewById(R.id.fotter_btns_ll).setVisibility(View.VISIBLE);
                ((ImageButton)findViewById(R.id.ok_btn)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SharedPreferences prefs = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE);
                        SharedPreferences.Editor ed = prefs.edit();
                        if (resultMode == 0) {
                            // The target is narrowed to float, about seven significant digits, so
                            // 12.3456789 is stored as about 12.345679. If no target was ever
                            // placed, -1/-1 is written.
                            ed.putFloat(getString(R.string.appShPref_retValGpsLat), new Float(targetLat));
                            ed.putFloat(getString(R.string.appShPref_retValGpsLng), new Float(targetLng));
                        } else if (resultMode == 1) {
                            ed.putFloat(getString(R.string.appShPref_retValCuGpsLat), new Float(targetLat));
                            ed.putFloat(getString(R.string.appShPref_retValCuGpsLng), new Float(targetLng));
                        }
                        ed.commit();
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                });
                ((ImageButton)findViewById(R.id.cancel_btn)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel leaves the stored result keys untouched.
                        a.setResult(Activity.RESULT_CANCELED);
                        finish();
                    }
                });
            }

            // Switches the system brightness between manual and automatic once write permission
            // exists; without it, the permission screen opens and nothing changes.
            findViewById(R.id.br_auto_cb).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean done = requestWriteSettingsIfNeeded(getApplicationContext());
                    if (done) {
                        return;
                    }
                    if (Settings.System.getInt(a.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
                            == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
                        Settings.System.putInt(a.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                    } else {
                        Settings.System.putInt(a.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                    }
                    updateBrightnessLabel();
                }
            });
            findViewById(R.id.br_plus_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean done = requestWriteSettingsIfNeeded(getApplicationContext());
                    if (done) {
                        return;
                    }
                    // Steps of 5 up to 70, 15 from 71 to 150 and 25 above 150, then anything over
                    // 240 jumps to 255. For example 60 → 65, 100 → 115 and 230 → 255. The mode is
                    // forced to manual so the new level is used.
                    int brightness = Settings.System.getInt(a.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 1);
                    if (brightness <= 70) {
                        brightness += 5;
                    } else if (brightness > 150) {
                        brightness += 25;
                    } else {
                        brightness += 15;
                    }
                    if (brightness > 240) {
                        brightness = 255;
                    }
                    int mode = android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
                    Settings.System.putInt(a.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, (int)brightness);
                    Settings.System.putInt(a.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
                    updateBrightnessLabel();
                }
            });
            findViewById(R.id.br_minus_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean done = requestWriteSettingsIfNeeded(getApplicationContext());
                    if (done) {
                        return;
                    }
                    // Same tiers going down, with a floor of 2 only in the lowest tier: 5 → 2, 100
                    // → 85 and 200 → 175.
                    int brightness = Settings.System.getInt(a.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 1);
                    if (brightness <= 70) {
                        brightness -= 5;
                        if (brightness < 2) {
                            brightness = 2;
                        }
                    } else if (brightness > 150) {
                        brightness -= 25;
                    } else {
                        brightness -= 15;
                    }
                    int mode = android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
                    Settings.System.putInt(a.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, (int)brightness);
                    Settings.System.putInt(a.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
                    updateBrightnessLabel();
                }
            });

            // applyColorMode clears the overlays first; refreshState then adds the tap/scroll
            // overlay and the target, so swapping the two would lose tap handling.
            applyColorMode();
            refreshState();

        } // onCreate ends
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        findViewById(R.id.brightness_dlg).setVisibility(View.GONE);
        if (getIntent().hasExtra("ee") == true) {
            return false;
        }

        int vis = ((LinearLayout)findViewById(R.id.map_opts_ll)).getVisibility();
        LinearLayout optsLl = (LinearLayout)findViewById(R.id.map_opts_ll);
        if (vis == View.VISIBLE) {
            optsLl.setVisibility(View.GONE);
        } else {
            optsLl.setVisibility(View.VISIBLE);
        }
        return false;
    }

    /**
     * GPS updates stop with the activity, and the static overlay is cleared so it is not reused
     * with a different MapView.
     */
    protected void onDestroy() {
        if (locationManager != null) {
            if (locationListener != null) {
                locationManager.removeUpdates(locationListener);
            }
        }
        tileOverlay = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the options panel first, then the brightness panel, and only finishes the
        // activity when neither is open.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            int id = R.id.map_opts_ll;
            if (findViewById(R.id.map_opts_ll).getVisibility() != View.VISIBLE) {
                id = R.id.brightness_dlg;
                if (findViewById(R.id.brightness_dlg).getVisibility() != View.VISIBLE) {
                    finish();
                    return true;
                }
            }
            findViewById(id).setVisibility(View.GONE);
            return true;

        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Saves the map center under "lkmca"/"lkmco" as floats, and onStart uses it as the start view
     * when there is no target.
     */
    protected void onPause() {
        MapView map = (MapView)findViewById(R.id.map);
        if (map == null) {
            return;
        }
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putFloat("lkmca", new Float(map.getMapCenter().getLatitude()));
        ed.putFloat("lkmco", new Float(map.getMapCenter().getLongitude()));
        ed.commit();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Tracking is retried only when the helper returns 0.
        int r = PermissionHelper.onPermissionsResult(this, mh, requestCode, permissions, grantResults);
        if (r == 0) {
            setTracking(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Centers the map on the target when there is one; otherwise on the saved center, or on a
     * fixed point if nothing was saved.
     */
    @Override
    protected void onStart() {
        super.onStart();
        GeoPoint cLoc = null;
        if (targetLat == -1 && targetLng == -1) {
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE);
            // Both keys still at their -1 default means no center was ever saved; a center saved
            // at exactly -1,-1 is treated the same way.
            if (prefs.getFloat("lkmca", -1) == -1 && prefs.getFloat("lkmco", -1) == -1) {
                cLoc = new GeoPoint(52.114044, 13.487142);
            } else {
                cLoc = new GeoPoint(new Double(prefs.getFloat("lkmca", -1)), new Double(prefs.getFloat("lkmco", -1)));
            }
        } else {
            cLoc = new GeoPoint(targetLat, targetLng);
        }
        MapView map = (MapView)findViewById(R.id.map);
        if (map == null) {
            return;
        }
        // In screenshot mode the map is set to a fixed center 2200 ms later instead of animating
        // to cLoc.
        if (screenshotMode == false) {
            map.getController().animateTo(cLoc);
            map.invalidate();
        } else {
            mh.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MapView map = (MapView)findViewById(R.id.map);
                    if (map == null) {
                        return;
                    }
                    map.getController().setCenter(new GeoPoint(52.14703369140625, 13.652864456176758));
                    map.invalidate();
                }
            }, 2200);
        }
    }
}
