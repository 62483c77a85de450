package com.gardaria.jloox.layout.hierarchy;

import com.gardaria.jloox.layout.LxHierarchyLayout;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A rank assigner with no setting: the subclass gives a level per node, and the ranking is built
 * from these levels.
 */
abstract class AbstractRankAssigner implements LxRankAssigner {

    protected LxHierarchyLayout layout;

    protected Network network;

    public void setLayout(LxHierarchyLayout _layout) {
        layout=_layout;
    }

    public void setNetwork(Network _network) {
        network=_network;
    }

    public Ranking assign() {
        return Ranking.create(network,computeLevels());
    }

    /**
     * The level of each node of the network, by node index; lower levels come first. Edges from
     * a node to itself are ignored.
     */
    abstract int[] computeLevels();

    public LxHierarchyLayout.SettingsPanel getSettingsPanel() {
        return null;
    }

    public void readFromJLX(InputStream in) throws IOException {
    }

    public void saveAsJLX(OutputStream out) throws IOException {
    }

    /**
     * True when the node has no input edge but from itself.
     */
    static boolean isSource(Network.Node n) {
        for(int i=0;i<n.getInputDegree();++i) {
            if(n.getInputNode(i)!=n) return false;
        }
        return true;
    }
}
