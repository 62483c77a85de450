/*
 * Stand-in of the diagram core (not the real core): a small working replacement written from the
 * callers of this repository, so that the layouts build and run.
 */
package com.gardaria.jloox;

import java.util.Vector;

/**
 * Holds components, in stacking order (the last on top).
 */
public class LxContainer {
  private final Vector _components = new Vector();

  public LxContainer() {
  }

  /** Adds the component, taking it out of the container it was in. */
  public void add(LxComponent c) {
    if (c._container != null) c._container.remove(c);
    _components.add(c);
    c._container = this;
  }

  public void remove(LxComponent c) {
    if (_components.remove(c)) c._container = null;
  }

  public int getComponentCount() {
    return _components.size();
  }

  public LxComponent getComponent(int i) {
    return (LxComponent) _components.get(i);
  }

  public int getComponentIndex(LxComponent c) {
    return _components.indexOf(c);
  }

  public LxComponent[] getComponents() {
    return (LxComponent[]) _components.toArray(new LxComponent[_components.size()]);
  }
}
