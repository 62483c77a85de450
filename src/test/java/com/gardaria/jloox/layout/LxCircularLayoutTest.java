/*
 * Exercises the circular layout on 20 x 20 rectangles in a 400 x 400 box centred on 200, 200,
 * checking node centres against the expected circle positions after each run. Most tests build
 * their nodes through layout, link them through link or ring, run, then compare centres or
 * centre-to-centre distances. The graph field is shared by these helpers and is replaced between
 * the two rings of one test. The static find and button helpers walk Swing containers and are also
 * imported by the bus and declutter layout tests.
 */
package com.gardaria.jloox.layout;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.gardaria.jloox.LxComponent;
import com.gardaria.jloox.LxGraph;
import com.gardaria.jloox.LxLayoutManager;
import com.gardaria.jloox.LxLink;
import com.gardaria.jloox.LxRectangle;
import com.gardaria.jloox.LxSaveUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class LxCircularLayoutTest {

  /**
   * Not final: optimalOrderShortensTheLinksAroundTheCircle swaps in a new graph so the second
   * ring's nodes and links are kept apart from the first's.
   */
  private LxGraph graph = new LxGraph();

  /** A 400 x 400 layout at the origin (centre 200, 200) holding n 20 x 20 nodes, without best fit. */
  private LxCircularLayout layout(int n, int order) {
    LxCircularLayout layout = new LxCircularLayout(graph, new Rectangle2D.Double(0, 0, 400, 400));
    layout.setOrder(order);
    layout.setBestFit(false);
    // Nodes start at x 30 * i, y 500, outside the box, so a node left there shows it was never
    // moved.
    for (int i = 0; i < n; i++) layout.add(new LxRectangle(graph, new Rectangle2D.Double(30 * i, 500, 20, 20)));
    return layout;
  }

  private LxLink link(LxComponent a, LxComponent b) {
    // Both ends use handle 0 of their component.
    return new LxLink(graph, a.getHandle(0), b.getHandle(0));
  }

  private static void assertCenter(double x, double y, LxComponent c) {
    assertEquals(x, c.getCenterX(), 1e-6);
    assertEquals(y, c.getCenterY(), 1e-6);
  }

  private static double distance(LxComponent a, LxComponent b) {
    // Centre to centre; it is also called with the layout itself, whose centre is the circle's
    // centre.
    return a.getCenter().distance(b.getCenter());
  }

  /** Rings the nodes in the order given by the indexes. */
  private double[] ring(LxCircularLayout layout, int[] order) {
    List links = new ArrayList();
    for (int i = 0; i < order.length; i++) {
      // Link i joins order[i] to order[i + 1], and the modulo closes the loop: {0, 3, 1, 4, 2, 5}
      // gives 0-3, 3-1, 1-4, 4-2, 2-5 and 5-0.
      links.add(link(layout.getComponent(order[i]), layout.getComponent(order[(i + 1) % order.length])));
    }
    layout.run();
    // Lengths are measured after the run, in the order the links were made.
    double[] lengths = new double[links.size()];
    for (int i = 0; i < lengths.length; i++) {
      LxLink l = (LxLink) links.get(i);
      lengths[i] = distance(l.getHandle1().getComponent(), l.getHandle2().getComponent());
    }
    return lengths;
  }

  @Test
  public void listOrderPlacesNodesCounterclockwiseAndBestFitKeepsThemInside() {
    LxCircularLayout layout = layout(4, LxCircularLayout.LIST_ORDER);
    layout.getComponent(0).setWidth(100);
    assertEquals(0, layout.run());
    // Radius 200 with four nodes 90 degrees apart from angle 0; y grows downward, so node 1 sits
    // at the top.
    assertCenter(400, 200, layout.getComponent(0));
    assertCenter(200, 0, layout.getComponent(1));
    assertCenter(0, 200, layout.getComponent(2));
    assertCenter(200, 400, layout.getComponent(3));

    // The 100-wide node overshoots the right edge by 50: both radii shrink by 50.
    layout.setBestFit(true);
    layout.run();
    // Node 0 at x 400 and 100 wide reaches 450, so the radius drops to 150: node 1 moves to y 50
    // and node 2 to x 50.
    assertCenter(350, 200, layout.getComponent(0));
    assertCenter(200, 50, layout.getComponent(1));
    assertCenter(50, 200, layout.getComponent(2));
    for (int i = 0; i < 4; i++) {
      assertTrue(layout.getBounds2D().contains(layout.getComponent(i).getBounds2D()));
    }

    // A single node goes to the centre
    LxCircularLayout single = layout(1, LxCircularLayout.LIST_ORDER);
    single.run();
    assertCenter(200, 200, single.getComponent(0));
  }

  @Test
  public void optimalOrderShortensTheLinksAroundTheCircle() {
    int[] scrambled = {0, 3, 1, 4, 2, 5};
    double[] list = ring(layout(6, LxCircularLayout.LIST_ORDER), scrambled);
    // A new graph, so the optimal-order ring's links are not mixed with the list-order ring's.
    graph = new LxGraph();
    double[] optimal = ring(layout(6, LxCircularLayout.OPTIMAL_LINK_ORDER), scrambled);
    double listTotal = 0;
    for (int i = 0; i < 6; i++) {
      listTotal += list[i];
      // Every link joins two neighbours: the side of the hexagon equals the radius.
      assertEquals(200, optimal[i], 1e-6);
    }
    // In list order the nodes sit 60 degrees apart, so the links measure 400, 346.4, 400, 346.4,
    // 400 and 200, about 2093 in all.
    assertTrue(listTotal > 6 * 200 + 100);
  }

  @Test
  public void starPutsItsCentreInTheMiddle() {
    // Optimal order finds the centre: the node with the most links.
    LxCircularLayout layout = layout(6, LxCircularLayout.OPTIMAL_LINK_ORDER);
    LxComponent hub = layout.getComponent(2);
    // Node 2 gets five links, one to each other node.
    for (int i = 0; i < 6; i++) if (i != 2) link(hub, layout.getComponent(i));
    layout.setStar(true);
    layout.run();
    assertSame(hub, layout.getStarCenter());
    assertCenter(200, 200, hub);
    checkStarRim(layout, hub);

    // In list order the centre is the one given.
    LxCircularLayout list = layout(6, LxCircularLayout.LIST_ORDER);
    list.setStar(true);
    list.setStarCenter(list.getComponent(0));
    list.run();
    assertCenter(200, 200, list.getComponent(0));
    checkStarRim(list, list.getComponent(0));

    // Once the centre is removed, the other five share the whole circle.
    list.remove(list.getComponent(0));
    list.run();
    assertNull(list.getStarCenter());
    for (int i = 0; i < 5; i++) {
      // With the star centre removed, the five remaining nodes are 72 degrees apart, starting at
      // angle 0 in index order.
      double angle = 2 * Math.PI * i / 5;
      assertCenter(200 + 200 * Math.cos(angle), 200 - 200 * Math.sin(angle), list.getComponent(i));
    }
  }

  /** The other five nodes share the circle, 72 degrees apart. */
  private static void checkStarRim(LxCircularLayout layout, LxComponent center) {
    List angles = new ArrayList();
    for (int i = 0; i < 6; i++) {
      LxComponent c = layout.getComponent(i);
      if (c == center) continue;
      assertEquals(200, distance(c, center), 1e-6);
      // Using 200 - y flips screen y so angles run counterclockwise; adding 360 and taking the
      // modulo maps them into 0 to 360 before rounding to whole degrees.
      double a = Math.toDegrees(Math.atan2(200 - c.getCenterY(), c.getCenterX() - 200));
      angles.add(Long.valueOf(Math.round((a + 360) % 360)));
    }
    // Five angles must cover the five multiples of 72, so each rim node has its own slot.
    for (int k = 0; k < 5; k++) assertTrue(angles.contains(Long.valueOf(72 * k)));
  }

  @Test
  public void severalCirclesShrinkByTheSpacing() {
    LxCircularLayout layout = layout(6, LxCircularLayout.LIST_ORDER);
    layout.setCircles(3);
    layout.setCircleSpacing(0.15);
    layout.run();
    // Spacing 0.15 of radius 200 is 30, so circles of radius 200, 170 and 140 are used in turn by
    // node index, with nodes 60 degrees apart.
    double[] radii = {200, 170, 140, 200, 170, 140};
    for (int i = 0; i < 6; i++) {
      double angle = Math.PI * i / 3;
      assertCenter(200 + radii[i] * Math.cos(angle), 200 - radii[i] * Math.sin(angle), layout.getComponent(i));
    }
  }

  @Test
  public void progressiveLowersTheGainThresholdAtEachRun() {
    LxCircularLayout layout = layout(6, LxCircularLayout.OPTIMAL_LINK_ORDER);
    ring(layout, new int[] {0, 3, 1, 4, 2, 5});
    // The expected starting threshold is 6 cubed over 5e7, that is 216 / 5e7 = 4.32e-6.
    double threshold = 6 * 6 * 6 / 5.0e7;
    assertEquals(threshold, layout._betterDistance, 1e-15);
    layout.setProgressive(true);
    layout.run();
    // Each progressive run multiplies the threshold by 0.8; switching progressive off restores the
    // starting value.
    assertEquals(0.8 * threshold, layout._betterDistance, 1e-15);
    layout.run();
    assertEquals(0.64 * threshold, layout._betterDistance, 1e-15);
    layout.setProgressive(false);
    layout.run();
    assertEquals(threshold, layout._betterDistance, 1e-15);

    // A node added after a run is laid out with the others on the circle.
    LxComponent added = new LxRectangle(graph, new Rectangle2D.Double(0, 0, 20, 20));
    layout.add(added);
    layout.run();
    // Seven nodes, the added one included, all lie at radius 200 from the layout's centre.
    for (int i = 0; i < 7; i++) assertEquals(200, distance(layout, layout.getComponent(i)), 1e-6);
  }

  @Test
  public void abortedSeparateRunReturnsInterruptedAndMovesNothing() throws Exception {
    LxCircularLayout layout = layout(5, LxCircularLayout.OPTIMAL_LINK_ORDER);
    layout.setExecutionPolicy(LxLayoutManager.SEPARATE_PROCESS);
    synchronized (layout) {
      // The layout thread waits for the manager's monitor, so it sees the abort.
      assertEquals(LxLayoutManager.LAYOUT_STARTED, layout.run());
      // The abort is issued while the test still holds the monitor, and waitEndOfLayout is only
      // called after the block releases it.
      layout.abortLayout();
    }
    layout.waitEndOfLayout();
    assertEquals(LxLayoutManager.LAYOUT_INTERRUPTED, layout.getResult());
    // Node 0 still has its starting bounds, so the aborted run moved nothing.
    assertEquals(new Rectangle2D.Double(0, 500, 20, 20), layout.getComponent(0).getBounds2D());
  }

  @Test
  public void settingsDialogApplyChangesTheSettingsAndRuns() throws Exception {
    final LxCircularLayout layout = layout(4, LxCircularLayout.OPTIMAL_LINK_ORDER);
    layout.setBestFit(true);
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        layout.performAction(LxLayoutManager.SETTINGS_DIALOG_ACTION);
        Container dialog = layout.getSettingsDialog();
        try {
          ((JComboBox) find(dialog, JComboBox.class, null).get(0)).setSelectedIndex(LxCircularLayout.LIST_ORDER);
          button(dialog, "Best fit").setSelected(false);
          button(dialog, "Star display").setSelected(true);
          button(dialog, "Progressive").setSelected(true);
          List fields = find(dialog, LxLayoutManager.SettingsDialog.JDoubleField.class, null);
          ((LxLayoutManager.SettingsDialog.JDoubleField) fields.get(0)).setText("2");
          ((LxLayoutManager.SettingsDialog.JDoubleField) fields.get(1)).setText("0.25");
          button(dialog, "Apply").doClick();
        } finally {
          layout.getSettingsDialog().dispose();
        }
      }
    });
    assertEquals(LxCircularLayout.LIST_ORDER, layout.getOrder());
    assertFalse(layout.isBestFit());
    assertTrue(layout.isStar());
    assertTrue(layout.isProgressive());
    assertEquals(2, layout.getCircles());
    assertEquals(0.25, layout.getCircleSpacing(), 0);
    // The run used them: list order, outer and inner circle in turn.
    assertCenter(400, 200, layout.getComponent(0));
    // Spacing 0.25 of radius 200 makes the inner radius 150, so node 1 lands at y 50 and node 3 at
    // y 350; with best fit off the outer circle stays at 200.
    assertCenter(200, 50, layout.getComponent(1));
    assertCenter(0, 200, layout.getComponent(2));
    assertCenter(200, 350, layout.getComponent(3));
  }

  /**
   * Searches depth first, in child order, and returns every descendant of the given type; tests
   * take fields by index from this order. A non-null text is compared with the trimmed text of an
   * AbstractButton, so it is only used with button types.
   */
  static List find(Container root, Class type, String text) {
    List found = new ArrayList();
    Component[] children = root.getComponents();
    for (int i = 0; i < children.length; i++) {
      Component c = children[i];
      if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText().trim()))) found.add(c);
      if (c instanceof Container) found.addAll(find((Container) c, type, text));
    }
    return found;
  }

  static AbstractButton button(Container root, String text) {
    // Returns the first match; get(0) throws IndexOutOfBoundsException when no button has that
    // text.
    return (AbstractButton) find(root, AbstractButton.class, text).get(0);
  }

  @Test
  public void saveAndReadBack() throws Exception {
    LxCircularLayout layout = layout(3, LxCircularLayout.LIST_ORDER);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    layout.saveAsJLX(out);

    LxCircularLayout read = new LxCircularLayout();
    read.readFromJLX(new ByteArrayInputStream(out.toByteArray()), "3.4.0");
    // The read layout joins the graph before post-processing; its settings, bounds and component
    // array are then compared with the saved layout's.
    graph.add(read);
    LxSaveUtils.runPostProcessing();
    assertEquals(LxCircularLayout.LIST_ORDER, read.getOrder());
    assertEquals(layout.getBounds2D(), read.getBounds2D());
    assertArrayEquals(layout.getComponents(), read.getComponents());
  }
}
