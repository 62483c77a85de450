/*
 * Stand-in of the diagram core (not the real core): a small working replacement written from the
 * callers of this repository, so that the layouts build and run.
 */
package com.gardaria.jloox;

import java.util.EventListener;

/**
 * Listens to the components of a layout.
 */
public interface LxLayoutListener extends EventListener {
  void componentAdded(LxLayoutEvent e);

  void componentRemoved(LxLayoutEvent e);

  void componentRestacked(LxLayoutEvent e);
}
