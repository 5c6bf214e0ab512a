/*
 * Collects shared helpers for the tracker: turning broadcast action strings into small integer ids
 * for switch statements, posting and clearing the app's single notification, conditional logging,
 * a battery check that can block or stop tracking, a diagnostic text report, a provider-presence
 * check, and a demo route that yields synthetic locations. The logging helpers share four static
 * counters. Each logGPSEnabled or logNTWEnabled call is meant to be paired with a later
 * logRemoveLocationUpdates call for the same tag, so the log can flag repeated enables or
 * subscriptions left open. The demo helpers share a cursor over the route and a timestamp that
 * limits how often a new point is produced.
 */
package gps.tracker.beacon.pro;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v7.app.NotificationCompat;
import android.widget.Toast;

import com.bratevik.vialatm_utils.DateTimeUtil;
import com.bratevik.vialatm_utils.Hardware;
import com.bratevik.vialatm_utils.LoggerUtil;
import com.bratevik.vialatm_utils.NumberUtil;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.List;

public final class MainUtil {

	private final static String ACTION_PREFIX = "gps.tracker.beacon.pro.";
	public final static String ACTION_TRACK_GPS_STATE = ACTION_PREFIX + "StateTrackGPS";
	public final static String ACTION_APP_TRACK_GPS_STATE_SWITCHER = ACTION_PREFIX + "AppSwitcherStateTrackGPS";
	public final static String ACTION_WIDGET_TRACK_GPS_STATE_SWITCHER = ACTION_PREFIX + "WidgetSwitcherStateTrackGPS";
	public final static String ACTION_LAYOUT_MAP = ACTION_PREFIX + "LayoutMap";
	public final static String ACTION_GPS_CHANGED = ACTION_PREFIX + "GpsChanged";
	public final static int ID_TRACK_GPS_STATE_CHANGED = 0;
	public final static int ID_APP_TRACK_GPS_STATE_SWITCHER = 1;
	public final static int ID_WIDGET_TRACK_GPS_STATE_SWITCHER = 2;
	public final static int ID_LAYOUT_MAP = 3;
	public final static int ID_GPS_CHANGED = 4;
	/**
	 * Filled once in the static block below and only read by getActionIdent, so the string-to-id
	 * pairs are fixed once the class is loaded.
	 */
	private final static AbstractMap<String, Integer>	ACTION_MAP = new HashMap<String, Integer>();

	/**
	 * Every notify and cancel call uses this id, so each createNotification replaces the
	 * notification posted before it instead of adding another.
	 */
	public final static int NOTIFICATION_IDENT = 1001;

	/**
	 * Tags name the caller of the logging counters and are also indexes into TAG_NAME, so a tag
	 * other than 0 or 1 makes the log helpers throw ArrayIndexOutOfBoundsException while logging
	 * is enabled.
	 */
	public final static int TAG_MAIN = 0;
	public final static int TAG_TRACKER = 1;
	public final static String[] TAG_NAME = new String[] {"main", "tracker"} ;

	static {
		ACTION_MAP.put(ACTION_TRACK_GPS_STATE, ID_TRACK_GPS_STATE_CHANGED);
		ACTION_MAP.put(ACTION_APP_TRACK_GPS_STATE_SWITCHER, ID_APP_TRACK_GPS_STATE_SWITCHER);
		ACTION_MAP.put(ACTION_WIDGET_TRACK_GPS_STATE_SWITCHER, ID_WIDGET_TRACK_GPS_STATE_SWITCHER);
		ACTION_MAP.put(ACTION_LAYOUT_MAP, ID_LAYOUT_MAP);
		ACTION_MAP.put(ACTION_GPS_CHANGED, ID_GPS_CHANGED);
	}

	/**
	 * Returns the id registered for the action, or -1 when the action is null or is none of the
	 * five constants; for example ACTION_LAYOUT_MAP gives 3 and a standard widget update action
	 * gives -1, which callers use to fall back to default handling.
	 */
	public final static int getActionIdent(String action) {
		int ret = -1;
		if (action != null) {
			Integer ident = ACTION_MAP.get(action);
			if (ident != null) {
				ret = ident;
			}
		}
		return ret;
	}

