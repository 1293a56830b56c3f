/*
 * Builds an undirected weighted graph over a given vertex list and runs Dijkstra's algorithm on it
 * to find shortest routes. The constructor fills each vertex's neighbors map from the edges.
 * dijkstra(Vertex) resets minDistance and previous on every vertex, then relaxes edges, leaving
 * its result on the vertices themselves. getShortestPath must follow a dijkstra call for the same
 * start, since it only reads the previous links and minDistance that call left behind.
 */
package com.meldavo.map.navigation;

import android.content.Context;

import com.meldavo.map.Edge;
import com.meldavo.map.Vertex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeSet;

public class Graph
{
    Context context;
    private final ArrayList<Vertex> graph;
    ArrayList<Edge> edgesList;
    public Graph(Context context, ArrayList<Edge> edges, ArrayList<Vertex> nodes) {
        this.context = context;
        this.graph = nodes;
        this.edgesList = edges;
        // Each edge is stored in both endpoints' maps, which makes the graph undirected; a second
        // edge between the same pair overwrites the first distance. An endpoint missing from nodes
        // gives index -1, and graph.get then throws.
        for (Edge edge : edges) {
            int source = graph.indexOf(edge.source);
            int destination = graph.indexOf(edge.destination);
            double distance = edge.distance;
            Vertex nodeA = graph.get(source);
            Vertex nodeB = graph.get(destination);
            Map<Vertex, Double> nodeANeighbors = nodeA.neighbors;
            Map<Vertex, Double> nodeBNeighbors = nodeB.neighbors;
            nodeANeighbors.put(nodeB,distance);
            nodeBNeighbors.put(nodeA,distance);
        }
    }

    public void dijkstra(Vertex node) {
       NavigableSet<Vertex> q = new TreeSet<Vertex>();
       // initialize nodes
       for(Vertex v : graph) {
           // The start vertex (found by uuid, as callers may pass an equal copy) points at itself;
           // all others stay null until reached.
           v.previous = (v.equals(node) ? v : null);
           v.minDistance = (v.equals(node) ? 0 : Integer.MAX_VALUE);
           q.add(v);
       }
        dijkstra(q);
    }

   public void dijkstra(NavigableSet<Vertex> q) {
       while(!q.isEmpty()) {
           Vertex u = q.pollFirst();
           if(u.minDistance == Integer.MAX_VALUE) {
                break; //No need to process anymore, as no more InterConnectedVertexes found!!
           }
           //relax edges
           for (Map.Entry<Vertex , Double> entry : u.neighbors.entrySet()) {
               Vertex v = entry.getKey();
               double cost = entry.getValue();
               double distanceThroughU = u.minDistance + cost;
               // Example: u at 5 with cost 2.5 gives 7.5, so if v holds 10 it becomes 7.5 with u
               // as previous. v is taken out before the change and put back after, since a TreeSet
               // finds elements by comparison and could lose one whose ordering fields change in
               // place.
               if(distanceThroughU < v.minDistance) {
                   q.remove(v);
                   v.minDistance = distanceThroughU;
                   v.previous = u;
                   q.add(v);
               }
           }
       }
   }

   public ShortestPath getShortestPath(Vertex start, Vertex end) {
       boolean direction = false;
       ArrayList<Edge> path = new ArrayList<>();
       // The search state is on the graph's own vertex, which end may only equal.
       int endIndex = graph.indexOf(end);
       Vertex target = endIndex >= 0 ? graph.get(endIndex) : end;
       // Stays -1 when the target was never reached, and the edge list then stays empty.
       double weight = -1;
       if(target.hasPrevious()) {
           Vertex currentNode = target;
           direction = target.hasPrevious();

           while(direction) {
               Vertex previous = currentNode.previous;
               Edge edge = getEdge(previous, currentNode);
               if(edge != null) {
                   path.add(edge);
               }

               direction = previous.hasPrevious();
               currentNode = previous;
           }
           // The walk collects edges from the end back toward the start, so reversing puts them in
           // travel order.
           Collections.reverse(path);
           weight = target.minDistance;
       }

       return new ShortestPath(start, end, weight,path);
   }

    /**
     * Matches by uuid in either orientation and returns the first such edge, or null for a null or
     * empty list or when nothing matches.
     */
    private Edge getEdge(Vertex nodeA, Vertex nodeB) {
        Edge edge = null;
        if(edgesList != null && edgesList.size() > 0) {
            for(Edge e : edgesList) {
                if((e.source.getUuid().equals(nodeA.getUuid()) && e.destination.getUuid().equals(nodeB.getUuid())) ||
                        (e.source.getUuid().equals(nodeB.getUuid())) && e.destination.getUuid().equals(nodeA.getUuid())) {
                    edge = e;
                    return edge;
                }
            }
        }
        return edge;
    }

}
