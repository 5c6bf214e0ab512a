/*
 * Shows the tracker thresholds screen and offers static readers that turn the stored text values
 * into numbers for the tracking code. Its resume and pause handling matches the message screen: a
 * change listener and a static flag keep the five summaries current only while the screen is
 * visible. A reset button writes the default values back. Those defaults appear three times, in
 * the reset handler, the summaries and the readers, and all three must agree.
 */
package gps.tracker.beacon.pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.bratevik.vialatm_utils.NumberUtil;

public final class FragmentSettingsTracker extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static FragmentSettingsTracker instance = null;
    /**
     * Static flag that is true only between onResume and onPause; change events are ignored
     * outside that window.
     */
    private static boolean PreferenceOnline = false;

    public static final FragmentSettingsTracker getInstance() {
        if(instance == null) {
            instance = new FragmentSettingsTracker();
        }

        return instance;
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_tracker);

        // Default Settings butonu
        final Preference button = findPreference(getString(R.string.reset_default));
        // Each put is committed on its own, and commit writes synchronously. While the screen is
        // resumed, each write fires onSharedPreferenceChanged and refreshes the summaries. The
        // values must match the defaults in updatePreferenceSummary and the getters.
        button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                android.content.SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
                // Thresholds are stored as text, which is why the getters parse them.
                sp.edit().putString("tracker_min_distance", "10").commit();
                sp.edit().putString("tracker_min_time", "10").commit();
                sp.edit().putString("tracker_min_angle", "30").commit();
                sp.edit().putString("tracker_min_accuracy", "50").commit();
                sp.edit().putString("tracker_sound_distance", "0").commit();
                sp.edit().putBoolean("tracker_use_network", false).commit();
                return true;
            }
        });
    }

    @Override
    public final void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        PreferenceOnline = true;
        // Fills the summaries straight away, because no change event fires for values that were
        // already stored.
        updatePreferenceSummary(getPreferenceScreen().getSharedPreferences());
        MainActivity.getInstance().toolbarMenuIconVisible(false);
    }

    @Override
    public final void onPause() {
        MainActivity.getInstance().toolbarMenuIconVisible(true);
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        PreferenceOnline = false;
        super.onPause();
    }

    @Override
    public final void onSharedPreferenceChanged(final android.content.SharedPreferences sharedPreferences, final String key) {
        if(PreferenceOnline) {
            updatePreferenceSummary(sharedPreferences);
        }
    }

    // Summaryları güncelle
    private void updatePreferenceSummary(final android.content.SharedPreferences sharedPreferences) {
        // Each summary resource is a format string filled with the stored text. The fallback in
        // each getString matches the reset value, so a screen shown before any save displays the
        // defaults.
        findPreference("tracker_sound_distance").setSummary(String.format(getString(R.string.tracker_sound_distance_sum), sharedPreferences.getString("tracker_sound_distance", "0")));
        findPreference("tracker_min_distance").setSummary(String.format(getString(R.string.tracker_min_distance_sum), sharedPreferences.getString("tracker_min_distance", "10")));
        findPreference("tracker_min_time").setSummary(String.format(getString(R.string.tracker_min_time_sum), sharedPreferences.getString("tracker_min_time", "10")));
        findPreference("tracker_min_angle").setSummary(String.format(getString(R.string.tracker_min_angle_sum), sharedPreferences.getString("tracker_min_angle", "30")));
        findPreference("tracker_min_accuracy").setSummary(String.format(getString(R.string.tracker_min_accuracy_sum), sharedPreferences.getString("tracker_min_accuracy", "50")));
    }

    public static int getTrackerMinDistance(final Context context) {
        // Text that is empty or not numeric reads as the default.
        return NumberUtil.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("tracker_min_distance","10"), 10);
    }
    public static int getTrackerMinTime(final Context context) {
        // The setting is entered in seconds and returned in milliseconds, so "10" gives 10000;
        // text that does not parse falls back to 10, giving 10000.
        return 1000 * NumberUtil.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("tracker_min_time","10"), 10);
    }
    public static int getTrackerMinAngle(final Context context) {
        // Same fallback rule as the distance getter, with 30 as the default.
        return NumberUtil.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("tracker_min_angle","30"), 30);
    }
    public static int getTrackerMinAccuracy(final Context context) {
        // Same fallback rule, with 50 as the default.
        return NumberUtil.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("tracker_min_accuracy","50"), 50);
    }
    public static int getSoundPassingDistance(final Context context) {
        // Defaults to 0, both when the key is absent and when its text does not parse.
        return NumberUtil.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("tracker_sound_distance","0"), 0);
    }
    public static boolean isNetworkAcceptable(final Context context) {
        // False unless the user turns it on or stores true; the reset button also writes false.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("tracker_use_network",false);
    }

}
