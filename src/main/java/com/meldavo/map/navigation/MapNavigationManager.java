/*
 * Loads the navigation graph from the database into memory and answers shortest-path queries,
 * preferring stored paths when present. createNavigationGraph runs on the navigation executor. It
 * must load nodes, then edges, then the graph, because edges look up their endpoints in the node
 * uuid map and the Graph needs both lists. getShortestPath reads a stored path first; otherwise it
 * runs Dijkstra and stores the result in both directions. A shared-preferences flag records
 * whether the last build succeeded, and isEventGraphCreated requires that flag as well as a built
 * graph.
 */
package com.meldavo.map.navigation;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.arasthel.asyncjob.AsyncJob;
import com.meldavo.MultiEventsApplication;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.map.Edge;
import com.meldavo.map.Vertex;
import com.meldavo.map.navigation.favorites.FavoritesNavigationUtils;
import com.meldavo.map.navigation.favorites.MapFavoritesNavigationManager;
import com.meldavo.widget.TimeWatch;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class MapNavigationManager {
	
	/**
	 * Held weakly so the shared instance does not keep the context alive; each method returns
	 * early once the context has been collected.
	 */
	private WeakReference<Context> weakContext ;
    private ArrayList<Edge> edgesList = new ArrayList<Edge>();
    private ArrayList<Vertex> nodes = new ArrayList<Vertex>();
    private HashMap<String, Vertex> nodeUuidsMap = new HashMap<>();
    private Graph graph;
	private static MapNavigationManager instance;

  	public MapNavigationManager(Context context) {
		this.weakContext = new WeakReference<>(context);
		reset();
   	}

    /**
     * Only the first call's context is used; later contexts are ignored until resetManager clears
     * the static instance.
     */
    public static MapNavigationManager getInstance(Context context) {
        if (instance == null) {
            synchronized (MapNavigationManager.class) {
                if (instance == null) {
                    instance = new MapNavigationManager(context);
                }
            }
        }
        return instance;
    }

    public void resetManager() {
        instance = null;
    }

    public void createNavigationGraph() {
        AsyncJob.doInBackground(
                new AsyncJob.OnBackgroundJob() {
                    @Override
                    public void doOnBackground() {
                        try {
                        	TimeWatch watch = TimeWatch.start();;
                            initializeNodes();
                            watch.printTime("======> Finish Initialize Nodes");

                            watch = TimeWatch.start();
                            initializeEdges();
                            watch.printTime("======> Finish Initialize Edges");

                            watch = TimeWatch.start();
                            initializeGraph();
                            watch.printTime("======> Finish Initialize Graph");

                            // Set to true only once all three steps finish. An exception in them,
                            // or in the favorites pre-calculation that follows, records false
                            // instead.
                            NavigationUtils.saveGraphInitializedInSharedPreferences(MapNavigationManager.this.weakContext.get(), true);
							MapFavoritesNavigationManager.getInstance(MapNavigationManager.this.weakContext.get()).preCalculateMapFavoritesNavigationShortestPathsTask();
                        } catch (Exception e) {
                            NavigationUtils.saveGraphInitializedInSharedPreferences(MapNavigationManager.this.weakContext.get(), false);
                            e.printStackTrace();
                        }

                        // Move to UI
                        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                            @Override
                            public void doInUIThread() {
                                Log.i("NavigationGraph", "Creation: DONE");
                            }
                        });
                    }
                }, MultiEventsApplication.getInstance().getMapNavigationExecutorService());
    }

    /**
     * Linear scan returning the first vertex whose annotationUuid matches, or null when none does.
     */
    public Vertex getNodeForAnnotation(String annotationUuid) {
		Vertex vertex = null;
		if(nodes != null) {
			for(Vertex n : nodes) {
				if(annotationUuid.equals(n.annotationUuid)) {
					return n;
				}

			}
		}

    return vertex;
    }
	public ShortestPath getShortestPath(Vertex source, Vertex destination) {
		if (weakContext.get()==null){
			return null;
		}

		System.out.println("Get Shortest Path : "+source.getUuid()+" .... "+destination.getUuid());
		TimeWatch watch = TimeWatch.start();;

		// Placeholder with weight -1 and no edges. When source equals destination it is returned
		// as is, because it is non-null and so skips both the database lookup and Dijkstra.
		ShortestPath shortestPath = new ShortestPath(source, destination, -1, new ArrayList<Edge>());
		if(!source.equals(destination)) {
			String edgesUUID = FavoritesNavigationUtils.getShortestPathUuidForVertexes(source, destination);
			shortestPath = DatabaseUtils.getShortestPathFromDB(weakContext.get(), edgesUUID);
		}

		if(shortestPath == null) {
			// Reached only when the database holds no stored path for this pair.
			graph.dijkstra(source);
			shortestPath = graph.getShortestPath(source, destination);

			FavoritesNavigationUtils.saveShortestPathInDB(weakContext.get(), shortestPath);

			// add the reverse path
       		if(!source.equals(destination)) {
				// The reverse route reuses the same edges in opposite order with the same weight,
				// which holds because Graph treats every edge as two-way.
				ArrayList<Edge> edgesesReverseList = new ArrayList<>(shortestPath.getEdgesList());
				Collections.reverse(edgesesReverseList);

				ShortestPath shortestPathReverse = new ShortestPath(destination, source, shortestPath.getWeight(), edgesesReverseList);
				FavoritesNavigationUtils.saveShortestPathInDB(weakContext.get(), shortestPathReverse);
			}
		}

		watch.printMillis("============> Calculate Shortest Path ");
		return shortestPath;
	}
    // Initialize nodes from the database
    private void initializeNodes() {

		if (weakContext.get()==null){
			return;
		}
        nodes = new ArrayList<>();
        Cursor cursor = DBQueriesProvider.getNodeQuery(weakContext.get(), null, null, null).toCursor(weakContext.get());
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                ContentValues nodeValue = new ContentValues();
                DatabaseUtils.copyCursorToContentValues(cursor, nodeValue);
                Vertex node = new Vertex(nodeValue);
                nodes.add(node);
                // initializeEdges uses this uuid map to attach edges to these exact Vertex
                // objects.
                nodeUuidsMap.put(node.getUuid(), node);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    // Initialize the graph after the nodes/edges are initialized
    private void initializeGraph() {
		if (weakContext.get()==null){
			return;
		}
		graph = new Graph(weakContext.get(), edgesList, nodes);
    }

    // Initialize the edges from the database
    private void initializeEdges() {
		if (weakContext.get()==null){
			return;
		}
        Cursor cursor = DBQueriesProvider.getEdgesQuery(weakContext.get()).toCursor(weakContext.get());
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                ContentValues edgeValue = new ContentValues();
                DatabaseUtils.copyCursorToContentValues(cursor, edgeValue);
                String nodeAUuid = edgeValue.getAsString(EntityColumns.EDGE.NODE_A);
                String nodeBUuid = edgeValue.getAsString(EntityColumns.EDGE.NODE_B);

                Vertex nodeA = nodeUuidsMap.get(nodeAUuid);
                Vertex nodeB = nodeUuidsMap.get(nodeBUuid);

                // Rows whose endpoints are not among the loaded nodes are dropped. As a result,
                // every kept edge refers to vertices in nodes, and the Graph constructor can find
                // them by index.
                if (nodeA != null && nodeB != null) {
                    Edge edge = new Edge(edgeValue, nodeA, nodeB);
                    edgesList.add(edge);
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    // Check if the graph for the event is created or not
    public boolean isEventGraphCreated() {
		if (weakContext.get()==null){
			return false;
		}
		// Both checks are needed because the graph can already be set while the flag is false, as
		// when the favorites pre-calculation throws after the graph was built.
		return graph != null && NavigationUtils.isEventNavigationGraphInitialized(weakContext.get());
    }

    // Reset the graph
    private void reset() {
		if (weakContext.get()==null){
			return;
		}
		nodes.clear();
		edgesList.clear();
        nodeUuidsMap.clear();
        this.graph = null;
        // The persisted flag is cleared along with the in-memory data, so a new instance reports
        // no graph until createNavigationGraph succeeds.
        NavigationUtils.saveGraphInitializedInSharedPreferences(weakContext.get(), false);
    }
}
