package com.gardaria.jloox.layout.routingalgo;

/**
 * An edge is a segment of the routing: a side of an obstacle or a part of an outgoing edge from a
 * node. <code>Hit</code> keeps the edge that was crossed and the obstacle that was hit.
 */
public class Edge {

    /** The two ends of the segment */
    double _x1;
    double _y1;
    double _x2;
    double _y2;

    /** The four identifiers of the edge; -1 when unused */
    int _id1;
    int _id2;
    int _id3;
    int _id4;

    /** Number of times the edge has been hit */
    int _hitCount = 0;
    /** Whether a route cuts through the edge */
    boolean _cutsThrough = false;
    /** Whether the segment is orthogonal (horizontal or vertical) */
    boolean _isOrthogonal;

    public Edge(double x1, double y1, double x2, double y2, int id1, int id2, int id3, int id4, boolean isOrthogonal) {
        _x1 = x1;
        _y1 = y1;
        _x2 = x2;
        _y2 = y2;
        _id1 = id1;
        _id2 = id2;
        _id3 = id3;
        _id4 = id4;
        _isOrthogonal = isOrthogonal;
    }

    public String toString() {
        return "[(" + _x1 + "," + _y1 + ")-(" + _x2 + "," + _y2 + ") ids " + _id1 + "," + _id2 + "," + _id3 + "," + _id4
                + " hits=" + _hitCount + " cutsThrough=" + _cutsThrough + " orthogonal=" + _isOrthogonal + "]";
    }
}
