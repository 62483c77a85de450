/*
 * Stand-in of the diagram core (not the real core): a small working replacement written from the
 * callers of this repository, so that the layouts build and run.
 */
package com.gardaria.jloox;

/**
 * A plain view of a graph, to put in a window.
 */
public class LxView extends LxAbstractView {

  public LxView(LxAbstractGraph graph) {
    super(graph);
  }
}
