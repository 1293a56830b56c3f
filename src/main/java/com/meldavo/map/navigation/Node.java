package com.meldavo.map.navigation;

/**
 * A 2-D point used to clip and draw the route; t is its fraction along the segment it was cut
 * from, so intersections sort in the segment's direction.
 */
public class Node implements Comparable<Node> {
    public float x, y, t;

    public Node(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Node(float x, float y, float t) {
        this(x, y);
        this.t = t;
    }

    @Override
    public int compareTo(Node other) {
        return Float.compare(t, other.t);
    }
}
