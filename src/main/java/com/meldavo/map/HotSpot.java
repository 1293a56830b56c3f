/*
 * Hit-tests a point against an annotation's outline. The constructor reads the path once at scale
 * 1, so coordinates passed to contains must use the same normalized units. A missing or malformed
 * path leaves points null, and every test then returns false.
 */
package com.meldavo.map;

import android.graphics.PointF;

public class HotSpot {

	private AnnotationWrapper annotation;
	private PointF[] points;

	public HotSpot(AnnotationWrapper annotation){
		this.annotation = annotation;
		points = annotation.getPathNormalized(1,1);
	}

	public AnnotationWrapper getAnnotation(){
		return annotation;
	}

	/**
	 * Even-odd ray test: it counts the polygon edges crossed by a ray from (X,Y) toward larger x,
	 * starting with the closing edge from the last point to the first. Horizontal edges are
	 * skipped. Each edge spans a half-open y range, so a shared vertex is counted once. For
	 * example, the square (0,0),(1,0),(1,1),(0,1) with (0.5,0.5) is crossed only by the edge at
	 * x=1, so one hit means inside.
	 */
	public boolean contains (float X, float Y){

		if(points == null || points.length == 0){
			return false;
		}
		int hits = 0;
		float lastx = points[points.length-1].x;
		float lasty = points[points.length-1].y;
		float curx, cury;

		for(int i = 0;i < points.length;lastx = curx, lasty= cury){
			curx = points[i].x;
			cury = points[i++].y;
			if(cury==lasty){
				continue;
			}
			float leftX;
			if(curx<lastx){
				if(X>=lastx) {
					continue;
				}
				leftX = curx;
			}else{
				if(X >=curx){
					continue;
				}
				leftX = lastx;
			}
			double test1, test2;
			if(cury < lasty){
				if(Y<cury || Y>= lasty){
					continue;
				}
				if(X < leftX){
					hits++;
					continue;
				}
				test1 = X - curx;
				test2 = Y - cury;
			}else{
				if(Y<lasty || Y>=cury){
					continue;
				}
				if(X<leftX){
					hits++;
					continue;
				}
				test1 = X - lastx;
				test2 = Y - lasty;
			}
			// For an edge whose x range contains X, the hit counts when X lies left of the edge's
			// x at height Y.
			if(test1 < (test2/(lasty - cury) * (lastx - curx))){
				hits++;
			}
		}
		return ((hits & 1) != 0);
	}
}
