package com.cyrinix.magazine.util;

/**
 * The points of one page turn in a view of width x height: where the drag started, the last
 * point it passed, the finger (where the lifted corner is), whether the turn completes, and what
 * the corner's coordinates computed for the current frame.
 */
public class DrawPoints {

    public int width;
    public int height;
    public Point startPoint;
    public Point lastPoint;
    /**
     * Null until setFinger runs. moveFinger changes this instance, so every holder of it, such as
     * a shadow's rotatePoint, sees the move.
     */
    public Point finger;
    public boolean doFlip;
    /**
     * The lifted part of the page for the current finger, a polygon in the view's coordinates.
     */
    public Point[] lifted = new Point[0];

    public DrawPoints(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setStartPoint(float x, float y) {
        startPoint = new Point(x, y);
    }

    public void setLastPoint(float x, float y) {
        lastPoint = new Point(x, y);
    }

    public void setFinger(float x, float y) {
        finger = new Point(x, y);
    }

    public void moveFinger(float dx, float dy) {
        finger.setX(finger.getX() + dx);
        finger.setY(finger.getY() + dy);
    }
}
