/*
 * Runs each of the four corner geometries over one 300 x 400 page and checks the rules that a page
 * turn rests on. Each case builds a fresh DrawPoints, sets a finger, lets the geometry move the
 * finger and then derive the fold from that same object. The fold's paths are hit-tested through a
 * Region, and the back bitmap's placement is replayed with a Matrix. The tests cover where the
 * finger may go, which areas show the next page and the back, how the back bitmap is placed, and
 * how drag direction picks between turning and springing back.
 */
package com.cyrinix.magazine.coordinate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Region;

import com.cyrinix.magazine.util.DrawPoints;
import com.cyrinix.magazine.util.PageAreas;
import com.cyrinix.magazine.util.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The rules of the page-turn geometry, for each of the four corners of a 300 x 400 page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoordinatesTest {
    /**
     * The page size; the sweep ranges, steps and clip box below are all derived from it.
     */
    static final int W = 300, H = 400;
    static final Coordinates[] CORNERS = { new TLCoordinates(), new TRCoordinates(), new BLCoordinates(), new BRCoordinates() };

    /**
     * getDrawFinger runs before getCoordinates, so the fold points are computed from the finger as
     * getDrawFinger left it, and the returned finger is that adjusted one.
     */
    DrawPoints pointsAt(Coordinates coordinates, float x, float y) {
        DrawPoints points = new DrawPoints(W, H);
        points.setFinger(x, y);
        coordinates.getDrawFinger(points);
        coordinates.getCoordinates(points);
        return points;
    }

    /**
     * The clip box reaches three page sizes each way (-900..900 by -1200..1200), so parts of a
     * path beyond it are dropped; the int casts truncate toward zero.
     */
    static boolean contains(Path path, float x, float y) {
        Region region = new Region();
        region.setPath(path, new Region(-3 * W, -3 * H, 3 * W, 3 * H));
        return region.contains((int) x, (int) y);
    }

    @Test
    public void theFingerIsHeldWhereThePageStaysJoinedAtTheSpine() {
        for (Coordinates coordinates : CORNERS) {
            Point corner = coordinates.getCorner(new DrawPoints(W, H));
            // The spine is the side opposite the corner: x = 300 for a corner at x = 0, and x = 0
            // for one at x = 300.
            float spineX = W - corner.getX();
            // Fingers run from -600 to 900 in steps of 75 and from -800 to 1200 in steps of 100,
            // so many lie far outside the page.
            for (float x = -2 * W; x <= 3 * W; x += W / 4f) {
                for (float y = -2 * H; y <= 3 * H; y += H / 4f) {
                    Point finger = pointsAt(coordinates, x, y).finger;
                    // Every point of the spine is nearer the finger than the corner: on the flat
                    // side of the fold.
                    for (float spineY = 0; spineY <= H; spineY += H / 8f) {
                        double toFinger = Math.hypot(finger.getX() - spineX, finger.getY() - spineY);
                        double toCorner = Math.hypot(corner.getX() - spineX, corner.getY() - spineY);
                        // The 0.01 slack absorbs float rounding in the distances.
                        assertTrue(x + "," + y, toFinger <= toCorner + 0.01);
                    }
                }
            }
        }
        // A finger already inside those bounds is left where it is.
        Point finger = pointsAt(CORNERS[3], 120, 250).finger;
        assertEquals(120, finger.getX(), 0);
        assertEquals(250, finger.getY(), 0);
    }

    @Test
    public void theNextPageShowsInTheLiftedPartAndTheBackInItsMirrorImage() {
        for (Coordinates coordinates : CORNERS) {
            Point corner = coordinates.getCorner(new DrawPoints(W, H));
            // For the top-left corner (0,0) the finger is (180,200); for the bottom-right
            // (300,400) it is (120,200). Each point is halfway between the corner or the finger
            // and the fold midpoint (mx, my), so one lies on the lifted side and one on the folded
            // side.
            float fx = Math.abs(corner.getX() - W * 0.6f), fy = Math.abs(corner.getY() - H * 0.5f);
            DrawPoints points = pointsAt(coordinates, fx, fy);
            float mx = (corner.getX() + fx) / 2, my = (corner.getY() + fy) / 2;
            PageAreas areas = coordinates.getAreas(points);
            float liftedX = corner.getX() + 0.5f * (mx - corner.getX()), liftedY = corner.getY() + 0.5f * (my - corner.getY());
            float foldedX = fx + 0.5f * (mx - fx), foldedY = fy + 0.5f * (my - fy);
            assertTrue(contains(areas.nextPath, liftedX, liftedY));
            assertFalse(contains(areas.nextPath, foldedX, foldedY));
            assertTrue(contains(areas.backPath, liftedX, liftedY));
            assertTrue(contains(areas.backPath, foldedX, foldedY));
            assertFalse(contains(areas.backPath, W - corner.getX(), H - corner.getY()));
        }
    }

    @Test
    public void theBackBitmapFoldsTheCornerOntoTheFingerAndKeepsTheFold() {
        for (Coordinates coordinates : CORNERS) {
            Point corner = coordinates.getCorner(new DrawPoints(W, H));
            float fx = Math.abs(corner.getX() - W * 0.5f), fy = Math.abs(corner.getY() - H * 0.3f);
            DrawPoints points = pointsAt(coordinates, fx, fy);
            Point at = coordinates.getBackPagePoint(points);
            Matrix matrix = new Matrix();
            // preTranslate applies the translation to a point before the rotation about the
            // finger.
            matrix.setRotate(coordinates.getBackPageRotation(points), fx, fy);
            matrix.preTranslate(at.getX(), at.getY());
            // The back bitmap is the page mirrored: its point (W - x, y) shows the page's (x, y).
            float mx = (corner.getX() + fx) / 2, my = (corner.getY() + fy) / 2;
            // For the top-left corner, the finger is (150,120) and the midpoint is (75,60). The
            // mirrored corner (300,0) must land on the finger, and the mirrored midpoint (225,60)
            // on (75,60) itself, so the fold line does not move.
            float[] mapped = { W - corner.getX(), corner.getY(), W - mx, my };
            matrix.mapPoints(mapped);
            assertEquals(fx, mapped[0], 0.01);
            assertEquals(fy, mapped[1], 0.01);
            assertEquals(mx, mapped[2], 0.01);
            assertEquals(my, mapped[3], 0.01);
        }
    }

    @Test
    public void theDragDirectionDecidesBetweenTurningAndSpringingBack() {
        for (Coordinates coordinates : CORNERS) {
            Point corner = coordinates.getCorner(new DrawPoints(W, H));
            // Plus 10 moves toward the spine for a corner at x = 0, and minus 10 does so for one
            // at x = 300.
            float toFarSide = corner.getX() == 0 ? 10 : -10;
            DrawPoints points = pointsAt(coordinates, W / 2f, H / 2f);
            points.setLastPoint(W / 2f, H / 2f);
            coordinates.isFlipOrNot(points, W / 2f + toFarSide, H / 2f);
            assertTrue(points.doFlip);
            Point end = coordinates.getFlipEndPoint(points);
            // A turn ends past the spine, mirrored about it: x = 600 for a corner at x = 0, and
            // -300 for one at x = 300; y is unchanged.
            assertEquals(2 * (W - corner.getX()) - corner.getX(), end.getX(), 0);
            assertEquals(corner.getY(), end.getY(), 0);

            coordinates.isFlipOrNot(points, W / 2f - toFarSide, H / 2f);
            assertFalse(points.doFlip);
            end = coordinates.getFlipEndPoint(points);
            assertEquals(corner.getX(), end.getX(), 0);
            assertEquals(corner.getY(), end.getY(), 0);

            assertFalse(coordinates.isNearFlipBorder(points, W / 2f, H / 2f));
            // The point 10 from the spine (290 or 10) counts as near the border, and the call
            // leaves doFlip true even though the drag above had set it false.
            assertTrue(coordinates.isNearFlipBorder(points, W - corner.getX() - toFarSide, H / 2f));
            assertTrue(points.doFlip);
        }
    }
}
