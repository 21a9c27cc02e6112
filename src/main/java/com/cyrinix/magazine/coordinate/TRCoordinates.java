package com.cyrinix.magazine.coordinate;

import com.cyrinix.magazine.util.DrawPoints;
import com.cyrinix.magazine.util.Point;

/**
 * A page turn from the page's top-right corner.
 */
public class TRCoordinates extends Coordinates {
    @Override
    public Point getCorner(DrawPoints points) {
        // Top-right corner; the spine end of its edge is (0, 0).
        return new Point(points.width, 0);
    }
}
