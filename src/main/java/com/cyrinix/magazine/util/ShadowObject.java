package com.cyrinix.magazine.util;

import android.graphics.Path;
import android.graphics.drawable.Drawable;

/**
 * A shadow strip of a page turn: the drawable, with its bounds set, is drawn rotated by angle
 * degrees about rotatePoint, clipped to path where that is not null.
 */
public class ShadowObject {
    public float angle;
    public Point rotatePoint;
    public Drawable drawable;
    /**
     * Coordinates never sets this, so its strips are not clipped.
     */
    public Path path;
}
