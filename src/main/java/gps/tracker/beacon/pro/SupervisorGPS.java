package gps.tracker.beacon.pro;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.bratevik.vialatm_utils.SoundUtil;

/**
 * Singleton that records the running track: fixes from the providers (or from UtilTrackEmulator)
 * pass the tracker filter and become points of the track, keyed by its start time in seconds.
 * It also records single points outside any track (track 0) for events and the beacon.
 */
public final class SupervisorGPS implements LocationListener {

    /**
     * Metres of the running track; 0 when not tracking.
     */
    public int TRACKING_MILEAGE = 0;

    private static SupervisorGPS instance = null;

    private Context context = null;
    private LocationManager locationManager = null;

    /**
     * Start time of the running track in seconds, which is also its key; 0 when not tracking.
     */
    private int TRACKING_START = 0;
    /**
     * The last fix taken into the running track.
     */
    private Location LOCATION = null;

    private SupervisorGPS(Context appContext) {
        context = appContext;
    }

    public static final SupervisorGPS getInstance(Context p_context) {
        if (instance == null) {
            instance = new SupervisorGPS(p_context.getApplicationContext());
        }
        return instance;
    }

    public final int getTrackingDuration() {
        // In seconds: a start of 1700000000 and a now of 1700000090 give 90.
        return (TRACKING_START == 0 ? 0 : (int) (System.currentTimeMillis() / 1000) - TRACKING_START);
    }

    public final boolean isAnyAvailableProvider(Context p_context) {
        if (Settings.isEmulator(p_context)) {
            return true;
        }
        LocationManager lm = (LocationManager) p_context.getSystemService(Context.LOCATION_SERVICE);
        // The network provider counts only when the tracker settings accept network fixes.
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || (FragmentSettingsTracker.isNetworkAcceptable(p_context) && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * ServiceTracker calls start and stop; the broadcast lets MainActivity and the widget redraw.
     */
    public final void setTrackingState(boolean state) {
        // Saved before the service starts, so a beacon tick sees track mode at once.
        Settings.setTrackMode(context, state);
        if (state) {
            context.startService(new Intent(context, ServiceTracker.class));
        } else {
            context.stopService(new Intent(context, ServiceTracker.class));
        }
        context.sendBroadcast(new Intent(MainUtil.ACTION_TRACK_GPS_STATE));
    }

    /**
     * Begins a new track. With notify, ACTION_TRACK_GPS_STATE is broadcast once it runs.
     */
    public final synchronized void start(boolean notify) {
        TRACKING_START = (int) (System.currentTimeMillis() / 1000);
        TRACKING_MILEAGE = 0;
        // Cleared so the first fix of this track is taken, and no distance is counted from the
        // previous track's last fix.
        LOCATION = null;
        Settings.setTrackIdent(context, TRACKING_START);
        // The track row exists before any fix, since each point updates it.
        DataBaseController.insertTrack(context, TRACKING_START);

        if (Settings.isEmulator(context)) {
            UtilTrackEmulator.getInstance(context).start();
        } else {
            final long min_time = FragmentSettingsTracker.getTrackerMinTime(context);
            final float min_distance = FragmentSettingsTracker.getTrackerMinDistance(context);
            try {
                locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                if (MainUtil.isProviderPresentOnDevice(locationManager, LocationManager.GPS_PROVIDER)) {
                    // The same minimum time and distance go to the provider. processTrackingData
                    // applies them again, together with accuracy and angle.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, min_time, min_distance, this, Looper.getMainLooper());
                    MainUtil.logGPSEnabled(context, MainUtil.TAG_TRACKER);
                }
                if (FragmentSettingsTracker.isNetworkAcceptable(context)
                        && MainUtil.isProviderPresentOnDevice(locationManager, LocationManager.NETWORK_PROVIDER)) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, min_time, min_distance, this, Looper.getMainLooper());
                    MainUtil.logNTWEnabled(context, MainUtil.TAG_TRACKER);
                }
            } catch (SecurityException e) {
            }
        }
        MagneticSensor.getInstance(context).start(MagneticSensor.TRACKER);
        if (notify) {
            context.sendBroadcast(new Intent(MainUtil.ACTION_TRACK_GPS_STATE));
        }
    }

    /**
     * Ends the running track: its final duration and mileage are stored and added to today's
     * totals, and the running values go back to 0 before Home reloads the totals.
     */
    public final synchronized void stop(boolean notify) {
        // Null when the emulator ran or the track never started, so nothing is removed.
        if (locationManager != null) {
            try {
                locationManager.removeUpdates(this);
            } catch (SecurityException e) {
            }
            locationManager = null;
        }
        MainUtil.logRemoveLocationUpdates(context, MainUtil.TAG_TRACKER);
        UtilTrackEmulator.getInstance(context).stop();

        // Taken before TRACKING_START is cleared; afterwards getTrackingDuration gives 0.
        final int duration = getTrackingDuration();
        DataBaseController.updateTrack(context, TRACKING_START, duration, TRACKING_MILEAGE);
        Settings.updateTotalMileageAndTimer(context, TRACKING_MILEAGE, duration);
        TRACKING_START = 0;
        TRACKING_MILEAGE = 0;
        LOCATION = null;
        FragmentHome.updateDisplayInfo(context);

        MagneticSensor.getInstance(context).stop(MagneticSensor.TRACKER);
        // Sent after the final track update.
        SupervisorNetwork.sendPacket(context);
        if (notify) {
            context.sendBroadcast(new Intent(MainUtil.ACTION_TRACK_GPS_STATE));
        }
    }

