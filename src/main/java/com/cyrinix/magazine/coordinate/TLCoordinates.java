package com.cyrinix.magazine.coordinate;

import com.cyrinix.magazine.util.DrawPoints;
import com.cyrinix.magazine.util.Point;

/**
 * A page turn from the page's top-left corner.
 */
public class TLCoordinates extends Coordinates {
    @Override
    public Point getCorner(DrawPoints points) {
        // Top-left corner; the spine end of its edge is (width, 0).
        return new Point(0, 0);
    }
}
