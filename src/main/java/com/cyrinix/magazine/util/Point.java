/*
 * A mutable pair of float coordinates; Coordinates moves the finger by setting its fields in
 * place.
 */
package com.cyrinix.magazine.util;

public class Point {

    private float __x;
    private float __y;

    public Point(float x, float y) {
        __x = x;
        __y = y;
    }

    public float getX() {
        return __x;
    }

    public void setX(float x) {
        __x = x;
    }

    public float getY() {
        return __y;
    }

    public void setY(float y) {
        __y = y;
    }
}
