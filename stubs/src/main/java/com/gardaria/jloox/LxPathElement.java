/*
 * Stand-in of the diagram core (not the real core): a small working replacement written from the
 * callers of this repository, so that the layouts build and run.
 */
package com.gardaria.jloox;

import java.awt.geom.Point2D;

/**
 * A component drawn through a list of points. Path segments are PathIterator codes: one MOVETO,
 * then LINETOs; their data is relative to the component's centre.
 */
public interface LxPathElement {
  int getPathPointCount();

  Point2D getPathPoint(int i);

  void addPath(double x, double y);

  void removeAllPathPoints();

  void removePath(int i);

  /** Absolute x, y pairs. */
  void setPath(double[] points);

  int getPathSegmentCount();

  int getPathSegmentType(int i);

  float[] getPathSegmentData(int i);
}
