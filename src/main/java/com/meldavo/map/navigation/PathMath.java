/*
 * Geometry for drawing routes. Static helpers measure an edge's length and the turn angle between
 * consecutive edges, parsing the coordinates that vertices store as normalized strings. An
 * instance holds one segment and a clip rectangle, both set by setCoordinates, which must run
 * before any other instance method. It answers whether the segment lies in or crosses the
 * rectangle, and clips the segment to the rectangle's border using line-intersection determinants
 * and segment parameters.
 */
package com.meldavo.map.navigation;

import android.graphics.RectF;

import com.meldavo.map.Edge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.Range;

public class PathMath {

    private float x1, y1, x2, y2;
    private RectF rect;

    public static boolean isDirectionChange(Edge currentEdge, Edge nextEdge) {
        // A turn of exactly 25 degrees still counts as straight; only larger magnitudes, left or
        // right, are direction changes.
        return Math.abs(getAngle(currentEdge, nextEdge)) > 25;
    }

    /**
     * Takes the current edge's destination as the start of the next leg; the next edge's source is
     * never read. The result is in degrees, with the sign following the y-down atan2 convention.
     */
    public static double getAngle(Edge currentEdge, Edge nextEdge) {
        double curr1X = Double.parseDouble(currentEdge.getSource().getXNormalized());
        double curr1Y = Double.parseDouble(currentEdge.getSource().getYNormalized());
        double curr2X = Double.parseDouble(currentEdge.getDestination().getXNormalized());
        double curr2Y = Double.parseDouble(currentEdge.getDestination().getYNormalized());
        double nx = Double.parseDouble(nextEdge.getDestination().getXNormalized());
        double ny = Double.parseDouble(nextEdge.getDestination().getYNormalized());

        // Directions are represented by angles (East is 0, North is −π/2)
        double direction = Math.atan2(curr2Y - curr1Y, curr2X - curr1X);
        double nextDirection = Math.atan2(ny - curr2Y, nx - curr2X);
        // For example, heading 170° (about 2.967 rad) then −170° gives −5.934 rad. That is ≤ −π,
        // so 2π is added and the result is 0.349 rad, a 20° turn.
        double angle = nextDirection - direction;

        // Normalize the turn angle into (-pi, pi) and convert it to degrees
        if (angle >= Math.PI) {
            angle -= 2 * Math.PI;
        } else if (angle <= -Math.PI) {
            angle += 2 * Math.PI;
        }
        angle *= 180 / Math.PI;
        return angle;
    }

    /**
     * Straight-line length in normalized map units, not pixels.
     */
    public static double calculateDistance(Edge currentEdge) {
        double curr1X = Double.parseDouble(currentEdge.getSource().getXNormalized());
        double curr1Y = Double.parseDouble(currentEdge.getSource().getYNormalized());
        double curr2X = Double.parseDouble(currentEdge.getDestination().getXNormalized());
        double curr2Y = Double.parseDouble(currentEdge.getDestination().getYNormalized());

        return Math.sqrt(Math.pow(curr2X - curr1X, 2) + Math.pow(curr2Y - curr1Y, 2));
    }

