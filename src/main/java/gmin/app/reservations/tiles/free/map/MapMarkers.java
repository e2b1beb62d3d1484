/*
 * Builds the map's overlays and formats location text. Both marker methods follow the same path.
 * They append a ThemedTilesOverlay with the saved color mode, turn each row that has a location
 * into a scaled marker, and record marker index to database row id in markerIdMap. They then track
 * the E6 bounds, add an ItemizedIconOverlay whose taps look the row up through that map, and post
 * a zoom job to the handler. Overlays are appended to mapView without removing earlier ones, and
 * markerIdMap is cleared and refilled, so it must be the same map the tap listener reads.
 */
package gmin.app.reservations.tiles.free.map;

import android.app.Activity;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Handler;
import android.view.View;

import gmin.app.reservations.servant.free.R;
import gmin.app.reservations.servant.free.UiHelper;
import gmin.app.reservations.servant.free.UserRepository;
import gmin.app.reservations.servant.free.AppointmentDao;
import gmin.app.reservations.servant.free.ReservationDb;
import gmin.app.reservations.servant.free.RowValues;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * Helpers for map markers and distance formatting.
 *
 */
public class MapMarkers
{
    static int distanceMeters(Activity activity, Location l0, Location l1)
    {
        // Location.distanceTo gives meters as a float; the cast truncates the fraction, so 152.9 m
        // becomes 152.
        return (int) l0.distanceTo(l1);
    }

    /**
     * Utility function to unify the formatting of GPS coordinates.
     *
     * @param lat
     * @param lng
     * @return the formatted coordinates, or an empty string if there is no location
     */
    public static String formatGpsCoordinates(double lat, double lng)
    {
        String stuff = "";
        // The pair (-1.0, -1.0) marks a missing location and yields an empty string; any other
        // pair is printed, even one with a single coordinate at -1.0. For (52.5, 13.4) the result
        // is "GPS: 52.50000  13.40000", but String.format uses the default locale, so the decimal
        // separator can be a comma.
        if (lat != -1.0 || lng != -1.0)
        {
            // show coordinates
            stuff = "GPS: ";
            stuff += String.format("%.5f", lat);
            stuff += "  ";
            stuff += String.format("%.5f", lng);
        }
        return stuff;
    }

