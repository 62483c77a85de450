package com.gardaria.jloox.layout.hierarchy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The ordered nodes of one rank.
 */
public class Rank {

    private final List<Network.Node> nodes=new ArrayList<Network.Node>();

    private final Map<Network.Node,Integer> indexes=new HashMap<Network.Node,Integer>();

    Rank() {
    }

    public int getNodeCount() {
        return nodes.size();
    }

    public Network.Node getNode(int i) {
        return nodes.get(i);
    }

    /**
     * Returns -1 when the node is not in this rank.
     */
    public int getNodeIndex(Network.Node _node) {
        Integer i=indexes.get(_node);
        return i==null?-1:i.intValue();
    }

    /**
     * The positions in nextRank of the node's output nodes; output nodes that are not in nextRank
     * are left out.
     */
    public int[] getOutNodesIndex(Network.Node _node,Rank _nextRank) {
        int[] r=new int[_node.getOutputDegree()];
        int len=0;
        for(int i=0;i<r.length;++i) {
            int j=_nextRank.getNodeIndex(_node.getOutputNode(i));
            if(j>=0) r[len++]=j;
        }
        if(len==r.length) return r;
        int[] ret=new int[len];
        System.arraycopy(r,0,ret,0,len);
        return ret;
    }

    void add(Network.Node _node) {
        indexes.put(_node,Integer.valueOf(nodes.size()));
        nodes.add(_node);
    }

    /**
     * Replaces the order with the given one, which holds the same nodes.
     */
    void setNodes(List<Network.Node> _nodes) {
        nodes.clear();
        indexes.clear();
        for(Network.Node n : _nodes) add(n);
    }

    List<Network.Node> getNodes() {
        return new ArrayList<Network.Node>(nodes);
    }
}
