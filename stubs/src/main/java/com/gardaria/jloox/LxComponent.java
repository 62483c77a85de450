/*
 * Stand-in of the diagram core (not the real core): a small working replacement written from the
 * callers of this repository, so that the layouts build and run.
 */
package com.gardaria.jloox;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A component of a graph: bounds in graph coordinates, a name, the container it was added to,
 * its text labels and its handles (handle 0 is the centre).
 */
public abstract class LxComponent {

  /** Registered actions: each entry is {name, action class, component class}. */
  private static final Vector _actionClasses = new Vector();

  /** The live bounds, returned by getBounds(). */
  protected final Rectangle2D.Double _bounds = new Rectangle2D.Double();
  private String _name;
  LxContainer _container;
  private final Vector _labels = new Vector();
  private boolean _selected;
  private boolean _zoomable = true;
  private final LxHandle _centerHandle = new LxHandle(this, 0);
  private transient Hashtable _actions;

  public LxComponent() {
  }

  /** Brings derived geometry up to date before it is read; links refresh their ends here. */
  protected void validate() {
  }

  public String getName() {
    return _name;
  }

  public void setName(String name) {
    _name = name;
  }

  public LxContainer getContainer() {
    return _container;
  }

  /** The graph this component was added to, or null. */
  public LxAbstractGraph getGraph() {
    return (_container instanceof LxAbstractGraph) ? (LxAbstractGraph) _container : null;
  }

  /** The live bounds: changing the returned rectangle changes nothing else, so use setBounds. */
  public Rectangle2D getBounds() {
    validate();
    return _bounds;
  }

  /** A copy of the bounds. */
  public Rectangle2D getBounds2D() {
    return getBounds2D(new Rectangle2D.Double());
  }

  /** Fills r with the bounds and returns it. */
  public Rectangle2D getBounds2D(Rectangle2D r) {
    r.setRect(getBounds());
    return r;
  }

  /** Half of the drawn line's thickness grows the stroked bounds. */
  protected double getStrokeWidth() {
    return 0;
  }

  public Rectangle2D getStrokedBounds2D() {
    return getStrokedBounds2D(new Rectangle2D.Double());
  }

  /** The bounds grown by half the line thickness, joined with the bounds of the labels. */
  public Rectangle2D getStrokedBounds2D(Rectangle2D r) {
    Rectangle2D b = getBounds();
    double t = getStrokeWidth() / 2;
    r.setRect(b.getX() - t, b.getY() - t, b.getWidth() + 2 * t, b.getHeight() + 2 * t);
    for (int i = 0; i < _labels.size(); i++) {
      r.add(((LxLabel) _labels.get(i)).getRotatedBounds2D(this));
    }
    return r;
  }

  public double getX() {
    return getBounds().getX();
  }

  public double getY() {
    return getBounds().getY();
  }

  public double getWidth() {
    return getBounds().getWidth();
  }

  public double getHeight() {
    return getBounds().getHeight();
  }

  public void setX(double x) {
    Rectangle2D b = getBounds();
    setBounds(x, b.getY(), b.getWidth(), b.getHeight());
  }

  public void setY(double y) {
    Rectangle2D b = getBounds();
    setBounds(b.getX(), y, b.getWidth(), b.getHeight());
  }

  public void setWidth(double w) {
    Rectangle2D b = getBounds();
    setBounds(b.getX(), b.getY(), w, b.getHeight());
  }

  public void setHeight(double h) {
    Rectangle2D b = getBounds();
    setBounds(b.getX(), b.getY(), b.getWidth(), h);
  }

  /** Every change of geometry goes through here. */
  public void setBounds(double x, double y, double w, double h) {
    _bounds.setRect(x, y, w, h);
    fireVisualChanged();
  }

  public void setBounds(Rectangle2D r) {
    setBounds(r.getX(), r.getY(), r.getWidth(), r.getHeight());
  }

  /** Moves the top-left corner to x, y. */
  public void setLocation(double x, double y) {
    Rectangle2D b = getBounds();
    setBounds(x, y, b.getWidth(), b.getHeight());
  }

  public Point2D getCenter() {
    return new Point2D.Double(getCenterX(), getCenterY());
  }

  public double getCenterX() {
    return getBounds().getCenterX();
  }

  public double getCenterY() {
    return getBounds().getCenterY();
  }

  public void setCenterX(double x) {
    setX(x - getWidth() / 2);
  }

  public void setCenterY(double y) {
    setY(y - getHeight() / 2);
  }

