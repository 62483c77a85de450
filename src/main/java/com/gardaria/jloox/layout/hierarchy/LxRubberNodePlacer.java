/*
 * Refines the basic placement by moving nodes only horizontally. Each pass walks the ranks in
 * order and sets each node's centre to the mean centre of its input and output neighbours in other
 * ranks. The node is then clamped between its left and right neighbours in the rank, kept
 * nodeSpacing apart, so the order holds.
 */
package com.gardaria.jloox.layout.hierarchy;

import java.awt.geom.Rectangle2D;

/**
 * Starts from the basic placement, then makes a few passes that pull each node toward the mean
 * centre of its neighbours in the other ranks, keeping the order of the rank and the node
 * spacing.
 */
public class LxRubberNodePlacer extends LxBasicNodePlacer {

    private static final int PASSES=10;

    public LxRubberNodePlacer() {
    }

    public String getName() {
        return "Rubber";
    }

    public void placeNodes() {
        // The basic placement sets every y; the passes below only change x.
        super.placeNodes();
        for(int pass=0;pass<PASSES;++pass) {
            for(int i=0;i<ranking.getRankCount();++i) {
                Rank rank=ranking.getRank(i);
                // Nodes are moved in place in rank order, so each node sees the new positions of
                // the nodes moved before it in the same pass.
                for(int j=0;j<rank.getNodeCount();++j) {
                    Network.Node n=rank.getNode(j);
                    double sum=0;
                    int count=0;
                    for(int k=0;k<n.getInputDegree();++k) {
                        Network.Node o=n.getInputNode(k);
                        // Neighbours in the same rank are left out of the mean.
                        if(ranking.getContainingRank(o)!=rank) {
                            sum+=o.getBounds().getCenterX();
                            count++;
                        }
                    }
                    for(int k=0;k<n.getOutputDegree();++k) {
                        Network.Node o=n.getOutputNode(k);
                        if(ranking.getContainingRank(o)!=rank) {
                            sum+=o.getBounds().getCenterX();
                            count++;
                        }
                    }
                    // A node with no neighbour in another rank keeps its position.
                    if(count==0) continue;
                    Rectangle2D r=n.getBounds();
                    // Neighbour centres 100 and 200 and a width of 40 give x = 130.
                    double x=sum/count-r.getWidth()/2;
                    if(j>0) {
                        Rectangle2D p=rank.getNode(j-1).getBounds();
                        x=Math.max(x,p.getMaxX()+getNodeSpacing());
                    }
                    // The right clamp comes last, so when both bounds conflict the right neighbour
                    // wins.
                    if(j<rank.getNodeCount()-1) {
                        Rectangle2D p=rank.getNode(j+1).getBounds();
                        x=Math.min(x,p.getMinX()-getNodeSpacing()-r.getWidth());
                    }
                    r.setRect(x,r.getY(),r.getWidth(),r.getHeight());
                }
            }
        }
    }
}
