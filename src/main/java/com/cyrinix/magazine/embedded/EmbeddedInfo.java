package com.cyrinix.magazine.embedded;

/**
 * An object embedded in a page: its rectangle as fractions of the page's width and height.
 */
public class EmbeddedInfo {
    /**
     * A fraction, e.g. 0.25 is a quarter of the page's width from its left edge.
     */
    private double __left;
    private double __top;
    private double __width;
    private double __height;

    public EmbeddedInfo() {
    }

    public void setLeft(double left) {
        __left = left;
    }

    public double getLeft() {
        return __left;
    }

    public void setTop(double top) {
        __top = top;
    }

    public double getTop() {
        return __top;
    }

    public void setWidth(double width) {
        __width = width;
    }

    public double getWidth() {
        return __width;
    }

    public void setHeight(double height) {
        __height = height;
    }

    public double getHeight() {
        return __height;
    }

    /**
     * True when the other object covers the same rectangle; the subclasses check their own data
     * after this.
     */
    public boolean equals(EmbeddedInfo other) {
        return (__left == other.getLeft()) && (__top == other.getTop())
                && (__width == other.getWidth()) && (__height == other.getHeight());
    }
}
