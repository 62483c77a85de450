/*
 * Tests LxLayoutManager's own behaviour through Probe, a subclass whose layout only counts its
 * runs and returns a chosen code, so each assertion bears on the base class alone. The tests cover
 * stacking order and listener events, same-thread and separate-thread runs with suspend, resume
 * and abort, fitting components to the manager and the manager to its components, positioning with
 * and without labels, straightening links, saving and reading back, and the settings dialog. The
 * dialog tests run on the Swing event thread. After each test closeWindows disposes every window,
 * so a dialog left open by one test cannot be found by the next.
 */
package com.gardaria.jloox;

import static org.junit.Assert.*;

import com.gardaria.jloox.LxLayoutManager.FitPolicy;
import com.gardaria.jloox.LxLayoutManager.SettingsDialog;
import com.gardaria.jloox.LxLayoutManager.SettingsDialog.JDoubleField;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.After;
import org.junit.Test;

public class LxLayoutManagerTest {

  /**
   * Tolerance for the centres of the label-inclusive box, whose arithmetic need not land exactly.
   */
  private static final double E = 1e-9;

  /**
   * A layout that counts its runs and returns result; with loop set it steps until stopped,
   * asking isGoing() of its thread before each step, as the layouts do.
   */
  static class Probe extends LxLayoutManager {
    /**
     * Counted on whichever thread runs the layout and read by the test thread, hence atomic.
     */
    final AtomicInteger runs = new AtomicInteger();
    /**
     * Grows only while loop is set; the tests watch it to tell a running layout from a suspended
     * one.
     */
    final AtomicInteger steps = new AtomicInteger();
    /**
     * Volatile because a separate-thread run reads it on the layout thread; the tests check that
     * this value comes back as the result.
     */
    volatile int result = 7;
    /**
     * Volatile so the layout thread sees the test thread's change.
     */
    volatile boolean loop;

    protected int performLayout() {
      runs.incrementAndGet();
      while (loop) {
        // isGoing is asked only on the manager's layout thread, where the tests expect it to park
        // the thread while suspended and to turn false once aborted. On a same-thread run nothing
        // ends the loop, so loop is only set for separate-thread runs.
        if (Thread.currentThread() == _layoutThread && !_layoutThread.isGoing()) return LAYOUT_INTERRUPTED;
        steps.incrementAndGet();
        // Yielding lets the test thread run between steps while the loop spins.
        Thread.yield();
      }
      return result;
    }
  }

  @After
  public void closeWindows() throws Exception {
    // Disposing on the event thread closes every window a test opened, settings dialogs and error
    // boxes included.
    SwingUtilities.invokeAndWait(() -> {
      for (Window w : Window.getWindows()) w.dispose();
    });
  }

  /**
   * Zero line thickness keeps the stroke out of the bounds, so the fits below see the plain
   * rectangle; the last fit in the resizing test shows a stroke growing the manager.
   */
  private static LxRectangle rect(LxContainer c, String name, double x, double y, double w, double h) {
    LxRectangle r = new LxRectangle(c, new Rectangle2D.Double(x, y, w, h));
    r.setName(name);
    r.setLineThickness(0);
    return r;
  }

  private static LxRectangle rect(LxLayoutManager m, double x, double y, double w, double h) {
    LxRectangle r = rect(null, null, x, y, w, h);
    m.add(r);
    return r;
  }

  private static void assertBounds(LxComponent c, double x, double y, double w, double h) {
    // Compares exactly, with no tolerance; the expected values are ones that halving and doubling
    // reach exactly.
    assertEquals(new Rectangle2D.Double(x, y, w, h), c.getBounds2D());
  }

  private static void assertOrder(LxLayoutManager m, LxComponent... cs) {
    // getComponents is in stacking order, and raise moves a component to the end of this array.
    assertArrayEquals(cs, m.getComponents());
  }