	public final static void createNotification(Context context, String notiftext, boolean ONGOING) {
		// ONGOING makes the notification persistent so the user cannot swipe it away; the text
		// replaces whatever the previous notification with NOTIFICATION_IDENT showed.
		final NotificationCompat.Builder mBuilder = (NotificationCompat.Builder) new NotificationCompat.Builder(context)
				.setSmallIcon(R.mipmap.ic_notif_beacon)
				.setContentTitle(context.getString(R.string.app_name))
				.setOngoing(ONGOING)
				.setContentText(notiftext);
		Intent resultIntent = new Intent(context, MainActivity.class);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		// Adding the parent stack gives MainActivity, when opened from the notification, the back
		// stack declared for its parents in the manifest rather than a lone activity.
		stackBuilder.addParentStack(MainActivity.class);
		stackBuilder.addNextIntent(resultIntent);
		// FLAG_UPDATE_CURRENT reuses the PendingIntent with request code 0 and replaces its extras
		// with those of the new intent.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(NOTIFICATION_IDENT, mBuilder.build());
	} // createNotification

	public final static void clearNotification(Context context) {
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(MainUtil.NOTIFICATION_IDENT);
	}

	// <Log Utils>
	public final static void logException(String text, Throwable ex) {
		LoggerUtil.log(ex);
	}

	public final static void log(Context context, String text) {
		// The setting is read on every call, so switching logging off takes effect at once; the
		// battery level is put in front of the text, e.g. "(87) GPS Enabled main".
		boolean logging_enabled = FragmentSettingsAdvanced.isLoggingEnabled(context);
		if (logging_enabled) {
			LoggerUtil.log("(" + Hardware.getBatteryLevel(context) + ") " + text);
		}
	}

	/**
	 * Count of enable calls not yet matched by logRemoveLocationUpdates: GPS_STATE and NTW_STATE
	 * for TAG_TRACKER, the _MAIN pair for TAG_MAIN. They change only while logging is enabled, so
	 * toggling the setting between an enable and a removal leaves them out of step.
	 */
	private static int GPS_STATE = 0;
	private static int NTW_STATE = 0;
	private static int GPS_STATE_MAIN = 0;
	private static int NTW_STATE_MAIN = 0;

	/**
	 * Counts an enable for the tag, reports a second active enable from the same tag as an error,
	 * and reports any active enable from the other tag as a warning.
	 */
	public final static void logGPSEnabled(Context context, int tag) {
		boolean logging_enabled = FragmentSettingsAdvanced.isLoggingEnabled(context);
		if (logging_enabled) {
			String error = "";
			if (tag == TAG_TRACKER) {
				GPS_STATE ++ ;
				if (GPS_STATE > 1) {
					error = " ERROR:repeatedly:" + GPS_STATE;
				}
				// Runs after the repeat check and overwrites its message, so only the warning is
				// logged; e.g. the tracker enabling twice while main holds one gives GPS_STATE 2
				// and the text " warn:mainactive:1".
				if (GPS_STATE_MAIN > 0) {
					error = " warn:mainactive:" + GPS_STATE_MAIN;
				}
			} else if (tag == TAG_MAIN) {
				GPS_STATE_MAIN ++ ;
				if (GPS_STATE_MAIN > 1) {
					error = " ERROR:repeatedly:" + GPS_STATE_MAIN;
				}
				if (GPS_STATE > 0) {
					error = " warn:tracker:" + GPS_STATE;
				}
			}
			log(context, "GPS Enabled " + TAG_NAME[tag] + " " + error);
		}
	}

	/**
	 * Same bookkeeping as logGPSEnabled, applied to the network-provider counters.
	 */
	public final static void logNTWEnabled(Context context, int tag) {
		boolean logging_enabled = FragmentSettingsAdvanced.isLoggingEnabled(context);
		if (logging_enabled) {
			String error = "";
			if (tag == TAG_TRACKER) {
				NTW_STATE ++ ;
				if (NTW_STATE > 1) {
					error = " ERROR:repeatedly:" + NTW_STATE;
				}
				if (NTW_STATE_MAIN > 0) {
					error = " warn:mainactive:" + NTW_STATE_MAIN;
				}
			} else if (tag == TAG_MAIN) {
				NTW_STATE_MAIN ++ ;
				if (NTW_STATE_MAIN > 1) {
					error = " ERROR:repeatedly:" + NTW_STATE_MAIN;
				}
				if (NTW_STATE > 0) {
					error = " warn:tracker:" + NTW_STATE;
				}
			}
			log(context, "NTW Enabled " + TAG_NAME[tag] + " " + error);
		}
	}

