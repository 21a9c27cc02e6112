package com.cyrinix.magazine.coordinate;

import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;

import com.cyrinix.magazine.util.DrawPoints;
import com.cyrinix.magazine.util.PageAreas;
import com.cyrinix.magazine.util.Point;
import com.cyrinix.magazine.util.ShadowObject;

import java.util.ArrayList;

/**
 * The geometry of a page turn from one corner of the page. The corner is lifted and laid on the
 * finger: the fold is the perpendicular bisector of corner and finger. Right corners turn forward
 * and keep the page joined at the left edge (the spine); left corners turn back and keep it joined
 * at the right edge.
 */
public abstract class Coordinates {

    /**
     * ARGB colours: black at alpha 0x66 and black at alpha 0, so every strip fades to nothing on
     * one side.
     */
    private static final int SHADOW_DARK = 0x66000000;
    private static final int SHADOW_CLEAR = 0x00000000;

    /**
     * The corner of the page that this turn lifts.
     */
    public abstract Point getCorner(DrawPoints points);

    /**
     * Left corners sit at x = 0, so a right corner counts as right only while width is above 0.
     */
    private boolean isRightCorner(DrawPoints points) {
        return getCorner(points).getX() > 0;
    }

    private boolean isBottomCorner(DrawPoints points) {
        return getCorner(points).getY() > 0;
    }

    public void getDrawFinger(DrawPoints points) {
        limitFingerPoint(points);
    }

    /**
     * Keeps the finger on the page's side of the corner's edge and within the page's width of the
     * spine end of that edge, so the fold never crosses the spine and the lifted part stays joined.
     */
    public void limitFingerPoint(DrawPoints points) {
        Point corner = getCorner(points);
        Point finger = points.finger;
        // A bottom corner's finger may not go below the bottom edge, and a top corner's may not go
        // above the top edge.
        if (isBottomCorner(points))
            finger.setY(Math.min(corner.getY(), finger.getY()));
        else
            finger.setY(Math.max(corner.getY(), finger.getY()));
        // The spine end of the corner's edge is at x 0 for right corners and at width for left
        // ones.
        float spineX = points.width - corner.getX();
        float dx = finger.getX() - spineX;
        float dy = finger.getY() - corner.getY();
        double distance = Math.hypot(dx, dy);
        // Pulls the finger back along its line from the spine end onto the circle of radius width.
        // With width 400, spine end (0, h) and finger (-300, h - 400), distance is 500 and the
        // scale is 0.8, giving (-240, h - 320). Scaling keeps dy's sign, so the y limit still
        // holds, and distance here is never 0.
        if (distance > points.width) {
            finger.setX((float) (spineX + dx * points.width / distance));
            finger.setY((float) (corner.getY() + dy * points.width / distance));
        }
    }

    /**
     * Computes the lifted part of the page for the current finger: the page's corners on the
     * corner's side of the fold, and where the fold meets the page's edges.
     */
    public void getCoordinates(DrawPoints points) {
        // The rectangle's corners in order; each edge runs from one corner to the next, and the
        // last edge runs back to the first.
        Point[] page = { new Point(0, 0), new Point(points.width, 0),
                new Point(points.width, points.height), new Point(0, points.height) };
        ArrayList<Point> lifted = new ArrayList<Point>();
        for (int i = 0; i < page.length; i++) {
            Point a = page[i];
            Point b = page[(i + 1) % page.length];
            float sideA = sideOfFold(points, a);
            float sideB = sideOfFold(points, b);
            // A corner exactly on the fold (side 0) is not lifted. With the finger on the corner
            // every side is 0, and lifted stays empty.
            if (sideA > 0)
                lifted.add(a);
            if ((sideA > 0) != (sideB > 0)) {
                // sideA and sideB differ in sign, so the divisor is never 0 and t lies in [0, 1].
                // With sideA 3 and sideB -1, t is 0.75.
                float t = sideA / (sideA - sideB);
                lifted.add(new Point(a.getX() + t * (b.getX() - a.getX()), a.getY() + t * (b.getY() - a.getY())));
            }
        }
        // Points are added in walking order, so the polygon keeps the rectangle's winding.
        points.lifted = lifted.toArray(new Point[lifted.size()]);
    }

    /**
     * Positive on the corner's side of the fold, negative on the finger's side.
     */
    private float sideOfFold(DrawPoints points, Point p) {
        Point corner = getCorner(points);
        Point finger = points.finger;
        // The normal points from finger to corner. It is not normalised, so only the sign and the
        // ratios between points carry meaning.
        float nx = corner.getX() - finger.getX();
        float ny = corner.getY() - finger.getY();
        return (p.getX() - (corner.getX() + finger.getX()) / 2) * nx + (p.getY() - (corner.getY() + finger.getY()) / 2) * ny;
    }

