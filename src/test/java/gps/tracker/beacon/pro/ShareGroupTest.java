package gps.tracker.beacon.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 11 and 12: the share link and the group, through the server. */
public class ShareGroupTest extends AppTest {

    /**
     * Each test sets this before the helpers use it.
     */
    private MainActivity activity;

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the view and returns the dialog it opens. */
    private AlertDialog dialogOf(int id) {
        activity.findViewById(id).performClick();
        idle();
        // idle has run the click, so the latest dialog is the one it opened.
        return ShadowAlertDialog.getLatestAlertDialog();
    }


    @Test
    public void aShareIsCreatedUpdatedAndRemovedAndTooSoonATimeIsRefused() throws Exception {
        activity = launch().get();
        activity.displayFragment(MainActivity.idFragmentShare);
        idle();
        String imei = Settings.getDeviceIMEI(app);
        Button action = (Button) activity.findViewById(R.id.butShareAddDel);

        Calendar soon = Calendar.getInstance();
        // A time only five minutes ahead is refused with share_invalid_datetime.
        soon.add(Calendar.MINUTE, 5);
        TimePickerDialog time = (TimePickerDialog) dialogOf(R.id.butSetTime);
        time.updateTime(soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE));
        answer(time, DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.share_invalid_datetime), dialogMessage());

        // This creates the share with the default time. The button switching to "remove" marks the
        // server's answer.
        action.performClick();
        waitFor(() -> text(R.id.butShareAddDel).equals(app.getString(R.string.share_remove)));
        long created = server.shareValidTo(imei);
        assertEquals(Settings.getObserverDateTime(app), created);
        // The validity is in seconds, so it is scaled to milliseconds before comparing with the
        // clock.
        assertTrue(created * 1000L > System.currentTimeMillis());

        Calendar later = Calendar.getInstance();
        later.add(Calendar.DAY_OF_MONTH, 2);
        DatePickerDialog date = (DatePickerDialog) dialogOf(R.id.butSetDate);
        date.updateDate(later.get(Calendar.YEAR), later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH));
        answer(date, DialogInterface.BUTTON_POSITIVE);
        // A changed date turns the button into "update" before anything is sent.
        assertEquals(app.getString(R.string.share_update), text(R.id.butShareAddDel));
        action.performClick();
        waitFor(() -> text(R.id.butShareAddDel).equals(app.getString(R.string.share_remove)));
        // 86400 seconds is one day; the new end is two days out, so it lands more than a day past
        // the first.
        assertTrue(server.shareValidTo(imei) > created + 86400);
        assertEquals(Settings.getObserverDateTime(app), server.shareValidTo(imei));

        action.performClick();
        waitFor(() -> text(R.id.butShareAddDel).equals(app.getString(R.string.share_create)));
        // Removing the share clears both the server's validity and the stored one to 0.
        assertEquals(0, server.shareValidTo(imei));
        assertEquals(0, Settings.getObserverDateTime(app));
    }

    /** Taps the block, types the text into its dialog and waits for the server's answer. */
    private void enter(int block, String value) throws Exception {
        AlertDialog dialog = dialogOf(block);
        ((EditText) shadowOf(dialog).getView()).setText(value);
        answer(dialog, DialogInterface.BUTTON_POSITIVE);
        // butSendLink being enabled again is the sign that the request has finished.
        waitFor(() -> activity.findViewById(R.id.butSendLink).isEnabled());
    }

    @Test
    public void theDeviceIsNamedNamesItsGroupAndJoinsAnother() throws Exception {
        ActivityController<MainActivity> controller = launch();
        activity = controller.get();
        // This count is taken before the group screen starts its requests, so only the new threads
        // are counted below.
        long threads = dispatchers();
        activity.displayFragment(MainActivity.idFragmentGroup);
        idle();
        waitFor(() -> activity.findViewById(R.id.butSendLink).isEnabled());
        String imei = Settings.getDeviceIMEI(app);
        // The number returned is the boss device's group id, joined below as "id/Team".
        int boss = server.addDevice("V111111111111111", "Boss", "Team");

        enter(R.id.my_name_block, "Truck 7");
        assertEquals("Truck 7", server.title(imei));
        assertEquals("Truck 7", text(R.id.my_name_name));

        enter(R.id.my_group_block, "Crew");
        assertEquals("Crew", server.groupName(imei));
        // A group shows as "id/name".
        assertEquals(server.currentGroup(imei) + "/Crew", text(R.id.my_group_name));

        enter(R.id.cur_group_block, boss + "/Team");
        assertEquals(boss, server.currentGroup(imei));
        assertEquals(boss + "/Team", text(R.id.cur_group_name));

        // No group 99 exists, so the join is refused and the current group is kept.
        enter(R.id.cur_group_block, "99");
        assertEquals(app.getString(R.string.group_not_found), dialogMessage());
        assertEquals(boss, server.currentGroup(imei));
        // All the requests went through one queue.
        assertTrue(dispatchers() - threads <= 4);

        // A request that fails once the screen has turned still tells of the problem.
        server.stop();
        // The group screen is opened and left again, then the activity is recreated. The failure
        // therefore arrives after the fragment is gone, and its dialog must still show on the new
        // activity.
        activity.displayFragment(MainActivity.idFragmentHome);
        activity.displayFragment(MainActivity.idFragmentGroup);
        activity.getFragmentManager().executePendingTransactions();
        activity.displayFragment(MainActivity.idFragmentHome);
        activity.getFragmentManager().executePendingTransactions();
        controller.recreate();
        waitFor(() -> ScreensTest.dialog(controller.get()) != null);
        assertEquals(app.getString(R.string.internet_problem), dialogMessage());
    }

    /** Live Volley network threads; each request queue runs four. */
    private static long dispatchers() {
        // This counts NetworkDispatcher threads across the whole JVM, so only a difference between
        // two counts says anything.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }
}
