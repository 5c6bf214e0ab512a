package gps.tracker.beacon.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;

public class DebugLogTest extends AppTest {

    private File log;

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The file sits under the external storage root, which is why storage is mounted first.
        log = new File(Environment.getExternalStorageDirectory(), "MY_LOCATION_COMPANION/log.txt");
    }

    @Test
    public void withDebugModeOnLinesReachTheLogFileWhichIsCutPastItsSize() throws Exception {
        prefs().edit().putBoolean("debug_mode", true).commit();
        log.getParentFile().mkdirs();
        // 299999 characters plus the newline make 300000 bytes, over the limit. The test then
        // expects the file cut to under 256000 bytes and starting with "...".
        char[] old = new char[299999];
        Arrays.fill(old, 'x');
        try (FileWriter out = new FileWriter(log)) {
            out.write(new String(old) + "\n");
        }
        launch();
        String text = new String(Files.readAllBytes(log.toPath()));
        assertTrue(text.startsWith("..."));
        assertTrue(log.length() < 256000);
        // Each line starts with a varying stamp that closes with ") ", so only the text after it
        // is matched.
        assertTrue(text.contains(") Beacon alarm set [ONLINE]\n"));
    }

    @Test
    public void actionIdents() {
        // The app's own actions map to 0 through 4. An unknown action and null both give -1.
        assertEquals(0, MainUtil.getActionIdent("gps.tracker.beacon.pro.StateTrackGPS"));
        assertEquals(1, MainUtil.getActionIdent("gps.tracker.beacon.pro.AppSwitcherStateTrackGPS"));
        assertEquals(2, MainUtil.getActionIdent("gps.tracker.beacon.pro.WidgetSwitcherStateTrackGPS"));
        assertEquals(3, MainUtil.getActionIdent("gps.tracker.beacon.pro.LayoutMap"));
        assertEquals(4, MainUtil.getActionIdent("gps.tracker.beacon.pro.GpsChanged"));
        assertEquals(-1, MainUtil.getActionIdent("android.intent.action.SCREEN_ON"));
        assertEquals(-1, MainUtil.getActionIdent(null));
    }

    @Test
    public void gpsLogAccountsEachTagsUpdates() throws Exception {
        // With debug_mode off nothing is written, and the file is not even created.
        MainUtil.logGPSEnabled(app, MainUtil.TAG_TRACKER);
        assertFalse(log.exists());
        prefs().edit().putBoolean("debug_mode", true).commit();
        int tracker = MainUtil.TAG_TRACKER;
        int main = MainUtil.TAG_MAIN;

        // Each expected line depends on every call before it, because the per-tag counters carry
        // over. Reorder these calls only together with their expectations.
        MainUtil.logGPSEnabled(app, tracker);
        assertLogged("GPS Enabled tracker ");
        MainUtil.logGPSEnabled(app, tracker);
        assertLogged("GPS Enabled tracker  ERROR:repeatedly:2");
        MainUtil.logGPSEnabled(app, main);
        assertLogged("GPS Enabled main  warn:tracker:2");
        MainUtil.logNTWEnabled(app, tracker);
        assertLogged("NTW Enabled tracker ");
        MainUtil.logRemoveLocationUpdates(app, tracker);
        assertLogged("GPS_NTW Disabled tracker  ERROR:leak warn:state (g1,n0)");
        MainUtil.logRemoveLocationUpdates(app, tracker);
        assertLogged("GPS_NTW Disabled tracker  warn:state (g1,n0)");
        MainUtil.logNTWEnabled(app, tracker);
        MainUtil.logNTWEnabled(app, tracker);
        assertLogged("NTW Enabled tracker  ERROR:repeatedly:2");
        MainUtil.logGPSEnabled(app, tracker);
        assertLogged("GPS Enabled tracker  warn:mainactive:1");
        MainUtil.logRemoveLocationUpdates(app, main);
        assertLogged("GPS_NTW Disabled main  warn:state (g1,n2)");
    }

    private void assertLogged(String message) throws Exception {
        // Only the last line is checked, since each call appends one line.
        String[] lines = new String(Files.readAllBytes(log.toPath())).split("\n");
        String last = lines[lines.length - 1];
        assertTrue(last, last.endsWith(") " + message));
    }
}
