package gps.tracker.beacon.pro;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.android.volley.RequestQueue;

import gps.tracker.server.TrackerServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Base of the tests: each test gets a fresh server stand-in behind the JVM's proxy, the app's
 * permissions granted, and the app's process-wide singletons reset, as a new process would have
 * them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Only a static field whose declared type is exactly the class itself is cleared. Statics
     * outlive a single test, so a kept instance would still hold the previous test's Application.
     * Clearing it makes getInstance build a new one.
     */
    private static final Class<?>[] SINGLETONS = {
            MainActivity.class, SupervisorGPS.class, DetectGPSLocation.class, MagneticSensor.class,
            UtilTrackEmulator.class, SupervisorCellid.class, RateMe.class, Settings.class,
            FragmentHome.class, FragmentHistory.class, FragmentMapOsmdroid.class, FragmentShare.class,
            FragmentGroup.class, FragmentZone.class, FragmentAbout.class, FragmentSendMessage.class,
            FragmentMessageText.class, FragmentMessageMap.class, FragmentMessageImage.class,
            FragmentMessagePhoto.class, FragmentSettingsBasic.class, FragmentSettingsAdvanced.class,
            FragmentSettingsTracker.class, FragmentSettingsFilter.class, FragmentSettingsMessages.class};

    static {
        // The server can't be had, so its https address is handed to the stand-in as plain http,
        // through the proxy settings below.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            // setURLStreamHandlerFactory may be called only once per JVM, and a second call throws
            // an Error. That is why it sits in a static block. Returning null for every other
            // protocol leaves the JDK's own handlers in place.
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                // Only host and file (path and query) are kept, so the port drops to http's
                // default. The connection then goes through http.proxyHost and http.proxyPort,
                // which are read when it opens.
                return new URL("http", url.getHost(), url.getFile()).openConnection();
            }
        });
    }

    protected TrackerServer server;
    protected Application app;

    @Before
    public void setUpApp() throws Exception {
        // The proxy can be set only after start, because each server gets its own port. It must
        // also be set before anything in the app makes a request.
        server = TrackerServer.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        app = RuntimeEnvironment.getApplication();
        // Grants every permission the manifest requests, so the app's runtime permission checks
        // pass without a prompt.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        resetStatics();
    }

    /**
     * The emulator is stopped first, before the database and the server it may still be using are
     * closed.
     */
    @After
    public void tearDownApp() throws Exception {
        UtilTrackEmulator.getInstance(app).stop();
        DataBaseController.close();
        server.stop();
    }

    /**
     * Runs before each test, so a test that failed midway still leaves no state for the next one.
     */
    private static void resetStatics() throws Exception {
        for (Class<?> c : SINGLETONS) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    setStatic(c, f.getName(), null);
                }
            }
        }
        // Drops the database held from the previous test, so the next access opens the current
        // app's one.
        DataBaseController.close();
        // Each Volley queue is stopped before it is dropped. Otherwise its threads could still
        // post the previous test's responses onto the main looper.
        for (Class<?> c : new Class<?>[] {SupervisorNetwork.class, FragmentGroup.class, FragmentShare.class, PhotoUploader.class}) {
            RequestQueue queue = (RequestQueue) getStatic(c, "QUEUE");
            if (queue != null) {
                queue.stop();
            }
            setStatic(c, "QUEUE", null);
        }
        // This is a Long because BeaconTest compares the field with assertEquals(0L, ...).
        setStatic(SupervisorNetwork.class, "REQUEST_PENDING", 0L);
        setStatic(FragmentSendMessage.class, "PHOTO_URI", null);
        setStatic(MainActivity.class, "COUNT_LOCKED_PERMISSIONS", 0);
        // DebugLogTest's expected counts, such as "repeatedly:2", assume these counters start at
        // zero.
        for (String counter : new String[] {"GPS_STATE", "NTW_STATE", "GPS_STATE_MAIN", "NTW_STATE_MAIN"}) {
            setStatic(MainUtil.class, counter, 0);
        }
        MagneticSensor.STATE_APPLICATION = MagneticSensor.STATE_BEACON = MagneticSensor.STATE_TRACKER = false;
    }

    /**
     * getDeclaredField finds only fields declared on that exact class, not inherited ones. It
     * throws NoSuchFieldException if the field is renamed.
     */
    protected static Object getStatic(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /**
     * Reflection cannot set a static final field, so every field reset here must stay non-final.
     */
    protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs what the main looper holds. */
    protected static void idle() {
        // Runs only the tasks due now. Delayed tasks wait until the clock is advanced.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run until the condition holds (Volley answers on it), or fails. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // 200 rounds of a 50 ms sleep come to about 10 s. Sleeping lets Volley's threads work, and
        // idle() then delivers what they posted to the main looper.
        for (int k = 0; k < 200; k++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("condition not reached in 10 s");
    }

    /** MainActivity through its whole start, as the launcher starts it. */
    protected ActivityController<MainActivity> launch() {
        // setup() takes the activity through create, start, postCreate, resume and visible. The
        // idle() then runs what those steps posted.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    /** Turns location on with the GPS provider enabled. */
    protected void enableGps() {
        LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        // Both are needed: the location master switch and the GPS provider itself.
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** An active, connected network of the given ConnectivityManager type. */
    protected void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // The network has subtype 0 and is available, with both detailed and plain state
        // CONNECTED.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Taps the dialog's button and runs what it starts. */
    protected static void answer(AlertDialog dialog, int button) {
        // getButton returns null until the dialog has been shown, so pass only a dialog that is
        // showing.
        dialog.getButton(button).performClick();
        idle();
    }

    /** The message of the latest dialog shown. */
    protected static String dialogMessage() {
        // Throws NullPointerException if no alert dialog has been shown yet.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Starts at the wall time when the test object is made, and each feed adds 11000 ms. For
     * example, three feeds give t0+11000, t0+22000 and t0+33000.
     */
    private long fixTime = System.currentTimeMillis();

    /** A GPS fix from the device, 11 s (more than the tracker's minimum time) after the last. */
    protected void feed(double lat, double lon) {
        // Moves the shadowed clock, so elapsedRealtimeNanos set in fix() also steps by 11 s. Wall
        // time and elapsed time then agree.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        // The accuracy is 5 m.
        Location location = fix(lat, lon, 5);
        fixTime += 11000;
        location.setTime(fixTime);
        shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    /**
     * distanceBetween writes the distance in metres to d[0], and it is rounded to a whole metre.
     */
    protected static int metres(double lat1, double lon1, double lat2, double lon2) {
        float[] d = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, d);
        return Math.round(d[0]);
    }

    /** A GPS fix as the device gives it, timed now. */
    protected static Location fix(double lat, double lon, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }
}
