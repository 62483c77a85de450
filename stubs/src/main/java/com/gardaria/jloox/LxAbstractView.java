/*
 * Stand-in of the diagram core (not the real core): a small working replacement written from the
 * callers of this repository, so that the layouts build and run.
 */
package com.gardaria.jloox;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.event.MouseInputAdapter;

/**
 * A Swing component showing one graph, registered with it. It paints each component of the graph
 * in stacking order (outline or path, label text) then calls its postpaint, at its zoom factor.
 */
public abstract class LxAbstractView extends JComponent {

  /** Told of the rectangle the user dragged, in graph coordinates. */
  public interface RectangleListener {
    void rectangleDragged(Rectangle2D r);
  }

  private LxAbstractGraph _graph;
  private double _zoom = 1.0;
  private Rectangle2D _rubberBand;

  public LxAbstractView(LxAbstractGraph graph) {
    setGraph(graph);
    setOpaque(true);
    setBackground(Color.white);
    setPreferredSize(new Dimension(600, 400));
  }

  public LxAbstractGraph getGraph() {
    return _graph;
  }

  /** Shows that graph; the view registers with it and leaves the graph it showed. */
  public void setGraph(LxAbstractGraph graph) {
    if (_graph != null) _graph.removeView(this);
    _graph = graph;
    if (_graph != null) _graph.addView(this);
    repaint();
  }

  public double getZoomFactor() {
    return _zoom;
  }

  public void setZoomFactor(double zoom) {
    _zoom = zoom;
    repaint();
  }

  /** A point of the view in graph coordinates. */
  public Point2D toGraph(double x, double y) {
    return new Point2D.Double(x / _zoom, y / _zoom);
  }

  /** Waits for one mouse drag in the view and tells the listener of its rectangle. */
  public void dragRectangle(final RectangleListener listener) {
    MouseInputAdapter m = new MouseInputAdapter() {
      private Point2D _start;

      private Rectangle2D rect(MouseEvent e) {
        Point2D p = toGraph(e.getX(), e.getY());
        Rectangle2D.Double r = new Rectangle2D.Double(_start.getX(), _start.getY(), 0, 0);
        r.add(p);
        return r;
      }

      public void mousePressed(MouseEvent e) {
        _start = toGraph(e.getX(), e.getY());
      }

      public void mouseDragged(MouseEvent e) {
        if (_start == null) return;
        _rubberBand = rect(e);
        repaint();
      }

      public void mouseReleased(MouseEvent e) {
        if (_start == null) return;
        removeMouseListener(this);
        removeMouseMotionListener(this);
        _rubberBand = null;
        listener.rectangleDragged(rect(e));
      }
    };
    addMouseListener(m);
    addMouseMotionListener(m);
  }

  protected void paintComponent(Graphics g0) {
    Graphics2D g = (Graphics2D) g0.create();
    g.setColor(getBackground());
    g.fillRect(0, 0, getWidth(), getHeight());
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.scale(_zoom, _zoom);
    LxComponent[] cs = _graph == null ? new LxComponent[0] : _graph.getComponents();
    for (int i = 0; i < cs.length; i++) {
      Graphics2D gc = (Graphics2D) g.create();
      cs[i].paint(gc);
      cs[i].paintLabels(gc);
      gc.translate(cs[i].getCenterX(), cs[i].getCenterY());
      cs[i].postpaint(gc);
      gc.dispose();
    }
    if (_rubberBand != null) {
      g.setColor(Color.gray);
      g.setStroke(new BasicStroke(0));
      g.draw(_rubberBand);
    }
    g.dispose();
  }
}
