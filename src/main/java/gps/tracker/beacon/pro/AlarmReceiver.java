package gps.tracker.beacon.pro;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * The beacon: a repeating, waking alarm whose every tick records a point with the freshest fix it
 * can get (when not tracking) and uploads once the mobile connection interval has passed.
 */
public final class AlarmReceiver extends BroadcastReceiver {

    /**
     * Schedules the tick every beacon interval and records a point with the reason as its event,
     * sent at once.
     */
    public static final void setRepeatedAlarm(Context context, String reason) {
        // Minutes to milliseconds in long arithmetic: 5 minutes gives 300000.
        final long interval = Settings.getBeaconInterval(context) * 60L * 1000L;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The same request code and the same component intent give the same PendingIntent. A new
        // call therefore replaces the earlier alarm, and cancelRepeatedAlarm finds it.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), 0);
        // The first tick comes one interval from now; the point for now is recorded below.
        // RTC_WAKEUP wakes a sleeping device.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval, pi);
        Settings.setBeaconMode(context, true);
        // Stamped here too, so isNeedToRestartAlarm does not report a stall before the first tick.
        Settings.setLastBeaconTime(context, System.currentTimeMillis());
        MainUtil.log(context, "Beacon alarm set [" + reason + ']');
        SupervisorGPS.getInstance(context).createEventWithLocation(context, reason, true);
    }

    public static final void cancelRepeatedAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), 0));
        Settings.setBeaconMode(context, false);
        MainUtil.log(context, "Beacon alarm cancelled");
    }

    /**
     * True when no tick has come for more than two beacon intervals.
     */
    public static final boolean isNeedToRestartAlarm(Context context) {
        final long interval = Settings.getBeaconInterval(context) * 60L * 1000L;
        // With a 5-minute interval, this is true once more than 10 minutes pass without a tick.
        return (System.currentTimeMillis() - Settings.getLastBeaconTime(context)) > 2 * interval;
    }

    /**
     * A tick. When not tracking, GPS updates run for up to getTimeForGPS ms and the first fix is
     * recorded; with none, the last known location or the cell is. The broadcast is kept alive
     * with goAsync until the point is recorded.
     */
    @Override
    public final void onReceive(Context p_context, Intent intent) {
        // The listener and handler outlive this call, so they keep the application context.
        final Context context = p_context.getApplicationContext();
        final long interval = FragmentSettingsBasic.getMobileInternetConnectionInterval(context) * 60L * 1000L;
        // Stamped before the track-mode branch, so ticks while tracking also count as alive.
        Settings.setLastBeaconTime(context, System.currentTimeMillis());
        MainUtil.log(context, "Beacon tick");

        // While tracking, SupervisorGPS records the points; the tick only uploads when the
        // connection interval has passed.
        if (Settings.isTrackMode(context)) {
            if (System.currentTimeMillis() - Settings.getLastConnectionTime(context) >= interval) {
                SupervisorNetwork.sendPacket(context);
            }
            return;
        }

        // Without goAsync the broadcast would end when onReceive returns, before any fix. The
        // result is finished once, in the listener.
        final PendingResult result = goAsync();
        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        final Handler handler = new Handler(Looper.getMainLooper());
        // Called with the first fix, or with null when the time is up.
        final LocationListener listener = new LocationListener() {
            // Both a fix and the timeout may arrive; the flag lets only the first act. Both run on
            // the main looper, so they never overlap.
            private boolean done = false;

            @Override
            public void onLocationChanged(Location location) {
                if (done) {
                    return;
                }
                done = true;
                handler.removeCallbacksAndMessages(null);
                try {
                    locationManager.removeUpdates(this);
                } catch (SecurityException e) {
                }
                MainUtil.logRemoveLocationUpdates(context, MainUtil.TAG_MAIN);

                if (location == null) {
                    location = SupervisorGPS.getInstance(context).getLastKnownLocation(context);
                }
                SupervisorGPS.getInstance(context).createEventWithLocation(context, location, null, false);
                if (System.currentTimeMillis() - Settings.getLastConnectionTime(context) >= interval) {
                    SupervisorNetwork.sendPacket(context);
                }
                // Null when onReceive was called directly rather than for a broadcast.
                if (result != null) {
                    result.finish();
                }
            }

            @Override
            public void onProviderDisabled(String provider) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        };

        try {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener, Looper.getMainLooper());
                MainUtil.logGPSEnabled(context, MainUtil.TAG_MAIN);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listener.onLocationChanged((Location) null);
                    }
                }, FragmentSettingsAdvanced.getTimeForGPS(context));
                return;
            }
        } catch (SecurityException e) {
        } catch (Exception e) {
        }
        // GPS is disabled or the request failed: record at once, with the last known location.
        listener.onLocationChanged((Location) null);
    }

}
