/*
 * Tests the align layout on three rectangles in a 300 x 200 box, checking where each pair of axis
 * methods puts them, ordered by list or by position, in both orientations, with labels, with links
 * refused, through the settings dialog and after saving and reading back. Each check runs the
 * layout and compares top-left corners. Runs move the components, so a later check in the same
 * test starts from the positions an earlier one left, and with position order that can change the
 * order used.
 */
package com.gardaria.jloox.layout;

import static com.gardaria.jloox.layout.LxAlignLayout.CENTER_METHOD;
import static com.gardaria.jloox.layout.LxAlignLayout.EVEN_METHOD;
import static com.gardaria.jloox.layout.LxAlignLayout.EVEN_USE_SIZE_METHOD;
import static com.gardaria.jloox.layout.LxAlignLayout.LEFT_TOP_METHOD;
import static com.gardaria.jloox.layout.LxAlignLayout.NONE_METHOD;
import static com.gardaria.jloox.layout.LxAlignLayout.RIGHT_BOTTOM_METHOD;
import static com.gardaria.jloox.layout.LxCircularLayoutTest.button;
import static com.gardaria.jloox.layout.LxCircularLayoutTest.find;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.gardaria.jloox.LxComponent;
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

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class LxAlignLayoutTest {

    private final LxGraph graph = new LxGraph();

    /**
     * A 300 x 200 layout at the origin holding, in list order, a (50 x 20), b (30 x 40) and
     * c (40 x 30); by position their order is b, c, a.
     */
    private LxAlignLayout layout() {
        LxAlignLayout layout = new LxAlignLayout(graph, new Rectangle2D.Double(0, 0, 300, 200));
        layout.add(new LxRectangle(graph, new Rectangle2D.Double(200, 100, 50, 20)));
        layout.add(new LxRectangle(graph, new Rectangle2D.Double(0, 0, 30, 40)));
        layout.add(new LxRectangle(graph, new Rectangle2D.Double(100, 50, 40, 30)));
        // The runs below put gaps of 20 between neighbours in CENTER, and LEFT_TOP and
        // RIGHT_BOTTOM also keep half of it, 10, from the edge.
        layout.setFixedSpacing(20);
        return layout;
    }

    /** Runs with these methods and checks the top-left corners of a, b and c. */
    private static void check(LxAlignLayout layout, int alignMethod, int normalMethod, double[] xs, double[] ys) {
        layout.setAlignAxisMethod(alignMethod);
        layout.setNormalAxisMethod(normalMethod);
        // A successful run returns 0 here.
        assertEquals(0, layout.run());
        checkCorners(layout, xs, ys);
    }

    private static void checkCorners(LxAlignLayout layout, double[] xs, double[] ys) {
        for (int i = 0; i < 3; i++) {
            LxComponent c = layout.getComponent(i);
            // A tolerance, since some expected corners are thirds.
            assertEquals("x of " + i, xs[i], c.getX(), 1e-6);
            assertEquals("y of " + i, ys[i], c.getY(), 1e-6);
        }
    }

    @Test
    public void horizontalMethodsInListOrder() {
        LxAlignLayout layout = layout();
        layout.setOrder(LxAlignLayout.LIST_ORDER);
        // Centres at 0, 100 and 200, vertically centred
        check(layout, EVEN_METHOD, CENTER_METHOD, new double[] {-25, 85, 180}, new double[] {90, 80, 85});
        // Gaps of (300 - 120) / 3 = 60 after each, tops on the top edge
        check(layout, EVEN_USE_SIZE_METHOD, LEFT_TOP_METHOD, new double[] {0, 110, 200}, new double[] {0, 0, 0});
        // A run of 160 centred, bottoms on the bottom edge
        check(layout, CENTER_METHOD, RIGHT_BOTTOM_METHOD, new double[] {70, 140, 190}, new double[] {180, 160, 170});
        // Half a spacing from the edge; the normal axis is left alone
        check(layout, LEFT_TOP_METHOD, NONE_METHOD, new double[] {10, 80, 130}, new double[] {180, 160, 170});
        // Ends half a spacing from the right edge and stacks leftward: c at 290 - 40 = 250, b at
        // 250 - 20 - 30 = 200, a at 200 - 20 - 50 = 130.
        check(layout, RIGHT_BOTTOM_METHOD, CENTER_METHOD, new double[] {130, 200, 250}, new double[] {90, 80, 85});
        layout.getComponent(0).setLocation(7, 8);
        // NONE on both axes moves nothing: a keeps the corner set by hand, and b and c keep the
        // previous run's.
        check(layout, NONE_METHOD, NONE_METHOD, new double[] {7, 200, 250}, new double[] {8, 80, 85});
    }

    @Test
    public void positionOrderInBothOrientations() {
        LxAlignLayout layout = layout();
        // The defaults: even centres in a row by x position (b, c, a), vertically centred
        assertEquals(0, layout.run());
        // Centres at 0, 100 and 200 go to b, c and a, so a's corner is 200 - 25 = 175 and b's is 0
        // - 15 = -15.
        checkCorners(layout, new double[] {175, -15, 80}, new double[] {90, 80, 85});

        // Vertically, by y position: b, c, a again from the start positions
        layout = layout();
        // Vertically the align axis is y and the normal axis x, and ordering by y gives b, c, a.
        layout.setOrientation(LxAlignLayout.VERTICAL);
        // From y = 10: b at 10, c at 10 + 40 + 20 = 70, a at 70 + 30 + 20 = 120; right edges on x
        // = 300.
        check(layout, LEFT_TOP_METHOD, RIGHT_BOTTOM_METHOD, new double[] {250, 270, 260}, new double[] {120, 10, 70});
        // Heights total 90, so each gap is (200 - 90) / 3 = 110 / 3: c at 40 + 110 / 3 = 230 / 3
        // and a at 230 / 3 + 30 + 110 / 3 = 430 / 3.
        check(layout, EVEN_USE_SIZE_METHOD, LEFT_TOP_METHOD, new double[] {0, 0, 0}, new double[] {430 / 3., 0, 230 / 3.});
        // Centres at 0, 200 / 3 and 400 / 3, a step of 200 / 3; the x centre is 150, so a sits at
        // 150 - 25 = 125.
        check(layout, EVEN_METHOD, CENTER_METHOD, new double[] {125, 135, 130}, new double[] {400 / 3. - 10, -20, 200 / 3. - 15});
    }

    @Test
    public void rightBottomPutsTheLabelInclusiveBoxOnTheEdge() {
        // Runs once for each of the two orientation values.
        for (int orientation = 0; orientation < 2; orientation++) {
            LxAlignLayout layout = new LxAlignLayout(graph, new Rectangle2D.Double(0, 0, 400, 200));
            LxRectangle r = new LxRectangle(graph, new Rectangle2D.Double(0, 0, 40, 20));
            r.addLabel(new LxLabel("label text", 0, 1.5));
            layout.add(r);
            layout.setIncludingComponentLabels(true);
            layout.setOrientation(orientation);
            layout.setNormalAxisMethod(RIGHT_BOTTOM_METHOD);
            assertEquals(0, layout.run());
            // The box under the label ends on the bottom (right) edge.
            Rectangle2D box = r.getStrokedBounds2D();
            boolean horizontal = orientation == LxAlignLayout.HORIZONTAL;
            // The far edge of the box on the normal axis, y when horizontal and x when vertical,
            // lies on the layout's edge.
            assertEquals(horizontal ? 200 : 400, horizontal ? box.getMaxY() : box.getMaxX(), 1e-6);
        }
    }

    @Test
    public void linksAreRefused() {
        LxAlignLayout layout = layout();
        LxLink link = new LxLink(graph, layout.getComponent(0).getHandle(0), layout.getComponent(1).getHandle(0));
        // Both add forms refuse a link, and afterwards the layout still holds only its three
        // rectangles.
        try {
            layout.add(link);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            layout.add(link, 0);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertEquals(3, layout.getComponentCount());
    }

    @Test
    public void settingsDialogApplyChangesTheSettingsAndRuns() throws Exception {
        final LxAlignLayout layout = layout();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // The settings are changed only through the dialog's controls, and the getters
                // read them back after Apply.
                layout.performAction(LxLayoutManager.SETTINGS_DIALOG_ACTION);
                Container dialog = layout.getSettingsDialog();
                try {
                    // The first number field in the dialog is the spacing field.
                    JTextField spacing = (JTextField) find(dialog, LxLayoutManager.SettingsDialog.JDoubleField.class, null).get(0);
                    // The spacing is only offered to the methods that use it.
                    assertFalse(spacing.isEnabled());
                    button(dialog, "List Order").setSelected(true);
                    button(dialog, "Vertical").setSelected(true);
                    button(dialog, "Top/Left").setSelected(true);
                    // Choosing Top/Left enables the field.
                    assertTrue(spacing.isEnabled());
                    spacing.setText("10");
                    // The second "Bottom/Right" is the normal axis one.
                    ((AbstractButton) find(dialog, AbstractButton.class, "Bottom/Right").get(1)).setSelected(true);
                    button(dialog, "Apply").doClick();
                } finally {
                    // Disposed in finally so that a failed assertion still closes the dialog.
                    layout.getSettingsDialog().dispose();
                }
            }
        });
        assertEquals(LxAlignLayout.LIST_ORDER, layout.getOrder());
        assertEquals(LxAlignLayout.VERTICAL, layout.getOrientation());
        assertEquals(LEFT_TOP_METHOD, layout.getAlignAxisMethod());
        assertEquals(RIGHT_BOTTOM_METHOD, layout.getNormalAxisMethod());
        assertEquals(10, layout.getFixedSpacing(), 0);
        // List order a, b, c stacked down from 5, half the new spacing: a at 5, b at 5 + 20 + 10 =
        // 35, c at 35 + 40 + 10 = 85; right edges on x = 300.
        checkCorners(layout, new double[] {250, 270, 260}, new double[] {5, 35, 85});
    }

    @Test
    public void saveAndReadBack() throws Exception {
        LxAlignLayout layout = layout();
        layout.setAlignAxisMethod(RIGHT_BOTTOM_METHOD);
        layout.setNormalAxisMethod(NONE_METHOD);
        layout.setOrientation(LxAlignLayout.VERTICAL);
        layout.setOrder(LxAlignLayout.LIST_ORDER);
        layout.setFixedSpacing(12.5);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        layout.saveAsJLX(out);

        // Built empty and filled by readFromJLX; it is added to the graph before post-processing,
        // which restores its components.
        LxAlignLayout read = new LxAlignLayout();
        read.readFromJLX(new ByteArrayInputStream(out.toByteArray()), "3.4.0");
        graph.add(read);
        LxSaveUtils.runPostProcessing();
        assertEquals(RIGHT_BOTTOM_METHOD, read.getAlignAxisMethod());
        assertEquals(NONE_METHOD, read.getNormalAxisMethod());
        assertEquals(LxAlignLayout.VERTICAL, read.getOrientation());
        assertEquals(LxAlignLayout.LIST_ORDER, read.getOrder());
        assertEquals(12.5, read.getFixedSpacing(), 0);
        assertEquals(layout.getBounds2D(), read.getBounds2D());
        // The same rectangle objects come back, in the same order.
        assertArrayEquals(layout.getComponents(), read.getComponents());
    }
}
