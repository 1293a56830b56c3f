/*
 * Describes one leg of a walk through an ordered list of favorite booth locations. The leg starts
 * at the entry at position and ends at the entry at position + 1. Each call resolves the graph
 * node UUIDs again through NavigationUtils.
 */
package com.meldavo.map.navigation.favorites;

import android.content.Context;

import com.meldavo.map.navigation.NavigationUtils;

import java.util.ArrayList;

public class FavoriteNavigationPath {

    Context context;
    ArrayList<String> orderedFavoritesBoothLocationUuidList;
    private int position;

    public FavoriteNavigationPath(Context context, ArrayList<String> orderedFavoritesBoothLocationUuidList, int position) {
        this.context = context;
        this.orderedFavoritesBoothLocationUuidList = orderedFavoritesBoothLocationUuidList;
        this.position = position;
    }

    public String getStartBoothLocationUuid() {
        return orderedFavoritesBoothLocationUuidList.get(position);
    }

    /**
     * The position must be at most size - 2; on the last entry this throws
     * IndexOutOfBoundsException.
     */
    public String getEndBoothLocationUuid() {
        return orderedFavoritesBoothLocationUuidList.get(position + 1);
    }

    public String getStartNodeUuid() {
        return NavigationUtils.getVertexFromBoothLocationUuid(context,
                getStartBoothLocationUuid()).getUuid();
    }

    public String getEndNodeUuid() {
        return NavigationUtils.getVertexFromBoothLocationUuid(context,
                getEndBoothLocationUuid()).getUuid();
    }
}
