/*
 * Lets the user compose a text note with an optional photo and records it as an event. The gallery
 * and camera buttons start picker activities, and onActivityResult shrinks the chosen image into
 * the shared TEMP_PHOTO file. It then sets PHOTO_URI to "*" to mark a photo as pending. On send, a
 * plain message becomes a location event. A pending photo is instead copied to its own file and
 * stored as a database row, then uploaded at once if that setting is on. Text survives pause and
 * resume through TEXT, and onResume restores the preview, refills the template spinner and may
 * launch the camera once.
 */
package gps.tracker.beacon.pro;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.bratevik.vialatm_utils.FileUtil;
import com.bratevik.vialatm_utils.LoggerUtil;
import com.bratevik.vialatm_utils.NetworkUtil;
import com.bratevik.vialatm_utils.NumberUtil;
import com.bratevik.vialatm_utils.XMLUtil;

public final class FragmentSendMessage extends Fragment implements AdapterView.OnItemSelectedListener {

	/**
	 * Single instance handed out by getInstance and created on first request.
	 */
	private static FragmentSendMessage instance = null;
	
	private EditText MESSAGE = null;
	private Button button_send = null;
	private ImageButton
			button_gallery = null
		,   button_photo = null
	;
	private ImageView saved_photo = null;
	private LinearLayout photo_container = null;
	/**
	 * Rebuilt on every onResume: slot 0 is a hint and slots 1 to 10 are templates, so spinner
	 * positions map directly to indexes.
	 */
	private String[] ARRAY_SPINNER = null;
	private Spinner SPINNER = null;
	private ArrayAdapter ADAPTER = null;
	
	/**
	 * Message text kept while the view is paused; onResume copies it back into MESSAGE, and a send
	 * or clearPanel empties it.
	 */
	private String TEXT = "";
	/**
	 * Event handed to PhotoUploader; it must be set before send_photo runs, including when
	 * send_photo runs later from the confirmation dialog.
	 */
	private EventElement EVENT = null;

	/**
	 * Request codes that let onActivityResult tell a camera result from a gallery result.
	 */
	private static final int
			REQUEST_PHOTO = 1111
		,	REQUEST_GALLERY = 1112
	;
	/**
	 * AUTO_CAMERA is consumed by the next onResume. PHOTO_CREATED stays true after a successful
	 * capture or pick, so a later cancelled request does not drop the pending photo.
	 */
	private boolean
			AUTO_CAMERA = false
		,   PHOTO_CREATED = false		
	;
	public static final String MAIN_DIR_PHOTO = "MY_LOCATION_COMPANION/PHOTO";	
	public static final String TEMP_PHOTO = "foto.jpg";
	/**
	 * Not a real URI: null means no photo, and "*" means an image is waiting in TEMP_PHOTO. Being
	 * static, it outlives the fragment's views.
	 */
	private static String PHOTO_URI = null;
	
	private TextView 
			crtmsg_loc_undef = null
		, 	crtmsg_loc_resolved = null
		,   crtmsg_loc_tracking = null
	;
	private static final int
			IMAGE_HEIGHT = 1024
		,	IMAGE_WIDTH = 1024
	;
	/**
	 * Taken from DetectGPSLocation when the view is created and replaced by setCoordinates; it may
	 * stay null, and the send paths handle that.
	 */
	private Location GPS_LOCATION = null;
	
	/**
	 * Read from Settings in onCreateView; while true, setCoordinates ignores new fixes and the
	 * tracking label stays shown.
	 */
	private boolean TRACKING_MODE = false;

	public static final FragmentSendMessage getInstance() {
		if (instance == null) instance = new FragmentSendMessage();
		return(instance);
	}

	/**
	 * Only raises a flag; the camera actually opens at the next onResume, which clears the flag so
	 * it fires once.
	 */
	public final void setAutoCamera(boolean state){
		AUTO_CAMERA = state;
	} 

