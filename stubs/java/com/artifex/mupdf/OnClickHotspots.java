/*
 * Stand-in for com.artifex.mupdf.OnClickHotspots of the app's MuPDF map module (not served):
 * receives the hotspots under a tap (possibly none) or a long press on the page.
 */
package com.artifex.mupdf;

import com.meldavo.map.HotSpot;

import java.util.Vector;

public interface OnClickHotspots {

    void onClickHotSpots(Vector<HotSpot> hotspots);

    void onLongPressHotSpots(Vector<HotSpot> hotspots);
}
