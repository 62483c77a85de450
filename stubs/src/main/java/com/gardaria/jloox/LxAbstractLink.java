/*
 * Stand-in of the diagram core (not the real core): a small working replacement written from the
 * callers of this repository, so that the layouts build and run.
 */
package com.gardaria.jloox;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * A polyline between two handles. Its first and last points always follow its handles: the
 * handle's location, or with start-on-border the point where the link leaves the bounds of the
 * handle's component (for a centre handle). With fewer than two path points it is drawn straight
 * from handle to handle. It may carry a text label placed on one of its segments.
 */
public abstract class LxAbstractLink extends LxAbstractPolyline {
  private LxHandle _handle1;
  private LxHandle _handle2;
  private boolean _startOnBorder;
  /** The two ends drawn when the link has fewer than two path points. */
  private final double[] _ends = new double[4];
  private boolean _validating;

  private String _label;
  private boolean _labelVisible = true;
  private short _labelOrientation = 0;
  private int _labelSegment = 1;
  private short _labelPosition = 1;
  private short _labelHAlign = 1;
  private short _labelVAlign = 0;

  public LxAbstractLink() {
  }

  public LxAbstractLink(LxContainer c) {
    super(c);
  }

  public LxAbstractLink(LxHandle h1, LxHandle h2) {
    setHandles(h1, h2);
  }

  public LxAbstractLink(LxContainer c, LxHandle h1, LxHandle h2) {
    setHandles(h1, h2);
    if (c != null) c.add(this);
  }

  public LxHandle getHandle1() {
    return _handle1;
  }

  public LxHandle getHandle2() {
    return _handle2;
  }

  public void setHandles(LxHandle h1, LxHandle h2) {
    _handle1 = h1;
    _handle2 = h2;
    validate();
  }

  public boolean isStartOnBorder() {
    return _startOnBorder;
  }

  public void setStartOnBorder(boolean startOnBorder) {
    _startOnBorder = startOnBorder;
  }

  double[] drawnPoints() {
    return (_points.length >= 4 || _handle1 == null || _handle2 == null) ? _points : _ends;
  }

  /** Puts the ends on the handles, then refreshes the bounds. */
  protected void validate() {
    if (_validating) return;
    _validating = true;
    try {
      if (_handle1 != null && _handle2 != null) {
        Point2D p1 = _handle1.getLocation();
        Point2D p2 = _handle2.getLocation();
        int n = _points.length / 2;
        if (n >= 2) {
          Point2D q1 = n > 2 ? new Point2D.Double(_points[2], _points[3]) : p2;
          Point2D q2 = n > 2 ? new Point2D.Double(_points[2 * n - 4], _points[2 * n - 3]) : p1;
          Point2D e1 = border(_handle1, p1, q1);
          Point2D e2 = border(_handle2, p2, q2);
          _points[0] = e1.getX();
          _points[1] = e1.getY();
          _points[2 * n - 2] = e2.getX();
          _points[2 * n - 1] = e2.getY();
        } else {
          Point2D e1 = border(_handle1, p1, p2);
          Point2D e2 = border(_handle2, p2, p1);
          _ends[0] = e1.getX();
          _ends[1] = e1.getY();
          _ends[2] = e2.getX();
          _ends[3] = e2.getY();
        }
      }
      updateBounds();
    } finally {
      _validating = false;
    }
  }

  /**
   * The end at handle h (at p) toward q: p itself, or with start-on-border and a centre handle,
   * where the segment p-q leaves the bounds of h's component.
   */
  private Point2D border(LxHandle h, Point2D p, Point2D q) {
    if (!_startOnBorder || h.getIndex() != 0) return p;
    Rectangle2D r = h.getComponent().getBounds();
    if (r.contains(q)) return p;
    double dx = q.getX() - p.getX(), dy = q.getY() - p.getY();
    double t = 1;
    if (dx > 0) t = Math.min(t, (r.getMaxX() - p.getX()) / dx);
    if (dx < 0) t = Math.min(t, (r.getMinX() - p.getX()) / dx);
    if (dy > 0) t = Math.min(t, (r.getMaxY() - p.getY()) / dy);
    if (dy < 0) t = Math.min(t, (r.getMinY() - p.getY()) / dy);
    t = Math.max(t, 0);
    return new Point2D.Double(p.getX() + t * dx, p.getY() + t * dy);
  }

  /** The points drawn, ends included. */
  public Point2D[] getPathPoints() {
    return getPoints();
  }

  // --- label

  public String getLabel() {
    return _label;
  }

  public void setLabel(String label) {
    _label = label;
  }

  public boolean isLabelVisible() {
    return _labelVisible;
  }

  public void setLabelVisible(boolean visible) {
    _labelVisible = visible;
  }

  /** 0: horizontal, 1: along its segment. */
  public short getLabelOrientation() {
    return _labelOrientation;
  }

  public void setLabelOrientation(short orientation) {
    _labelOrientation = orientation;
  }

  public void setLabelSegment(int segment) {
    _labelSegment = segment;
  }

  /** 0: start, 1: middle, 2: end of its segment. */
  public short getLabelPosition() {
    return _labelPosition;
  }

  public void setLabelPosition(short position) {
    _labelPosition = position;
  }

  public void setLabelHAlign(short hAlign) {
    _labelHAlign = hAlign;
  }

  public void setLabelVAlign(short vAlign) {
    _labelVAlign = vAlign;
  }

  /** Redraws the label after its settings changed. */
  public void updateLabel() {
    fireVisualChanged();
  }

  /** {anchor x, anchor y, angle} of the label on path segment s at position (0, 1, 2). */
  double[] segmentPlace(int s, int position, boolean along) {
    validate();
    double[] p = drawnPoints();
    int n = p.length / 2;
    if (n < 2) return new double[] { getCenterX(), getCenterY(), 0 };
    int k = Math.max(1, Math.min(s, n - 1));
    double x1 = p[2 * k - 2], y1 = p[2 * k - 1], x2 = p[2 * k], y2 = p[2 * k + 1];
    double f = position <= 0 ? 0 : position == 1 ? 0.5 : 1;
    return new double[] { x1 + f * (x2 - x1), y1 + f * (y2 - y1), along ? Math.atan2(y2 - y1, x2 - x1) : 0 };
  }

  /** The label's rectangle at its place on its segment, sized from its text. */
  public Rectangle2D getLabelBounds() {
    double[] a = segmentPlace(_labelSegment, _labelPosition, _labelOrientation == 1);
    return LxLabel.place(_label, a[0], a[1], _labelHAlign, _labelVAlign, a[2]);
  }

  /** The stroked bounds, joined with the label's while it is visible. */
  public Rectangle2D getStrokedBounds2D(Rectangle2D r) {
    super.getStrokedBounds2D(r);
    if (_labelVisible && _label != null) r.add(getLabelBounds());
    return r;
  }

  /** The path's segments, and the label while it is visible. */
  public boolean intersects(Rectangle2D r) {
    if (_labelVisible && _label != null && getLabelBounds().intersects(r)) return true;
    return super.intersects(r);
  }

  protected void paint(Graphics2D g) {
    super.paint(g);
    if (_labelVisible && _label != null) {
      double[] a = segmentPlace(_labelSegment, _labelPosition, _labelOrientation == 1);
      LxLabel.drawText(g, _label, a[0], a[1], _labelHAlign, _labelVAlign, a[2]);
    }
  }
}
