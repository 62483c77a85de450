/*
 * Checks one spring layout run on five boxes. After the run, each box must lie inside the 400 x
 * 400 bounds, and the linked pair must end nearer than any other pair. The two overlapping boxes
 * must no longer intersect. A second run on new but identical input must give exactly the same
 * centres.
 */
package com.gardaria.jloox.layout;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gardaria.jloox.LxComponent;
import com.gardaria.jloox.LxGraph;
import com.gardaria.jloox.LxLink;
import com.gardaria.jloox.LxRectangle;

import java.awt.geom.Rectangle2D;

import org.junit.Test;

public class LxSpringLayoutTest {

    /** Centres after a run over a 400 x 400 layout of five 40 x 40 nodes: a-b linked, c on d, e outside. */
    private static LxComponent[] runSpring() {
        LxGraph graph = new LxGraph();
        // These are top-left corners. Linked a and b start at opposite corners, and c and d
        // overlap by 35 on each axis (40 wide, 5 apart). e at 500 starts wholly past the right
        // edge.
        double[][] at = {{0, 0}, {360, 360}, {180, 180}, {185, 185}, {500, 100}};
        LxComponent[] nodes = new LxComponent[at.length];
        LxSpringLayout layout = new LxSpringLayout();
        layout.setBounds(0, 0, 400, 400);
        for (int i = 0; i < at.length; i++) {
            nodes[i] = new LxRectangle(graph, new Rectangle2D.Double(at[i][0], at[i][1], 40, 40));
            layout.add(nodes[i]);
        }
        // This is the only link, so a and b are the only pair expected to be drawn together.
        layout.add(new LxLink(graph, nodes[0].getHandle(0), nodes[1].getHandle(0)));
        layout.run();
        return nodes;
    }

    private static double distance(LxComponent a, LxComponent b) {
        return a.getCenter().distance(b.getCenter());
    }

    @Test
    public void springLayoutPullsLinkedNodesTogetherSeparatesOverlapsAndKeepsInBounds() {
        LxComponent[] n = runSpring();
        Rectangle2D bounds = new Rectangle2D.Double(0, 0, 400, 400);
        double linked = distance(n[0], n[1]);
        for (int i = 0; i < n.length; i++) {
            assertTrue(bounds.contains(n[i].getBounds2D()));
            for (int j = i + 1; j < n.length; j++) {
                // Each of the nine other pairs must be strictly farther apart than the linked
                // pair.
                if (i != 0 || j != 1) assertTrue(distance(n[i], n[j]) > linked);
            }
        }
        assertFalse(n[2].getBounds2D().intersects(n[3].getBounds2D()));

        // The same input gives the same result.
        LxComponent[] again = runSpring();
        for (int i = 0; i < n.length; i++) {
            // A delta of 0 demands exact equality, so any randomness or order dependence in the
            // run fails here.
            assertArrayEquals(new double[] {n[i].getCenterX(), n[i].getCenterY()},
                    new double[] {again[i].getCenterX(), again[i].getCenterY()}, 0);
        }
    }
}