    /**
     * The rectangle is kept by reference, not copied, so later changes to it affect every
     * following test.
     */
    public void setCoordinates(RectF rect, float x1, float y1, float x2, float y2) {
        this.rect = rect;
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    /**
     * The bounding boxes must overlap first, using inclusive bounds that Range orders itself so
     * reversed endpoints work. Then the rectangle is rejected when all four corners lie strictly
     * on one side of the infinite line through the segment.
     */
    public boolean isEdgeIntersecting() {
        Range<Float> rectRangeX = Range.between(rect.left, rect.right);
        Range<Float> rectRangeY = Range.between(rect.top, rect.bottom);

        Range<Float> edgeRangeX = Range.between(x1, x2);
        Range<Float> edgeRangeY = Range.between(y1, y2);
        boolean isOverlappedX = rectRangeX.isOverlappedBy(edgeRangeX);
        boolean isOverlappedY = rectRangeY.isOverlappedBy(edgeRangeY);
        boolean isIntersecting = isOverlappedX && isOverlappedY;

        return isIntersecting && !isRectCornersOnSameSideOfEdge();
    }

    /**
     * Corners are checked in the order top-left, top-right, bottom-right, bottom-left.
     */
    private boolean isRectCornersOnSameSideOfEdge() {
        float p1x = rect.left;
        float p1y = rect.top;
        float p2x = rect.right;
        float p2y = rect.top;
        float p3x = rect.right;
        float p3y = rect.bottom;
        float p4x = rect.left;
        float p4y = rect.bottom;

        List<Float> sideList = new ArrayList<>();
        sideList.add(calcSide(p1x, p1y));
        sideList.add(calcSide(p2x, p2y));
        sideList.add(calcSide(p3x, p3y));
        sideList.add(calcSide(p4x, p4y));

        return identical(sideList);
    }

    private float calcSide(float px, float py) {
        // Sign of the cross product of the segment direction and the vector from (x1,y1) to the
        // point. For segment (0,0)-(1,0) and point (0.5,1) this is 1·1 − 0·0.5 = 1; a point on the
        // line gives 0.
        return Math.signum((x2 - x1) * (py - y1) - (y2 - y1) * (px - x1));
    }

    /**
     * Compares each sign with the one before it. A corner exactly on the line (0) differs from ±1,
     * so that case counts as not all on the same side, and the edge is treated as intersecting.
     */
    private boolean identical(List<Float> list) {
        Boolean result = true;
        Float first = null;
        for (Float i : list) {
            if (first == null) {
                first = i;
            }
            if (!i.equals(first)) {
                result = false;
            }
            first = i;
        }
        return result;
    }

    public boolean isAnyPointInRect() {
        return isPointAInRect() || isPointBInRect();
    }

    public boolean isBothPointsInRect() {
        return isPointAInRect() && isPointBInRect();
    }

    public boolean isPointAInRect() {
        return isPointInRect(x1, y1);
    }

    public boolean isPointBInRect() {
        return isPointInRect(x2, y2);
    }

    private boolean isPointInRect(float x, float y) {
        // Strict comparisons: a point lying on the border counts as outside.
        return (x > rect.left && x < rect.right && y > rect.top && y < rect.bottom);
    }

    /**
     * Intersects the segment with the four rectangle sides, each treated as a bounded segment, and
     * returns the part inside the rectangle. Coordinates stay in the units given to
     * setCoordinates.
     */
    public DEdge transformEdgeToScreen() {
        Node A = new Node(x1, y1);
        Node B = new Node(x2, y2);
        DEdge edgeAB = new DEdge(A, B);
        // rect corners: bottom-left, top-left, top-right, bottom-right
        Node cNode = new Node(rect.left, rect.bottom);
        Node dNode = new Node(rect.left, rect.top);
        Node eNode = new Node(rect.right, rect.top);
        Node fNode = new Node(rect.right, rect.bottom);

        DEdge edge1 = new DEdge(cNode, dNode);
        DEdge edge2 = new DEdge(dNode, eNode);
        DEdge edge3 = new DEdge(eNode, fNode);
        DEdge edge4 = new DEdge(fNode, cNode);

        Node intersect1 = getIntersection(edgeAB, edge1);
        Node intersect2 = getIntersection(edgeAB, edge2);
        Node intersect3 = getIntersection(edgeAB, edge3);
        Node intersect4 = getIntersection(edgeAB, edge4);

        return constructEdge(new Node[]{intersect1, intersect2, intersect3, intersect4}, A, B);
    }

    /**
     * Nulls are removed before sorting, so only real crossings remain. With two crossings the
     * segment runs between them. With one, it runs from A to the crossing when A is inside,
     * otherwise from the crossing to B. With none, the segment is returned whole.
     */
    private DEdge constructEdge(Node[] intersects, Node A, Node B) {
        List<Node> nodes = new ArrayList<>(Arrays.asList(intersects));
        nodes.removeAll(Collections.singleton(null));
        Collections.sort(nodes);

        if (nodes.size() == 2) {
            return new DEdge(nodes.get(0), nodes.get(1));
        } else if (nodes.size() == 1) {
            if (isPointAInRect()) {
                return new DEdge(A, nodes.get(0));
            } else {
                return new DEdge(nodes.get(0), B);
            }
        } else {
            return new DEdge(A, B);
        }
    }

    /**
     * Finds where the two infinite lines meet, then keeps the point only if its parameter lies in
     * [0,1] on both segments, i.e. on both of them. Parallel lines yield null. t1, the position
     * along edge1, is stored in the node.
     */
    private Node getIntersection(DEdge edge1, DEdge edge2) {
        Float ax = intersectionCoordinateX(edge1.p1.x, edge1.p1.y, edge1.p2.x, edge1.p2.y, edge2.p1.x, edge2.p1.y, edge2.p2.x, edge2.p2.y);
        Float ay = intersectionCoordinateY(edge1.p1.x, edge1.p1.y, edge1.p2.x, edge1.p2.y, edge2.p1.x, edge2.p1.y, edge2.p2.x, edge2.p2.y);
        if (ax == null || ay == null) {
            return null;
        } else {
            float t1 = getT(ax, ay, edge1);
            float t2 = getT(ax, ay, edge2);
            if (t1 >= 0 && t1 <= 1 && t2 >= 0 && t2 <= 1) {
                return new Node(ax, ay, t1);
            } else {
                return null;
            }
        }
    }

    private float getT(float ax, float ay, DEdge edge) {
        // For a vertical segment the x difference is near zero, so t is computed from y to avoid
        // dividing by zero.
        boolean xEquals = floatEquals(edge.p1.x, edge.p2.x);
        if (xEquals) {
            return calcT(ay, edge.p1.y, edge.p2.y);
        } else {
            return calcT(ax, edge.p1.x, edge.p2.x);
        }
    }

    /**
     * Determinant form of two-line intersection. For (0,0)-(2,2) against (0,2)-(2,0): Column1 = 0,
     * Column2 = −4, Z1 = −2, z2 = −2, Z3 = −2, w3 = 2, omega = −8, so px = (0 − 8)/−8 = 1.
     */
    private Float intersectionCoordinateX(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
        Float px;
        float Column1 = (x1 * y2 - y1 * x2);
        float Column2 = (x3 * y4 - y3 * x4);
        float Z1 = x1 - x2;
        float z2 = x3 - x4;
        float Z3 = y1 - y2;
        float w3 = y3 - y4;

        float omega = (Z1 * w3 - Z3 * z2);

        // A zero omega means the lines are parallel or collinear, and null signals that there is
        // no single crossing.
        if (omega != 0) {
            px = (Column1 * z2 - Z1 * Column2) / omega;
        } else {
            px = null;
        }
        return px;
    }

    private Float intersectionCoordinateY(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
        Float py;
        float Column1 = (x1 * y2 - y1 * x2);
        float Column2 = (x3 * y4 - y3 * x4);
        float z1 = x1 - x2;
        float z2 = x3 - x4;
        float z3 = y1 - y2;
        float w3 = y3 - y4;

        float omega = (z1 * w3 - z3 * z2);
        if (omega != 0) {
            // Same determinants as for x. The crossing example above gives py = (0·2 −
            // (−2)(−4))/−8 = 1, so the lines meet at (1,1).
            py = (Column1 * w3 - z3 * Column2) / omega;
        } else {
            py = null;
        }
        return py;
    }

    private boolean floatEquals(Float x, Float z) {
        // Tolerance for treating two coordinates as equal.
        Float EPSILON = 0.0005F;
        return Math.abs(x - z) < EPSILON;
    }

    private float calcT(float p, float a, float b) {
        // t is 0 at a and 1 at b; for example, p = 1.5, a = 1, b = 3 gives 0.25. Undefined when a
        // equals b.
        return (p - a) / (b - a);
    }


}