  /** Handle 0 is the centre; other components number their own handles from 1. */
  public LxHandle getHandle(int i) {
    return i == 0 ? _centerHandle : null;
  }

  public int getHandleCount() {
    return 1;
  }

  /** Location of the handle of that index, in graph coordinates. */
  Point2D getHandleLocation(int index) {
    return getCenter();
  }

  public void addLabel(LxLabel label) {
    if (label._owner != null) label._owner.removeLabel(label);
    label._owner = this;
    _labels.add(label);
  }

  public void removeLabel(LxLabel label) {
    if (_labels.remove(label)) label._owner = null;
  }

  /** The LxLabels attached to this component. */
  public Enumeration getLabels() {
    return _labels.elements();
  }

  public boolean isSelected() {
    return _selected;
  }

  public void setSelected(boolean selected) {
    _selected = selected;
  }

  public boolean isZoomable() {
    return _zoomable;
  }

  public void setZoomable(boolean zoomable) {
    _zoomable = zoomable;
  }

  /** Repaints the views of this component's graph. */
  public void fireVisualChanged() {
    LxAbstractGraph g = getGraph();
    if (g != null) g.fireVisualChanged();
  }

  /** Draws the component (its outline) in graph coordinates. */
  protected void paint(Graphics2D g) {
    g.setColor(Color.black);
    g.draw(getBounds2D());
  }

  /** Draws the text of the labels. */
  protected void paintLabels(Graphics2D g) {
    for (int i = 0; i < _labels.size(); i++) {
      ((LxLabel) _labels.get(i)).paint(g, this);
    }
  }

  /**
   * Called by the view after the component is painted, with the graphics translated to the
   * component's centre.
   */
  protected void postpaint(Graphics2D g) {
  }

  /** Writes the name and the bounds. */
  public void saveAsJLX(OutputStream s) throws IOException {
    Rectangle2D b = getBounds();
    LxSaveUtils.writeString(s, _name);
    LxSaveUtils.writeDouble(s, b.getX());
    LxSaveUtils.writeDouble(s, b.getY());
    LxSaveUtils.writeDouble(s, b.getWidth());
    LxSaveUtils.writeDouble(s, b.getHeight());
    LxSaveUtils.writeEndOfPart(s);
  }

  /** Reads what saveAsJLX wrote. */
  public void readFromJLX(InputStream s, String version) throws IOException {
    _name = LxSaveUtils.readString(s);
    double x = LxSaveUtils.readDouble(s);
    double y = LxSaveUtils.readDouble(s);
    double w = LxSaveUtils.readDouble(s);
    double h = LxSaveUtils.readDouble(s);
    LxSaveUtils.readEndOfPart(s);
    setBounds(x, y, w, h);
  }

  /**
   * Registers the action class built for components of componentClass under that name. The
   * action class needs a constructor taking the component.
   */
  public static void registerActionClass(String name, Class actionClass, Class componentClass) {
    synchronized (_actionClasses) {
      _actionClasses.add(new Object[] { name, actionClass, componentClass });
    }
  }

  /** The action registered under that name for this component's class, or null. */
  public LxAbstractAction getAction(String name) {
    if (_actions == null) _actions = new Hashtable();
    LxAbstractAction action = (LxAbstractAction) _actions.get(name);
    if (action != null) return action;
    Class actionClass = null;
    synchronized (_actionClasses) {
      for (int i = _actionClasses.size() - 1; i >= 0 && actionClass == null; i--) {
        Object[] e = (Object[]) _actionClasses.get(i);
        if (e[0].equals(name) && ((Class) e[2]).isInstance(this)) actionClass = (Class) e[1];
      }
    }
    if (actionClass == null) return null;
    Constructor[] cs = actionClass.getDeclaredConstructors();
    for (int i = 0; i < cs.length; i++) {
      Class[] p = cs[i].getParameterTypes();
      if (p.length == 1 && p[0].isInstance(this)) {
        try {
          cs[i].setAccessible(true);
          action = (LxAbstractAction) cs[i].newInstance(new Object[] { this });
        } catch (Exception e) {
          throw new IllegalStateException("cannot build action " + name + ": " + e);
        }
        _actions.put(name, action);
        return action;
      }
    }
    return null;
  }

  /** Performs the action of that name; false when none is registered for this component. */
  public boolean performAction(String name) {
    LxAbstractAction action = getAction(name);
    if (action == null) return false;
    action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, name));
    return true;
  }
}
