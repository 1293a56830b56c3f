/*
 * Holds one graph node as stored in a NODE row, plus per-vertex search state: a neighbor map with
 * edge weights, a current distance and a predecessor. Both constructors fill the same seven string
 * fields, and getContentValues writes them back under the same column keys, so a row round-trips.
 * compareTo orders vertices by their current distance, while equals and hashCode depend on uuid
 * alone, ignoring case.
 */
package com.meldavo.map;

import android.content.ContentValues;
import android.graphics.PointF;

import androidx.annotation.NonNull;

import com.meldavo.database.generated.EntityColumns;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Vertex implements Comparable<Vertex>{
    public String uuid;
    public String locationUuid;
    public String label;
    public String annotationUuid;
    /**
     * Normalized coordinates kept as strings; getCentroidNormalizedPoint parses them.
     */
    public String xNormalized;
    public String yNormalized;
    public String nodeType;

    /**
     * Adjacent vertices mapped to edge weights; keys match by uuid through equals and hashCode.
     */
    public Map<Vertex,Double> neighbors;
    /**
     * Starts at Integer.MAX_VALUE as an unreached value, so a vertex with any smaller distance
     * sorts before it in compareTo.
     */
    public double minDistance = Integer.MAX_VALUE;
    /**
     * Predecessor link; hasPrevious treats null and a link to the vertex itself as having none.
     */
    public Vertex previous;

    public Vertex(ContentValues cv) {
        uuid = cv.getAsString(EntityColumns.NODE.UUID);
        locationUuid = cv.getAsString(EntityColumns.NODE.LOCATION_UUID);
        label = cv.getAsString(EntityColumns.NODE.LABEL);
        annotationUuid = cv.getAsString(EntityColumns.NODE.ANNOTATION_UUID);
        xNormalized = cv.getAsString(EntityColumns.NODE.X_NORMALIZED);
        yNormalized = cv.getAsString(EntityColumns.NODE.Y_NORMALIZED);
        nodeType = cv.getAsString(EntityColumns.NODE.NODE_TYPE);
        neighbors = new HashMap<>();
    }

    public Vertex(String uuid, String locationUuid, String label, String annotationUuid, String x, String y, String nodeType) {
        this.uuid = uuid;
        this.locationUuid = locationUuid;
        this.label = label;
        this.annotationUuid = annotationUuid;
        this.xNormalized = x;
        this.yNormalized = y;
        this.nodeType = nodeType;
        neighbors = new HashMap<>();
    }

    @Override
    public boolean equals(Object o) {
        boolean value = false;

        if (o != null && o instanceof Vertex) {
            Vertex otherVertex = (Vertex) o;
            // Two vertices are equal when their uuids match ignoring case; label, coordinates and
            // distance play no part.
            value =  otherVertex.uuid.equalsIgnoreCase(this.uuid);
        }

        return value;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((uuid == null) ? 0 : uuid.toLowerCase(Locale.ROOT).hashCode());
        return result;
    }

    /**
     * Orders by current distance, then by uuid, so the search queue keeps vertices at equal distance.
     */
    @Override
    public int compareTo(@NonNull Vertex other) {
        int byDistance = Double.compare(minDistance, other.minDistance);
        return byDistance != 0 ? byDistance : uuid.compareToIgnoreCase(other.uuid);
    }

    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();

        cv.put(EntityColumns.NODE.UUID, uuid);
        cv.put(EntityColumns.NODE.LOCATION_UUID, locationUuid);
        cv.put(EntityColumns.NODE.LABEL, label);
        cv.put(EntityColumns.NODE.ANNOTATION_UUID, annotationUuid);
        cv.put(EntityColumns.NODE.X_NORMALIZED, xNormalized);
        cv.put(EntityColumns.NODE.Y_NORMALIZED, yNormalized);
        cv.put(EntityColumns.NODE.NODE_TYPE, nodeType);

        return cv;
    }

    public String getUuid() {
        return uuid;
    }

    public String getLocationUuid() {
        return locationUuid;
    }

    public String getLabel() {
        // Entrance nodes get their display title from MapUtils.
        if("entrance".equalsIgnoreCase(nodeType)) {
            return MapUtils.getTitleForEntranceNode(label);
        } else {
            return label;
        }
    }

    public String getAnnotationUuid() {
        return annotationUuid;
    }

    public String getXNormalized() {
        return xNormalized;
    }

    public String getYNormalized() {
        return yNormalized;
    }

    public PointF getCentroidNormalizedPoint() {
        // A missing coordinate yields null rather than a point.
        if(xNormalized == null || yNormalized == null) {
            return null;
        }
        // Width and height of 1 leave the parsed values unscaled, so "0.25" and "0.5" give the
        // point (0.25, 0.5).
        return getCentroidNormalizedPoint(xNormalized, yNormalized, 1, 1);
    }

    private PointF getCentroidNormalizedPoint(String xNormalized, String yNormalized, int mapWidth, int mapHeight) {
        // Double.parseDouble throws NumberFormatException on text that is not a number.
        double x = mapWidth * Double.parseDouble(xNormalized);
        double y = mapHeight * Double.parseDouble(yNormalized);
        return new PointF((float)x, (float)y);
    }


    public boolean hasPrevious() {
        // False for a vertex with no predecessor or whose predecessor is itself.
        return this != previous && previous != null;
    }

}
