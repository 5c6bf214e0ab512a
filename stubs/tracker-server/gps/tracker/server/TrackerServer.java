/*
 * Stand-in for the tracking service's server, which can't be had: it is the service's own.
 * It speaks the protocol the app's code writes and reads, with its state in memory and no
 * password checks (sign-in is not rebuilt):
 *   POST /MLC          data packets (SupervisorNetwork), observer requests (FragmentShare) and
 *                      group requests (FragmentGroup), each a <req ...> header, a payload and
 *                      </req>; with pack="true" the payload is Deflater output carried as
 *                      ISO-8859-1 characters.
 *   POST /UPHOTO       a photo as multipart/form-data (PhotoMultipartRequest).
 *   GET  /UPHOTO/name  a kept photo.
 * The app reaches it through the JVM's proxy settings (http.proxyHost, http.proxyPort), its https
 * requests handed on as plain http by the tests, so the request URI arrives absolute and only its
 * path is read.
 */
package gps.tracker.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

public final class TrackerServer {

    /** The newest app versionCode the stand-in knows, sent in SYSINFO. */
    private static final int NEWEST_VERSION_CODE = 1;

    private static final Pattern HEADER_END = Pattern.compile("pack=\"(true|false)\"\\s*>");
    private static final Pattern HEADER_IMEI = Pattern.compile("imei=\"([^\"]*)\"");
    private static final Pattern FROMTO = Pattern.compile("<fromto>([^<]*)</fromto>");
    private static final Pattern EVT = Pattern.compile("<evt\\b.*?/>", Pattern.DOTALL);
    private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private static final Pattern GTIME = Pattern.compile("<GTIME>\\s*(-?\\d+)\\s*</GTIME>");

    private final HttpServer http;
    private final Random random = new Random();
    private int nextUid = 1;
    private final Map<String, Device> devices = new LinkedHashMap<String, Device>();
    private final List<Event> events = new ArrayList<Event>();
    private final Map<String, byte[]> photos = new HashMap<String, byte[]>();

    /** One device, known by its IMEI from its first request on. */
    private static final class Device {
        final int uid;
        final String imei;
        String title;
        /** The name of the group this device owns, "" for none. */
        String groupName = "";
        /** The uid of the device whose group this one is in; its own uid at first. */
        int currentGroup;
        long shareValidTo = 0;
        String sharePassword = "";
        final List<String> points = new ArrayList<String>();
        final Deque<String> commands = new ArrayDeque<String>();

        Device(int uid, String imei) {
            this.uid = uid;
            this.imei = imei;
            this.title = imei;
            this.currentGroup = uid;
        }
    }

    /** An event made from a received evt with an e="..." text. */
    private static final class Event {
        final int time;
        final int uid;
        final int level;
        final String text;
        final String latlon;

        Event(int time, int uid, int level, String text, String latlon) {
            this.time = time;
            this.uid = uid;
            this.level = level;
            this.text = text;
            this.latlon = latlon;
        }

        boolean sameAs(Event o) {
            return time == o.time && uid == o.uid && text.equals(o.text) && String.valueOf(latlon).equals(String.valueOf(o.latlon));
        }
    }