    /**
     * Runs on the main thread for provider fixes and on the emulator's timer thread for its fixes.
     * Fixes arriving while no track runs are only logged.
     */
    public final synchronized void processTrackingData(Location location) {
        MainUtil.logLocation(context, location);
        if (TRACKING_START == 0) {
            return;
        }
        if (LocationManager.NETWORK_PROVIDER.equals(location.getProvider()) && !FragmentSettingsTracker.isNetworkAcceptable(context)) {
            return;
        }
        // A fix without accuracy passes this check.
        if (location.hasAccuracy() && location.getAccuracy() > FragmentSettingsTracker.getTrackerMinAccuracy(context)) {
            return;
        }
        // The first fix of a track is always taken. A later one needs the minimum time since the
        // last taken fix (fix times, in ms), and either the minimum distance or a turn of the
        // bearing by the minimum angle.
        if (LOCATION != null) {
            // Compares the fixes' own times, not when they arrived.
            if (location.getTime() - LOCATION.getTime() < FragmentSettingsTracker.getTrackerMinTime(context)) {
                return;
            }
            float turn = 0;
            if (location.hasBearing() && LOCATION.hasBearing()) {
                // Bearings 350 and 10 differ by 340, which is a 20-degree turn. Without a bearing
                // on either fix the turn is 0, and only distance counts.
                turn = Math.abs(location.getBearing() - LOCATION.getBearing()) % 360;
                if (turn > 180) {
                    turn = 360 - turn;
                }
            }
            // The fix is dropped only when both distance and turn are below their minimums.
            if (LOCATION.distanceTo(location) < FragmentSettingsTracker.getTrackerMinDistance(context)
                    && turn < FragmentSettingsTracker.getTrackerMinAngle(context)) {
                return;
            }
        }

        // Mileage before this fix, for the sound check below.
        final int passed = TRACKING_MILEAGE;
        if (LOCATION != null) {
            // Each step is rounded to whole metres before it is added.
            TRACKING_MILEAGE += Math.round(LOCATION.distanceTo(location));
        }
        LOCATION = location;

        final int sound_distance = FragmentSettingsTracker.getSoundPassingDistance(context);
        // Plays when the mileage crosses a multiple: with 1000, going from 980 to 1010 gives 1 >
        // 0. A setting of 0 turns it off and avoids dividing by zero.
        if (sound_distance > 0 && TRACKING_MILEAGE / sound_distance > passed / sound_distance) {
            SoundUtil.playNotification(context);
        }

        GeoLocationPoint point = new GeoLocationPoint(context, location);
        // The point is inserted before the track totals are updated.
        DataBaseController.insertPoint(context, TRACKING_START, point.latlon, point.toString());
        DataBaseController.updateTrack(context, TRACKING_START, getTrackingDuration(), TRACKING_MILEAGE);
        if (FragmentSettingsBasic.isSendImmediately(context)) {
            SupervisorNetwork.sendPacket(context);
        }

        // A low battery stops the tracking here.
        MainUtil.isTrackingPermitted(context, false);
        context.sendBroadcast(new Intent(MainUtil.ACTION_TRACK_GPS_STATE));
        context.sendBroadcast(new Intent(MainUtil.ACTION_GPS_CHANGED));
    }

    public final Location getCurrentLocation() {
        return LOCATION;
    }

    /**
     * The newer of the GPS and network last known locations, or null.
     */
    public final Location getLastKnownLocation(Context p_context) {
        Location gps = null;
        Location ntw = null;
        try {
            LocationManager lm = (LocationManager) p_context.getSystemService(Context.LOCATION_SERVICE);
            gps = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            ntw = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
        } catch (Exception e) {
        }
        // GPS is preferred; network wins only with a strictly newer fix time. Null when both are
        // null.
        if (gps == null || (ntw != null && ntw.getTime() > gps.getTime())) {
            return ntw;
        }
        return gps;
    }

    public final void createEventWithLocation(Context p_context, String event, boolean send) {
        createEventWithLocation(p_context, null, event, send);
    }

    /**
     * Records one point outside any track. The fix is the given one, else the tracking fix, else
     * DetectGPSLocation's fresh fix; with none, the serving cell stands in for it.
     */
    public final void createEventWithLocation(Context p_context, Location location, String event, boolean send) {
        Location loc = location;
        if (loc == null) {
            // LOCATION is set only while tracking, so outside a track this falls through.
            loc = LOCATION;
        }
        if (loc == null) {
            loc = DetectGPSLocation.getInstance().getLocation();
        }
        String cellset = null;
        // The cell is read only when there is no fix at all; it may be empty.
        if (loc == null) {
            cellset = SupervisorCellid.getInstance(p_context).printActiveCellLocation();
        }
        GeoLocationPoint point = new GeoLocationPoint(p_context, loc, cellset, event);
        // Track 0 holds points outside any track; a missing latlon is stored as empty.
        DataBaseController.insertPoint(p_context, 0, (point.latlon == null ? "" : point.latlon), point.toString());
        if (send) {
            SupervisorNetwork.sendPacket(p_context);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        processTrackingData(location);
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

}
