/*
 * Shows one event taken from the home screen's selected item: its date, its text and, when the
 * event string starts with 'G', a photo position. onCreateView fills the views and wires three
 * buttons: upload the photo, show it on the map, or email it. assembleText builds the shared text
 * and copies it to the clipboard. onResume loads the image from the external photo folder, and
 * onResume and onPause hide and restore the toolbar menu icon. refreshState re-reads the upload
 * mark after an upload.
 */
package gps.tracker.beacon.pro;

import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratevik.vialatm_utils.DateTimeUtil;
import com.bratevik.vialatm_utils.FileUtil;
import com.bratevik.vialatm_utils.NetworkUtil;

import java.io.File;

public final class FragmentMessagePhoto extends Fragment {
	/**
	 * Both placeholders receive the same position string taken from photo.
	 */
	public static final String MAP_POS="http://maps.google.com/?q=#MRK#&ll=#POS#&z=14";
	
	private static FragmentMessagePhoto instance=null;
	private EventElement event=null;
	private Button button_send=null;
	private ImageView image=null;
	private ImageButton button_onmap=null;
	private ImageButton button_email=null;
	private String photo=null;
	private TextView event_date=null;
	private TextView event_text=null;
	private TextView clipboard_text=null;
	
	/**
	 * Returns one shared instance, so fields from the previous display remain until onCreateView
	 * overwrites them.
	 */
	public static final FragmentMessagePhoto getInstance()
	{
		if(instance==null) instance=new FragmentMessagePhoto();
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
		View v=inflater.inflate(R.layout.fragment_message_photo, container, false);
		event_date=(TextView)v.findViewById(R.id.event_time);
		event_text=(TextView)v.findViewById(R.id.event_text);
		clipboard_text=(TextView)v.findViewById(R.id.info_clipboard);
		
		image=(ImageView) v.findViewById(R.id.event_image);
		// Cleared on every view creation so a previous event's position cannot leak into this one.
		photo=null;
		try{
			event=FragmentHome.getInstance().getEventAdapterItem();
			if(event!=null)
			{
				MainActivity.getInstance().setTitle(event.title);
				// The stored time is multiplied by 1000 to get milliseconds; the 1000L literal
				// keeps the product in long arithmetic.
				event_date.setText(DateTimeUtil.getFormatedDateTime(1000L*event.time));
				event_text.setText("");
				// For example, "G59.9,10.7###hello" splits into the photo part "G59.9,10.7" and
				// the text "hello".
				String[] parts=event.event.split("###");
				// An empty event string throws here and the catch below swallows it, leaving photo
				// null and the text blank.
				if(event.event.charAt(0)=='G')	photo=parts[0];
				if(parts.length>1 && !parts[1].trim().equals("")) event_text.setText(parts[1].trim());
			}
		}catch(Exception e){}
		
		button_send=(Button)v.findViewById(R.id.sendmsg_sendbutton);
		button_send.setOnClickListener(new View.OnClickListener()
		{ 
	        public void onClick(View v) {
	            //Button send photo...........................................
	        	if(NetworkUtil.getStatus(getActivity().getBaseContext())==NetworkUtil.STATUS_WIFI || !FragmentSettingsAdvanced.isUploadConfirmMobi(getActivity().getBaseContext()))
	        		send_photo();
	        	else
	        		DialogGeneral.open(MainActivity.getInstance(), confirm_send_photo, getActivity().getString(R.string.mobile_internet_connection));
	        }
	    });		
		
		button_send.setEnabled(true);
		// A positive type is the photo mark that refreshState reads from the database, and it
		// hides the send button.
		if(event!=null && event.type>0) button_send.setVisibility(View.GONE); 
			
		button_onmap=(ImageButton)v.findViewById(R.id.show_onmap);
		button_onmap.setOnClickListener(new View.OnClickListener()
		{ 
	        public void onClick(View v) {
	        	FragmentMapOsmdroid.getInstance().setPhotoMode(photo);
	        	MainActivity.getInstance().displayFragment(MainActivity.idFragmentMapOsmdroid);
	        }
		});
	
		// Without a position there is nothing to show on the map.
		if(photo==null)
			button_onmap.setVisibility(View.GONE);

		
		button_email=(ImageButton)v.findViewById(R.id.send_email);
		button_email.setOnClickListener(new View.OnClickListener()
		{ 
	        public void onClick(View v) {
	            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	        	emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name)+" :: "+getString(R.string.photo));
	        	emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, assembleText());
	        	try{
		        	// The attachment is looked up by event.param; if it is missing or the lookup
		        	// throws, the email is sent without it.
		        	File att_file=FileUtil.getExternalFile(FragmentSendMessage.MAIN_DIR_PHOTO, event.param, false);
					if(att_file!=null) emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(att_file));
	        	}catch(Exception e){}	
				 emailIntent.setType("message/rfc822");
				 startActivity(Intent.createChooser(emailIntent, FragmentMessagePhoto.this.getString(R.string.send_email)));
			}
		});
		
		// Called here only so the clipboard is filled and the hint's visibility is set; the
		// returned text is discarded.
		assembleText();
				
		return v;
	}

	/**
	 * Joins date and text, adds the map template with the 'G' prefix removed, copies the result to
	 * the clipboard and returns it.
	 */
	private String assembleText()
	{
		String text=event_date.getText()+"\n"+event_text.getText();
		
		if(photo!=null)
		{
			String ll=photo.substring(1);
			text+="\n"+MAP_POS.replace("#MRK#",ll).replace("#POS#",ll);
		}
		
		final Context context=getActivity().getBaseContext();
		try{
    	  ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    	  ClipData clip = ClipData.newPlainText("", text);
    	  clipboard.setPrimaryClip(clip);
		}catch(Exception e){}
		
		// With both fields empty the text is just "\n", which trims to empty, so the clipboard
		// hint is hidden.
		if(text.trim().equals(""))
			clipboard_text.setVisibility(View.GONE);
		else
			clipboard_text.setVisibility(View.VISIBLE);
		
		return text;
	}
	
	@Override 
    public final void onResume() 
	{	
		super.onResume();
		
		try
		{
			// If the file cannot be decoded, decodeFile returns null and the image view is
			// cleared.
			if(event!=null) image.setImageBitmap(BitmapFactory.decodeFile(FileUtil.getExternalFilePath(FragmentSendMessage.MAIN_DIR_PHOTO, event.param)));
		}catch(Exception e){}
		
		MainActivity.getInstance().toolbarMenuIconVisible(false);
    }
	@Override 
    public final void onPause() 
	{	MainActivity.getInstance().toolbarMenuIconVisible(true); super.onPause();}

	////////////////////////////////////////////send photo////////////////////////////////////////////////////////////
	private DialogInterface.OnClickListener confirm_send_photo= new DialogInterface.OnClickListener()
	{ 
	       public void onClick(DialogInterface dialog, int id) 
	       { if (id == DialogInterface.BUTTON_POSITIVE) send_photo(); } 
	};
	
	private void send_photo()
	{
		try{
			PhotoUploader uploader=new PhotoUploader(getActivity().getBaseContext(), event);
			uploader.upload();
			// Disabled once the upload starts; refreshState turns it back on while the mark is
			// still zero.
			button_send.setEnabled(false);
		}catch(Exception e){}
	}
	
	//Refresh (sent/did not sent) state............................
	public void refreshState()
	{
		try{
			if(event!=null)
			{
				event.type = DataBaseController.getMarkPhoto(getActivity().getBaseContext(), event.ident);
				if(event.type>0) button_send.setVisibility(View.GONE); else button_send.setEnabled(true);
			}
		}catch(Exception e){}		
	}

}
