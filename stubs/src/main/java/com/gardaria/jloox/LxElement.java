/*
 * Stand-in of the diagram core (not the real core): a small working replacement written from the
 * callers of this repository, so that the layouts build and run.
 */
package com.gardaria.jloox;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;

/**
 * A component drawn with a line: its thickness, stroke and colour.
 */
public abstract class LxElement extends LxComponent {
  private float _lineThickness = 1f;
  private Color _lineColor = Color.black;

  public LxElement() {
  }

  public float getLineThickness() {
    return _lineThickness;
  }

  public void setLineThickness(float thickness) {
    _lineThickness = thickness;
  }

  public Stroke getLineStroke() {
    return new BasicStroke(_lineThickness);
  }

  public Color getLineColor() {
    return _lineColor;
  }

  protected double getStrokeWidth() {
    return _lineThickness;
  }
}
