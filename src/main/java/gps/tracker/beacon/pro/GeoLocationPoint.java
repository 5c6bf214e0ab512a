/*
 * Captures one tracker sample (time, battery level, external-power flag, optional magnetometer
 * text and either a location fix or a cell set) and renders it as a single `<evt .../>` element.
 * Every constructor chains to the context-only one, which fills the device fields first. The
 * location and cell-set constructors then set the provider code and position data.
 * `Integer.MIN_VALUE` marks numeric fields with no value, and `toString` omits their attributes.
 */
package gps.tracker.beacon.pro;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.bratevik.vialatm_utils.Hardware;
import com.bratevik.vialatm_utils.NumberUtil;

public final class GeoLocationPoint {
	/**
	 * Converts metres per second to km/h, e.g. 10 m/s becomes 36.
	 */
	public static final float SPEED_KMH_FACTOR = 3.6f;

	private char provider = 'U'; // G - GPS; N - Network; C - Cell set; U - unknown
	public int time = 0;
	/**
	 * `Integer.MIN_VALUE` means no reading; `toString` then leaves out the b attribute.
	 */
	public int battary = Integer.MIN_VALUE;
	public int extpower = 0;
	public String magneto = "";
	public String latlon = null;
	public String cellset = null;
	public int accur = Integer.MIN_VALUE;
	public int altid = Integer.MIN_VALUE;
	public int speed = Integer.MIN_VALUE;
	public int bearing = Integer.MIN_VALUE;
	public String event_point = null;
	public Location location = null;
	public Context context = null;

	public GeoLocationPoint(Context context) {
		this.context = context;
		setTime();
		setBattary();
		
		boolean ext = Hardware.isExtPowerPlugged(this.context);
		extpower = (ext) ? 1 : 0;

		// `magneto` holds a finished attribute with its leading space, which `toString` appends
		// verbatim; it stays empty when the setting is off.
		if (FragmentSettingsAdvanced.isDisplayMagnetic(this.context)) {
			magneto = " mg=\""+MagneticSensor.getInstance(this.context).getValues()+"\"";
		}

	}

	public GeoLocationPoint(Context context, Location location) {
		this(context);
		if (location != null) {
			this.location = location;
			String tp = location.getProvider();
			// Any named provider other than GPS counts as 'N'; a null provider keeps 'U', and
			// `toString` then writes no `ll` attribute even though `latlon` is set.
			if (tp != null) {
				if (tp.equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
					provider = 'G';
				} else {
					provider = 'N';
				}
			}
			// Each coordinate passes through `NumberUtil.roundDouble` with 5, and the two are
			// joined by a comma.
			latlon = NumberUtil.roundDouble(location.getLatitude(), 5)+","+NumberUtil.roundDouble(location.getLongitude(), 5);
			if (location.hasAccuracy()) {
				accur = Math.round(location.getAccuracy());
			}
			// Altitude, speed and bearing are taken only from GPS fixes, so network fixes leave
			// them at `MIN_VALUE`.
			if (provider == 'G') {
				if (location.hasAltitude()) {
					// `getAltitude` is a double, so `Math.round` returns a long and needs the
					// cast.
					altid = (int)Math.round(location.getAltitude()); 
				}
				if (location.hasSpeed()) {
					speed = Math.round(location.getSpeed()*SPEED_KMH_FACTOR);
				}
				if (location.hasBearing()) {
					bearing = Math.round(location.getBearing());
				}
			}
		}
	}

	public GeoLocationPoint(Context context, String cellset) {
		this(context);
		if (cellset != null && !cellset.equals("")) {
			provider = 'C';
			this.cellset = cellset;
		}
	}

	public GeoLocationPoint(Context context, Location location, String cellset, String event) {
		this(context, location);
		// Cell data is used only when there is no location; otherwise the provider set from the
		// fix stays.
		if (location == null && cellset != null && !cellset.equals("")) {
			provider = 'C';
			this.cellset = cellset;
		}
		if (event != null) {
			event_point = event;
		}
	}

	public final void appendEventText(String event) {
		if (event_point != null) {
			// E.g. "start" followed by `appendEventText("stop")` gives "start stop".
			event_point += " " + event;
		} else {
			event_point = event;
		}
	}

	public final void setBattary() {
		battary = Hardware.getBatteryLevel(context);
	}

	public final void setTime() {
		long ctime = System.currentTimeMillis()/1000;
		// Seconds since the epoch, narrowed to int.
		time = (int) ctime;
	}

	@Override
	public final String toString() {
		String event_attr = "";
		if (event_point != null) {
			event_attr = "e=\""+event_point+"\"";
		}
		String xlatlon = "";
		// For 'U' no coordinate attribute is written.
		switch (provider) {
		case 'C':
			xlatlon = " o=\""+cellset+"\"";
			break;
		case 'G':
		case 'N':
			xlatlon = " ll=\""+latlon+"\"";
			break;
		}
		return "<evt "+event_attr
				+" p=\""+provider+"\""
				+" t=\""+time+"\""
				+xlatlon
				+(accur==Integer.MIN_VALUE ? "" : " a=\""+accur+"\"")
				+(speed==Integer.MIN_VALUE ? "" : " v=\""+speed+"\"") 
				+(altid==Integer.MIN_VALUE ? "" : " h=\""+altid+"\"")
				+(bearing==Integer.MIN_VALUE ? "" : " c=\""+bearing+"\"")
				+(battary==Integer.MIN_VALUE ? "" : " b=\""+battary+"\"")
				+" x=\""+extpower+"\""
				+magneto
				+"/>";
	}

}
