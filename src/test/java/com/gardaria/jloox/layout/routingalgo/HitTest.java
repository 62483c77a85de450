/*
 * Checks the printed text of Hit and Edge. An empty hit prints None, and an edge prints its ends,
 * ids, hit count and two flags. A hit prints its point and obstacle, with a type added for
 * MINUS_1.
 */
package com.gardaria.jloox.layout.routingalgo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HitTest {

    @Test
    public void hitPrintsItsPlaceAndObstacleAndNoHitPrintsNone() {
        assertEquals("None", new Hit().toString());

        Edge obstacle = new Edge(0, 0, 10, 0, 1, 2, 3, 4, true);
        Edge crossed = new Edge(5, -5, 5, 5, 5, 6, 7, 8, true);
        // The hit count is set directly so that hits=2 appears in the text.
        obstacle._hitCount = 2;
        String edge = "[(0.0,0.0)-(10.0,0.0) ids 1,2,3,4 hits=2 cutsThrough=false orthogonal=true]";
        assertEquals(edge, obstacle.toString());
        assertEquals("(5.0,0.0 obstacle=" + edge + ")", new Hit(Hit.OK, crossed, obstacle, 5, 0).toString());
        assertEquals("( type 3 5.0,0.0 obstacle=" + edge + ")", new Hit(Hit.MINUS_1, crossed, obstacle, 5, 0).toString());
    }
}
