package com.gardaria.jloox.layout.hierarchy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;

/**
 * The ranks of a network, top to bottom.
 */
public class Ranking implements Cloneable {

    private final Network network;

    private final List<Rank> ranks=new ArrayList<Rank>();

    private final Map<Network.Node,Rank> containingRanks=new HashMap<Network.Node,Rank>();

    private Ranking(Network _network) {
        network=_network;
    }

    /**
     * Builds the ranking that puts the network's node i at level levels[i]: edges whose
     * destination has a lower level than their source are reversed, and the levels that no node
     * has are left out, so no rank is empty. Nodes keep the network's order within their rank.
     */
    static Ranking create(Network _network,int[] levels) {
        List<Network.Edge> edges=new ArrayList<Network.Edge>();
        for(int i=0;i<_network.getNodeCount();++i) {
            Network.Node n=_network.getNode(i);
            for(int j=0;j<n.getOutputDegree();++j) edges.add(n.getOutputEdge(j));
        }
        for(Network.Edge e : edges) {
            if(levels[e.getDestination().index]<levels[e.getSource().index]) e.reverse();
        }
        TreeSet<Integer> used=new TreeSet<Integer>();
        for(int i=0;i<levels.length;++i) used.add(Integer.valueOf(levels[i]));
        Map<Integer,Rank> byLevel=new HashMap<Integer,Rank>();
        Ranking r=new Ranking(_network);
        for(Integer level : used) {
            Rank rank=new Rank();
            byLevel.put(level,rank);
            r.ranks.add(rank);
        }
        for(int i=0;i<_network.getNodeCount();++i) {
            Network.Node n=_network.getNode(i);
            Rank rank=byLevel.get(Integer.valueOf(levels[i]));
            rank.add(n);
            r.containingRanks.put(n,rank);
        }
        return r;
    }

    public int getRankCount() {
        return ranks.size();
    }

    public Rank getRank(int i) {
        return ranks.get(i);
    }

    /**
     * Returns null when the node is in no rank.
     */
    public Rank getContainingRank(Network.Node _node) {
        return containingRanks.get(_node);
    }

    /**
     * The node count of the widest rank.
     */
    public int getWidth() {
        int w=0;
        for(Rank rank : ranks) w=Math.max(w,rank.getNodeCount());
        return w;
    }

    public Network getNetwork() {
        return network;
    }

    /**
     * A copy of the ranks' orders, which later changes to this ranking leave alone. The network
     * and its nodes are shared.
     */
    public Ranking clone() {
        Ranking r=new Ranking(network);
        for(Rank rank : ranks) {
            Rank copy=new Rank();
            copy.setNodes(rank.getNodes());
            r.ranks.add(copy);
            for(int i=0;i<copy.getNodeCount();++i) r.containingRanks.put(copy.getNode(i),copy);
        }
        return r;
    }

    /**
     * Shuffles the order of the nodes within each rank.
     */
    public void randomizeRanksNodes(Random rand) {
        for(Rank rank : ranks) {
            List<Network.Node> nodes=rank.getNodes();
            Collections.shuffle(nodes,rand);
            rank.setNodes(nodes);
        }
    }

    /**
     * Makes every edge that spans more than one rank a chain of edges through new layout nodes,
     * one in each rank it crosses, added at the end of that rank.
     */
    public void properize() {
        List<Network.Edge> edges=new ArrayList<Network.Edge>();
        for(int i=0;i<network.getNodeCount();++i) {
            Network.Node n=network.getNode(i);
            for(int j=0;j<n.getOutputDegree();++j) edges.add(n.getOutputEdge(j));
        }
        for(Network.Edge e : edges) {
            int from=ranks.indexOf(getContainingRank(e.getSource()));
            int to=ranks.indexOf(getContainingRank(e.getDestination()));
            if(to-from<=1) continue;
            Network.LayoutNode[] added=network.split(e,to-from-1);
            for(int i=0;i<added.length;++i) {
                Rank rank=ranks.get(from+1+i);
                rank.add(added[i]);
                containingRanks.put(added[i],rank);
            }
        }
    }
}
