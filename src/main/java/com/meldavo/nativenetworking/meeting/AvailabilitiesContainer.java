/*
 * Turns a JSON object shaped as date key → time key → list of [name, id] arrays into a nested map
 * of LocationIdPair lists, and records the first date, time and location met while iterating.
 * fromJsonObject is the only way to fill a container, and the getters then read the results.
 * Entries that fail to parse are logged and skipped instead of stopping the whole parse.
 */
package com.meldavo.nativenetworking.meeting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AvailabilitiesContainer {

    /**
     * Keyed by date identifier, then time identifier. It starts empty and is only ever replaced by
     * a non-null map, so getAvailabilities never returns null.
     */
    private Map<String, Map<String, List<LocationIdPair>>> availabilities = new HashMap<>();
    private String firstAvailableDate;
    private String firstAvailableTime;
    private LocationIdPair firstAvailableLocation;

    /**
     * The three firsts are reset and the new map is built aside, then assigned at the end. For
     * {"d1": {"t1": [["Hall A", "7"]]}} the result is d1 → t1 → [Hall A/7], with first date d1,
     * first time t1 and first location Hall A/7. An empty object gives an empty map and all three
     * firsts null.
     */
    private void initFromJSON(JSONObject jsonObject){
        firstAvailableDate = null;
        firstAvailableTime = null;
        firstAvailableLocation = null;
        Iterator<String> dateIdentifiers = jsonObject.keys();
        Map<String, Map<String, List<LocationIdPair>>> availabilitiesTemp = new HashMap<>();
        while (dateIdentifiers.hasNext()){
            String dateIdentifier = dateIdentifiers.next();
            // The first key from the iterator counts as the first date even if its value then
            // fails to parse and the date is skipped.
            if (firstAvailableDate == null){
                firstAvailableDate = dateIdentifier;
            }
            JSONObject timesJSONObject;
            try {
                timesJSONObject = jsonObject.getJSONObject(dateIdentifier);
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
                continue;
            }
            Iterator<String> iterator = timesJSONObject.keys();
            Map<String, List<LocationIdPair>> locationsMap = new HashMap<>();
            while (iterator.hasNext()){
                String timeIdentifier = iterator.next();
                // Set from the first time key of any date, so if the first date yields no times it
                // comes from a later date.
                if (firstAvailableTime == null){
                    firstAvailableTime = timeIdentifier;
                }
                try {
                    List<LocationIdPair> locationIdentifiersList = new ArrayList<>();
                    JSONArray locationIdentifiersJSONObject = timesJSONObject.getJSONArray(timeIdentifier);
                    for (int i = 0; i < locationIdentifiersJSONObject.length(); i++){
                        JSONArray locationIdPair = locationIdentifiersJSONObject.optJSONArray(i);
                        // Element 0 is the location name and element 1 its id, matching the
                        // constructor's argument order.
                        LocationIdPair l = new LocationIdPair(locationIdPair.getString(0), locationIdPair.getString(1));
                        locationIdentifiersList.add(l);
                        if (firstAvailableLocation == null){
                            firstAvailableLocation = l;
                        }
                    }
                    locationsMap.put(timeIdentifier, locationIdentifiersList);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            availabilitiesTemp.put(dateIdentifier, locationsMap);
        }
        this.availabilities = availabilitiesTemp;
    }

    public static AvailabilitiesContainer fromJsonObject(final JSONObject jsonObject){
        AvailabilitiesContainer availabilitiesContainer = new AvailabilitiesContainer();
        availabilitiesContainer.initFromJSON(jsonObject);
        return availabilitiesContainer;
    }

    /**
     * Returns the container's own map, not a copy.
     */
    public Map<String, Map<String, List<LocationIdPair>>> getAvailabilities() {
        return availabilities;
    }

    public String getFirstAvailableDate() {
        return firstAvailableDate;
    }

    public String getFirstAvailableTime() {
        return firstAvailableTime;
    }

    public LocationIdPair getFirstAvailableLocation() {
        return firstAvailableLocation;
    }
}
