package com.gardaria.jloox.layout;

import com.gardaria.jloox.LxAbstractLink;
import com.gardaria.jloox.LxComponent;
import com.gardaria.jloox.LxLayoutEvent;
import com.gardaria.jloox.LxLayoutListener;
import com.gardaria.jloox.LxLayoutManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * A layout manager that places its components in tiers, following the direction of the links
 * among them: a component lies one tier below the lowest of its predecessors (the components
 * that have a link toward it), and a component without predecessor lies in tier 0. Each component
 * that is not a link gets a <code>LxTierNode</code>; the nodes are kept from one run to the next,
 * so that the fixed order and fixed location set on them last (see <code>getNode</code>).
 * <p>
 * A run indexes each tier in its current order (the order of the nodes along the tier), orders
 * each tier by the nodes' <code>computeWeight()</code>, tier after tier, and places the nodes:
 * tier t is centred on the t-th of as many equal bands of the manager's bounds as there are
 * tiers, and its nodes are centred on equal slots of the band in index order. A node whose
 * <code>isFixedOrder()</code> is set keeps its index; a node whose <code>isFixedLocation()</code>
 * is set does not move.
 * <p>
 * With orientation 0 the tiers are rows, from top to bottom; any other orientation swaps x and y,
 * so that the tiers are columns, from left to right.
 * @see com.gardaria.jloox.layout.LxTierNode
 */
public class LxTierLayout extends LxLayoutManager {
    private int _orientation = 0;

    /**
     * The node of each component, from the last run.
     */
    private final transient Hashtable _nodes = new Hashtable();

    /**
     * Drops the node of a removed component, and the links that reach it from the other nodes.
     */
    private final transient LxLayoutListener selfListener = new LxLayoutListener() {
        public void componentAdded(LxLayoutEvent e) {
        }

        public void componentRemoved(LxLayoutEvent e) {
            LxTierNode node = (LxTierNode) _nodes.remove(e.getComponent());

            if (node == null) {
                return;
            }

            for (int i = 0; i < node.getLinkCount(); i++) {
                NodeLink link = node.getLink(i);
                LxTierNode other = (link.getStart() == node) ? link.getEnd() : link.getStart();

                other.removeLink(link);
            }

            node.removeAllLinks();
        }

        public void componentRestacked(LxLayoutEvent e) {
        }
    };

    public LxTierLayout() {
        super();
        addLayoutListener(selfListener);
    }

    /**
     * Returns the orientation: 0 when the tiers are rows, any other value when they are columns.
     */
    public int getOrientation() {
        return _orientation;
    }

    /**
     * Sets the orientation: 0 for tiers in rows, any other value for tiers in columns.
     */
    public void setOrientation(int orientation) {
        _orientation = orientation;
    }

    /**
     * Returns the node of the specified component, or null before the layout has run with the
     * component. The node is indexed, so its fixed order and fixed location may be set; they take
     * effect in the next runs.
     */
    public LxTierNode getNode(LxComponent component) {
        return (LxTierNode) _nodes.get(component);
    }

