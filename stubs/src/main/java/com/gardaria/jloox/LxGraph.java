/*
 * Stand-in of the diagram core (not the real core): a small working replacement written from the
 * callers of this repository, so that the layouts build and run.
 */
package com.gardaria.jloox;

/**
 * A plain graph.
 */
public class LxGraph extends LxAbstractGraph {

  public LxGraph() {
  }
}
