// Stand-in for a page of Android's PdfRenderer: see the class comment.
package com.gprinter.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Stand-in for a page of Android's PDF renderer: its size in points and its rendering, scaled to
 * fill the whole bitmap, come from Apache PDFBox.
 */
@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {
    private PDDocument document;
    private int index;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
        this.document = ((ShadowPdfRenderer) Shadow.extract(renderer)).document;
        this.index = index;
    }

    @Implementation
    protected int getWidth() {
        return (int) box().getWidth();
    }

    @Implementation
    protected int getHeight() {
        return (int) box().getHeight();
    }

    /**
     * Ignores destClip, transform and renderMode, whereas Android applies a given transform and
     * clip and throws on an unknown mode.
     */
    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        try {
            BufferedImage image = new PDFRenderer(document).renderImage(index,
                    (float) destination.getWidth() / box().getWidth());
            int width = Math.min(image.getWidth(), destination.getWidth());
            int height = Math.min(image.getHeight(), destination.getHeight());
            int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
            destination.setPixels(pixels, 0, width, 0, 0, width, height);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Does nothing, unlike Android, where a closed page throws on later use.
     */
    @Implementation
    protected void close() {
    }

    private PDRectangle box() {
        return document.getPage(index).getMediaBox();
    }
}
