package com.bratevik.vialatm_utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.w3c.dom.Node;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void dateTimeFormatsZoneOffsetsAndDurations() {
        TimeZone zone = TimeZone.getDefault();
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.US);
            long t = 1700000000000L; // 2023-11-14 22:13:20 UTC
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
            // Kolkata's half-hour offset checks that the minutes of the offset are printed.
            assertEquals("Nov,15 2023 03:43:20 GMT+05:30", DateTimeUtil.getFormatedDateTimeZone(t));
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
            // At this instant New York is on standard time, so the offset is -05:00.
            assertEquals("Nov,14 2023 17:13:20 GMT-05:00", DateTimeUtil.getFormatedDateTimeZone(t));
            assertEquals("Nov,14 2023 17:13:20", DateTimeUtil.getFormatedDateTime(t));
            assertEquals("Nov,14 17:13", DateTimeUtil.getPackedFormatedDateTime(t));
            assertEquals("2023/11/14 17:13:20", DateTimeUtil.getDateTime(t));
        } finally {
            TimeZone.setDefault(zone);
            Locale.setDefault(locale);
        }
        assertEquals("0:00:09", DateTimeUtil.getFormatedDuration(9));
        assertEquals("0:10:00", DateTimeUtil.getFormatedDuration(600));
        // 90061 is 25 h, 1 min and 1 s: hours do not wrap at 24.
        assertEquals("25:01:01", DateTimeUtil.getFormatedDuration(90061));
    }

    @Test
    public void numbersRoundAndDistancesShowInKilometres() {
        assertEquals(41.90809, NumberUtil.roundDouble(41.908094, 5), 0);
        assertEquals(12.346, NumberUtil.roundDouble(12.345678, 3), 0);
        // A half rounds up.
        assertEquals(13.0, NumberUtil.roundDouble(12.5, 0), 0);
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.US);
            // Metres to kilometres with three decimals; the US locale fixes the dot.
            assertEquals("12.345", NumberUtil.formatDistance(12345));
            assertEquals("0.007", NumberUtil.formatDistance(7));
            assertEquals("1500.000", NumberUtil.formatDistance(1500000));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void xmlEntitiesBothWaysAndNodeTexts() throws Exception {
        String raw = "<a href=\"x\">Tom & Jerry's</a>";
        String coded = "&lt;a href=&quot;x&quot;&gt;Tom &amp; Jerry&apos;s&lt;/a&gt;";
        assertEquals(coded, XMLUtil.entitify(raw));
        assertEquals(raw, XMLUtil.unentitify(coded));
        // An existing entity is encoded again, and decoding undoes only one level.
        assertEquals("&amp;lt;", XMLUtil.entitify("&lt;"));
        assertEquals("&lt;", XMLUtil.unentitify("&amp;lt;"));
        assertNull(XMLUtil.entitify(null));
        assertNull(XMLUtil.unentitify(null));

        Node doc = XMLUtil.getNodeFromString("<r><a>" + coded + "</a><b/></r>");
        assertEquals(raw, XMLUtil.getNodeText(doc, "/r/a"));
        assertNull(XMLUtil.getNodeText(doc, "/r/c"));
        assertEquals("none", XMLUtil.getNodeText(doc, "/r/c", "none"));
    }

    @Test
    public void logIsCutOncePastItsSize() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File log = new File(Environment.getExternalStorageDirectory(), "MY_LOCATION_COMPANION/log.txt");
        LoggerUtil.log("first");
        // Pads the file to exactly 256000 bytes; the 1 is for the newline.
        char[] pad = new char[(int) (256000 - log.length() - 1)];
        Arrays.fill(pad, 'x');
        try (FileWriter out = new FileWriter(log, true)) {
            out.write(new String(pad) + "\n");
        }
        assertEquals(256000, log.length());
        // At exactly 256000 bytes the log is not cut; the line is only appended.
        LoggerUtil.log("second");
        String full = read(log);
        // Each line has 14 characters before the space and the message.
        assertEquals(" first\n", full.substring(14, 21));
        assertTrue(full.endsWith(" second\n"));

        LoggerUtil.log("third");
        String cut = read(log);
        // Once past 256000, the next write keeps the text from offset 128000 on, behind "...",
        // then appends the new line.
        assertTrue(cut.startsWith("..." + full.substring(128000)));
        assertTrue(cut.endsWith(" third\n"));
        // The kept tail, 3 for "...", and 21 for the new line: 14 before it plus " third\n".
        assertEquals(full.length() - 128000 + 3 + 21, cut.length());
    }

    @Test
    public void missingFilesAnswerEmpty() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(Environment.getExternalStorageDirectory(), "NO_DIR");
        // With false a missing directory is not created, and null comes back.
        assertNull(FileUtil.getExternalFile("NO_DIR", "a.txt", false));
        assertEquals(0, FileUtil.getExternalFileSize("NO_DIR", "a.txt"));
        assertEquals(0, FileUtil.getExternalFileModifiedTime("NO_DIR", "a.txt"));
        assertEquals("", FileUtil.readExternalFile(new File(dir, "a.txt")).toString());
        FileUtil.deleteFile("NO_DIR", "a.txt");
        FileUtil.deleteFilesInSubdir("NO_DIR");
        // Deleting in a missing directory does not create it.
        assertFalse(dir.exists());

        // With true the directory is created, but not the file.
        File made = FileUtil.getExternalFile("NO_DIR", "a.txt", true);
        assertTrue(dir.isDirectory());
        assertFalse(made.exists());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(FileUtil.isExternalStorageAvailable());
        LoggerUtil.log("nowhere");
        // With storage removed, the log writes nothing and creates no folder.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "MY_LOCATION_COMPANION").exists());
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }
}
