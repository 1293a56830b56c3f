package com.meldavo.map.navigation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.artifex.mupdf.ReaderView;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.map.Edge;
import com.meldavo.map.MapUtils;
import com.meldavo.map.Vertex;
import com.meldavo.utils.Utils;
import com.meldavo.widget.TimeWatch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * <code>MapNavigationRouteView</code> class to draw the path between locations (routes) in the map
 */
public class MapNavigationRouteView extends View {

    private List<Edge> navigationEdges;
    private List<Edge> stepEdges;
    private int width;
    private int height;
    private Vertex startVertex;
    private Vertex endVertex;
    private Paint pathPaint;
    private Paint highlightedPathPaint;
    private Paint visitedPathPaint;
    private Context context;
    private int currentPosition;
    private int currentStep;
    private Bitmap destinationPoint, sourcePoint, currentPoint, generalPoint;

    final String STRAIGHT = "straight";
    final String SLIGHT_LEFT = "slight_left";
    final String LEFT = "left";
    final String SHARP_LEFT = "sharp_left";
    final String SLIGHT_RIGHT = "slight_right";
    final String RIGHT = "right";
    final String SHARP_RIGHT = "sharp_right";
    
    public boolean routeNotFound = false;
    
    private boolean isSwitching = false;

    private String startBoothLocationUuid;
    private String endBoothLocationUuid;
    private ArrayList<String> favoritesNavigationBoothLocations;
    private int currentFavoriteNavigationPosition = 0;

    private RouteDrawer routeDrawer;

    private ReaderView readerView;

    public MapNavigationRouteView(Context context) {
        super(context);
        this.context = context;

        initPathPaint();
        initHighlightedPathPaint();
        initVisitedPathPaint();
        initPointBitmaps();
        routeDrawer = new RouteDrawer(this);
    }

    /**
     * On view size changed
     *
     * @param width    Width
     * @param height   Height
     * @param oldw     Old width
     * @param oldh     Old height
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        // Kept for drawIcon. Both values stay 0 until the first size change.
        this.width = width;
        this.height = height;
        super.onSizeChanged(width, height, oldw, oldh);
    }

    /**
     * On draw in the map
     *
     * @param canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        setMapRouteEdgesList(canvas);

        // The route is drawn first so that the icons sit on top of it. Source and destination
        // icons come from the first edge's source and the last edge's destination.
        if (navigationEdges != null && navigationEdges.size() > 0) {
            if(getCurrentStep() != 0 && getCurrentStepEdge() != null && getCurrentStepEdge().isPoint() )  {
                drawIcon(canvas, getCurrentEdge(), currentPoint, true);
            }
            drawIcon(canvas, navigationEdges.get(navigationEdges.size() - 1), destinationPoint, true);
            drawIcon(canvas, navigationEdges.get(0), sourcePoint, false);
        }
    }


    /**
     * This function calculates the navigation route between the start and end vertex and builds the step edges.
     * When switching and a route already exists, the existing route is reversed instead.
     */
    public void preCalculatePath() {
        if (startVertex != null && endVertex != null) {
            // The switching branch reverses the existing route in place. The list order is flipped
            // first, and then each edge's ends are swapped, so every edge again starts where the
            // previous one ended. This changes the shared Edge objects.
            if(isSwitching() && navigationEdges != null && navigationEdges.size() > 0){
                // Reverse the navigation route
                Collections.reverse(navigationEdges);

                // Reverse the source and destination of each Edge
                for(Edge edge : navigationEdges) {
                    Vertex mVertex = edge.getDestination();

                    edge.destination = edge.getSource();
                    edge.source = mVertex;
                }
            } else {
                calculatePath();
            }

            // Step edges are rebuilt after either branch because they hold edge indexes into
            // navigationEdges.
            stepEdges = makeStepEdges();
        }
    }


    /**
     * Function to set if the user is switching from floors (when using multiple floors for the navigation)
     * @param isSwitching
     */
    public void setIsSwitching (boolean isSwitching) {
        this.isSwitching = isSwitching;
    }