	/**
	 * A single removal decrements both the GPS and the network counters of the tag. The floor of
	 * zero keeps an extra removal from going negative, so the next enable counts as 1 again.
	 */
	public final static void logRemoveLocationUpdates(Context context, int tag) {
		boolean logging_enabled = FragmentSettingsAdvanced.isLoggingEnabled(context);
		if (logging_enabled) {
			String error = "";
			if (tag == TAG_TRACKER) {
				NTW_STATE -- ;
				if (NTW_STATE < 0) {
					NTW_STATE = 0;
				}
				GPS_STATE -- ;
				if (GPS_STATE < 0) {
					GPS_STATE = 0;
				}
			} else if (tag == TAG_MAIN) {
				NTW_STATE_MAIN -- ;
				if (NTW_STATE_MAIN < 0) {
					NTW_STATE_MAIN = 0;
				}
				GPS_STATE_MAIN -- ;
				if (GPS_STATE_MAIN < 0) {
					GPS_STATE_MAIN = 0;
				}
			}
			// After the decrement, any count still above zero for the same tag means an unmatched
			// enable and is logged as a leak; counts of the other tag only add a state note, e.g.
			// a tracker removal with GPS_STATE_MAIN 1 and NTW_STATE_MAIN 0 appends " warn:state
			// (g1,n0)".
			if (tag == TAG_TRACKER) {
				error = (GPS_STATE > 0 || NTW_STATE > 0 ? " ERROR:leak" : "");
				error += (GPS_STATE_MAIN > 0 || NTW_STATE_MAIN > 0 ? " warn:state (g"+GPS_STATE_MAIN+",n"+NTW_STATE_MAIN+")" : "");
			} else if (tag == TAG_MAIN) {
				error = (GPS_STATE_MAIN > 0 || NTW_STATE_MAIN > 0 ? " ERROR:leak" : "");
				error += (GPS_STATE > 0 || NTW_STATE > 0 ? " warn:state (g"+GPS_STATE+",n"+NTW_STATE+")" : "");
			}
			log(context, "GPS_NTW Disabled " + TAG_NAME[tag] + " " + error);
		}
	}

	public final static void logLocation(Context context, Location location) {
		boolean logging_enabled = FragmentSettingsAdvanced.isLoggingEnabled(context);
		// A null location or a failing formatter is caught and sent to logException, so logging
		// never interrupts the caller; with logging disabled the location is never read.
		try {
			if (logging_enabled) {
				log(context,
					  "location: "
					+ "time: "
					+ DateTimeUtil.getFormatedDateTime(location.getTime())
					+ ";"
					+ " prov:"
					+ location.getProvider()
					+ ";"
					+ " ll: "
					+ NumberUtil.roundDouble(location.getLatitude(), 5)
					+ ","
					+ NumberUtil.roundDouble(location.getLongitude(), 5)
					+ ";"
					+ (location.hasAccuracy() ? " Acc:" + Math.round(location.getAccuracy()) + ";" : "")
					+ (location.hasAltitude() ? " Alt:" + (int) Math.round(location.getAltitude()) + ";" : "")
					+ (location.hasSpeed() ? "Spd:" + Math.round(location.getSpeed() * GeoLocationPoint.SPEED_KMH_FACTOR) + ";" : "")
					+ (location.hasBearing() ? "Dir:" + Math.round(location.getBearing()) + ";" : "")
					);
			}
		} catch (Exception er) {
			logException("logTracking", er);
		}
	}
	// </Log Utils>

	public final static boolean isTrackingPermitted(Context context, boolean notrunning) {
		// Starts by allowing tracking, and any exception while reading settings or the battery
		// leaves the result true.
		boolean ret = true;
		try {
			boolean stop_lowbat = FragmentSettingsAdvanced.isStopWhenLowbat(context);
			if (stop_lowbat) {
				int level = Hardware.getBatteryLevel(context);
				// -1 counts as an unknown level and does not block; otherwise levels of 15 or
				// below block, so 15 returns false and 16 returns true.
				if (level != -1 && level < 16) {
					ret = false;
					// notrunning selects the reaction: before a start the user only sees a toast,
					// while a running tracker is switched off through SupervisorGPS.
					if (notrunning) {
						Toast.makeText(context, context.getString(R.string.tracker_lowbat_warn), Toast.LENGTH_SHORT).show();
					} else {
						//stop locate manually
						SupervisorGPS.getInstance(context).setTrackingState(false);
					}
				}
			}
		} catch (Exception e) {
		}
		return ret;
	}

