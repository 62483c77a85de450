package com.gardaria.jloox.layout.hierarchy;

import com.gardaria.jloox.layout.LxHierarchyLayout;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets every node's rectangle in top-to-bottom coordinates: ranks one under another in order, the
 * nodes of a rank side by side in rank order, none overlapping.
 */
public interface LxNodePlacer {

    void setLayout(LxHierarchyLayout _layout);

    void setNetwork(Network _network);

    void setRanking(Ranking _ranking);

    void placeNodes();

    /**
     * The name the layout lists this strategy under.
     */
    String getName();

    /**
     * Null when the strategy has no setting.
     */
    LxHierarchyLayout.SettingsPanel getSettingsPanel();

    void readFromJLX(InputStream in) throws IOException;

    void saveAsJLX(OutputStream out) throws IOException;
}
