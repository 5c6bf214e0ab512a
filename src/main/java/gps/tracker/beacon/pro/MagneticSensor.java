/*
 * Wraps the device's default magnetic-field sensor as one shared instance. Each reading is reduced
 * to a rounded field magnitude. Points where the magnitude turns from rising to falling or back
 * are recorded with their times, and a broadcast goes out for every accepted change. `getValues`
 * turns this history into the current magnitude plus an average interval and swing. `start` and
 * `stop` let three producers share the listener through static flags, so it is registered on the
 * first start and unregistered only when all of them have stopped.
 */
package gps.tracker.beacon.pro;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;

public final class MagneticSensor implements SensorEventListener {

	/**
	 * Producer ids for `start` and `stop`; each maps to one `STATE_` flag.
	 */
	public static final int APPLICATION = 0;
	public static final int BEACON = 1;
	public static final int TRACKER = 2;
	
	private static MagneticSensor instance = null;

	private SensorManager mSensorManager  = null;
	private Sensor mMagnetic = null;
	private boolean mRunning = false;
	private Context context = null;

	private static double x = 0;
	private static double y = 0;
	private static double z = 0;

	/**
	 * Last rounded magnitude that differed by more than 1 from the one before.
	 */
	private static long current_value = 0;

	/**
	 * True while the magnitude was last rising.
	 */
	private static boolean current_direction = true;

	private static long current_timestamp = 0;
	/**
	 * `FREQUENCY` holds turning-point times in ms at the same indices as the magnitudes in
	 * `AMPLITUDE`; the two lists are trimmed together.
	 */
	public static final ArrayList<Long> FREQUENCY = new ArrayList<Long>();
	public static final ArrayList<Long> AMPLITUDE = new ArrayList<Long>();

	public static boolean STATE_APPLICATION = false;
	public static boolean STATE_BEACON = false;
	public static boolean STATE_TRACKER = false;
	
	private MagneticSensor(Context _context) {
		context = _context;
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		mMagnetic = null;
		try {
			// The sensor stays null if the device has none or the lookup throws; `start`, `stop`
			// and `getValues` then do nothing.
			mMagnetic = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		} catch (Exception e) { 
			mMagnetic = null;
		}
	}

	public final static MagneticSensor getInstance(Context _context) {
		// Only the first call's context is kept; later arguments are ignored.
		if (instance == null) {
			instance = new MagneticSensor(_context);
		}
		return instance;
	}

	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public final void onSensorChanged(SensorEvent event) {
		boolean tdirection = true;
		// Each axis is rounded before the magnitude is taken, e.g. (3,4,0) gives 5.
		double tx = Math.round(event.values[0]);
		double ty = Math.round(event.values[1]);
		double tz = Math.round(event.values[2]);

		long tvalue = Math.round(Math.sqrt(tx*tx + ty*ty + tz*tz));

		// Changes of 1 or less are dropped entirely, with no update and no broadcast: after 50, a
		// 51 is ignored but a 53 is accepted.
		if (Math.abs(tvalue - current_value)>1) {
			if (tvalue > current_value) {
				tdirection = true;
			} else {
				tdirection = false;
			}
			// record the turning points of the field magnitude (value and time)
			if (tdirection != current_direction) {
				try {
					// Past 10 entries the oldest pair is dropped before adding, so each list holds
					// at most 11.
					if (AMPLITUDE.size()>10) {
						AMPLITUDE.remove(0);
						FREQUENCY.remove(0);
					}
					AMPLITUDE.add(Long.valueOf(tvalue));
					current_timestamp = System.currentTimeMillis();
					FREQUENCY.add(Long.valueOf(current_timestamp));
					current_direction = tdirection;
				} catch (Exception e) {}
			}
			current_value = tvalue;
			// Sent for every accepted change, not only at turning points.
			this.context.sendBroadcast(new Intent(MainUtil.ACTION_TRACK_GPS_STATE));

		}

	}

	public final String getValues() {
		String retval = "";
		if (mMagnetic != null) {
			try {
				String freq_ampl = "";
				long freq = 0;
				long ampl = 0;
				// Statistics are given only if the last turning point is under 30 s old.
				if (current_timestamp>(System.currentTimeMillis()-30*1000) ) {
					try {
						// At least 5 turning points are needed. E.g. times 0,400,800,1200,1600 and
						// magnitudes 40,50,40,50,40 give freq 400 ms and ampl 10.
						if (AMPLITUDE.size()>4) {
							int asize = AMPLITUDE.size();
							for (int k=0; k<asize-1; k++) {
								ampl+=Math.abs(AMPLITUDE.get(k).longValue()-AMPLITUDE.get(k+1).longValue());
								freq+=FREQUENCY.get(k+1).longValue()-FREQUENCY.get(k).longValue();
							}
							// Averages over the size-1 intervals between turning points.
							freq = freq/(asize-1);
							ampl = ampl/(asize-1);
							if (freq < 1000) {
								freq_ampl = " "+freq+" "+ampl;
							}
						}
					} catch (Exception e2) {}
				}
				// Without statistics the text ends in a space, e.g. "48 ".
				retval = current_value+" "+freq_ampl;
			} catch (Exception e1) {}
		}
		return retval;
	}

	private boolean  setProducerState(int producer, boolean state) {
		switch (producer) {
			case APPLICATION:
				STATE_APPLICATION = state;
			break;
			case BEACON:
				STATE_BEACON = state;
			break;
			case TRACKER:
				STATE_TRACKER = state;
			break;
		}		
		// True while any producer is still active.
		return (STATE_APPLICATION | STATE_BEACON | STATE_TRACKER);
	}
	
	public final void start(int producer) {
		if (mMagnetic != null) {
			// The first start registers the listener; each start while it runs marks its producer
			// active.
			if (!mRunning) {
				boolean magneto_switch = FragmentSettingsAdvanced.isDisplayMagnetic(context);
				// With the setting off, `start` registers nothing and marks no producer, so a
				// later call can still start it.
				if (magneto_switch) {
					FREQUENCY.clear();
					AMPLITUDE.clear();
					current_direction = true;
					current_value = 0;
					current_timestamp = 0;
					mSensorManager.registerListener(this, mMagnetic, SensorManager.SENSOR_DELAY_NORMAL);
					mRunning = true;
					setProducerState(producer, true);
				}
			} else {
				setProducerState(producer, true);
			}
		}
	}

	public final void stop(int producer) {
		if (mMagnetic != null) {
			if (mRunning) {
				boolean rest = setProducerState(producer, false);
				// The listener stays registered while any producer is active; it is unregistered
				// once the last of them stops.
				if (!rest) {
				mSensorManager.unregisterListener(this);
				mRunning = false;
				}
			}
		}
	}
	
	public final boolean isRunning() {
		return mRunning;
	}
	
	public final boolean isPresent() {
		return (mMagnetic != null);
	}
	
}
