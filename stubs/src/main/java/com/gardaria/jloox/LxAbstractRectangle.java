/*
 * Stand-in of the diagram core (not the real core): a small working replacement written from the
 * callers of this repository, so that the layouts build and run.
 */
package com.gardaria.jloox;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;

/**
 * A component drawn as its bounds rectangle.
 */
public abstract class LxAbstractRectangle extends LxVectorial {

  public LxAbstractRectangle() {
  }

  /** Adds the new component to the container. */
  public LxAbstractRectangle(LxContainer c) {
    if (c != null) c.add(this);
  }

  public LxAbstractRectangle(Rectangle2D r) {
    setBounds(r);
  }

  public LxAbstractRectangle(LxContainer c, Rectangle2D r) {
    setBounds(r);
    if (c != null) c.add(this);
  }

  public Shape getShape() {
    return getBounds2D();
  }

  /**
   * Lets the user drag a rectangle in the view; on release an instance of the class is built with
   * that rectangle as bounds (its (LxContainer, Rectangle2D) constructor, or its (Rectangle2D) one)
   * and added to the view's graph.
   */
  public static void createInteractively(final Class componentClass, final LxAbstractView view) {
    if (Modifier.isAbstract(componentClass.getModifiers())) {
      throw new IllegalArgumentException("abstract class " + componentClass.getName());
    }
    view.dragRectangle(new LxAbstractView.RectangleListener() {
      public void rectangleDragged(Rectangle2D r) {
        create(componentClass, view.getGraph(), r);
        view.repaint();
      }
    });
  }

  static LxComponent create(Class componentClass, LxAbstractGraph graph, Rectangle2D r) {
    try {
      try {
        Constructor c = componentClass.getConstructor(new Class[] { LxContainer.class, Rectangle2D.class });
        return (LxComponent) c.newInstance(new Object[] { graph, r });
      } catch (NoSuchMethodException e) {
        Constructor c = componentClass.getConstructor(new Class[] { Rectangle2D.class });
        LxComponent comp = (LxComponent) c.newInstance(new Object[] { r });
        if (graph != null) graph.add(comp);
        return comp;
      }
    } catch (Exception e) {
      throw new IllegalArgumentException("cannot build " + componentClass.getName() + ": " + e);
    }
  }
}
