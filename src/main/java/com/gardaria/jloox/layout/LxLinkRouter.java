package com.gardaria.jloox.layout;

import com.gardaria.jloox.LxComponent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A link router routes the links of a component once a layout has placed it.
 * <code>LxBusLayout</code> calls <code>routeLinks</code> for each of its nodes and then
 * <code>cleanup</code> once. It saves a router by its class name followed by what the router's
 * <code>saveAsJLX</code> writes, and builds it again with its public no-argument constructor
 * before calling <code>readFromJLX</code>.
 * @see com.gardaria.jloox.layout.LxBusLayout#setLinkRouter(LxLinkRouter)
 * @see com.gardaria.jloox.layout.LxBusLayout.BusLinkRouter
 */
public interface LxLinkRouter {
    /**
     * Routes the links of <code>source</code> toward <code>destination</code>.
     * @param source the component whose links are routed
     * @param destination the component the links lead to (for <code>LxBusLayout</code>, the bus)
     * @param includeLabel whether the components' bounds include their labels
     */
    void routeLinks(LxComponent source, LxComponent destination, boolean includeLabel);

    /**
     * Called once after all the components of a layout have been routed.
     */
    void cleanup();

    /**
     * Reads the router's settings, in the order <code>saveAsJLX</code> writes them.
     */
    void readFromJLX(InputStream in) throws IOException;

    /**
     * Writes the router's settings.
     */
    void saveAsJLX(OutputStream out) throws IOException;
}
