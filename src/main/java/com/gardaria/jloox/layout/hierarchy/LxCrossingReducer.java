package com.gardaria.jloox.layout.hierarchy;

import com.gardaria.jloox.layout.LxHierarchyLayout;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reorders the changeable rank against the fixed one, its neighbour, to reduce the crossings of
 * the edges between them.
 */
public interface LxCrossingReducer {

    void setLayout(LxHierarchyLayout _layout);

    void setFixedRank(Rank _rank);

    void setChangeableRank(Rank _rank);

    void reduce();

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
