/*
 * Stand-in of the diagram core (not the real core): a small working replacement written from the
 * callers of this repository, so that the layouts build and run.
 */
package com.gardaria.jloox;

import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * A line through points (absolute x, y pairs). Its bounds are the points' bounding box; setBounds
 * moves and scales the points. Handle 0 is the centre and handle k stands on point k-1.
 */
public abstract class LxAbstractPolyline extends LxVectorial implements LxPathElement {
  /** The stored points, absolute x, y pairs. */
  double[] _points = new double[0];
  private boolean _closed;
  private final Vector _pointHandles = new Vector();

  public LxAbstractPolyline() {
  }

  public LxAbstractPolyline(LxContainer c) {
    if (c != null) c.add(this);
  }

  public LxAbstractPolyline(double[] points) {
    setPoints(points);
  }

  /** The points drawn (links put their ends on their handles); validate() first. */
  double[] drawnPoints() {
    return _points;
  }

  void updateBounds() {
    double[] p = drawnPoints();
    if (p.length < 2) return;
    double minX = p[0], maxX = p[0], minY = p[1], maxY = p[1];
    for (int i = 2; i + 1 < p.length; i += 2) {
      minX = Math.min(minX, p[i]);
      maxX = Math.max(maxX, p[i]);
      minY = Math.min(minY, p[i + 1]);
      maxY = Math.max(maxY, p[i + 1]);
    }
    _bounds.setRect(minX, minY, maxX - minX, maxY - minY);
  }

  /** Called after the stored points change. */
  void pointsChanged() {
    syncHandles();
    updateBounds();
    fireVisualChanged();
  }

  protected void validate() {
    updateBounds();
  }

  /** Moves and scales the points from the current bounds to the new ones. */
  public void setBounds(double x, double y, double w, double h) {
    if (_points.length < 2) {
      if (drawnPoints().length < 2) super.setBounds(x, y, w, h);
      return;
    }
    Rectangle2D b = getBounds();
    double ox = b.getX(), oy = b.getY(), ow = b.getWidth(), oh = b.getHeight();
    for (int i = 0; i + 1 < _points.length; i += 2) {
      _points[i] = x + (ow == 0 ? _points[i] - ox : (_points[i] - ox) * w / ow);
      _points[i + 1] = y + (oh == 0 ? _points[i + 1] - oy : (_points[i + 1] - oy) * h / oh);
    }
    pointsChanged();
  }

  /** The points drawn. */
  public Point2D[] getPoints() {
    validate();
    double[] p = drawnPoints();
    Point2D[] r = new Point2D[p.length / 2];
    for (int i = 0; i < r.length; i++) r[i] = new Point2D.Double(p[2 * i], p[2 * i + 1]);
    return r;
  }

  /** Absolute x, y pairs. */
  public void setPoints(double[] points) {
    dropHandlesFrom(points.length / 2);
    _points = (double[]) points.clone();
    pointsChanged();
  }

  public void setClosed(boolean closed) {
    _closed = closed;
  }

  // --- handles

  private void syncHandles() {
    int n = _points.length / 2;
    dropHandlesFrom(n);
    while (_pointHandles.size() < n) _pointHandles.add(new LxHandle(this, _pointHandles.size() + 1));
  }

  /** Drops the handles of points from, from + 1, ...; they keep their last location. */
  private void dropHandlesFrom(int from) {
    while (_pointHandles.size() > from) drop((LxHandle) _pointHandles.remove(_pointHandles.size() - 1));
  }

  private void drop(LxHandle h) {
    h.getLocation();
    h._index = -1;
  }

  public LxHandle getHandle(int i) {
    if (i == 0) return super.getHandle(0);
    syncHandles();
    return (i > 0 && i <= _pointHandles.size()) ? (LxHandle) _pointHandles.get(i - 1) : null;
  }

  public int getHandleCount() {
    return 1 + _points.length / 2;
  }

  Point2D getHandleLocation(int index) {
    validate();
    if (index > 0 && 2 * index <= _points.length) {
      return new Point2D.Double(_points[2 * index - 2], _points[2 * index - 1]);
    }
    return getCenter();
  }

  /**
   * Drops the point handles (links still on them keep their last location); new handles are made
   * for the points. With repaint, the views are repainted.
   */
  public void removeAllHandles(boolean repaint) {
    dropHandlesFrom(0);
    if (repaint) fireVisualChanged();
  }

  // --- LxPathElement

  public int getPathPointCount() {
    return _points.length / 2;
  }

  public Point2D getPathPoint(int i) {
    validate();
    return new Point2D.Double(_points[2 * i], _points[2 * i + 1]);
  }

  public void addPath(double x, double y) {
    double[] p = new double[_points.length + 2];
    System.arraycopy(_points, 0, p, 0, _points.length);
    p[_points.length] = x;
    p[_points.length + 1] = y;
    _points = p;
    pointsChanged();
  }

  public void removeAllPathPoints() {
    setPoints(new double[0]);
  }

  public void removePath(int i) {
    syncHandles();
    drop((LxHandle) _pointHandles.remove(i));
    for (int k = i; k < _pointHandles.size(); k++) ((LxHandle) _pointHandles.get(k))._index = k + 1;
    double[] p = new double[_points.length - 2];
    System.arraycopy(_points, 0, p, 0, 2 * i);
    System.arraycopy(_points, 2 * i + 2, p, 2 * i, p.length - 2 * i);
    _points = p;
    pointsChanged();
  }

  public void setPath(double[] points) {
    setPoints(points);
  }

  public int getPathSegmentCount() {
    validate();
    int n = drawnPoints().length / 2;
    return (_closed && n > 0) ? n + 1 : n;
  }

  public int getPathSegmentType(int i) {
    validate();
    int n = drawnPoints().length / 2;
    if (i == 0) return PathIterator.SEG_MOVETO;
    return i < n ? PathIterator.SEG_LINETO : PathIterator.SEG_CLOSE;
  }

  /** The segment's end point, relative to the centre (the first point for the closing segment). */
  public float[] getPathSegmentData(int i) {
    validate();
    double[] p = drawnPoints();
    int k = (2 * i < p.length) ? i : 0;
    return new float[] { (float) (p[2 * k] - getCenterX()), (float) (p[2 * k + 1] - getCenterY()) };
  }

  public Shape getShape() {
    validate();
    double[] p = drawnPoints();
    Path2D.Double path = new Path2D.Double();
    for (int i = 0; i + 1 < p.length; i += 2) {
      if (i == 0) path.moveTo(p[i], p[i + 1]);
      else path.lineTo(p[i], p[i + 1]);
    }
    if (_closed && p.length > 0) path.closePath();
    return path;
  }

  /** Writes the component's part, then the points and the closed flag. */
  public void saveAsJLX(OutputStream s) throws IOException {
    super.saveAsJLX(s);
    LxSaveUtils.writeInt(s, _points.length);
    for (int i = 0; i < _points.length; i++) LxSaveUtils.writeDouble(s, _points[i]);
    LxSaveUtils.writeBoolean(s, _closed);
    LxSaveUtils.writeEndOfPart(s);
  }

  public void readFromJLX(InputStream s, String version) throws IOException {
    super.readFromJLX(s, version);
    double[] p = new double[LxSaveUtils.readInt(s)];
    for (int i = 0; i < p.length; i++) p[i] = LxSaveUtils.readDouble(s);
    _closed = LxSaveUtils.readBoolean(s);
    LxSaveUtils.readEndOfPart(s);
    setPoints(p);
  }
}
