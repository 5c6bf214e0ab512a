/*
 * Shows the filter preferences screen from an XML resource and offers two static readers for its
 * switches in the default shared preferences. The main activity's toolbar menu icon is hidden
 * while the screen is resumed and shown again on pause.
 */
package gps.tracker.beacon.pro;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

public final class FragmentSettingsFilter extends PreferenceFragment {

    private static FragmentSettingsFilter instance = null;

    /**
     * Creates one shared instance on first call, with no locking, and returns it on every later
     * call.
     */
    public static final FragmentSettingsFilter getInstance() {
        if(instance == null) {
            instance = new FragmentSettingsFilter();
        }

        return instance;
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_filter);
    }

    @Override
    public final void onResume() {
        super.onResume();
        MainActivity.getInstance().toolbarMenuIconVisible(false);
    }

    @Override
    public final void onPause() {
        MainActivity.getInstance().toolbarMenuIconVisible(true);
        super.onPause();
    }

    public static boolean isFilterMyEvent(final Context context) {
        // Reads false until the user turns the option on.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("my_info_filter",false);
    }

    public static boolean isFilterInfoMsg(final Context context) {
        // Reads true when the key has never been stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("info_event_filter",true);
    }

}
