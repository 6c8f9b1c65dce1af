/*
 * Checks, byte for byte, what the shadow printer receives when a port connected as ESC prints a
 * two-page PDF or a bitmap. Setting ESC before connecting skips detection, and the PDF is written
 * to a temporary folder before each test. The ESC test reads the rasters at fixed offsets. The TSC
 * tests pass the stream through labels, which turns the commands into text and collects each
 * BITMAP's data; those rasters are then checked with assertBox or after inflating.
 */
package com.gprinter.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.gprinter.utils.Command;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

/**
 * Pages of 192 by 96 points, printed 96 dots wide: 12 bytes by 48 rows, a black box of 48 by
 * 24 dots from row 12, at dot 24 on the first page and at dot 0 on the second.
 */
public class BleBlueToothPortPrintTest extends PrinterHost {
    /**
     * Left edges in dots; pages are 192 points printed 96 dots wide, 2 points a dot, hence left *
     * 2 below.
     */
    private static final int[] BOX_LEFT = {24, 0};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File pdf;

    @Before
    public void connectAndWritePdf() throws Exception {
        printerDevices.setCommand(Command.ESC);
        connect();
        pdf = folder.newFile("boxes.pdf");
        try (PDDocument document = new PDDocument()) {
            for (int left : BOX_LEFT) {
                PDPage page = new PDPage(new PDRectangle(192, 96));
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    // 96 by 48 points is 48 by 24 dots; the box spans 24 to 72 points up a
                    // 96-point page, so its top sits 24 points, row 12, from the top.
                    content.addRect(left * 2, 24, 96, 48);
                    content.fill();
                }
            }
            document.save(pdf);
        }
    }

    @Test
    public void printsEachPdfPageAsAnEscRasterImage() throws Exception {
        assertTrue(offMain(() -> port.writePDFToEsc(pdf, 96)));
        byte[] stream = printer.getWrittenBytes();
        // Two pages of 8 head bytes plus 12 * 48 = 576 raster bytes make 1168, and 7 more bytes
        // follow.
        assertEquals(2 * (8 + 12 * 48) + 7, stream.length);
        for (int page = 0; page < 2; page++) {
            int at = page * (8 + 12 * 48);
            // GS v 0 with m 0, then the width, 12 bytes, as xL xH and the height, 48 rows, as yL
            // yH.
            assertArrayEquals(new byte[]{0x1d, 0x76, 0x30, 0, 12, 0, 48, 0}, Arrays.copyOfRange(stream, at, at + 8));
            assertBox(Arrays.copyOfRange(stream, at + 8, at + 8 + 12 * 48), BOX_LEFT[page], true);
        }
    }

    @Test
    public void printsEachPdfPageAsATscLabel() throws Exception {
        // Gap 2, cut, 200 dpi, uncompressed, whole pages: dots / 8 give mm, so 96 → 12 and 48 → 6,
        // and only the last page sets the cutter on.
        assertTrue(offMain(() -> port.writePDFToTsc(pdf, 96, 2, true, true, false, 0)));
        List<byte[]> bitmaps = new ArrayList<>();
        assertEquals(label("SIZE 12 mm,6 mm", "SET CUTTER OFF", "GAP 2 mm,0 mm", "CLS", "BITMAP 0,0,12,48,0,")
                        + label("SIZE 12 mm,6 mm", "SET CUTTER 1", "GAP 2 mm,0 mm", "CLS", "BITMAP 0,0,12,48,0,"),
                labels(printer.getWrittenBytes(), bitmaps));
        // In TSC a 0 bit prints, so the box is checked with dotIsOne false.
        assertBox(bitmaps.get(0), BOX_LEFT[0], false);
        assertBox(bitmaps.get(1), BOX_LEFT[1], false);

        printer.getWrites().clear();
        // Now compressed in mode 3: each page must inflate to exactly 576 bytes equal to the first
        // run's raster, with the zlib stream finished.
        assertTrue(offMain(() -> port.writePDFToTsc(pdf, 96, 2, false, true, true, 0)));
        List<byte[]> compressed = new ArrayList<>();
        labels(printer.getWrittenBytes(), compressed);
        assertEquals(2, compressed.size());
        for (int page = 0; page < 2; page++) {
            Inflater inflater = new Inflater();
            inflater.setInput(compressed.get(page));
            byte[] raw = new byte[12 * 48];
            assertEquals(raw.length, inflater.inflate(raw));
            assertTrue(inflater.finished());
            assertArrayEquals(bitmaps.get(page), raw);
        }
    }

    @Test
    public void cutsPdfPagesIntoStripsWithoutAGap() throws Exception {
        // cutHeight 20 splits each 48-row page into 20, 20 and 8 rows, which integer division
        // makes 2, 2 and 1 mm. Only the final strip cuts. Here SET CUTTER precedes GAP, unlike the
        // bitmap path below, and the strings compare exactly.
        assertTrue(offMain(() -> port.writePDFToTsc(pdf, 96, 0, true, true, false, 20)));
        String strip = label("SIZE 12 mm,2 mm", "SET CUTTER OFF", "GAP 0 mm,0 mm", "CLS", "BITMAP 0,0,12,20,0,");
        String page = strip + strip + label("SIZE 12 mm,1 mm", "SET CUTTER OFF", "GAP 0 mm,0 mm", "CLS", "BITMAP 0,0,12,8,0,");
        String lastPage = strip + strip + label("SIZE 12 mm,1 mm", "SET CUTTER 1", "GAP 0 mm,0 mm", "CLS", "BITMAP 0,0,12,8,0,");
        assertEquals(page + lastPage, labels(printer.getWrittenBytes(), new ArrayList<>()));
    }

    @Test
    public void printsABitmapAsTscLabelStrips() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(285, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int y = 25; y < 75; y++) {
            for (int x = 95; x < 190; x++) {
                bitmap.setPixel(x, y, Color.BLACK);
            }
        }
        // At 570 dots everything doubles: (570 + 7) / 8 = 72 bytes wide, 202 rows cut at 100 into
        // 100, 100 and 2, which is 12, 12 and 0 mm.
        assertTrue(offMain(() -> port.writeBitmapToTsc(bitmap, 570, true, true, true, 100)));
        List<byte[]> strips = new ArrayList<>();
        String strip = label("SIZE 72 mm,12 mm", "GAP 0 mm,0 mm", "SET CUTTER OFF", "CLS", "BITMAP 0,0,72,100,3,");
        assertEquals(strip + strip + label("SIZE 72 mm,0 mm", "GAP 0 mm,0 mm", "SET CUTTER 1", "CLS", "BITMAP 0,0,72,2,3,"),
                labels(printer.getWrittenBytes(), strips));
        Inflater inflater = new Inflater();
        inflater.setInput(strips.get(0));
        byte[] raw = new byte[72 * 100];
        assertEquals(raw.length, inflater.inflate(raw));
        // Row 75, dot 288 lies in the doubled box, dots 190 to 379 and rows 50 to 149, so its bit
        // is 0.
        assertTrue("the box's middle prints", (raw[75 * 72 + 288 / 8] & 0x80) == 0);
        // Row 10, dot 8 is outside the box, so its bit stays 1.
        assertTrue("the corner stays white", (raw[10 * 72 + 1] & 0x80) != 0);

        printer.getWrites().clear();
        // Without a cut height it is one 202-row label of 25 mm, and its first 100 rows match the
        // first strip.
        assertTrue(offMain(() -> port.writeBitmapToTsc(bitmap, 570, false, true, false, 0)));
        List<byte[]> whole = new ArrayList<>();
        assertEquals(label("SIZE 72 mm,25 mm", "GAP 0 mm,0 mm", "SET CUTTER OFF", "CLS", "BITMAP 0,0,72,202,0,"),
                labels(printer.getWrittenBytes(), whole));
        assertArrayEquals(raw, Arrays.copyOf(whole.get(0), raw.length));
    }

    @Test
    public void refusesANullFileOrBitmap() throws Exception {
        // The exact exception messages are part of what is checked.
        assertThrows("File cannot be empty", () -> port.writePDFToTsc(null, 96, 2, true, true, false, 0));
        assertThrows("Bitmap cannot be empty", () -> port.writeBitmapToTsc(null, 96, true, true, true, 100));
    }

    /**
     * fail throws an AssertionError, which catch (Exception) does not take, so a call that returns
     * normally still fails the test.
     */
    private static void assertThrows(String message, Callable<Boolean> call) {
        try {
            call.call();
            fail("expected: " + message);
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void cropsAnImageIntoStripsOfTheGivenHeight() {
        Bitmap bitmap = Bitmap.createBitmap(4, 250, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 250; y++) {
            for (int x = 0; x < 4; x++) {
                // Each row's blue byte holds its index, 0 to 249, so any pixel shows its source
                // row.
                bitmap.setPixel(x, y, 0xFF000000 | y);
            }
        }
        // 250 rows at 100 give 100, 100 and 50; first rows k * 100 and last rows k * 100 + height
        // - 1 prove the strips meet with no overlap or gap.
        List<Bitmap> strips = BleBlueToothPort.ImageCrop(bitmap, 100);
        assertEquals(3, strips.size());
        int[] heights = {100, 100, 50};
        for (int k = 0; k < 3; k++) {
            assertEquals(heights[k], strips.get(k).getHeight());
            assertEquals(0xFF000000 | (k * 100), strips.get(k).getPixel(3, 0));
            assertEquals(0xFF000000 | (k * 100 + heights[k] - 1), strips.get(k).getPixel(3, heights[k] - 1));
        }
    }

    /** Checks a page's 12 by 48 raster: a bit is 1 where the box is, when dotIsOne. */
    private static void assertBox(byte[] raster, int left, boolean dotIsOne) {
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 96; x++) {
                boolean box = x >= left && x < left + 48 && y >= 12 && y < 36;
                // Dot x is bit 0x80 >> (x % 8) of byte y * 12 + x / 8, with the leftmost dot in
                // the high bit.
                boolean one = (raster[y * 12 + x / 8] & (0x80 >> (x % 8))) != 0;
                assertEquals("dot " + x + "," + y, box == dotIsOne, one);
            }
        }
    }

    private static String label(String... commands) {
        return "\r\n" + String.join("\r\n", commands) + "\r\nPRINT 1\r\n";
    }

    /** The stream as text, each BITMAP's data (and its byte count in mode 3) cut out into bitmaps. */
    private static String labels(byte[] stream, List<byte[]> bitmaps) {
        // ISO-8859-1 maps each byte to one char and back, so binary raster data survives substring
        // and getBytes.
        String s = new String(stream, StandardCharsets.ISO_8859_1);
        Matcher m = Pattern.compile("BITMAP 0,0,(\\d+),(\\d+),(0|3,(\\d+)),").matcher(s);
        StringBuilder text = new StringBuilder();
        int at = 0;
        while (m.find(at)) {
            // Mode 3 data is as long as its count in group 4; mode 0 data is width bytes times
            // rows, e.g. 12 * 48 = 576.
            int length = m.group(4) != null ? Integer.parseInt(m.group(4))
                    : Integer.parseInt(m.group(1)) * Integer.parseInt(m.group(2));
            // The head is rebuilt with just the mode digit, so expected text needs no compressed
            // sizes.
            text.append(s, at, m.start()).append("BITMAP 0,0,").append(m.group(1)).append(',').append(m.group(2))
                    .append(',').append(m.group(3).charAt(0)).append(',');
            bitmaps.add(s.substring(m.end(), m.end() + length).getBytes(StandardCharsets.ISO_8859_1));
            // Search resumes after the data, so raster bytes that look like a BITMAP head are
            // never matched.
            at = m.end() + length;
        }
        return text.append(s.substring(at)).toString();
    }
}
