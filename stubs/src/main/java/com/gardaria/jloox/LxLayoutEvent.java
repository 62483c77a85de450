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
  private final LxComponent _component;

  public LxLayoutEvent(Object source, int id, LxComponent component) {
    super(source);
    _component = component;
  }

  public LxComponent getComponent() {
    return _component;
  }
}
