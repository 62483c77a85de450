package com.gardaria.jloox.layout;

import static com.gardaria.jloox.layout.LxCircularLayoutTest.button;
import static com.gardaria.jloox.layout.LxCircularLayoutTest.find;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gardaria.jloox.LxGraph;
import com.gardaria.jloox.LxLabel;
import com.gardaria.jloox.LxLayoutManager;
import com.gardaria.jloox.LxLink;
import com.gardaria.jloox.LxRectangle;
import com.gardaria.jloox.LxSaveUtils;

import java.awt.Container;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class LxLabelOptimizerTest {

  private final LxGraph graph = new LxGraph();
  private final LxLabelOptimizer optimizer = new LxLabelOptimizer();
  /**
   * a (0, 90, 40, 20) and b (260, 90, 40, 20), joined by a link from x 40 to 260 at y 100; the
   * rectangles are among the optimizer's components, the link is not.
   */
  private final LxRectangle a = rectangle(0, 90, 40, 20);
  private final LxRectangle b = rectangle(260, 90, 40, 20);
  private final LxLink link = new LxLink(graph, a.getHandle(0), b.getHandle(0));

  {
    link.setStartOnBorder(true);
  }

  /** A rectangle of the graph, among the optimizer's components. */
  private LxRectangle rectangle(double x, double y, double w, double h) {
    LxRectangle r = new LxRectangle(graph, new Rectangle2D.Double(x, y, w, h));
    optimizer.add(r);
    return r;
  }

  /** The rectangle overlaps none of the optimizer's components and does not cross the link. */
  private void assertFree(Rectangle2D r) {
    for (int i = 0; i < optimizer.getComponentCount(); i++) {
      assertFalse(optimizer.getComponent(i).getBounds2D().intersects(r));
    }
    assertTrue(r.getMaxY() <= 100 || r.getMinY() >= 100);
  }

  /** Labels the link and puts an obstacle over the label's place, above the middle of the link. */
  private void labelUnderAnObstacle() {
    link.setLabel("label");
    LxRectangle over = rectangle(120, 70, 60, 27);
    assertTrue(over.getBounds2D().intersects(link.getLabelBounds()));
    optimizer.addAnnotatedLink(link);
  }

  @Test
  public void selfAnnotatedLinkLabelIsMovedOffAnObstacle() {
    labelUnderAnObstacle();
    for (short orientation = 0; orientation < 2; orientation++) {
      link.setLabelOrientation(orientation);
      link.setLabelVAlign((short) 0);
      assertEquals(0, optimizer.run());
      assertFree(link.getLabelBounds());
      // Under the middle, its top against the link
      assertEquals(150, link.getLabelBounds().getCenterX(), 1e-9);
      assertEquals(100, link.getLabelBounds().getY(), 1e-9);
      assertTrue(link.isLabelVisible());
    }
  }

  @Test
  public void aPlacedLinkLabelIsTheObstacleNotTheWholeLink() {
    // A short link at y 250 inside the box of a long diagonal one, its label far from the diagonal
    LxLink diagonal = new LxLink(graph, rectangle(400, 0, 20, 20).getHandle(0), rectangle(680, 280, 20, 20).getHandle(0));
    LxLink inside = new LxLink(graph, rectangle(420, 240, 20, 20).getHandle(0), rectangle(540, 240, 20, 20).getHandle(0));
    diagonal.setLabel("diagonal");
    inside.setLabel("inside");
    optimizer.addAnnotatedLink(inside);
    optimizer.run();
    Rectangle2D alone = inside.getLabelBounds();
    optimizer.clearLabels();
    optimizer.addAnnotatedLink(diagonal);
    optimizer.addAnnotatedLink(inside);
    assertEquals(0, optimizer.run());
    assertEquals(alone, inside.getLabelBounds());
    assertFalse(alone.intersects(diagonal.getLabelBounds()));
  }

  @Test
  public void separatedLabelIsPlacedAlongItsLinkOffAnObstacle() {
    LxRectangle label = new LxRectangle(graph, new Rectangle2D.Double(0, 0, 40, 10));
    // A node 10 above the middle of the link
    rectangle(130, 60, 40, 30);
    optimizer.addSeparatedLabel(link, label);
    assertEquals(0, optimizer.run());
    Rectangle2D r = label.getBounds2D();
    assertFree(r);
    // Just above the link, between its ends
    assertEquals(99, r.getMaxY(), 1e-9);
    assertTrue(r.getCenterX() > 40 && r.getCenterX() < 260);
  }

  @Test
  public void componentLabelsAreEachPutWhereTheyOverlapNothing() {
    LxRectangle node = rectangle(100, 100, 60, 30);
    // 5 above and 5 left of the node
    rectangle(100, 60, 60, 35);
    rectangle(40, 100, 55, 30);
    LxLabel first = new LxLabel("first");
    LxLabel second = new LxLabel("second");
    node.addLabel(first);
    node.addLabel(second);
    optimizer.addAnnotatedComponent(node);
    // A link from (210, 310) to (410, 510) with a node over the place up-left of its middle
    LxLink diagonal = new LxLink(graph, rectangle(200, 300, 20, 20).getHandle(0), rectangle(400, 500, 20, 20).getHandle(0));
    rectangle(270, 380, 39, 30);
    LxLabel third = new LxLabel("third");
    diagonal.addLabel(third);
    optimizer.addAnnotatedComponent(diagonal);
    assertEquals(0, optimizer.run());
    Rectangle2D r1 = first.getRotatedBounds2D(node);
    Rectangle2D r2 = second.getRotatedBounds2D(node);
    assertFree(r1);
    assertFree(r2);
    assertFalse(r1.intersects(r2));
    // The first under the node, the second on its right
    assertEquals(130, r1.getY(), 1e-9);
    assertEquals(160, r2.getX(), 1e-9);
    // The third up-right of the link's middle, clear of its line
    Rectangle2D r3 = third.getRotatedBounds2D(diagonal);
    assertFree(r3);
    assertEquals(310, r3.getMinX(), 1e-9);
    assertEquals(410, r3.getMaxY(), 1e-9);
  }

  @Test
  public void settingsDialogApplyChangesTheSettingsAndRuns() throws Exception {
    labelUnderAnObstacle();
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        optimizer.performAction(LxLayoutManager.SETTINGS_DIALOG_ACTION);
        Container dialog = optimizer.getSettingsDialog();
        try {
          List fields = find(dialog, JTextField.class, null);
          for (int i = 0; i < fields.size(); i++) {
            JTextField f = (JTextField) fields.get(i);
            f.setText(f instanceof LxLayoutManager.SettingsDialog.JDoubleField ? "20.5" : "3");
          }
          button(dialog, "Apply").doClick();
        } finally {
          optimizer.getSettingsDialog().dispose();
        }
      }
    });
    assertEquals(3, optimizer.getCandidates());
    assertEquals(20.5, optimizer.getMinimumSegmentLength(), 0);
    // The run moved the label under the link.
    assertEquals(100, link.getLabelBounds().getY(), 1e-9);
  }

  @Test
  public void saveAndReadBack() throws Exception {
    optimizer.setCandidates(5);
    optimizer.setMinimumSegmentLength(300);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    optimizer.saveAsJLX(out);

    LxLabelOptimizer read = new LxLabelOptimizer();
    read.readFromJLX(new ByteArrayInputStream(out.toByteArray()), "3.4.0");
    graph.add(read);
    LxSaveUtils.runPostProcessing();
    assertEquals(5, read.getCandidates());
    assertEquals(300, read.getMinimumSegmentLength(), 0);
    assertArrayEquals(optimizer.getComponents(), read.getComponents());
    // The link, 220 long, is shorter than the minimum read: its label is left alone.
    link.setLabel("label");
    link.setLabelPosition((short) 0);
    read.addAnnotatedLink(link);
    assertEquals(0, read.run());
    assertEquals(0, link.getLabelPosition());
  }
}
