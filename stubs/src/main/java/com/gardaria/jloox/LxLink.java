/*
 * Stand-in of the diagram core (not the real core): a small working replacement written from the
 * callers of this repository, so that the layouts build and run.
 */
package com.gardaria.jloox;

/**
 * A plain link between two handles.
 */
public class LxLink extends LxAbstractLink {

  public LxLink() {
  }

  public LxLink(LxHandle h1, LxHandle h2) {
    super(h1, h2);
  }

  /** Adds the new link to the container. */
  public LxLink(LxContainer c, LxHandle h1, LxHandle h2) {
    super(c, h1, h2);
  }
}
