/*
 * Represents a weighted link between two map Vertex objects. It is built from an edge row, either
 * with the vertices supplied or by resolving NODE_A and NODE_B through NavigationUtils.
 * makeSourcePoint and makeDestinationPoint derive a "point" edge whose source and destination are
 * the same vertex, which isPoint detects by reference. The route-display flag, start-point flag
 * and index are plain mutable state set by callers.
 */
package com.meldavo.map;

import android.content.ContentValues;
import android.content.Context;

import com.meldavo.database.generated.EntityColumns;
import com.meldavo.map.navigation.NavigationUtils;
import com.meldavo.map.navigation.PathMath;

public class Edge {

	private String uuid;
	public Vertex source, destination;
	public double distance;

	private boolean showRoute = false;

	private boolean isStartPoint = false;

	private int edgeIndex;

	public Edge() {}

	public Edge(ContentValues values, Vertex source, Vertex destination) {
		uuid = values.getAsString(EntityColumns.EDGE.UUID);
		this.source = source;
		this.destination = destination;
		// getAsDouble returns a Double, so a missing DISTANCE throws NullPointerException when it
		// is unboxed into the double field.
		distance = values.getAsDouble(EntityColumns.EDGE.DISTANCE);
	}

	public Edge(Context context, ContentValues values){
		uuid = values.getAsString(EntityColumns.EDGE.UUID);
		source = NavigationUtils.getVertexFromNodeUuid(context, values.getAsString(EntityColumns.EDGE.NODE_A));
		destination = NavigationUtils.getVertexFromNodeUuid(context, values.getAsString(EntityColumns.EDGE.NODE_B));
		distance = values.getAsDouble(EntityColumns.EDGE.DISTANCE);
	}

	/**
	 * Only the uuid and distance carry over; the flags and index keep their defaults. For example,
	 * an edge A→B with distance 12 becomes A→A, still with distance 12.
	 */
	public static Edge makeSourcePoint(Edge edge){
		Edge e = makePoint(edge);
		e.source = edge.source;
		e.destination = e.source;
		return e;
	}

	public static Edge makeDestinationPoint(Edge edge){
		Edge e = makePoint(edge);
		e.source = edge.destination;
		e.destination = e.source;
		return e;
	}

	/**
	 * Shared by both point factories, which then set the vertex.
	 */
	private static Edge makePoint(Edge edge) {
		Edge e = new Edge();
		e.uuid = edge.uuid;
		e.distance = edge.distance;
		return e;
	}

	public String getUuid(){
		return uuid;
	}

	public Vertex getDestination() {
		return destination;
	}

	public Vertex getSource() {
		return source;
	}

	public double getWeight() {
		return distance;
	}

	public void setShowRoute(boolean showRoute) {
		this.showRoute = showRoute;
	}

	public boolean getShowRoute(){
		return showRoute;
	}

	public void setIsStartPoint(boolean isStartPoint) {
		this.isStartPoint = isStartPoint;
	}

	public boolean isStartPoint() {
		return isStartPoint;
	}

	public void setEdgeIndex(int edgeIndex) {
		this.edgeIndex = edgeIndex;
	}

	public int getEdgeIndex(){
		return this.edgeIndex;
	}

	/**
	 * Uses reference identity, so two different Vertex objects for the same node do not count as a
	 * point.
	 */
	public boolean isPoint() {
		return source == destination;
	}

	/**
	 * Computed by PathMath from the edge and narrowed to float, while getWeight returns the stored
	 * distance.
	 */
	public float calculateDistance(){
		return (float)PathMath.calculateDistance(this);
	}

	@Override
	public String toString(){
		return source+" "+destination;
	}
}
