package com.cyrinix.magazine.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

/**
 * Draws text and bitmaps on a canvas area of the given width and height, starting top pixels
 * down; coordinates are relative to that area.
 */
public class PaintContext {
    private Canvas __canvas;
    private int __width;
    private int __top;
    private int __height;
    private Paint __paint = new Paint();
    private int __background;

    public PaintContext(Canvas canvas, int width, int top, int height) {
        __canvas = canvas;
        __width = width;
        __top = top;
        __height = height;
        __paint.setAntiAlias(true);
    }

    public void setColor(int foreground, int background) {
        __paint.setColor(foreground);
        __background = background;
    }

    /**
     * @param style a Typeface style: NORMAL, BOLD, ITALIC or BOLD_ITALIC
     */
    public void initTypeface(int size, int style) {
        // The size is in pixels.
        __paint.setTextSize(size);
        __paint.setTypeface(Typeface.defaultFromStyle(style));
    }

    public void clear() {
        Paint paint = new Paint();
        paint.setColor(__background);
        // Fills only this area's rows, top to top + height, with the background from setColor.
        __canvas.drawRect(0, __top, __width, __top + __height, paint);
    }

    public int getStringWidth(String text) {
        // Rounded up, so the text fits within the returned pixel width.
        return (int) Math.ceil(__paint.measureText(text));
    }

    public int getStringHeight() {
        Paint.FontMetricsInt metrics = __paint.getFontMetricsInt();
        // ascent is negative, so this is the full height; ascent -12 and descent 3 give 15.
        return metrics.descent - metrics.ascent;
    }

    public int getWidth() {
        return __width;
    }

    public int getHeight() {
        return __height;
    }

    public void drawBitmap(Bitmap bitmap, Rect src, Rect dst) {
        // The caller's Rect is copied so the offset does not move it.
        Rect target = new Rect(dst);
        target.offset(0, __top);
        __canvas.drawBitmap(bitmap, src, target, __paint);
    }

    /**
     * Draws the text with its top at y.
     */
    public void drawString(int x, int y, String text) {
        // drawText takes the baseline. With ascent -12, top 100 and y 5, the baseline is at 117.
        __canvas.drawText(text, x, __top + y - __paint.getFontMetricsInt().ascent, __paint);
    }
}
