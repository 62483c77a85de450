package com.gardaria.jloox.layout;

import static org.junit.Assert.assertEquals;

import com.gardaria.jloox.LxGraph;
import com.gardaria.jloox.LxLink;
import com.gardaria.jloox.LxPolyline;
import com.gardaria.jloox.LxRectangle;
import com.gardaria.jloox.LxSaveUtils;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class LxLinkBundleTest {

    private LxGraph graph = new LxGraph();

    private LxRectangle node(double x, double y, double w, double h) {
        return new LxRectangle(graph, new Rectangle2D.Double(x, y, w, h));
    }

    private static void assertPoint(double x, double y, Point2D p) {
        assertEquals(x, p.getX(), 0.02);
        assertEquals(y, p.getY(), 0.02);
    }

    /** A 600 x 200 bus layout of a 60 x 30 node a with 3 links to the bus, and a node with one. */
    private LxBusLayout busLayout(LxRectangle a, LxLink[] links) {
        LxPolyline bus = new LxPolyline(new double[] {0, 300, 600, 300});
        graph.add(bus);
        LxRectangle b = node(100, 0, 60, 30);
        for (int i = 0; i < 3; i++) links[i] = new LxLink(graph, a.getHandle(0), bus.getHandle(1));
        new LxLink(graph, b.getHandle(0), bus.getHandle(1));
        LxBusLayout layout = new LxBusLayout();
        layout.setBounds(0, 0, 600, 200);
        layout.setBusNode(bus);
        layout.add(a);
        layout.add(b);
        ((LxBusLayout.BusLinkRouter) layout.getLinkRouter()).setMultipleLinks(true);
        return layout;
    }

    @Test
    public void busLayoutWithMultipleLinksSpreadsANodesLinksSideBySideOnIt() {
        LxRectangle a = node(0, 0, 60, 30);
        LxLink[] links = new LxLink[3];
        busLayout(a, links).run();

        // The router spreads a's 3 links over its 60 wide bottom side, 60 / 4 = 15 apart, and
        // (method 1) each runs straight down to the bus before joining the bus point under a.
        Rectangle2D r = a.getBounds2D();
        Point2D busPoint = links[0].getHandle2().getLocation();
        assertEquals(r.getCenterX(), busPoint.getX(), 1e-9);
        for (int i = 0; i < 3; i++) {
            Point2D[] p = links[i].getPathPoints();
            double x = r.getCenterX() + (i - 1) * 15;
            assertEquals(4, p.length);
            assertPoint(x, r.getMaxY(), p[0]);
            assertPoint(x, busPoint.getY(), p[2]);
            assertPoint(busPoint.getX(), busPoint.getY(), p[3]);
        }
    }

    /** Saves the layout, reads it back into the graph and runs the layout read. */
    private void readBackAndRun(LxBusLayout layout) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        layout.saveAsJLX(out);
        LxBusLayout read = new LxBusLayout();
        read.readFromJLX(new ByteArrayInputStream(out.toByteArray()), "3.4.0");
        graph.add(read);
        LxSaveUtils.runPostProcessing();
        read.run();
    }

    @Test
    public void readBusLayoutRoutesWithTheSavedRouterSettings() throws Exception {
        LxRectangle a = node(0, 0, 60, 30);
        LxLink[] links = new LxLink[3];
        LxBusLayout layout = busLayout(a, links);
        // By default the links start on a's border, at their places 15 apart.
        readBackAndRun(layout);
        assertPoint(a.getCenterX() - 15, a.getBounds2D().getMaxY(), links[0].getPathPoints()[0]);

        // Without start-on-border they start from a's centre, and leave it side by side.
        ((LxBusLayout.BusLinkRouter) layout.getLinkRouter()).setStartOnBorder(false);
        readBackAndRun(layout);
        for (int i = 0; i < 3; i++) {
            Point2D[] p = links[i].getPathPoints();
            assertPoint(a.getCenterX(), a.getCenterY(), p[0]);
            assertPoint(a.getCenterX() + (i - 1) * 15, a.getBounds2D().getMaxY(), p[1]);
        }
    }

    @Test
    public void bundleLeavesThroughTheSideFacingTheOtherEndsInTheirOrder() {
        LxRectangle shared = node(0, 0, 40, 100);
        LxRectangle high = node(200, 0, 20, 20);
        LxRectangle low = node(200, 200, 20, 20);
        // The shared component is at the second handle, and the links are held low end first.
        LxLink toLow = new LxLink(graph, low.getHandle(0), shared.getHandle(0));
        LxLink toHigh = new LxLink(graph, high.getHandle(0), shared.getHandle(0));
        LxLinkBundle bundle = new LxLinkBundle();
        bundle.add(toLow);
        bundle.add(toHigh);
        bundle.setSpacing(30);
        bundle.setOffset(5);
        bundle.setMethod((short) 0);
        bundle.setStartOnBorder(true);
        bundle.run();

        // The other ends lie to the right: the links leave the right side, 30 apart along y around
        // its centre (50), 5 out, the higher other end taking the higher place; with method 0 the
        // link goes straight on, and it ends where it crosses the right side.
        Point2D[] p = toHigh.getPathPoints();
        assertEquals(3, p.length);
        assertPoint(45, 35, p[1]);
        assertEquals(40, p[2].getX(), 1e-9);
        p = toLow.getPathPoints();
        assertEquals(3, p.length);
        assertPoint(45, 65, p[1]);
        assertEquals(40, p[2].getX(), 1e-9);
    }
}
