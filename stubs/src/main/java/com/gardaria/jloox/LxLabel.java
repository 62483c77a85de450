/*
 * Stand-in of the diagram core (not the real core): a small working replacement written from the
 * callers of this repository, so that the layouts build and run.
 */
package com.gardaria.jloox;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * A text label attached to a component. Its place is (fx, fy) in fractions of the owner's width
 * and height from the owner's centre, or, on a link with a segment other than -1, the middle of
 * that path segment. The alignments say which side of the label is at its place: horizontal 0, 1,
 * 2 = left, centre, right; vertical 0, 1, 2 = bottom, centre, top. Orientation 0 is horizontal;
 * 1 turns the text a quarter turn (along its segment on a link).
 */
public class LxLabel {
  static final Font FONT = new Font("Dialog", Font.PLAIN, 12);
  private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

  private String _text;
  private double _fx;
  private double _fy;
  private short _hAlign = 1;
  private short _vAlign = 0;
  private short _orientation = 0;
  private int _segment = -1;
  LxComponent _owner;

  public LxLabel(String text) {
    _text = text;
  }

  public LxLabel(String text, double fx, double fy) {
    _text = text;
    _fx = fx;
    _fy = fy;
  }

  public LxComponent getOwner() {
    return _owner;
  }

  public String getText() {
    return _text;
  }

  public void setText(String text) {
    _text = text;
  }

  /** The place, in fractions of the owner's width and height from its centre. */
  public void setLocation(double fx, double fy) {
    _fx = fx;
    _fy = fy;
  }

  public void setHorizontalAlignment(short hAlign) {
    _hAlign = hAlign;
  }

  public void setVerticalAlignment(short vAlign) {
    _vAlign = vAlign;
  }

  public short getOrientation() {
    return _orientation;
  }

  public void setOrientation(short orientation) {
    _orientation = orientation;
  }

  /** The owner link's path segment the label stands on, -1 when free. */
  public int getSegment() {
    return _segment;
  }

  public void setSegment(int segment) {
    _segment = segment;
  }

  /** {anchor x, anchor y, angle} on that owner. */
  private double[] anchor(LxComponent owner) {
    if (_segment != -1 && owner instanceof LxAbstractLink) {
      return ((LxAbstractLink) owner).segmentPlace(_segment, 1, _orientation == 1);
    }
    Rectangle2D b = owner.getBounds();
    return new double[] { b.getCenterX() + _fx * b.getWidth(), b.getCenterY() + _fy * b.getHeight(),
        _orientation == 0 ? 0 : -Math.PI / 2 };
  }

  /** The label's rectangle in graph coordinates (the bounding box once turned). */
  public Rectangle2D getRotatedBounds2D(LxComponent owner) {
    double[] a = anchor(owner);
    return place(_text, a[0], a[1], _hAlign, _vAlign, a[2]);
  }

  void paint(Graphics2D g, LxComponent owner) {
    double[] a = anchor(owner);
    drawText(g, _text, a[0], a[1], _hAlign, _vAlign, a[2]);
  }

  /** The unturned text rectangle with its aligned side at 0, 0. */
  private static Rectangle2D.Double local(String text, short hAlign, short vAlign) {
    Rectangle2D s = FONT.getStringBounds(text == null ? "" : text, FRC);
    double w = s.getWidth(), h = s.getHeight();
    double x = hAlign == 0 ? 0 : hAlign == 1 ? -w / 2 : -w;
    double y = vAlign == 0 ? -h : vAlign == 1 ? -h / 2 : 0;
    return new Rectangle2D.Double(x, y, w, h);
  }

  /** The bounds of a text aligned at (x, y) and turned by angle around that point. */
  static Rectangle2D place(String text, double x, double y, short hAlign, short vAlign, double angle) {
    Rectangle2D.Double r = local(text, hAlign, vAlign);
    if (angle == 0) {
      r.x += x;
      r.y += y;
      return r;
    }
    AffineTransform t = AffineTransform.getTranslateInstance(x, y);
    t.rotate(angle);
    return t.createTransformedShape(r).getBounds2D();
  }

  static void drawText(Graphics2D g, String text, double x, double y, short hAlign, short vAlign, double angle) {
    if (text == null) return;
    Rectangle2D.Double r = local(text, hAlign, vAlign);
    LineMetrics lm = FONT.getLineMetrics(text, FRC);
    Graphics2D g2 = (Graphics2D) g.create();
    g2.translate(x, y);
    g2.rotate(angle);
    g2.setFont(FONT);
    g2.setColor(Color.black);
    g2.drawString(text, (float) r.x, (float) (r.y + lm.getAscent()));
    g2.dispose();
  }
}
