package gps.tracker.beacon.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.location.LocationManager;

import com.bratevik.vialatm_utils.FileUtil;

import org.junit.Test;

import java.io.File;
import java.util.List;

/** The rules the tracking, beacon and track jobs rest on. */
public class TrackRulesTest extends AppTest {

    /**
     * 0.001 degrees of latitude is about 111 m at the fixed longitude 8.0.
     */
    private static Location at(String provider, double lat, float accuracy, long time, float bearing) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(8.0);
        location.setAccuracy(accuracy);
        location.setTime(time);
        if (bearing >= 0) {
            location.setBearing(bearing);
        }
        return location;
    }

    @Test
    public void trackingFilterAccuracyTimeDistanceAndAngle() {
        // Defaults: 50 m accuracy, 10 s, 10 m, 30 degrees; network fixes not accepted.
        SupervisorGPS gps = SupervisorGPS.getInstance(app);
        gps.start(false);
        int track = Settings.getTrackIdent(app);
        long t = 1700000000000L;
        String g = LocationManager.GPS_PROVIDER;
        gps.processTrackingData(at(g, 47.0, 51, t, 350));             // too inaccurate
        assertEquals(0, DataBaseController.countPointsInTrack(app, track));
        // Accuracy exactly 50 passes while 51 failed, so the limit is inclusive.
        gps.processTrackingData(at(g, 47.0, 50, t, 350));             // first fix: taken
        gps.processTrackingData(at(g, 47.001, 5, t + 9999, 350));     // too soon, though 111 m on
        gps.processTrackingData(at(g, 47.00005, 5, t + 10000, -1));   // 6 m, no bearing to turn from
        // The turn is measured across north: 350 to 15 is 25 degrees, short of 30.
        gps.processTrackingData(at(g, 47.00005, 5, t + 10000, 15));   // 6 m, turned 25 degrees
        assertEquals(1, DataBaseController.countPointsInTrack(app, track));
        // 350 to 20 is exactly 30 degrees and is taken, so the angle bound is inclusive; t + 10000
        // meets the 10 s bound that t + 9999 missed.
        gps.processTrackingData(at(g, 47.00005, 5, t + 10000, 20));   // 6 m, turned 30 degrees: taken
        // Refused as a network fix, though far and late enough.
        gps.processTrackingData(at(LocationManager.NETWORK_PROVIDER, 47.002, 5, t + 30000, -1));
        assertEquals(2, DataBaseController.countPointsInTrack(app, track));
        // Ten seconds after the last taken fix at t + 10000.
        gps.processTrackingData(at(g, 47.001, 5, t + 20000, -1));     // 105 m on: taken
        assertEquals(3, DataBaseController.countPointsInTrack(app, track));
        // Only legs between taken points count, about 6 m and 105 m; refused fixes add nothing.
        assertEquals(metres(47.0, 8.0, 47.00005, 8.0) + metres(47.00005, 8.0, 47.001, 8.0), gps.TRACKING_MILEAGE);
    }

    @Test
    public void pointAttributesByProvider() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.123456);
        fix.setLongitude(8.654321);
        fix.setAccuracy(7.4f);
        fix.setAltitude(500.6);
        fix.setSpeed(10);
        fix.setBearing(90.4f);
        String gps = new GeoLocationPoint(app, fix, "250,01,7,9", null).toString();
        assertTrue(gps, gps.startsWith("<evt  p=\"G\" t=\""));
        // Coordinates are rounded to 5 decimals, accuracy 7.4 to 7, altitude 500.6 to 501 and
        // bearing 90.4 to 90; a speed of 10 m/s shows as 36, in km/h.
        assertTrue(gps, gps.contains(" ll=\"47.12346,8.65432\" a=\"7\" v=\"36\" h=\"501\" c=\"90\""));
        assertFalse(gps, gps.contains(" o="));

        fix.setProvider(LocationManager.NETWORK_PROVIDER);
        String network = new GeoLocationPoint(app, fix).toString();
        assertTrue(network, network.contains(" p=\"N\"") && network.contains(" ll=\"47.12346,8.65432\" a=\"7\""));
        assertFalse(network, network.contains(" v=") || network.contains(" h=") || network.contains(" c="));

        String cell = new GeoLocationPoint(app, null, "250,01,7,9", "SOS").toString();
        assertTrue(cell, cell.startsWith("<evt e=\"SOS\" p=\"C\"") && cell.contains(" o=\"250,01,7,9\""));
        assertFalse(cell, cell.contains(" ll="));

        // No fix and an empty cell string give provider U.
        String unknown = new GeoLocationPoint(app, null, "", null).toString();
        assertTrue(unknown, unknown.contains(" p=\"U\""));
        assertFalse(unknown, unknown.contains(" ll=") || unknown.contains(" o="));
    }

    @Test
    public void sentPointsOfTracksAreMarkedTheOthersDeleted() {
        long first = DataBaseController.insertPoint(app, 0, "", "<a/>");
        DataBaseController.insertPoint(app, 77, "47.1,8.1", "<b/>");
        long last = DataBaseController.insertPoint(app, 0, "", "<c/>");
        long later = DataBaseController.insertPoint(app, 0, "", "<d/>");
        // The id range also spans the track-77 point. It stays, marked so the next packet skips
        // it, while untracked points in the range are deleted.
        DataBaseController.processSentPoint(app, (int) first, (int) last);
        assertEquals("<fromto>" + later + "," + later + "</fromto><d/>", DataBaseController.getPacketToSend(app).getPacket());
        assertEquals(1, DataBaseController.countPointsInTrack(app, 77));
        assertEquals(1, DataBaseController.countPointsInTrack(app, 0));
    }

    @Test
    public void tracksUnderTwoPointsLeftOutAndKmlIsLonLat() {
        DataBaseController.insertTrack(app, 100);
        DataBaseController.insertPoint(app, 100, "47.1,8.2", "");
        DataBaseController.insertTrack(app, 200);
        DataBaseController.insertPoint(app, 200, "47.3,8.4", "");
        DataBaseController.insertPoint(app, 200, "47.5,8.6", "");
        DataBaseController.insertTrack(app, 300);
        List<TrackElement> tracks = DataBaseController.getTracks(app);
        assertEquals(1, tracks.size());
        assertEquals(200, tracks.get(0).time);
        assertEquals(2, tracks.get(0).counts);
        assertEquals("8.4,47.3\n8.6,47.5\n", DataBaseController.getTrackKML(app, 200));
    }

    @Test
    public void pointsTrimmedAt120PercentOfTheLimit() {
        prefs().edit().putString("limit_records", "10").commit();
        for (int k = 1; k <= 12; k++) {
            DataBaseController.insertPoint(app, 0, "", "<p" + k + "/>");
        }
        assertTrue(DataBaseController.getTableCounters(app).startsWith("POINTS: 12("));
        // Limit 10 allows up to 12 points; the 13th trims back to the newest 10, ids 4 to 13.
        DataBaseController.insertPoint(app, 0, "", "<p13/>");
        assertTrue(DataBaseController.getTableCounters(app).startsWith("POINTS: 10("));
        assertTrue(DataBaseController.getPacketToSend(app).getPacket().startsWith("<fromto>4,13</fromto><p4/>"));
    }

    @Test
    public void eventsTrimmedAt120PercentKeepFiftyAndDeleteOldPhotoFiles() throws Exception {
        File oldPhoto = FileUtil.getExternalFile("MY_LOCATION_COMPANION/PHOTO", "old.jpg", true);
        File newPhoto = FileUtil.getExternalFile("MY_LOCATION_COMPANION/PHOTO", "new.jpg", true);
        assertTrue(oldPhoto.createNewFile() && newPhoto.createNewFile());
        // After the 4 demo events: an old photo, 54 texts and a new photo make 60.
        DataBaseController.insertEvent(app, 1400000000, 4, "me", "photo", 0, "old.jpg", 0);
        for (int k = 1; k <= 54; k++) {
            DataBaseController.insertEvent(app, 1400000000 + k, 1, "me", "text " + k, 0, "", 0);
        }
        DataBaseController.insertEvent(app, 1450000000, 4, "me", "photo", 0, "new.jpg", 0);
        assertEquals(60, DataBaseController.getAllEvents(app).size());

        // The 61st event trims to 50 by dropping the 11 oldest: the 4 demo events, the old photo
        // and texts 1 to 6.
        DataBaseController.insertEvent(app, 1500000000, 1, "me", "newest", 0, "", 0);
        List<EventElement> events = DataBaseController.getAllEvents(app);
        assertEquals(50, events.size());
        assertEquals("text 7", events.get(49).event);
        // The dropped photo event's file is deleted; the kept one's file stays.
        assertFalse(oldPhoto.exists());
        assertTrue(newPhoto.exists());
    }
}
