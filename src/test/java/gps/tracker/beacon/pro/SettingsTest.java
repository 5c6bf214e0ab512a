package gps.tracker.beacon.pro;

import static gps.tracker.beacon.pro.ScreensTest.navigationButton;
import static gps.tracker.beacon.pro.ScreensTest.openPreference;
import static gps.tracker.beacon.pro.ScreensTest.show;
import static gps.tracker.beacon.pro.ScreensTest.summary;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;

import org.junit.Test;

/**
 * The settings screens show what is stored, and reset brings back the tracker defaults.
 */
public class SettingsTest extends AppTest {

    @Test
    public void eachSettingsScreenShowsTheStoredValues() {
        // The numbers are stored as strings, the way the settings screens keep them. They are
        // committed before launch so the screens read them on creation.
        prefs().edit().putString("gprs_interval", "30").putString("map_provider", "Cycle Map")
                .putString("limit_records", "900").putString("time_to_get_gps", "45")
                .putString("tracker_min_distance", "25").putString("tracker_min_time", "7")
                .putString("tracker_min_angle", "40").putString("tracker_min_accuracy", "80")
                .putString("tracker_sound_distance", "500").putBoolean("my_info_filter", true)
                .putBoolean("info_event_filter", false).putString("message_template_2", "On my way").commit();
        MainActivity activity = launch().get();
        Fragment basic = show(activity, R.id.nav_settings);
        assertEquals("Upload every 30 minutes", summary(basic, "gprs_interval"));
        assertEquals("Map: Cycle Map", summary(basic, "map_provider"));

        // Advanced settings opens from the main Settings screen; every later screen is reached by
        // going back first.
        Fragment tech = openPreference(activity, "Advanced settings");
        assertEquals("Keep at most 900 records", summary(tech, "limit_records"));
        assertEquals("Wait up to 45 seconds for a GPS position", summary(tech, "time_to_get_gps"));

        Fragment tracker = back(activity, "Tracker settings");
        assertEquals("New point every 25 m", summary(tracker, "tracker_min_distance"));
        assertEquals("New point every 7 seconds", summary(tracker, "tracker_min_time"));
        assertEquals("New point on turns over 40 degrees", summary(tracker, "tracker_min_angle"));
        assertEquals("Ignore points less accurate than 80 m", summary(tracker, "tracker_min_accuracy"));
        assertEquals("Sound every 500 m (0 is off)", summary(tracker, "tracker_sound_distance"));

        PreferenceFragment filter = (PreferenceFragment) back(activity, "Event filter");
        assertTrue(((CheckBoxPreference) filter.findPreference("my_info_filter")).isChecked());
        assertFalse(((CheckBoxPreference) filter.findPreference("info_event_filter")).isChecked());

        Fragment templates = back(activity, "Message templates");
        // Template 1 was never set, so it shows its default text.
        assertEquals("1. - I am here", summary(templates, "message_template_1"));
        assertEquals("2. - On my way", summary(templates, "message_template_2"));
    }

    @Test
    public void resetRestoresTheTrackerDefaults() {
        prefs().edit().putString("tracker_min_distance", "25").putString("tracker_min_time", "7")
                .putString("tracker_min_angle", "40").putString("tracker_min_accuracy", "80")
                .putString("tracker_sound_distance", "500").putBoolean("tracker_use_network", true).commit();
        MainActivity activity = launch().get();
        show(activity, R.id.nav_settings);
        Fragment tracker = openPreference(activity, "Tracker settings");
        // A field the user empties reads as its default.
        ((EditTextPreference) ((PreferenceFragment) tracker).findPreference("tracker_min_distance")).setText("");
        assertEquals(10, FragmentSettingsTracker.getTrackerMinDistance(app));
        openPreference(activity, "Reset to defaults");
        // The reset preference sets every tracker value back. That includes the network flag
        // stored as true above.
        assertEquals(10, FragmentSettingsTracker.getTrackerMinDistance(app));
        assertEquals(10000, FragmentSettingsTracker.getTrackerMinTime(app));
        assertEquals(30, FragmentSettingsTracker.getTrackerMinAngle(app));
        assertEquals(50, FragmentSettingsTracker.getTrackerMinAccuracy(app));
        assertEquals(0, FragmentSettingsTracker.getSoundPassingDistance(app));
        assertFalse(FragmentSettingsTracker.isNetworkAcceptable(app));
        // The open screen's summary follows the reset without being reopened.
        assertEquals("New point every 10 m", summary(tracker, "tracker_min_distance"));
    }


    /** Back from a sub-screen to Settings, then into the next one. */
    private static Fragment back(MainActivity activity, String next) {
        // The navigation button returns to Settings. idle runs that transaction before the next
        // preference is looked up.
        navigationButton(activity).performClick();
        idle();
        return openPreference(activity, next);
    }
}
