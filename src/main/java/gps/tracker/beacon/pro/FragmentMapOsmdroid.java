/*
 * Shows one osmdroid map whose content depends on a static mode. Normal mode places the device's
 * current, tracked or last known position; photo mode places one marker parsed from a "prefix +
 * lat,lon" string; track mode draws a polyline with start and finish markers and keeps its
 * bounding box. setTrackMode or setPhotoMode choose the mode before the fragment resumes, onResume
 * draws it, and onPause resets every static flag back to normal mode. The static flags are shared
 * through the singleton and link setBounds, onScroll and displayMarker, which show and hide the
 * activity's tool marker when the user scrolls away from a placed marker. Each single-marker draw
 * and each resume broadcasts ACTION_LAYOUT_MAP.
 */
package gps.tracker.beacon.pro;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.PathOverlay;

public final class FragmentMapOsmdroid extends Fragment implements MapListener{

    /**
     * Draw kinds passed to setMarkerOnMap: each picks a marker drawable, and MAP_DRAW_TRACK also
     * switches to drawing the whole stored path instead of a single point.
     */
    public static final int MAP_DRAW_KNOWN = 1;
    public static final int MAP_DRAW_CURRENT = 2;
    public static final int MAP_DRAW_PHOTO = 3;
    public static final int MAP_DRAW_TRACK = 4;
    public static final int MAP_DRAW_TRKPOS = 5;

    /**
     * Modes read by onResume to choose what to draw; MAP_MODE is static, so a mode set before the
     * fragment resumes survives until onPause puts it back to MAP_MODE_NORMAL.
     */
    public static final int MAP_MODE_NORMAL = 1;
    public static final int MAP_MODE_PHOTO = 2;
    public static final int MAP_MODE_TRACK = 3;


    private static final int PATH_COLOR = 0xAD2980B9; // 0xAARRGGBB
    private static final int PATH_STROKE_WIDTH = 12;

    private static int MAP_MODE = MAP_MODE_NORMAL;
    private MapView mMapView = null;
    /**
     * Lazily created singleton handed out by getInstance, so the instance fields below are shared
     * by every caller.
     */
    private static FragmentMapOsmdroid instance = null;

    /**
     * Position of the last single marker, used by displayMarker to recenter; set to null in track
     * mode and on pause.
     */
    private static GeoPoint INIT_MARKER_POINT = null;
    private static boolean MAP_VISIBLE = false;

    /**
     * CANBE is set by setBounds and cleared whenever a single marker is placed; VISIBLE records
     * that the tool marker is shown. onScroll needs CANBE true and VISIBLE false to show it.
     */
    private static boolean MARKER_ICON_CANBE_VISIBLE = false;
    private static boolean MARKER_ICON_VISIBLE = false;

    /**
     * Bounding box of the last path passed to buildRoadOverlay; the track branch of setMarkerOnMap
     * centers on it and setBounds zooms to it.
     */
    private static BoundingBoxE6 bounds = null;

    private ArrayList<GeoPoint> path = null;
    private String photo = null;

    private IMapController mapController = null;

    /**
     * Only stores the path and mode; drawing waits for the next onResume, which reads the last
     * point and the first point, so the list needs at least one point.
     */
    public final void setTrackMode(final ArrayList<GeoPoint> p_path) {
        path = p_path;
        MAP_MODE = MAP_MODE_TRACK;
    }

    /**
     * The string must be one leading character followed by "lat,lon": for "x12.5,3.25" onResume
     * drops the "x" and places the marker at latitude 12.5, longitude 3.25.
     */
    public final void setPhotoMode(final String p_photo) {
        photo = p_photo;
        MAP_MODE = MAP_MODE_PHOTO;
    }

    public final boolean isMapVisible() {
        return MAP_VISIBLE;
    }

    public final int getMapMode() {
        return MAP_MODE;
    }

    public static final FragmentMapOsmdroid getInstance() {
        if (instance == null) {
            instance = new FragmentMapOsmdroid();
        }
        return instance;
    }