    /**
     * Function to reset all the data in the current MapNavigationRouteView ( will not reset the favorites navigation settings )
     */
    public void reset() {
        removeEndAnnotation();
        removeStartAnnotation();

        setMapRouteEdgesList(null);

        endVertex = null;
        startVertex = null;

        if (navigationEdges != null)
            navigationEdges.clear();

        // While switching floors, step and position survive so navigation continues on the new
        // floor.
        if (!isSwitching()) {
            setCurrentPosition(0);
            currentStep = 0;
        }

        invalidate();
    }

    /**
     * Function to set the starting node in the map to draw the route from
     * When setting the starting node, if the user is not switching floor then the current navigation edges will be reset
     * @param vertex                The starting <code>Vertex</code>
     * @param startBoothLocationUuid    The booth location uuid
     */
    public void setStartNode(Vertex vertex, String startBoothLocationUuid) {
        setCurrentPosition(0);
        currentStep = 0;
        // When switching floors the current edges are kept so that preCalculatePath can reverse
        // them instead of searching again.
        if (!isSwitching)
            setNavigationEdges(new ArrayList<Edge>());

        setStartBoothLocation(startBoothLocationUuid);

        startVertex = vertex;
        setStartVertex(startVertex);
    }

    /**
     * Function to set the destination node in the map to draw the route from the starting point
     * When setting the destination node, if the user is not switching floor then the current navigation edges will be reset
     * @param vertex                The destination (ending) <code>Vertex</code>
     * @param endBoothLocationUuid    The booth location uuid
     */
    public void setEndNode(Vertex vertex, String endBoothLocationUuid) {
        setCurrentPosition(0);
        currentStep = 0;
        if (!isSwitching)
            setNavigationEdges(new ArrayList<Edge>());

        setEndBoothLocation(endBoothLocationUuid);

        endVertex = vertex;
        setEndVertex(endVertex);
    }

    public Vertex getStartVertex() {
        return startVertex;
    }

    public Vertex getEndVertex() {
        return endVertex;
    }

    public void setStartBoothLocation(String startBoothLocationUuid) {
        this.startBoothLocationUuid = startBoothLocationUuid;
    }

    public void setEndBoothLocation(String endBoothLocationUuid) {
        this.endBoothLocationUuid = endBoothLocationUuid;
    }

    public String getStartBoothLocation() {
        return this.startBoothLocationUuid;
    }

    public String getEndBoothLocation() {
        return this.endBoothLocationUuid;
    }


    /**
     * Function to move to the next step in the route
     * @return  The next <code>Edge</code> that the user should move to
     */
    public Edge moveToNextStep() {
        // stepEdges must be non-null and non-empty, because the return always indexes it.
        if (currentStep < stepEdges.size() - 1) {
            currentStep++;
            setCurrentPosition(stepEdges.get(currentStep).getEdgeIndex());
        }
        return stepEdges.get(currentStep);
    }

    /**
     * Function to move to the previous step in the route
     * @return  The previous <code>Edge</code> that the user should move back to
     */
    public Edge moveToPreviousStep() {
        if (currentStep > 0) {
            currentStep--;
            setCurrentPosition(stepEdges.get(currentStep).getEdgeIndex());
        }
        return stepEdges.get(currentStep);
    }


    /**
     * Function to move to the last step in the route
     * @return The 'last' <code>Edge</code> that the user should move to
     */
    public Edge moveToLastStep() {
        // On the last step this wraps back to step 0 instead of staying put.
        if (currentStep < stepEdges.size() - 1) {
            currentStep = stepEdges.size() - 1;
            setCurrentPosition(stepEdges.get(currentStep).getEdgeIndex());
        } else { // Already on the last step
            currentStep = 0;
        }
        return stepEdges.get(currentStep);
    }

    /**
     * Function to check if there is a next step that the user can move to next in the route
     * @return  True if the route/step has a next step, False otherwise
     */
    public boolean hasNextStep() {
        if (isFavoritesNavigationEnabled()) {
            boolean onLastStep = getCurrentStep() == getStepEdges().size() - 1;
            int lastFavoritePosition = getFavoriteNavigationBoothLocations().size() - 1;

            if (onLastStep) {
                // In favorites mode the last step of a leg still has a "next" unless the favorites
                // position is second to last. Example: with 4 booth locations (last index 3),
                // there is no next only at position 2.
                return !(getCurrentStep() == getStepEdges().size() - 1 && getCurrentFavoriteNavigationPosition() == lastFavoritePosition - 1);
            }
        }

        return getCurrentStep() < getStepEdges().size() - 1;
    }

