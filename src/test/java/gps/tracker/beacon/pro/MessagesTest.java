package gps.tracker.beacon.pro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.bratevik.vialatm_utils.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 7 and 8: check-in messages, typed and with a photo. */
public class MessagesTest extends AppTest {

    /** Starts the app and waits for its first upload, so the next packet is not held back. */
    private MainActivity start() throws Exception {
        MainActivity activity = launch().get();
        waitFor(() -> Settings.getLastConnectionTime(app) > 0);
        return activity;
    }


    @Test
    public void aTypedMessageIsUploadedAndComesBackAsAnEvent() throws Exception {
        // Location must be on for the check-in screen to get the fix fed below.
        enableGps();
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_checkin);
        idle();
        // A fix that comes while the screen is open shows there.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.crtmsg_loc_undef).getVisibility());
        feed(47.0, 8.0);
        assertEquals(View.GONE, activity.findViewById(R.id.crtmsg_loc_undef).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.crtmsg_loc_resolved).getVisibility());
        EditText text = (EditText) activity.findViewById(R.id.sendmsg_text);
        View send = activity.findViewById(R.id.sendmsg_sendbutton);

        // With the text still empty, send shows the invalid-message dialog.
        send.performClick();
        idle();
        assertEquals(app.getString(R.string.message_invalid_test), dialogMessage());

        Spinner templates = (Spinner) activity.findViewById(R.id.sendmsg_msg_template);
        // Picking template 1 fills the text box.
        templates.setSelection(1);
        idle();
        assertEquals("I am here", text.getText().toString());

        // The first upload's answer moved the event stamp to now; back it off so this second's
        // events count as new.
        Settings.setEventStamp(app, (int) (System.currentTimeMillis() / 1000) - 60);
        send.performClick();
        idle();
        // A successful send returns to Home.
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragment_place) instanceof FragmentHome);
        waitFor(() -> DataBaseController.getAllEvents(app).get(0).event.trim().equals("I am here"));
        String imei = Settings.getDeviceIMEI(app);
        // Index 1 is the point right after the first upload's ONLINE record.
        assertTrue(server.points(imei).get(1).startsWith("<evt e=\"#I#  I am here\""));
        assertEquals("0", DataBaseController.getWaitingForUpload(app));
        ListView events = (ListView) activity.findViewById(R.id.eventview);
        // That makes the four demo events plus the one from this message.
        assertEquals(5, events.getAdapter().getCount());
    }

    @Test
    public void aPhotoBecomesAnEventIsUploadedAfterConfirmingAndIsMarkedSent() throws Exception {
        // A mobile connection makes the photo upload ask for confirmation first.
        network(ConnectivityManager.TYPE_MOBILE);
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_photo);
        idle();
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());

        // The camera writes its picture to the temp file and answers RESULT_OK.
        File temp = new File(FileUtil.getExternalFilePath(FragmentSendMessage.MAIN_DIR_PHOTO, FragmentSendMessage.TEMP_PHOTO));
        temp.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(temp)) {
            // A 40 x 30 JPEG at quality 90 is enough to stand in for the camera's output.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result data is null, so the app must read the picture from the temp file.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        idle();
        ((EditText) activity.findViewById(R.id.sendmsg_text)).setText("Gate");
        activity.findViewById(R.id.sendmsg_sendbutton).performClick();
        idle();

        EventElement photo = DataBaseController.getAllEvents(app).get(0);
        assertEquals(4, photo.status);
        // The event text ends with "###" followed by the typed caption.
        assertTrue(photo.event.endsWith("###Gate"));
        // Off Wi-Fi the upload waits for a yes.
        assertEquals(app.getString(R.string.mobile_internet_connection), dialogMessage());
        // Nothing reaches the server before the yes.
        assertNull(server.photo(photo.param));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        answer(confirm, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> DataBaseController.getMarkPhoto(app, photo.ident) == 1);
        File saved = FileUtil.getExternalFile(FragmentSendMessage.MAIN_DIR_PHOTO, photo.param, false);
        // The server's copy must match the photo saved under the event's param, byte for byte.
        assertArrayEquals(Files.readAllBytes(saved.toPath()), server.photo(photo.param));

        // Home's newest event now is the photo: its 'f' param opens the photo screen, without a send button.
        ListView events = (ListView) activity.findViewById(R.id.eventview);
        events.performItemClick(events.getAdapter().getView(0, null, events), 0, 0);
        idle();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragment_place) instanceof FragmentMessagePhoto);
        assertEquals(View.GONE, activity.findViewById(R.id.sendmsg_sendbutton).getVisibility());
    }
}
