/*
 * Shows ten editable message templates and keeps each row's summary in step with its stored text.
 * Listening is tied to the resume and pause callbacks: a listener is registered and a flag set on
 * resume, and both are undone on pause. Change events outside that window leave the summaries
 * alone. The static getMessageTemplate reads any template without the screen, trimmed and with the
 * string resource as its default.
 */
package gps.tracker.beacon.pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

public final class FragmentSettingsMessages extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static FragmentSettingsMessages instance = null;
    /**
     * Static, so it is shared by every instance; it is true only between onResume and onPause.
     */
    private static boolean PreferenceOnline = false;

    public static final FragmentSettingsMessages getInstance() {
        if(instance == null) {
            instance = new FragmentSettingsMessages();
        }

        return instance;
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_msg_template);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Registering before setting the flag and refreshing means no edit made after resume is
        // missed.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        PreferenceOnline = true;
        updatePreferenceSummary(getPreferenceScreen().getSharedPreferences());
        MainActivity.getInstance().toolbarMenuIconVisible(false);
    }

    @Override
    public final void onPause() {
        MainActivity.getInstance().toolbarMenuIconVisible(true);
        // Unregistered before the flag is cleared, so no summary refresh runs once the screen is
        // paused.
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
        // Covers keys message_template_1 to message_template_10, and each must exist in the XML
        // screen, because findPreference is dereferenced directly.
        for(int k = 1; k < 11; k++) {
            String val = sharedPreferences.getString("message_template_" + k, getString(R.string.message_template_val)).trim();
            // A 100-character template shows as its first 80 characters plus "...", 83 characters
            // in all, and a shorter one shows in full.
            if(val.length() > 80) {
                val = val.substring(0, 80) + "...";
            }
            findPreference("message_template_" + k).setSummary(String.format("%d. - %s", k, val));
        }
    }

    public static String getMessageTemplate(final Context context,final int num) {
        final SharedPreferences prefes = PreferenceManager.getDefaultSharedPreferences(context);
        // Any num works; a number with no stored value, such as 0 or 11, returns the trimmed
        // default resource text.
        return prefes.getString("message_template_" + num, context.getString(R.string.message_template_val)).trim();
    }

}
