package com.gardaria.jloox.layout.hierarchy;

import java.util.Arrays;
import java.util.LinkedList;

/**
 * Ranks each node by its breadth-first distance, along output edges, from the nodes with no
 * input edge. A node that none of them reaches starts a new walk from the first rank.
 */
public class LxBFSRankAssigner extends AbstractRankAssigner {

    public LxBFSRankAssigner() {
    }

    public String getName() {
        return "BFS";
    }

    int[] computeLevels() {
        int len=network.getNodeCount();
        int[] levels=new int[len];
        Arrays.fill(levels,-1);
        LinkedList<Network.Node> queue=new LinkedList<Network.Node>();
        for(int i=0;i<len;++i) {
            Network.Node n=network.getNode(i);
            if(isSource(n)) {
                levels[i]=0;
                queue.addLast(n);
            }
        }
        walk(queue,levels);
        for(int i=0;i<len;++i) {
            if(levels[i]<0) {
                levels[i]=0;
                queue.addLast(network.getNode(i));
                walk(queue,levels);
            }
        }
        return levels;
    }

    /**
     * Gives each node not ranked yet that the queued nodes reach the level one below its
     * discoverer's.
     */
    private void walk(LinkedList<Network.Node> queue,int[] levels) {
        while(!queue.isEmpty()) {
            Network.Node n=queue.removeFirst();
            for(int j=0;j<n.getOutputDegree();++j) {
                Network.Node on=n.getOutputNode(j);
                if(levels[on.index]<0) {
                    levels[on.index]=levels[n.index]+1;
                    queue.addLast(on);
                }
            }
        }
    }
}
