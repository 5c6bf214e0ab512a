/*
 * Wraps the app's default shared preferences in static getters and setters for tracking state,
 * device credentials, observer data, display choices and daily totals, and builds the XML request
 * header sent to the server. Most getters return a fixed default when a key is missing. Several
 * getters compute a value on the first read and store it, so later reads return the same value.
 * Each write uses commit(), which saves synchronously. The daily mileage and timer totals are
 * reset whenever the stored date stamp differs from today's.
 */
package gps.tracker.beacon.pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.bratevik.vialatm_utils.DateTimeUtil;
import com.bratevik.vialatm_utils.Hardware;
import com.bratevik.vialatm_utils.NumberUtil;
import com.bratevik.vialatm_utils.XMLUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.osmdroid.util.GeoPoint;

public final class Settings {

    /**
     * Seconds subtracted from the current time when no event stamp is saved, so the first lookup
     * reaches five minutes back.
     */
    public static final int LATEST_EVENTS_RANGE = 300;

    public static final String WEB_SERVER_URL = "https://www.tracker-service.example/MLC";
    public static final String WEB_SERVER_PHOTO = "https://www.tracker-service.example/UPHOTO";
    public static final String WEB_CLIENT_URL = "https://www.tracker-service.example/bt";
    public static final String ABOUT_SUPPORT_EMAIL = "support@tracker-service.example";
    /**
     * Singleton holder; every public accessor below is static, so the instance holds no state of
     * its own.
     */
    private static Settings instance = null;
    private static boolean PreferenceOnline = false;

    public static final Settings getInstance() {
        if (instance==null) instance = new Settings();
        return instance;
    }

    /**
     * Epoch milliseconds; 0 means no beacon time has been saved.
     */
    public static long getLastBeaconTime(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong("PRM_LastBeaconTime", 0);
    }

