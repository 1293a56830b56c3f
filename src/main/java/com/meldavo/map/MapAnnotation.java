package com.meldavo.map;

/**
 * One clickable box on a bitmap map (InteractiveMapView): image-pixel corners (x, y) and
 * (right, bottom), the location and booth it stands for, and whether its label is shown rotated.
 */
public class MapAnnotation {
    public int x, y, right, bottom;
    public String locationUuid, boothUuid;
    public boolean rotated;
}
