/*
 * Shows a text-only event chosen on the home screen, filling the date and body from the selected
 * adapter item in onCreateView. It hides the toolbar menu icon while visible and restores it on
 * pause.
 */
package gps.tracker.beacon.pro;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratevik.vialatm_utils.DateTimeUtil;

public final class FragmentMessageText extends Fragment {
	private static FragmentMessageText instance=null;
	
	/**
	 * One shared instance is reused; each view creation reads the current selection again.
	 */
	public static final FragmentMessageText getInstance()
	{
		if(instance==null) instance=new FragmentMessageText();
		return instance;
	}
	
	@Override
    public final void onCreate(Bundle save)
    {
		super.onCreate(save);
    }
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
    {
		View v=inflater.inflate(R.layout.fragment_message_text, container, false);
		TextView event_date=(TextView)v.findViewById(R.id.event_time);
		TextView event_text=(TextView)v.findViewById(R.id.event_text);
		EventElement event=FragmentHome.getInstance().getEventAdapterItem();
		if(event!=null)
		{
			MainActivity.getInstance().setTitle(event.title);
			// The stored time is in seconds, so it is multiplied by 1000L to get milliseconds.
			event_date.setText(DateTimeUtil.getFormatedDateTime(1000L*event.time));
			// The full event string is shown unchanged, with no photo-part splitting.
			event_text.setText(event.event);
		}
		return v;
	}
	
	@Override 
    public final void onResume() 
	{
		super.onResume();
		MainActivity.getInstance().toolbarMenuIconVisible(false);
    }
	
	@Override 
    public final void onPause() 
	{	MainActivity.getInstance().toolbarMenuIconVisible(true); super.onPause();}
}
