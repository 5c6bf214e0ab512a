/*
 * Shows the main settings screen. Four of its entries open the tracker, filter, message template
 * and advanced settings screens through MainActivity.displayFragment. While resumed, it keeps the
 * summaries for the mobile interval and map provider in step with stored values. Static helpers
 * read and write those settings in the default shared preferences, parsing the numeric interval
 * from its stored string.
 */
package gps.tracker.beacon.pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.bratevik.vialatm_utils.NumberUtil;

public final class FragmentSettingsBasic extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Static flag that is true only between onResume and onPause; summary refreshes in the change
	 * callback depend on it.
	 */
	private static boolean PreferenceOnline = false;
	
	private static FragmentSettingsBasic instance = null;

	public static final FragmentSettingsBasic getInstance() {
		if (instance == null) instance = new FragmentSettingsBasic();
		return(instance);
	}
	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
        
        // Preference keys come from string resources. Each click handler returns true to mark the
        // click as handled after switching fragments.
        Preference button = findPreference(getString(R.string.tech_settings));
        button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) { 
            	MainActivity.getInstance().displayFragment(MainActivity.idFragmentSettingsAdvanced);
            	return(true);
            }
        });
        
        button = findPreference(getString(R.string.tracker_title));
        button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) { 
            	MainActivity.getInstance().displayFragment(MainActivity.idFragmentSettingsTracker);
            	return(true);
            }
        });
        
        
        button = findPreference(getString(R.string.filter_title));
        button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) { 
            	MainActivity.getInstance().displayFragment(MainActivity.idFragmentSettingsFilter);
            	return(true);
            }
        });
        
        button = findPreference(getString(R.string.message_templates));
        button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) { 
            	MainActivity.getInstance().displayFragment(MainActivity.idFragmentSettingsMessages);
            	return(true);
            }
        });
	}
	@Override
	public final void onResume() {
		super.onResume();		
		// Registered here and removed in onPause, so change callbacks only arrive while the screen
		// is shown.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		PreferenceOnline = true;		
		updatePreferenceSummary(getPreferenceScreen().getSharedPreferences());					
	}	
	@Override
	public final void onPause() {		
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		PreferenceOnline = false;	
		super.onPause();
	}	
	@Override
	public final void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, String key) {
		if (PreferenceOnline) {
			updatePreferenceSummary(sharedPreferences);
		}
	}	
	/**
	 * Fills each summary's format string with the stored value, falling back to "15" and the
	 * default map provider name that the getters also use.
	 */
	private void updatePreferenceSummary (final SharedPreferences sharedPreferences) {
		Preference periodBox = findPreference("gprs_interval");
		periodBox.setSummary(String.format(getString(R.string.gprs_interval_summary),sharedPreferences.getString("gprs_interval", "15")));
		
		Preference mapBox = findPreference("map_provider");
		mapBox.setSummary(String.format(getString(R.string.map_provider_sum),sharedPreferences.getString("map_provider", "Open Street Maps")));
	}
	
	public static boolean isSendImmediately(final Context context) {
		return (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("send_track_mode", true));
	}
	
	/**
	 * Default interval is 15; the value is kept as a string because the list preference stores
	 * text.
	 */
	public static int getMobileInternetConnectionInterval(final Context context){
		// Stored as a string; a value that is not a number reads as the default.
		return NumberUtil.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("gprs_interval", "15"), 15);
	}
	
	/**
	 * The value is written as a string, since the getter and the summary read it with getString,
	 * which would fail on an int value. commit writes synchronously, and its result is ignored.
	 */
	public static void setMobileInternetConnectionInterval(final Context context, int interval){
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putString("gprs_interval", interval+"").commit();		
	}
	
	public static boolean isEventSound(final Context context) {
		return (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("event_sound", false));
	}
	
	public static boolean isTravelMode(final Context context) {
		return (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("travel_mode", false));
	}

	/**
	 * Returns the stored provider name as is; the fallback matches the summary's default.
	 */
	public static String getMapProvider(final Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getString("map_provider", "Open Street Maps");
	}
}
