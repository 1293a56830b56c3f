/*
 * Checks that the navigation graph's Dijkstra run, given two neighbours tied at the same distance
 * from the start, still explores both and returns the lighter route. The path then reports its
 * weight and its edges in travel order.
 */
package com.meldavo.map;

import static org.junit.Assert.assertEquals;

import com.meldavo.map.navigation.Graph;
import com.meldavo.map.navigation.ShortestPath;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GraphShortestPathTest {

    /**
     * Builds a directed edge by setting its public fields directly. The weight is kept in
     * `distance`.
     */
    private static Edge edge(Vertex a, Vertex b, double distance) {
        Edge e = new Edge();
        e.source = a;
        e.destination = b;
        e.distance = distance;
        return e;
    }

    @Test
    public void pathWeightIsTheDestinationDistanceAndTiesAreAllExplored() {
        Vertex a = new Vertex("A", "floor", null, null, "0", "0", "default");
        Vertex b = new Vertex("B", "floor", null, null, "0", "0", "default");
        Vertex c = new Vertex("C", "floor", null, null, "0", "0", "default");
        Vertex d = new Vertex("D", "floor", null, null, "0", "0", "default");
        // A-B-D weighs 2 + 10 = 12 and A-C-D weighs 2 + 3 = 5, so only the route through C is the
        // right answer.
        Edge ab = edge(a, b, 2), ac = edge(a, c, 2), bd = edge(b, d, 10), cd = edge(c, d, 3);
        Graph graph = new Graph(RuntimeEnvironment.getApplication(), new ArrayList<>(Arrays.asList(ab, ac, bd, cd)),
                new ArrayList<>(Arrays.asList(a, b, c, d)));

        // `dijkstra` runs from `a` before `getShortestPath` is asked for a route that starts at
        // `a`.
        graph.dijkstra(a);
        ShortestPath path = graph.getShortestPath(a, d);

        // B and C are both 2 away from A: C must still be explored, giving A-C-D of weight 5.
        assertEquals(5.0, path.getWeight(), 0.0001);
        assertEquals(Arrays.asList(ac, cd), path.getEdgesList());
    }
}
