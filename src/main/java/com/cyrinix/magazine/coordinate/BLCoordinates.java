package com.cyrinix.magazine.coordinate;

import com.cyrinix.magazine.util.DrawPoints;
import com.cyrinix.magazine.util.Point;

/**
 * A page turn from the page's bottom-left corner.
 */
public class BLCoordinates extends Coordinates {
    @Override
    public Point getCorner(DrawPoints points) {
        // Bottom-left in view coordinates, where y grows downward.
        return new Point(0, points.height);
    }
}
