/*
 * Shows the stored zones in a list and lets the user add a new one. A button inserts a zone with
 * default values through DataBaseController and then reloads the list. refreshZoneList lets other
 * code reload the same adapter.
 */
package gps.tracker.beacon.pro;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

public final class FragmentZone extends Fragment {
	
	/**
	 * Created on first getInstance call and reused afterwards.
	 */
	private static FragmentZone instance = null;
	
	private ZoneAdapter adapter = null;
	private Button add_place_button = null;

    public static final FragmentZone getInstance() {
        if(instance == null) {
        	instance = new FragmentZone();
        }
        
        return instance;
    }
	
	/**
	 * Public and without arguments, as the framework requires when it recreates a fragment.
	 */
	public FragmentZone () {
    }
	
	@Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	
	@Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_zone, container, false);
        
        // A new adapter is built each time the view is created, and refreshZoneList reloads
        // whichever adapter was built last.
        adapter = new ZoneAdapter(getActivity().getApplicationContext());
        final ListView listview = (ListView) rootView.findViewById(R.id.zoneview);
        listview.setAdapter(adapter);

        add_place_button = (Button) rootView.findViewById(R.id.butAddZone);
        add_place_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // New Zone insert
                DataBaseController.insertZone(getActivity().getBaseContext(), (int) (System.currentTimeMillis() / 1000L), "New zone", "1");
                // The list does not update itself after an insert, so it is reloaded here.
                adapter.refreshList(getActivity().getBaseContext());
            }
        });

        return rootView;        
    }
	
	// List update
    public final void refreshZoneList() {
		// Needs the view to have been created and the fragment to be attached; otherwise adapter
		// or getActivity() is null.
		final Context context = getActivity().getApplicationContext();
		adapter.refreshList(context);
	}
}
