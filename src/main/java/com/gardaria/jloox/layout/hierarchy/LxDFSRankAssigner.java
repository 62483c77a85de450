/*
 * Ranks the nodes in two phases. A depth-first walk marks the edges that close a cycle and
 * reverses them afterwards, leaving the graph acyclic. A topological pass then gives each node the
 * longest path length from the nodes with no input, so every edge points at least one level down.
 */
package com.gardaria.jloox.layout.hierarchy;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A depth-first walk, from the nodes with no input edge first, reverses the back edges so that no
 * cycle remains; then each node goes one rank below its lowest predecessor.
 */
public class LxDFSRankAssigner extends AbstractRankAssigner {

    /**
     * Walk states per node index: not yet seen, on the current recursion path, and finished.
     */
    private static final int NEW=0;

    private static final int ON_PATH=1;

    private static final int DONE=2;

    public LxDFSRankAssigner() {
    }

    public String getName() {
        return "DFS";
    }

    int[] computeLevels() {
        int len=network.getNodeCount();
        int[] states=new int[len];
        List<Network.Edge> backEdges=new ArrayList<Network.Edge>();
        // Walking from the sources first means the back edges are judged from the top of the
        // graph.
        for(int i=0;i<len;++i) {
            if(states[i]==NEW && isSource(network.getNode(i))) visit(network.getNode(i),states,backEdges);
        }
        // Nodes still unseen lie only on cycles that no source reaches.
        for(int i=0;i<len;++i) {
            if(states[i]==NEW) visit(network.getNode(i),states,backEdges);
        }
        // Reversing after the walk keeps the edge lists unchanged while visit iterates over them.
        for(Network.Edge e : backEdges) e.reverse();
        // longest path from the sources, in topological order
        int[] levels=new int[len];
        // Counts each node's input edges, self-loops excluded, that are not yet processed.
        int[] waiting=new int[len];
        LinkedList<Network.Node> ready=new LinkedList<Network.Node>();
        for(int i=0;i<len;++i) {
            Network.Node n=network.getNode(i);
            for(int j=0;j<n.getInputDegree();++j) {
                if(n.getInputNode(j)!=n) waiting[i]++;
            }
            if(waiting[i]==0) ready.addLast(n);
        }
        while(!ready.isEmpty()) {
            Network.Node n=ready.removeFirst();
            for(int j=0;j<n.getOutputDegree();++j) {
                Network.Node on=n.getOutputNode(j);
                if(on==n) continue;
                // With a→b, a→c and b→c, c first gets 1 from a and then 2 from b.
                levels[on.index]=Math.max(levels[on.index],levels[n.index]+1);
                // A node joins the queue once, after all its predecessors are done, so its level
                // is final when it is taken.
                if(--waiting[on.index]==0) ready.addLast(on);
            }
        }
        return levels;
    }

    private void visit(Network.Node n,int[] states,List<Network.Edge> backEdges) {
        // An edge to a node still ON_PATH closes a cycle and is recorded as a back edge.
        states[n.index]=ON_PATH;
        for(int j=0;j<n.getOutputDegree();++j) {
            Network.Node on=n.getOutputNode(j);
            // Self-loops are neither walked nor reversed.
            if(on==n) continue;
            if(states[on.index]==ON_PATH) backEdges.add(n.getOutputEdge(j));
            else if(states[on.index]==NEW) visit(on,states,backEdges);
        }
        states[n.index]=DONE;
    }
}
