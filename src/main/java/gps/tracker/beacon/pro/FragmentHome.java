/*
 * Runs the home screen. It shows the tracking duration and mileage, the last connection time,
 * optional magnetic sensor readings, a warning when uploads have stopped, and a list of events. A
 * toggle button chooses between the current tracking figures alone and those figures plus stored
 * totals from Settings, kept in DELTA_MILEAGE and DELTA_TIMER. Tapping an event saves its ident in
 * Settings, opens a viewer fragment chosen by the event's param, and marks the event read. A long
 * press offers deletion behind a confirmation dialog. refreshInfo and setDisplayType use views
 * created in onCreateView, and updateDisplayInfo reaches the screen through the static instance.
 */
package gps.tracker.beacon.pro;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bratevik.vialatm_utils.DateTimeUtil;
import com.bratevik.vialatm_utils.LoggerUtil;
import com.bratevik.vialatm_utils.NumberUtil;

public final class FragmentHome extends Fragment {

	/**
	 * Context menu group for this fragment, separate from FragmentHistory's group 1.
	 */
	private static final int UNIQUE_FRAGMENT_GROUP_HOME = 0;

    private static final int DELETE_EVENT_ID	= 2012;

	private static FragmentHome instance = null;
	public static  final FragmentHome getInstance() {
		if(instance==null) instance = new FragmentHome();
	    return(instance);
	}

	@Override
	public final void onCreate(Bundle save) {
		super.onCreate(save);
	}

    /**
     * Lets other code redraw the home figures without holding a reference. It does nothing when no
     * instance exists yet, and any exception is ignored, such as one raised because the views are
     * not created yet.
     */
    public static final void updateDisplayInfo(Context context) {
        if(instance!=null) {
            try {
                boolean dts = Settings.isDisplayTrackActive(context);
                instance.display_type_state = dts;
                instance.setDisplayType(dts);
            }
            catch(Exception e) {}
        }
    }
    /**
     * When state is true both offsets are 0, so only SupervisorGPS's tracking values are shown.
     * When it is false, the stored totals are added: tracking mileage 500 plus a stored total of
     * 12000 shows 12500. refreshInfo redraws right away.
     */
    public final void setDisplayType(boolean state) {
        if(state) {
            display_type_button.setText(getActivity().getBaseContext().getString(R.string.display_track_active));
            DELTA_MILEAGE = 0;
            DELTA_TIMER   = 0;
        }
        else {
            display_type_button.setText(getActivity().getBaseContext().getString(R.string.display_track_today));
            DELTA_MILEAGE = Settings.getTotalMileage(getActivity().getBaseContext());
            DELTA_TIMER   = Settings.getTotalTimer  (getActivity().getBaseContext());
        }
        refreshInfo();
    }
    /**
     * Reads the ident that the item click saved in Settings; returns null if the lookup throws.
     */
    public final EventElement getEventAdapterItem() {
        EventElement ret_elem = null;
        try {
            int ident = Settings.getSelectedEventIdent(getActivity().getApplicationContext());
            ret_elem = DataBaseController.getEvent(getActivity().getBaseContext(), ident);
        }
        catch(Exception e) {}
        return(ret_elem);
    }

    private EventAdapter  adapter  = null;
    private TextView LATEST_DURATION   = null;
	private TextView LATEST_MILEAGE    = null;
	private TextView LATEST_EVENTS     = null;
    private TextView MAGNETIC_VALUES   = null;

    private LinearLayout WARN_UPLOAD   = null;

    /**
     * Offsets added to the live mileage and duration in refreshInfo, set only by setDisplayType.
     */
    private int DELTA_MILEAGE = 0;
    private int DELTA_TIMER   = 0;