    /**
     * Display names mapped to tile sources; onCreateView looks up the name stored in settings, so
     * keys must match those stored values exactly.
     */
    private static final HashMap<String, OnlineTileSourceBase> PROVIDERS = new HashMap<String, OnlineTileSourceBase>();
    static {
        PROVIDERS.put("Open Street Maps", TileSourceFactory.MAPNIK);
        PROVIDERS.put("Cycle Map", TileSourceFactory.CYCLEMAP);
        PROVIDERS.put("HikeBike Map", TileSourceFactory.HIKEBIKEMAP);
        PROVIDERS.put("Public Transport", TileSourceFactory.PUBLIC_TRANSPORT);
        PROVIDERS.put("Mapquest Roads", TileSourceFactory.MAPQUESTOSM);
        PROVIDERS.put("Mapquest Aerial", TileSourceFactory.MAPQUESTAERIAL);
        PROVIDERS.put("Mapquest Aerial USA", TileSourceFactory.MAPQUESTAERIAL_US);
        PROVIDERS.put("Fiets (NL)", TileSourceFactory.FIETS_OVERLAY_NL);
        PROVIDERS.put("Base (NL)", TileSourceFactory.BASE_OVERLAY_NL);
        PROVIDERS.put("Roads (NL)", TileSourceFactory.ROADS_OVERLAY_NL);
        PROVIDERS.put("USGS National Map Sat", TileSourceFactory.USGS_SAT);
    }


    @Override
    public final void onCreate(final Bundle save) {
        super.onCreate(save);
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_map_osmdroid, container, false);

        mMapView = (MapView) v.findViewById(R.id.map_osmdroid);

        // A missing setting becomes the "Open Street Maps" key and an unmatched name falls back to
        // MAPNIK, so a tile source is set in every case.
        String provider = FragmentSettingsBasic.getMapProvider(getActivity().getBaseContext());
        if (provider==null)
            provider = "Open Street Maps";
        OnlineTileSourceBase OTSB = PROVIDERS.get(provider);
        if (OTSB==null)
            OTSB = TileSourceFactory.MAPNIK;

        mMapView.setTileSource(OTSB);
        mMapView.setBuiltInZoomControls(true);
        mMapView.setMultiTouchControls(true);

        // Routes scroll and zoom events to onScroll and onZoom.
        mMapView.setMapListener(this);

        // A new view starts with no marker state and no track bounds, so setBounds does nothing
        // until a path is built again.
        MARKER_ICON_CANBE_VISIBLE = false;
        MARKER_ICON_VISIBLE = false;
        bounds = null;

