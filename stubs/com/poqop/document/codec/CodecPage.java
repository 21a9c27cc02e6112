/*
 * Stand-in for the PDF codec library's CodecPage, which no registry serves: one page, rendered by
 * Apache PDFBox into an Android Bitmap.
 */
package com.poqop.document.codec;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

public class CodecPage {
    private final PDFRenderer renderer;
    private final PDRectangle mediaBox;
    private final int pageNumber;

    CodecPage(PDFRenderer renderer, PDRectangle mediaBox, int pageNumber) {
        this.renderer = renderer;
        this.mediaBox = mediaBox;
        this.pageNumber = pageNumber;
    }

    public int getWidth() {
        return (int) mediaBox.getWidth();
    }

    public int getHeight() {
        return (int) mediaBox.getHeight();
    }

    /**
     * Renders the part of the page inside pageSliceBounds (fractions of the page) into a bitmap of
     * exactly width x height.
     */
    public Bitmap renderBitmap(int width, int height, RectF pageSliceBounds) {
        float scaleX = width / (mediaBox.getWidth() * pageSliceBounds.width());
        float scaleY = height / (mediaBox.getHeight() * pageSliceBounds.height());
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setBackground(Color.WHITE);
        graphics.clearRect(0, 0, width, height);
        graphics.translate(-pageSliceBounds.left * mediaBox.getWidth() * scaleX,
                -pageSliceBounds.top * mediaBox.getHeight() * scaleY);
        try {
            renderer.renderPageToGraphics(pageNumber, graphics, scaleX, scaleY);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            graphics.dispose();
        }
        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