    /**
     * Function to check if there is a previous step that the user can move back to in the route
     * @return  True if the route/step has a previous step, False otherwise
     */
    public boolean hasPreviousStep() {
        if (isFavoritesNavigationEnabled()) {
            boolean onFirstStep = getCurrentStep() == 0;

            // In favorites mode, the first step has a previous unless the first favorite is
            // current.
            if (onFirstStep)
                return getCurrentFavoriteNavigationPosition() != 0;
        }

        return getCurrentStep() > 0;
    }


    /**
     * Function to check if the favorites navigation mode is enabled
     * @return  True if it's enabled, False otherwise
     */
    public boolean isFavoritesNavigationEnabled() {
        ArrayList<String> boothLocations = getFavoriteNavigationBoothLocations();
        // A null or empty favorites list means favorites mode is off.
        return !(boothLocations == null || boothLocations.size() == 0);
    }

    public NavigationStep getNavigationStep() {
        NavigationStep navigationStep = new NavigationStep();

        String stepTextKey = null;
        String stepIconStringID = null;

        // Branch order matters. The last step wins first, then showRoute points, where only step 0
        // is the general overview. Origin and stair checks come after that, and the turn text
        // comes last.
        if (stepEdges != null && currentStep == stepEdges.size() - 1) { // destination
            String exhibitorName = NavigationUtils.getExhibitorTitleFromBoothLocationUuid(context, getEndBoothLocation());
            // Without an exhibitor name, the key itself is used as the text key. Otherwise the
            // name is passed to LocalizationManager as the key.
            if (exhibitorName == null) {
                exhibitorName = "map_step_destination";
            }
            stepTextKey = exhibitorName;
            stepIconStringID = "map_step_destination";
        } else if (currentStep > 0 && getCurrentStepEdge() != null && getCurrentStepEdge().getShowRoute()) {
            stepTextKey = String.format(LocalizationManager.getString("map_step_floor_overview"), MapUtils.getFloorLabel(context, getCurrentStepEdge().getDestination().getLocationUuid()));
            stepIconStringID = "map_step_overview";
        } else if (getCurrentStepEdge() != null &&  getCurrentStepEdge().getShowRoute()) { // overview
            stepTextKey = "map_step_overview";
            stepIconStringID= "map_step_overview";
        } else if (currentStep > 1 && getCurrentStepEdge() != null && getCurrentStepEdge().isStartPoint()) { // origin
            stepTextKey = "map_step_floor_origin";
            stepIconStringID = "map_step_origin";
        } else if (getCurrentStepEdge() != null && getCurrentStepEdge().getDestination().nodeType.equals("stair")) {
            // Reads the following step edge. The last step never gets here because it is handled
            // by the first branch.
            stepTextKey = String.format(LocalizationManager.getString("map_step_change_floor"), MapUtils.getFloorLabel(context, stepEdges.get(currentStep + 1).getDestination().getLocationUuid()));
            stepIconStringID = "map_step_change_floor";
        } else if (getCurrentStepEdge() != null && getCurrentStepEdge().isStartPoint()) { // origin
            stepTextKey = "map_step_origin";
            stepIconStringID = "map_step_origin";
        } else if (stepEdges == null || stepEdges.size() <= 0 || navigationEdges == null){
            // no step available, text and icon stay null
        } else {

            if(!stepEdges.get(currentStep).isPoint()) {
                stepIconStringID = "map_step_straight";
                stepTextKey = "map_step_go_straight";
            } else {
                // The turn is measured between the current route edge and the one after it in
                // navigationEdges.
                stepTextKey = "map_step_turn_" + getDirection(getCurrentEdge(), navigationEdges.get(currentPosition + 1));
                stepIconStringID = stepTextKey;
            }
        }

        try {
            // The icon is looked up by field name in R.drawable. Any failure, including a null
            // name from the "no step" branch, is printed and leaves the icon null.
            navigationStep.setDrawableIcon(ContextCompat.getDrawable(context, R.drawable.class.getField(stepIconStringID).getInt(null)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        navigationStep.setStepText(LocalizationManager.getString(stepTextKey));

        return navigationStep;
    }

    public List<Edge> getNavigationEdges() {
        return navigationEdges;
    }

    public List<Edge> getStepEdges() {
        return stepEdges;
    }

    public Edge getCurrentStepEdge() {
        return stepEdges != null && stepEdges.size() > currentStep ?  stepEdges.get(currentStep) : null;
    }

    public Edge getCurrentEdge() {
        // Assumes navigationEdges is non-null. It returns null when the position is past the end.
        return navigationEdges.size() > getCurrentPosition() ? navigationEdges.get(getCurrentPosition()) : null;
    }

    public int getCurrentStep() {
        return currentStep;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public int getCurrentFavoriteNavigationPosition() { return(this.currentFavoriteNavigationPosition); }

    public void setCurrentFavoriteNavigationPosition (int position) {
        this.currentFavoriteNavigationPosition = position;
    }

    public ArrayList<String> getFavoriteNavigationBoothLocations() {
        return this.favoritesNavigationBoothLocations;
    }

    public void setFavoritesNavigationBoothLocations (ArrayList<String> boothLocations) {
        this.favoritesNavigationBoothLocations = boothLocations;
    }

    public void setReaderView(ReaderView readerView) {
        this.readerView = readerView;
    }


    /**
     * Function to draw the path/route on the canvas
     * @param canvas    The <code>Canvas</code> to draw on
     */
    private void setMapRouteEdgesList(Canvas canvas) {
        // Called with 'null' from reset(), in which case there is nothing to draw.
        if (canvas == null) return;

        if (navigationEdges != null && navigationEdges.size() > 0) {
            onlyDrawRoute(canvas);
        }
    }

    private void onlyDrawRoute(Canvas canvas) {

        // readerView must be set before a route is drawn. The focusing rect is read on every draw.
        routeDrawer.setVars(canvas, readerView.getCurrentFocusingRect());
        routeDrawer.createRoute();

        // Visited and unvisited paths are drawn first, then the highlighted path over them, and
        // the step nodes last.
        routeDrawer.drawVisitedPaths(visitedPathPaint);
        routeDrawer.drawUnvisitedPaths(pathPaint);

        routeDrawer.drawHighlightedPaths(highlightedPathPaint);
        routeDrawer.drawStepNodes(generalPoint);
    }

    private void setStartVertex(Vertex startVertex) {
        this.startVertex = startVertex;
    }


    /**
     * Function to work on setting the destination in the map
     * @param endVertex     The <code>Vertex</code>
     */
    private void setEndVertex(Vertex endVertex) {
        this.endVertex = endVertex;
    }


    /**
     * Function to calculate the path between the start vertex and the end vertex
     */
    private void calculatePath() {
        // Reset the value
        routeNotFound = false;

        if (startVertex != null && endVertex != null) {
            TimeWatch watch = TimeWatch.start();
            ShortestPath shortestPath = MapNavigationManager.getInstance(context).getShortestPath(startVertex, endVertex);
            if (shortestPath != null) {
                List<Edge> edgesList = shortestPath.getEdgesList();
                // Null entries are removed from the returned list itself. If shortestPath is null,
                // navigationEdges keeps whatever list it held.
                edgesList.removeAll(Collections.singleton(null));
                setNavigationEdges(edgesList);
            }
            watch.printTime("Finish calculate Shortest Path");

            // An empty or missing route sets routeNotFound, which is reset to false at the start
            // of each calculation.
            if(navigationEdges == null || navigationEdges.size() == 0) {
                routeNotFound = true;
            }
            else {
                directEdges();
            }
        }

        // postInvalidate may be called off the UI thread, and it schedules a redraw on it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                postInvalidate();
            }
        }).start();
    }

    /**
     * Orients the navigation edges so that each edge starts where the previous one ended, beginning at the start vertex
     */
    private void directEdges() {
        if (startVertex != null) {
            float startX = Float.parseFloat(startVertex.getXNormalized());
            float startY = Float.parseFloat(startVertex.getYNormalized());

            // Walks the chain while tracking the current end point. An edge whose source matches
            // is kept and moves the point to its destination. An edge whose destination matches is
            // flipped. Example: point (0.1,0.2) and edge (0.3,0.4)->(0.1,0.2) becomes
            // (0.1,0.2)->(0.3,0.4), and the point moves to (0.3,0.4). An edge matching neither end
            // is left as it is and does not move the point.
            for (Edge edge : navigationEdges) {
                float srcX = Float.parseFloat(edge.getSource().getXNormalized());
                float srcY = Float.parseFloat(edge.getSource().getYNormalized());

                float destX = Float.parseFloat(edge.getDestination().getXNormalized());
                float destY = Float.parseFloat(edge.getDestination().getYNormalized());

                // Comparison is exact float equality of the parsed normalized coordinates.
                if (srcX == startX && srcY == startY) {
                    startX = destX;
                    startY = destY;
                }
                else if (destX == startX && destY == startY) {
                    Vertex destinationClone = edge.getDestination();
                    edge.destination = edge.getSource();
                    edge.source = destinationClone;

                    startX = srcX;
                    startY = srcY;
                }
            }
        }
    }

    private List<Edge> makeStepEdges() {
        List<Edge> stepEdges = new ArrayList<>();

        if (navigationEdges != null && navigationEdges.size() > 0) {
            // The first two steps both come from edge 0. One is the route overview (showRoute) and
            // the other is the origin (isStartPoint). getNavigationStep tells them apart by those
            // flags.
            Edge start = navigationEdges.get(0);
            start = Edge.makeSourcePoint(start);
            start.setShowRoute(true);
            start.setEdgeIndex(0);

            stepEdges.add(start);

            start = Edge.makeSourcePoint(start);
            start.setShowRoute(false);
            start.setIsStartPoint(true);
            stepEdges.add(start);

            Vertex originNode = start.getSource();

            String originLocationUuid = start.getSource().getLocationUuid();

            for (int i = 0; i < navigationEdges.size(); i++) {
                Edge navigationEdge = navigationEdges.get(i);
                // A step is emitted at the last edge, at every stair and at every direction
                // change. The i + 1 lookup is reached only when i is not the last index, because
                // the first test short-circuits.
                if (i == navigationEdges.size() - 1 || navigationEdge.getDestination().nodeType.equals("stair") || PathMath.isDirectionChange(navigationEdge, navigationEdges.get(i + 1))) {
                    Edge toCurrent = new Edge();
                    toCurrent.source = originNode;
                    toCurrent.destination = navigationEdge.getDestination();
                    toCurrent.setEdgeIndex(i);

                    // Only want to add it to the list if the distance is > 0.012
                    if (toCurrent.calculateDistance() > 0.012F)
                        stepEdges.add(toCurrent);

                    // When a step reaches a different location, an extra showRoute point is
                    // inserted. getNavigationStep shows it as a floor overview.
                    if (!originLocationUuid.equals(navigationEdge.getDestination().getLocationUuid())) {
                        Edge floorDistinction = Edge.makeDestinationPoint(navigationEdge);
                        floorDistinction.setShowRoute(true);
                        floorDistinction.setEdgeIndex(i);

                        stepEdges.add(floorDistinction);
                    }

                    Edge end = Edge.makeDestinationPoint(navigationEdge);
                    end.setEdgeIndex(i);

                    /*
                    If both the destination node and the source node are stair nodes, then the end point is marked as start point
                     */
                    if (navigationEdge.getSource().nodeType.equals("stair") && navigationEdge.getDestination().nodeType.equals("stair")) {
                        end.setIsStartPoint(true);
                    }

                    stepEdges.add(end);
                    // The next step is measured from here and compared against this location.
                    originNode = navigationEdge.getDestination();
                    originLocationUuid = navigationEdge.getDestination().getLocationUuid();
                }
            }

        }

        return stepEdges;
    }

    private String getDirection(Edge fromCurrent, Edge toNext) {
        double angle = PathMath.getAngle(fromCurrent, toNext);
        // Angle bands in degrees: below -135 sharp left, -135 to below -45 left, -45 to below -25
        // slight left, -25 to 25 straight, above 25 to below 45 slight right, 45 to below 135
        // right, 135 and above sharp right. Example: 30 gives the key
        // "map_step_turn_slight_right".
        if (angle < -135)
            return SHARP_LEFT;
        else if (angle < -45)
            return LEFT;
        else if (angle < -25)
            return SLIGHT_LEFT;
        else if (angle <= 25)
            return STRAIGHT;
        else if (angle < 45)
            return SLIGHT_RIGHT;
        else if (angle < 135)
            return RIGHT;

        return SHARP_RIGHT;
    }

    private boolean isSwitching () {
        return (this.isSwitching);
    }

    /**
     * Function to set the navigation route edges to let it be later drawn in the canvas
     * @param edgesList     The list of <code>Edge</code>'s
     */
    private void setNavigationEdges(List<Edge> edgesList) {
        this.navigationEdges = edgesList;
    }

    /**
     * Function to set the current position to let the user navigate between the points
     * @param position      The current position
     */
    private void setCurrentPosition(int position) {
        // Positions not below the edge count, or no edge list at all, fall back to 0.
        if (navigationEdges != null && position < navigationEdges.size())
            this.currentPosition = position;
        else
            this.currentPosition = 0;
    }


    /**
     * On removing the end annotation
     */
    private void removeEndAnnotation() {
        endVertex = null;
    }

    /**
     * On removing the start annotation
     */
    private void removeStartAnnotation() {
        startVertex = null;
    }

    /**
     * Function to init the paint path in the route
     */
    private void initPathPaint() {
        pathPaint = new Paint();
        pathPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        pathPaint.setColor(-13152010);
        pathPaint.setStrokeWidth(convertUnit(context, 5));

        Path path = new Path();
        // Dashes are filled circles of radius 3 dp, stamped every 7 dp along the path.
        path.addCircle(0, 0, convertUnit(context, 3), Path.Direction.CW);
        pathPaint.setPathEffect(new PathDashPathEffect(path, convertUnit(context, 7), 0, PathDashPathEffect.Style.TRANSLATE));
    }

    /**
     * Function to init the paint highlighted path in the route
     */
    private void initHighlightedPathPaint() {
        // This copies pathPaint, so it shares the circle dash effect and differs only in colour.
        highlightedPathPaint = new Paint(pathPaint);
        highlightedPathPaint.setColor(-754176);
    }

    /**
     * Function to init the paint visited path in the route
     */
    private void initVisitedPathPaint() {
        // Unlike pathPaint, this is a solid 3 dp stroke with no dash effect.
        visitedPathPaint = new Paint();
        visitedPathPaint.setStyle(Paint.Style.STROKE);
        visitedPathPaint.setColor(-13152010);
        visitedPathPaint.setStrokeWidth(convertUnit(context, 3));
    }

    private void initPointBitmaps() {
        generalPoint = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.map_general_point);
        currentPoint = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.map_current_point);
        sourcePoint = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.map_origin_point);
        destinationPoint = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.map_destination_point);
    }

    /**
     * Draw map icon
     *
     * @param canvas      Canvas
     * @param stepEdge    Edge to draw
     * @param stepPoint   Edge point
     * @param isActivity  True to draw at the destination vertex of the edge, false to draw at its source vertex
     */
    private void drawIcon(Canvas canvas, Edge stepEdge, Bitmap stepPoint, boolean isActivity) {

        // Icons are drawn only when the edge ends at the same location as the current step's
        // destination.
        if (stepEdge != null && getCurrentStepEdge() != null && getCurrentStepEdge().getDestination().getLocationUuid().equals(stepEdge.getDestination().getLocationUuid())) {

            Vertex vertex;
            if (isActivity) {
                vertex = stepEdge.getDestination();
            } else {
                vertex = stepEdge.getSource();
            }

            // Normalized coordinates are scaled to the view size and the bitmap is centred.
            // Example: x 0.25 with width 800 gives 200, minus half the bitmap width.
            float xPos = Float.parseFloat(vertex.getXNormalized()) * width;
            float yPos = Float.parseFloat(vertex.getYNormalized()) * height;

            canvas.drawBitmap(stepPoint, xPos - (stepPoint.getWidth() / 2),
                    yPos - (stepPoint.getHeight() / 2), null);
        }
    }

    private float convertUnit(Context context, int pixelUnit) {
        return Utils.dpToPx(pixelUnit, context);
    }
}
