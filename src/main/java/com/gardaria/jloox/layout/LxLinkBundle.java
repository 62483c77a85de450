package com.gardaria.jloox.layout;

import com.gardaria.jloox.LxAbstractLink;
import com.gardaria.jloox.LxComponent;
import com.gardaria.jloox.LxHandle;
import com.gardaria.jloox.LxLayoutManager;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * A layout manager of links that share one end component, so that the links leave that
 * component side by side rather than from one point. The shared component is the one at an end
 * of every link; when both ends of the links qualify (links that all join the same two
 * components), it is the one whose centre handle the links are attached to, else the component
 * of the first handle.
 * <p>
 * Running the bundle routes each link through one point placed just outside the shared
 * component: on its side that faces the links' other ends (on average), those points are set
 * <code>spacing</code> apart along the side and centred on the component, in the order of the
 * other ends along the side. The links' path is rebuilt from these points and each link takes
 * the start-on-border setting.
 * <ul>
 * <li><code>offset</code> is the distance from the component's border to these points, so that
 * with start-on-border a link's end, where it crosses the border on its way to its point, lies
 * at its place along the side. <code>LxBusLayout.BusLinkRouter</code> passes 0.01, with
 * start-on-border: the ends are on the border, <code>spacing</code> apart.</li>
 * <li><code>method</code> is the way each link goes on from its point: 0, straight to its other
 * end; 1, straight out of the side, square to it, up to the level of its other end, and then to
 * that end. <code>LxBusLayout.BusLinkRouter</code> passes 1: the links of a node run side by side
 * as far as the bus.</li>
 * </ul>
 */
public class LxLinkBundle extends LxLayoutManager {
    private double _spacing = 10;
    private double _offset = 0;
    private short _method = 0;
    private boolean _startOnBorder = false;

    public LxLinkBundle() {
        super();
    }

    /**
     * Sets the distance between the ends of two neighbouring links.
     */
    public void setSpacing(double spacing) {
        _spacing = spacing;
    }

    /**
     * Sets the distance from the shared component's border to the points the links leave through.
     */
    public void setOffset(double offset) {
        _offset = offset;
    }

    /**
     * Sets how the links go on from their points: 0 straight to their other end, 1 square to the
     * side up to the level of their other end.
     */
    public void setMethod(short method) {
        _method = method;
    }

    /**
     * Sets the start-on-border setting that each link takes.
     */
    public void setStartOnBorder(boolean startOnBorder) {
        _startOnBorder = startOnBorder;
    }

    protected int performLayout() {
        final Vector links = new Vector();
        LxComponent[] components = getComponents();

        for (int i = 0; i < components.length; i++) {
            if (components[i] instanceof LxAbstractLink) {
                links.add(components[i]);
            }
        }

        if (links.isEmpty()) {
            return 0;
        }

        LxAbstractLink first = (LxAbstractLink) links.get(0);
        LxHandle handle1 = first.getHandle1();
        LxHandle handle2 = first.getHandle2();
        final LxComponent shared;

        if (!touchesAll(links, handle1.getComponent())
                || (touchesAll(links, handle2.getComponent()) && handle1 != handle1.getComponent().getHandle(0)
                        && handle2 == handle2.getComponent().getHandle(0))) {
            shared = handle2.getComponent();
        } else {
            shared = handle1.getComponent();
        }

        final Rectangle2D bounds = getComponentBounds(shared);
        double meanX = 0;
        double meanY = 0;

        for (int i = 0; i < links.size(); i++) {
            Point2D end = otherEnd((LxAbstractLink) links.get(i), shared);

            meanX += end.getX() / links.size();
            meanY += end.getY() / links.size();
        }

        // The links leave through a vertical side when their other ends lie mostly to the left or
        // right, and their points are then spread along y; else along x.
        final boolean alongY = Math.abs(meanX - bounds.getCenterX()) > Math.abs(meanY - bounds.getCenterY());
        final double across;

        if (alongY) {
            across = (meanX > bounds.getCenterX()) ? bounds.getMaxX() + _offset : bounds.getMinX() - _offset;
        } else {
            across = (meanY > bounds.getCenterY()) ? bounds.getMaxY() + _offset : bounds.getMinY() - _offset;
        }

        Collections.sort(links, new Comparator() {
            public int compare(Object o1, Object o2) {
                Point2D end1 = otherEnd((LxAbstractLink) o1, shared);
                Point2D end2 = otherEnd((LxAbstractLink) o2, shared);

                return alongY ? Double.compare(end1.getY(), end2.getY()) : Double.compare(end1.getX(), end2.getX());
            }
        });

        Runnable modifier = new Runnable() {
            public void run() {
                preLayoutProcess();

                int n = links.size();

                for (int i = 0; i < n; i++) {
                    LxAbstractLink link = (LxAbstractLink) links.get(i);
                    Point2D end = otherEnd(link, shared);
                    double along = (i - (n - 1) / 2.0) * _spacing;
                    // The point the link leaves through, and for method 1 the corner at the level
                    // of its other end, from the shared component on.
                    double[] points;

                    if (alongY) {
                        points = new double[] {across, bounds.getCenterY() + along, end.getX(), bounds.getCenterY() + along};
                    } else {
                        points = new double[] {bounds.getCenterX() + along, across, bounds.getCenterX() + along, end.getY()};
                    }

                    int count = (_method == 1) ? 2 : 1;
                    boolean fromStart = link.getHandle1().getComponent() == shared;

                    // The first and last points follow the handles.
                    link.removeAllPathPoints();
                    link.addPath(0, 0);

                    for (int j = 0; j < count; j++) {
                        int k = fromStart ? j : count - 1 - j;

                        link.addPath(points[2 * k], points[2 * k + 1]);
                    }

                    link.addPath(0, 0);
                    link.setStartOnBorder(_startOnBorder);
                }

                postLayoutProcess();
            }
        };

        if (Thread.currentThread() instanceof LayoutThread) {
            SwingUtilities.invokeLater(modifier);
        } else {
            modifier.run();
        }

        return 0;
    }

    /**
     * Whether the component is at an end of every link.
     */
    private static boolean touchesAll(Vector links, LxComponent component) {
        for (int i = 0; i < links.size(); i++) {
            LxAbstractLink link = (LxAbstractLink) links.get(i);

            if (link.getHandle1().getComponent() != component && link.getHandle2().getComponent() != component) {
                return false;
            }
        }

        return true;
    }

    /**
     * The location of the link's handle that is not on the shared component.
     */
    private static Point2D otherEnd(LxAbstractLink link, LxComponent shared) {
        LxHandle handle = (link.getHandle1().getComponent() == shared) ? link.getHandle2() : link.getHandle1();

        return handle.getLocation();
    }
}
