/*
 * Feeds a simulated GPS track to SupervisorGPS at a fixed interval. The first getInstance call
 * builds the singleton and splits a fixed string of points into an array. start() schedules a
 * Timer task whose every tick takes the next point, wraps it in a Location with random accuracy,
 * altitude, speed and bearing, and passes it to
 * SupervisorGPS.getInstance(context).processTrackingData. The position index and direction live on
 * the instance and survive stop(), so a later start() resumes the walk where it stopped.
 */
package gps.tracker.beacon.pro;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.Timer;
import java.util.TimerTask;

public final class UtilTrackEmulator {

    /**
     * Points are separated by ';' and each is "latitude,longitude"; generateLocation depends on
     * exactly this format, since it splits on ',' and parses both halves with Double.parseDouble.
     */
    private static final String COORDINATES = "41.90809,12.49767;41.90889,12.49722;41.90926,12.49844;41.90983,12.49832;41.91037,12.49943;" +
            "41.91055,12.49979;41.91098,12.50013;41.91128,12.50009;41.91137,12.5011;41.91093,12.5016;" +
            "41.91116,12.50196;41.91141,12.50175;41.91211,12.50287;41.91288,12.50408;41.91342,12.50493;" +
            "41.91446,12.50653;41.915,12.50741;41.91517,12.50766;41.916,12.5066;41.9165,12.50608;" +
            "41.91713,12.5058;41.91758,12.50583;41.91803,12.50598;41.91858,12.50671;41.91936,12.50784;" +
            "41.92006,12.50881;41.92138,12.51053;41.92242,12.51151;41.92304,12.51204;41.92327,12.51294;" +
            "41.92324,12.51429;41.92347,12.51509;41.92402,12.51553;41.92456,12.51587;41.92487,12.51595;" +
            "41.92632,12.51592;41.92761,12.51586;41.92819,12.51591;41.92868,12.51611;41.92938,12.51656;" +
            "41.93037,12.5177;41.93166,12.51926;41.93249,12.52023;41.93354,12.52146;41.93445,12.52247;" +
            "41.93566,12.52382;41.93693,12.52524;41.93826,12.5266;41.93856,12.52723;41.9387,12.52762;" +
            "41.93916,12.52819;41.93933,12.52916;41.9395,12.52945;41.94055,12.5293;41.94153,12.52924;" +
            "41.94199,12.52934;41.94218,12.5303;41.94247,12.53111;41.94253,12.53141;41.9424,12.53201;" +
            "41.94255,12.53285;41.94274,12.5335;41.94318,12.53343;41.94345,12.53338;41.94382,12.53351;" +
            "41.94401,12.53296;41.94405,12.53283;41.9447,12.53306;41.94564,12.5334;41.94611,12.53365;" +
            "41.94698,12.53405;41.94786,12.53443;41.94847,12.5347;41.94944,12.53512;41.95015,12.53545;" +
            "41.95085,12.53577;41.95148,12.53602;41.95199,12.53625;41.95227,12.53506;41.95263,12.53351;" +

            "41.95189,12.53316;41.9511,12.53278;41.95102,12.53306;41.94988,12.53253;41.94932,12.53227;" +
            "41.94926,12.53246;41.94876,12.53225;41.94877,12.53208;41.94909,12.53079;41.94946,12.52938;" +
            "41.94963,12.5287;41.94986,12.52804;41.95008,12.52748;41.95041,12.52693;41.95057,12.52664;" +
            "41.95116,12.52589;41.95209,12.52475;41.95261,12.5241;41.95278,12.52388;41.95335,12.52341;" +
            "41.95376,12.52326;41.95415,12.52321;41.95469,12.52333;41.95542,12.52352;41.9561,12.52373;" +
            "41.9568,12.52392;41.9577,12.52415;41.95862,12.52445;41.95901,12.52451;41.95908,12.52457;" +
            "41.9591,12.52471;41.95919,12.52481;41.95935,12.52481;41.96016,12.52505;41.96087,12.52525;" +
            "41.96162,12.52547;41.96239,12.5257;41.96286,12.52592;41.96306,12.5261;41.96307,12.52656;" +
            "41.96318,12.52747;41.96335,12.52768;41.96376,12.5277;41.96437,12.52765;41.96468,12.52766;" +

            "41.96492,12.52754;41.96535,12.52764;41.9661,12.52754;41.96708,12.52738;41.96806,12.52742;" +
            "41.96872,12.5273;41.96937,12.52711;41.97018,12.52669;41.97067,12.52627;41.97137,12.5256;" +
            "41.97198,12.52477;41.97269,12.52385;41.97321,12.52302;41.97353,12.5221;41.97393,12.52082;" +
            "41.9743,12.52028;41.97564,12.51861;41.9765,12.51754;41.97724,12.51669;41.97792,12.51602;" +
            "41.97854,12.51538;41.97962,12.51417;41.98034,12.51364;41.98107,12.51342;41.98167,12.51349;" +
            "41.98257,12.51371;41.98331,12.51389;41.98386,12.51397;41.98442,12.51382;41.98445,12.51358;" +
            "41.98434,12.51338;41.98379,12.51348;41.98238,12.51312;41.98155,12.51298;41.98093,12.51298;" +
            "41.98045,12.51272;41.98037,12.51217;41.9803,12.51145;41.97986,12.51027;41.9796,12.50946;" +

