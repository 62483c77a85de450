/*
 * Leaves the changeable rank in the order it already has. Every setter drops its argument and
 * reduce does nothing, so the strategy keeps no state, offers no settings panel and writes nothing
 * to the saved stream.
 */
package com.gardaria.jloox.layout.hierarchy;

import com.gardaria.jloox.layout.LxHierarchyLayout;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Keeps the order of the changeable rank.
 */
public class LxNOPCrossingReducer implements LxCrossingReducer {

    public LxNOPCrossingReducer() {
    }

    public void setLayout(LxHierarchyLayout _layout) {
    }

    public void setFixedRank(Rank _rank) {
    }

    public void setChangeableRank(Rank _rank) {
    }

    public void reduce() {
    }

    public String getName() {
        return "None";
    }

    public LxHierarchyLayout.SettingsPanel getSettingsPanel() {
        return null;
    }

    /**
     * Reads nothing, which matches saveAsJLX writing nothing.
     */
    public void readFromJLX(InputStream in) throws IOException {
    }

    public void saveAsJLX(OutputStream out) throws IOException {
    }
}
