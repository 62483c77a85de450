/*
 * Stand-in of the diagram core (not the real core): a small working replacement written from the
 * callers of this repository, so that the layouts build and run.
 */
package com.gardaria.jloox;

import java.util.EventObject;

/**
 * Tells a layout listener that a component was added to, removed from or restacked in a layout.
 */
public class LxLayoutEvent extends EventObject {
  private final int _id;
  private final LxComponent _component;

  public LxLayoutEvent(Object source, int id, LxComponent component) {
    super(source);
    _id = id;
    _component = component;
  }

  public int getID() {
    return _id;
  }

  public LxComponent getComponent() {
    return _component;
  }
}
