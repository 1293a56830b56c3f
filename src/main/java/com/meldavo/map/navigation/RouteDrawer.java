/*
 * Turns the route view's navigation edges into Android Path objects for one map location and one
 * visible rectangle. The paths are sorted into visited, unvisited and highlighted groups, and dot
 * positions are collected where the route turns. setVars must snapshot the view's canvas,
 * rectangle, position, step, edges and size before createRoute builds the groups; the draw methods
 * then paint them on that canvas. Consecutive edges of one type share a Path, and a type change or
 * leaving the rectangle closes it.
 */
package com.meldavo.map.navigation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.meldavo.map.Edge;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.Range;

class RouteDrawer {

    private MapNavigationRouteView routeView;

    private List<Edge> edges;
    private List<Path> visitedPaths;
    private List<Path> unvisitedPaths;
    private List<Path> highlightedPaths;
    private List<Edge> stepEdges;
    private List<Node> stepNodes;
    private Edge currentStepEdge;
    private Canvas canvas;

    private PathMath pathMath;

    private String currentLocationUuid;
    private int currentPosition;
    private int currentStep;
    private int width;
    private int height;
    private PATH_TYPE pathType;

    private Path path;
    /**
     * Pixel coordinates of the current edge, i.e. normalized values times the view size; pathMath
     * receives the normalized ones.
     */
    private float x1, y1, x2, y2;
    private RectF currentRect;
    private PATH_TYPE previousPathType;

    public RouteDrawer(MapNavigationRouteView routeView) {
        this.routeView = routeView;
    }

    /**
     * A current position past the end of the edge list falls back to 0. The location to draw is
     * taken from the destination of the edge at that position.
     */
    public void setVars(Canvas canvas, RectF currentRect) {
        this.canvas = canvas;
        this.currentRect = currentRect;
        this.currentPosition = routeView.getCurrentPosition();
        this.currentStep = routeView.getCurrentStep();
        this.currentStepEdge = routeView.getCurrentStepEdge();
        this.stepEdges = routeView.getStepEdges();
        this.edges = routeView.getNavigationEdges();
        if (edges != null) {
            if (currentPosition > edges.size() - 1)
                currentPosition = 0;
            currentLocationUuid = edges.get(currentPosition).getDestination().getLocationUuid();
        }
        width = routeView.getWidth();
        height = routeView.getHeight();
    }

    public void  createRoute() {
        visitedPaths = new ArrayList<>();
        unvisitedPaths = new ArrayList<>();
        highlightedPaths = new ArrayList<>();
        stepNodes = new ArrayList<>();
        path = null;
        pathMath = new PathMath();
        // A range holding only −100 never contains a loop index, so nothing is highlighted unless
        // a non-point step edge exists.
        Range<Integer> rangeOfEdgesInStep = Range.is(-100);
        if (currentStepEdge != null && !currentStepEdge.isPoint()) {
            rangeOfEdgesInStep = getRangeOfEdgesInStep();
        }

        for (int i = 0; i < edges.size(); i++) {
            Edge edge = edges.get(i);

            pathType = figureOutPathType(rangeOfEdgesInStep, i);
            updateCoordinates(edge);

            // An edge in another location ends any open path under the previous type and is
            // skipped. It is never drawn and does not update previousPathType.
            if (!isEdgeInCurrentLocation(edge)) {
                addPath(previousPathType);
                continue;
            }

            if (path != null) {
                continuePath();
            } else {
                startNewPath();
            }

            // draw last path
            if (i == edges.size() - 1 && path != null) {
                addPath(pathType);
            }
            addStepDot(edge, i);
            previousPathType = pathType;
        }

    }

    private void addStepDot(Edge edge, int i) {
        // A dot is placed at the edge's pixel destination when that point is visible and the next
        // edge turns more than 25 degrees, so the final edge never gets one. Dots are suppressed
        // only when the step edge is null or a point, i equals the current position and the step
        // is not 0.
        if (pathMath.isPointBInRect()) {
            if (currentStepEdge != null && !currentStepEdge.isPoint() || i != currentPosition || currentStep == 0) {
                if (i != edges.size() - 1) {
                    Edge nextEdge = edges.get(i + 1);
                    if (PathMath.isDirectionChange(edge, nextEdge)) {
                        stepNodes.add(new Node(x2, y2));
                    }
                }
            }
        }
    }

    public void drawVisitedPaths(Paint pathPaint) {
        drawPaths(pathPaint, visitedPaths);
    }


    public void drawUnvisitedPaths(Paint pathPaint) {
        drawPaths(pathPaint, unvisitedPaths);
    }

    public void drawHighlightedPaths(Paint pathPaint) {
        drawPaths(pathPaint, highlightedPaths);
    }

    public void drawStepNodes(Bitmap stepDotBitmap) {
        // Subtracting half the bitmap size, with integer division, centers each dot on its node.
        for (Node node : stepNodes) {
            canvas.drawBitmap(stepDotBitmap, node.x - stepDotBitmap.getWidth() / 2, node.y - stepDotBitmap.getHeight() / 2, null);
        }
    }

