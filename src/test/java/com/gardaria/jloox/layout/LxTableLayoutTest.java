/*
 * Exercises the table layout, which centres its components on a grid of cells inside its bounds.
 * The tests cover the fill methods, fixed spacing, the not-enough-space result, the three orders,
 * refusal of links, the settings dialog driven on the Swing event thread, and a save and read-back
 * round trip. Boxes start off to the side at y 500, so a run that moves nothing is visible.
 * Centres are read back by component index.
 */
package com.gardaria.jloox.layout;

import static com.gardaria.jloox.layout.LxCircularLayoutTest.button;
import static com.gardaria.jloox.layout.LxCircularLayoutTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.gardaria.jloox.LxComponent;
import com.gardaria.jloox.LxGraph;
import com.gardaria.jloox.LxLayoutManager;
import com.gardaria.jloox.LxLink;
import com.gardaria.jloox.LxRectangle;
import com.gardaria.jloox.LxSaveUtils;

import java.awt.Component;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class LxTableLayoutTest {

  /**
   * This is the tolerance for derived coordinates such as 250 / 6.
   */
  private static final double E = 1e-6;

  private final LxGraph graph = new LxGraph();

  /** A 20 x 20 rectangle of the graph centred on cx, cy. */
  private LxRectangle box(double cx, double cy) {
    return new LxRectangle(graph, new Rectangle2D.Double(cx - 10, cy - 10, 20, 20));
  }

  /** A table of the given bounds, in list order, holding n boxes laid in a row below it. */
  private LxTableLayout table(double x, double y, double w, double h, int n) {
    LxTableLayout table = new LxTableLayout(graph, new Rectangle2D.Double(x, y, w, h));
    table.setOrder(LxTableLayout.LIST_ORDER);
    // Every box starts centred at 30 * i, 500, below every table used here, so a centre inside the
    // table shows the run moved it.
    for (int i = 0; i < n; i++) table.add(box(30 * i, 500));
    return table;
  }

  /** Asserts the centres of the table's components, given as x, y pairs. */
  private static void assertCenters(LxTableLayout table, double[] xy) {
    // The array holds one x, y pair per component, so a count mismatch fails before any centre is
    // read.
    assertEquals(xy.length / 2, table.getComponentCount());
    for (int i = 0; i < xy.length / 2; i++) {
      assertEquals("x of " + i, xy[2 * i], table.getComponent(i).getCenterX(), E);
      assertEquals("y of " + i, xy[2 * i + 1], table.getComponent(i).getCenterY(), E);
    }
  }

  /** A 250 x h table at 10, 20 of 5 boxes, with fixed spacing: cells of dx x dy. */
  private LxTableLayout fixedTable(double h, double dx, double dy) {
    LxTableLayout table = table(10, 20, 250, h, 5);
    table.setMethod(LxTableLayout.FIXED_SPACING_METHOD);
    table.setFixedXSpacing(dx);
    table.setFixedYSpacing(dy);
    return table;
  }

  private static void onEdt(Runnable r) throws Exception {
    // invokeAndWait runs r on the event dispatch thread and blocks until it ends. An assertion
    // failing inside r comes back wrapped in an InvocationTargetException, which the throws clause
    // passes on.
    SwingUtilities.invokeAndWait(r);
  }

  @Test
  public void eachFillMethodSizesTheCellsItsWay() {
    // 3 components in 250 x 100 at 10, 20: filling across gives a row of three 83.3 cells,
    // filling down two rows of 50 cells, and filling both 83.3 x 100 cells.
    LxTableLayout table = table(10, 20, 250, 100, 3);
    // c is half of a 250 / 3 cell, so 10 + c, 10 + 3c and 10 + 5c are the centres across: 51.67,
    // 135 and 218.33.
    double c = 250 / 6.0;
    table.setMethod(LxTableLayout.FILL_X_METHOD);
    assertEquals(0, table.run());
    // Filling across makes square 83.3 cells, so the row's y is also 20 + c, about 61.67, not the
    // mid height of 70.
    assertCenters(table, new double[] { 10 + c, 20 + c, 10 + 3 * c, 20 + c, 10 + 5 * c, 20 + c });
    table.setMethod(LxTableLayout.FILL_Y_METHOD);
    table.run();
    // Filling down splits the height into two 50 rows. The centres are 10 + 25 = 35 across and 20
    // + 25 = 45 down, and the third cell, at 135, stays in the first row.
    assertCenters(table, new double[] { 35, 45, 85, 45, 135, 45 });
    table.setMethod(LxTableLayout.FILL_BOTH_METHOD);
    table.run();
    // The 83.3 x 100 cells keep the x of filling across, while y sits at mid height, 20 + 50 = 70.
    assertCenters(table, new double[] { 10 + c, 70, 10 + 3 * c, 70, 10 + 5 * c, 70 });
    // The best method takes the larger cells: across here, down in the upright table.
    table.setMethod(LxTableLayout.FILL_BEST_METHOD);
    table.run();
    assertCenters(table, new double[] { 10 + c, 20 + c, 10 + 3 * c, 20 + c, 10 + 5 * c, 20 + c });
    // In the upright 100 x 250 table, the three boxes stack in one column: x is 10 + c, and y is
    // 20 + c, 20 + 3c and 20 + 5c.
    table.setBounds(10, 20, 100, 250);
    table.run();
    assertCenters(table, new double[] { 10 + c, 20 + c, 10 + c, 20 + 3 * c, 10 + c, 20 + 5 * c });
  }

  @Test
  public void fewComponentsInAWideOrTallTable() {
    // One component in 400 x 200: a grid of two 200 cells across; upright, two down.
    LxTableLayout table = table(0, 0, 400, 200, 1);
    // The box gets the first 200 x 200 cell, centred at 100, 100. A return of 0 means success.
    assertEquals(0, table.run());
    assertCenters(table, new double[] { 100, 100 });
    table.setBounds(0, 0, 200, 400);
    assertEquals(0, table.run());
    assertCenters(table, new double[] { 100, 100 });
  }

  @Test
  public void fixedSpacingFillsRowsOfTheGivenCells() {
    LxTableLayout table = fixedTable(100, 60, 40);
    assertEquals(0, table.run());
    // With 60 x 40 cells from 10, 20, four fit across 250, centred at 40, 100, 160 and 220 with y
    // 40. The fifth box wraps to 40, 80.
    assertCenters(table, new double[] { 40, 40, 100, 40, 160, 40, 220, 40, 40, 80 });
  }

  @Test
  public void notEnoughSpace() {
    // 2 x 2 cells of 100 for 5 components: nothing moves.
    LxTableLayout table = fixedTable(200, 100, 100);
    // With 100 cells, two fit across and two down, giving four cells for five boxes. getResult
    // keeps the same code that run returned.
    assertEquals(LxTableLayout.ERROR_NOT_ENOUGH_SPACE, table.run());
    assertEquals(LxTableLayout.ERROR_NOT_ENOUGH_SPACE, table.getResult());
    // The first box is still at its start, 0, 500, so this failure moves nothing.
    assertEquals(0, table.getComponent(0).getCenterX(), E);
    assertEquals(500, table.getComponent(0).getCenterY(), E);

    // Placed, but the components spread past the table both across and down.
    table = new LxTableLayout(graph, new Rectangle2D.Double(0, 0, 50, 50));
    table.setOrder(LxTableLayout.LIST_ORDER);
    table.add(new LxRectangle(graph, new Rectangle2D.Double(0, 0, 100, 100)));
    table.add(new LxRectangle(graph, new Rectangle2D.Double(0, 0, 100, 100)));
    assertEquals(LxTableLayout.ERROR_NOT_ENOUGH_SPACE, table.run());
    // Centres at 12.5 and 37.5 show 25-wide cells. The 100 x 100 boxes overflow the 50 x 50 bounds
    // on both axes, yet they are moved.
    assertEquals(12.5, table.getComponent(0).getCenterX(), E);
    assertEquals(37.5, table.getComponent(1).getCenterX(), E);
    // Past the table only across: still done.
    table.getComponent(0).setHeight(10);
    table.getComponent(1).setHeight(10);
    // The boxes are still four cells wide but now fit within the 50 height, so overflow on one
    // axis alone is not an error.
    assertEquals(0, table.run());
  }

  @Test
  public void listPositionAndSelectedFirstOrders() {
    // Cells centred on 50, 150 and 250; b is the nearest to the first cell, a the next.
    LxTableLayout table = new LxTableLayout(graph, new Rectangle2D.Double(0, 0, 300, 100));
    // The boxes start at x 260, 60 and 45, all at y 70, and list order follows the add order c, a,
    // b.
    LxRectangle c = box(260, 70), a = box(60, 70), b = box(45, 70);
    table.add(c);
    table.add(a);
    table.add(b);
    table.setMethod(LxTableLayout.FIXED_SPACING_METHOD);
    table.setOrder(LxTableLayout.LIST_ORDER);
    table.run();
    assertEquals(50, c.getCenterX(), E);
    assertEquals(150, a.getCenterX(), E);
    assertEquals(250, b.getCenterX(), E);
    // The centres 50, 150 and 250 at y 50 show 100-wide cells starting at the table's left edge.
    assertEquals(50, b.getCenterY(), E);

    double[] start = { 260, 60, 45 };
    LxComponent[] cs = { c, a, b };
    // Position order reads the current centres, so the x values moved by the last run are put back
    // first.
    for (int i = 0; i < 3; i++) cs[i].setCenterX(start[i]);
    table.setOrder(LxTableLayout.POSITION_ORDER);
    // b, the nearest box, takes the first cell, a the second, and c, at 260, the last.
    table.run();
    assertEquals(50, b.getCenterX(), E);
    assertEquals(150, a.getCenterX(), E);
    assertEquals(250, c.getCenterX(), E);

    for (int i = 0; i < 3; i++) cs[i].setCenterX(start[i]);
    // Only a is selected, so it takes the first cell. b and c then land where position order alone
    // would put them.
    a.setSelected(true);
    table.setOrder(LxTableLayout.SELECTED_FIRST_ORDER);
    table.run();
    assertEquals(50, a.getCenterX(), E);
    assertEquals(150, b.getCenterX(), E);
    assertEquals(250, c.getCenterX(), E);
  }

  @Test
  public void refusesLinks() {
    LxTableLayout table = table(0, 0, 200, 200, 2);
    LxLink link = new LxLink(graph, table.getComponent(0).getHandle(0), table.getComponent(1).getHandle(0));
    try {
      // Both forms of add, with and without an index, must throw IllegalArgumentException for a
      // link. The count must stay at 2.
      table.add(link);
      fail();
    } catch (IllegalArgumentException expected) {
    }
    try {
      table.add(link, 0);
      fail();
    } catch (IllegalArgumentException expected) {
    }
    assertEquals(2, table.getComponentCount());
  }

  @Test
  public void settingsDialogApplyChangesTheSettingsAndRuns() throws Exception {
    final LxTableLayout table = table(10, 20, 250, 100, 5);
    // Position order is set first, so the later choice of List Order in the dialog can be seen to
    // take effect.
    table.setOrder(LxTableLayout.POSITION_ORDER);
    onEdt(new Runnable() {
      public void run() {
        // The dialog is opened on the event thread. performAction must report the action as
        // handled.
        assertTrue(table.performAction(LxLayoutManager.SETTINGS_DIALOG_ACTION));
      }
    });
    final LxLayoutManager.SettingsDialog dialog = table.getSettingsDialog();
    // By the checks below, fields 0 and 1 hold the x and y spacing, and field 2 holds the space
    // ratio.
    final List fields = find(dialog.getMainPanel(), LxLayoutManager.SettingsDialog.JDoubleField.class, null);
    try {
      onEdt(new Runnable() {
        public void run() {
          // The spacing fields are for fixed spacing only, the ratio for the fill methods.
          assertFalse(((Component) fields.get(0)).isEnabled());
          button(dialog.getMainPanel(), "List Order").setSelected(true);
          button(dialog.getMainPanel(), "Fixed spacing").setSelected(true);
          // The fields enable and disable as soon as the radio buttons change, before Apply is
          // pressed.
          assertTrue(((Component) fields.get(0)).isEnabled());
          assertFalse(((Component) fields.get(2)).isEnabled());
          ((LxLayoutManager.SettingsDialog.JDoubleField) fields.get(0)).setText("60");
          ((LxLayoutManager.SettingsDialog.JDoubleField) fields.get(1)).setText("40");
          // Apply writes the choices to the table and runs it. The centres checked below match the
          // 60 x 40 fixed-spacing test.
          button(dialog.getContentPane(), "Apply").doClick();
        }
      });
      // These reads come after invokeAndWait has returned, so the click has fully finished.
      assertEquals(LxTableLayout.LIST_ORDER, table.getOrder());
      assertEquals(LxTableLayout.FIXED_SPACING_METHOD, table.getMethod());
      assertEquals(60, table.getFixedXSpacing(), E);
      assertEquals(40, table.getFixedYSpacing(), E);
      assertCenters(table, new double[] { 40, 40, 100, 40, 160, 40, 220, 40, 40, 80 });

      onEdt(new Runnable() {
        public void run() {
          button(dialog.getMainPanel(), "Fill both").setSelected(true);
          ((LxLayoutManager.SettingsDialog.JDoubleField) fields.get(2)).setText("1.5");
          button(dialog.getContentPane(), "Apply").doClick();
        }
      });
      assertEquals(LxTableLayout.FILL_BOTH_METHOD, table.getMethod());
      assertEquals(1.5, table.getSpaceRatio(), E);
    } finally {
      // Disposing in the finally block releases the window even when an assertion fails.
      dialog.dispose();
    }
  }

  @Test
  public void savesAndReadsBack() throws Exception {
    LxTableLayout table = table(10, 20, 250, 100, 2);
    table.setMethod(LxTableLayout.FIXED_SPACING_METHOD);
    table.setOrder(LxTableLayout.POSITION_ORDER);
    // The ratio is saved even though fixed spacing does not use it, and the read-back checks it.
    table.setSpaceRatio(1.5);
    table.setFixedXSpacing(60);
    table.setFixedYSpacing(40);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    table.saveAsJLX(out);

    LxTableLayout read = new LxTableLayout(graph);
    // readFromJLX takes the format version as a string.
    read.readFromJLX(new ByteArrayInputStream(out.toByteArray()), "3.4.0");
    // Post-processing runs before the components are checked. After it, read holds the very
    // objects of table, not copies.
    LxSaveUtils.runPostProcessing();
    assertEquals(2, read.getComponentCount());
    assertSame(table.getComponent(0), read.getComponent(0));
    assertSame(table.getComponent(1), read.getComponent(1));
    assertEquals(LxTableLayout.FIXED_SPACING_METHOD, read.getMethod());
    assertEquals(LxTableLayout.POSITION_ORDER, read.getOrder());
    assertEquals(1.5, read.getSpaceRatio(), E);
    assertEquals(60, read.getFixedXSpacing(), E);
    assertEquals(40, read.getFixedYSpacing(), E);
  }
}