    protected int performLayout() {
        directLinks();

        LxComponent[] components = getComponents();
        Vector nodes = new Vector();
        Hashtable positions = new Hashtable();

        for (int i = 0; i < components.length; i++) {
            if (components[i] instanceof LxAbstractLink) {
                continue;
            }

            LxTierNode node = (LxTierNode) _nodes.get(components[i]);

            if (node == null) {
                node = new LxTierNode(this, components[i], 0);
                _nodes.put(components[i], node);
            }

            node.removeAllLinks();
            positions.put(node, Integer.valueOf(nodes.size()));
            nodes.add(node);
        }

        int nodeCount = nodes.size();

        if (nodeCount == 0) {
            return 0;
        }

        // The links between two different nodes, each once, as pairs of positions in nodes.
        Vector starts = new Vector();
        Vector ends = new Vector();
        Hashtable seen = new Hashtable();

        for (int i = 0; i < nodeCount; i++) {
            LxComponent component = ((LxTierNode) nodes.get(i)).getComponent();

            if (component.getGraph() == null) {
                continue;
            }

            LxAbstractLink[] links = component.getGraph().getLinks(component);

            for (int j = 0; j < links.length; j++) {
                if (seen.put(links[j], links[j]) != null) {
                    continue;
                }

                Object start = positions.get(_nodes.get(links[j].getHandle1().getComponent()));
                Object end = positions.get(_nodes.get(links[j].getHandle2().getComponent()));

                if (start != null && end != null && !start.equals(end)) {
                    starts.add(start);
                    ends.add(end);
                }
            }
        }

        int[] tiers = computeTiers(nodeCount, starts, ends);
        int tierCount = 0;

        for (int i = 0; i < nodeCount; i++) {
            ((LxTierNode) nodes.get(i)).setTier(tiers[i]);
            tierCount = Math.max(tierCount, tiers[i] + 1);
        }

        for (int i = 0; i < starts.size(); i++) {
            LxTierNode start = (LxTierNode) nodes.get(((Integer) starts.get(i)).intValue());
            LxTierNode end = (LxTierNode) nodes.get(((Integer) ends.get(i)).intValue());
            NodeLink link = new NodeLink(start, end, (start.getTier() == end.getTier()) ? 1 : 0);

            start.addLink(link);
            end.addLink(link);
        }

        // Index each tier in the current order of its nodes along the tier.
        final Vector[] tierNodes = new Vector[tierCount];

        for (int t = 0; t < tierCount; t++) {
            tierNodes[t] = new Vector();
        }

        for (int i = 0; i < nodeCount; i++) {
            LxTierNode node = (LxTierNode) nodes.get(i);

            tierNodes[node.getTier()].add(node);
        }

        for (int t = 0; t < tierCount; t++) {
            Collections.sort(tierNodes[t], new Comparator() {
                public int compare(Object o1, Object o2) {
                    return Double.compare(((LxTierNode) o1).getComponentCenterX(), ((LxTierNode) o2).getComponentCenterX());
                }
            });

            for (int i = 0; i < tierNodes[t].size(); i++) {
                ((LxTierNode) tierNodes[t].get(i)).setIndex(i);
            }
        }

        // Order each tier by weight, tier after tier; fixed order nodes keep their index and the
        // others fill the remaining indices by increasing weight.
        for (int t = 0; t < tierCount; t++) {
            int size = tierNodes[t].size();
            LxTierNode[] ordered = new LxTierNode[size];
            Vector free = new Vector();

            for (int i = 0; i < size; i++) {
                LxTierNode node = (LxTierNode) tierNodes[t].get(i);

                node.computeWeight();

                if (node.isFixedOrder()) {
                    ordered[node.getIndex()] = node;
                } else {
                    free.add(node);
                }
            }

            Collections.sort(free, new Comparator() {
                public int compare(Object o1, Object o2) {
                    return Double.compare(((LxTierNode) o1).getWeight(), ((LxTierNode) o2).getWeight());
                }
            });

            for (int i = 0, j = 0; i < size; i++) {
                if (ordered[i] == null) {
                    ordered[i] = (LxTierNode) free.get(j++);
                }

                ordered[i].setIndex(i);
            }

            tierNodes[t].clear();

            for (int i = 0; i < size; i++) {
                tierNodes[t].add(ordered[i]);
            }
        }

        if (Thread.currentThread() == _layoutThread && !_layoutThread.isGoing()) {
            return LAYOUT_INTERRUPTED;
        }

        // The manager's bounds in tier coordinates: x along the tiers, y across them.
        final double x0 = (_orientation == 0) ? getX() : getY();
        final double y0 = (_orientation == 0) ? getY() : getX();
        final double width = (_orientation == 0) ? getWidth() : getHeight();
        final double height = (_orientation == 0) ? getHeight() : getWidth();

        Runnable modifier = new Runnable() {
            public void run() {
                preLayoutProcess();

                for (int t = 0; t < tierNodes.length; t++) {
                    int size = tierNodes[t].size();
                    double centerY = y0 + (t + 0.5) * height / tierNodes.length;

                    for (int i = 0; i < size; i++) {
                        LxTierNode node = (LxTierNode) tierNodes[t].get(i);

                        if (node.isFixedLocation()) {
                            continue;
                        }

                        node.setComponentCenterX(x0 + (i + 0.5) * width / size);
                        node.setComponentCenterY(centerY);
                    }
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
     * Returns the tier of each node: 0 without predecessor, else one more than the largest tier of
     * its predecessors. Nodes are taken once all their predecessors are; when a cycle leaves none
     * to take, the first remaining node in list order is taken, and its links from the cycle's
     * remaining nodes do not count.
     */
    private static int[] computeTiers(int nodeCount, Vector starts, Vector ends) {
        int[] tiers = new int[nodeCount];
        int[] predecessors = new int[nodeCount];
        boolean[] done = new boolean[nodeCount];
        Vector ready = new Vector();

        for (int i = 0; i < ends.size(); i++) {
            predecessors[((Integer) ends.get(i)).intValue()]++;
        }

        for (int i = 0; i < nodeCount; i++) {
            if (predecessors[i] == 0) {
                ready.add(Integer.valueOf(i));
            }
        }

        for (int count = 0; count < nodeCount;) {
            if (ready.isEmpty()) {
                for (int i = 0; i < nodeCount; i++) {
                    if (!done[i]) {
                        ready.add(Integer.valueOf(i));
                        break;
                    }
                }
            }

            int node = ((Integer) ready.remove(0)).intValue();

            if (done[node]) {
                continue;
            }

            done[node] = true;
            count++;

            for (int i = 0; i < starts.size(); i++) {
                int end = ((Integer) ends.get(i)).intValue();

                if (((Integer) starts.get(i)).intValue() == node && !done[end]) {
                    tiers[end] = Math.max(tiers[end], tiers[node] + 1);

                    if (--predecessors[end] == 0) {
                        ready.add(Integer.valueOf(end));
                    }
                }
            }
        }

        return tiers;
    }

    /**
     * A link between two nodes of the layout, from the node of its first handle's component to the
     * node of its second handle's component.
     */
    public static class NodeLink {
        private final LxTierNode _start;
        private final LxTierNode _end;
        private final int _type;

        NodeLink(LxTierNode start, LxTierNode end, int type) {
            _start = start;
            _end = end;
            _type = type;
        }

        public LxTierNode getStart() {
            return _start;
        }

        public LxTierNode getEnd() {
            return _end;
        }

        /**
         * Returns 1 when both ends lie in the same tier, 0 otherwise.
         */
        public int getType() {
            return _type;
        }
    }
}
