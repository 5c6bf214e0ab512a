package gps.tracker.beacon.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;

public class MainScreenTest extends AppTest {

    @Test
    public void opensOnHomeWithTheDemoEventsAndStartTracking() throws Exception {
        MainActivity activity = launch().get();
        assertEquals("Home", activity.getActionBar().getTitle().toString());
        ListView events = (ListView) activity.findViewById(R.id.eventview);
        // A fresh launch shows four demo events.
        assertEquals(4, events.getAdapter().getCount());
        assertEquals("START TRACKING", ((Button) activity.findViewById(R.id.imgStartStop2)).getText().toString());
        waitFor(() -> !Settings.getStrLastConnectionTime(app).isEmpty());
        // The first point the server gets is the ONLINE record.
        assertTrue(server.points(Settings.getDeviceIMEI(app)).get(0).contains("e=\"ONLINE\""));
    }
}