    private TrackerServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
    }

    // ---------------------------------------------------------------------------------------------
    // Public API for the tests and the start class.

    /** Starts a server on 127.0.0.1 on a free port. */
    public static TrackerServer start() throws IOException {
        TrackerServer server = new TrackerServer();
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * Queues a command for the device, standing in for the web client: START, STOP, "MSG text"
     * or "MSG#P#lat,lon#P#text". The next data packet's answer carries it.
     */
    public synchronized void queueCommand(String imei, String command) {
        device(imei).commands.add(command);
    }

    /**
     * Registers another device, as if it had contacted the server, owning a group of the given
     * name ("" for none). Returns its unit ident.
     */
    public synchronized int addDevice(String imei, String title, String groupName) {
        Device d = device(imei);
        d.title = title;
        d.groupName = groupName;
        return d.uid;
    }

    /** The evt elements received from the device, as they came. */
    public synchronized List<String> points(String imei) {
        Device d = devices.get(imei);
        return d == null ? Collections.<String>emptyList() : new ArrayList<String>(d.points);
    }

    /** The share's valid-to time in seconds, 0 when the device has no share. */
    public synchronized long shareValidTo(String imei) {
        Device d = devices.get(imei);
        return d == null ? 0 : d.shareValidTo;
    }

    /** The device's title, null for an unknown device. */
    public synchronized String title(String imei) {
        Device d = devices.get(imei);
        return d == null ? null : d.title;
    }

    /** The name of the group the device owns, "" for none, null for an unknown device. */
    public synchronized String groupName(String imei) {
        Device d = devices.get(imei);
        return d == null ? null : d.groupName;
    }

    /** The unit ident of the device whose group the device is in (its own at first), 0 when unknown. */
    public synchronized int currentGroup(String imei) {
        Device d = devices.get(imei);
        return d == null ? 0 : d.currentGroup;
    }

    /** A photo received on /UPHOTO, by its file name; null when none came. */
    public synchronized byte[] photo(String name) {
        return photos.get(name);
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (method.equals("POST") && path.equals("/MLC")) {
                answerXml(exchange, processMlc(exchange));
            } else if (method.equals("POST") && path.equals("/UPHOTO")) {
                answerXml(exchange, processPhotoUpload(exchange));
            } else if (method.equals("GET") && path.startsWith("/UPHOTO/")) {
                byte[] photo = photo(path.substring("/UPHOTO/".length()));
                if (photo == null) {
                    answer(exchange, 404, "text/plain", new byte[0]);
                } else {
                    answer(exchange, 200, "image/jpeg", photo);
                }
            } else {
                answer(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            answer(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static void answerXml(HttpExchange exchange, String xml) throws IOException {
        answer(exchange, 200, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        return exchange.getRequestBody().readAllBytes();
    }

    // ---------------------------------------------------------------------------------------------
    // POST /MLC

    private String processMlc(HttpExchange exchange) throws Exception {
        // The app posts UTF-8 (Volley's params encoding), under a form content type.
        String body = new String(readBody(exchange), StandardCharsets.UTF_8);
        Matcher end = HEADER_END.matcher(body);
        if (!body.startsWith("<req") || !end.find()) {
            throw new IllegalArgumentException("no <req> header");
        }
        String header = body.substring(0, end.end());
        Matcher im = HEADER_IMEI.matcher(header);
        if (!im.find()) {
            throw new IllegalArgumentException("no imei in the header");
        }
        String imei = im.group(1);
        int footer = body.lastIndexOf("</req>");
        String payload = body.substring(end.end(), footer < end.end() ? body.length() : footer);
        if (end.group(1).equals("true")) {
            payload = inflate(payload);
        }

        synchronized (this) {
            Device d = device(imei);
            if (payload.contains("<observer>")) {
                return "<ans>" + observer(d, payload) + "</ans>";
            } else if (payload.contains("<group>")) {
                return "<ans>" + group(d, payload) + "</ans>";
            } else {
                return "<ans>" + packet(d, payload) + "</ans>";
            }
        }
    }

    /** SupervisorNetwork.compressIfNeed: Deflater bytes carried one per ISO-8859-1 character. */
    private static String inflate(String packed) throws Exception {
        byte[] data = packed.getBytes(StandardCharsets.ISO_8859_1);
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!inflater.finished()) {
            int len = inflater.inflate(buffer);
            if (len == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                break;
            }
            bos.write(buffer, 0, len);
        }
        inflater.end();
        return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }

    private Device device(String imei) {
        Device d = devices.get(imei);
        if (d == null) {
            d = new Device(nextUid++, imei);
            devices.put(imei, d);
        }
        return d;
    }

    private Device deviceByUid(int uid) {
        for (Device d : devices.values()) {
            if (d.uid == uid) {
                return d;
            }
        }
        return null;
    }

    /** A data packet: fromto, evt points, maybe err, GTIME. */
    private String packet(Device d, String payload) {
        StringBuilder sb = new StringBuilder();

        Matcher fromto = FROMTO.matcher(payload);
        if (fromto.find()) {
            sb.append("<fromto>").append(escape(fromto.group(1))).append("</fromto>");
        }

        Matcher evt = EVT.matcher(payload);
        while (evt.find()) {
            String line = evt.group();
            d.points.add(line);
            Map<String, String> attrs = attributes(line);
            String e = attrs.get("e");
            if (e != null && attrs.get("t") != null) {
                String text = unescape(e);
                int level = 0;
                if (text.startsWith("#I#")) {
                    level = 1;
                    text = "I: " + text.substring(3);
                }
                Event event = new Event(Integer.parseInt(attrs.get("t")), d.uid, level, text, attrs.get("ll"));
                boolean known = false;
                for (Event o : events) {
                    known |= o.sameAs(event);
                }
                if (!known) {
                    events.add(event);
                }
            }
        }

        long gtime = Long.MIN_VALUE;
        Matcher gm = GTIME.matcher(payload);
        if (gm.find()) {
            gtime = Long.parseLong(gm.group(1));
        }

        sb.append("<UID>").append(d.uid).append("</UID>");
        sb.append("<SYSINFO>").append(System.currentTimeMillis() / 1000).append(',').append(NEWEST_VERSION_CODE).append("</SYSINFO>");

        List<Event> news = new ArrayList<Event>();
        for (Event ev : events) {
            Device sender = deviceByUid(ev.uid);
            if (ev.time > gtime && sender != null && (sender.currentGroup == d.currentGroup || sender.uid == d.currentGroup)) {
                news.add(ev);
            }
        }
        // Oldest first: the app keeps the last one's time as its next GTIME.
        news.sort((a, b) -> Integer.compare(a.time, b.time));
        if (!news.isEmpty()) {
            sb.append("<LEV>");
            for (Event ev : news) {
                sb.append("<E t=\"").append(ev.time).append("\" u=\"").append(ev.uid).append("\" l=\"").append(ev.level).append('"');
                if (ev.latlon != null) {
                    sb.append(" ll=\"").append(escape(ev.latlon)).append('"');
                }
                sb.append("><TIT>").append(escape(deviceByUid(ev.uid).title)).append("</TIT>");
                sb.append("<EVT>").append(escape(ev.text)).append("</EVT></E>");
            }
            sb.append("</LEV>");
        }

        String command = d.commands.poll();
        if (command != null) {
            sb.append("<COMMAND>").append(escape(command)).append("</COMMAND>");
        }

        if (d.shareValidTo != 0) {
            sb.append(observerNode(d));
        }
        return sb.toString();
    }

    /** FragmentShare: <observer><action>create|update|remove</action><validto>s</validto></observer>. */
    private String observer(Device d, String payload) {
        String action = element(payload, "action");
        String validto = element(payload, "validto");
        if ("remove".equals(action)) {
            d.shareValidTo = 0;
            d.sharePassword = "";
        } else if ("create".equals(action) || "update".equals(action)) {
            d.shareValidTo = Long.parseLong(validto.trim());
            if (d.sharePassword.equals("")) {
                d.sharePassword = newPassword();
            }
        }
        return observerNode(d);
    }

    private static String observerNode(Device d) {
        return "<OBSERVER><VALID>" + d.shareValidTo + "</VALID><PASSW>" + escape(d.sharePassword) + "</PASSW></OBSERVER>";
    }

    private String newPassword() {
        String chars = "abcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < 8; k++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    /** FragmentGroup: <group><action>info|settitle|myname|joingroup</action>...</group>. */
    private String group(Device d, String payload) {
        String action = element(payload, "action");
        String warn = null;
        if ("settitle".equals(action)) {
            String title = element(payload, "TITLE");
            if (title != null) {
                d.title = title;
            }
        } else if ("myname".equals(action)) {
            String name = element(payload, "TITLE");
            d.groupName = (name == null ? "" : name.trim());
        } else if ("joingroup".equals(action)) {
            // "ident/name" or "ident": the group that device owns.
            String id = element(payload, "GROUPID");
            Device owner = null;
            String name = null;
            if (id != null) {
                int slash = id.indexOf('/');
                if (slash >= 0) {
                    name = id.substring(slash + 1).trim();
                    id = id.substring(0, slash);
                }
                try {
                    owner = deviceByUid(Integer.parseInt(id.trim()));
                } catch (NumberFormatException e) {
                    owner = null;
                }
            }
            if (owner == null || owner.groupName.equals("") || (name != null && !name.equals("") && !name.equalsIgnoreCase(owner.groupName))) {
                warn = "Group not found";
            } else {
                d.currentGroup = owner.uid;
            }
        }

        Device current = deviceByUid(d.currentGroup);
        String currentName = (current == null || current.groupName.equals("") ? "*" : current.groupName);
        StringBuilder sb = new StringBuilder();
        sb.append("<TITLE>").append(escape(d.title)).append("</TITLE>");
        sb.append("<GROUP_NAME>").append(d.groupName.equals("") ? "*" : escape(d.groupName)).append("</GROUP_NAME>");
        sb.append("<IDENT>").append(d.uid).append("</IDENT>");
        sb.append("<CURRENT_NAME>").append(escape(currentName)).append("</CURRENT_NAME>");
        sb.append("<CIDENT>").append(d.currentGroup).append("</CIDENT>");
        sb.append("<JOINABLE>Y</JOINABLE>");
        if (warn != null) {
            sb.append("<WARN>").append(escape(warn)).append("</WARN>");
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------------------------------------
    // POST /UPHOTO

    private String processPhotoUpload(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = readBody(exchange);
        String boundary = null;
        if (type != null) {
            Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
            if (bm.find()) {
                boundary = bm.group(1);
            }
        }
        String fileName = null;
        byte[] file = null;
        if (boundary != null) {
            // ISO-8859-1 keeps one character per byte, so the file part survives unchanged.
            String raw = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : raw.split(Pattern.quote("--" + boundary))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) {
                    continue;
                }
                String headers = part.substring(0, split);
                String content = part.substring(split + 4);
                if (content.endsWith("\r\n")) {
                    content = content.substring(0, content.length() - 2);
                }
                Matcher fm = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                if (fm.find() && content.length() > 0) {
                    fileName = fm.group(1);
                    file = content.getBytes(StandardCharsets.ISO_8859_1);
                }
            }
        }
        if (file == null || fileName == null || fileName.equals("")) {
            return "<ans><RESULT>ERROR</RESULT></ans>";
        }
        synchronized (this) {
            photos.put(fileName, file);
        }
        return "<ans><RESULT>OK</RESULT></ans>";
    }

    // ---------------------------------------------------------------------------------------------
    // Text helpers

    private static Map<String, String> attributes(String element) {
        Map<String, String> attrs = new HashMap<String, String>();
        Matcher m = ATTRIBUTE.matcher(element);
        while (m.find()) {
            attrs.put(m.group(1), m.group(2));
        }
        return attrs;
    }

    /** The unescaped text of the first <name>...</name>, null when there is none. */
    private static String element(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? unescape(m.group(1)) : null;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }
}
