/*
 * Stand-in of the diagram core (not the real core): a small working replacement written from the
 * callers of this repository, so that the layouts build and run.
 */
package com.gardaria.jloox;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;

/**
 * A component drawn from a path, in graph coordinates.
 */
public abstract class LxVectorial extends LxElement {

  public LxVectorial() {
  }

  /** The path drawn, in graph coordinates. */
  public abstract Shape getShape();

  /**
   * Whether one of the path's segments passes through the inside of the rectangle (or the
   * rectangle lies inside a closed path); a segment that only touches its border does not count.
   */
  public boolean intersects(Rectangle2D rect) {
    double e = 1e-6;
    Rectangle2D r = new Rectangle2D.Double(rect.getX() + e, rect.getY() + e, rect.getWidth() - 2 * e, rect.getHeight() - 2 * e);
    PathIterator it = getShape().getPathIterator(null, 0.5);
    double[] c = new double[6];
    double x0 = 0, y0 = 0, px = 0, py = 0;
    boolean closed = false;
    while (!it.isDone()) {
      switch (it.currentSegment(c)) {
      case PathIterator.SEG_MOVETO:
        x0 = px = c[0];
        y0 = py = c[1];
        if (r.contains(px, py)) return true;
        break;
      case PathIterator.SEG_LINETO:
        if (r.intersectsLine(px, py, c[0], c[1])) return true;
        px = c[0];
        py = c[1];
        break;
      case PathIterator.SEG_CLOSE:
        if (r.intersectsLine(px, py, x0, y0)) return true;
        closed = true;
        break;
      default:
        break;
      }
      it.next();
    }
    return closed && getShape().contains(r);
  }

  protected void paint(Graphics2D g) {
    g.setStroke(getLineStroke());
    g.setPaint(getLineColor());
    g.draw(getShape());
  }
}
