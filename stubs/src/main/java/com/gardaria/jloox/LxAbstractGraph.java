/*
 * Stand-in of the diagram core (not the real core): a small working replacement written from the
 * callers of this repository, so that the layouts build and run.
 */
package com.gardaria.jloox;

import java.util.Vector;

/**
 * A container shown by views, which register with it.
 */
public abstract class LxAbstractGraph extends LxContainer {
  private final Vector _views = new Vector();

  public LxAbstractGraph() {
  }

  /** The links with either handle on the component. */
  public LxAbstractLink[] getLinks(LxComponent c) {
    Vector r = new Vector();
    LxComponent[] all = getComponents();
    for (int i = 0; i < all.length; i++) {
      if (all[i] instanceof LxAbstractLink) {
        LxAbstractLink l = (LxAbstractLink) all[i];
        if ((l.getHandle1() != null && l.getHandle1().getComponent() == c)
            || (l.getHandle2() != null && l.getHandle2().getComponent() == c)) r.add(l);
      }
    }
    return (LxAbstractLink[]) r.toArray(new LxAbstractLink[r.size()]);
  }

  /** The view of that index, null past the last. */
  public LxAbstractView getView(int i) {
    return (i >= 0 && i < _views.size()) ? (LxAbstractView) _views.get(i) : null;
  }

  public int getViewCount() {
    return _views.size();
  }

  void addView(LxAbstractView v) {
    if (!_views.contains(v)) _views.add(v);
  }

  void removeView(LxAbstractView v) {
    _views.remove(v);
  }

  /** Repaints every view. */
  public void fireVisualChanged() {
    for (int i = 0; i < _views.size(); i++) ((LxAbstractView) _views.get(i)).repaint();
  }
}
