/*
 * Shows customer locations on an osmdroid map and, while GPS tracking is on, the user's heading
 * arrow plus an arrow and distance to the nearest stored user location. The location listener
 * scans the user records from UserRepository for the one nearest each fix, stores its row id and
 * coordinates in shared preferences, and posts a redraw; updateOverlays reads those preferences
 * back to draw the target arrow. refreshMap clears the overlays, re-adds a scroll/tap overlay, the
 * markers from MapMarkers.addReservationMarkers and the location arrows, then saves the map
 * centre, which onStart restores. The options panel changes zoom, marker scale, tile colour mode
 * and screen brightness, and can print the current view. The tracking choice and the last fix are
 * kept in the config store across launches.
 */
package gmin.app.reservations.tiles.free.map;

import android.app.Activity;
import android.app.Dialog;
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
import android.os.Build;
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
import gmin.app.reservations.servant.free.CreateUserActivity;
import gmin.app.reservations.servant.free.DateTimeFormats;
import gmin.app.reservations.servant.free.ReservationDb;
import gmin.app.reservations.servant.free.PermissionHelper;
import gmin.app.reservations.servant.free.PhoneCallReceiver;
import gmin.app.reservations.servant.free.R;
import gmin.app.reservations.servant.free.SettingsStore;
import gmin.app.reservations.servant.free.RowValues;
import gmin.app.reservations.servant.free.SearchReservationActivity;
import gmin.app.reservations.servant.free.StorageUtils;
import gmin.app.reservations.servant.free.UiHelper;
import gmin.app.reservations.servant.free.UserRepository;
import gmin.app.reservations.servant.free.WhatsAppHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.events.MapAdapter;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;

public class MapCustomersOSMAct extends Activity
{
    Activity activity=this;
    /**
     * Created while the activity is constructed, so its posts run on the UI thread; the location
     * listener, the refresh task and several click handlers post their map work through it.
     */
    Handler handler = new Handler();

    /**
     * Last GPS fix; -1,-1 means no fix yet, which onResume checks before replaying it and
     * updateOverlays uses as the origin for distance and bearing.
     */
    double userLat = -1;
    double userLng = -1;
    /**
     * Start point taken from the launching intent or the saved last fix in initMapState and read
     * by onStart; -1,-1 means none.
     */
    double targetLat = -1;
    double targetLng = -1;

    private MapView mapView;
    private final boolean initialized = false;
    TileSourceProvider tileConfig = null;

    static final private GeoPoint defaultCenter = new GeoPoint(53.12799835205078, 18.013999938964844);
    static final private GeoPoint fallbackCenter = new GeoPoint(52.517398834228516, 13.405400276184082);

    int defaultZoom = 11;
    
    /**
     * Set to defaultZoom in onCreate before the first setZoom.
     */
    int zoomLevel = 13;
    /**
     * True while GPS updates are requested; the listener drops fixes when it is false, and
     * setTrackingEnabled mirrors it into the config value that initMapState reads on the next
     * launch.
     */
    boolean tracking=false;

    /**
     * Heading of the last fix that carried one; the refresh task passes it to updateOverlays to
     * rotate the user's arrow.
     */
    float bearing=0;
    /**
     * Copy of the latest fix; null until the first fix arrives, and the user's arrow and the
     * target arrow are drawn only once it is set.
     */
    Location lastLocation=null;

    /**
     * Cycles through 1, 2 and 3 via the scale button; it scales the whole map view and chooses
     * which arrow size resources are used.
     */
    float markerScale=1.0f;

    /**
     * Epoch milliseconds until which the map does not follow the user's position; each scroll
     * pushes it 10 seconds ahead.
     */
    long recenterDeadline=0;


    ReservationDb customerDb;
    
    private int colorMode = 1;
    private Drawable myLocDrawable = null;
   
    /**
     * Unit code read from config in onCreate and passed to MapMarkers.formatDistance; stays 0 when
     * the value is missing or not a number, because the parse exception is swallowed.
     */
    int distanceUnit;

    private DefaultResourceProxyImpl resourceProxy;
    /**
     * Backing list for the arrow overlay; updateOverlays appends the user arrow and inserts the
     * target arrow at index 0.
     */
    private ArrayList<OverlayItem> overlayItems=new ArrayList<OverlayItem>();
    private ItemizedIconOverlay<OverlayItem> itemOverlay;
    /**
     * Handed to MapMarkers.addReservationMarkers on every refresh.
     */
    HashMap<Integer, Long> itemIdMap=new HashMap<Integer, Long>();
   
    LocationManager locationManager=null;
	final LocationListener locationListener = new LocationListener(){
		@Override
		public void onLocationChanged(final Location newLocation) {
            // Fixes that arrive after tracking was switched off, or that onResume replays while it
            // is off, are dropped here before any state changes.
            if(tracking==false) {
                return;
            }

            userLat=newLocation.getLatitude();
            userLng=newLocation.getLongitude();
            
            // Created once and then overwritten with set(), so lastLocation holds its own copy of
            // each fix rather than the provider's object.
            if(lastLocation==null) {
                lastLocation = new Location(LocationManager.GPS_PROVIDER);
            }
            
            lastLocation.set(newLocation);
            
            // Stored as "lat,lng" text; initMapState splits it on the comma to choose the start
            // point on the next launch.
            SettingsStore.setConfigValue(activity, activity.getString(R.string.appCfg_lastKnownLocation), newLocation.getLatitude() + "," + newLocation.getLongitude());

			// Linear scan over every stored user location for the one nearest this fix. Example:
			// records at 800 m and then 300 m; the first lowers minDist from Float.MAX_VALUE to
			// 800, the second to 300, so the second row's id and coordinates are kept. On a tie
			// the earlier record stays, because the test is strictly less-than.
			float minDist = Float.MAX_VALUE;
			float lat = -1;
			float lng = -1;
			long closestRowId = -1;
			Location searchLocation = new Location(LocationManager.GPS_PROVIDER);
			ArrayList<RowValues> allUserTabRecs = UserRepository.loadUserLocations(activity, customerDb);
			for (RowValues userRec : allUserTabRecs) {

			    ContentValues userRecVals = userRec.getValues();
			    searchLocation.setLatitude(userRecVals.getAsFloat(getString(R.string.tc_user_loc_lat)));
			    searchLocation.setLongitude(userRecVals.getAsFloat(getString(R.string.tc_user_loc_lng)));

				if (lastLocation.distanceTo(searchLocation) < minDist) {
                    minDist = lastLocation.distanceTo(searchLocation);
                    closestRowId = userRec.getRowId();
                    lat = userRecVals.getAsFloat(getString(R.string.tc_user_loc_lat));
                    lng = userRecVals.getAsFloat(getString(R.string.tc_user_loc_lng));
                }
            }
            // With no user records the loop never assigns, and row id -1 with coordinates -1,-1 is
            // what updateOverlays reads as no target.
            if (closestRowId == -1) {
                lat = -1;
                lng = -1;
            }

            // The nearest record reaches updateOverlays through shared preferences rather than
            // fields; commit writes before returning, so the redraw posted below reads the new
            // values.
            SharedPreferences pref = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), 0); // 0 - for private mode
            SharedPreferences.Editor editor = pref.edit();
            editor.putLong(getString(R.string.appShPref_map_closestItem_dbId), closestRowId);
            editor.putFloat(getString(R.string.appShPref_map_closestItem_lat), lat);
            editor.putFloat(getString(R.string.appShPref_map_closestItem_lng), lng);
            editor.commit();