  private static void await(BooleanSupplier condition) throws InterruptedException {
    // Polls every 10 ms for about 5 seconds at most, then asserts once more, so a condition that
    // never held fails the test.
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) Thread.sleep(10);
    assertTrue(condition.getAsBoolean());
  }

  @Test
  public void componentsKeepTheirStackingOrderAndTellEachListenerOnce() {
    Probe m = new Probe();
    final List<String> log = new ArrayList<>();
    LxLayoutListener listener = new LxLayoutListener() {
      public void componentAdded(LxLayoutEvent e) { log.add("+" + e.getComponent().getName()); }
      public void componentRemoved(LxLayoutEvent e) { log.add("-" + e.getComponent().getName()); }
      public void componentRestacked(LxLayoutEvent e) { log.add("^" + e.getComponent().getName()); }
    };
    // Registering the same listener twice must not double the events: the expected log below has
    // each event once.
    m.addLayoutListener(listener);
    m.addLayoutListener(listener);
    LxRectangle a = rect(null, "a", 0, 0, 1, 1), b = rect(null, "b", 0, 0, 1, 1), c = rect(null, "c", 0, 0, 1, 1);
    m.add(a);
    m.add(b);
    // Index 0 inserts at the front, giving c, a, b.
    m.add(c, 0);
    assertOrder(m, c, a, b);
    assertSame(a, m.getComponent(1));
    assertSame(b, m.getComponent("b"));
    assertNull(m.getComponent("z"));
    // raise moves to the end and lower to the front; stepUp and stepDown move one place toward the
    // end or the front. Each of these four moves logs one restack event for c.
    m.raise(c);
    assertOrder(m, a, b, c);
    m.lower(c);
    assertOrder(m, c, a, b);
    m.stepUp(c);
    assertOrder(m, a, c, b);
    m.stepDown(c);
    assertOrder(m, c, a, b);
    m.remove(a);
    assertOrder(m, c, b);
    // Removing a component the manager does not hold throws and logs no removal.
    try {
      m.remove(a);
      fail("an unknown component is refused");
    } catch (IllegalArgumentException expected) {
    }
    // Removal by index: index 1 is b in the order c, b.
    m.remove(1);
    assertOrder(m, c);
    m.add(a);
    // removeAll logs one removal per component in stacking order, c then a.
    m.removeAll();
    assertOrder(m);
    assertEquals(Arrays.asList("+a", "+b", "+c", "^c", "^c", "^c", "^c", "-a", "-b", "+a", "-c", "-a"), log);
    // Once removed, the listener hears nothing, so the log stays at its 12 entries.
    m.removeLayoutListener(listener);
    m.add(a);
    assertEquals(12, log.size());
  }

  @Test
  public void sameThreadRunStoresTheResultAndRunsNestedManagersWhenPropagating() {
    Probe outer = new Probe(), inner = new Probe();
    outer.add(inner);
    // Before any run the stored result is LAYOUT_NOT_STARTED.
    assertEquals(LxLayoutManager.LAYOUT_NOT_STARTED, outer.getResult());
    // A same-thread run returns performLayout's code and stores it; propagation is on by default,
    // so the nested manager runs once as well.
    assertEquals(7, outer.run());
    assertEquals(7, outer.getResult());
    assertEquals(1, inner.runs.get());
    assertFalse(outer.isLayoutRunning());
    // With propagation off only the outer layout runs, so inner's count stays at 1.
    outer.setPropagate(false);
    outer.result = 3;
    assertEquals(3, outer.run());
    assertEquals(3, outer.getResult());
    assertEquals(1, inner.runs.get());
  }

  /**
   * The timeout keeps a hung layout thread from stalling the suite.
   */
  @Test(timeout = 20000)
  public void separateThreadRunIsSuspendedResumedAndAbortedWhereTheLayoutCallsIsGoing() throws Exception {
    final Probe m = new Probe();
    // A separate-thread run returns LAYOUT_STARTED at once; the layout's own code is read with
    // getResult after waitEndOfLayout.
    m.setExecutionPolicy(LxLayoutManager.SEPARATE_PROCESS);
    assertEquals(LxLayoutManager.LAYOUT_STARTED, m.run());
    m.waitEndOfLayout();
    assertFalse(m.isLayoutRunning());
    assertEquals(7, m.getResult());

    // With loop set the layout keeps stepping until isGoing turns false.
    m.loop = true;
    assertEquals(LxLayoutManager.LAYOUT_STARTED, m.run());
    // Kept in t so that its state can still be checked after the run ends.
    final Thread t = m._layoutThread;
    assertTrue(m.isLayoutRunning());
    await(() -> m.steps.get() > 0);
    // Suspension shows as the layout thread parked in WAITING, which it reaches inside its isGoing
    // call.
    m.suspendLayout();
    await(() -> t.getState() == Thread.State.WAITING);
    final int suspendedAt = m.steps.get();
    // No step in 50 ms shows the layout is stopped and not merely slow.
    Thread.sleep(50);
    assertEquals(suspendedAt, m.steps.get());
    m.resumeLayout();
    await(() -> m.steps.get() > suspendedAt);
    // Aborting a suspended layout must wake it: isGoing then turns false, and the layout returns
    // LAYOUT_INTERRUPTED, which becomes the stored result.
    m.suspendLayout();
    await(() -> t.getState() == Thread.State.WAITING);
    m.abortLayout();
    m.waitEndOfLayout();
    assertFalse(t.isAlive());
    assertEquals(LxLayoutManager.LAYOUT_INTERRUPTED, m.getResult());
    // One run is the short first layout, the other the looping one.
    assertEquals(2, m.runs.get());
  }

  @Test
  public void fitComponentsToManagerBoundsResizingThem() {
    Probe m = new Probe();
    m.setBounds(10, 20, 200, 100);
    // The group spans 400 x 100: x shrinks by 2, y by 1.
    LxRectangle a = rect(m, 0, 0, 50, 50), b = rect(m, 350, 50, 50, 50);
    // NEVER leaves the components where they are.
    m.fitComponentsToManagerBounds(FitPolicy.NEVER, false, true, false);
    assertBounds(a, 0, 0, 50, 50);
    // Without keeping the ratio each axis scales on its own, x by 200 / 400 = 0.5 and y by 1: b
    // goes to 10 + 350 * 0.5 = 185 and 20 + 50 = 70, 25 wide.
    m.fitComponentsToManagerBounds(FitPolicy.ALWAYS, false, true, false);
    assertBounds(a, 10, 20, 25, 50);
    assertBounds(b, 185, 70, 25, 50);
    // Reset so that the next fit starts from the same group.
    a.setBounds(0, 0, 50, 50);
    b.setBounds(350, 50, 50, 50);
    // Keeping the ratio applies the smaller factor, 0.5, to both axes: b's y becomes 20 + 50 * 0.5
    // = 45 and its height 25.
    m.fitComponentsToManagerBounds(FitPolicy.ALWAYS, true, true, false);
    assertBounds(a, 10, 20, 25, 25);
    assertBounds(b, 185, 45, 25, 25);
    // A group of 100 x 50 is only moved AS_NEEDED, and grown ALWAYS.
    a.setBounds(0, 0, 50, 25);
    b.setBounds(50, 25, 50, 25);
    // The group fits inside 200 x 100, so AS_NEEDED only moves its corner to the manager's corner
    // 10, 20 and keeps the sizes.
    m.fitComponentsToManagerBounds(FitPolicy.AS_NEEDED, false, true, false);
    assertBounds(a, 10, 20, 50, 25);
    assertBounds(b, 60, 45, 50, 25);
    // ALWAYS scales both axes by 2: b goes to 10 + 50 * 2 = 110 and 20 + 25 * 2 = 70.
    m.fitComponentsToManagerBounds(FitPolicy.ALWAYS, true, true, false);
    assertBounds(a, 10, 20, 100, 50);
    assertBounds(b, 110, 70, 100, 50);
    // The components now span 10 to 210 by 20 to 120, so the manager's bounds come back unchanged.
    m.fitManagerToComponentBounds();
    assertBounds(m, 10, 20, 200, 100);
    // With b stroked 2 thick, the test expects the manager to grow by 1 in width and height and
    // keep its corner.
    b.setLineThickness(2);
    m.fitManagerToComponentBounds();
    assertBounds(m, 10, 20, 201, 101);
  }

  @Test
  public void fitComponentsToManagerBoundsMovingThem() {
    Probe m = new Probe();
    m.setBounds(0, 0, 200, 100);
    // The group spans 400 x 100 from 0, 0; sizes are kept, x shrinks by 2.
    LxRectangle c = rect(m, 0, 0, 10, 10), a = rect(m, 100, 0, 50, 50);
    LxRectangle b = rect(m, 300, 50, 50, 50), d = rect(m, 390, 90, 10, 10);
    // Sizes stay, and d, at the right end of the group, ends flush with the manager's right edge
    // at 190 + 10 = 200.
    m.fitComponentsToManagerBounds(FitPolicy.ALWAYS, false, false, false);
    assertBounds(a, 50, 0, 50, 50);
    assertBounds(b, 125, 50, 50, 50);
    assertBounds(d, 190, 90, 10, 10);
    // Reset before the second fit.
    a.setBounds(100, 0, 50, 50);
    b.setBounds(300, 50, 50, 50);
    d.setBounds(390, 90, 10, 10);
    // Keeping the ratio, y shrinks by 2 as well, into a band 50 high centred in the manager.
    m.fitComponentsToManagerBounds(FitPolicy.ALWAYS, true, false, true);
    // c, at the group's top-left, lands on the top of the centred band, at y = (100 - 50) / 2 =
    // 25.
    assertBounds(c, 0, 25, 10, 10);
    assertBounds(a, 50, 25, 50, 50);
    assertBounds(b, 125, 25, 50, 50);
    assertBounds(d, 190, 65, 10, 10);
  }

  @Test
  public void positioningHelpersPlaceTheLabelInclusiveBoxWhenAsked() {
    Probe m = new Probe();
    LxRectangle r = rect(m, 100, 100, 40, 40);
    LxLabel label = new LxLabel("a label", -0.5, -0.5);
    label.setHorizontalAlignment((short) 2);
    r.addLabel(label); // above and left of the top-left corner
    // With labels left out, the positioning box is the component's own bounds, so the setters
    // below place r's own corner and centre.
    assertEquals(r.getBounds2D(), m.getComponentBounds(r));
    m.setComponentX(r, 50);
    m.setComponentY(r, 60);
    assertEquals(new Point2D.Double(50, 60), new Point2D.Double(r.getX(), r.getY()));
    m.setComponentCenterX(r, 300);
    m.setComponentCenterY(r, 200);
    assertEquals(new Point2D.Double(300, 200), r.getCenter());

    // Including labels makes the helpers use the stroked bounds, which here take in the label.
    m.setIncludingComponentLabels(true);
    Rectangle2D box = new Rectangle2D.Double();
    // The two-argument form fills the rectangle it is given and returns that same object.
    assertSame(box, m.getComponentBounds(r, box));
    assertEquals(r.getStrokedBounds2D(), box);
    assertTrue(box.getX() < r.getX() && box.getY() < r.getY());
    m.setComponentX(r, 50);
    m.setComponentY(r, 60);
    // The corner now set is the box's, not r's.
    box = m.getComponentBounds(r);
    assertEquals(new Point2D.Double(50, 60), new Point2D.Double(box.getX(), box.getY()));
    m.setComponentCenterX(r, 300);
    m.setComponentCenterY(r, 200);
    box = m.getComponentBounds(r);
    assertEquals(300, box.getCenterX(), E);
    assertEquals(200, box.getCenterY(), E);
    // Centring the box leaves r's own centre right of and below 300, 200, since the label widens
    // the box up and to the left.
    assertTrue(r.getCenterX() > 300 && r.getCenterY() > 200);
  }

  private static LxLink bentLink(LxGraph g, LxComponent from, LxComponent to) {
    // Three path points bend the link; a straightened link keeps only its two end points, which
    // for these rectangles are their centres, such as 10, 10 for a.
    LxLink l = new LxLink(g, from.getHandle(0), to.getHandle(0));
    l.addPath(0, 0);
    l.addPath(60, 80);
    l.addPath(0, 0);
    return l;
  }

  @Test
  public void directLinksStraightensTheBentLinksOfItsComponents() {
    LxGraph g = new LxGraph();
    LxRectangle a = rect(g, "a", 0, 0, 20, 20), b = rect(g, "b", 100, 0, 20, 20), c = rect(g, "c", 0, 100, 20, 20);
    // ab is held by the manager, bc ends on c, which the manager holds, and away joins a and b,
    // neither of which is held, and is not in the manager itself.
    LxLink ab = bentLink(g, a, b), bc = bentLink(g, b, c), away = bentLink(g, a, b);
    LxLink straight = new LxLink(g, c.getHandle(0), a.getHandle(0));
    Probe m = new Probe();
    m.add(ab);
    m.add(c);
    // The test expects ab and bc cut down to their end points, away left bent, and straight, which
    // has no path points, left as it is.
    m.directLinks();
    assertArrayEquals(new Point2D[] { new Point2D.Double(10, 10), new Point2D.Double(110, 10) }, ab.getPoints());
    assertArrayEquals(new Point2D[] { new Point2D.Double(110, 10), new Point2D.Double(10, 110) }, bc.getPoints());
    assertEquals(2, bc.getPathPointCount());
    assertEquals(0, straight.getPathPointCount());
    assertEquals(3, away.getPathPointCount());
  }

  @Test
  public void savedManagerIsReadBackWithTheSameComponentsAfterPostProcessing() throws IOException {
    LxGraph g = new LxGraph();
    LxRectangle a = rect(g, "a", 0, 0, 20, 20), b = rect(g, "b", 100, 0, 20, 20);
    LxLink l = new LxLink(g, a.getHandle(0), b.getHandle(0));
    Probe m = new Probe();
    m.setBounds(5, 6, 70, 80);
    g.add(m);
    m.add(b);
    m.add(l);
    m.add(a);
    m.setPropagate(false);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The saved manager holds b, l and a in that order, with propagation off and bounds 5, 6, 70,
    // 80.
    m.saveAsJLX(out);

    Probe read = new Probe();
    g.add(read);
    // Reading leaves the manager empty; only the post-processing step fills in its components, in
    // the saved stacking order.
    read.readFromJLX(new ByteArrayInputStream(out.toByteArray()), "3.4.0");
    assertEquals(0, read.getComponentCount());
    LxSaveUtils.runPostProcessing();
    assertOrder(read, b, l, a);
    // The version passed to readFromJLX is kept as the file version; a manager that was never read
    // has none.
    assertEquals("3.4.0", read.getFileVersion());
    assertNull(m.getFileVersion());
    assertFalse(read.getPropagate());
    assertEquals(m.getBounds2D(), read.getBounds2D());
  }

  @Test
  public void fitPolicyReadsBackItsValueAndNullForAnUnknownOne() throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // A known policy is followed by a bare int 9, which matches no policy and so reads back as
    // null.
    FitPolicy.AS_NEEDED.saveAsJLX(out);
    LxSaveUtils.writeInt(out, 9);
    InputStream in = new ByteArrayInputStream(out.toByteArray());
    assertSame(FitPolicy.AS_NEEDED, FitPolicy.readFromJLX(in));
    assertNull(FitPolicy.readFromJLX(in));
  }

  /**
   * Depth-first search by trimmed button text; returns the first match, or null when none is
   * found.
   */
  private static AbstractButton button(Container c, String text) {
    for (Component child : c.getComponents()) {
      if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText().trim())) {
        return (AbstractButton) child;
      }
      if (child instanceof Container) {
        AbstractButton found = button((Container) child, text);
        if (found != null) return found;
      }
    }
    return null;
  }

  /** Opens the manager's settings dialog the way a host does. */
  private static SettingsDialog openSettings(LxLayoutManager m) {
    // performAction returns true for a handled action, and the dialog must then be showing.
    assertTrue(m.performAction(LxLayoutManager.SETTINGS_DIALOG_ACTION));
    assertTrue(m.getSettingsDialog().isShowing());
    return m.getSettingsDialog();
  }

  @Test
  public void settingsDialogPropagatesAppliesReordersAndCloses() throws Exception {
    final Probe m = new Probe(), inner = new Probe();
    m.add(inner);
    final List<String> log = new ArrayList<>();
    // The dialog is Swing, so all of this runs on the event thread; invokeAndWait lets a failed
    // assertion there fail the test.
    SwingUtilities.invokeAndWait(() -> {
      SettingsDialog d = openSettings(m);
      // Each listener logs the run count at the moment it is called.
      d.addApplyListener(e -> log.add("first after " + m.runs + " runs"));
      d.addApplyListener(e -> log.add("second after " + m.runs + " runs"));
      AbstractButton propagate = button(d, "Propagate");
      assertTrue(propagate.isSelected());
      propagate.doClick();
      button(d, "Apply").doClick();
      // The listener added last is called first, and both are called before the layout runs, so 0
      // runs are logged.
      assertEquals(Arrays.asList("second after 0 runs", "first after 0 runs"), log);
      assertEquals(1, m.runs.get());
      // The unticked box was applied before the run, so inner is not run.
      assertFalse(m.getPropagate());
      assertEquals(0, inner.runs.get());
      // Reorder runs the layout again without calling the apply listeners.
      button(d, "Reorder").doClick();
      assertEquals(2, m.runs.get());
      assertEquals(2, log.size());
      button(d, "Close").doClick();
      assertFalse(d.isVisible());
      // Reopening shows the same dialog instance.
      assertSame(d, openSettings(m));
      // A typed Escape on a control inside the dialog is handled by a key binding that hides the
      // dialog.
      KeyEvent esc = new KeyEvent(button(d, "Close"), KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '\u001b');
      assertTrue(SwingUtilities.processKeyBindings(esc));
      assertFalse(d.isVisible());
    });
  }

  @Test
  public void settingsDialogNumberErrorShowsTheErrorBoxAndCancelsTheRun() throws Exception {
    final Probe m = new Probe();
    final List<Double> values = new ArrayList<>();
    final List<String> boxes = Collections.synchronizedList(new ArrayList<>());
    // The error box is modal: a timer, served while it is up, closes it.
    final Timer closer = new Timer(50, e -> {
      for (Window w : Window.getWindows()) {
        // The settings dialog itself is skipped; an error box's content pane holds its JOptionPane
        // first.
        if (w.isShowing() && w instanceof JDialog && w != m.getSettingsDialog()) {
          JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
          boxes.add(((JDialog) w).getTitle() + ": " + pane.getMessage());
          w.dispose();
        }
      }
    });
    SwingUtilities.invokeAndWait(() -> {
      SettingsDialog d = openSettings(m);
      // A number field starting at 1.5, whose value each apply records.
      JDoubleField field = new JDoubleField(d, 1.5);
      d.getMainPanel().add(field);
      d.addApplyListener(e -> values.add(field.getValue()));
      // Text that is not a number: Apply shows one error box, still calls the listener, which gets
      // NaN, and does not run the layout.
      field.setText("one");
      closer.start();
      button(d, "Apply").doClick();
      assertEquals(Arrays.asList("Layout error: Field content is not a valid real number"), boxes);
      assertTrue(Double.isNaN(values.get(0)));
      assertEquals(0, m.runs.get());
      // A valid number is read as 2.5, the layout runs once, and no further error box appears.
      field.setText("2.5");
      button(d, "Apply").doClick();
      closer.stop();
      assertEquals(2.5, values.get(1), 0);
      assertEquals(1, m.runs.get());
      assertEquals(1, boxes.size());
    });
  }
}
