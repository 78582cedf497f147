/*
 * Checks the static helpers of DMUtils group by group: parsing with fallbacks, tick and byte
 * conversions, Base64, compression and MD5, folder zipping, XML parsing and text formatting. Most
 * checks pass a value through a conversion and its inverse, so an error in either direction fails
 * the test.
 */
package ru.renrafen.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DMUtilsTest {

    @Test
    void parsesWithDefaults() {
        // Decimal text such as 3.7 gives its whole part, 3. Unreadable text gives -1 rather than
        // an exception.
        assertEquals(3, DMUtils.parseInt("3.7"));
        assertEquals(-1, DMUtils.parseInt("x"));
        assertEquals(5L, DMUtils.parseLong("", 5L));
        assertEquals(1.5, DMUtils.parseDouble("1.5", 0));
        assertTrue(DMUtils.parseBool("true"));
    }

    @Test
    void convertsNetTicks() {
        // Time zero must map to this fixed nonzero tick count. The next two lines check that the
        // tick round trip and the byte round trip both keep a date exact to the second.
        assertEquals(621355968000000000L, DMUtils.timeWinLong(0));
        LocalDateTime ldt = LocalDateTime.of(2024, 5, 6, 7, 8, 9);
        assertEquals(ldt, DMUtils.localDateWin(DMUtils.timeWin(ldt)));
        assertEquals(ldt, DMUtils.toLocalDate(DMUtils.toBytes(ldt)));
    }

    @Test
    void formatsDatesFromSeveralThreadsAtOnce() {
        DateTimeFormatter expected = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss").withZone(ZoneId.systemDefault());
        // Formats 20,000 dates, spaced 7,777,777 seconds apart, on parallel threads. Each result
        // is compared with a freshly built formatter in the system zone, so strDateFull must give
        // the same text when called concurrently.
        assertTrue(IntStream.range(0, 20_000).parallel().mapToObj(i -> new Date(i * 7_777_777_000L))
                .allMatch(date -> expected.format(date.toInstant()).equals(DMUtils.strDateFull(date))));
    }

    @Test
    void convertsBytes() {
        assertEquals(42, DMUtils.toInt(DMUtils.toBytes(42)));
        // The byte form of 7.9 read with toInt gives 7, truncating rather than rounding.
        assertEquals(7, DMUtils.toInt(DMUtils.toBytes(7.9)));
        assertEquals(1L << 40, DMUtils.toLong(DMUtils.toBytes(1L << 40)));
        assertEquals(2.5, DMUtils.toDouble(DMUtils.toBytes(2.5)));
        assertTrue(DMUtils.toBool(DMUtils.toBytes(true)));
        assertEquals("тест", DMUtils.toStr(DMUtils.toBytes("тест")));
        // Three zero bytes are not a readable int, so toInt gives the fallback -1.
        assertEquals(-1, DMUtils.toInt(new byte[3]));
    }

    @Test
    void encodesAndCompresses() {
        assertEquals("тест", DMUtils.unzipToStr(DMUtils.zip("тест")));
        assertArrayEquals(new byte[]{1, 2}, DMUtils.fromBase64(DMUtils.toBase64(new byte[]{1, 2})));
        // Text that is not Base64 yields null rather than an exception.
        assertNull(DMUtils.fromBase64("%%"));
        assertEquals("kAFQmDzST7DWlj99KOF/cg==", DMUtils.md5Base64(DMUtils.toBytes("abc")));
        assertEquals(16, DMUtils.md5Pwd("abc").length);
    }

    @Test
    void zipsAndExtractsFolder(@TempDir Path tmp) throws Exception {
        Path src = Files.createDirectories(tmp.resolve("src/sub"));
        Files.writeString(src.resolve("a.txt"), "A");
        // Zipping into a folder that does not exist must not throw and must leave the source files
        // in place.
        DMUtils.zipFolder(tmp.resolve("src").toString(), tmp.resolve("no-such-folder/out.zip").toString());
        assertTrue(Files.exists(src.resolve("a.txt")));
        File zip = tmp.resolve("out.zip").toFile();
        DMUtils.zipFolder(tmp.resolve("src").toString(), zip.getPath());
        assertTrue(DMUtils.zipExtract(zip, tmp.resolve("dst").toFile()));
        // Extraction rebuilds the sub folder below the target, so entry paths stay relative to the
        // zipped root.
        assertEquals("A", Files.readString(tmp.resolve("dst/sub/a.txt")));
    }

    @Test
    void parsesXmlAndFormatsText() {
        assertEquals("b", DMUtils.xmlDoc("<a><b>1</b></a>").getDocumentElement().getFirstChild().getNodeName());
        // Unclosed XML yields null rather than an exception.
        assertNull(DMUtils.xmlDoc("<a>"));
        assertEquals("1.5", DMUtils.trimZeros("1.500"));
        assertEquals("007", DMUtils.formatInt00(7));
        // Each element is written followed by ", ", with 1.0 printed as 1 and null as empty text.
        assertEquals("1, a, ", DMUtils.assertNull(new Object[]{1.0, "a", null}));
        assertTrue(DMUtils.checkContains("Application/JSON", "json"));
    }
}
