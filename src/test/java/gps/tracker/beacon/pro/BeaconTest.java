package gps.tracker.beacon.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;


/** Job 10 (beacon) and job 17 (system events). */
public class BeaconTest extends AppTest {

    /**
     * Gives access to the alarms the app scheduled, so they can be checked and fired.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }


    /**
     * Each point is matched as a raw substring, so callers include quotes or a leading space. "
     * ll=\"47.1,8.1\"" then cannot match inside a longer value.
     */
    private boolean serverGot(String attribute) {
        return server.points(Settings.getDeviceIMEI(app)).stream().anyMatch(p -> p.contains(attribute));
    }

    /** The alarm goes off, as the system fires it. */
    private void tick() {
        // Needs a scheduled alarm. A test calls this only after the beacon has set one.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        idle();
    }

    @Test
    public void onlineAndAlarmOnResumeTicksAndOfflineOnLeaving() throws Exception {
        ActivityController<MainActivity> controller = launch();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // 5 * 60 * 1000 gives a 300000 ms repeat.
        assertEquals(5 * 60 * 1000L, alarm.getIntervalMs());
        assertTrue(Settings.isBeaconMode(app));
        waitFor(() -> !Settings.getStrLastConnectionTime(app).isEmpty());
        assertTrue(serverGot("e=\"ONLINE\""));

        // A tick before the upload interval has passed records the fix only.
        tick();
        feed(47.1, 8.1);
        assertTrue(DataBaseController.getPacketToSend(app).getPacket().contains(" ll=\"47.1,8.1\""));
        // A zero here means the tick started no upload.
        assertEquals(0L, getStatic(SupervisorNetwork.class, "REQUEST_PENDING"));
        // A tick once it has passed uploads.
        prefs().edit().putLong("PRM_LastConnectionTime", System.currentTimeMillis() - 16 * 60 * 1000L).commit();
        tick();
        feed(47.2, 8.2);
        waitFor(() -> serverGot(" ll=\"47.2,8.2\""));
        assertTrue(serverGot(" ll=\"47.1,8.1\""));

        // Beacon turned off in the drawer: leaving records OFFLINE and cancels the alarm.
        ScreensTest.show(controller.get(), R.id.nav_beacon);
        // Confirming the dialog turns beacon mode off. The OFFLINE record and the cancelled alarm
        // come only with the pause.
        answer((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        controller.pause();
        assertFalse(Settings.isBeaconMode(app));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertTrue(DataBaseController.getPacketToSend(app).getPacket().contains("e=\"OFFLINE\""));
    }

    @Test
    public void restartWhenTheTicksStopped() throws Exception {
        // 9 minutes since the last tick is not yet late, so launch sets no alarm. The 11 minutes
        // at the resume below is late, so the restart threshold lies between the two.
        prefs().edit().putBoolean("PRM_BeaconMode", true)
                .putLong("PRM_LastBeaconTime", System.currentTimeMillis() - 9 * 60 * 1000L).commit();
        ActivityController<MainActivity> controller = launch();
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        controller.pause();
        prefs().edit().putLong("PRM_LastBeaconTime", System.currentTimeMillis() - 11 * 60 * 1000L).commit();
        controller.resume();
        idle();
        assertEquals(1, alarms().getScheduledAlarms().size());
        waitFor(() -> serverGot("e=\"RESTART\""));
    }

    @Test
    public void bootResetsTrackingAndRestartsTheBeaconShutdownStopsTracking() throws Exception {
        // Both flags are stored as on to show that boot clears track mode but keeps the beacon
        // running.
        prefs().edit().putBoolean("PRM_TrackMode", true).putBoolean("PRM_BeaconMode", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertFalse(Settings.isTrackMode(app));
        assertEquals(1, alarms().getScheduledAlarms().size());
        waitFor(() -> serverGot("e=\"REBOOT\""));

        // Tracking is started so that the shutdown has a ServiceTracker to stop.
        SupervisorGPS.getInstance(app).setTrackingState(true);
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        idle();
        assertFalse(Settings.isTrackMode(app));
        assertEquals(ServiceTracker.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
