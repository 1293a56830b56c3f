/*
 * Holds one map annotation's stored fields as strings and parses its geometry on demand. Values
 * come either from a ContentValues row or from direct arguments, and the getters return the raw
 * strings. getPathNormalized, getCentroidNormalizedPoint and getBoundingBoxNormalizedRect turn the
 * path, centroid and bounding box into a PointF array, a PointF and a RectF. equals and hashCode
 * depend only on the UUID.
 */
package com.meldavo.map;

import android.content.ContentValues;
import android.graphics.PointF;
import android.graphics.RectF;

import com.meldavo.database.generated.EntityColumns;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AnnotationWrapper {
	private String uuid;
	private String mapLocation;
	private String label;
	private String centroidNormalized;
	private String svgPathNormalized;
	private String boundingBoxNormalized;

	public AnnotationWrapper(ContentValues values) {
		uuid = values.getAsString(EntityColumns.UUID);
		mapLocation = values.getAsString(EntityColumns.MAP_LOCATION);
		label = values.getAsString(EntityColumns.LABEL);
		centroidNormalized = values.getAsString(EntityColumns.CENTROID_NORMALIZED);
		svgPathNormalized = values.getAsString(EntityColumns.SVG_PATH_NORMALIZED);
		boundingBoxNormalized = values.getAsString(EntityColumns.BOUNDING_BOX_NORMALIZED);
	}

	public AnnotationWrapper(String uuid, String mapLocation, String label, String centroidNormalized, String svgPathNormalized, String boundingBoxNormalized) {
		super();
		this.uuid = uuid;
		this.mapLocation = mapLocation;
		this.label = label;
		this.centroidNormalized = centroidNormalized;
		this.svgPathNormalized = svgPathNormalized;
		this.boundingBoxNormalized = boundingBoxNormalized;
	}

	public String getUuid() {
		return uuid;
	}

	public String getMapLocation() {
		return mapLocation;
	}

	public String getLabel() {
		return label;
	}

	public String getCentroidNormalized() {
		return centroidNormalized;
	}

	public String getSvgPathNormalized() {
		return svgPathNormalized;
	}

	public String getBoundingBoxNormalized() {
		return boundingBoxNormalized;
	}

	/**
	 * Splits on commas and takes the text after the first colon in each of the first two parts;
	 * the y text also stops before "}". For example, {"x":0.25,"y":0.5} gives (0.25, 0.5). A
	 * string with no comma, or with no "}" after the y part, throws an index exception, and null
	 * throws NullPointerException.
	 */
	public static PointF getCentroidNormalizedPoint(String centroidNormalized){
		String [] xy = centroidNormalized.split(",");
		String scX = xy[0].substring(xy[0].indexOf(":")+1);
		String scY = xy[1].substring(xy[1].indexOf(":")+1, xy[1].indexOf("}"));
		double scxD = Double.parseDouble(scX);
		double scyD = Double.parseDouble(scY);
		PointF pointF = new PointF((float)scxD, (float)scyD);
		return pointF;
	}

	/**
	 * Walks the space-separated tokens and treats each M or L, in any case, as a command followed
	 * by an x and a y. These are multiplied by scaleX and scaleY, and every other token is
	 * skipped. For example, "M 0.1 0.2 L 0.5 0.2" at scale 100,100 gives (10,20) and (50,20). A
	 * command missing either coordinate makes the whole result null.
	 */
	public PointF[] getPathNormalized(int scaleX, int scaleY) {
		if(svgPathNormalized != null){
			List<PointF> pathList = new ArrayList<PointF>();
			String [] array = svgPathNormalized.trim().split(" ");
			for(int i=0;i<array.length;i++){
				if(array[i].equalsIgnoreCase("M") || array[i].equalsIgnoreCase("L")){
					if(i+1 >= array.length){
						return null;
					}
					double xD = Double.parseDouble(array[i+1]);
					float x = (float)(xD*scaleX);
					if(i+2 < array.length){
						double yD = Double.parseDouble(array[i+2]);
						float y = (float)(yD*scaleY);
						PointF pt = new PointF(x, y);
						pathList.add(pt);
					} else {
						return null;
					}
				}
			}
			PointF [] pathArray = new PointF[pathList.size()];
			pathArray = pathList.toArray(pathArray);
			return pathArray;
		} else {
			return null;
		}
	}

	public PointF getCentroidNormalizedPoint() {
		if(centroidNormalized != null){
			return getCentroidNormalizedPoint(centroidNormalized);
		} else {
			return null;
		}

	}

	/**
	 * Expects JSON with keys x, y, w and h, and turns the width and height into right and bottom
	 * edges. For example, {x:0.1,y:0.2,w:0.3,h:0.4} gives the rect (0.1, 0.2, 0.4, 0.6). Bad JSON
	 * or a missing key is caught and printed, and the method returns null.
	 */
	public RectF getBoundingBoxNormalizedRect() {
		try {
			if(boundingBoxNormalized != null){
				JSONObject jsonObject = new JSONObject(boundingBoxNormalized);
				float x = (float)jsonObject.getDouble("x");
				float y = (float)jsonObject.getDouble("y");
				float w = (float)jsonObject.getDouble("w");
				float h = (float)jsonObject.getDouble("h");
				return new RectF(x, y, x+w, y+h);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * UUIDs are compared ignoring case. Because equalsIgnoreCase requires equal lengths, the
	 * length-based hashCode gives equal wrappers the same hash.
	 */
	@Override
	public boolean equals(Object o){
		if(o instanceof AnnotationWrapper && ((AnnotationWrapper) o).uuid.equalsIgnoreCase(this.uuid)){
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return uuid.length();
	}

	@Override
	public String toString(){
		return uuid;
	}
}