	public final static String getTechInfo(Context context) {
		// Each lookup that can fail is wrapped on its own, so a failure only turns that value into
		// "?" or drops its line, and the report is still returned.
		StringBuilder sb = new StringBuilder("\n\n\n\nTehnical Info:\n");
		String VersionName = "?";
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			VersionName = pInfo.versionName;
		} catch (SecurityException e) {
		} catch (Exception e) {
		}
		sb.append("App Version: " + VersionName + "\n");
		sb.append("App Language: " + context.getResources().getString(R.string.lang) + "\n");
		String app_gmt = "?";
		try {
			app_gmt = DateTimeUtil.getFormatedDateTimeZone(System.currentTimeMillis());
		} catch (Exception e) {
		}
		sb.append("App DateTime: " + app_gmt + "\n");
		// Settings are read by key with the fallback values shown, so the report lists a value
		// even for keys that were never written.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		sb.append("App Settings:" +
				"\n -- beacon mode: " + prefs.getBoolean("beacon_enabled", true) +
				"\n-- beacon icon: " + prefs.getBoolean("beacon_statusbar_icon", false) +
				"\n-- beacon interval :" + prefs.getString("beacon_interval", "5") +
				"\n-- mobi interval :" + prefs.getString("gprs_interval", "15") +
				"\n-- event sound: " + prefs.getBoolean("event_sound", false) +
				"\n-- own info event show: " + prefs.getBoolean("my_info_filter", false) +
				"\n-- track  send immediately: " + prefs.getBoolean("send_track_mode", true) +
				"\n-- time to get gps: " + prefs.getString("time_to_get_gps", "20") +
				"\n-- limit records: " + prefs.getString("limit_records", "5000") +
				"\n-- min distance: " + prefs.getString("tracker_min_distance", "10") +
				"\n-- min time    :" + prefs.getString("tracker_min_time", "10") +
				"\n-- min angle   :" + prefs.getString("tracker_min_angle", "30") +
				"\n-- min accur   :" + prefs.getString("tracker_min_accuracy", "50") +
				"\n-- pass sound  :" + prefs.getString("tracker_sound_distance", "0") +
				"\n-- predetect gps:" + prefs.getBoolean("predetect_ongps", true) +
				"\n-- accept network:" + prefs.getBoolean("tracker_use_network", false) +
				"\n-- travel_mode   :" + prefs.getBoolean("travel_mode", false) +
				"\n");
		sb.append("Unit UID: " + Settings.getUnitIdent(context) + "\n");
		sb.append("DB: " + DataBaseController.getTableCounters(context) + "\n");
		sb.append("OS Version: " + Build.VERSION.SDK_INT + "\n");
		try {
			sb.append("OS Language: " + context.getResources().getConfiguration().locale.getLanguage() + "\n");
		} catch (SecurityException e) {
		} catch (Exception e) {
		}
		try {
			// The IMEI is appended without its first character; if the lookup throws, for example
			// without phone permission, the whole line is left out.
			sb.append("Phone IMEI: " + Settings.getDeviceIMEI(context).substring(1) + "\n");
		} catch (SecurityException e) {
		} catch (Exception e) {
		}
		sb.append("MANUFACTURER: " + Build.MANUFACTURER + "\n");
		sb.append("BRAND: " + Build.BRAND + "\n");
		sb.append("MODEL: " + Build.MODEL + "\n");
		sb.append("BUILD TIME: " + Build.TIME);
		return sb.toString() ;
	}

	/**
	 * Проверяем, на телефоне имеется нужный провайдер
	 */
	public final static boolean isProviderPresentOnDevice(LocationManager locationManager, String provname) {
		boolean present = false;
		try {
			// getAllProviders lists every provider the system knows, whether or not it is enabled,
			// so true does not mean fixes are available now; after an exception the result stays
			// false.
			List<String> list = locationManager.getAllProviders();
			if (list.contains(provname)) {
				present = true;
			}
		} catch (Exception er) {
			LoggerUtil.log(er);
		}
		return present;
	}

	/**
	 * Route split lazily from DEMO_DATA into "lat,lon" strings, one per point, on the first call
	 * to either demo method.
	 */
	private static String  DEMO_POINTS[]              = null;
	/**
	 * Semicolon-separated latitude,longitude pairs in decimal degrees; each half must parse with
	 * Double.parseDouble.
	 */
	private static String  DEMO_DATA                  = "41.90809,12.49767;41.90889,12.49722;41.90926,12.49844;41.90983,12.49832;41.91037,12.49943;41.91055,12.49979;41.91098,12.50013;41.91128,12.50009;41.91137,12.5011;41.91093,12.5016;41.91116,12.50196;41.91141,12.50175;41.91211,12.50287;41.91288,12.50408;41.91342,12.50493;41.91446,12.50653;41.915,12.50741;41.91517,12.50766;41.916,12.5066;41.9165,12.50608;41.91713,12.5058;41.91758,12.50583;41.91803,12.50598;41.91858,12.50671;41.91936,12.50784;41.92006,12.50881;41.92138,12.51053;41.92242,12.51151;41.92304,12.51204;41.92327,12.51294;41.92324,12.51429;41.92347,12.51509;41.92402,12.51553;41.92456,12.51587;41.92487,12.51595;41.92632,12.51592;41.92761,12.51586;41.92819,12.51591;41.92868,12.51611;41.92938,12.51656;41.93037,12.5177;41.93166,12.51926;41.93249,12.52023;41.93354,12.52146;41.93445,12.52247;41.93566,12.52382;41.93693,12.52524;41.93826,12.5266;41.93856,12.52723;41.9387,12.52762;41.93916,12.52819;41.93933,12.52916;41.9395,12.52945;41.94055,12.5293;41.94153,12.52924;41.94199,12.52934;41.94218,12.5303;41.94247,12.53111;41.94253,12.53141;41.9424,12.53201;41.94255,12.53285;41.94274,12.5335;41.94318,12.53343;41.94345,12.53338;41.94382,12.53351;41.94401,12.53296;41.94405,12.53283;41.9447,12.53306;41.94564,12.5334;41.94611,12.53365;41.94698,12.53405;41.94786,12.53443;41.94847,12.5347;41.94944,12.53512;41.95015,12.53545;41.95085,12.53577;41.95148,12.53602;41.95199,12.53625;41.95227,12.53506;41.95263,12.53351;41.95189,12.53316;41.9511,12.53278;41.95102,12.53306;41.94988,12.53253;41.94932,12.53227;41.94926,12.53246;41.94876,12.53225;41.94877,12.53208;41.94909,12.53079;41.94946,12.52938;41.94963,12.5287;41.94986,12.52804;41.95008,12.52748;41.95041,12.52693;41.95057,12.52664;41.95116,12.52589;41.95209,12.52475;41.95261,12.5241;41.95278,12.52388;41.95335,12.52341;41.95376,12.52326;41.95415,12.52321;41.95469,12.52333;41.95542,12.52352;41.9561,12.52373;41.9568,12.52392;41.9577,12.52415;41.95862,12.52445;41.95901,12.52451;41.95908,12.52457;41.9591,12.52471;41.95919,12.52481;41.95935,12.52481;41.96016,12.52505;41.96087,12.52525;41.96162,12.52547;41.96239,12.5257;41.96286,12.52592;41.96306,12.5261;41.96307,12.52656;41.96318,12.52747;41.96335,12.52768;41.96376,12.5277;41.96437,12.52765;41.96468,12.52766;41.96492,12.52754;41.96535,12.52764;41.9661,12.52754;41.96708,12.52738;41.96806,12.52742;41.96872,12.5273;41.96937,12.52711;41.97018,12.52669;41.97067,12.52627;41.97137,12.5256;41.97198,12.52477;41.97269,12.52385;41.97321,12.52302;41.97353,12.5221;41.97393,12.52082;41.9743,12.52028;41.97564,12.51861;41.9765,12.51754;41.97724,12.51669;41.97792,12.51602;41.97854,12.51538;41.97962,12.51417;41.98034,12.51364;41.98107,12.51342;41.98167,12.51349;41.98257,12.51371;41.98331,12.51389;41.98386,12.51397;41.98442,12.51382;41.98445,12.51358;41.98434,12.51338;41.98379,12.51348;41.98238,12.51312;41.98155,12.51298;41.98093,12.51298;41.98045,12.51272;41.98037,12.51217;41.9803,12.51145;41.97986,12.51027;41.9796,12.50946;41.97922,12.5091;41.97878,12.50889;41.97777,12.50909;41.97727,12.50921;41.97712,12.50873;41.97668,12.50859;41.97662,12.50808;41.97643,12.50787;41.9751,12.50791;41.97516,12.50648;41.97509,12.50619;41.97347,12.50585;41.97225,12.50593;41.97099,12.50626;41.97067,12.50605;41.97031,12.50615;41.96996,12.50653;41.96937,12.5067;41.96803,12.50666;41.96642,12.5069;41.96556,12.50693;41.96559,12.50714;41.96507,12.50688;41.96417,12.50665;41.96153,12.5065;41.95968,12.50641;41.95802,12.50656;41.95641,12.50652;41.95443,12.50642;41.95264,12.50667;41.95193,12.50683;41.95013,12.50695;41.94881,12.5071;41.94748,12.50715;41.94492,12.50841;41.94387,12.5094;41.94301,12.51083;41.94246,12.5096;41.9419,12.50857;41.94103,12.50791;41.94032,12.50787;41.93938,12.50835;41.93891,12.50861;41.93828,12.50874;41.93687,12.50875;41.93647,12.50878;41.93646,12.50918;41.93652,12.50925";
	/**
	 * Index into DEMO_POINTS and its step of +1 or -1; only getDemoLocationPointForTrack moves
	 * them, while getDemoLocationKnownPoint only reads the index.
	 */
	private static int     DEMO_CURRENT_POINT         = 0;
	private static int     DEMO_DIRECTION             = 1;
	private static String[]DEMO_LATLON                = null;
	/**
	 * Time of the last demo point. getDemoLocationKnownPoint sets it, so a direct call to that
	 * method also restarts the three-second wait of the track method.
	 */
	private static long    DEMO_TIME_STAMP            = 0;

	/**
	 * Следующая демо-точка маршрута (туда и обратно), не чаще раза в 3 секунды; иначе null.
	 */
	public final static Location getDemoLocationPointForTrack() {
		Location ret = null;
		// Returns null within 3000 ms of the last point, e.g. calls at 0 s and 2.5 s give a point
		// and then null; the first call always passes because the stamp starts at 0.
		if ((System.currentTimeMillis() - DEMO_TIME_STAMP) < 3000) return ret;
		if (DEMO_POINTS == null) DEMO_POINTS = DEMO_DATA.split(";");
		// Walks the route back and forth: stepping past either end flips the direction and steps
		// back over the end point, so with 5 points the index runs 0,1,2,3,4,3,2,1,0,1 and so on.
		DEMO_CURRENT_POINT += DEMO_DIRECTION;
		if (DEMO_CURRENT_POINT <0 || DEMO_CURRENT_POINT > DEMO_POINTS.length - 1) {
			DEMO_DIRECTION = -DEMO_DIRECTION;
			DEMO_CURRENT_POINT += 2 * DEMO_DIRECTION;
		}
		// Each track point gets a random speed in [0, 100). The cursor starts at 0 and moves
		// before it is read, so the first point returned is index 1.
		ret = getDemoLocationKnownPoint((float) Math.random() * 100f);
		return ret;
	}


	/**
	 * Получает текущую демо-точку геокоординаты с заданной скоростью.
	 */
	public final static Location getDemoLocationKnownPoint(float speed) {
		if (DEMO_POINTS == null) DEMO_POINTS = DEMO_DATA.split(";");
		// One timestamp serves both as the reference for the wait and as the fix time.
		DEMO_TIME_STAMP = System.currentTimeMillis();
		DEMO_LATLON = DEMO_POINTS[DEMO_CURRENT_POINT].split(",");
		Location ret = new Location(LocationManager.GPS_PROVIDER);
		ret.setTime(DEMO_TIME_STAMP);
		ret.setLatitude(Double.parseDouble(DEMO_LATLON[0]));
		ret.setLongitude(Double.parseDouble(DEMO_LATLON[1]));
		// Fixed accuracy of 10 metres for every demo fix.
		ret.setAccuracy(10.0f);
		ret.setSpeed(speed);
		return ret;
	}


} // class MainUtil
