package com.cyrinix.magazine.coordinate;

import com.cyrinix.magazine.util.DrawPoints;
import com.cyrinix.magazine.util.Point;

/**
 * A page turn from the page's bottom-right corner.
 */
public class BRCoordinates extends Coordinates {
    @Override
    public Point getCorner(DrawPoints points) {
        // Bottom-right corner; the spine end of its edge is (0, height).
        return new Point(points.width, points.height);
    }
}
