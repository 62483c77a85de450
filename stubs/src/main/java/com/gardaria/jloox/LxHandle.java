/*
 * Stand-in of the diagram core (not the real core): a small working replacement written from the
 * callers of this repository, so that the layouts build and run.
 */
package com.gardaria.jloox;

import java.awt.geom.Point2D;

/**
 * A point of a component that links attach to. Its location is asked of the component each
 * time; a handle dropped from its component keeps its last location.
 */
public class LxHandle {
  private final LxComponent _component;
  int _index;
  private final Point2D.Double _last = new Point2D.Double();

  LxHandle(LxComponent component, int index) {
    _component = component;
    _index = index;
  }

  public LxComponent getComponent() {
    return _component;
  }

  /** The handle's number on its component (0: centre), -1 once dropped. */
  public int getIndex() {
    return _index;
  }

  public Point2D getLocation() {
    if (_index >= 0) _last.setLocation(_component.getHandleLocation(_index));
    return new Point2D.Double(_last.x, _last.y);
  }

  public double getX() {
    return getLocation().getX();
  }

  public double getY() {
    return getLocation().getY();
  }
}
