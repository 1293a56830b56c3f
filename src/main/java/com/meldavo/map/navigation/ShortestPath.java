/*
 * Holds one route between two map vertices: its endpoints, its total weight and the ordered edges
 * it crosses. It is built either from a stored database row or directly from vertices and Edge
 * objects computed in memory. A stored row carries the edges as a comma-separated UUID string, and
 * those edges are only resolved when they are first needed. getCommaSeparatedListString writes the
 * same string form that the row constructor splits, so a path can be saved and then reloaded.
 */
package com.meldavo.map.navigation;

import android.content.ContentValues;
import android.content.Context;

import com.meldavo.database.generated.EntityColumns;
import com.meldavo.map.Edge;
import com.meldavo.map.Vertex;
import com.meldavo.map.navigation.favorites.FavoritesNavigationUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class ShortestPath {

    double weight = 0;
    Context context;
    String uuid;
    Vertex source;
    Vertex destination;
    ArrayList<Edge> edgesList = new ArrayList<Edge>();
    ArrayList<String> edgesUuidsList = new ArrayList<String>();

    public ShortestPath(Context context, ContentValues shortestPath) {
        this.context = context;
        this.uuid = shortestPath.getAsString(EntityColumns.SHORTEST_PATH.UUID);
        this.source = NavigationUtils.getVertexFromNodeUuid(context, shortestPath.getAsString(EntityColumns.SHORTEST_PATH.SOURCE));
        this.destination = NavigationUtils.getVertexFromNodeUuid(context, shortestPath.getAsString(EntityColumns.SHORTEST_PATH.DESTINATION));
        // getAsFloat returns a boxed Float that is unboxed here, so the row must carry a weight
        // value.
        this.weight = shortestPath.getAsFloat(EntityColumns.SHORTEST_PATH.WEIGHT);
        // Only edge UUIDs are kept at this point; Edge objects are fetched later in getEdgesList.
        // For example, "e1,e2,e3" becomes three entries.
        this.edgesUuidsList = getEdgeUuidsArrayListFromString(shortestPath.getAsString(EntityColumns.SHORTEST_PATH.EDGES));
    }

    public ShortestPath(final Vertex source, final Vertex destination, final double weight, final ArrayList<Edge> edgesList) {
        this.source = source;
        this.destination = destination;
        this.weight = weight;
        this.edgesList = edgesList;
    }

    /**
     * The key comes from the endpoints rather than the uuid field, as source|destination, which is
     * the same key used when the path is saved.
     */
    public String getUuid() {
        return FavoritesNavigationUtils.getShortestPathUuidForVertexes(getSource(), getDestination());
    }

    public Vertex getSource() {
        return source;
    }

    public Vertex getDestination() {
        return destination;
    }

    public double getWeight() {
        return weight;
    }

    public ArrayList<Edge> getEdgesList() {

        // check if the current shortest path has edges, if not, rebuild the edges list using the stored edges UUIDs
        if (edgesList.size() == 0 && edgesUuidsList.size() != 0) {
            // The rebuilt list is returned but not stored in edgesList, so every call repeats the
            // per-edge lookups. Only the row constructor sets context and edge UUIDs, so this
            // branch never runs for paths built in memory.
            return getEdgesArrayListFromString(context, edgesUuidsList);
        }
        return edgesList;
    }

    /**
     * Edges [e1, e2] give "e1,e2", and a path with no edges gives an empty string.
     */
    public String getCommaSeparatedListString() {
        StringBuilder stringBuilder = new StringBuilder();
        for (Edge edge : getEdgesList()) {
            stringBuilder.append(edge.getUuid());
            stringBuilder.append(",");
        }

        //remove last character, which is unwanted comma
        if (stringBuilder.length() > 0) {
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        }
        return stringBuilder.toString();
    }

    private ArrayList<Edge> getEdgesArrayListFromString(Context context, ArrayList<String> edgeUuids) {
        ArrayList<Edge> edgesArrayList = new ArrayList<Edge>();
        if (edgeUuids != null) {
            for (String edgeUuid : edgeUuids) {
                edgesArrayList.add(NavigationUtils.getEdgeFromUuid(context, edgeUuid));
            }
        }
        return edgesArrayList;
    }

    private ArrayList<String> getEdgeUuidsArrayListFromString(String string) {
        return new ArrayList<String>(Arrays.asList(string.split(",")));
    }
}
