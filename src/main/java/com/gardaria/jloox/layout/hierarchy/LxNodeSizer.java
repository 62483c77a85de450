package com.gardaria.jloox.layout.hierarchy;

import com.gardaria.jloox.LxComponent;

import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Gives the rectangle a node takes in the layout.
 */
public interface LxNodeSizer {

    /**
     * Fills r with the component's rectangle and returns it.
     */
    Rectangle2D getBounds2D(LxComponent n,Rectangle2D r);

    /**
     * Fills d with the component's size and returns it.
     */
    Dimension2D getSize(LxComponent n,Dimension2D d);

    void readFromJLX(InputStream in) throws IOException;

    void saveAsJLX(OutputStream out) throws IOException;
}