	/**
	 * Resets only the state fields, not the widgets; the next onResume writes the empty TEXT into
	 * MESSAGE and hides the photo container because PHOTO_URI is null.
	 */
	public final void clearPanel(){
		TEXT = "";
		PHOTO_URI = null;
		PHOTO_CREATED = false;
	}
	
	@Override
	public final void onCreate(Bundle save) {
		super.onCreate(save);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_send_message, container, false);
        
		// Cleared so an event from an earlier upload is never handed to a new one.
		EVENT = null;
		MESSAGE = (EditText)rootView.findViewById(R.id.sendmsg_text);
		button_send = (Button)rootView.findViewById(R.id.sendmsg_sendbutton);
		button_send.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				
				String msg = MESSAGE.getText().toString().trim();
				// Because && binds tighter than ||, this reads (non-blank text of at most 4000
				// chars) or a pending photo. Blank text with a photo passes, and so does 5000
				// chars with a photo; 5000 chars alone does not.
				if (!msg.equals("") && msg.length() <= 4000 || PHOTO_URI != null) {
					
					if (PHOTO_URI == null) {
						// Text-only path: spaces replace ';' and '~', the text gets the "#I#  "
						// prefix and is entity-escaped, and GPS_LOCATION goes along even when
						// null.
						SupervisorGPS.getInstance(getActivity().getBaseContext()).createEventWithLocation(getActivity().getBaseContext(), GPS_LOCATION, XMLUtil.entitify(("#I#  " + msg.trim()).replace(';', ' ').replace('~', ' ')), true);
					}
					else {
						// A null name means the copy failed: nothing is stored, but the form below
						// is still reset.
						String fname = saveFotoFile();
						if (fname != null) {	
							
							// The stored fix is preferred; otherwise the last known location from
							// SupervisorGPS is used.
							Location loc = ((GPS_LOCATION == null) ? SupervisorGPS.getInstance(getActivity().getBaseContext()).getLastKnownLocation(getActivity().getBaseContext()) : GPS_LOCATION);
							// With a fix the prefix is "G" plus latitude and longitude rounded to
							// 5 places, e.g. "G59.91234,10.75012"; without one it is "C" plus the
							// active cell description.
							String prefix = (loc == null ? "C"+SupervisorCellid.getInstance(getActivity().getBaseContext()).printActiveCellLocation() :"G"+NumberUtil.roundDouble(loc.getLatitude(), 5)+","+NumberUtil.roundDouble(loc.getLongitude(), 5));
							
							// Epoch seconds; the same value is used right after to look the new
							// row's ident back up.
							final int time = (int)(System.currentTimeMillis() / 1000l);
							final int status = 4;
							final String title = getActivity().getString(R.string.photo);
							// Prefix and user text joined by "###"; the message part may be empty
							// when only a photo is sent.
							final String text = prefix+"###"+msg;
							final int type = 0;
							final String param = fname;
							final int readed = 0;
							
							DataBaseController.insertEvent(getActivity().getBaseContext(), time, status, title, text, type, param, readed);
							final int ident = DataBaseController.getPhotoIdent(getActivity().getBaseContext(), time);
							
							// With this setting off, the photo is only recorded in the database
							// here.
							if (FragmentSettingsAdvanced.isUploadImmediately(getActivity().getBaseContext())) {
								EVENT = new EventElement(ident, time, status, title, text, type, param, readed);
								
								int connection = NetworkUtil.getStatus(getActivity().getBaseContext());
								// Wi-Fi skips the confirmation; any other status asks first
								// when the mobile-confirm setting is on, and the upload then runs
								// only if the user agrees.
								if (connection != NetworkUtil.STATUS_WIFI && FragmentSettingsAdvanced.isUploadConfirmMobi(getActivity().getBaseContext())) {
									// The dialog's listener, confirm_send_photo, calls send_photo
									// only for the positive button.
									DialogGeneral.open(MainActivity.getInstance(), confirm_send_photo, getActivity().getString(R.string.mobile_internet_connection));
								}
								else {
									send_photo();
								}
							}
						}
					}					
					// Any accepted send, even one whose photo copy failed, clears the text and
					// photo marker and leaves the screen.
					TEXT = "";
					MESSAGE.setText(TEXT);
					PHOTO_URI = null;
					MainActivity.getInstance().processBackButton();
				}
				else {
					// Reached for blank text without a photo, or text over 4000 chars without a
					// photo.
					DialogGeneral.open(MainActivity.getInstance(), getActivity().getBaseContext().getString(R.string.message_invalid_test));
				}
			}
		});				
		
		SPINNER = (Spinner)rootView.findViewById(R.id.sendmsg_msg_template);
		SPINNER.setOnItemSelectedListener(this);

		button_gallery = (ImageButton)rootView.findViewById(R.id.get_gallery);
		button_gallery.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				try {
					Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(i, REQUEST_GALLERY);
					// Marked pending as soon as the picker launches; onActivityResult keeps the
					// mark on success and clears it on cancel unless a photo already exists.
					PHOTO_URI = "*"; 
				}
				catch (Exception er) {
					LoggerUtil.log(er);
				}
			}
		});		
		button_photo = (ImageButton)rootView.findViewById(R.id.make_photo);
		button_photo.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent icamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				try {
					// The camera writes its full-size image straight into the shared temp file
					// named by EXTRA_OUTPUT.
					Uri PHOTO_URI_FILE = Uri.fromFile(FileUtil.getExternalFile(MAIN_DIR_PHOTO, TEMP_PHOTO)); 
					icamera.putExtra(MediaStore.EXTRA_OUTPUT, PHOTO_URI_FILE);
					startActivityForResult(icamera, REQUEST_PHOTO);
					PHOTO_URI = "*";
				}
				catch (Exception er) {
					LoggerUtil.log(er);
				}
			}
		});
		photo_container = (LinearLayout)rootView.findViewById(R.id.photo_container);
		saved_photo = (ImageView)rootView.findViewById(R.id.saved_photo);		
		// Photo files live on external storage, so both photo buttons are hidden when it is
		// unavailable.
		if (!FileUtil.isExternalStorageAvailable()) {
			button_photo.setVisibility(View.GONE);
			button_gallery.setVisibility(View.GONE);
		}
		
		Context cont = getActivity().getBaseContext();
		crtmsg_loc_undef = (TextView)rootView.findViewById(R.id.crtmsg_loc_undef);
		crtmsg_loc_resolved = (TextView)rootView.findViewById(R.id.crtmsg_loc_resolved);
		crtmsg_loc_tracking = (TextView)rootView.findViewById(R.id.crtmsg_loc_tracking);
		TRACKING_MODE = Settings.isTrackMode(cont);		
		GPS_LOCATION = DetectGPSLocation.getInstance().getLocation();
		
		// Exactly one of the three location labels ends up visible, chosen by tracking mode first
		// and then by whether a fix exists.
		if ( TRACKING_MODE ) {
			crtmsg_loc_tracking.setVisibility(View.VISIBLE);
			crtmsg_loc_resolved.setVisibility(View.GONE);
			crtmsg_loc_undef.setVisibility(View.GONE);
		}
		else {
			crtmsg_loc_tracking.setVisibility(View.GONE);
			if (GPS_LOCATION == null) { 
				crtmsg_loc_undef.setVisibility(View.VISIBLE);
				crtmsg_loc_resolved.setVisibility(View.GONE);
			}
			else {
				crtmsg_loc_undef.setVisibility(View.GONE);
				crtmsg_loc_resolved.setVisibility(View.VISIBLE);
			}
		}
		return(rootView);
	}
	
	/**
	 * Ignored in tracking mode; otherwise it stores the fix and switches the label to resolved. An
	 * exception, such as one from views not yet created, is swallowed.
	 */
	public final void setCoordinates(Location location){
		try {
			if (!TRACKING_MODE) {
				GPS_LOCATION = location;
				crtmsg_loc_undef.setVisibility(View.GONE);
				crtmsg_loc_resolved.setVisibility(View.VISIBLE);
			}
		}
		catch (final Exception e) { }		
	}

	/**
	 * True when a photo is pending or the trimmed text is not blank; it requires the view to have
	 * been created.
	 */
	public final boolean isDataEntered() {
        String message = MESSAGE.getText().toString().trim();
		return( (PHOTO_URI != null) || !message.equals("") );
    }	

	@Override
	public final void onResume() {		
		super.onResume();
		
		// The preview is always read back from TEMP_PHOTO. The button reads "save" when immediate
		// upload is off, since the photo is then only stored.
		if (PHOTO_URI != null) {
			try {
				saved_photo.setImageBitmap(BitmapFactory.decodeFile(FileUtil.getExternalFilePath(MAIN_DIR_PHOTO, TEMP_PHOTO)));			
				photo_container.setVisibility(View.VISIBLE);
				if (!FragmentSettingsAdvanced.isUploadImmediately(getActivity().getBaseContext()))
					button_send.setText(getActivity().getString(R.string.save_message));
				else
					button_send.setText(getActivity().getString(R.string.send_message));
			}
			catch (Exception er) {
				LoggerUtil.log(er);	
			}			
		}
		else {
			button_send.setText(getActivity().getString(R.string.send_message));
			photo_container.setVisibility(View.GONE);			
		}
		try {
			MainActivity.getInstance().setActionCheckinVisible(false);
			try {
				MESSAGE.requestFocus();
				// Restores the text saved by onPause before forcing the soft keyboard open.
				MESSAGE.setText(TEXT);
				
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput( InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);					
				imm.showSoftInput(MESSAGE, InputMethodManager.SHOW_FORCED);				
			}
			catch (final Exception e) { }
		}
		catch (final Exception e) { }
		try {
			MainActivity.getInstance().toolbarMenuIconVisible(false);
		}
		catch (final Exception e) { }
		
		try {
			// Refilled on each resume so template edits made in settings show up.
			fillArraySpinner();
		}
		catch (final Exception e) { }

		// Unlike the button path, this does not set PHOTO_URI; onActivityResult sets it only when
		// the capture succeeds.
		if (AUTO_CAMERA) {
			AUTO_CAMERA = false;
			
			Intent icamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			try {
				Uri PHOTO_URI_FILE = Uri.fromFile(FileUtil.getExternalFile(MAIN_DIR_PHOTO, TEMP_PHOTO)); 
				icamera.putExtra(MediaStore.EXTRA_OUTPUT, PHOTO_URI_FILE);
				startActivityForResult(icamera, REQUEST_PHOTO);
			}
			catch (Exception er) {
				LoggerUtil.log(er);
			}
			
		}
	}
	
	@Override
	public final void onPause() {
		// Saved first so onResume can restore the draft even if the later steps throw.
		TEXT = MESSAGE.getText().toString().trim();
		try {
			View view = getActivity().getCurrentFocus();
			if (view != null) {
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
		catch (final Exception e) { }
		try {
			MainActivity.getInstance().setActionCheckinVisible(true);
			MainActivity.getInstance().toolbarMenuIconVisible(true);
		}		
		catch (final Exception e) { }
		super.onPause();
	}
	
	@Override
	public final void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// Position 0 is the hint. Any other pick replaces the message text, and the spinner
		// returns to 0 so the same template can be chosen again.
		if (pos > 0) {
			MESSAGE.setText(ARRAY_SPINNER[pos]);
			SPINNER.setSelection(0);
		}
	}

	@Override
	public final void onNothingSelected(AdapterView<?> parent) {
	}

	public final void fillArraySpinner() {
		// entry 0 is the "select template" hint, 1..10 are the stored templates
		ARRAY_SPINNER = new String[11];
		ARRAY_SPINNER[0] =  getActivity().getBaseContext().getString(R.string.select_template);
		for(int k=1; k<11; k++){
			ARRAY_SPINNER[k] = FragmentSettingsMessages.getMessageTemplate(getActivity().getBaseContext(), k);
		}
		ADAPTER = new ArrayAdapter<String>(getActivity(), R.layout.msg_template_element, ARRAY_SPINNER);
		SPINNER.setAdapter(ADAPTER);
	}	
	
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// The camera wrote straight into TEMP_PHOTO, which is shrunk in place
			// to at most 1024 by 1024.
			if( requestCode == REQUEST_PHOTO && resultCode == Activity.RESULT_OK ){
				ImageUtil.resizeImage(FileUtil.getExternalFilePath(MAIN_DIR_PHOTO, TEMP_PHOTO), MAIN_DIR_PHOTO, TEMP_PHOTO, IMAGE_WIDTH, IMAGE_HEIGHT);					
				saved_photo.setImageBitmap(BitmapFactory.decodeFile(FileUtil.getExternalFilePath(MAIN_DIR_PHOTO, TEMP_PHOTO)));
				photo_container.setVisibility(View.VISIBLE);				
				PHOTO_URI = "*";
				// PHOTO_CREATED keeps this photo pending if a later camera or gallery request is
				// cancelled.
				PHOTO_CREATED = true;
			}
			else if( requestCode == REQUEST_GALLERY && resultCode == Activity.RESULT_OK && data != null ){
				Uri selectedImage = data.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };            
				Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
				String picturePath;
				try {
					cursor.moveToFirst();
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					picturePath = cursor.getString(columnIndex);                
				} finally {
					cursor.close();
				}
				ImageUtil.resizeImage(picturePath, MAIN_DIR_PHOTO, TEMP_PHOTO, IMAGE_WIDTH, IMAGE_HEIGHT);					
				saved_photo.setImageBitmap(BitmapFactory.decodeFile(FileUtil.getExternalFilePath(MAIN_DIR_PHOTO, TEMP_PHOTO)));
				PHOTO_URI = "*";
				PHOTO_CREATED = true;
			}
			else {
				// A cancel or failed result clears the marker set at launch, but only when no
				// photo was made earlier, so a cancelled retake keeps the previous one.
				if (!PHOTO_CREATED)
					PHOTO_URI = null;
			}
		}
		catch (Exception er) {
			LoggerUtil.log(er);
		}
	}
	
	/**
	 * Copies TEMP_PHOTO to "f" plus epoch seconds plus ".jpg" in the photo directory, using the
	 * same 1024 by 1024 bound. It returns null if that fails.
	 */
	public String saveFotoFile() {
		String fname = "f"+(System.currentTimeMillis() / 1000l)+".jpg";
		try {
			ImageUtil.resizeImage(FileUtil.getExternalFilePath(MAIN_DIR_PHOTO, TEMP_PHOTO), MAIN_DIR_PHOTO, fname, IMAGE_WIDTH, IMAGE_HEIGHT);
		}
		catch (Exception er) {
			LoggerUtil.log(er);	
			fname = null;
		}
		return(fname);
	}

	/**
	 * Answers the mobile-data confirmation; any button other than positive leaves the stored event
	 * without an upload.
	 */
	private DialogInterface.OnClickListener confirm_send_photo = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int id) {
			if (id == DialogInterface.BUTTON_POSITIVE) {
				send_photo();
			}
		}
	}; 

	/**
	 * Uploads the photo event held in EVENT; any exception is dropped silently.
	 */
	private void send_photo() {
		try {
			(new PhotoUploader(getActivity().getBaseContext(), EVENT)).upload();
		}
		catch (final Exception e) { }
	}
}