        return v;
    }

    public final void displayZoomControl(boolean visible) {
        if (mMapView!=null)
            mMapView.setBuiltInZoomControls(visible);
    }

    /**
     * Replaces every overlay with either one marker or, for MAP_DRAW_TRACK, the path plus finish
     * and start markers. For a single marker the zoom and center are reset only while the user has
     * not scrolled away (MARKER_ICON_VISIBLE false); otherwise the marker moves and the map is
     * just redrawn, keeping the user's viewport. Needs mapController, which onResume fetches.
     */
    private final void setMarkerOnMap(int mode, GeoPoint startPoint) {
        int img=0;
        switch (mode) {
            case FragmentMapOsmdroid.MAP_DRAW_KNOWN: img=R.drawable.oldpos; break;
            case FragmentMapOsmdroid.MAP_DRAW_CURRENT: img=R.drawable.curpos; break;
            case FragmentMapOsmdroid.MAP_DRAW_PHOTO: img=R.drawable.photo; break;
            case FragmentMapOsmdroid.MAP_DRAW_TRACK: img=R.drawable.finish; break;
            case FragmentMapOsmdroid.MAP_DRAW_TRKPOS: img=R.drawable.trkpos; break;
        }
        OverlayItem MARKER = new OverlayItem("Android", "Android", startPoint);
        Drawable marker_icon = ResourcesCompat.getDrawable(getResources(), img, null);
        MARKER.setMarker(marker_icon);
        MARKER.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);

        ArrayList<OverlayItem> anotherOverlayItemArray = new ArrayList<OverlayItem>();
        anotherOverlayItemArray.add(MARKER);

        // Clearing first keeps repeated position updates from stacking markers.
        mMapView.getOverlays().clear();

        if (mode!=FragmentMapOsmdroid.MAP_DRAW_TRACK) {
            // Placing a marker disarms the scroll check until setBounds is called again.
            MARKER_ICON_CANBE_VISIBLE = false;
            INIT_MARKER_POINT = startPoint;
            if (!MARKER_ICON_VISIBLE)
                mapController.setZoom(mMapView.getMaxZoomLevel());
            ItemizedIconOverlay<OverlayItem> anotherItemizedIconOverlay = new ItemizedIconOverlay<OverlayItem>(getActivity().getBaseContext(), anotherOverlayItemArray, null);
            mMapView.getOverlays().add(anotherItemizedIconOverlay);

            if (!MARKER_ICON_VISIBLE) {
                mapController.setCenter(startPoint);
                informMainActivity();
            } else
                mMapView.invalidate();
        }
        else {
            mapController.setZoom(mMapView.getMaxZoomLevel());
            INIT_MARKER_POINT = null;
            // Building the overlay also fills bounds, which the centering at the end of this
            // branch reads, so this must run first.
            mMapView.getOverlays().add(this.buildRoadOverlay(path, getActivity().getBaseContext()));
            // The first path point gets the start icon; startPoint, the last point in onResume,
            // already carries the finish icon, and both share one overlay.
            OverlayItem MARKER1 = new OverlayItem("Start", "Start", path.get(0));
            marker_icon = ResourcesCompat.getDrawable(getResources(), R.drawable.start, null);
            MARKER1.setMarker(marker_icon);
            MARKER1.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);
            anotherOverlayItemArray.add(MARKER1);

            ItemizedIconOverlay<OverlayItem> anotherItemizedIconOverlay = new ItemizedIconOverlay<OverlayItem>(getActivity().getBaseContext(), anotherOverlayItemArray, null);
            mMapView.getOverlays().add(anotherItemizedIconOverlay);
            mapController.setCenter(bounds.getCenter());
        }
    }


    @Override
    public final void onResume() {
        super.onResume();
        // The controller is fetched on each resume; setMarkerOnMap and assembleMarker use it and
        // so cannot run before this.
        mapController = mMapView.getController();
        switch (MAP_MODE) {
            case FragmentMapOsmdroid.MAP_MODE_NORMAL: assembleMarker();
                break;
            case FragmentMapOsmdroid.MAP_MODE_TRACK: setMarkerOnMap(FragmentMapOsmdroid.MAP_DRAW_TRACK, path.get(path.size() - 1));
                break;
            case FragmentMapOsmdroid.MAP_MODE_PHOTO:
                // photo holds "<prefix char>lat,lon"
                String[] ll_arr = photo.substring(1).split(",");
                setMarkerOnMap(FragmentMapOsmdroid.MAP_DRAW_PHOTO, new GeoPoint(Double.parseDouble(ll_arr[0]), Double.parseDouble(ll_arr[1])));
                break;
        }
        // Broadcast again after MAP_VISIBLE is set so receivers see the map as visible.
        MAP_VISIBLE = true;
        informMainActivity();
    }

    public final void informMainActivity() {
        getActivity().getBaseContext().sendBroadcast(new Intent(MainUtil.ACTION_LAYOUT_MAP));
    }

    /**
     * Takes the position from SupervisorGPS when track mode is on, else from DetectGPSLocation.
     * Without a location it falls back to the last beacon position saved in settings, drawn with
     * the known-position icon; if that is missing too, it clears the map, shows a fixed default
     * point at maximum zoom and opens a dialog saying there are no coordinates.
     */
    public final void assembleMarker() {
        Location glp;
        GeoPoint startPoint;
        boolean istracking = Settings.isTrackMode(getActivity().getBaseContext());
        if (istracking)
            glp = SupervisorGPS.getInstance(getActivity().getBaseContext()).getCurrentLocation();
        else
            glp = DetectGPSLocation.getInstance().getLocation();

        if (glp != null) {
            startPoint = new GeoPoint(glp.getLatitude(), glp.getLongitude());
            setMarkerOnMap(istracking ? MAP_DRAW_TRKPOS : MAP_DRAW_CURRENT, startPoint);
        } else {
            startPoint = Settings.getLastBeaconPosition(getActivity().getBaseContext());

            if (startPoint == null) {
                mMapView.getOverlays().clear();
                mapController.setZoom(mMapView.getMaxZoomLevel());
                mapController.setCenter(new GeoPoint(47.560245, 7.582586));
                DialogGeneral.open(MainActivity.getInstance(), getActivity().getBaseContext().getString(R.string.display_map_nocoords));
            } else
                setMarkerOnMap(MAP_DRAW_KNOWN, startPoint);
        }
    }



    @Override
    public final void onPause() {
        // Resetting all shared state makes a mode set by setTrackMode or setPhotoMode last for one
        // visit only and hides the tool marker.
        INIT_MARKER_POINT = null;
        MAP_VISIBLE = false;
        MARKER_ICON_CANBE_VISIBLE = false;
        MARKER_ICON_VISIBLE = false;
        path = null;
        photo = null;
        MAP_MODE = MAP_MODE_NORMAL;
        MainActivity.getInstance().setToolMarkerVisible(false);
        super.onPause();
    }

    /**
     * Arms the scroll check, then fits the track bounds. Returns false when the view has no height
     * yet (not laid out) or zooming throws, and true when it zoomed or there was nothing to fit,
     * so a false result means "try again later".
     */
    public final boolean setBounds() {
        try {
            MARKER_ICON_CANBE_VISIBLE = true;
            if (bounds != null && mMapView != null) {
                if (mMapView.getScreenRect(null).height() > 0) {
                    mMapView.zoomToBoundingBox(bounds, false);
                    return true;
                }
                else
                    return false;
            }
            else
                return true;
        }
        catch (Exception e) {
            return false;
        }
    }


    /**
     * Projects the point to screen pixels and tests them against the view's drawing rectangle.
     */
    private boolean isGeoPointVisible(GeoPoint point) {
        Rect currentMapBoundsRect = new Rect();
        Point currentDevicePosition = new Point();

        mMapView.getProjection().toPixels(point, currentDevicePosition);
        mMapView.getDrawingRect(currentMapBoundsRect);

        return currentMapBoundsRect.contains(currentDevicePosition.x, currentDevicePosition.y);
    }

    /**
     * Converts the center from degrees to integer microdegrees; the cast truncates, e.g. latitude
     * 12.3456789 becomes 12345678.
     */
    private GeoPoint getCenterGeoPoint() {
        IGeoPoint map_center = mMapView.getMapCenter();
        return new GeoPoint((int)(map_center.getLatitude()*1e6), (int)(map_center.getLongitude()*1e6));
    }

    /**
     * Strokes the polyline with PATH_COLOR at PATH_STROKE_WIDTH pixels and, as a side effect,
     * stores its bounding box in the static bounds field.
     */
    public final PathOverlay buildRoadOverlay(ArrayList<GeoPoint> polyline, Context context) {
        Paint paint = new Paint();
        paint.setColor(PATH_COLOR);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(PATH_STROKE_WIDTH);

        bounds = BoundingBoxE6.fromGeoPoints(polyline);

        final PathOverlay roadOverlay = new PathOverlay(0, context);

        roadOverlay.setPaint(paint);

        if (polyline != null) {
            for (GeoPoint p : polyline)
                roadOverlay.addPoint(p);
        }

        return roadOverlay;
    }

    /**
     * Returns to the last single marker at maximum zoom and hides the tool marker, so the next
     * scroll can show it again.
     */
    public void displayMarker() {
        if (mMapView!=null) {
            mapController.setZoom(mMapView.getMaxZoomLevel());
            mapController.setCenter(INIT_MARKER_POINT);
            MARKER_ICON_VISIBLE = false;
            MainActivity.getInstance().setToolMarkerVisible(false);
        }
    }

    @Override
    public boolean onScroll(ScrollEvent event) {
        // Only the first scroll after setBounds, with the map visible and a single marker placed,
        // shows the tool marker; later scrolls change nothing until displayMarker clears the flag.
        if (mMapView != null && MAP_VISIBLE && MARKER_ICON_CANBE_VISIBLE && !MARKER_ICON_VISIBLE && INIT_MARKER_POINT != null) {
            MARKER_ICON_VISIBLE = true;
            MainActivity.getInstance().setToolMarkerVisible(true);
        }
        return true;
    }

    @Override
    public boolean onZoom(ZoomEvent event) {
        // Zooming alone never shows the tool marker.
        return true;
    }
}
