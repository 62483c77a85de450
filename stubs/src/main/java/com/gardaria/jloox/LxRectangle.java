/*
 * Stand-in of the diagram core (not the real core): a small working replacement written from the
 * callers of this repository, so that the layouts build and run.
 */
package com.gardaria.jloox;

import java.awt.geom.Rectangle2D;

/**
 * A plain rectangle.
 */
public class LxRectangle extends LxAbstractRectangle {

  public LxRectangle() {
  }

  public LxRectangle(LxContainer c) {
    super(c);
  }

  public LxRectangle(Rectangle2D r) {
    super(r);
  }

  public LxRectangle(LxContainer c, Rectangle2D r) {
    super(c, r);
  }
}
