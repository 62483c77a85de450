package com.gardaria.jloox.layout.hierarchy;

import com.gardaria.jloox.layout.LxHierarchyLayout;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Puts the nodes of a network into ranks. Edges that would point up are reversed, and no rank is
 * left empty.
 */
public interface LxRankAssigner {

    void setLayout(LxHierarchyLayout _layout);

    void setNetwork(Network _network);

    Ranking assign();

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