    /**
     * Adds markers for all known user locations.
     *
     * @param activity
     * @param rdb
     * @param handler
     * @param mapView
     * @param resourceProxy
     * @param markerIdMap filled with marker index to row id
     * @param ratio
     * @param doZoom
     */
    public static void addReservationMarkers(final Activity activity, final ReservationDb rdb, final Handler handler, final MapView mapView, final DefaultResourceProxyImpl resourceProxy, final HashMap<Integer, Long> markerIdMap,
                                             float ratio, boolean doZoom)
    {
        final long time0 = System.currentTimeMillis();

        final ArrayList<OverlayItem> markerList = new ArrayList<OverlayItem>();
        markerList.clear();

        // id of the item to highlight
        SharedPreferences sh_Pref = activity.getSharedPreferences(activity.getPackageName(), android.content.Context.MODE_PRIVATE);
        // Row id of the location drawn with the pink marker; the default -1 leaves every marker
        // red unless a row id is -1.
        long locationId = sh_Pref.getLong(activity.getString(R.string.appShPref_map_closestItem_dbId), -1);

        // Add the themed tiles overlay.
        final ThemedTilesOverlay tilesOverlay = new ThemedTilesOverlay(mapView.getTileProvider(), activity);
        // The color mode saved in preferences (default 1) goes to a new tile overlay that is added
        // before the marker overlay, so the markers, added later in the overlay list, draw on top
        // of the tiles.
        tilesOverlay.selectColorFilter(1,
                sh_Pref.getInt(activity.getString(R.string.appShPref_mapColorModeID), 1),
                mapView.getZoomLevel()
        );
        mapView.getOverlays().add(tilesOverlay);

        // Add new markers.
        markerIdMap.clear();

        // Marker index: it is both the position in markerList and the key in markerIdMap, and both
        // are filled in the same order, so an overlay index from a tap maps straight to its row
        // id.
        int markerId = 0;

        // Bounds start inverted so the first located row sets all four; if no row has a location
        // they keep these extremes, but then markerIdMap is empty and the zoom below is skipped.
        int max_lat = Integer.MIN_VALUE;
        int max_lng = Integer.MIN_VALUE;
        int min_lat = Integer.MAX_VALUE;
        int min_lng = Integer.MAX_VALUE;

        // Iterate over all user locations.
        GeoPoint mapMarker = null;

        ArrayList<RowValues> rows = UserRepository.loadUserLocations(activity, rdb);

        for (int row = 0; row < rows.size(); row++) {
            double lat = rows.get(row).getValues().getAsDouble(activity.getString(R.string.tc_user_loc_lat));
            double lng = rows.get(row).getValues().getAsDouble(activity.getString(R.string.tc_user_loc_lng));

            // Rows whose stored pair is (-1.0, -1.0) get no marker, no index and no effect on the
            // bounds.
            if (lat != -1.0 || lng != -1.0) {

                long rowId = rows.get(row).getRowId();
                int image = R.drawable.map_ic_marker3_r;

                if (locationId == rowId)
                {
                    // The row matching the saved closest item id gets the pink marker; all others
                    // use the red one.
                    image = R.drawable.map_ic_marker3_pink;
                }

                mapMarker = new GeoPoint(lat, lng);

                int sz1, sz2;
                // ratio picks one of three size resources: exactly 1.0 uses targetMarker_size,
                // exactly 2.0 uses targetMarker_size_m, and any other value uses
                // targetMarker_size_l. The width is 70% of the height, so a 40 px dimension gives
                // a 28 x 40 px marker.
                if (ratio == 1.0f)
                {
                    sz1 = (int) (0.7 * activity.getResources().getDimensionPixelSize(R.dimen.targetMarker_size));
                    sz2 = activity.getResources().getDimensionPixelSize(R.dimen.targetMarker_size);
                } else if (ratio == 2.0f)
                {
                    sz1 = (int) (0.7 * activity.getResources().getDimensionPixelSize(R.dimen.targetMarker_size_m));
                    sz2 = activity.getResources().getDimensionPixelSize(R.dimen.targetMarker_size_m);
                } else
                {
                    sz1 = (int) (0.7 * activity.getResources().getDimensionPixelSize(R.dimen.targetMarker_size_l));
                    sz2 = activity.getResources().getDimensionPixelSize(R.dimen.targetMarker_size_l);
                }

                Bitmap bitmap = UiHelper.getBitmapFromDrawable(activity, image);
                bitmap = Bitmap.createScaledBitmap(bitmap, sz1, sz2, true);
                // Wrapping the scaled bitmap with the activity's resources gives the drawable
                // their display density.
                BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), bitmap);

                OverlayItem olItem = new OverlayItem("a", "n", mapMarker);
                olItem.setMarker(drawable);

                markerList.add(markerId, olItem);

                markerIdMap.put(markerId, rows.get(row).getRowId());
                markerId++;

                // keep track of bounds
                if (mapMarker.getLatitudeE6() < min_lat)
                    min_lat = mapMarker.getLatitudeE6();
                // All four bounds are E6 integers, microdegrees as returned by the GeoPoint
                // getters, so 52.5 degrees is 52500000.
                if (mapMarker.getLatitudeE6() > max_lat)
                    max_lat = mapMarker.getLatitudeE6();
                if (mapMarker.getLongitudeE6() < min_lng)
                    min_lng = mapMarker.getLongitudeE6();
                if (mapMarker.getLongitudeE6() > max_lng)
                    max_lng = mapMarker.getLongitudeE6();
            }
        }

        // Final copies so the zoom runnables below can capture the bounds.
        final int max_lat_ = max_lat;
        final int max_lng_ = max_lng;
        final int min_lat_ = min_lat;
        final int min_lng_ = min_lng;

        // Add points to overlay.
        final ItemizedIconOverlay<OverlayItem> itemizedIconOverlay = new ItemizedIconOverlay<OverlayItem>(markerList,
                new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>()
                {
                    @Override
                    public boolean onItemSingleTapUp(final int index, final OverlayItem item)
                    {
                        // A tap on any marker first hides the brightness view in the activity's
                        // layout.
                        activity.findViewById(R.id.brightness_dlg).setVisibility(View.GONE);

                        // An index not covered by markerIdMap is ignored; otherwise the index is
                        // turned into its row id and that user's footer is shown.
                        if (markerIdMap == null)
                            return true;
                        else if (index >= markerIdMap.size())
                            return true;
                        else
                            UserRepository.showUserFooter(markerIdMap.get(index), activity, rdb);

                        return true;
                    }

                    @Override
                    public boolean onItemLongPress(final int index, final OverlayItem item)
                    {
                        // Long presses are consumed and do nothing.
                        return true;
                    }
                },
                resourceProxy);
        mapView.getOverlays().add(itemizedIconOverlay);

        // Zooming happens only when at least one marker was added and the caller asked for it.
        if (markerIdMap.size() > 0 && doZoom)
        {
            final Runnable jobZoom;
            // With one marker, max and min are the same point, so the map just animates to it.
            if (markerIdMap.size() == 1)
            {
                // zoom to the result point.
                jobZoom = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        GeoPoint gp = new GeoPoint(max_lat_, max_lng_);
                        mapView.getController().animateTo(gp);
                    }
                };
            } else
            {
                // use bounding box
                int grace_lat = (int) ((max_lat_ - min_lat_) / 8.0f);
                // The box is widened by an eighth of the span on each side. Latitudes from
                // 52000000 to 52800000 give a margin of 100000, so north is 52900000 and south
                // 51900000. Points sharing one latitude or longitude have span 0 on that axis and
                // get no margin there.
                int grace_lng = (int) ((max_lng_ - min_lng_) / 8.0f);
                final int north = max_lat_ + grace_lat;
                final int east = max_lng_ + grace_lng;
                final int south = min_lat_ - grace_lat;
                final int west = min_lng_ - grace_lng;
                jobZoom = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        BoundingBoxE6 box = new BoundingBoxE6(north, east, south, west);
                        mapView.zoomToBoundingBox(box, false);
                    }
                };
            }
            // The zoom runs later on the handler's Looper, after both overlays of this call have
            // been added.
            handler.post(jobZoom);
        }
    }

    /**
     * Adds the locations of the appointments on the day of aptTime as markers in the map.
     *
     */
    public static void addAppointmentMarkers(final Activity activity, final ReservationDb rdb, final Handler handler, final MapView mapView, final DefaultResourceProxyImpl resourceProxy, final HashMap<Integer, Long> markerIdMap,
                                             long aptTime, float ratio, boolean doZoom)
    {
        final long time0 = System.currentTimeMillis();

        java.util.Calendar cal = java.util.Calendar.getInstance();
        long ct = cal.getTimeInMillis();
        int cyear = cal.get(java.util.Calendar.YEAR);
        int cmonth = cal.get(java.util.Calendar.MONTH);
        int cday = cal.get(java.util.Calendar.DAY_OF_MONTH);
        int chour = cal.get(java.util.Calendar.HOUR_OF_DAY);
        int cmin = cal.get(java.util.Calendar.MINUTE);

        cal.set(Calendar.SECOND, 1);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        long begin_cal = cal.getTimeInMillis();

        cal.set(Calendar.SECOND, 1);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        long end_cal = cal.getTimeInMillis();

        cal.set(Calendar.SECOND, 1);
        cal.set(Calendar.MINUTE, 0);
        // Only the date of aptTime matters: the calendar is moved to it, and its year, month and
        // day become the day whose appointments are loaded and checked below.
        cal.setTimeInMillis(aptTime);
        int aptyear = cal.get(java.util.Calendar.YEAR);
        int aptmonth = cal.get(java.util.Calendar.MONTH);
        int aptday = cal.get(java.util.Calendar.DAY_OF_MONTH);

        // Hide the appointment footer.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Runs later on the handler's Looper rather than within this call.
                AppointmentDao.hideAppointmentFooter(activity);
            }
        });

        final ArrayList<OverlayItem> markerList = new ArrayList<OverlayItem>();
        markerList.clear();

        SharedPreferences sh_Pref = activity.getSharedPreferences(activity.getPackageName(), android.content.Context.MODE_PRIVATE);

        // Add the tile source.
        ThemedTilesOverlay tilesOverlay = new ThemedTilesOverlay(mapView.getTileProvider(), activity);
        // Same tile overlay setup as in addReservationMarkers, with the saved color mode
        // defaulting to 1.
        tilesOverlay.selectColorFilter(1,
                sh_Pref.getInt(activity.getString(R.string.appShPref_mapColorModeID), 1),
                mapView.getZoomLevel()
        );
        mapView.getOverlays().add(tilesOverlay);

        // Add new markers.
        markerIdMap.clear();

        int markerId = 0;

        int max_lat = Integer.MIN_VALUE;
        int max_lng = Integer.MIN_VALUE;
        int min_lat = Integer.MAX_VALUE;
        int min_lng = Integer.MAX_VALUE;

        GeoPoint mapMarker = null;

        // Rows come from getAppointmentsOfDay for aptTime's date; each is still filtered by state,
        // location and date below.
        ArrayList<RowValues> aptRows = AppointmentDao.getAppointmentsOfDay(aptyear, aptmonth, aptday, activity, rdb);

        for (int row = 0; row < aptRows.size(); row++)
        {
            // only appointments in OK state
            int aptState = aptRows.get(row).getValues().getAsInteger(activity.getString(R.string.tc_appointment_state));
            // Appointments in any state other than APPOINTMENT_STATE_OK are skipped and get no
            // marker index.
            if (aptState != activity.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK))
                continue;

            double lat = aptRows.get(row).getValues().getAsDouble(activity.getString(R.string.tc_rsv_loc_lat));
            double lng = aptRows.get(row).getValues().getAsDouble(activity.getString(R.string.tc_rsv_loc_lng));

            // If no gps location, use the first person's location that is known.
            if (lat == -1.0 && lng == -1.0)
            {
                // When the appointment has no location of its own, the fallback walks its persons
                // list in order. It skips users that can't be loaded or are empty and stops at the
                // first with a pair other than (-1.0, -1.0). If none has one, the pair stays
                // (-1.0, -1.0) and the row is skipped.
                for (Long pid : AppointmentDao.parseIdList(aptRows.get(row).getValues().getAsString(
                        activity.getString(R.string.tc_rsv_persons_list))))
                {
                    ContentValues user = UserRepository.loadUser(pid, activity, rdb);
                    if (user == null || user.size() == 0)
                        continue;
                    lat = user.getAsDouble(activity.getString(R.string.tc_user_loc_lat));
                    lng = user.getAsDouble(activity.getString(R.string.tc_user_loc_lng));
                    if (lat != -1.0 || lng != -1.0)
                        break; // Use first available user's location
				}
            }

			// ignore if no location
            if (lat != -1.0 || lng != -1.0)
            {
				// ignore if not on the requested day
                long rowId = aptRows.get(row).getRowId();
                // The row's stored date and time are written into the calendar and read back.
                // Calendar is lenient by default, so out-of-range fields roll over: day 32 of
                // January reads back as February 1, and such a row then fails the date check.
                cal.set(Calendar.YEAR, aptRows.get(row).getValues().getAsInteger(activity.getString(R.string.tc_appointment_year)));
                cal.set(Calendar.MONTH, aptRows.get(row).getValues().getAsInteger(activity.getString(R.string.tc_appointment_month)));
                cal.set(Calendar.DAY_OF_MONTH, aptRows.get(row).getValues().getAsInteger(activity.getString(R.string.tc_appointment_day)));
                cal.set(Calendar.HOUR_OF_DAY, aptRows.get(row).getValues().getAsInteger(activity.getString(R.string.tc_appointment_hour)));
                cal.set(Calendar.MINUTE, aptRows.get(row).getValues().getAsInteger(activity.getString(R.string.tc_appointment_minute)));

                // Rows whose stored date differs from aptTime's day are skipped before a marker
                // index is used.
                if (aptyear != (cal.get(Calendar.YEAR))
                        || aptmonth != (cal.get(Calendar.MONTH))
                        || aptday != (cal.get(Calendar.DAY_OF_MONTH)))
                    continue;

				// show appointment marker
                mapMarker = new GeoPoint(lat, lng);

                int sz1, sz2;
                // Same size choice as in addReservationMarkers; appointments always use the red
                // marker, with no highlighted entry.
                if (ratio == 1.0f)
                {
                    sz1 = (int) (0.7 * activity.getResources().getDimensionPixelSize(R.dimen.targetMarker_size));
                    sz2 = activity.getResources().getDimensionPixelSize(R.dimen.targetMarker_size);
                } else if (ratio == 2.0f)
                {
                    sz1 = (int) (0.7 * activity.getResources().getDimensionPixelSize(R.dimen.targetMarker_size_m));
                    sz2 = activity.getResources().getDimensionPixelSize(R.dimen.targetMarker_size_m);
                } else
                {
                    sz1 = (int) (0.7 * activity.getResources().getDimensionPixelSize(R.dimen.targetMarker_size_l));
                    sz2 = activity.getResources().getDimensionPixelSize(R.dimen.targetMarker_size_l);
                }

                Bitmap bitmap = UiHelper.getBitmapFromDrawable(activity, R.drawable.map_ic_marker3_r);
                bitmap = Bitmap.createScaledBitmap(bitmap, sz1, sz2, true);
                BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), bitmap);

                OverlayItem olItem = new OverlayItem("a", "n", mapMarker);
                olItem.setMarker(drawable);

                // The marker and its row id are added together, keeping markerList positions and
                // markerIdMap keys in step for the tap listener.
                markerList.add(markerId, olItem);

                markerIdMap.put(markerId, rowId);
                markerId++;

                // keep track of bounds
                if (mapMarker.getLatitudeE6() < min_lat)
                    min_lat = mapMarker.getLatitudeE6();
                if (mapMarker.getLatitudeE6() > max_lat)
                    max_lat = mapMarker.getLatitudeE6();
                if (mapMarker.getLongitudeE6() < min_lng)
                    min_lng = mapMarker.getLongitudeE6();
                if (mapMarker.getLongitudeE6() > max_lng)
                    max_lng = mapMarker.getLongitudeE6();
            }
        }

        // Final copies so the zoom runnables below can capture the bounds.
        final int max_lat_ = max_lat;
        final int max_lng_ = max_lng;
        final int min_lat_ = min_lat;
        final int min_lng_ = min_lng;

        // Add points to overlay.
        ItemizedIconOverlay<OverlayItem> itemizedIconOverlay = new ItemizedIconOverlay<OverlayItem>(markerList,
                new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>()
                {
                    @Override
                    public boolean onItemSingleTapUp(final int index, final OverlayItem item)
                    {
                        activity.findViewById(R.id.brightness_dlg).setVisibility(View.GONE);
                        // After hiding the brightness view, an index covered by markerIdMap shows
                        // the appointment footer for the stored row id; other indexes are ignored.
                        if (markerIdMap == null)
                            return true;
                        else if (index >= markerIdMap.size())
                            return true;
                        else
                            AppointmentDao.showAppointmentFooter(markerIdMap.get(index), activity, rdb, false);

                        return true;
                    }

                    @Override
                    public boolean onItemLongPress(final int index, final OverlayItem item)
                    {
                        return true;
                    }
                },
                resourceProxy);
        mapView.getOverlays().add(itemizedIconOverlay);

        // Same rule as in addReservationMarkers: zoom only with at least one marker and doZoom
        // set.
        if (markerIdMap.size() > 0 && doZoom)
        {
            if (markerIdMap.size() == 1)
            {
                // zoom to the result point.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        GeoPoint gp = new GeoPoint(max_lat_, max_lng_);
                        mapView.getController().animateTo(gp);
                    }
                });
            } else
            {
                // use bounding box
                int grace_lat = (int) ((max_lat_ - min_lat_) / 8.0f);
                // Same one-eighth margin as in addReservationMarkers. The non-final bounds used
                // next hold the same values as the final copies, so the box matches that method's.
                int grace_lng = (int) ((max_lng_ - min_lng_) / 8.0f);
                final int north = max_lat + grace_lat;
                final int east = max_lng + grace_lng;
                final int south = min_lat - grace_lat;
                final int west = min_lng - grace_lng;

                // Posted so the zoom runs on the handler's Looper after this method has added its
                // overlays.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        BoundingBoxE6 box = new BoundingBoxE6(north, east, south, west);
                        mapView.zoomToBoundingBox(box, false);
                    }
                });
            }
        }
    }

    /** Formats a distance in meters as meters/kilometers (distMsrUnitSys == 0) or yards/miles, and returns the value and its unit. */
    public static String[] formatDistance(double distanceInMeters, int distMsrUnitSys)
    {
        String unit;
        String res;

        // Metric when distMsrUnitSys is 0; any other value gives yards and miles.
        boolean displayInMetric = (distMsrUnitSys == 0);
        if (displayInMetric)
        {
            unit = "m";
            if (distanceInMeters < 1000)
            {
                // Below 1000 m the value is truncated to tens of meters: 987 m gives 98, then
                // "980" with unit "m".
                int dist = (int) (distanceInMeters / 10.0);
                dist *= 10;
                res = String.format("%d", dist);
            } else
            {
                unit = "k" + unit;
                // From 1000 m on the unit is km, shown with one decimal, or none when whole. 1234
                // m gives "1.2" and 2000 m gives "2". Because %.1f rounds, 1999 m shows "2.0".
                double dist = distanceInMeters / 1000.0;
                if (dist % 1.0 > 0.0)
                    res = String.format("%.1f", dist); // dist in km
                else
                    res = String.format("%d", (int) dist);
            }
        } else
        {
            // Yards below about a mile, miles above.
            final double dist = distanceInMeters / 0.9144;
            // The switch to miles is at 1610 m. Below it, yards are truncated to tens: 500 m is
            // 546.8 yd, shown as "540".
            if (distanceInMeters < 1610)
            {
                unit = "yd";
                int idist = (int) (dist / 10) * 10;
                res = String.format("%d", idist);
            } else
            {
                unit = "mi";
                // Miles count 1609 m each: 3218 m is exactly 2.0 and shows "2", while 2000 m is
                // about 1.24 and shows "1.2".
                double dst = distanceInMeters / 1609;
                if (dst % 1.0 > 0.0)
                    res = String.format("%.1f", dst);
                else
                    res = String.format("%d", (int) dst);
            }
        }

        // Index 0 holds the number text, formatted with the default locale, and index 1 holds the
        // unit.
        return new String[]{res, unit};
    }
}