    private Button display_type_button = null;
    /**
     * Mirrors the setting in Settings; it is loaded in onCreateView and flipped by the button.
     */
    private boolean display_type_state = false;


	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_home, container, false);

		LATEST_DURATION  = (TextView)rootView.findViewById(R.id.LATEST_DURATION);
		LATEST_MILEAGE   = (TextView)rootView.findViewById(R.id.LATEST_MILEAGE);
		LATEST_EVENTS    = (TextView)rootView.findViewById(R.id.LATEST_EVENTS);
        WARN_UPLOAD      = (LinearLayout)rootView.findViewById(R.id.WARN_UPLOAD);

        MAGNETIC_VALUES  = (TextView)rootView.findViewById(R.id.MAGNETIC_VALUES);
        // The magnetic views may be missing from the layout, so the block is configured only when
        // MAGNETIC_VALUES exists.
        if(MAGNETIC_VALUES!=null) {
            LinearLayout MAGNETIC_BLOCK  = (LinearLayout)rootView.findViewById(R.id.MAGNETIC_BLOCK);
            if(FragmentSettingsAdvanced.isDisplayMagnetic(getActivity().getApplicationContext())) MAGNETIC_BLOCK.setVisibility(View.VISIBLE);
            else                                                                                  MAGNETIC_BLOCK.setVisibility(View.GONE);
        }


        adapter = new EventAdapter(getActivity().getApplicationContext());
		final ListView listview = (ListView) rootView.findViewById(R.id.eventview);
		listview.setAdapter(adapter);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		       public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		    	   EventElement elem = (EventElement)adapter.getItem(position);
                   // Saved before switching fragments, so getEventAdapterItem can find this event.
                   Settings.setSelectedEventIdent(getActivity().getApplicationContext(), elem.ident);
		    	   // With no param, the text view opens only for event text longer than 32
		    	   // characters, and shorter events are just marked read. Otherwise the first
		    	   // param character picks the viewer: 'P' opens the map, 'f' opens the photo, and
		    	   // any other character opens the image.
		    	   if((elem.param==null)||(elem.param.equals(""))) {
		    		   if(elem.event.length()>32) MainActivity.getInstance().displayFragment(MainActivity.idFragmentMessageText);
		    	   }
		    	   else {
                       if(elem.param.charAt(0)=='P')       MainActivity.getInstance().displayFragment(MainActivity.idFragmentMessageMap);
                       else if(elem.param.charAt(0)=='f')  MainActivity.getInstance().displayFragment(MainActivity.idFragmentMessagePhoto);
                       else                                MainActivity.getInstance().displayFragment(MainActivity.idFragmentMessageImage);
                   }
		    	   // Marked read both in the database and on the in-memory element, so the list
		    	   // redraws without reloading.
		    	   DataBaseController.markEvent(getActivity().getBaseContext(), elem.ident);
		    	   elem.readed = 1;
		    	   adapter.notifyDataSetChanged();
		       }
		});

        registerForContextMenu(listview);

        display_type_button = (Button)rootView.findViewById(R.id.butSDisplayType);
        display_type_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the state, saves it, then applies it, so the choice survives a restart.
                display_type_state = !display_type_state;
                Settings.setDisplayTrackActive(getActivity().getBaseContext(), display_type_state);
                setDisplayType(display_type_state);
            }

        });
        // setDisplayType calls refreshInfo, which uses the adapter and text views, so this must
        // come after they are assigned above.
        display_type_state = Settings.isDisplayTrackActive(getActivity().getBaseContext());
        setDisplayType(display_type_state);

		return(rootView);
	}

	public final void displayWarningIfNeed(Context context) {
	    boolean is_need = false;

	    long ltimer = Settings.getLastConnectionTime(context);
	    // A time of 0 or less means no connection has been recorded, and no warning is shown.
	    if(ltimer>0) {
	        // warn after twice the configured upload interval (minutes) has passed
	        long interval = FragmentSettingsBasic.getMobileInternetConnectionInterval(context) * 60L * 1000L * 2L;

            // For an interval of 15 minutes the limit is 15 × 60 × 1000 × 2 = 1,800,000 ms, which
            // is 30 minutes.
            if((System.currentTimeMillis()-ltimer)>interval) is_need = true;
        }

        if(is_need) WARN_UPLOAD.setVisibility(View.VISIBLE);
        else        WARN_UPLOAD.setVisibility(View.GONE);
    }

	public final void refreshInfo() {
        // Needs the fragment to be attached, because getActivity is dereferenced here and below.
        Context context = getActivity().getApplicationContext();

        if((MAGNETIC_VALUES!=null)&&(FragmentSettingsAdvanced.isDisplayMagnetic(context))) {
            MAGNETIC_VALUES.setText(MagneticSensor.getInstance(context).getValues());
        }

		// Duration and mileage are read from SupervisorGPS on every refresh and offset by the
		// deltas chosen in setDisplayType.
		LATEST_DURATION.setText(DateTimeUtil.getFormatedDuration(SupervisorGPS.getInstance(getActivity().getBaseContext()).getTrackingDuration() + DELTA_TIMER));
		LATEST_MILEAGE.setText(NumberUtil.formatDistance(SupervisorGPS.getInstance(getActivity().getBaseContext()).TRACKING_MILEAGE + DELTA_MILEAGE));
		LATEST_EVENTS.setText(getString(R.string.latest_events) + " " + Settings.getStrLastConnectionTime(getActivity().getBaseContext()));

        displayWarningIfNeed(context);

        // The event list is reloaded on every refresh, so deletions and new events appear here.
        adapter.refreshList(context);
	}


    private DialogInterface.OnClickListener delete_event_handler = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            if(id==DialogInterface.BUTTON_POSITIVE) {
                // Only the positive button deletes; the whole element is passed to the database,
                // and refreshInfo then reloads the list.
                DataBaseController.delMessage(getActivity().getBaseContext(), selected_elem);
                refreshInfo();
            }
        }
    };

    private EventElement selected_elem = null;

    @Override
    public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        try {
            super.onCreateContextMenu(menu, v, menuInfo);
            AdapterView.AdapterContextMenuInfo menuInfoAdapter = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // Stored so that the menu handler and delete_event_handler act on the element that was
            // long-pressed.
            selected_elem = (EventElement) adapter.getItem(menuInfoAdapter.position);
            menu.setHeaderTitle(selected_elem.getTitle());
            menu.add(UNIQUE_FRAGMENT_GROUP_HOME, DELETE_EVENT_ID, 0, getActivity().getString(R.string.delete));
        }
        catch(Exception er) { LoggerUtil.log(er); }
    }

    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);
        try {
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
            switch(item.getItemId()) {
                case DELETE_EVENT_ID:
                    // Only opens the confirmation; delete_event_handler deletes the event if the
                    // user confirms.
                    DialogGeneral.open(MainActivity.getInstance(), delete_event_handler, getActivity().getString(R.string.delete) + "\n" + selected_elem.getTitle() + " ?");
                    break;
            }
        }
        catch(Exception er) {}
        // Returning false leaves the selection unconsumed, so it may also reach other fragments;
        // the switch ignores ids it does not own.
        return(false);
    }


}
