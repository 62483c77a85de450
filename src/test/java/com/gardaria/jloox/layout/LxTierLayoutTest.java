package com.gardaria.jloox.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.gardaria.jloox.LxComponent;
import com.gardaria.jloox.LxGraph;
import com.gardaria.jloox.LxLink;
import com.gardaria.jloox.LxRectangle;

import java.awt.geom.Rectangle2D;

import org.junit.Test;

public class LxTierLayoutTest {

    private LxGraph graph = new LxGraph();
    private LxTierLayout layout = new LxTierLayout();

    /** A 20 x 20 node centred on x, y, added to the 400 x 200 layout. */
    private LxRectangle node(double x, double y) {
        LxRectangle node = new LxRectangle(graph, new Rectangle2D.Double(x - 10, y - 10, 20, 20));
        layout.setBounds(0, 0, 400, 200);
        layout.add(node);
        return node;
    }

    private void link(LxComponent a, LxComponent b) {
        new LxLink(graph, a.getHandle(0), b.getHandle(0));
    }

    private static void assertCenter(double x, double y, LxComponent c) {
        assertEquals(x, c.getCenterX(), 1e-9);
        assertEquals(y, c.getCenterY(), 1e-9);
    }

    /** a, b above c, d, with the crossing links a-d and b-c, laid out once. */
    private LxRectangle[] crossing() {
        LxRectangle[] n = { node(0, 0), node(100, 0), node(0, 100), node(100, 100) };
        link(n[0], n[3]);
        link(n[1], n[2]);
        layout.run();
        return n;
    }

    @Test
    public void tierLayoutOrdersATierSoThatACrossingDisappears() {
        LxRectangle[] n = crossing();
        LxRectangle a = n[0], b = n[1], c = n[2], d = n[3];

        // Two tiers, rows centred at y 50 and 150, two slots centred at x 100 and 300.
        assertCenter(300, 50, a);
        assertCenter(100, 50, b);
        assertCenter(100, 150, c);
        assertCenter(300, 150, d);
    }

    @Test
    public void fixedOrderNodeKeepsItsIndexAndFixedLocationNodeItsPlace() {
        LxRectangle[] n = crossing();
        LxRectangle a = n[0], b = n[1], c = n[2], d = n[3];

        // Swapping c and d brings the crossing back; a keeps its index 1, so c and d move.
        layout.getNode(a).setFixedOrder(true);
        c.setCenterX(300);
        d.setCenterX(100);
        layout.run();
        assertEquals(1, layout.getNode(a).getIndex());
        assertCenter(300, 50, a);
        assertCenter(100, 150, c);
        assertCenter(300, 150, d);

        layout.getNode(b).setFixedLocation(true);
        b.setCenterY(30);
        layout.run();
        assertCenter(100, 30, b);
        assertCenter(300, 50, a);
    }

    @Test
    public void tiersFollowTheLinksAndAreColumnsWithOrientationOne() {
        LxRectangle a = node(0, 0);
        LxRectangle b = node(0, 0);
        LxRectangle c = node(0, 0);
        link(a, b);
        link(b, c);
        link(a, c);
        // A cycle: the first node in list order is taken first.
        link(c, a);
        layout.setOrientation(1);
        layout.run();

        // c lies one tier below its lowest predecessor b; three columns centred at x 400 / 6 * (2t + 1).
        assertEquals(2, layout.getNode(c).getTier());
        assertCenter(400 / 6.0, 100, a);
        assertCenter(200, 100, b);
        assertCenter(400 / 6.0 * 5, 100, c);

        // Removing a node drops the links that reach it from the other nodes.
        assertEquals(2, layout.getNode(b).getLinkCount());
        layout.remove(c);
        assertNull(layout.getNode(c));
        assertEquals(1, layout.getNode(b).getLinkCount());
    }
}
