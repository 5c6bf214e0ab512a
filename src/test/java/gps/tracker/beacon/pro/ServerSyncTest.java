package gps.tracker.beacon.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Inflater;

import org.junit.Test;

/** Job 9 and SupervisorNetwork's rules: one sendPacket uploads the queue and handles the answer. */
public class ServerSyncTest extends AppTest {

    /** One packet as the app sends it, and its answer (and any packet that answer sends) handled. */
    private void sync() throws Exception {
        // Passing means a packet left; waiting for REQUEST_PENDING to reach zero also covers the
        // answer and any packet it triggers, so the asserts after sync see the fully handled
        // state.
        assertTrue(SupervisorNetwork.sendPacket(app));
        waitFor(() -> (long) getStatic(SupervisorNetwork.class, "REQUEST_PENDING") == 0L);
    }

    /** Puts a server answering every request with the given answer in the stand-in's place; keeps the bodies. */
    private HttpServer serve(String answer, List<String> bodies) throws Exception {
        // Port 0 lets the system pick a free port; binding to loopback keeps the server local to
        // the test.
        HttpServer own = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        own.createContext("/", exchange -> {
            // The body is read before the answer is sent, so bodies holds the requests in the
            // order they arrived.
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        own.start();
        // The app finds its server through http.proxyPort. The property stays set after stop, so a
        // test that later needs the shared server must set it back.
        System.setProperty("http.proxyPort", String.valueOf(own.getAddress().getPort()));
        return own;
    }

    @Test
    public void oneSendPacketUploadsTheQueueAndFollowsTheCommands() throws Exception {
        String imei = Settings.getDeviceIMEI(app);
        SupervisorGPS.getInstance(app).createEventWithLocation(app, "PING", false);
        server.queueCommand(imei, "MSG Call the office");
        sync();
        assertTrue(server.points(imei).get(0).startsWith("<evt e=\"PING\""));
        // The waiting count comes back as a string.
        assertEquals("0", DataBaseController.getWaitingForUpload(app));
        assertEquals(1, Settings.getUnitIdent(app));
        assertFalse(Settings.getTimeIncorrectFlag(app));
        assertEquals(1, Settings.getNewVersionInfo(app));
        // The PING came back as an event of this device and was filtered out; the MSG was not.
        assertEquals(5, DataBaseController.getAllEvents(app).size());
        EventElement msg = DataBaseController.getAllEvents(app).get(0);
        assertEquals("ViaLatM", msg.title);
        assertEquals("Call the office", msg.event);
        assertEquals("", msg.param);

        server.queueCommand(imei, "MSG#P#47.5,7.5#P#Meet here");
        sync();
        // The second MSG is stored with the ident right after the first one's.
        msg = DataBaseController.getEvent(app, msg.ident + 1);
        assertEquals("Meet here", msg.event);
        // The #P#lat,lon#P# part becomes the param "P" followed by the coordinates, and is cut
        // from the text.
        assertEquals("P47.5,7.5", msg.param);

        // START with no location provider reports GPS OFF at once, and tracks with one.
        LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        server.queueCommand(imei, "START");
        sync();
        assertFalse(Settings.isTrackMode(app));
        List<String> points = server.points(imei);
        assertTrue(points.get(points.size() - 1).startsWith("<evt e=\"GPS OFF\""));
        enableGps();
        server.queueCommand(imei, "START");
        sync();
        assertTrue(Settings.isTrackMode(app));
        server.queueCommand(imei, "STOP");
        sync();
        assertFalse(Settings.isTrackMode(app));
    }

    @Test
    public void travelModeHoldsTheUploadOffWifi() throws Exception {
        prefs().edit().putBoolean("travel_mode", true).commit();
        SupervisorGPS.getInstance(app).createEventWithLocation(app, "PING", false);
        network(ConnectivityManager.TYPE_MOBILE);
        // Travel mode on mobile data refuses to send, so the event stays queued as "1".
        assertFalse(SupervisorNetwork.sendPacket(app));
        assertEquals("1", DataBaseController.getWaitingForUpload(app));
        network(ConnectivityManager.TYPE_WIFI);
        sync();
        assertEquals(1, server.points(Settings.getDeviceIMEI(app)).size());
        assertEquals("0", DataBaseController.getWaitingForUpload(app));
    }

    @Test
    public void theAnswerSetsTheFlagsAndFiltersAndDropsDuplicateEvents() throws Exception {
        prefs().edit().putBoolean("info_event_filter", false).commit();
        // This event is appended twice so the second copy tests the duplicate check.
        String e = "<E t=\"1700000004\" u=\"8\" l=\"2\" ll=\"47.5,7.5\"><TIT>Bob</TIT><EVT>Low fuel</EVT></E>";
        HttpServer own = serve("<ans><UID>7</UID><SYSINFO>1000000000,5</SYSINFO><LEV>"
                + "<E t=\"1700000001\" u=\"7\" l=\"1\"><TIT>Me</TIT><EVT>mine</EVT></E>"
                + "<E t=\"1700000002\" u=\"7\" l=\"1\"><TIT>Me</TIT><EVT>I: my note</EVT></E>"
                + "<E t=\"1700000003\" u=\"8\" l=\"0\"><TIT>Bob</TIT><EVT>info</EVT></E>"
                + e + e + "</LEV></ans>", new ArrayList<String>());
        try {
            sync();
        } finally {
            own.stop(0);
        }
        assertEquals(7, Settings.getUnitIdent(app));
        // The SYSINFO pair 1000000000,5 yields version info -5 and sets the time-incorrect flag.
        assertEquals(-5, Settings.getNewVersionInfo(app));
        assertTrue(Settings.getTimeIncorrectFlag(app));
        // The stamp takes the newest event time seen, 1700000004.
        assertEquals("<GTIME>1700000004</GTIME>", Settings.getStrEventStamp(app));
        // Of the five: its own plain event, the info and the repeat are dropped.
        List<EventElement> events = DataBaseController.getAllEvents(app);
        // The two kept events join those already stored. In the first test one MSG made 5, so two
        // make 6.
        assertEquals(6, events.size());
        assertEquals("Low fuel", events.get(0).event);
        assertEquals("Bob", events.get(0).title);
        // The ll attribute becomes the param "P" plus its coordinates.
        assertEquals("P47.5,7.5", events.get(0).param);
        // The "I: " prefix is cut from this device's own info event, which is kept.
        assertEquals("my note", events.get(1).event);
    }

    @Test
    public void aPayloadOf128CharactersIsPackedAndTheServerInflatesIt() throws Exception {
        Settings.setEventStamp(app, 1700000000);
        ((java.util.Set<?>) getStatic(SupervisorNetwork.class, "ERRORS")).clear();
        List<String> bodies = new ArrayList<String>();
        HttpServer own = serve("<ans></ans>", bodies);
        String x91 = new String(new char[91]).replace('\0', 'x');
        try {
            // <err>...;</err> and <GTIME>1700000000</GTIME> add 37 characters.
            SupervisorNetwork.regError(x91.substring(1));
            sync();
            // 91 x's plus 37 makes exactly 128 characters, so this one is packed.
            SupervisorNetwork.regError(x91);
            sync();
        } finally {
            own.stop(0);
        }
        assertTrue(bodies.get(0).contains(" pack=\"false\" ><err>" + x91.substring(1) + ";</err><GTIME>"));
        String packed = bodies.get(1);
        // 14 is the length of ` pack="true" >`.
        int start = packed.indexOf(" pack=\"true\" >") + 14;
        assertEquals("<err>" + x91 + ";</err><GTIME>1700000000</GTIME>",
                inflate(packed.substring(start, packed.length() - "</req>".length())));

        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        // The umlauts and ß check that non-ASCII text reaches the server intact.
        SupervisorGPS.getInstance(app).createEventWithLocation(app, "Grüße aus Zürich, Straße 5, Tür 3: bitte klingeln", false);
        sync();
        assertTrue(server.points(Settings.getDeviceIMEI(app)).get(0).startsWith("<evt e=\"Grüße aus Zürich, Straße 5, Tür 3: bitte klingeln\""));
    }

    private static String inflate(String packed) throws Exception {
        Inflater inflater = new Inflater();
        // ISO-8859-1 turns each char back into one byte from 0 to 255. This recovers the deflate
        // output only if the body carries one byte per char.
        inflater.setInput(packed.getBytes(StandardCharsets.ISO_8859_1));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (!inflater.finished()) {
            out.write(buffer, 0, inflater.inflate(buffer));
        }
        // The inflated bytes are the payload in UTF-8.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
