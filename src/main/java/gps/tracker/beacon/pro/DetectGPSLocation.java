/*
 * Listens for GPS fixes and keeps the latest usable one for the rest of the app, through one
 * shared instance from getInstance. startLOCLIS registers for updates and stopLOCLIS removes them;
 * both clear the stored fixes. onLocationChanged keeps only fixes with a reported accuracy, saves
 * the rounded coordinates to Settings, and broadcasts ACTION_GPS_CHANGED on the first fix or after
 * moving ACCEPT_DISTANCE. getLocation gives back the latest fix only while it is younger than
 * ACCEPT_INTERVAL.
 */
package gps.tracker.beacon.pro;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.bratevik.vialatm_utils.NumberUtil;

public final class DetectGPSLocation implements LocationListener {

	/**
	 * Maximum age, in milliseconds, of a fix that getLocation still returns: 60 000, one minute.
	 */
	private static final long ACCEPT_INTERVAL = (60 * 1000);
	/**
	 * Accuracy limit in metres; fixes reporting a larger radius, or no accuracy at all, are
	 * ignored.
	 */
	private static final long GPS_ACCURACY = 100;
	/**
	 * Metres a new fix must be from the last broadcast fix to trigger another broadcast.
	 */
	private static final long ACCEPT_DISTANCE = 10;

	private Context context = null;
	private LocationManager locationManager = null;

	private Location LOCATION = null;
	/**
	 * The fix that last caused a broadcast; each distance check measures from it.
	 */
	private Location OLD_LOCATION = null;

	private static DetectGPSLocation instance = null;

	private DetectGPSLocation() {
	}

	public static final DetectGPSLocation getInstance() {
		if (instance == null) {
			instance = new DetectGPSLocation();
		}
		return (instance);
	}

	// ------------------START LISTEN----------------------------------------!!!
	public final void startLOCLIS(Context p_context) {
		try {

			// Registration happens only while no manager is held, so repeated calls do nothing
			// until stopLOCLIS or a failure resets the manager to null.
			if (this.locationManager == null) {
				this.locationManager = (LocationManager) p_context
						.getSystemService(Context.LOCATION_SERVICE);

				if (MainUtil.isProviderPresentOnDevice(this.locationManager,
						LocationManager.GPS_PROVIDER)) {
					this.context = p_context;
					// On an emulator every update is requested, with no minimum time or distance;
					// on a device at most one per second and per 10 metres.
					if (Settings.isEmulator(this.context)) {
						this.locationManager.requestLocationUpdates(
								LocationManager.GPS_PROVIDER, 0, 0, this);
					} else {
						this.locationManager.requestLocationUpdates(
								LocationManager.GPS_PROVIDER, 1000, 10, this);
					}
				} else {
					// Without a GPS provider nothing is registered, and the reset lets a later
					// call try again.
					this.locationManager = null;
				}

				LOCATION = null;
				OLD_LOCATION = null;
			}
		} catch (SecurityException e) {
			// Without the location permission nothing is registered, so a later call tries again.
			this.locationManager = null;
		}
	}

	public void stopLOCLIS() {
		if (this.locationManager != null) {
			try {
				this.locationManager.removeUpdates(this);
			} catch (SecurityException e) {
			} catch (Exception e) {
			}
			this.locationManager = null;
		}
		LOCATION = null;
		OLD_LOCATION = null;
	}

	public Location getLocation() {
		Location loc = null;
		if (LOCATION != null) {
			// The age counts from the receipt time stamped in onLocationChanged; a fix stored at t
			// is returned until t + 60 000 ms and cleared on the first call after that.
			if ((System.currentTimeMillis() - LOCATION.getTime()) > ACCEPT_INTERVAL) {
				LOCATION = null;
			}
			loc = LOCATION;
		}
		return (loc);
	}

	@Override
	public void onLocationChanged(Location location) {
		// On an emulator the delivered fix is replaced by a demo point, and the update is ignored
		// when none is available.
		if (Settings.isEmulator(this.context)) {
			location = MainUtil.getDemoLocationKnownPoint(0.0f);
			if (location == null) {
				return;
			}
		}

		if (location.hasAccuracy()) {
			if (location.getAccuracy() <= GPS_ACCURACY) {
				LOCATION = location;
				// The fix time becomes the receipt time, so getLocation ages the fix from its
				// arrival.
				LOCATION.setTime(System.currentTimeMillis());
				Settings.setLastBeaconPosition(
						this.context,
						"" + NumberUtil.roundDouble(location.getLatitude(), 5)
								+ "," + NumberUtil.roundDouble(location.getLongitude(), 5));
				if (OLD_LOCATION != null) {
					// The reference moves only on a broadcast: after 5 m nothing happens and the
					// reference stays put, so a later 6 m step, 11 m from it, broadcasts.
					if (OLD_LOCATION.distanceTo(LOCATION) >= ACCEPT_DISTANCE) {
						OLD_LOCATION = LOCATION;
						this.context.sendBroadcast(new Intent(
								MainUtil.ACTION_GPS_CHANGED));
					}
				} else {
					OLD_LOCATION = LOCATION;
					this.context.sendBroadcast(new Intent(MainUtil.ACTION_GPS_CHANGED));
				}
			}
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Matching "gps" in any case clears both fixes, so the next good fix counts as the first
		// and broadcasts again.
		if (provider.toLowerCase().indexOf("gps") >= 0) {
			LOCATION = null;
			OLD_LOCATION = null;
			this.context.sendBroadcast(new Intent(MainUtil.ACTION_GPS_CHANGED));
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

}
