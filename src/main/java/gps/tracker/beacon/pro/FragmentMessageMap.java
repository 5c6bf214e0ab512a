/*
 * Shows one event taken from FragmentHome's adapter with its location on a small osmdroid map.
 * onCreateView reads the event, sets up the map view with MAPNIK tiles and fills title, time and
 * text; onResume parses the coordinates from the event's parameter, adds a default-icon marker,
 * centers on it at zoom 14 and broadcasts ACTION_LAYOUT_MAP. When no event is available, both
 * steps skip the map entirely. The toolbar menu icon is hidden while the fragment is visible and
 * restored on pause.
 */
package gps.tracker.beacon.pro;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratevik.vialatm_utils.DateTimeUtil;

import java.util.ArrayList;

import org.osmdroid.api.IMapController;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public final class FragmentMessageMap extends Fragment {


    private static FragmentMessageMap instance = null;
    private EventElement event = null;
    private MapView mMapView;
    private ArrayList<OverlayItem> anotherOverlayItemArray;

    public static final FragmentMessageMap getInstance() {
        if (instance == null) {
            instance = new FragmentMessageMap();
        }
        return instance;
    }


    @Override
    public final void onCreate(final Bundle save) {
        super.onCreate(save);
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_message_map, container, false);

        TextView event_date = (TextView) v.findViewById(R.id.event_time);
        TextView event_text = (TextView) v.findViewById(R.id.event_text);

        try {
            event = FragmentHome.getInstance().getEventAdapterItem();
            if (event!=null) {
                // mMapView is only set here, so onResume relies on the same event null check
                // before touching it.
                mMapView = (MapView) v.findViewById(R.id.map_message);
                mMapView.setTileSource(TileSourceFactory.MAPNIK);
                mMapView.setBuiltInZoomControls(true);
                mMapView.setMultiTouchControls(true);

                if (event!=null) {
                    MainActivity.getInstance().setTitle(event.title);
                    event_date.setText(DateTimeUtil.getFormatedDateTime(1000L * event.time));
                    event_text.setText(event.event);
                }
            }

        }
        catch (Exception e) { }

        return v;
    }


    @Override
    public final void onResume() {
        super.onResume();
        try {
            if (event!=null) {
                IMapController mapController = mMapView.getController();
                // The parameter holds one leading character then "lat,lon": "x12.5,3.25" gives
                // ["12.5", "3.25"]. A missing comma or an unparsable number throws, and the catch
                // skips the marker and the broadcast.
                String[] ll_arr = event.param.substring(1).split(",");
                GeoPoint startPoint = new GeoPoint(Double.parseDouble(ll_arr[0]), Double.parseDouble(ll_arr[1]));

                OverlayItem MARKER = new OverlayItem("Device", "Device", startPoint);

                anotherOverlayItemArray = new ArrayList<OverlayItem>();
                anotherOverlayItemArray.add(MARKER);

                ItemizedIconOverlay<OverlayItem> anotherItemizedIconOverlay = new ItemizedIconOverlay<OverlayItem>(getActivity().getBaseContext(), anotherOverlayItemArray, null);
                mMapView.getOverlays().add(anotherItemizedIconOverlay);

                mapController.setZoom(14);
                mapController.setCenter(startPoint);
                // Sent only after the marker is placed and the map centered, using the same action
                // as the main map fragment.
                getActivity().getBaseContext().sendBroadcast(new Intent(MainUtil.ACTION_LAYOUT_MAP));

            }
        } catch (Exception e) {
        }
        // Runs even when the map set-up failed; onPause restores the icon.
        MainActivity.getInstance().toolbarMenuIconVisible(false);
    }

    @Override
    public final void onPause() {
        MainActivity.getInstance().toolbarMenuIconVisible(true);
        super.onPause();
    }
}
