package gps.tracker.beacon.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bratevik.vialatm_utils.NumberUtil;

import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Jobs 3 (tracking), 4 (tracks), 5 (map), 16 (widget) and 20 (magnetic display). */
public class TrackingTest extends AppTest {

    /** The GPS provider, on in a fresh Robolectric device, turned off. */
    private void gpsOff() {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    }

    /** Runs the tracking service the app asked for, as Android would. */
    private ServiceController<ServiceTracker> runService() {
        // getNextStartedService takes the intent off Robolectric's queue, so each call sees the
        // next start.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(ServiceTracker.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records startService; the service runs, create then onStartCommand,
        // only when built here.
        ServiceController<ServiceTracker> service = Robolectric.buildService(ServiceTracker.class, intent).create().startCommand(0, 1);
        idle();
        return service;
    }

    /** Stops the service as Android does after the app's stopService. */
    private void stopService(ServiceController<ServiceTracker> service) {
        assertEquals(ServiceTracker.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Runs onDestroy, which Robolectric does not do on stopService by itself.
        service.destroy();
        idle();
    }

    /**
     * The app's clock is the real one: moves the running track's start (its key) back by the
     * given seconds, as if it had started then.
     */
    private void backdate(int seconds) throws Exception {
        SupervisorGPS gps = SupervisorGPS.getInstance(app);
        Field field = SupervisorGPS.class.getDeclaredField("TRACKING_START");
        field.setAccessible(true);
        // The old start is kept so the UPDATE can still find the row by it.
        int start = field.getInt(gps);
        field.setInt(gps, start - seconds);
        ((SQLiteDatabase) getStatic(DataBaseController.class, "db")).execSQL(
                "UPDATE TRACK_LIST SET DATETIME=? WHERE DATETIME=?", new Object[] {start - seconds, start});
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void startFixesAndStopStoreTheTrack() throws Exception {
        enableGps();
        MainActivity activity = launch().get();
        Button button = (Button) activity.findViewById(R.id.imgStartStop2);
        // Starting needs the GPS provider on; with it off the dialog shows instead, as the next
        // test checks.
        button.performClick();
        idle();
        assertTrue(Settings.isTrackMode(app));
        ServiceController<ServiceTracker> service = runService();
        // Backdated 120 s, so the run shows 0:02 and the stored duration lands in 120 to 179 s
        // while the test takes under a minute.
        backdate(120);
        feed(47.0, 8.0);
        // The open Map follows each tracked fix.
        activity.displayFragment(MainActivity.idFragmentMapOsmdroid);
        idle();
        feed(47.001, 8.0);
        assertEquals(47.001, markers(activity).getItem(0).getPoint().getLatitude(), 1e-6);
        // Leaves the map; the third fix is still tracked with the map closed.
        activity.processBackButton();
        idle();
        feed(47.002, 8.001);
        int mileage = metres(47.0, 8.0, 47.001, 8.0) + metres(47.001, 8.0, 47.002, 8.001);
        assertTrue(text(activity.getWindow().getDecorView(), R.id.LATEST_DURATION).startsWith("0:02:"));
        assertEquals(NumberUtil.formatDistance(mileage), text(activity.getWindow().getDecorView(), R.id.LATEST_MILEAGE));
        assertEquals("STOP TRACKING", button.getText().toString());

        button.performClick();
        idle();
        assertFalse(Settings.isTrackMode(app));
        stopService(service);
        TrackElement track = DataBaseController.getTracks(app).get(0);
        assertEquals(3, track.counts);
        assertEquals(mileage, track.mileage);
        assertTrue(track.duration >= 120 && track.duration < 180);
        assertEquals("START TRACKING", button.getText().toString());
    }

    @Test
    public void startWithNoProviderShowsTheDialog() {
        gpsOff();
        MainActivity activity = launch().get();
        activity.findViewById(R.id.imgStartStop2).performClick();
        idle();
        assertEquals(app.getString(R.string.no_location_providers), dialogMessage().toString());
        assertFalse(Settings.isTrackMode(app));
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** Opens the list item's context menu and picks the given entry, as a long press does. */
    private static void contextMenu(ListView list, int entry) {
        list.showContextMenuForChild(list.getChildAt(0));
        idle();
        // The context menu is taken as the latest AlertDialog, and entry is the item's position
        // there: 0 deletes and 1 sends in the test below.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(entry);
        idle();
    }

    @Test
    public void tracksListOpensSendsAndDeletesTheTrack() throws Exception {
        DataBaseController.insertTrack(app, 1700000000);
        DataBaseController.insertPoint(app, 1700000000, "47.1,8.2", "<evt/>");
        DataBaseController.insertPoint(app, 1700000000, "47.3,8.4", "<evt/>");
        // 600 s and 2500 m, shown as 0:10:00 and the formatted distance, with the point count 2 in
        // brackets.
        DataBaseController.updateTrack(app, 1700000000, 600, 2500);
        MainActivity activity = launch().get();
        activity.displayFragment(MainActivity.idFragmentHistory);
        idle();
        ListView list = (ListView) activity.findViewById(R.id.listview);
        shadowOf(list).populateItems();
        assertEquals(1, list.getCount());
        assertEquals("0:10:00 " + NumberUtil.formatDistance(2500) + " (2)", text(list.getChildAt(0), R.id.track_info));

        contextMenu(list, 1);
        // The app starts a chooser; the send intent rides in its EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The stream URI's path is read as a file path.
        File kml = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals("track.kml", kml.getName());
        String content = new String(Files.readAllBytes(kml.toPath()), StandardCharsets.UTF_8);
        assertTrue(content.contains("<coordinates>8.2,47.1\n8.4,47.3\n</coordinates>"));

        // A tap opens the track on the map: item 0 at the last point, item 1 titled Start at the
        // first.
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
        ItemizedIconOverlay<?> markers = markers(activity);
        assertEquals(2, markers.size());
        assertEquals(47.3, markers.getItem(0).getPoint().getLatitude(), 1e-5);
        assertEquals("Start", markers.getItem(1).getTitle());
        assertEquals(8.2, markers.getItem(1).getPoint().getLongitude(), 1e-5);

        activity.processBackButton();
        idle();
        list = (ListView) activity.findViewById(R.id.listview);
        shadowOf(list).populateItems();
        contextMenu(list, 0);
        // Deleting asks for confirmation first.
        answer((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list.getCount());
        // The track's points go with it.
        assertEquals(0, DataBaseController.countPointsInTrack(app, 1700000000));
    }

    private static ItemizedIconOverlay<?> markers(MainActivity activity) {
        MapView map = (MapView) activity.findViewById(R.id.map_osmdroid);
        for (Overlay overlay : map.getOverlays()) {
            if (overlay instanceof ItemizedIconOverlay) {
                return (ItemizedIconOverlay<?>) overlay;
            }
        }
        // Fails the test when the map has no marker overlay.
        throw new AssertionError("no marker on the map");
    }

    private static int markerIcon(MainActivity activity) {
        // The resource the drawable was loaded from tells curpos from oldpos.
        return shadowOf(markers(activity).getItem(0).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void mapMarkerAtTheFixElseTheLastPositionElseTheDialog() {
        enableGps();
        MainActivity activity = launch().get();
        activity.displayFragment(MainActivity.idFragmentMapOsmdroid);
        idle();
        // With no fix yet and no stored position, the map shows this dialog.
        assertEquals(app.getString(R.string.display_map_nocoords), dialogMessage().toString());

        feed(47.123456, 8.654321);
        OverlayItem marker = markers(activity).getItem(0);
        assertEquals(47.123456, marker.getPoint().getLatitude(), 1e-6);
        assertEquals(8.654321, marker.getPoint().getLongitude(), 1e-6);
        assertEquals(R.drawable.curpos, markerIcon(activity));

        // Screen off drops the fix; the stored position remains.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        // Going to Home and back to the map redraws the marker from the stored position.
        activity.displayFragment(MainActivity.idFragmentHome);
        idle();
        activity.displayFragment(MainActivity.idFragmentMapOsmdroid);
        idle();
        marker = markers(activity).getItem(0);
        assertEquals(47.12346, marker.getPoint().getLatitude(), 1e-5);
        assertEquals(R.drawable.oldpos, markerIcon(activity));
    }

    @Test
    public void widgetShowsTimerAndDistanceAndItsButtonToggles() throws Exception {
        enableGps();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(MainWidget.class, R.layout.widget_layout);
        assertEquals("Time: 0:00:00\nDistance: 0,000", text(widgets.getViewFor(id), R.id.update));

        widgets.getViewFor(id).findViewById(R.id.button_startstop).performClick();
        idle();
        assertTrue(Settings.isTrackMode(app));
        ServiceController<ServiceTracker> service = runService();
        backdate(120);
        feed(47.0, 8.0);
        feed(47.001, 8.0);
        String shown = text(widgets.getViewFor(id), R.id.update);
        assertTrue(shown, shown.startsWith("Time: 0:02:"));
        assertTrue(shown, shown.endsWith("\nDistance: " + NumberUtil.formatDistance(metres(47.0, 8.0, 47.001, 8.0))));

        widgets.getViewFor(id).findViewById(R.id.button_startstop).performClick();
        idle();
        assertFalse(Settings.isTrackMode(app));
        stopService(service);
        // Stopping resets the widget to zero.
        assertEquals("Time: 0:00:00\nDistance: 0,000", text(widgets.getViewFor(id), R.id.update));
    }

    @Test
    public void magneticValuesShowOnHomeAndInPoints() {
        SharedPreferences prefs = prefs();
        prefs.edit().putBoolean("magnetic", true).commit();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(sensor);
        MainActivity activity = launch().get();

        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {30, 40, 0}).build());
        idle();
        View block = activity.findViewById(R.id.MAGNETIC_BLOCK);
        assertEquals(View.VISIBLE, block.getVisibility());
        // A field of 30, 40, 0 has magnitude sqrt(900 + 1600) = 50, shown with a trailing space.
        assertEquals("50 ", text(block, R.id.MAGNETIC_VALUES));

        // Tracking starts and stops the sensor for itself; Home still needs it.
        enableGps();
        activity.findViewById(R.id.imgStartStop2).performClick();
        idle();
        ServiceController<ServiceTracker> service = runService();
        activity.findViewById(R.id.imgStartStop2).performClick();
        idle();
        stopService(service);
        assertTrue(shadowOf(sensors).hasListener(MagneticSensor.getInstance(app)));

        gpsOff();
        // The alarm's point carries the last magnetic value as mg.
        app.sendBroadcast(new Intent(app, AlarmReceiver.class));
        idle();
        assertTrue(DataBaseController.getPacketToSend(app).getPacket().contains(" mg=\"50 \"/>"));
    }
}
