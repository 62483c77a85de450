package com.gardaria.jloox.layout;

import static com.gardaria.jloox.layout.LxCircularLayoutTest.button;
import static com.gardaria.jloox.layout.LxCircularLayoutTest.find;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.gardaria.jloox.LxAbstractLink;
import com.gardaria.jloox.LxComponent;
import com.gardaria.jloox.LxGraph;
import com.gardaria.jloox.LxLabel;
import com.gardaria.jloox.LxLayoutManager;
import com.gardaria.jloox.LxLink;
import com.gardaria.jloox.LxPolyline;
import com.gardaria.jloox.LxRectangle;
import com.gardaria.jloox.LxSaveUtils;

import java.awt.Container;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class LxBusLayoutTest {

  private final LxGraph graph = new LxGraph();
  private LxPolyline bus;

  /**
   * A layout at (10, 20), 300 high, with a bus at y 200 and, in list order, a (30 x 60),
   * b (70 x 20), c (50 x 50) and d (40 x 30) at y 100, each linked to the bus; by x position their
   * order is c, a, d, b.
   */
  private LxBusLayout layout(double width) {
    LxBusLayout layout = new LxBusLayout(graph, new Rectangle2D.Double(10, 20, width, 300));
    bus = new LxPolyline(graph, new double[] {10, 200, 400, 200});
    layout.setBusNode(bus);
    node(layout, "a", 100, 30, 60);
    node(layout, "b", 300, 70, 20);
    node(layout, "c", 20, 50, 50);
    node(layout, "d", 200, 40, 30);
    return layout;
  }

  private void node(LxBusLayout layout, String name, double x, double w, double h) {
    LxRectangle node = new LxRectangle(graph, new Rectangle2D.Double(x, 100, w, h));
    node.setName(name);
    new LxLink(graph, node.getHandle(0), bus.getHandle(1));
    layout.add(node);
  }

  /** The node's link end on the bus. */
  private Point2D busEnd(LxComponent node) {
    LxAbstractLink link = graph.getLinks(node)[0];
    assertSame(bus, link.getHandle2().getComponent());
    return link.getHandle2().getLocation();
  }

  /** The names of the layout's nodes from left to right. */
  private static String order(LxBusLayout layout) {
    LxComponent[] nodes = layout.getComponents();
    Arrays.sort(nodes, new Comparator() {
      public int compare(Object a, Object b) {
        return Double.compare(((LxComponent) a).getX(), ((LxComponent) b).getX());
      }
    });
    String s = "";
    for (int i = 0; i < nodes.length; i++) s += nodes[i].getName();
    return s;
  }

  private static double[] points(LxPolyline bus) {
    Point2D[] p = bus.getPoints();
    double[] r = new double[2 * p.length];
    for (int i = 0; i < p.length; i++) {
      r[2 * i] = p[i].getX();
      r[2 * i + 1] = p[i].getY();
    }
    return r;
  }

  @Test
  public void linkedNodesArePlacedInLevelsAlongTheRebuiltBus() {
    LxBusLayout layout = layout(200);
    LxRectangle alone = new LxRectangle(graph, new Rectangle2D.Double(300, 250, 10, 10));
    layout.add(alone);
    assertEquals(0, layout.run());

    // a, b and c fill the first level from the margin, d opens a second one from the far end;
    // nodes are centred on the largest of their level, the bus 15 below it.
    double[] x = {20, 65, 150, 160};
    double[] y = {20, 40, 25, 120};
    for (int i = 0; i < 4; i++) {
      LxComponent node = layout.getComponent(i);
      assertEquals(x[i], node.getX(), 1e-9);
      assertEquals(y[i], node.getY(), 1e-9);
      // Its link goes down from its border to the bus point under its centre.
      Point2D end = busEnd(node);
      assertEquals(node.getCenterX(), end.getX(), 1e-9);
      assertEquals(i < 3 ? 95 : 165, end.getY(), 1e-9);
      LxAbstractLink link = graph.getLinks(node)[0];
      assertEquals(node.getY() + node.getHeight(), link.getPoints()[0].getY(), 1e-9);
    }
    // The bus: a serpentine through the nodes' points, one segment per level.
    assertArrayEquals(new double[] {10, 95, 35, 95, 100, 95, 175, 95, 209, 95, 209, 165, 180, 165, 10, 165},
        points(bus), 1e-9);
    assertEquals(new Rectangle2D.Double(300, 250, 10, 10), alone.getBounds2D());
  }

  @Test
  public void nodesGoBeforeOrAfterAHorizontalOrVerticalBus() {
    for (int orientation = 0; orientation < 2; orientation++) {
      for (int position = 0; position < 2; position++) {
        LxBusLayout layout = layout(400);
        layout.setOrientation(orientation);
        layout.setNodesRelativePosition(position);
        assertEquals(0, layout.run());
        String at = "orientation " + orientation + " position " + position;
        boolean horizontal = orientation == LxBusLayout.ORIENTATION_HORIZONTAL;
        // The bus line: y 95 below or x 95 on the right of the nodes, else y 20 above or x 10 on the left
        double line = position == LxBusLayout.POSITION_BEFORE_BUS ? 95 : (horizontal ? 20 : 10);
        for (int i = 0; i < 4; i++) {
          LxComponent node = layout.getComponent(i);
          Rectangle2D r = node.getBounds2D();
          Point2D end = busEnd(node);
          assertEquals(at, horizontal ? r.getCenterX() : r.getCenterY(), horizontal ? end.getX() : end.getY(), 1e-9);
          assertEquals(at, line, horizontal ? end.getY() : end.getX(), 1e-9);
          if (position == LxBusLayout.POSITION_BEFORE_BUS) {
            assertTrue(at, (horizontal ? r.getMaxY() : r.getMaxX()) <= line - 15);
          } else {
            assertTrue(at, (horizontal ? r.getMinY() : r.getMinX()) >= line + 25);
          }
        }
      }
    }
  }

  @Test
  public void alignmentsWithinALevel() {
    LxBusLayout layout = layout(400);
    // The level is as high as a (60): b (20) at its top, centre or bottom
    double[] by = {20, 40, 60};
    for (int alignment = 0; alignment < 3; alignment++) {
      layout.setAlignment(alignment);
      assertEquals(0, layout.run());
      assertEquals(by[alignment], layout.getComponent(1).getY(), 1e-9);
      assertEquals(20, layout.getComponent(0).getY(), 1e-9);
      assertEquals(95, busEnd(layout.getComponent(1)).getY(), 1e-9);
    }
  }

  @Test
  public void eachOrder() {
    LxBusLayout layout = layout(400);
    String[] expected = {"abcd", "cadb", "adcb", "bcda", "bdca", "acdb", "dbac", "cabd"};
    for (int order = 7; order >= 0; order--) {
      if (order == LxBusLayout.MOVE_CLOSEST_OBJECT_TO_POSITION_ORDER) continue;
      layout.setOrder(order);
      assertEquals(0, layout.run());
      assertEquals("order " + order, expected[order], order(layout));
    }
    // By closeness, to a bus drawn in two levels: c and b lie before (after) the first, a and d,
    // moved down, before (after) the second; each level keeps its nodes' order along it, so c, b
    // go from the left, then d, a from the right.
    double[][] buses = {{10, 200, 209, 200, 209, 300, 10, 300}, {10, 50, 209, 50, 209, 180, 10, 180}};
    for (int position = 0; position < 2; position++) {
      layout = layout(200);
      // bounds away from y 0: bus points and nodes are compared in graph coordinates
      layout.setBounds(10, 150, 200, 300);
      bus.setPoints(buses[position]);
      layout.getComponent(0).setY(230);
      layout.getComponent(3).setY(230);
      layout.setOrder(LxBusLayout.MOVE_CLOSEST_OBJECT_TO_POSITION_ORDER);
      layout.setNodesRelativePosition(position);
      assertEquals(0, layout.run());
      assertEquals("position " + position, "cbad", order(layout));
    }
  }

  @Test
  public void fitPolicies() {
    // Laid out, nodes and bus span 399 x 75: from y 20 to the bus at y 95.
    LxBusLayout layout = layout(400);
    layout.setBounds(10, 20, 400, 50);
    assertEquals(LxBusLayout.FIT_NEVER, layout.getFitToBoundsPolicy());
    assertEquals(0, layout.run());
    assertEquals(new Rectangle2D.Double(10, 20, 399, 75), layout.getBounds2D());
    assertEquals(95, bus.getY(), 1e-9);

    // As needed: brought back into the bounds, positions scaled by 50 / 75
    layout.setBounds(10, 20, 400, 50);
    layout.setFitToBoundsPolicy(LxBusLayout.FIT_AS_NEEDED);
    assertEquals(0, layout.run());
    assertEquals(new Rectangle2D.Double(10, 20, 400, 50), layout.getBounds2D());
    assertEquals(70, bus.getY(), 1e-9);
    assertEquals(20 + 20 / 1.5, layout.getComponent(1).getY(), 1e-9);
    // ... and left alone when they fit.
    layout.setBounds(10, 20, 400, 300);
    assertEquals(0, layout.run());
    assertEquals(95, bus.getY(), 1e-9);

    // Always: spread over the bounds.
    layout.setFitToBoundsPolicy(LxBusLayout.FIT_ALWAYS);
    assertEquals(0, layout.run());
    assertEquals(new Rectangle2D.Double(10, 20, 400, 300), layout.getBounds2D());
    assertEquals(320, bus.getY(), 1e-9);
    assertEquals(20 + 20 * 4, layout.getComponent(1).getY(), 1e-9);
  }

  @Test(timeout = 20000)
  public void separateThreadRunFitsTheNodesAsTheSameThreadDoes() throws Exception {
    LxBusLayout layout = layout(400);
    layout.setBounds(10, 20, 400, 50);
    layout.setExecutionPolicy(LxLayoutManager.SEPARATE_PROCESS);
    assertEquals(LxLayoutManager.LAYOUT_STARTED, layout.run());
    layout.waitEndOfLayout();
    // The moves were posted to the Swing thread.
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
      }
    });
    assertEquals(new Rectangle2D.Double(10, 20, 399, 75), layout.getBounds2D());

    // Two runs whose moves wait for the Swing thread: each fits its own nodes.
    final CountDownLatch hold = new CountDownLatch(1);
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        try {
          hold.await();
        } catch (InterruptedException e) {
        }
      }
    });
    layout.setBounds(10, 20, 400, 50);
    layout.setFitToBoundsPolicy(LxBusLayout.FIT_AS_NEEDED);
    for (int i = 0; i < 2; i++) {
      assertEquals(LxLayoutManager.LAYOUT_STARTED, layout.run());
      layout.waitEndOfLayout();
    }
    hold.countDown();
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
      }
    });
    assertEquals(70, bus.getY(), 1e-9);
  }

  @Test
  public void noGraphGivesError1() {
    LxBusLayout layout = new LxBusLayout(new Rectangle2D.Double(0, 0, 100, 100));
    assertEquals(1, layout.run());
    LxRectangle node = new LxRectangle(new Rectangle2D.Double(50, 50, 10, 10));
    layout.add(node);
    assertEquals(1, layout.run());
    assertEquals(1, layout.getResult());
    assertEquals(new Rectangle2D.Double(50, 50, 10, 10), node.getBounds2D());
  }

  @Test
  public void labelOptimizerRunsAfterTheBus() {
    LxBusLayout layout = layout(400);
    LxComponent a = layout.getComponent(0);
    a.addLabel(new LxLabel("a label"));
    LxLabelOptimizer optimizer = new LxLabelOptimizer();
    optimizer.add(bus);
    optimizer.addAnnotatedComponent(a);
    layout.setLabelOptimizer(optimizer);
    // Below the bus, 5 from it: the label goes under a, not between a and the bus.
    layout.setNodesRelativePosition(LxBusLayout.POSITION_AFTER_BUS);
    layout.setPreviousLevelSpacing(5);
    assertEquals(0, layout.run());
    Rectangle2D label = ((LxLabel) a.getLabels().nextElement()).getRotatedBounds2D(a);
    assertFalse(bus.intersects(label));
    assertEquals(a.getY() + a.getHeight(), label.getY(), 1e-9);
  }

  /** The combo box offering that item, with it selected. */
  private static void select(Container dialog, String item) {
    List boxes = find(dialog, JComboBox.class, null);
    for (int i = 0; i < boxes.size(); i++) {
      JComboBox box = (JComboBox) boxes.get(i);
      for (int k = 0; k < box.getItemCount(); k++) {
        if (item.equals(box.getItemAt(k))) box.setSelectedIndex(k);
      }
    }
  }

  @Test
  public void settingsDialogApplyChangesTheSettingsAndRuns() throws Exception {
    final LxBusLayout layout = layout(400);
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        layout.performAction(LxLayoutManager.SETTINGS_DIALOG_ACTION);
        Container dialog = layout.getSettingsDialog();
        try {
          select(dialog, "Vertical");
          select(dialog, "Bottom/Right");
          select(dialog, "After Bus");
          select(dialog, "Descending Width");
          select(dialog, "As Needed");
          button(dialog, "Use Objects Size").setSelected(false);
          List fields = find(dialog, LxLayoutManager.SettingsDialog.JDoubleField.class, null);
          String[] values = {"11", "12", "13", "14"};
          for (int i = 0; i < 4; i++) ((JTextField) fields.get(i)).setText(values[i]);
          button(dialog, "Apply").doClick();
        } finally {
          layout.getSettingsDialog().dispose();
        }
      }
    });
    assertEquals(LxBusLayout.ORIENTATION_VERTICAL, layout.getOrientation());
    assertEquals(LxBusLayout.ALIGNMENT_BOTTOM_RIGHT, layout.getAlignment());
    assertEquals(LxBusLayout.POSITION_AFTER_BUS, layout.getNodesRelativePosition());
    assertEquals(LxBusLayout.WIDTH_ORDER_DESCENDING, layout.getOrder());
    assertEquals(LxBusLayout.FIT_AS_NEEDED, layout.getFitToBoundsPolicy());
    assertFalse(layout.isUseObjectsSize());
    assertEquals(11, layout.getNextLevelSpacing(), 0);
    assertEquals(12, layout.getPreviousLevelSpacing(), 0);
    assertEquals(13, layout.getNodeSpacing(), 0);
    assertEquals(14, layout.getBusMargin(), 0);
    // The run: a vertical bus at x 10, the nodes as points 13 apart from y 20 + 14 down, widest first.
    assertEquals(0, layout.getResult());
    assertEquals(10, bus.getX(), 1e-9);
    assertEquals(34, layout.getComponent(1).getCenterY(), 1e-9);
    assertEquals(73, layout.getComponent(0).getCenterY(), 1e-9);
  }

  @Test
  public void saveAndReadBack() throws Exception {
    LxBusLayout layout = layout(400);
    layout.setNextLevelSpacing(1);
    layout.setPreviousLevelSpacing(2);
    layout.setBusMargin(3);
    layout.setNodeSpacing(4);
    layout.setAlignment(LxBusLayout.ALIGNMENT_TOP_LEFT);
    layout.setOrientation(LxBusLayout.ORIENTATION_VERTICAL);
    layout.setNodesRelativePosition(LxBusLayout.POSITION_AFTER_BUS);
    layout.setOrder(LxBusLayout.SURFACE_ORDER_ASCENDING);
    layout.setUseObjectsSize(false);
    layout.setFitToBoundsPolicy(LxBusLayout.FIT_ALWAYS);
    ((LxBusLayout.BusLinkRouter) layout.getLinkRouter()).setMultipleLinks(true);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    layout.saveAsJLX(out);

    LxBusLayout read = new LxBusLayout();
    read.readFromJLX(new ByteArrayInputStream(out.toByteArray()), "3.4.0");
    graph.add(read);
    LxSaveUtils.runPostProcessing();
    assertEquals(1, read.getNextLevelSpacing(), 0);
    assertEquals(2, read.getPreviousLevelSpacing(), 0);
    assertEquals(3, read.getBusMargin(), 0);
    assertEquals(4, read.getNodeSpacing(), 0);
    assertEquals(LxBusLayout.ALIGNMENT_TOP_LEFT, read.getAlignment());
    assertEquals(LxBusLayout.ORIENTATION_VERTICAL, read.getOrientation());
    assertEquals(LxBusLayout.POSITION_AFTER_BUS, read.getNodesRelativePosition());
    assertEquals(LxBusLayout.SURFACE_ORDER_ASCENDING, read.getOrder());
    assertFalse(read.isUseObjectsSize());
    assertEquals(LxBusLayout.FIT_ALWAYS, read.getFitToBoundsPolicy());
    assertTrue(((LxBusLayout.BusLinkRouter) read.getLinkRouter()).isMultipleLinks());
    assertSame(bus, read.getBusNode());
    assertEquals(layout.getBounds2D(), read.getBounds2D());
    assertArrayEquals(layout.getComponents(), read.getComponents());

    // Without a router: saved and read back as none.
    layout.setLinkRouter(null);
    out.reset();
    layout.saveAsJLX(out);
    read.readFromJLX(new ByteArrayInputStream(out.toByteArray()), "3.4.0");
    assertNull(read.getLinkRouter());
  }
}
