package com.gardaria.jloox.layout;

import static com.gardaria.jloox.layout.LxCircularLayoutTest.button;
import static com.gardaria.jloox.layout.LxCircularLayoutTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.gardaria.jloox.LxComponent;
import com.gardaria.jloox.LxGraph;
import com.gardaria.jloox.LxLabel;
import com.gardaria.jloox.LxLayoutManager;
import com.gardaria.jloox.LxRectangle;
import com.gardaria.jloox.LxSaveUtils;
import com.gardaria.jloox.LxView;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class LxDeclutterLayoutTest {

  private static final double E = 1e-6;

  private final LxGraph graph = new LxGraph();
  private final LxView view = new LxView(graph);

  /** A w x h rectangle of the graph centred on cx, cy (line thickness 1). */
  private LxRectangle box(double cx, double cy, double w, double h) {
    return new LxRectangle(graph, new Rectangle2D.Double(cx - w / 2, cy - h / 2, w, h));
  }

  private LxDeclutterLayout layout(LxComponent[] cs) {
    LxDeclutterLayout layout = new LxDeclutterLayout(graph, new Rectangle2D.Double(0, 0, 50, 50));
    for (int i = 0; i < cs.length; i++) layout.add(cs[i]);
    return layout;
  }

  private static void onEdt(Runnable r) throws Exception {
    SwingUtilities.invokeAndWait(r);
  }

  private BufferedImage paint() {
    BufferedImage img = new BufferedImage(600, 600, BufferedImage.TYPE_INT_RGB);
    view.setSize(600, 600);
    Graphics2D g = img.createGraphics();
    view.paint(g);
    g.dispose();
    return img;
  }

  private static boolean dark(BufferedImage img, int x, int y) {
    return (img.getRGB(x, y) & 0xff) < 128;
  }

  @Test
  public void movesOverlappingComponentsApartAtTheViewZoomOrAReferenceZoom() {
    view.setZoomFactor(2);
    // 40 wide and 10 apart; with the line they need 41 view units between centres.
    LxRectangle a = box(300, 300, 40, 40), b = box(310, 300, 40, 40);
    LxRectangle c = box(300, 600, 40, 40), d = box(310, 600, 40, 40);
    c.setZoomable(false);
    d.setZoomable(false);
    LxDeclutterLayout layout = layout(new LxComponent[] { a, b, c, d });
    assertEquals(0, layout.run());
    // Zoomable ones are 41 graph units apart at any zoom, around their weighted centre 305.
    assertEquals(284.5, a.getCenterX(), E);
    assertEquals(325.5, b.getCenterX(), E);
    assertEquals(300, a.getCenterY(), E);
    assertEquals(300, b.getCenterY(), E);
    // Non-zoomable ones keep their screen size: 41 pixels are 20.5 graph units at zoom 2.
    assertEquals(294.75, c.getCenterX(), E);
    assertEquals(20.5, d.getCenterX() - c.getCenterX(), E);

    // A reference zoom replaces the view's: spaced for zoom 1, and at zoom 10, above the zoom
    // where they meet, back where they were.
    layout.useReferenceZoomFactor(1);
    assertEquals(0, layout.run());
    assertEquals(41, d.getCenterX() - c.getCenterX(), E);
    layout.useReferenceZoomFactor(10);
    layout.run();
    assertEquals(300, c.getCenterX(), E);
    assertEquals(310, d.getCenterX(), E);
    assertEquals(300, a.getCenterX(), E);
    layout.dontUseReferenceZoomFactor();
    layout.run();
    assertEquals(20.5, d.getCenterX() - c.getCenterX(), E);
  }

  @Test
  public void returnsOneWithNoViewUnlessAReferenceZoomIsSet() {
    LxRectangle a = new LxRectangle(new Rectangle2D.Double(280, 280, 40, 40));
    LxRectangle b = new LxRectangle(new Rectangle2D.Double(290, 280, 40, 40));
    a.setZoomable(false);
    b.setZoomable(false);
    LxDeclutterLayout layout = new LxDeclutterLayout();
    layout.add(a);
    layout.add(b);
    assertEquals(1, layout.run());
    assertEquals(300, a.getCenterX(), E);
    layout.useReferenceZoomFactor(1);
    assertEquals(0, layout.run());
    assertEquals(41, b.getCenterX() - a.getCenterX(), E);
  }

  @Test
  public void separatesComponentsWithTheSameCentre() {
    LxRectangle a = box(300, 300, 40, 40), b = box(300, 300, 40, 40);
    assertEquals(0, layout(new LxComponent[] { a, b }).run());
    // Pushed apart along whichever axis the random nudge made longer, until they just touch.
    double dx = Math.abs(a.getCenterX() - b.getCenterX()), dy = Math.abs(a.getCenterY() - b.getCenterY());
    assertEquals(41, Math.max(dx, dy), E);
  }

  @Test
  public void keepsThePaddingBetweenComponents() {
    LxRectangle a = box(300, 300, 40, 40), b = box(300, 310, 40, 40);
    LxDeclutterLayout layout = layout(new LxComponent[] { a, b });
    layout.run();
    assertEquals(41, b.getCenterY() - a.getCenterY(), E);
    // Each side gets the padding: 10 more on both, so 20 between the lines.
    layout.setObjectPadding(10);
    layout.run();
    assertEquals(61, b.getCenterY() - a.getCenterY(), E);
    assertEquals(300, a.getCenterX(), E);
  }

  @Test
  public void keepsComponentsOnThePositiveSideOfTheViewOrigin() {
    // Pushed apart around x 25 or y 25, a and c would cross 0; they stop with their line on it.
    LxRectangle a = box(20, 100, 40, 40), b = box(30, 100, 40, 40);
    LxRectangle c = box(300, 20, 40, 40), d = box(300, 30, 40, 40);
    layout(new LxComponent[] { a, b, c, d }).run();
    assertEquals(0, a.getStrokedBounds2D().getX(), E);
    assertEquals(41, b.getCenterX() - a.getCenterX(), E);
    assertEquals(0, c.getStrokedBounds2D().getY(), E);
    assertEquals(41, d.getCenterY() - c.getCenterY(), E);
  }

  @Test
  public void countsTheLabelsWhenIncludingComponentLabels() {
    // a's label, right of it, lies over b; c overlaps nothing.
    LxRectangle a = box(300, 300, 40, 40), b = box(350, 300, 20, 20), c = box(300, 500, 40, 40);
    a.addLabel(new LxLabel("label", 1, 0));
    c.addLabel(new LxLabel("label", 1, 0));
    assertTrue(a.getStrokedBounds2D().intersects(b.getBounds2D()));
    assertFalse(a.getBounds2D().intersects(b.getBounds2D()));
    LxDeclutterLayout layout = layout(new LxComponent[] { a, b });
    layout.run();
    assertEquals(300, a.getCenterX(), E);
    assertEquals(350, b.getCenterX(), E);

    layout = new LxDeclutterLayout(graph, new Rectangle2D.Double(0, 0, 50, 50));
    layout.setIncludingComponentLabels(true);
    layout.add(a);
    layout.add(b);
    layout.add(c);
    layout.run();
    assertEquals(a.getStrokedBounds2D().getMaxX(), b.getStrokedBounds2D().getX(), E);
    assertEquals(300, c.getCenterX(), E);
    assertEquals(500, c.getCenterY(), E);
  }

  @Test
  public void paintsArrowsFromTheNewPositionsToTheOriginalOnes() {
    // The small one is pushed out of the big one by more than its size; the big one barely moves.
    LxRectangle big = box(300, 300, 100, 100), small = box(301, 300, 20, 20);
    LxDeclutterLayout layout = layout(new LxComponent[] { big, small });
    layout.run();
    assertTrue(small.getCenterX() > 350);
    BufferedImage without = paint();
    layout.setDrawArrows(true);
    layout.run();
    BufferedImage with = paint();
    // The line runs through the big one's empty inside; the head's tip is on 301, 300 and its
    // base, 6 to the right, is 8 high.
    assertFalse(dark(without, 325, 300) || dark(without, 325, 299));
    assertTrue(dark(with, 325, 300) || dark(with, 325, 299));
    assertFalse(dark(without, 306, 297));
    assertTrue(dark(with, 306, 297));
    // The layout's bounds now enclose the moved components, where the arrows are painted.
    assertTrue(layout.getBounds2D().contains(small.getBounds2D()));
    assertTrue(layout.getBounds2D().contains(big.getBounds2D()));
  }

  @Test
  public void putsARemovedComponentBackAndKeepsMovedOnesWhereTheyWereDropped() {
    LxRectangle a = box(300, 300, 40, 40), b = box(310, 300, 40, 40);
    LxDeclutterLayout layout = layout(new LxComponent[] { a, b });
    layout.run();
    layout.remove(b);
    assertEquals(310, b.getCenterX(), E);
    assertEquals(284.5, a.getCenterX(), E);

    // A component moved by hand since the last run gets its new place as original position;
    // the others keep theirs: a goes back to 300 once b no longer overlaps it.
    LxRectangle c = box(300, 300, 40, 40), d = box(310, 300, 40, 40);
    layout = layout(new LxComponent[] { c, d });
    layout.run();
    d.setCenterX(500);
    layout.run();
    assertEquals(300, c.getCenterX(), E);
    assertEquals(500, d.getCenterX(), E);
  }

  @Test
  public void settingsDialogApplyChangesTheSettingsAndRuns() throws Exception {
    LxRectangle a = box(300, 300, 40, 40), b = box(310, 300, 40, 40);
    final LxDeclutterLayout layout = layout(new LxComponent[] { a, b });
    onEdt(new Runnable() {
      public void run() {
        assertTrue(layout.performAction(LxLayoutManager.SETTINGS_DIALOG_ACTION));
      }
    });
    final LxLayoutManager.SettingsDialog dialog = layout.getSettingsDialog();
    try {
      onEdt(new Runnable() {
        public void run() {
          List fields = find(dialog.getMainPanel(), LxLayoutManager.SettingsDialog.JDoubleField.class, null);
          ((LxLayoutManager.SettingsDialog.JDoubleField) fields.get(0)).setText("10");
          ((LxLayoutManager.SettingsDialog.JDoubleField) fields.get(1)).setText("3");
          button(dialog.getMainPanel(), "Draw arrows").setSelected(true);
          button(dialog.getMainPanel(), "Non zoomable arrows").setSelected(false);
          button(dialog.getContentPane(), "Apply").doClick();
        }
      });
    } finally {
      dialog.dispose();
    }
    assertEquals(10, layout.getObjectPadding(), E);
    assertEquals(3f, layout.getArrowLineThickness(), 0f);
    assertTrue(layout.getDrawArrows());
    assertFalse(layout.getNonZoomableArrows());
    assertEquals(61, b.getCenterX() - a.getCenterX(), E);
  }

  @Test
  public void savesAndReadsBack() throws Exception {
    LxRectangle a = box(300, 300, 40, 40), b = box(310, 300, 40, 40);
    LxDeclutterLayout layout = layout(new LxComponent[] { a, b });
    layout.setObjectPadding(7);
    layout.useReferenceZoomFactor(2);
    layout.setDrawArrows(true);
    layout.setNonZoomableArrows(false);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    layout.saveAsJLX(out);

    LxDeclutterLayout read = new LxDeclutterLayout(graph);
    read.readFromJLX(new ByteArrayInputStream(out.toByteArray()), "3.4.0");
    LxSaveUtils.runPostProcessing();
    assertEquals(2, read.getComponentCount());
    assertSame(a, read.getComponent(0));
    assertSame(b, read.getComponent(1));
    assertEquals(7, read.getObjectPadding(), E);
    assertTrue(read.getDrawArrows());
    assertFalse(read.getNonZoomableArrows());
    // Padding 7 at the reference zoom 2: 55 view units, 27.5 graph units between centres.
    assertEquals(0, read.run());
    assertEquals(27.5, b.getCenterX() - a.getCenterX(), E);
  }
}
