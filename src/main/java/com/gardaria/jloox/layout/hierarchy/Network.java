package com.gardaria.jloox.layout.hierarchy;

import com.gardaria.jloox.LxAbstractLink;
import com.gardaria.jloox.LxComponent;
import com.gardaria.jloox.layout.LxHierarchyLayout;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The graph that the hierarchy layout works on: one RealNode per component that is not a link,
 * and one Edge per link whose two handle components are nodes of this network. Node rectangles
 * are in top-to-bottom coordinates: for the LEFT_TO_RIGHT and RIGHT_TO_LEFT directions they are
 * transposed, and the layout's transformer swaps them back.
 */
public class Network {

    private final LxComponent[] components;

    private final List<Node> nodes=new ArrayList<Node>();

    private final Map<LxComponent,RealNode> realNodes=new HashMap<LxComponent,RealNode>();

    /**
     * Each link's chain of edges, in order from the edges' source to their destination.
     */
    private final Map<LxComponent,List<Edge>> chains=new HashMap<LxComponent,List<Edge>>();

    public Network(LxComponent[] _components,LxHierarchyLayout _layout) {
        components=_components;
        LxNodeSizer sizer=_layout.getNodeSizer();
        boolean transpose=_layout.getDirection()==LxHierarchyLayout.Direction.LEFT_TO_RIGHT || _layout.getDirection()==LxHierarchyLayout.Direction.RIGHT_TO_LEFT;
        for(int i=0;i<components.length;++i) {
            LxComponent c=components[i];
            if(c instanceof LxAbstractLink) continue;
            Rectangle2D r=sizer.getBounds2D(c,new Rectangle2D.Double());
            if(transpose) r.setRect(r.getY(),r.getX(),r.getHeight(),r.getWidth());
            RealNode n=new RealNode(c,r);
            addNode(n);
            realNodes.put(c,n);
        }
        for(int i=0;i<components.length;++i) {
            if(!(components[i] instanceof LxAbstractLink)) continue;
            LxAbstractLink link=(LxAbstractLink)components[i];
            RealNode source=realNodes.get(link.getHandle1().getComponent());
            RealNode destination=realNodes.get(link.getHandle2().getComponent());
            if(source==null || destination==null) continue;
            List<Edge> chain=new ArrayList<Edge>();
            chain.add(new Edge(link,source,destination));
            chains.put(link,chain);
        }
    }

    public int getNodeCount() {
        return nodes.size();
    }

    public Node getNode(int i) {
        return nodes.get(i);
    }

    /**
     * Returns null when the component is not a node of this network.
     */
    public RealNode getNode(LxComponent _component) {
        return realNodes.get(_component);
    }

    public LxComponent[] getComponents() {
        return components;
    }

    /**
     * The link's chain of edges, in order from source to destination; empty when the link has no
     * edge in this network.
     */
    public List<Edge> getEdges(LxComponent _link) {
        List<Edge> chain=chains.get(_link);
        if(chain==null) return Collections.emptyList();
        return new ArrayList<Edge>(chain);
    }

    /**
     * Unhooks the edge from its two nodes and from its link's chain.
     */
    public void removeEdge(Edge _edge) {
        _edge.source.outputEdges.remove(_edge);
        _edge.destination.inputEdges.remove(_edge);
        List<Edge> chain=chains.get(_edge.link);
        if(chain!=null) chain.remove(_edge);
    }

    /**
     * The union of the node rectangles.
     */
    public Rectangle2D getBounds() {
        Rectangle2D r=null;
        for(Node n : nodes) {
            if(r==null) r=(Rectangle2D)n.getBounds().clone();
            else r.add(n.getBounds());
        }
        return r==null?new Rectangle2D.Double():r;
    }

    private void addNode(Node n) {
        n.index=nodes.size();
        nodes.add(n);
    }

    /**
     * Splits the link's single edge into a chain of count+1 edges through count new layout nodes,
     * which are added to the network and returned in chain order.
     */
    LayoutNode[] split(Edge _edge,int count) {
        LayoutNode[] ret=new LayoutNode[count];
        List<Edge> chain=chains.get(_edge.link);
        Node end=_edge.destination;
        Edge previous=_edge;
        for(int i=0;i<count;++i) {
            ret[i]=new LayoutNode();
            addNode(ret[i]);
            previous.setDestination(ret[i]);
            Edge e=new Edge(_edge.link,ret[i],end);
            e.reversed=_edge.reversed;
            chain.add(e);
            previous=e;
        }
        return ret;
    }

    public abstract static class Node {

        final List<Edge> inputEdges=new ArrayList<Edge>();

        final List<Edge> outputEdges=new ArrayList<Edge>();

        private final Rectangle2D bounds;

        /**
         * Position in the network's node list.
         */
        int index;

        Node(Rectangle2D _bounds) {
            bounds=_bounds;
        }

        public abstract boolean isReal();

        public int getInputDegree() {
            return inputEdges.size();
        }

        public int getOutputDegree() {
            return outputEdges.size();
        }

        public Edge getInputEdge(int i) {
            return inputEdges.get(i);
        }

        public Edge getOutputEdge(int i) {
            return outputEdges.get(i);
        }

        public Node getInputNode(int i) {
            return inputEdges.get(i).getSource();
        }

        public Node getOutputNode(int i) {
            return outputEdges.get(i).getDestination();
        }

        /**
         * The node's own live rectangle: the placer sets it and the layout moves it in place.
         */
        public Rectangle2D getBounds() {
            return bounds;
        }
    }

    public static class RealNode extends Node {

        private final LxComponent component;

        RealNode(LxComponent _component,Rectangle2D _bounds) {
            super(_bounds);
            component=_component;
        }

        public boolean isReal() {
            return true;
        }

        public LxComponent getComponent() {
            return component;
        }
    }

    /**
     * A dummy node, of no size, that properize puts in a rank that an edge crosses.
     */
    public static class LayoutNode extends Node {

        LayoutNode() {
            super(new Rectangle2D.Double());
        }

        public boolean isReal() {
            return false;
        }

        /**
         * True: a layout node stands inside a rank, for an edge that passes through it.
         */
        public boolean isIntraRank() {
            return true;
        }
    }

    public static class Edge {

        private Node source;

        private Node destination;

        private final LxAbstractLink link;

        private boolean reversed;

        Edge(LxAbstractLink _link,Node _source,Node _destination) {
            link=_link;
            source=_source;
            destination=_destination;
            source.outputEdges.add(this);
            destination.inputEdges.add(this);
        }

        public Node getSource() {
            return source;
        }

        public Node getDestination() {
            return destination;
        }

        public void setDestination(Node _destination) {
            destination.inputEdges.remove(this);
            destination=_destination;
            destination.inputEdges.add(this);
        }

        public LxAbstractLink getLink() {
            return link;
        }

        /**
         * True when source and destination are swapped against the link's direction.
         */
        public boolean isReversed() {
            return reversed;
        }

        /**
         * Swaps source and destination.
         */
        void reverse() {
            source.outputEdges.remove(this);
            destination.inputEdges.remove(this);
            Node n=source;
            source=destination;
            destination=n;
            source.outputEdges.add(this);
            destination.inputEdges.add(this);
            reversed=!reversed;
        }
    }
}