    /**
     * Highlighting takes precedence. For example, with position 3, step 2 and range [2,5]: edge 1
     * is visited, edge 3 is highlighted and edge 6 is unvisited. Nothing counts as visited while
     * the step is 0 or 1.
     */
    private PATH_TYPE figureOutPathType(Range<Integer> rangeOfEdgesInStep, int i) {
        PATH_TYPE pt;
        if (rangeOfEdgesInStep.contains(i)) {
            pt = PATH_TYPE.HIGHLIGHTED;
        } else if (i <= currentPosition && currentStep > 1) {
            pt = PATH_TYPE.VISITED;
        } else {
            pt = PATH_TYPE.UNVISITED;
        }
        return pt;
    }


    private void continuePath() {
        // When the type changes, the open path is stored under the old type and a new one starts
        // at this edge's source. If the edge leaves the rectangle, the path is extended only to
        // the clipped end and then closed.
        if (pathMath.isAnyPointInRect() || pathMath.isEdgeIntersecting()) {

            boolean differentPathType = pathType != previousPathType;

            if (differentPathType) {
                addPath(previousPathType);
                path = new Path();
                path.moveTo(x1, y1);
            }

            if (pathMath.isBothPointsInRect()) {
                path.lineTo(x2, y2);
            } else {
                DEdge drawTo = pathMath.transformEdgeToScreen();
                // Clipped points are normalized, so they are scaled by the view size to match the
                // pixel coordinates used elsewhere.
                path.lineTo(drawTo.p2.x * width, drawTo.p2.y * height);
                addPath(differentPathType ? pathType : previousPathType);
            }
        } else {
            // An edge wholly outside the view ends the current path.
            addPath(previousPathType);
            path = null;
        }
    }

    private void startNewPath() {
        // Edges that neither touch nor cross the rectangle start nothing, so path stays null.
        if (pathMath.isAnyPointInRect() || pathMath.isEdgeIntersecting()) {
            path = new Path();
            if (pathMath.isBothPointsInRect()) {
                path.moveTo(x1, y1);
                path.lineTo(x2, y2);
            } else {
                DEdge uDrawTo2 = pathMath.transformEdgeToScreen();
                path.moveTo(uDrawTo2.p1.x * width, uDrawTo2.p1.y * height);
                path.lineTo(uDrawTo2.p2.x * width, uDrawTo2.p2.y * height);
                // the edge leaves the visible area, so this path ends here
                if (!pathMath.isPointBInRect()) {
                    addPath(pathType);
                    path = null;
                }
            }
        }
    }

    private void updateCoordinates(Edge edge) {
        float x1_n = Float.parseFloat(edge.getSource().getXNormalized());
        float y1_n = Float.parseFloat(edge.getSource().getYNormalized());
        float x2_n = Float.parseFloat(edge.getDestination().getXNormalized());
        float y2_n = Float.parseFloat(edge.getDestination().getYNormalized());

        x1 = x1_n * width;
        y1 = y1_n * height;
        x2 = x2_n * width;
        y2 = y2_n * height;

        // isPointInRect compares these normalized values against currentRect, so the rectangle
        // must be in the same normalized units.
        pathMath.setCoordinates(currentRect, x1_n, y1_n, x2_n, y2_n);
    }

    private void addPath(PATH_TYPE pathType) {
        // Does nothing when no path is open. After storing, it clears path so that the same Path
        // cannot be added twice.
        if (path == null)
            return;
        switch (pathType) {
            case VISITED:
                visitedPaths.add(path);
                break;
            case UNVISITED:
                unvisitedPaths.add(path);
                break;
            case HIGHLIGHTED:
                highlightedPaths.add(path);
                break;
        }
        path = null;
    }

    private boolean isEdgeInCurrentLocation(Edge edge) {
        // Membership is decided by the edge's source location only.
        return edge.getSource().getLocationUuid().equals(currentLocationUuid);
    }

    private void drawPaths(Paint pathPaint, List<Path> paths) {
        for (Path v : paths) {
            canvas.drawPath(v, pathPaint);
        }
    }

    private Range<Integer> getRangeOfEdgesInStep() {
        // The step's edges run from just after the previous step edge up to the next step edge.
        // For example, indices 4 and 9 give [5,9], while 9 and 4 collapse to [4,4]. Needs
        // currentStep ≥ 1 and an entry at currentStep + 1.
        int stepStart = this.stepEdges.get(currentStep - 1).getEdgeIndex();
        int stepEnd = this.stepEdges.get(currentStep + 1).getEdgeIndex();
        if (stepStart < stepEnd)
            stepStart++;
        else {
            stepStart = stepEnd;
        }
        return Range.between(stepStart, stepEnd);
    }

    /**
     * Selects which of the three path lists an edge's path goes into.
     */
    enum PATH_TYPE {VISITED, UNVISITED, HIGHLIGHTED}
}