    public static void setLastBeaconTime(Context context, long time) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putLong("PRM_LastBeaconTime", time).commit();
    }


    /**
     * Returns the stamp in epoch seconds. If none is saved, it returns now minus 300, so at
     * 1,000,000 s it gives 999,700. That fallback is not stored, so each call before setEventStamp
     * yields a fresh value.
     */
    private static int getEventStamp(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int res = prefs.getInt("PRM_EventStamp", 0);
        if (res==0) res= (int)(System.currentTimeMillis()/1000) - LATEST_EVENTS_RANGE;
        return res;
    }

    /**
     * Epoch seconds as an int; once set, this replaces the computed fallback in getEventStamp.
     */
    public static void setEventStamp(Context context, int time) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putInt("PRM_EventStamp", time).commit();
    }

    /**
     * Wraps the stamp in a GTIME element, for example "<GTIME>999700</GTIME>".
     */
    public static String getStrEventStamp(Context context) {
        return "<GTIME>" + getEventStamp(context) + "</GTIME>";
    }

    /**
     * Epoch milliseconds; 0 means no connection has been recorded.
     */
    public static long getLastConnectionTime(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong("PRM_LastConnectionTime", 0);
    }

    public static void setLastConnectionTime(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Always stores the current time; the caller cannot supply a value.
        prefs.edit().putLong("PRM_LastConnectionTime", System.currentTimeMillis()).commit();
    }

    /**
     * Returns an empty string when no connection time is stored, otherwise the time formatted by
     * DateTimeUtil.
     */
    public static String getStrLastConnectionTime(Context context) {
        long time = getLastConnectionTime(context);
        return (time==0? "" : DateTimeUtil.getFormatedDateTime(time));
    }

    /**
     * Parses a saved "lat,lon" string: the part before the comma becomes the latitude, so
     * "52.5,13.4" gives GeoPoint(52.5, 13.4). Returns null if nothing is saved or parsing fails.
     * Without a comma, indexOf returns -1 and substring throws, and the catch also turns that into
     * null.
     */
    public static GeoPoint getLastBeaconPosition(Context context) {
        GeoPoint point = null;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String geopos = prefs.getString("PRM_LastBeaconPosition", null);
        if (geopos != null) {
           final int pos = geopos.indexOf(',');
           try {
               point = new GeoPoint(Float.parseFloat(geopos.substring(0, pos)), Float.parseFloat(geopos.substring(pos + 1)));
            }
            catch(Exception e) { };
        }
        return point;
    }

    /**
     * Stores the text as given; getLastBeaconPosition can only read it back in the "lat,lon" form.
     */
    public static void setLastBeaconPosition(Context context, String position) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("PRM_LastBeaconPosition", position).commit();
    }

    public static void setTrackIdent(Context context, int track_time) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putInt("PRM_TrackIdent", track_time).commit();
    }

    public static int getTrackIdent(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("PRM_TrackIdent", 0);
    }

    public static boolean isTrackMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PRM_TrackMode", false);
    }

    public static void setTrackMode(Context context, boolean state) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean("PRM_TrackMode", state).commit();
    }

    public static boolean isBeaconMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PRM_BeaconMode", false);
    }

    public static void setBeaconMode(Context context, boolean state) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean("PRM_BeaconMode", state).commit();
    }

    /**
     * Reads the IMEI from the hardware helper on the first call and caches it, so later calls
     * return the stored value without asking the hardware again.
     */
    public static String getDeviceIMEI(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String imei =  prefs.getString("PRM_DeviceIMEI", null);
        if (imei==null) {
            imei = Hardware.getIMEI(context);
            prefs.edit().putString("PRM_DeviceIMEI", imei).commit();
        }
        return imei;
    }

    /**
     * Derived once from the IMEI and then cached; one specific IMEI value gets a fixed password
     * instead of a derived one.
     */
    public static String getDevicePassword(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String passw =  prefs.getString("PRM_DevicePassword", null);
        if (passw==null) {
            // On first use, getDeviceIMEI may read the hardware and store the IMEI before the
            // password is derived from it.
            if (getDeviceIMEI(context).equals("V000000000000000")) passw = "<DEVICE_PASSWORD>";
            else passw = Hardware.getPasswordFromIMEI(getDeviceIMEI(context));
            prefs.edit().putString("PRM_DevicePassword", passw).commit();
        }
        return passw;
    }

    /**
     * Builds the opening <req> tag: the device IMEI and password, an info attribute of display
     * language, SDK level and app version (for example "English,28,2.1"), and the app's lang
     * string resource. The language and version fall back to "?" if their lookup fails. Only the
     * opening tag is returned; no closing tag is added.
     */
    public static String getRequestHeader(Context context) {
        String lang = "?";
        try { lang = XMLUtil.entitify(java.util.Locale.getDefault().getDisplayLanguage()); }
        catch(Exception e) { }
        String VersionName = "?";
        try { VersionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName; } catch (SecurityException e) { } catch (Exception e) {}
        return  new StringBuilder().append("<req vs=\"MLC_GA_01\" imei=\"").append(getDeviceIMEI(context)).append("\" passw=\"").append(getDevicePassword(context)).
                append("\" info=\"").append(lang).append(",").
                append(Build.VERSION.SDK_INT).append(",").append(VersionName).
                append("\" lang=\"").append(context.getString(R.string.lang)).
                append("\" pack=\"false\" >").toString();
    }

    public static long getObserverDateTime(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong("PRM_ObserverDateTime", 0);
    }

    public static void setObserverDateTime(Context context, long datetime) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putLong("PRM_ObserverDateTime", datetime).commit();
    }

    /**
     * Defaults to "NOPASS" when no observer password has been saved.
     */
    public static String getObserverPassword(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("PRM_ObserverPassword", "NOPASS");
    }

    public static void setObserverPassword(Context context, String passw) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("PRM_ObserverPassword", passw).commit();
    }

    public static long getUnitIdent(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong("PRM_UnitIdent", 0);
    }

    /**
     * Write-once: a nonzero saved ident is never overwritten. Storing 0 leaves the key effectively
     * unset, so a later call can still set it.
     */
    public static void setUnitIdent(Context context, long ident) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final long saved = prefs.getLong("PRM_UnitIdent", 0);
        if (saved==0) {
            prefs.edit().putLong("PRM_UnitIdent", ident).commit();
        }
    }

    private void updatePreferenceSummary(SharedPreferences sharedPreferences) {
    }

    /**
     * The interval is stored as a string. A missing key yields "5", which parses to 5, and 5 is
     * also passed to parseInt as the fallback value.
     */
    public static int getBeaconInterval(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return NumberUtil.parseInt(prefs.getString("beacon_interval", "5"), 5);
    }

    /**
     * Compares today's local date, formatted as ddMMyyyy, with the saved stamp. On a new day or on
     * first use, it stores today's stamp and zeroes both totals. Both total getters and the
     * updater call this first, so the totals they see cover only the current day.
     */
    private static void checkAndResetIfNeedTotal(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String c_stamp = (new SimpleDateFormat("ddMMyyyy", Locale.getDefault())).format(new Date());
        String stamp = prefs.getString("MLC_TOTAL_STAMP", "");
        if (stamp.equals("") || !stamp.equals(c_stamp)) {
            prefs.edit().putString("MLC_TOTAL_STAMP", c_stamp).commit();
            prefs.edit().putInt("MLC_TOTAL_MILEAGE", 0).commit();
            prefs.edit().putInt("MLC_TOTAL_TIMER", 0).commit();
        }
    }

    public static int getTotalMileage(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        checkAndResetIfNeedTotal(context);
        return prefs.getInt("MLC_TOTAL_MILEAGE", 0);
    }

    public static int getTotalTimer(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        checkAndResetIfNeedTotal(context);
        return prefs.getInt("MLC_TOTAL_TIMER", 0);
    }

    /**
     * Adds to the day's running totals after any date reset, so the first update on a new day
     * starts from zero. For example, totals of 1200 and 60 plus 300 and 15 become 1500 and 75.
     */
    public static void updateTotalMileageAndTimer(Context context, int mileage, int timer) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        checkAndResetIfNeedTotal(context);

        int xtimer = prefs.getInt("MLC_TOTAL_TIMER", 0)+timer;
        int xmileage = prefs.getInt("MLC_TOTAL_MILEAGE", 0)+mileage;
        prefs.edit().putInt("MLC_TOTAL_MILEAGE", xmileage).commit();
        prefs.edit().putInt("MLC_TOTAL_TIMER", xtimer).commit();
    }

    public static boolean isDisplayTrackActive(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("display_track_active", false);
    }

    public static void setDisplayTrackActive(Context context, boolean state) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean("display_track_active", state).commit();
    }

    public static void setDisplayedFragment(Context context, int frid) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putInt("MLC_displayed_fragment", frid).commit();
    }

    public static int getDisplayedFragment(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt("MLC_displayed_fragment", 0);
    }

    public static void setSelectedEventIdent(Context context, int eai) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putInt("MLC_event_adapter_index", eai).commit();
    }

    public static int getSelectedEventIdent(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt("MLC_event_adapter_index", 0);
    }

    /**
     * Returns the stored version code. On the first call it stores the installed app's code, and
     * that value stays until setNewVersionInfo changes it. If the lookup fails, 0 is returned and
     * nothing is stored, so the next call tries again.
     */
    public static int getNewVersionInfo(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int savedVersionCode = prefs.getInt("MLC_new_version_info", 0);
        if (savedVersionCode==0) {
            try {
                savedVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                prefs.edit().putInt("MLC_new_version_info", savedVersionCode).commit();
            } catch (SecurityException e) {
            } catch (Exception e) {
            }
        }
        return savedVersionCode;
    }

    public static void setNewVersionInfo(Context context, int nvc) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putInt("MLC_new_version_info", nvc).commit();
    }

    /**
     * False when the flag has never been set.
     */
    public static boolean getTimeIncorrectFlag(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("MLC_time_incorrect_flag", false);
    }

    public static void setTimeIncorrectFlag(Context context, boolean flag) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean("MLC_time_incorrect_flag", flag).commit();
    }

    /**
     * The beacon counts as enabled when the key is missing.
     */
    public static boolean isBeaconEnabled(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("beacon_enabled", true);
    }

    public static void setBeaconEnabled(Context context, boolean state) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean("beacon_enabled", state).commit();
    }

    /**
     * Besides setting the flag, this overwrites both tracker minimum distance and time strings:
     * "0" when emulating, "10" otherwise, replacing any value already stored there.
     */
    public static void setEmulator(Context context, boolean state) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean("emuletor_italy", state).commit();
        String s =  (state? "0" : "10");
        prefs.edit().putString("tracker_min_distance", s).commit();
        prefs.edit().putString("tracker_min_time", s).commit();
    }

    public static boolean isEmulator(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("emuletor_italy", false);
    }
}