    /**
     * The mirror image of p across the fold.
     */
    private Point reflect(DrawPoints points, Point p) {
        Point corner = getCorner(points);
        float nx = corner.getX() - points.finger.getX();
        float ny = corner.getY() - points.finger.getY();
        // This computes p - 2((p - m)·n / |n|²) n. The divisor is 0 only when finger equals
        // corner, which leaves lifted empty. With corner (10, 0) and finger (0, 0), k is 1 and the
        // corner maps to (0, 0), onto the finger.
        float k = 2 * sideOfFold(points, p) / (nx * nx + ny * ny);
        return new Point(p.getX() - k * nx, p.getY() - k * ny);
    }

    public PageAreas getAreas(DrawPoints points) {
        PageAreas areas = new PageAreas();
        Point[] lifted = points.lifted;
        // An empty lifted part leaves both paths empty; addPolygon needs at least one point.
        if (lifted.length > 0) {
            Point[] back = new Point[lifted.length];
            for (int i = 0; i < lifted.length; i++)
                back[i] = reflect(points, lifted[i]);
            addPolygon(areas.nextPath, lifted);
            // backPath gets two closed subpaths: the lifted polygon and its mirror image across
            // the fold.
            addPolygon(areas.backPath, lifted);
            addPolygon(areas.backPath, back);
        }
        return areas;
    }

    private void addPolygon(Path path, Point[] polygon) {
        path.moveTo(polygon[0].getX(), polygon[0].getY());
        for (int i = 1; i < polygon.length; i++)
            path.lineTo(polygon[i].getX(), polygon[i].getY());
        path.close();
    }

    /**
     * The direction from the corner to the finger, in degrees.
     */
    private float fingerAngle(DrawPoints points) {
        // The result lies in (-180, 180]; because y grows downward, positive angles turn clockwise
        // on screen.
        Point corner = getCorner(points);
        return (float) Math.toDegrees(Math.atan2(points.finger.getY() - corner.getY(),
                points.finger.getX() - corner.getX()));
    }

    /**
     * The back bitmap is the page mirrored left to right; rotated by this about the finger it
     * shows the page's back as the page folded across the fold.
     */
    public float getBackPageRotation(DrawPoints points) {
        // Reflecting across the fold equals the left-right mirror followed by a rotation of twice
        // the fold's angle less 180. The fold lies at fingerAngle + 90, which gives 2 *
        // fingerAngle. A finger straight left of the corner gives 360, the mirror alone.
        return 2 * fingerAngle(points);
    }

    /**
     * Where the back bitmap is drawn, before the rotation: its point that mirrors the corner lands
     * on the finger.
     */
    public Point getBackPagePoint(DrawPoints points) {
        Point corner = getCorner(points);
        // The mirror takes the corner's x to width - x, and this offset puts that point on the
        // finger. For a bottom-right corner this is (finger.x, finger.y - height).
        return new Point(points.finger.getX() - (points.width - corner.getX()),
                points.finger.getY() - corner.getY());
    }

    /**
     * The shadow on the page's back along the fold. drawOnFliping draws it inside the back page's
     * rotation, which this angle completes to the fold's angle.
     */
    public ShadowObject getBackPageShadowObject(DrawPoints points) {
        // In the strip's unrotated frame, the fold lies half the corner–finger distance from the
        // finger.
        float foldY = points.finger.getY() + foldDistance(points);
        return foldShadow(points, 90 - fingerAngle(points), foldY - shadowWidth(points), foldY, SHADOW_CLEAR, SHADOW_DARK);
    }

    /**
     * The shadow on the next page along the fold.
     */
    public ShadowObject getNextPageShadowObject(DrawPoints points) {
        float foldY = points.finger.getY() + foldDistance(points);
        return foldShadow(points, fingerAngle(points) + 90, foldY, foldY + shadowWidth(points), SHADOW_DARK, SHADOW_CLEAR);
    }

    /**
     * The shadow that the folded part casts on the page along its upper edge: for a bottom corner
     * the folded side edge, for a top corner the folded top edge.
     */
    public ShadowObject getTopBorderShadowObject(DrawPoints points) {
        return getBorderShadowObject(points, isBottomCorner(points));
    }

    /**
     * The shadow along the folded part's lower edge: for a bottom corner the folded bottom edge, for
     * a top corner the folded side edge.
     */
    public ShadowObject getBottomBorderShadowObject(DrawPoints points) {
        return getBorderShadowObject(points, !isBottomCorner(points));
    }

