/*
 * Pairs a location's display name with its id.
 */
package com.meldavo.nativenetworking.meeting;

public class LocationIdPair implements Comparable<LocationIdPair>{
    private String locationName;
    private String id;

    public LocationIdPair(String locationName, String id) {
        this.locationName = locationName;
        this.id = id;
    }

    public String getLocationName() {
        return locationName;
    }

    public String getId() {
        return id;
    }

    /**
     * Orders by location name only, using String order, so sorting lists names alphabetically and
     * ignores the id.
     */
    @Override
    public int compareTo(LocationIdPair o) {
        return this.locationName.compareTo(o.getLocationName());
    }
}
