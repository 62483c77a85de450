/*
 * Checks, for six layout classes, that each class's static createInteractively, given a view, lets
 * a left-button drag in that view add one layout of that class to the view's graph, sized to the
 * dragged rectangle. The method is called by reflection so that one loop covers every class, each
 * with a new graph and view of its own.
 */
package com.gardaria.jloox.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gardaria.jloox.LxAbstractView;
import com.gardaria.jloox.LxGraph;
import com.gardaria.jloox.LxView;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class CreateInteractivelyTest {

  /**
   * Dispatches a one-click left-button event at x, y straight to the view, with no modifiers.
   */
  private static void mouse(Component view, int id, int x, int y) {
    view.dispatchEvent(new MouseEvent(view, id, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
  }

  /** Each layout's own createInteractively adds one of its class, of the rectangle dragged in the view. */
  @Test
  public void createInteractivelyAddsALayoutOfTheDraggedRectangle() throws Exception {
    Class[] classes = { LxAlignLayout.class, LxBusLayout.class, LxCircularLayout.class,
        LxDeclutterLayout.class, LxLabelOptimizer.class, LxTableLayout.class };
    for (int i = 0; i < classes.length; i++) {
      final Class cls = classes[i];
      final LxGraph graph = new LxGraph();
      final LxView view = new LxView(graph);
      SwingUtilities.invokeAndWait(new Runnable() {
        public void run() {
          try {
            // The method is static, hence the null receiver; any failure is rethrown so that the
            // test fails.
            cls.getMethod("createInteractively", LxAbstractView.class).invoke(null, view);
          } catch (Exception e) {
            throw new AssertionError(e);
          }
          // The rectangle is the one at the release, not at the last drag.
          mouse(view, MouseEvent.MOUSE_PRESSED, 10, 20);
          mouse(view, MouseEvent.MOUSE_DRAGGED, 60, 120);
          mouse(view, MouseEvent.MOUSE_RELEASED, 110, 220);
        }
      });
      // The class name in each message tells which layout failed.
      assertEquals(cls.getName(), 1, graph.getComponentCount());
      assertTrue(cls.getName(), cls.isInstance(graph.getComponent(0)));
      assertEquals(cls.getName(), new Rectangle2D.Double(10, 20, 100, 200), graph.getComponent(0).getBounds2D());
    }
  }
}
