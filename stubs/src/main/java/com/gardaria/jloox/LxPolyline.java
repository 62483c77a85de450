/*
 * Stand-in of the diagram core (not the real core): a small working replacement written from the
 * callers of this repository, so that the layouts build and run.
 */
package com.gardaria.jloox;

/**
 * A plain polyline.
 */
public class LxPolyline extends LxAbstractPolyline {

  public LxPolyline() {
  }

  public LxPolyline(LxContainer c) {
    super(c);
  }

  public LxPolyline(double[] points) {
    super(points);
  }

  public LxPolyline(LxContainer c, double[] points) {
    super(points);
    if (c != null) c.add(this);
  }
}
