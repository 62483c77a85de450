/*
 * Turns where the diagram currently shows each component into levels. Each node's centre is read
 * along the layout's direction, and its level is the number of distinct smaller positions, so
 * equal centres share a level and no level is skipped.
 */
package com.gardaria.jloox.layout.hierarchy;

import com.gardaria.jloox.LxComponent;
import com.gardaria.jloox.layout.LxHierarchyLayout;

import java.util.TreeSet;

/**
 * Ranks the nodes by their components' current centre along the layout's direction: nodes at
 * equal positions share a rank.
 */
public class LxAsIsRankAssigner extends AbstractRankAssigner {

    public LxAsIsRankAssigner() {
    }

    public String getName() {
        return "As is";
    }

    int[] computeLevels() {
        // With no layout set, the direction defaults to top-to-bottom, so the centre's y is used.
        LxHierarchyLayout.Direction direction=layout==null?LxHierarchyLayout.Direction.TOP_TO_BOTTOM:layout.getDirection();
        int len=network.getNodeCount();
        double[] positions=new double[len];
        TreeSet<Double> distinct=new TreeSet<Double>();
        for(int i=0;i<len;++i) {
            // The cast holds only while every node of the network is a RealNode.
            LxComponent c=((Network.RealNode)network.getNode(i)).getComponent();
            // Negating the position for the reversed directions gives the right-most or
            // bottom-most node the lowest level.
            if(direction==LxHierarchyLayout.Direction.LEFT_TO_RIGHT) positions[i]=c.getCenterX();
            else if(direction==LxHierarchyLayout.Direction.RIGHT_TO_LEFT) positions[i]=-c.getCenterX();
            else if(direction==LxHierarchyLayout.Direction.BOTTOM_TO_TOP) positions[i]=-c.getCenterY();
            else positions[i]=c.getCenterY();
            distinct.add(Double.valueOf(positions[i]));
        }
        int[] levels=new int[len];
        // Dense ranking: positions 10, 30, 10, 50 give the set {10, 30, 50} and the levels 0, 1,
        // 0, 2.
        for(int i=0;i<len;++i) levels[i]=distinct.headSet(Double.valueOf(positions[i])).size();
        return levels;
    }
}
