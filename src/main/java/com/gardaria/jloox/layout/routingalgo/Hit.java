package com.gardaria.jloox.layout.routingalgo;

/**
 * A hit represents an intersection between an oriented edge (outgoing edge from a node) and an obstacle.
 */
public class Hit {

    public static final int OK = 1;
    public static final int NO_HIT = 2;
    public static final int MINUS_1 = 3;
    public static final int MINUS_2 = 4;
    public static final int MINUS_3 = 5;

    /** This is used when no crossed-Edge is needed */
    static Edge noEdge = new Edge(-1., -1., -1., -1., -1, -1, -1, -1, false);
    static Edge noObstacle = new Edge(-1., -1., -1., -1., -1, -1, -1, -1, false);

    /**
     * Starts at -1, so the first Hit gets ID 0. Both constructors share it.
     */
    private static int _instanceCounter = -1;

    private int _hitID = -1;

    /** A Hit-Type is any of the above*/
    int _hitType = NO_HIT;
    /** Edge that has been crossed is stored here */
    Edge _crossedEdge = noEdge;
    /** Obstacle which has been hit */
    Edge _hitObstacle = noObstacle;
    /** x-coordinate of a hit */
    double _x = -1;
    /** y-coordinate of a hit */
    double _y = -1;

    /**
     * Besides numbering, this constructor clears the hit state of the shared noEdge and noObstacle
     * sentinels, which every default Hit points to, so the change shows in all of them. The full
     * constructor leaves the sentinels alone.
     */
    public Hit() {
        _instanceCounter++;
        _hitID = _instanceCounter;

        // Reset the noEdge Edge
        noEdge._hitCount = 0;
        noEdge._cutsThrough = false;
        noEdge._isOrthogonal = false;

        // Reset the noObstacle Edge
        noObstacle._hitCount = 0;
        noObstacle._cutsThrough = false;
        noObstacle._isOrthogonal = false;
    }


    public Hit(int hitType, Edge crossedEdge, Edge hitObstacle, double x, double y) {
        _instanceCounter++;
        _hitID = _instanceCounter;
        _hitType = hitType;
        _crossedEdge = crossedEdge;
        _hitObstacle = hitObstacle;
        _x = x;
        _y = y;
    }

    public String toString() {
        // NO_HIT prints no coordinates. Types other than OK also print their numeric code.
        if (_hitType == Hit.NO_HIT) return "None";
        else if (_hitType == Hit.OK) return "(" + _x + "," + _y + " obstacle=" + _hitObstacle + ")";
        else return "( type " + _hitType + " " + _x + "," + _y + " obstacle=" + _hitObstacle + ")";
    }
}
