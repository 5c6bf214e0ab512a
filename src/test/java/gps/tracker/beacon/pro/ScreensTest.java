package gps.tracker.beacon.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;

public class ScreensTest extends AppTest {

    /**
     * One day is 86400000 ms.
     */
    private static final long DAY = 24 * 3600000L;

    @Test
    public void drawerItemShowsItsScreenAndBackLeavesASettingsSubScreen() {
        MainActivity activity = launch().get();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // The MENU key toggles the drawer.
        key(activity, KeyEvent.KEYCODE_MENU);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        key(activity, KeyEvent.KEYCODE_MENU);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        navigationButton(activity).performClick();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        ArrayList<View> rows = new ArrayList<View>();
        // findViewsWithText matches any row whose text contains "Settings", and the first match is
        // taken.
        activity.findViewById(R.id.nav_view).findViewsWithText(rows, "Settings", View.FIND_VIEWS_WITH_TEXT);
        rows.get(0).performClick();
        idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals("Settings", title(activity));
        assertTrue(onScreen(activity) instanceof FragmentSettingsBasic);

        assertTrue(openPreference(activity, "Tracker settings") instanceof FragmentSettingsTracker);
        assertEquals("Tracker settings", title(activity));
        // On a settings sub-screen this button is the back icon, so it returns without opening the
        // drawer.
        navigationButton(activity).performClick();
        idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals("Settings", title(activity));
        assertTrue(onScreen(activity) instanceof FragmentSettingsBasic);

        // Back goes to Home, and Back on Home leaves the app.
        key(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(onScreen(activity) instanceof FragmentHome);
        key(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aboutShowsVersionZoneAndAccountAndMailsTheTechInfo() throws Exception {
        MainActivity activity = launch().get();
        View about = show(activity, R.id.nav_about).getView();
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertEquals("GPS Tracker (" + version + ")", text(about, R.id.txtAboutVersion));
        // The expected shape is three letters, a comma, two digits, a four-digit number, the time,
        // then a GMT offset with sign.
        assertTrue(text(about, R.id.txtAboutGMT).matches("\\w{3},\\d\\d \\d{4} \\d\\d:\\d\\d:\\d\\d GMT[+-]\\d\\d:\\d\\d"));
        assertEquals(View.GONE, about.findViewById(R.id.butAboutAccountInfoDisplay).getVisibility());
        about.findViewById(R.id.butAboutAccountInfo).performClick();
        assertEquals(View.VISIBLE, about.findViewById(R.id.butAboutAccountInfoDisplay).getVisibility());
        assertEquals("V000000000000000", text(about, R.id.BROWSER_LOGIN));
        assertEquals("<DEVICE_PASSWORD>", text(about, R.id.BROWSER_PASSW));

        about.findViewById(R.id.butAboutTechSupport).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@tracker-service.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The clock line differs between the two calls, so it is removed from both sides. ".*"
        // stops at the newline, so only that line goes.
        String clock = "App DateTime: .*\n";
        assertEquals(("Please describe the problem: " + MainUtil.getTechInfo(app)).replaceAll(clock, ""),
                mail.getStringExtra(Intent.EXTRA_TEXT).replaceAll(clock, ""));

        about.findViewById(R.id.butAboutWebClient).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("https://www.tracker-service.example/bt.html?token="));
    }

    @Test
    public void webServiceButtonOpensTheMainScreen() {
        WebServiceActivity web = Robolectric.buildActivity(WebServiceActivity.class).setup().get();
        web.findViewById(R.id.butOpenMainScreen).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emulatorItemOnlyForItsImeiAndItsReplayDrivesATrack() throws Exception {
        ActivityController<MainActivity> plain = launch();
        assertFalse(menuItem(plain.get(), R.id.nav_emulator).isVisible());
        // The first activity is torn down so the drawer checked next belongs to the second launch.
        plain.pause().stop().destroy();

        // With this IMEI stored, the emulator item shows.
        prefs().edit().putString("PRM_DeviceIMEI", "V354466079953019").putString("tracker_min_accuracy", "500").commit();
        MainActivity activity = launch().get();
        MenuItem item = menuItem(activity, R.id.nav_emulator);
        assertTrue(item.isVisible());
        activity.onNavigationItemSelected(item);
        assertTrue(Settings.isEmulator(app));
        // Once the emulator is on, the item's title offers the opposite action.
        assertEquals("Emulator OFF", item.getTitle().toString());

        // location is off: only the emulator lets START go on
        activity.findViewById(R.id.imgStartStop2).performClick();
        idle();
        assertTrue(Settings.isTrackMode(app));
        assertEquals(ServiceTracker.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Robolectric only records a started service, so the test builds and starts the service
        // itself.
        ServiceController<ServiceTracker> service = Robolectric.buildService(ServiceTracker.class).create().startCommand(0, 1);
        final int track = Settings.getTrackIdent(app);
        // The track ident is read after START, so it names the track this run records.
        waitFor(() -> DataBaseController.countPointsInTrack(app, track) >= 3);
        service.destroy();
        // Each line of the KML holds longitude then latitude.
        assertTrue(DataBaseController.getTrackKML(app, track).startsWith("12.49722,41.90889\n12.49844,41.90926\n12.49832,41.90983\n"));
        assertTrue(DataBaseController.getTracks(app).get(0).mileage > 0);
    }

    @Test
    public void ratePromptComesAfterThreeDaysAndEachAnswerHasItsEffect() {
        ActivityController<MainActivity> controller = launch();
        assertNull(dialog(controller.get()));
        // The first launch stores the prompt's start time as now.
        assertTrue(System.currentTimeMillis() - prefs().getLong("PRM_VoteLaunched", 0) < 60000);
        // 60 s short of three days, the prompt does not show yet.
        assertNull(rateAfter(controller, 3 * DAY - 60000));

        // The neutral answer restarts the three-day wait from now.
        answer(rateAfter(controller, 3 * DAY), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(System.currentTimeMillis() - prefs().getLong("PRM_VoteLaunched", 0) < 60000);

        answer(rateAfter(controller, 3 * DAY), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(prefs().getBoolean("PRM_VoteAvailable", true));
        // After the negative answer, even 30 days on bring no prompt.
        assertNull(rateAfter(controller, 30 * DAY));

        prefs().edit().putBoolean("PRM_VoteAvailable", true).commit();
        // The positive answer also ends the prompts, and it opens the store page.
        answer(rateAfter(controller, 3 * DAY), DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs().getBoolean("PRM_VoteAvailable", true));
        assertEquals("market://details?id=gps.tracker.beacon.pro",
                shadowOf(controller.get()).getNextStartedActivity().getDataString());
    }

    @Test
    public void zonesAreAddedAndDeleted() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        View screen = show(activity, R.id.nav_zones).getView();
        ListView list = (ListView) screen.findViewById(R.id.zoneview);
        screen.findViewById(R.id.butAddZone).performClick();
        screen.findViewById(R.id.butAddZone).performClick();
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("New zone", ((TextView) row.findViewById(R.id.zone_title)).getText().toString());
        // Zone 0 is kept, and the second row is the one deleted.
        int kept = ((ZoneElement) list.getAdapter().getItem(0)).ident;

        row.findViewById(R.id.del_zone).performClick();
        idle();
        // The screen turns: the question is asked again in the new activity.
        controller.recreate();
        idle();
        AlertDialog question = dialog(controller.get());
        // The re-asked dialog must belong to the recreated activity, not the destroyed one.
        assertSame(controller.get(), ((ContextWrapper) question.getContext()).getBaseContext());
        answer(question, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(kept, DataBaseController.getAllZones(app).get(0).ident);
    }


    /** Sets the prompt's stored start that long ago, then leaves and comes back to the app. */
    private AlertDialog rateAfter(ActivityController<MainActivity> controller, long ago) {
        prefs().edit().putLong("PRM_VoteLaunched", System.currentTimeMillis() - ago).commit();
        // The prompt check runs on resume, so a pause and resume brings it back.
        controller.pause().resume();
        idle();
        return dialog(controller.get());
    }

    static AlertDialog dialog(MainActivity activity) {
        // Returns null when no dialog with this tag is showing.
        DialogFragment shown = (DialogFragment) activity.getFragmentManager().findFragmentByTag("general_dialog");
        return shown == null ? null : (AlertDialog) shown.getDialog();
    }

    static MenuItem menuItem(MainActivity activity, int id) {
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(id);
    }

    /** A drawer item chosen, as its tap reaches the NavigationView's listener. */
    static Fragment show(MainActivity activity, int id) {
        // This calls the listener directly instead of tapping the drawer row.
        activity.onNavigationItemSelected(menuItem(activity, id));
        idle();
        return onScreen(activity);
    }

    static Fragment onScreen(MainActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.fragment_place);
    }

    static String title(MainActivity activity) {
        return activity.getActionBar().getTitle().toString();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A press of the key, as the device sends it to the activity. */
    private static void key(MainActivity activity, int keyCode) {
        // Both the down and the up event are sent, as a real key press would give.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    /** The toolbar's navigation button: the drawer icon, or the back icon on sub-screens. */
    static View navigationButton(MainActivity activity) {
        ViewGroup toolbar = (ViewGroup) activity.findViewById(R.id.toolbar);
        // The first ImageButton child of the toolbar is taken as the navigation button.
        for (int k = 0; k < toolbar.getChildCount(); k++) {
            if (toolbar.getChildAt(k) instanceof ImageButton) {
                return toolbar.getChildAt(k);
            }
        }
        throw new AssertionError("no navigation button");
    }

    /** Taps the preference with this title in the list of the settings screen shown, and returns the screen it opens. */
    static Fragment openPreference(MainActivity activity, String title) {
        // Works only while a settings screen built on a ListView is shown.
        ListView list = (ListView) onScreen(activity).getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int k = 0; k < adapter.getCount(); k++) {
            if (adapter.getItem(k) instanceof Preference && title.equals(((Preference) adapter.getItem(k)).getTitle().toString())) {
                // The row id is taken from the adapter, as a real tap would pass it.
                list.performItemClick(adapter.getView(k, null, list), k, adapter.getItemId(k));
                idle();
                return onScreen(activity);
            }
        }
        throw new AssertionError("no preference " + title);
    }

    static CharSequence summary(Fragment screen, String key) {
        // Throws if the screen is not a PreferenceFragment or has no preference with this key.
        return ((PreferenceFragment) screen).findPreference(key).getSummary();
    }
}