            "41.97922,12.5091;41.97878,12.50889;41.97777,12.50909;41.97727,12.50921;41.97712,12.50873;" +
            "41.97668,12.50859;41.97662,12.50808;41.97643,12.50787;41.9751,12.50791;41.97516,12.50648;" +
            "41.97509,12.50619;41.97347,12.50585;41.97225,12.50593;41.97099,12.50626;41.97067,12.50605;" +
            "41.97031,12.50615;41.96996,12.50653;41.96937,12.5067;41.96803,12.50666;41.96642,12.5069;" +
            "41.96556,12.50693;41.96559,12.50714;41.96507,12.50688;41.96417,12.50665;41.96153,12.5065;" +
            "41.95968,12.50641;41.95802,12.50656;41.95641,12.50652;41.95443,12.50642;41.95264,12.50667;" +
            "41.95193,12.50683;41.95013,12.50695;41.94881,12.5071;41.94748,12.50715;41.94492,12.50841;" +

            "41.94387,12.5094;41.94301,12.51083;41.94246,12.5096;41.9419,12.50857;41.94103,12.50791;" +
            "41.94032,12.50787;41.93938,12.50835;41.93891,12.50861;41.93828,12.50874;41.93687,12.50875;" +
            "41.93647,12.50878;41.93646,12.50918;41.93652,12.50925";
    /**
     * Used as the timer period, so one location is emitted per second after an immediate first
     * one.
     */
    private static final int    INTERVAL      = 1000;  // milliseconds

    private static final int    MAX_Accuracy  = 500;   // meters
    private static final int    MAX_Altitude  = 500;   // meters
    private static final int    MAX_Bearing   = 360;   // degrees
    /**
     * Exclusive upper bound for the random value passed to Location.setSpeed, which Android
     * interprets as metres per second.
     */
    private static final int    MAX_Speed     = 120;

    /**
     * Both are static and are set only by the first getInstance call, so the context passed to any
     * later call is ignored.
     */
    private static UtilTrackEmulator instance = null;
    private static Context      context       = null;

    private static String       GEOPOS[]      = null;
    /**
     * The index is advanced before each read, so the first emitted point is index 1 rather than 0.
     */
    private        int          current_pos   = 0;
    /**
     * Either +1 (forward along the track) or -1 (backward); only generateLocation changes its
     * sign.
     */
    private        int          direction     = 1;
    private        Timer        timer         = null;
    private        TimerTask    timerTask     = null;

    /**
     * Private so that instances come only from getInstance; it also fills the static point array
     * the timer task reads.
     */
    private UtilTrackEmulator(Context appContext) {

        context = appContext;
        GEOPOS  = COORDINATES.split(";");
        timer   = null;
    }

    public static final UtilTrackEmulator getInstance(Context appContext) {

        // Only the first call creates the object; every later call returns it unchanged.
        if(instance==null) {

            instance = new UtilTrackEmulator(appContext);
        }

        return instance;
    }

    // Walks the track back and forth, reversing direction at either end
    private Location generateLocation() {

        current_pos+= direction;

        // Stepping past either end flips the direction and steps back, which emits the end point
        // twice. With N points, index N-1 is emitted, the next step gives N, the direction becomes
        // -1 and the index returns to N-1. At the start, 0 goes to -1 and then back to 0 in the
        // same way.
        if( (current_pos<0) || (current_pos>=GEOPOS.length) ) {

            direction = -direction;
            current_pos+= direction;
        }

        String ll[] = GEOPOS[current_pos].split(",");

        Location location = new Location(LocationManager.GPS_PROVIDER);

        // Every emitted location carries the same fixed time of 0 rather than the current clock.
        location.setTime(0); // In milliseconds
        location.setLatitude(Double.parseDouble(ll[0]));
        location.setLongitude(Double.parseDouble(ll[1]));
        // Math.random() returns a value in [0,1), so each field falls in [0, MAX). For example,
        // 0.25 gives an accuracy of 125 m and a bearing of 90 degrees.
        location.setAccuracy((float) Math.random() * MAX_Accuracy);
        location.setAltitude((float) Math.random() * MAX_Altitude);
        location.setSpeed((float) Math.random() * MAX_Speed);
        location.setBearing((float) Math.random() * MAX_Bearing);

        return location;
    }

    public final void start() {

        // Cancelling any running timer first means that calling start() twice replaces the feed
        // instead of running two timers at once.
        if( timer!=null ) {

            timer.cancel();
            timer = null;
        }

        timer     = new Timer();
        timerTask = new MyTimerTask();
        // A delay of 0 emits the first point immediately. Ticks run on the Timer's own background
        // thread, so processTrackingData is called off the UI thread.
        timer.schedule(timerTask, 0, INTERVAL);
    }

    /**
     * An inner, non-static class, so run() can call generateLocation on the enclosing emulator and
     * share its position and direction.
     */
    final class MyTimerTask extends TimerTask {

        @Override
        public void run() {

            SupervisorGPS.getInstance(context).processTrackingData( generateLocation() );
        }
    }

    /**
     * Only the timer is dropped; current_pos and direction are kept for the next start().
     */
    public final void stop() {

        if( timer!=null ) {

            timer.cancel();
            timer = null;
        }
    }
}
