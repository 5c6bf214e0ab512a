/*
 * Shows the stored tracks in a list and lets the user open, delete or email each one. The list is
 * filled by TrackAdapter. A tap loads that track's path from DataBaseController and switches to
 * the map fragment in track mode. A long press opens a context menu: delete asks for confirmation
 * first, and send writes the track as a KML file and offers it through a share chooser. The
 * pressed element is kept in selected_elem by onCreateContextMenu, and both the menu handler and
 * the delete dialog listener read it, so the context menu must be built before either runs.
 */
package gps.tracker.beacon.pro;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bratevik.vialatm_utils.DateTimeUtil;
import com.bratevik.vialatm_utils.FileUtil;
import com.bratevik.vialatm_utils.LoggerUtil;

import java.io.File;
import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;

public final class FragmentHistory extends Fragment {

    /**
     * Group id for this fragment's context menu items; FragmentHome uses group 0.
     */
    private static final int UNIQUE_FRAGMENT_GROUP_HIST = 1;

    /**
     * The #PERIOD# placeholder is replaced with the track's start date-time when exporting, and
     * the coordinate text from the database goes between this header and kmlfooter.
     */
    private static final String kmlheader = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>VIALATM</name><Style id=\"ltrackPath\"><LineStyle><color>7fff0000</color><width>4</width></LineStyle></Style><Placemark><name>VIALATM TRACK #PERIOD#</name><styleUrl>#ltrackPath</styleUrl><LineString><extrude>1</extrude><tessellate>1</tessellate><coordinates>";
    private static final String kmlfooter = "</coordinates></LineString></Placemark></Document></kml>";

    /**
     * Item ids that onContextItemSelected uses to tell the two menu actions apart.
     */
    private static final int DELETE_TRACK_ID	= 2013;
    private static final int SEND_TRACK_ID		= 2014;


    private static FragmentHistory instance = null;
    /**
     * Lazily creates one shared instance, so other classes call methods on the same fragment
     * object that is displayed.
     */
    public static  final FragmentHistory getInstance() {
        if(instance==null) instance = new FragmentHistory();
        return(instance);
    }

    @Override
    public final void onCreate(Bundle save) {
        super.onCreate(save);
    }

    private TrackAdapter adapter = null;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_history, container, false);

        // The adapter is kept in a field because refreshHistory reloads it later; refreshHistory
        // fails if it runs before this view is created.
        adapter = new TrackAdapter(getActivity().getApplicationContext());
        final ListView listview = (ListView) rootView.findViewById(R.id.listview);
        listview.setAdapter(adapter);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                TrackElement track = (TrackElement) adapter.getItem(position);
                // track.time is the key the database uses to find the track's points.
                ArrayList<GeoPoint> path = DataBaseController.getTrackPath(getActivity().getBaseContext(), track.time);

                // The path is handed over before the map fragment is shown, so the map opens
                // already showing this track.
                FragmentMapOsmdroid.getInstance().setTrackMode(path);
                MainActivity.getInstance().displayFragment(MainActivity.idFragmentMapOsmdroid);
            }

        });
        // Without this registration a long press would not reach onCreateContextMenu.
        registerForContextMenu(listview);


        return rootView;
    }

    public final void refreshHistory() {
        Context context = getActivity().getApplicationContext();
        adapter.refreshList(context);
    }

    private DialogInterface.OnClickListener delete_track_handler = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            // Only the positive button deletes; any other button leaves the track in place, and
            // the list is reloaded only after a deletion.
            if(id==DialogInterface.BUTTON_POSITIVE) {
                DataBaseController.delTrack(getActivity().getBaseContext(), selected_elem.time);
                refreshHistory();
            }
        }
    };

    private TrackElement selected_elem = null;

    @Override
    public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        try {
            super.onCreateContextMenu(menu, v, menuInfo);
            AdapterView.AdapterContextMenuInfo menuInfoAdapter = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // Stored so that onContextItemSelected and delete_track_handler act on the element
            // that was long-pressed.
            selected_elem = (TrackElement) adapter.getItem(menuInfoAdapter.position);
            menu.setHeaderTitle(selected_elem.getTitleStarted() + "\n" + selected_elem.getTitleInfo());
            menu.add(UNIQUE_FRAGMENT_GROUP_HIST, DELETE_TRACK_ID, 0, getActivity().getString(R.string.delete));
            menu.add(UNIQUE_FRAGMENT_GROUP_HIST, SEND_TRACK_ID, 0, getActivity().getString(R.string.send_by_email));
        }
        catch(Exception er) { LoggerUtil.log(er); }
    }

    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);
        try {
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
            switch(item.getItemId()) {
                case DELETE_TRACK_ID:
                    // Only opens the confirmation; the deletion itself happens in
                    // delete_track_handler.
                    DialogGeneral.open(MainActivity.getInstance(), delete_track_handler, getActivity().getString(R.string.delete) + "\n" + selected_elem.getTitleStarted() + "\n" + selected_elem.getTitleInfo() + " ?");
                    break;
                case SEND_TRACK_ID:
                    try {
                        String tdata = DataBaseController.getTrackKML(getActivity().getBaseContext(), selected_elem.time);

                        // The file name is always track.kml, so each export writes to the same
                        // file.
                        File file = FileUtil.getExternalFile(LoggerUtil.MAIN_DIRECTORY, "track.kml", true);
                        // time is in seconds and is scaled to milliseconds for DateTimeUtil, e.g.
                        // 1,700,000,000 becomes 1,700,000,000,000; the long cast before
                        // multiplying keeps the product from overflowing int.
                        String res = kmlheader.replace("#PERIOD#", DateTimeUtil.getDateTime((long)selected_elem.time * 1000L)) + tdata + kmlfooter;
                        FileUtil.writeExternalFile(file, res, false);


                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_SUBJECT, "ViaLatM Track");
                        intent.putExtra(Intent.EXTRA_TEXT,  selected_elem.getTitleStarted() + "\n" + selected_elem.getTitleInfo());
                        try {
                            File att_file = FileUtil.getExternalFile(LoggerUtil.MAIN_DIRECTORY, "track.kml", false);
                            // The attachment is added only when a file is returned; any failure
                            // here is ignored, so the chooser still opens with the subject and
                            // text alone.
                            if(att_file!=null) intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(att_file));
                        }
                        catch(Exception e) {}
                        // This MIME type limits the chooser to apps that handle email messages.
                        intent.setType("message/rfc822");
                        startActivity(Intent.createChooser(intent, getString(R.string.send_email)));
                    }
                    catch(Exception er) { LoggerUtil.log(er); }
                    break;
            }
        }
        catch(Exception er) {}


        // Returning false leaves the selection unconsumed, so the framework may pass it to other
        // fragments' handlers; the switch ignores ids it does not own.
        return(false);
    }

}