            // Runs on the handler's thread. A (-1,-1) fix, the "no position" value, and a (0,0) fix
            // are skipped.
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    if(newLocation==null) {
                        return;
                    }

                    if(newLocation.getLatitude()==-1 && newLocation.getLongitude()==-1) {
                        return;
                    }

                    if(newLocation.getLatitude()==0 && newLocation.getLongitude()==0) {
                        return;
                    }

                    // A fix without a bearing keeps the previous heading instead of resetting the
                    // arrow to 0.
                    if(newLocation.hasBearing()) {
                        bearing=newLocation.getBearing();
                    }

                    // Full rebuild, passing recenter=false through to
                    // MapMarkers.addReservationMarkers.
                    refreshMap(false);
                }//run
            });

	    }
		
		@Override
		public void onProviderDisabled(String arg0) {}
		@Override
		public void onProviderEnabled(String arg0) {}
		@Override
		public void onStatusChanged(String arg0, int arg1, Bundle arg2) {}
	};


    /**
     * Wires the options panel: the colour mode dialog, the panel toggle, three fixed zoom presets
     * and the marker scale cycle. Called from onCreate after the layout is set.
     */
    private void setupClickListeners() {
        findViewById(R.id.day_night_mode_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                findViewById(R.id.map_opts_ll).setVisibility(LinearLayout.GONE);

                // The panel is hidden first and the dialog opens 200 ms later on the handler.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run()
                    {
                        MapColorDialog.showColorDialog(activity, new android.os.Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                Context context = activity;
                                SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), 0); // 0 - for private mode
                                SharedPreferences.Editor editor = pref.edit();

                                // msg.arg1 carries the id of the pressed dialog button; the four
                                // day/night buttons map to stored mode ids 1 to 4.
                                switch (msg.arg1) {
                                case R.id.d1_btn:
                                    editor.putInt(getString(R.string.appShPref_mapColorModeID), 1);
                                    break;
                                case R.id.d2_btn:
                                    editor.putInt(getString(R.string.appShPref_mapColorModeID), 2);
                                    break;
                                case R.id.n1_btn:
                                    editor.putInt(getString(R.string.appShPref_mapColorModeID), 3);
                                    break;
                                case R.id.n2_btn:
                                    editor.putInt(getString(R.string.appShPref_mapColorModeID), 4);
                                    break;
                                // Brightness button: when requestWriteSettings has just opened the
                                // system permission screen nothing else happens, otherwise the
                                // brightness panel is refreshed and shown. Returning here skips
                                // the commit and redraw below.
                                case R.id.set_bright_btn:
                                    if (true == requestWriteSettings(getApplicationContext())) {
                                    } else {
                                        updateBrightnessControls();
                                        findViewById(R.id.brightness_dlg).setVisibility(View.VISIBLE);
                                    }
                                    return true;
                                }
                                // For an unlisted button id the editor holds no changes, yet the
                                // colour mode is still reapplied and the map redrawn.
                                editor.commit();
                                applyMapColorMode();
                                refreshMap(false);
                                return false;
                            }
                        });
                    }//run
                }, 200);
            }
        });

        findViewById(R.id.menu_btn_ll).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                findViewById(R.id.brightness_dlg).setVisibility(View.GONE);
                findViewById(R.id.listview_footerA).setVisibility(View.GONE);

                // Same toggle as onCreateOptionsMenu, after closing the brightness panel and the
                // footer.
                if (((LinearLayout) findViewById(R.id.map_opts_ll)).getVisibility() == View.VISIBLE) {
                    ((LinearLayout) findViewById(R.id.map_opts_ll)).setVisibility(LinearLayout.GONE);
                } else {
                    ((LinearLayout) findViewById(R.id.map_opts_ll)).setVisibility(LinearLayout.VISIBLE);
                }
            }
        });

        findViewById(R.id.zoom_l_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // Fixed low, medium and high presets of 13, 15 and 18; each preset also closes the
                // panel.
                mapView.getController().setZoom(13);
                findViewById(R.id.map_opts_ll).setVisibility(LinearLayout.GONE);
            }
        });
        findViewById(R.id.zoom_m_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                mapView.getController().setZoom(15);
                findViewById(R.id.map_opts_ll).setVisibility(LinearLayout.GONE);
            }
        });
        findViewById(R.id.zoom_h_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                mapView.getController().setZoom(18);
                findViewById(R.id.map_opts_ll).setVisibility(LinearLayout.GONE);
            }
        });

        findViewById(R.id.map_x2_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                findViewById(R.id.map_opts_ll).setVisibility(LinearLayout.GONE);

                // x/2/3:
                if (markerScale == 1) {
                    markerScale = 2;
                } else if (markerScale == 2) {
                    markerScale = 3;
                } else {
                    markerScale = 1;
                }

                // Scale 1 becomes 2, 2 becomes 3 and any other value returns to 1. The whole map
                // view is scaled, so tiles, markers and arrows grow together.
                mapView.setScaleX(markerScale);
                mapView.setScaleY(markerScale);

                // The redraw picks the arrow sizes that match the new scale.
                if (colorMode == 1) {
                    refreshMap(false);
                }
            }
        });
    }

    /**
     * Rebuilds the item overlay from the current state. When tracking and in colorMode 1, it adds
     * the user's heading arrow. If a nearest customer is known, it also adds an arrow pointing at
     * that customer, placed ahead of the user's arrow in the list. Both markers sit at the user's
     * position passed as currLoc. A new overlay is created only when currLoc is not null.
     */
    private void updateOverlays(Location currLoc, float bearing)
	{
        // za kazdym razem trzeba wszystko od nowa usuwac i dodawac wg aktulanego stanu
        Location targetLoc = new Location(LocationManager.GPS_PROVIDER);
        // The previous overlay is emptied and detached first so each call starts from nothing;
        // when currLoc is null no new overlay is built and this same emptied object is re-added
        // below.
        if(itemOverlay!=null) {
            itemOverlay.removeAllItems();
        }
        
        if(itemOverlay!=null) {
            mapView.getOverlays().remove(itemOverlay);
        }
        
        GeoPoint currLocGp=null;

        // MOJA LOKALIZACJA (CURR LOC)
        if(currLoc != null && tracking==true) {
            // oczywiscie nie musze nic robic jesli "tracking" nie jest true!
            
            currLocGp = new GeoPoint(currLoc.getLatitude(), currLoc.getLongitude());
            
            // Follows the user only when no scroll happened recently. Example: a scroll sets the
            // deadline to now plus 10000 ms; fixes inside that window move the arrow but leave the
            // view where the user dragged it.
            if(System.currentTimeMillis() > recenterDeadline) {
                mapView.getController().animateTo(currLocGp);
            }

            OverlayItem overlayItem = new OverlayItem("a", "n", currLocGp);
            // The arrow is rotated by the bearing argument, and is drawn only once lastLocation
            // is known.
            if(colorMode==1 && lastLocation!=null)
            {
                overlayItem.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);

                RotatedImageView riv = new RotatedImageView(activity, bearing);

                int x, y;
                // Marker size follows markerScale: 1 picks the base dimension, 2 the _m one, and
                // any other value the _l one.
                x=y=(markerScale==1 ? activity.getResources().getDimensionPixelSize(R.dimen.currLocMarker_size) :
                        (markerScale==2) ? activity.getResources().getDimensionPixelSize(R.dimen.currLocMarker_size_m) :
                                activity.getResources().getDimensionPixelSize(R.dimen.currLocMarker_size_l));

                riv.setImageBitmap(Bitmap.createScaledBitmap (
                        UiHelper.getBitmapFromDrawable(activity,R.drawable.map_ic_nav_arrow_r),
                        x,y,true));

                overlayItem.setMarker(riv.getDrawable());
                overlayItem.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                overlayItems.add(overlayItem);
            }
        }

        // closest customer stored by the location listener
        SharedPreferences pref = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), 0); // 0 - for private mode
        // Values written by the location listener; the -1 defaults mean no nearest record is known
        // yet.
        long closetsUserRow = pref.getLong(getString(R.string.appShPref_map_closestItem_dbId),-1);
        targetLoc.setLatitude(pref.getFloat(getString(R.string.appShPref_map_closestItem_lat), -1));
        targetLoc.setLongitude(pref.getFloat(getString(R.string.appShPref_map_closestItem_lng), -1));

        // The target arrow needs a tracked position, a first fix, and a stored target that is not
        // exactly -1,-1, so a record lying at that point counts as no target.
        if(currLoc != null && tracking==true && lastLocation!=null && (targetLoc.getLatitude()!=-1 || targetLoc.getLongitude()!=-1)) {
            findViewById(R.id.targetDistanceInfo_ll).setVisibility(LinearLayout.VISIBLE);

            // BearTo [D I S T A N C E]
            Location currentLoc = new Location(LocationManager.GPS_PROVIDER);
            // Distance and bearing are measured from the last GPS fix in userLat/userLng, not from
            // currLoc, which initMapState may set to the saved start point.
            currentLoc.setLatitude(userLat);
            currentLoc.setLongitude(userLng);
            float d = MapMarkers.distanceMeters(activity, currentLoc,targetLoc);
            String t[] = MapMarkers.formatDistance(d,distanceUnit);
            // Only a two-element result, value then unit, updates the labels; otherwise they keep
            // their previous text.
            if(t!=null && t.length==2) {

                ((TextView)findViewById(R.id.targetDistance_tv)).setText(t[0]);
                ((TextView)findViewById(R.id.distanceUnit_tv)).setText(t[1]);
            }

            OverlayItem overlayItem = new OverlayItem("t", "n", currLocGp); 
            if(colorMode==1)
            {
                overlayItem.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
            }

            // Rotated by the bearing from the user to the nearest record, so the arrow stands on
            // the user's position and points at the target.
            RotatedImageView riv = new RotatedImageView(activity, currentLoc.bearingTo(targetLoc));

            int x, y;
            x = y = (markerScale == 1 ? activity.getResources().getDimensionPixelSize(R.dimen.cLoc2TargetMarker_size) :
                    (markerScale == 2) ? activity.getResources().getDimensionPixelSize(R.dimen.cLoc2TargetMarker_size_m) :
                            activity.getResources().getDimensionPixelSize(R.dimen.cLoc2TargetMarker_size_l));

            riv.setImageBitmap(Bitmap.createScaledBitmap (
                    UiHelper.getBitmapFromDrawable(activity,R.drawable.map_ic_nav_arrow_target),
                    x,y,true));
            overlayItem.setMarker(riv.getDrawable());

            overlayItems.add(0, overlayItem);

        } else {
            // sa warunki konieczne do tego aby go usunac
            findViewById(R.id.targetDistanceInfo_ll).setVisibility(LinearLayout.GONE);
        }

        // Create the ItemizedOverlay with the current items
        if(currLoc != null) {
            // Built only when a position is given; taps and long presses on the arrows are
            // reported as handled and trigger nothing else.
            itemOverlay = new ItemizedIconOverlay<OverlayItem>(overlayItems,
                new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
                    @Override
                    public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
                        return handleTap(index, item);
                    }

                    @Override
                    public boolean onItemLongPress(final int index, final OverlayItem item) {
                        return handleLongTap(index, item);
                    }

                    public boolean handleTap(int idx, OverlayItem item)
                    {
                        return true;
                    }

                    public boolean handleLongTap(int idx, OverlayItem item)
                    {
                        return true;
                    }
                }, resourceProxy);
        }

        // Add the ItemizedOverlay we created
        if(itemOverlay!=null) {
            mapView.getOverlays().add(itemOverlay);
        }

        // invalidate is posted so it runs on the UI thread whichever path reached updateOverlays.
        handler.post(new Runnable() {
            @Override
            public void run()
            {
                mapView.invalidate();
            }//run
        });


    }//updateOverlays()


    /**
     * Returns true only on API 23 and later when the app may not yet write system settings, after
     * opening that permission screen for this package; callers then stop. Below API 23, or once
     * permission is granted, it returns false and callers change brightness directly.
     */
    private boolean requestWriteSettings(Context context) {
        if (Build.VERSION.SDK_INT >= 23) {
            if (Settings.System.canWrite(getApplicationContext())) {
                // already granted
            } else {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);

                return true;
            }
        }
        return false;
    }//requestWriteSettings()



    /**
     * Runs at the end of onCreate, after mapView, resourceProxy and locationManager exist. It adds
     * the scroll/tap overlay, restores tracking from config, and picks a start point, drawing
     * arrows there when one is found.
     */
    private void initMapState()
	{
        if(colorMode==1) {
            Overlay tapsOvr = new Overlay(resourceProxy) {
                @Override
                protected void draw(Canvas arg0, MapView arg1, boolean arg2) {
                }//draw
                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY, MapView mV) {
                    super.onScroll(e1, e2, distanceX, distanceY, mV);
                    // Any drag pauses auto-follow for 10 seconds; updateOverlays compares this
                    // deadline with the current time.
                    recenterDeadline=System.currentTimeMillis()+10*1000;
                    return false;
                }
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
                    super.onSingleTapConfirmed(e, mapView);
                    // A tap on the map closes the brightness panel; returning false leaves the tap
                    // unconsumed.
                    findViewById(R.id.brightness_dlg).setVisibility(View.GONE);
                    return false;
                }
            };

            mapView.getOverlays().add(tapsOvr);
        }//if(colorMode==1)

        findViewById(R.id.my_location_ll).setVisibility(LinearLayout.VISIBLE);

        // MY LOCATION TRACKING ENABLED?:
        if(SettingsStore.getConfigValue(activity, activity.getString(R.string.appCfg_trackMyLocation))!=null && SettingsStore.getConfigValue(activity, activity.getString(R.string.appCfg_trackMyLocation)).equals("1")) {
            // Config value "1" means tracking was left on; null or any other value means off.
            tracking=true;
        } else {
            tracking=false;
        }

        // setTrackingEnabled rewrites the flag, the icon and the config value itself, so enabling
        // here requests GPS updates again after a restart.
        if(tracking==true) {
            setTrackingEnabled(true);
        } else {
            setTrackingEnabled(false);
        }

        // TARGET LOCATION (IF ENABLED):
        targetLat = -1;
        targetLng = -1;
        // Coordinates passed by the caller as "lat" and "lng" double extras take priority; both
        // extras must be present.
        if(null != activity.getIntent() && activity.getIntent().hasExtra("lat") && activity.getIntent().hasExtra("lng")) {
            targetLat = activity.getIntent().getDoubleExtra("lat",-1);
            targetLng = activity.getIntent().getDoubleExtra("lng",-1);
         }

        // Otherwise fall back to the last fix saved by the location listener. Example: "53.1,18.0"
        // splits into two parts and parses; text without a comma, with more than one comma, or
        // with a bad number leaves -1,-1.
        if(targetLat==-1 && targetLng==-1) {
            String val = SettingsStore.getConfigValue(activity, activity.getString(R.string.appCfg_lastKnownLocation));
            if(val!=null && val.contains(",")==true) {
                String latlng[]=val.split(",");
                if(latlng.length==2) {
                    try
                    {
                        targetLat=Double.parseDouble(latlng[0]);
                        targetLng=Double.parseDouble(latlng[1]);
                    } catch (Exception ex) {
                        targetLat=-1;
                        targetLng=-1;
                    }
                }
            }
        }


        // The start point goes in as currLoc with bearing 0, so while tracking is on the arrows
        // are first drawn there until a real fix arrives.
        if(targetLat!=-1 || targetLng!=-1) {
            Location target = new Location(LocationManager.GPS_PROVIDER);
            target.setLatitude(targetLat);
            target.setLongitude(targetLng);
            updateOverlays(target, 0);   
        }        
	}//initMapState()


    /**
     * Switches GPS updates on or off, saves the choice in config, updates the icon and redraws the
     * arrows. Does nothing before onCreate has set locationManager.
     */
    private void setTrackingEnabled(boolean enabled)
    {
        if(locationManager == null) {
            return;
        }

        if(enabled==true) {

            // A true result stops here; onRequestPermissionsResult calls back in with true when
            // the helper reports 0.
            if (true == PermissionHelper.requestPermissions(this, handler, 2)) {
                return;
            }

            // warunek konieczny:
            // jesli jest "gps off" to dac "use gps"
            LocationManager systemLocationManager = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            try {
                boolean isGps = systemLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (isGps) {
                } else {
                    // With GPS off, the location settings screen opens 800 ms later; updates are
                    // still requested below.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run()
                        {
                            Intent intent2 = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(intent2);
                        }
                    }, 800);
                }
            } catch (Exception e) {
            }

            // At most one update every 4 ms and every 5 m of movement. Config, flag and icon
            // change only when the request is accepted; a SecurityException leaves them as they
            // were.
            try {
                // start GPS updates
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 4, 5, locationListener);
                SettingsStore.setConfigValue(activity, activity.getString(R.string.appCfg_trackMyLocation), "1");
                tracking=true;

                ((ImageView) findViewById(R.id.my_location_iv)).setImageResource(R.drawable.my_loc_on);
            } catch (SecurityException e) {
            }
        } else {
            // Disabling removes the listener and stores "0", so the next launch starts without
            // tracking.
            locationManager.removeUpdates(locationListener);
            SettingsStore.setConfigValue(activity, activity.getString(R.string.appCfg_trackMyLocation), "0");
            tracking=false;

            ((ImageView) findViewById(R.id.my_location_iv)).setImageResource(R.drawable.my_loc_off);
        }

        // With a null position no new arrow overlay is built and the distance panel hides; the
        // next refreshMap redraws from lastLocation.
        updateOverlays(null,0);
    }


    /**
     * Skips unless colorMode is 1. Reads the stored mode id, sets the matching icon, picks light
     * or dark backgrounds for the on-map buttons and adds a new ThemedTilesOverlay for that mode
     * at the current zoom.
     */
    private void applyMapColorMode()
    {
        if(colorMode!=1) {
            return;
        }
        
        Context context = activity;
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), 0); // 0 - for private mode
        int colorModeId = pref.getInt(getString(R.string.appShPref_mapColorModeID),1);
        boolean darkTheme = false; // for elements over bg-color (map_opts, my_loc, center, zoom)

        // Modes 3 and 4 are the night variants and give the buttons translucent white (0x32FFFFFF,
        // alpha 50 of 255); any other id uses translucent black (0x52000000, alpha 82), and an
        // unknown id keeps the current icon.
        switch (colorModeId) {
        case 1:
            ((ImageView) findViewById(R.id.day_night_mode_btn)).setImageResource(R.drawable.ic_day_mode_1);
            break;
        case 2:
            ((ImageView) findViewById(R.id.day_night_mode_btn)).setImageResource(R.drawable.ic_day_mode_2);
            break;
        case 3:
            ((ImageView) findViewById(R.id.day_night_mode_btn)).setImageResource(R.drawable.ic_day_mode_night);

            darkTheme = true;
            break;
        case 4:
            ((ImageView) findViewById(R.id.day_night_mode_btn)).setImageResource(R.drawable.ic_day_mode_night2);

            darkTheme = true;
            break;
        }

        // for elements over bg-color (map_opts, my_loc, center, zoom)
        if (darkTheme == true) {
            ((LinearLayout) findViewById(R.id.my_location_ll)).setBackgroundColor(0x32FFFFFF);
            ((LinearLayout) findViewById(R.id.menu_btn_ll)).setBackgroundColor(0x32FFFFFF);
            ((ImageView) findViewById(R.id.zoom_minus_iv)).setBackgroundColor(0x32FFFFFF);
            ((ImageView) findViewById(R.id.zoom_plus_iv)).setBackgroundColor(0x32FFFFFF);
        } else {
            ((LinearLayout) findViewById(R.id.my_location_ll)).setBackgroundColor(0x52000000);
            ((LinearLayout) findViewById(R.id.menu_btn_ll)).setBackgroundColor(0x52000000);
            ((ImageView) findViewById(R.id.zoom_minus_iv)).setBackgroundColor(0x52000000);
            ((ImageView) findViewById(R.id.zoom_plus_iv)).setBackgroundColor(0x52000000);
        }
        // The filter also gets the zoom level; the onZoom listener in onCreate reapplies it to
        // every ThemedTilesOverlay when the zoom changes.
        ThemedTilesOverlay ttp = new ThemedTilesOverlay(mapView.getTileProvider(), activity);
        ttp.selectColorFilter(1, pref.getInt(getString(R.string.appShPref_mapColorModeID), 1), mapView.getZoomLevel());
        mapView.getOverlays().add(ttp);
        mapView.invalidate();
    }

    /**
     * Prepares the view for printing: true hides the zoom, location and menu controls, sets a
     * plain background and switches themed tiles to mode id 5; false restores them with the stored
     * mode. onResume calls it with false, so the controls return whenever the activity resumes.
     */
    private void setCaptureMode(boolean mode)
    {
        if (mode == true) {
            findViewById(R.id.act_rl).setBackgroundResource(R.drawable.bg_act_th_lightblue);
            findViewById(R.id.zoom_btns_ll).setVisibility(LinearLayout.GONE);
            findViewById(R.id.my_location_ll).setVisibility(LinearLayout.GONE);
            findViewById(R.id.menu_btn_ll).setVisibility(LinearLayout.GONE);

            applyColorModeToOverlays(true);
        } else {
            findViewById(R.id.act_rl).setBackgroundResource(UiHelper.getResourceIdFromAttr(activity,R.attr.actBackground));
            findViewById(R.id.zoom_btns_ll).setVisibility(LinearLayout.VISIBLE);
            findViewById(R.id.my_location_ll).setVisibility(LinearLayout.VISIBLE);
            findViewById(R.id.menu_btn_ll).setVisibility(LinearLayout.VISIBLE);

            applyColorModeToOverlays(false);
        }
    }

    /**
     * Shows "Auto" with a tick in automatic mode; otherwise shows the manual brightness as a
     * percentage of 255 using integer division. Example: 128 gives 12800 / 255 = 50%.
     */
    private void updateBrightnessControls() {
        int mode = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
            ((TextView) findViewById(R.id.br_auto_lbl)).setText("Auto");
            ((ImageView) findViewById(R.id.br_auto_cb)).setImageResource(R.drawable.ic_ok);
        } else {
            int brighness = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 1);
            ((TextView) findViewById(R.id.br_auto_lbl)).setText((brighness * 100 / 255) + "%");
            ((ImageView) findViewById(R.id.br_auto_cb)).setImageResource(0);
        }
    }

    /**
     * Only ThemedTilesOverlay instances change; setDefault forces mode id 5 instead of the stored
     * mode.
     */
    private void applyColorModeToOverlays(boolean setDefault)
    {
        for (Overlay overlay : mapView.getOverlays()) {
            if (overlay instanceof ThemedTilesOverlay) {

                Context context = activity;
                SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), 0); // 0 - for private mode
                int colorModeID = pref.getInt(getString(R.string.appShPref_mapColorModeID), 1);

                if (setDefault == true) {
                    colorModeID = 5;
                }

                ((ThemedTilesOverlay) overlay).selectColorFilter(1, colorModeID, mapView.getZoomLevel());
            }
        }
    }


    /**
     * Row id of the customer whose dialog is open; handleDialogAction reads it, so
     * showCustomerDialog must set it before any dialog button is handled.
     */
    long cid=-1;
    /**
     * Builds the per-customer action dialog. Every button goes through handleDialogAction except
     * the location button, which opens MapItemLocationAct. Buttons are hidden when the settings,
     * the device or the stored contact data rule them out.
     */
    public void showCustomerDialog(long  cid, View v)
    {
        this.cid = cid;
        final StyledDialog dialog = new StyledDialog(MapCustomersOSMAct.this, R.style.custom_dialog_style);
        dialog.setContentView(R.layout.cu_list_item_dialog);
        dialog.setTitle(UserRepository.getDisplayName(activity,customerDb,cid,2));
        DateTimeFormats.applyTitleStyle(dialog);
        dialog.setCancelable(true);

        dialog.findViewById(R.id.edit_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleDialogAction(dialog, v);
            }
        });

        dialog.findViewById(R.id.search_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleDialogAction(dialog, v);
            }
        });

        dialog.findViewById(R.id.search_btn_ll).setVisibility(LinearLayout.VISIBLE);

        // Call and SMS need the "Y" GSM setting and a voice- or SMS-capable device; they are
        // hidden again below when the customer has no telephone.
        boolean useGsm = SettingsStore.getConfigValue(activity, activity.getString(R.string.app_cfg_param_useGsm)).trim().equals("Y");
        if(!useGsm || !PhoneCallReceiver.isVoiceCapable(activity)) {
            dialog.findViewById(R.id.call_btn_ll).setVisibility(LinearLayout.GONE);
        }
        if(!useGsm || !PhoneCallReceiver.isSmsCapable(activity)) {
            dialog.findViewById(R.id.sms_btn_ll).setVisibility(LinearLayout.GONE);
        }

        // bit 1: telephone, bit 2: e-mail address
        int cntct = UserRepository.getContactMask(cid,activity,customerDb);
        // Example: mask 3 offers email, SMS, call and WhatsApp, subject to the GSM setting, the
        // device checks and WhatsApp being installed; mask 2 offers only email; mask 0 hides all
        // of them.
        if((cntct&2)!=0) {
            Button b;
            b = (Button) dialog.findViewById(R.id.email_btn);
            b.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    handleDialogAction(dialog, v);
                }
            });
        } else {
            dialog.findViewById(R.id.email_btn_ll).setVisibility(LinearLayout.GONE);
        }

        if(!SettingsStore.getConfigValue(activity, getResources().getString(R.string.app_cfg_param_useGsm)).trim().equals("Y") || (cntct&1)==0) {
            dialog.findViewById(R.id.sms_btn_ll).setVisibility(LinearLayout.GONE);
            dialog.findViewById(R.id.call_btn_ll).setVisibility(LinearLayout.GONE);

        } else {
            Button b;
            b = (Button) dialog.findViewById(R.id.sms_btn);
            b.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    handleDialogAction(dialog, v);
                }
            });

            b = (Button) dialog.findViewById(R.id.call_btn);
            b.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    handleDialogAction(dialog, v);
                }
            });
        }

        if (WhatsAppHelper.isWhatsAppInstalled(activity) && (cntct & 1) != 0) {
            dialog.findViewById(R.id.whatsapp_ll).setVisibility(LinearLayout.VISIBLE);
            dialog.findViewById(R.id.whatsapp_btn).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    handleDialogAction(dialog, v);
                }
            });
        } else {
            dialog.findViewById(R.id.whatsapp_ll).setVisibility(LinearLayout.GONE);
        }

        final Button b;
        b = (Button) dialog.findViewById(R.id.gpsloc_btn);
        final ContentValues cv=UserRepository.loadUserLatLng(cid,activity, customerDb);
        // -1,-1 from loadUserLatLng means the customer has no stored position, so the location
        // button is hidden.
        if(cv.getAsDouble("lat")==-1 && cv.getAsDouble("lng")==-1) {
            dialog.findViewById(R.id.gpsloc_btn_ll).setVisibility(LinearLayout.GONE);
        } else {
            b.setVisibility(LinearLayout.VISIBLE);

            b.setTextColor(UiHelper.getColorFromAttr(activity, R.attr.textWhiteColor));
            b.setEnabled(true);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    dialog.dismiss();

                    if(cv.getAsDouble("lat")==-1 && cv.getAsDouble("lng")==-1) {
                        return;
                    }

                    ((RelativeLayout)findViewById(R.id.running_circle_progress_rl)).setVisibility(LinearLayout.VISIBLE);

                    Intent i = new Intent(getApplicationContext(), MapItemLocationAct.class);
                    i.putExtra("lat", cv.getAsDouble("lat"));
                    i.putExtra("lng", cv.getAsDouble("lng"));
                    // The spinner shown above stays until onActivityResult hides it; that method
                    // also refreshes the map with recentering for any result.
                    startActivityForResult(i, 31425);
                }
            });
            dialog.findViewById(R.id.gpsloc_btn_ll).setVisibility(LinearLayout.VISIBLE);
        }

        ImageButton ib;
        ib = (ImageButton) dialog.findViewById(R.id.cancel_btn);
        ib.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleDialogAction(dialog, v);
            }
        });
        dialog.show();
    }//showCustomerDialog()


    /**
     * Does nothing until onCreate has found the map view. buildOverlays is called directly, so the
     * rebuild runs as a runnable posted to handler.
     */
    public void refreshMap(boolean recenter)
    {
        if(mapView==null) {
            return;
        }
        
        new MapRefreshTask(activity, recenter).buildOverlays();
    }
    
    /**
     * Holds the map rebuild; recenter is passed through to MapMarkers.addReservationMarkers.
     */
    class MapRefreshTask extends AsyncTask
    {
        String title="",subtitle="";
        boolean recenter=true;
        Activity activity;

        public MapRefreshTask(Activity a, boolean recenter)
        {
            this.activity=a;
            this.recenter=recenter;
        }
        
        /**
         * Posts one runnable that rebuilds the overlay list from scratch. Returns 1 in every case,
         * including a null activity.
         */
        protected Integer buildOverlays(Void... v)
        {
            if(activity==null) {
                return 1;
            }
         	       	
            try {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
	            	// CLEAR ALL
                    Overlay tapsOvr = new Overlay(resourceProxy) {
                        @Override
                        protected void draw(Canvas arg0, MapView arg1, boolean arg2) {
                        }//draw
                        @Override
                        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY, MapView mV) {
                            super.onScroll(e1, e2, distanceX, distanceY, mV);
                            recenterDeadline=System.currentTimeMillis()+10*1000;
                            return false;
                        }

                        @Override
                        public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
                            super.onSingleTapConfirmed(e, mapView);
                            MapCustomersOSMAct.this.activity.findViewById(R.id.brightness_dlg).setVisibility(View.GONE);
                            return false;
                        }
                    };

                    // Clearing drops the previous arrow overlay and markers along with every other
                    // overlay; the new scroll/tap overlay goes first in the list.
                    mapView.getOverlays().clear();
	                mapView.getOverlays().add(tapsOvr);

                    // customers
                    MapMarkers.addReservationMarkers(activity,customerDb,handler,mapView,resourceProxy,
                            itemIdMap, markerScale, recenter);

                    // Arrows are redrawn from the last fix and heading, so while tracking is off
                    // none appear.
                    updateOverlays(lastLocation,bearing);
                    
                    SharedPreferences pref = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), 0); // 0 - for private mode
                    SharedPreferences.Editor editor = pref.edit();
                    // The centre is saved under "lkmca" and "lkmco"; onStart reads these keys to
                    // restore the view.
                    editor.putFloat("lkmca", new Float(mapView.getMapCenter().getLatitude()));
                    editor.putFloat("lkmco", new Float(mapView.getMapCenter().getLongitude()));
                    editor.commit();
                                        
                }//run
			});

            } catch (Exception e) {}

            return 1;
        }
        
        /**
         * Hides the progress spinner through a post to the handler.
         */
        protected void hideProgress(Integer i)
        {
            if(activity==null) {
                return;
            }
            
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    ((RelativeLayout)activity.findViewById(R.id.running_circle_progress_rl)).setVisibility(LinearLayout.GONE);
                }//run
            });
        }//hideProgress()

        
        @Override
        protected Object doInBackground(Object[] arg0) {
            // AsyncTask hands over a raw Object[], which is cast to Void[] for buildOverlays.
            return buildOverlays((Void[]) arg0);
        }//doInBackground()
        @Override
        protected void onPostExecute(Object i) {
            hideProgress((Integer) i);
        }//onPostExecute()
        @Override
        protected void onPreExecute() {
            if(activity==null) {
                return;
            }

            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    ((RelativeLayout)activity.findViewById(R.id.running_circle_progress_rl)).setVisibility(LinearLayout.VISIBLE);
                }//run
            });
        }//onPreExecute()
    }//class MapRefreshTask


    /**
     * Runs the action for the pressed button on the customer in cid, then dismisses the dialog and
     * returns true on every path, including the early breaks.
     */
    public boolean handleDialogAction(Dialog d, View v)
    {
        switch(v.getId()) {
        case R.id.sms_btn:
        case R.id.call_btn:
        case R.id.email_btn: {
                ContentValues v1 = UserRepository.loadUser(cid, activity, customerDb);
                if(v1==null) {
                    break;
                }
                String number = v1.getAsString(getApplicationContext().getResources().getString(R.string.tc_user_tel_no)).trim();

                // The message comes from the configured template with the first-name, name and
                // signature placeholders replaced; email and SMS both send it.
                String msg = SettingsStore.getConfigValue(activity, activity.getString(R.string.appCfg_msgSimpleTemplate))
                    .replace(activity.getString(R.string.smsPattern_fname),UserRepository.getDisplayName(activity,customerDb,cid,0))
                    .replace(activity.getString(R.string.smsPattern_name),UserRepository.getDisplayName(activity,customerDb,cid,1));
                msg=msg.replace(activity.getString(R.string.smsPattern_signature),
                    SettingsStore.getConfigValue(activity, activity.getString(R.string.app_cfg_param_sms_sign)));

                if(v.getId()==R.id.email_btn) {
                    String addr = v1.getAsString(activity.getString(R.string.tc_user_email)).trim();
                    // Addresses, and the phone numbers checked below, shorter than 4 characters
                    // are skipped without starting anything.
                    if(addr.length()<4) {
                        break;
                    }
                    Intent email = new Intent(android.content.Intent.ACTION_SEND);
                    email.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { addr });
                    email.putExtra(android.content.Intent.EXTRA_SUBJECT, " ... ?");
                    email.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                    email.setType("message/rfc822");
                    Intent emailIntent=Intent.createChooser(email,getResources().getString(R.string.text_email));
                    startActivity(emailIntent);
                } else if(v.getId()==R.id.sms_btn) {
                    if(number.length()<4) {
                        break;
                    }
                    PhoneCallReceiver.sendSms(this, number, msg, false);
                } else {
                    if(number.length()<4) {
                        break;
                    }
                    PhoneCallReceiver.dial(this, number);
                }
            }
            break;

        case R.id.search_btn: {
                Intent i = new Intent(getApplicationContext(), SearchReservationActivity.class);
                i.putExtra("cid",cid);
                startActivity(i);
            }
            break;

        case R.id.edit_btn:
            Intent j = new Intent(getApplicationContext(), CreateUserActivity.class);
            j.putExtra("user_db_id", cid);
            // The result comes back through onActivityResult, which refreshes the map so edits to
            // the customer show.
            startActivityForResult(j, getApplicationContext().getResources().getInteger(R.integer.ADD_USER_ACTIVITY_ID));
            break;

        case R.id.whatsapp_btn:
        case R.id.whatsapp_ll:
            ContentValues v1 = UserRepository.loadUser(cid, activity, customerDb);
            if(v1==null) {
                break;
            }
            String number = v1.getAsString(getApplicationContext().getResources().getString(R.string.tc_user_tel_no)).trim();

            // The name is the surname followed by the given name when a surname exists; with no
            // surname it stays empty.
            String userName = v1.getAsString(getString(R.string.tc_user_surname)) != null ? v1.getAsString(getString(R.string.tc_user_surname)) : "";
            if(!userName.isEmpty()) {
                userName+=" "+v1.getAsString(getString(R.string.tc_user_name));
            }

            WhatsAppHelper.showWhatsAppDialog(activity, number, userName);

            break;
        }

        d.dismiss();
        return true;
    }//handleDialogAction()


    /**
     * Treats every request code alike: hides the spinner and redraws with recentering.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        findViewById(R.id.running_circle_progress_rl).setVisibility(LinearLayout.GONE);
        refreshMap(true);
    }


	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);

        // The theme must be applied before setContentView inflates the layout.
        UiHelper.applyThemeFromPrefs(activity);
        
        setContentView(R.layout.mapv2_osm_cu_act);
        findViewById(R.id.map_opts_ll).setVisibility(LinearLayout.GONE);
        findViewById(R.id.top_bar_ll).setVisibility(LinearLayout.GONE);
        
        customerDb = new ReservationDb(activity); 
       
        tileConfig=new DefaultTileConfig();

        try {
            // distance -> km,mi,nm
            distanceUnit = Integer.parseInt(SettingsStore.getConfigValue(activity, activity.getString(R.string.appCfg_distanceUnit)));
        } catch (Exception ex) {}

        // my user-agent
        try {
            // Identifies the app in tile requests; any failure is ignored.
            OpenStreetMapTileProviderConstants.setUserAgentValue("gmin.app.reservations.ts.free");
        } catch (Exception e) {}
               
    
        // map cache storage paths
        if (!new CommonChecker().check(getApplicationContext())) {
            // Cache and offline map paths are set only when CommonChecker.check returns false;
            // directory creation failures are ignored and the paths are still set.
            File base = new File(StorageUtils.getOsmdroidPath(activity));
            
            try {
                base.mkdir();
            } catch (Exception e) {
            }
                       
            try {
                new File(base.getPath() + "/tiles").mkdirs(); 

            } catch (Exception e) {
            }
            
            try {
                // cache
                OpenStreetMapTileProviderConstants.setCachePath(base.getPath() + "/tiles");
            } catch (Exception e) {}
            
            try {
                OpenStreetMapTileProviderConstants.setOfflineMapsPath(base.getPath());
            } catch (Exception e) {
            }
           
        }
        
        
        
        mapView=(MapView)findViewById(R.id.map);
        mapView.setTileSource(tileConfig.getTileSource());               
        // init map
        mapView.setBuiltInZoomControls(false);       
        mapView.setMultiTouchControls(true);
        zoomLevel = defaultZoom;
        mapView.getController().setZoom(zoomLevel);
        // Overridden below by the tile source's own limits.
        mapView.setMaxZoomLevel(19);       
        mapView.setMapListener(new MapAdapter() {			
			@Override
			public boolean onZoom(final ZoomEvent e) {
				 // After each zoom change every ThemedTilesOverlay gets the stored mode again with
				 // the new zoom level.
				 for(Overlay overlay: mapView.getOverlays()) {
					 if(overlay instanceof ThemedTilesOverlay) {
			               
							 Context context = activity;
				             SharedPreferences pref = context.getSharedPreferences(context.getPackageName(),0); // 0 - for private mode			            
				             ((ThemedTilesOverlay)overlay).selectColorFilter(1, pref.getInt(getString(R.string.appShPref_mapColorModeID),1) ,mapView.getZoomLevel());
			          
					 }
	        	}
				 return super.onZoom(e);
			}

		});
       
        
        // day/night mode
        ThemedTilesOverlay ttp = new ThemedTilesOverlay(mapView.getTileProvider(), getApplicationContext());
        ttp.selectColorFilter(1, getSharedPreferences(getPackageName(), 0).getInt(getString(R.string.appShPref_mapColorModeID), 1), mapView.getZoomLevel());
        mapView.getOverlays().add(ttp);

        resourceProxy=new DefaultResourceProxyImpl(getApplicationContext());
        myLocDrawable=getResources().getDrawable(R.drawable.my_loc_on);
        
        
        mapView.setMinZoomLevel(tileConfig.getMinZoomLevel());	
        mapView.setMaxZoomLevel(tileConfig.getMaxZoomLevel());
        
        locationManager=(LocationManager)activity.getApplicationContext().getSystemService(LOCATION_SERVICE);
        
    	// PRINTSCR BUTTON:        
        ((ImageView)findViewById(R.id.share_loc_btn)).setImageResource(R.drawable.ic_prt);

      	findViewById(R.id.share_loc_btn).setOnClickListener(new View.OnClickListener() {
    		public void onClick(final View v)
    		{	
                // Printing needs API 19; older systems get a message that includes their release
                // name.
                if (Build.VERSION.SDK_INT < 19) {
                    UiHelper.showTemporaryMessage(activity, getString(R.string.text_Os44orLaterRequired) + " " + Build.VERSION.RELEASE);
    				return;
    			}

                findViewById(R.id.map_opts_ll).setVisibility(LinearLayout.GONE);

                // Controls are hidden before the view is drawn into the bitmap so they stay off
                // the print; onResume shows them again.
                setCaptureMode(true);

                // get a bitmap from the view
                View dmap = findViewById(R.id.act_rl);
                // The bitmap matches the act_rl layout's current size in ARGB_8888, so the map,
                // overlays and remaining labels print as shown.
                Bitmap returnedBitmap = Bitmap.createBitmap(dmap.getWidth(), dmap.getHeight(), Bitmap.Config.ARGB_8888);

    			// Bind a canvas to it
    			Canvas canvas = new Canvas(returnedBitmap);
    			// Draw the view on the canvas
                dmap.draw(canvas);

                androidx.print.PrintHelper shr=new androidx.print.PrintHelper(activity);
                // Mode 1 is PrintHelper's fit mode, so the whole view fits on the page.
                shr.setScaleMode(1);
                shr.printBitmap(getString(R.string.text_PersonsMap_filePrefix),returnedBitmap);
    		}//onClick()
    	});
      	           

        ((LinearLayout)findViewById(R.id.my_location_ll)).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // Toggles tracking; enabling may first go through the permission request.
                setTrackingEnabled(tracking == false ? true : false);
            }
        });
        
        // ZOOM BTNS
        ((ImageView)findViewById(R.id.zoom_minus_iv)).setOnClickListener(new View.OnClickListener() {
    		public void onClick(final View v)
    		{
                if(tileConfig==null) {
                    return;
                }

                if(mapView==null) {
                    return;
                }

                int ZOOM_MIN = tileConfig.getMinZoomLevel();

                // Steps down one level, never below the tile source minimum.
                if(ZOOM_MIN<mapView.getZoomLevel()) {
                    mapView.getController().setZoom(mapView.getZoomLevel()-1);
                }

                handler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        mapView.invalidate();
                    }//run
                });
    		}
    	});
       
        ((ImageView)findViewById(R.id.zoom_plus_iv)).setOnClickListener(new View.OnClickListener() {
    		public void onClick(final View v)
    		{
                if(tileConfig==null) {
                    return;
                }

                if(mapView==null) {
                    return;
                }
                int ZOOM_MAX = tileConfig.getMaxZoomLevel();

                // Steps up one level, never above the tile source maximum.
                if(ZOOM_MAX > mapView.getZoomLevel()) {
                    mapView.getController().setZoom(mapView.getZoomLevel()+1);
                }

                handler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        mapView.invalidate();
                    }//run
                });
    		}
    	});

        findViewById(R.id.br_auto_cb).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // Flips between automatic and manual brightness once write permission is in place.
                if (true == requestWriteSettings(getApplicationContext())) {
                    return;
                }
                int mode = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                        (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC ?
                                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL : Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC));

                updateBrightnessControls();
            }//onClick()
        });

        // brightness +
        findViewById(R.id.br_plus_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                if (true == requestWriteSettings(getApplicationContext())) {
                    return;
                }

                int currBright = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 1);

                // Larger steps at higher levels: above 150 adds 25, 71 to 150 adds 15, up to 70
                // adds 5; results above 240 snap to 255, checked only above 70. Example: 140
                // becomes 155, 230 becomes 255, 60 becomes 65.
                if (currBright > 70) {
                    if (currBright > 150) {
                        currBright = currBright + 25;
                    } else {
                        currBright = currBright + 15;
                    }

                    if (currBright > 240) {
                        currBright = 255;
                    }
                } else {
                    currBright = currBright + 5;
                }

                Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, currBright);
                // Writing a manual level also turns off automatic mode, so the new value is the
                // one in use.
                Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

                updateBrightnessControls();
            }
        });


        // brightness -
        findViewById(R.id.br_minus_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                if (true == requestWriteSettings(getApplicationContext())) {
                    return;
                }
                int currBright = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,1);

                // Mirror of the plus steps: above 150 subtracts 25, 71 to 150 subtracts 15, up to
                // 70 subtracts 5 with a floor of 2. Example: 160 becomes 135, 100 becomes 85, 5
                // becomes 2.
                if (currBright > 70) {
                    if (currBright > 150) {
                        currBright = currBright - 25;
                    } else {
                        currBright = currBright - 15;
                    }
                } else {
                    currBright = currBright - 5;
                    if(currBright < 2) {
                        currBright = 2;
                    }
                }

                Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, currBright);
                Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

                updateBrightnessControls();
            }
        });

        // These three run last because they use mapView, resourceProxy and locationManager set
        // above.
        setupClickListeners();
        applyMapColorMode();

        // UZUPELNIANIE PARAMETROW OD USTAWIEN
        initMapState();
              	
    }//onCreate()


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The menu key toggles the options panel; returning false keeps the system options menu
        // from showing.
        findViewById(R.id.brightness_dlg).setVisibility(View.GONE);
        findViewById(R.id.listview_footerA).setVisibility(View.GONE);

        if (((LinearLayout) findViewById(R.id.map_opts_ll)).getVisibility() == View.VISIBLE) {
            ((LinearLayout) findViewById(R.id.map_opts_ll)).setVisibility(LinearLayout.GONE);
        } else {
            ((LinearLayout) findViewById(R.id.map_opts_ll)).setVisibility(LinearLayout.VISIBLE);
        }

        return false;
    }

    @Override
    protected void onDestroy()
    {
        // Stops GPS updates so the listener no longer fires after the activity is gone.
        if(locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }

        if(customerDb!=null) {
            customerDb.close();
        }

        SharedPreferences pref = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), 0); // 0 - for private mode
        SharedPreferences.Editor editor = pref.edit();
        // Resets the nearest-record keys so the next launch draws no target arrow from an old
        // position before its first fix.
        editor.putLong(getString(R.string.appShPref_map_closestItem_dbId),-1);
        editor.putFloat(getString(R.string.appShPref_map_closestItem_lat), -1);
        editor.putFloat(getString(R.string.appShPref_map_closestItem_lng), -1);
        editor.commit();

        super.onDestroy();
    }//onDestroy()

    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
            // Back closes the options panel, then the brightness panel, and only then finishes;
            // the key is always consumed.
            if (findViewById(R.id.map_opts_ll).getVisibility() == View.VISIBLE) {
                findViewById(R.id.map_opts_ll).setVisibility(LinearLayout.GONE);
            } else if (findViewById(R.id.brightness_dlg).getVisibility() == View.VISIBLE) {
                findViewById(R.id.brightness_dlg).setVisibility(LinearLayout.GONE);
            } else {
                finish();
            }
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
    @Override
    protected void onPause()
    {
        // Saves the map centre so onStart can restore it when the activity returns.
        SharedPreferences pref = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), 0); // 0 - for private mode
        SharedPreferences.Editor editor = pref.edit();
        editor.putFloat("lkmca", new Float(mapView.getMapCenter().getLatitude()));
        editor.putFloat("lkmco", new Float(mapView.getMapCenter().getLongitude()));
        editor.commit();

        super.onPause();
    }//onPause()

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Result 0 from the helper re-enters setTrackingEnabled(true); other results change
        // nothing here.
        int res = PermissionHelper.onPermissionsResult(this, handler, requestCode, permissions, grantResults);

        if (res == 0) {
            setTrackingEnabled(true);
        }
    }//onRequestPermissionsResult()

    
    /**
     * Restores the controls after a screenshot. When GPS is on and a position is known, it feeds
     * the last position back through the listener to recompute the nearest customer and redraw.
     */
    @Override
    protected void onResume()
    {
    	super.onResume();  	

        setCaptureMode(false);

        findViewById(R.id.listview_footerA).setVisibility(View.GONE);
       	
      	// Check if our Location Listener exists. It shouldn't be null, but check to be sure.
    	if (locationListener != null && (userLat != -1 || userLng != -1) && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Location loc = new Location(LocationManager.GPS_PROVIDER);
            loc.setLatitude(userLat);
            loc.setLongitude(userLng);
            locationListener.onLocationChanged(loc);
    	}
    	
    }//onResume()


    @Override
    protected void onStart()
    {
    	super.onStart();
    	GeoPoint center = null;
    	
    	// A saved map centre overrides the start point. Example: start point 52.0,21.0 with saved
    	// centre 53.0,18.0 opens on 53.0,18.0; the start point decides only when both saved keys
    	// are -1.
    	if(targetLat==-1 && targetLng==-1) {    		
    	} else {
    		center = new GeoPoint(targetLat, targetLng);
    	}
		
    	SharedPreferences pref = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), 0); // 0 - for private mode
        if(pref.getFloat("lkmca",-1)!=-1 || pref.getFloat("lkmco",-1)!=-1) {
        	center = new GeoPoint(new Double(pref.getFloat("lkmca",-1)), new Double(pref.getFloat("lkmco",-1)));
        }

    	if(center!=null) {
    		mapView.getController().setCenter(center);
    		mapView.invalidate();	
    	}    	    	
    	
    	// Rebuilds markers and arrows with recentering after the centre is set.
    	refreshMap(true);
    	    		
    }//onStart()

}//MapCustomersOSMAct.class