    private ShadowObject getBorderShadowObject(DrawPoints points, boolean sideEdge) {
        Point corner = getCorner(points);
        Point finger = points.finger;
        Point end = null;
        // Looks for a lifted point other than the corner that lies on the corner's side edge (x
        // equal) or on its top or bottom edge (y equal); the last match wins.
        for (Point p : points.lifted) {
            // Exact float comparison holds here: a crossing on a vertical edge is a.x + t * 0,
            // which is exactly a.x, and likewise for y on horizontal edges.
            boolean onEdge = sideEdge ? p.getX() == corner.getX() : p.getY() == corner.getY();
            if (onEdge && (p.getX() != corner.getX() || p.getY() != corner.getY()))
                end = p;
        }
        // Without such a point, for instance when lifted is empty, the result is a strip with
        // empty bounds.
        if (end == null)
            return shadow(0, finger, 0, 0, 0, 0, SHADOW_DARK, SHADOW_CLEAR);
        // The folded edge runs from the finger, which is the corner's image, to end's image. A
        // crossing lies on the fold, so it maps to itself.
        Point edgeEnd = reflect(points, end);
        float ex = edgeEnd.getX() - finger.getX();
        float ey = edgeEnd.getY() - finger.getY();
        float angle = (float) Math.toDegrees(Math.atan2(ey, ex));
        // The strip is laid out along +x from the finger and then rotated by angle onto the folded
        // edge.
        float right = finger.getX() + (float) Math.hypot(ex, ey);
        float mx = (corner.getX() - finger.getX()) / 2;
        float my = (corner.getY() - finger.getY()) / 2;
        // The strip lies along the edge on the side away from the folded part, whose fold passes
        // through the middle of corner and finger.
        if (ex * my - ey * mx > 0)
            return shadow(angle, finger, finger.getX(), finger.getY() - shadowWidth(points), right, finger.getY(),
                    SHADOW_CLEAR, SHADOW_DARK);
        return shadow(angle, finger, finger.getX(), finger.getY(), right, finger.getY() + shadowWidth(points),
                SHADOW_DARK, SHADOW_CLEAR);
    }

    private float foldDistance(DrawPoints points) {
        Point corner = getCorner(points);
        return (float) Math.hypot(corner.getX() - points.finger.getX(), corner.getY() - points.finger.getY()) / 2;
    }

    private float shadowWidth(DrawPoints points) {
        // A width of 480 gives 30-pixel strips.
        return points.width / 16f;
    }

    /**
     * A strip across the whole page about the finger, between top and bottom before the rotation.
     */
    private ShadowObject foldShadow(DrawPoints points, float angle, float top, float bottom, int topColor, int bottomColor) {
        // The page's diagonal on each side of the finger; 300 x 400 gives 500.
        float halfLength = (float) Math.hypot(points.width, points.height);
        Point finger = points.finger;
        return shadow(angle, finger, finger.getX() - halfLength, top, finger.getX() + halfLength, bottom, topColor, bottomColor);
    }

    /**
     * A gradient strip in the given bounds, from the top colour to the bottom colour, drawn rotated
     * by angle about rotatePoint.
     */
    private ShadowObject shadow(float angle, Point rotatePoint, float left, float top, float right, float bottom,
            int topColor, int bottomColor) {
        ShadowObject so = new ShadowObject();
        so.angle = angle;
        so.rotatePoint = rotatePoint;
        so.drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { topColor, bottomColor });
        so.drawable.setBounds(new Rect((int) left, (int) top, (int) right, (int) bottom));
        return so;
    }

    /**
     * Sets doFlip from the drag's direction: on toward the far side the page turns, back toward
     * the corner it springs back.
     */
    public void isFlipOrNot(DrawPoints points, float x, float y) {
        // Only horizontal motion decides, and lastPoint must be set before the first call.
        float dx = x - points.lastPoint.getX();
        // A zero dx keeps the previous decision. Right corners turn while moving left; left
        // corners turn while moving right.
        if (dx != 0)
            points.doFlip = isRightCorner(points) ? dx < 0 : dx > 0;
    }

    /**
     * True once the finger is in the fifth of the view at the far side, where the turn completes.
     */
    public boolean isNearFlipBorder(DrawPoints points, float x, float y) {
        // With width 480, a right corner is near below x 96, and a left corner above x 384.
        boolean near = isRightCorner(points) ? x < points.width / 5f : x > points.width * 4 / 5f;
        // This only ever sets doFlip to true; leaving the zone does not clear it.
        if (near)
            points.doFlip = true;
        return near;
    }

    /**
     * Where the animation carries the finger: the corner mirrored across the spine when the page
     * turns, back to the corner when it springs back.
     */
    public Point getFlipEndPoint(DrawPoints points) {
        Point corner = getCorner(points);
        // The spine lies at width - corner.x, so the mirror is 2 * spine - corner.x. With width
        // 480, that is -480 for right corners and 960 for left ones.
        if (points.doFlip)
            return new Point(2 * (points.width - corner.getX()) - corner.getX(), corner.getY());
        return corner;
    }
}
