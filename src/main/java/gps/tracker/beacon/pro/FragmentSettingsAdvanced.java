/*
 * Shows the advanced preference screen and exposes static getters that read the same keys from the
 * default shared preferences, each with its own fallback. Between onResume and onPause it listens
 * for changes and keeps two summaries showing current values. On pause it hides nothing more: it
 * restores the toolbar icon and starts or stops MagneticSensor to match isDisplayMagnetic.
 */
package gps.tracker.beacon.pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.bratevik.vialatm_utils.NumberUtil;

public final class FragmentSettingsAdvanced extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Static flag, true only between onResume and onPause; change callbacks refresh summaries only
	 * while it is set.
	 */
	private static boolean PreferenceOnline = false;
	
	private static FragmentSettingsAdvanced instance = null;
	
	public static final FragmentSettingsAdvanced getInstance() {
		if (instance == null) instance = new FragmentSettingsAdvanced();
		return(instance);
	}
	
	@Override
	public final void onCreate(final Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_advanced);
	}
	
	@Override
	public final void onResume() {
		super.onResume();		
		// The listener is registered here and removed in onPause, so summaries are only updated
		// while the screen is visible.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		PreferenceOnline = true;		
		updatePreferenceSummary(getPreferenceScreen().getSharedPreferences());		
		MainActivity.getInstance().toolbarMenuIconVisible(false);
	}
	
	@Override
	public final void onPause() {		
		MainActivity.getInstance().toolbarMenuIconVisible(true);
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		PreferenceOnline = false;

		// Read once before deciding, so the sensor is started only when it is not running and
		// stopped only when it is.
		final boolean mr=MagneticSensor.getInstance(getActivity().getBaseContext()).isRunning();
		
		if (isDisplayMagnetic(getActivity().getBaseContext())) {
			if (!mr) {
				MagneticSensor.getInstance(getActivity().getBaseContext()).start(MagneticSensor.APPLICATION);	
			}
		}
		else {
			if (mr) {
				MagneticSensor.getInstance(getActivity().getBaseContext()).stop(MagneticSensor.APPLICATION);
			}
		}		
		super.onPause();
	}
	
	@Override
	public final void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, String key) {
		if (PreferenceOnline) {
			updatePreferenceSummary(sharedPreferences);
		}
	}
	
	/**
	 * Summaries format the stored strings; the fallbacks "5000" and "20" match the defaults used
	 * by the getters below.
	 */
	private void updatePreferenceSummary (final SharedPreferences sharedPreferences) {
		findPreference("limit_records").setSummary(String.format(
                              getString(R.string.limit_records_summary),
                              sharedPreferences.getString("limit_records", "5000")));
		findPreference("time_to_get_gps").setSummary(String.format(
                              getString(R.string.time_to_get_gps_sum),
                              sharedPreferences.getString("time_to_get_gps", "20")));
	}	
	
	public static boolean isLoggingEnabled(final Context context) {
		return (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("debug_mode", false));		
	}
		
	public static boolean isDisplayBeaconIcon(final Context context) {
		return (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("beacon_statusbar_icon", false));
	}
	
	public static int getTimeForGPS(final Context context){
		// The stored value is seconds; the default "20" gives 20000 ms. Text that is not a number
		// reads as the default.
		return NumberUtil.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("time_to_get_gps", "20"), 20)*1000;
	}

	public static int getLimitRecords(final Context context){
		// Default is 5000; the value is stored as text and parsed here.
		return NumberUtil.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("limit_records", "5000"), 5000);
	}

	public static boolean isPreDetectGPS(final Context context) {
		return (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("predetect_ongps", true));
	}
	
	/**
	 * Defaults to true, so photo uploads over non-Wi-Fi connections ask first unless the user
	 * turns this off.
	 */
	public static boolean isUploadConfirmMobi(final Context context) {
		return (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("upload_confirm_mobi", true));
	}
	
	/**
	 * Defaults to true; the send screen uses it to decide whether a photo is uploaded at once and
	 * which label its button shows.
	 */
	public static boolean isUploadImmediately(final Context context) {
		return (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("upload_immediately", true));
	}
	
	/**
	 * The non-short-circuit & means isPresent is called even when the preference is off. The
	 * result is true only if the preference is on and the sensor is present.
	 */
	public static boolean isDisplayMagnetic(final Context context) {
		return (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("magnetic", false) & MagneticSensor.getInstance(context).isPresent());
	}

	public static boolean isStopWhenLowbat(final Context context) {
		return (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("tracker_low_bat", true));
	}
}
