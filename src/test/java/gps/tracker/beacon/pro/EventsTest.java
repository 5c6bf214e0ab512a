package gps.tracker.beacon.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 6: the events on Home. */
public class EventsTest extends AppTest {

    private MainActivity activity;

    private ListView events() {
        return (ListView) activity.findViewById(R.id.eventview);
    }

    /** Taps the event at the position and returns the screen it opened. */
    private Fragment tap(int position) {
        // The clicked item is marked read, and the screen shown is taken before Home is brought
        // back. Going back lets the next tap find the list again.
        ListView list = events();
        EventElement elem = (EventElement) list.getAdapter().getItem(position);
        // The view is built fresh from the adapter, and the position is passed as the row id too.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
        assertEquals(1, DataBaseController.getEvent(app, elem.ident).readed);
        Fragment shown = activity.getFragmentManager().findFragmentById(R.id.fragment_place);
        activity.displayFragment(MainActivity.idFragmentHome);
        idle();
        return shown;
    }

    @Test
    public void aTapOpensTheScreenItsParamPicksAndMarksTheEventRead() throws Exception {
        // These are the four demo events that a fresh launch shows.
        activity = launch().get();
        // Newest first: Info (short, no param), Message ('*'), Warning ('P...'), Alarm (long, no param).
        assertTrue(tap(3) instanceof FragmentMessageText);
        assertTrue(tap(2) instanceof FragmentMessageMap);
        assertTrue(tap(1) instanceof FragmentMessageImage);
        assertTrue(tap(0) instanceof FragmentHome);
    }

    @Test
    public void theContextMenuDeletesTheEvent() throws Exception {
        activity = launch().get();
        ListView list = events();
        EventElement elem = (EventElement) list.getAdapter().getItem(0);
        list.getChildAt(0).performLongClick();
        idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(0);
        idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().endsWith(elem.getTitle() + " ?"));
        answer(confirm, DialogInterface.BUTTON_POSITIVE);
        assertNull(DataBaseController.getEvent(app, elem.ident));
        assertEquals(3, events().getAdapter().getCount());
    }

    @Test
    public void theOverdueWarningShowsPastTwiceTheUploadInterval() throws Exception {
        activity = launch().get();
        // Waits for the first upload, so its late answer cannot overwrite the connection time set
        // below.
        waitFor(() -> Settings.getLastConnectionTime(app) > 0);
        View warning = activity.findViewById(R.id.WARN_UPLOAD);
        // The interval is 15 minutes, so the warning comes after 30.
        for (int minutes : new int[] {31, 29}) {
            prefs().edit()
                    .putLong("PRM_LastConnectionTime", System.currentTimeMillis() - minutes * 60000L).commit();
            // This broadcast makes Home recheck the warning.
            app.sendBroadcast(new Intent("gps.tracker.beacon.pro.StateTrackGPS"));
            idle();
            assertEquals(minutes > 30 ? View.VISIBLE : View.GONE, warning.getVisibility());
        }
    }
}
