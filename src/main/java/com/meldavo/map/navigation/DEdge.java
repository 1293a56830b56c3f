package com.meldavo.map.navigation;

/**
 * A drawable segment from p1 to p2.
 */
public class DEdge {
    public Node p1, p2;

    public DEdge(Node p1, Node p2) {
        this.p1 = p1;
        this.p2 = p2;
    }
}
