package com.gprinter.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.support.annotation.RequiresApi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;

public class PDFUtils {

    /**
     * Renders each page on white at width dots, in the page's proportions; null when the file
     * can't be opened as a PDF.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static Bitmap[] PDFToBitmap(File file, int width) {
        try {
            PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
            Bitmap[] bitmaps = new Bitmap[renderer.getPageCount()];
            for (int i = 0; i < bitmaps.length; i++) {
                PdfRenderer.Page page = renderer.openPage(i);
                // Integer division: a 192 by 96 point page at 96 dots gives 96 * 96 / 192 = 48
                // rows.
                bitmaps[i] = Bitmap.createBitmap(width, page.getHeight() * width / page.getWidth(), Bitmap.Config.ARGB_8888);
                // A new bitmap is transparent black, which isDark reads as dark; white keeps areas
                // the page leaves unpainted from printing.
                bitmaps[i].eraseColor(Color.WHITE);
                page.render(bitmaps[i], null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                // PdfRenderer allows one open page at a time, so each page is closed before the
                // next is opened.
                page.close();
            }
            renderer.close();
            return bitmaps;
        } catch (IOException e) {
            LogUtils.e("Cannot open PDF: " + e.getMessage());
            return null;
        }
    }

    /**
     * ESC/POS raster image GS v 0: 1D 76 30 00 xL xH yL yH, then a 1 bit for each dark pixel.
     */
    public static byte[] drawEscPDF(Bitmap bitmap) {
        // Rounds up to whole bytes: 100 dots take 13 bytes.
        int widthBytes = (bitmap.getWidth() + 7) / 8;
        int height = bitmap.getHeight();
        // Width and height are little-endian; 12 bytes by 48 rows gives 0C 00 30 00.
        byte[] head = {0x1d, 0x76, 0x30, 0x00, (byte) widthBytes, (byte) (widthBytes >> 8), (byte) height, (byte) (height >> 8)};
        return join(head, raster(bitmap, true));
    }

    /**
     * TSPL BITMAP at 0,0 in mode 0 (overwrite); in TSPL a 0 bit prints a dot.
     */
    public static byte[] drawTscPDF(Bitmap bitmap) {
        // dotIsOne is false because a 0 bit prints in TSPL.
        return join(bitmapHead(bitmap, 0), raster(bitmap, false));
    }

    /**
     * TSPL BITMAP in mode 3: the data compressed by zlib, its byte count before it.
     */
    public static byte[] drawTscPDFLib(Bitmap bitmap) {
        Deflater deflater = new Deflater();
        deflater.setInput(raster(bitmap, false));
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // One 4096-byte buffer may not hold all the output, so deflating goes on until it is
        // finished.
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        byte[] compressed = out.toByteArray();
        // The byte count and a comma go between the head and the data, e.g. "BITMAP 0,0,72,100,3,"
        // then the count.
        return join(bitmapHead(bitmap, 3), (compressed.length + ",").getBytes(StandardCharsets.US_ASCII), compressed);
    }

    private static byte[] bitmapHead(Bitmap bitmap, int mode) {
        // The width goes in bytes and the height in rows, e.g. 96 dots by 48 rows gives "12,48".
        String head = "BITMAP 0,0," + (bitmap.getWidth() + 7) / 8 + "," + bitmap.getHeight() + "," + mode + ",";
        return head.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Packs the pixels row by row, the leftmost first in the most significant bit; a bit is 1
     * where a pixel's darkness equals dotIsOne, so the padding of each row is white either way.
     */
    private static byte[] raster(Bitmap bitmap, boolean dotIsOne) {
        int width = bitmap.getWidth();
        int widthBytes = (width + 7) / 8;
        byte[] data = new byte[widthBytes * bitmap.getHeight()];
        int[] row = new int[width];
        for (int y = 0; y < bitmap.getHeight(); y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            // Runs over the padding bits too, so with dotIsOne false they are set to 1 and stay
            // white.
            for (int x = 0; x < widthBytes * 8; x++) {
                boolean dark = x < width && isDark(row[x]);
                if (dark == dotIsOne) {
                    // Dot x = 9 lands in byte 1 under mask 0x40.
                    data[y * widthBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return data;
    }

    private static boolean isDark(int pixel) {
        // The weights add up to 100, so this compares the grey level with 128 out of 255; grey 128
        // counts as white, and alpha is ignored.
        return Color.red(pixel) * 30 + Color.green(pixel) * 59 + Color.blue(pixel) * 11 < 128 * 100;
    }

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
