package com.gardaria.jloox.layout;

import com.gardaria.jloox.LxAbstractLink;
import com.gardaria.jloox.LxComponent;
import com.gardaria.jloox.LxLayoutManager;

import java.awt.geom.Rectangle2D;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * A spring (force-directed) layout manager. The links among its components pull the linked
 * components together like springs, and all the components push each other apart. Starting from
 * the current positions, a run moves the components for a fixed number of iterations, by steps
 * that shrink from one iteration to the next; after each step every component is brought back
 * inside the manager's bounds. Nothing is random, so the same input gives the same result.
 * <p>
 * With k the square root of the manager's area per component, a link pulls its two ends with a
 * force d*d/k and two components push each other with a force k*k/d, d being the distance of
 * their centers, so that linked components settle about k apart.
 */
public class LxSpringLayout extends LxLayoutManager {
    /**
     * Number of iterations of a run.
     */
    private static final int ITERATIONS = 100;

    public LxSpringLayout() {
        super();
    }

    protected int performLayout() {
        directLinks();

        LxComponent[] components = getComponents();
        Vector nodes = new Vector();
        Hashtable positions = new Hashtable();

        for (int i = 0; i < components.length; i++) {
            if (!(components[i] instanceof LxAbstractLink)) {
                positions.put(components[i], Integer.valueOf(nodes.size()));
                nodes.add(components[i]);
            }
        }

        final int n = nodes.size();

        if (n == 0) {
            return 0;
        }

        final LxComponent[] nodeComponents = new LxComponent[n];
        final double[] x = new double[n];
        final double[] y = new double[n];
        double[] halfWidth = new double[n];
        double[] halfHeight = new double[n];

        for (int i = 0; i < n; i++) {
            nodeComponents[i] = (LxComponent) nodes.get(i);

            Rectangle2D r = getComponentBounds(nodeComponents[i]);

            x[i] = r.getCenterX();
            y[i] = r.getCenterY();
            halfWidth[i] = r.getWidth() / 2;
            halfHeight[i] = r.getHeight() / 2;
        }

        // The links between two different components of the layout, each once.
        Vector linkEnds = new Vector();
        Hashtable seen = new Hashtable();

        for (int i = 0; i < n; i++) {
            if (nodeComponents[i].getGraph() == null) {
                continue;
            }

            LxAbstractLink[] links = nodeComponents[i].getGraph().getLinks(nodeComponents[i]);

            for (int j = 0; j < links.length; j++) {
                if (seen.put(links[j], links[j]) != null) {
                    continue;
                }

                Integer start = (Integer) positions.get(links[j].getHandle1().getComponent());
                Integer end = (Integer) positions.get(links[j].getHandle2().getComponent());

                if (start != null && end != null && !start.equals(end)) {
                    linkEnds.add(new int[] {start.intValue(), end.intValue()});
                }
            }
        }

        Rectangle2D bounds = getBounds2D();
        double k = Math.sqrt(bounds.getWidth() * bounds.getHeight() / n);
        double maxStep = Math.max(bounds.getWidth(), bounds.getHeight()) / 10;
        double[] dx = new double[n];
        double[] dy = new double[n];

        for (int iteration = 0; iteration < ITERATIONS; iteration++) {
            if (Thread.currentThread() == _layoutThread && !_layoutThread.isGoing()) {
                return LAYOUT_INTERRUPTED;
            }

            for (int i = 0; i < n; i++) {
                dx[i] = 0;
                dy[i] = 0;
            }

            for (int i = 0; i < n; i++) {
                for (int j = i + 1; j < n; j++) {
                    double ddx = x[i] - x[j];
                    double ddy = y[i] - y[j];
                    double d = Math.sqrt(ddx * ddx + ddy * ddy);

                    // Components on the same point are pushed apart along a direction given by
                    // their positions in the list.
                    if (d < 0.01) {
                        double angle = 2 * Math.PI * (i * n + j) / (n * n);

                        ddx = 0.01 * Math.cos(angle);
                        ddy = 0.01 * Math.sin(angle);
                        d = 0.01;
                    }

                    double force = k * k / d;

                    dx[i] += ddx / d * force;
                    dy[i] += ddy / d * force;
                    dx[j] -= ddx / d * force;
                    dy[j] -= ddy / d * force;
                }
            }

            for (int l = 0; l < linkEnds.size(); l++) {
                int i = ((int[]) linkEnds.get(l))[0];
                int j = ((int[]) linkEnds.get(l))[1];
                double ddx = x[i] - x[j];
                double ddy = y[i] - y[j];
                double d = Math.sqrt(ddx * ddx + ddy * ddy);
                double force = d / k;

                dx[i] -= ddx * force;
                dy[i] -= ddy * force;
                dx[j] += ddx * force;
                dy[j] += ddy * force;
            }

            // The step shrinks linearly down to nothing at the last iteration.
            double step = maxStep * (ITERATIONS - iteration) / ITERATIONS;

            for (int i = 0; i < n; i++) {
                double length = Math.sqrt(dx[i] * dx[i] + dy[i] * dy[i]);

                if (length > 0) {
                    x[i] += dx[i] / length * Math.min(length, step);
                    y[i] += dy[i] / length * Math.min(length, step);
                }

                x[i] = keepInside(x[i], halfWidth[i], bounds.getMinX(), bounds.getMaxX());
                y[i] = keepInside(y[i], halfHeight[i], bounds.getMinY(), bounds.getMaxY());
            }
        }

        Runnable modifier = new Runnable() {
            public void run() {
                preLayoutProcess();

                for (int i = 0; i < n; i++) {
                    setComponentCenterX(nodeComponents[i], x[i]);
                    setComponentCenterY(nodeComponents[i], y[i]);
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
     * Returns the center nearest to <code>center</code> that keeps a component of the specified
     * half size between <code>min</code> and <code>max</code>, or the middle of both when the
     * component is larger.
     */
    private static double keepInside(double center, double halfSize, double min, double max) {
        if (2 * halfSize >= max - min) {
            return (min + max) / 2;
        }

        return Math.max(min + halfSize, Math.min(max - halfSize, center));
    }
}
