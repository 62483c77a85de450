package com.gardaria.jloox.layout.hierarchy;

import com.gardaria.jloox.layout.LxHierarchyLayout;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * A crossing reducer with no setting that orders the changeable rank by a weight computed from
 * the positions of each node's neighbours in the fixed rank. A node with no neighbour there keeps
 * its place; the others fill the remaining places by increasing weight, ties keeping their order.
 */
abstract class AbstractCrossingReducer implements LxCrossingReducer {

    protected LxHierarchyLayout layout;

    protected Rank fixedRank;

    protected Rank changeableRank;

    public void setLayout(LxHierarchyLayout _layout) {
        layout=_layout;
    }

    public void setFixedRank(Rank _rank) {
        fixedRank=_rank;
    }

    public void setChangeableRank(Rank _rank) {
        changeableRank=_rank;
    }

    public void reduce() {
        int len=changeableRank.getNodeCount();
        final double[] weights=new double[len];
        boolean[] kept=new boolean[len];
        List<Integer> moved=new ArrayList<Integer>();
        for(int i=0;i<len;++i) {
            double[] positions=getNeighbourPositions(changeableRank.getNode(i));
            if(positions.length==0) {
                kept[i]=true;
            } else {
                Arrays.sort(positions);
                weights[i]=weight(positions);
                moved.add(Integer.valueOf(i));
            }
        }
        // List.sort is stable
        moved.sort(new Comparator<Integer>() {

            public int compare(Integer a,Integer b) {
                return Double.compare(weights[a.intValue()],weights[b.intValue()]);
            }
        });
        List<Network.Node> order=new ArrayList<Network.Node>(len);
        int next=0;
        for(int i=0;i<len;++i) {
            int from=kept[i]?i:moved.get(next++).intValue();
            order.add(changeableRank.getNode(from));
        }
        changeableRank.setNodes(order);
    }

    /**
     * The positions in the fixed rank of the node's input and output nodes.
     */
    private double[] getNeighbourPositions(Network.Node n) {
        double[] r=new double[n.getInputDegree()+n.getOutputDegree()];
        int len=0;
        for(int j=0;j<n.getInputDegree();++j) {
            int p=fixedRank.getNodeIndex(n.getInputNode(j));
            if(p>=0) r[len++]=p;
        }
        for(int j=0;j<n.getOutputDegree();++j) {
            int p=fixedRank.getNodeIndex(n.getOutputNode(j));
            if(p>=0) r[len++]=p;
        }
        return Arrays.copyOf(r,len);
    }

    /**
     * The weight of a node from the sorted, non-empty positions of its neighbours.
     */
    abstract double weight(double[] positions);

    public LxHierarchyLayout.SettingsPanel getSettingsPanel() {
        return null;
    }

    public void readFromJLX(InputStream in) throws IOException {
    }

    public void saveAsJLX(OutputStream out) throws IOException {
    }
}
