/*
 * Spreads a set of graph components apart so that their boxes stop overlapping at the zoom in use,
 * and remembers where each one started. preCalculate starts from the largest double and lowers the
 * zoom step by step. Each step finds the highest zoom at which two groups first touch, or at which
 * a group reaches coordinate 0, then merges or pins them. It stores per-step center and offset
 * arrays, so a component sits at center plus offset divided by zoom. performLayout first nudges
 * components that share a center, then calls preCalculate, picks the step for the zoom in use and
 * moves every component, on the Swing event thread when running on a layout thread. The layout
 * listener keeps the table of original centers in step with added and removed components, and
 * postpaint draws arrows between new and original centers using the last run's step and zoom.
 */
package com.gardaria.jloox.layout;

import com.gardaria.jloox.LxAbstractGraph;
import com.gardaria.jloox.LxAbstractRectangle;
import com.gardaria.jloox.LxAbstractView;
import com.gardaria.jloox.LxComponent;
import com.gardaria.jloox.LxContainer;
import com.gardaria.jloox.LxElement;
import com.gardaria.jloox.LxLayoutEvent;
import com.gardaria.jloox.LxLayoutListener;
import com.gardaria.jloox.LxLayoutManager;
import com.gardaria.jloox.LxSaveUtils;

import java.awt.BasicStroke;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * This layout aims at reducing overlapping of graph elements. Also known as
 * declutter.
 * @see com.gardaria.jloox.LxLayoutManager
 */
public class LxDeclutterLayout extends LxLayoutManager {
    /**
     * Key for resources.
     */
    private static final String ACTION = "declutter-settings-dialog";

    /**
     * Key for resources.
     */
    private static final String DIALOG_TITLE = ACTION + "Title";

    /**
     * Key for resources.
     */
    private static final String DIALOG_PADDING_LABEL = ACTION + "PaddingLabel";

    /**
     * Key for resources.
     */
    private static final String DIALOG_LINE_THICKNESS_LABEL = ACTION
            + "LineThicknessLabel";

    /**
     * Key for resources.
     */
    private static final String DIALOG_DRAW_ARROWS_LABEL = ACTION
            + "DrawArrowsLabel";

    /**
     * Key for resources.
     */
    private static final String DIALOG_ZOOM_ARROWS_LABEL = ACTION
            + "ZoomArrowsLabel";

    /**
     * Shared scratch line that every instance's postpaint reuses for each arrow shaft, rather than
     * allocating one per arrow.
     */
    private static final transient Line2D.Double connection = 
        new Line2D.Double(0.0, 0.0, 1.0, 1.0);
    
    /**
     * Shared scratch transform that postpaint resets for each arrow head to place, scale and turn
     * it.
     */
    private static final transient AffineTransform transform = 
        new AffineTransform();

    /**
     * Triangle with its tip at the origin and an 8-unit base 6 units back along negative y, so
     * untransformed it points toward positive y.
     */
    private static final transient Shape FILLED_ARROW;
    
    static {
        GeneralPath gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
        gp.moveTo(0, 0);
        gp.lineTo(4, -6);
        gp.lineTo(-4, -6);
        gp.closePath();
        FILLED_ARROW = gp;
    }
    
    /**
     * Maps each managed component to the center it had before decluttering; preCalculate starts
     * every run from these points.
     */
    private final transient Hashtable originalPositions = new Hashtable();
    
    /**
     * Adding a component records its current center as its original one. Removing a component puts
     * it back at its original center and forgets it. Both events mark the cached steps stale.
     */
    private final transient LxLayoutListener selfListener = new LxLayoutListener() {
        public void componentAdded(LxLayoutEvent e) {
            preCalculationDirty = true;
            LxComponent comp = e.getComponent();
            RectangularShape bounds = getComponentBounds(comp);
            originalPositions.put(comp, 
                new Point2D.Double(bounds.getCenterX(), bounds.getCenterY()));
        }

        public void componentRemoved(LxLayoutEvent e) {
            preCalculationDirty = true;
            LxComponent comp = e.getComponent();
            Point2D position= (Point2D) originalPositions.get(comp);
            // Undoes whatever this layout did to the component's position.
            setComponentCenterX(comp, position.getX());
            setComponentCenterY(comp, position.getY());
            originalPositions.remove(comp);
        }
        
        public void componentRestacked(LxLayoutEvent e) {
            /* noop */
        }
    };
    
    /**
     * Indexed [step][component]: the x center of the component's group at that step; at step 0 it
     * is the component's original center.
     */
    private transient double centerX[][] = null;

    /**
     * Same as centerX, for y.
     */
    private transient double centerY[][] = null;

    /**
     * Half-height in zoomed units, including stroke or labels; plus gap it is the half-extent used
     * for collisions.
     */
    private transient double componentHeight[] = null;

    /**
     * Half-width in zoomed units, including stroke or labels; plus gap it is the half-extent used
     * for collisions.
     */
    private transient double componentWidth[] = null;
    
    /**
     * Components in the order used by every per-component array; null when the cache has been
     * dropped.
     */
    private transient LxComponent[] components = null;
    
    /**
     * Indexed [step][component]: x offset in zoomed units, so the component sits at centerX +
     * deltaX / zoom; all zero at step 0.
     */
    private transient double deltaX[][] = null;

    /**
     * Same as deltaX, for y.
     */
    private transient double deltaY[][] = null;

    /**
     * zoomFactors[k] is the zoom at which step k ends because the next collision or pinning occurs
     * there; step k+1 applies below it.
     */
    private transient double zoomFactors[] = null;

    /**
     * Set by membership changes, padding changes and reset; preCalculate then treats every current
     * center as original and rebuilds.
     */
    private transient boolean preCalculationDirty = true;
    
    /**
     * Zoom applied by the last performLayout. preCalculate uses it to tell hand-moved components
     * apart, and postpaint uses it to place arrows.
     */
    private transient double lastRunZoom = 1;
    
    /**
     * Step applied by the last performLayout; 0 means components kept their original centers.
     */
    private transient int lastRunIndex = 0;
    
    /**
     * Number of steps computed after step 0.
     */
    private transient int zoomFactorCount = 0;
    
    private boolean drawArrows = false;

    /**
     * When true, arrow heads and line thickness are divided by the last run's zoom.
     */
    private boolean nonZoomableArrows = true;

    /**
     * Added to every half-width and half-height, so two components end at least twice this apart
     * in zoomed units.
     */
    private double gap = 0.0;

    /**
     * Zoom used to choose the step when positive; 0 makes performLayout use the largest zoom among
     * the graph's views.
     */
    private double referenceZoomFactor = 0.0;

    private float arrowLineThickness = 1.0f;

    /**
     * Creates an empty LxDeclutterLayout.
     */
    public LxDeclutterLayout() {
        // Each constructor registers the listener so membership changes reach originalPositions.
        addLayoutListener(selfListener);
    }
    
    /**
     * Creates a LxDeclutterLayout managing the components of the given
     * container.
     */
    public LxDeclutterLayout(LxContainer container) {
        super(container);
        addLayoutListener(selfListener);
    }
    
    /**
     * Creates a LxDeclutterLayout managing the components included in the
     * given rectangle.
     */
    public LxDeclutterLayout(Rectangle2D area) {
        super(area);
        addLayoutListener(selfListener);
    }
    
    /**
     * Creates a LxDeclutterLayout managing the components of the given
     * container included in the given rectangle.
     */
    public LxDeclutterLayout(LxContainer container, Rectangle2D area) {
        super(container, area);
        addLayoutListener(selfListener);
    }

    /**
     * Starts interactive creation of a declutter layout in the view through the rectangle creation
     * helper.
     */
    public static void createInteractively(LxAbstractView view) {
        LxAbstractRectangle.createInteractively(LxDeclutterLayout.class, view);
    }
    
    public void setArrowLineThickness(float newArrowLineThickness) {
        if (this.arrowLineThickness != newArrowLineThickness) {
            this.arrowLineThickness = newArrowLineThickness;
            // Only a repaint is needed; thickness plays no part in the computed steps.
            fireVisualChanged();
        }
    }

    public float getArrowLineThickness() {
        return this.arrowLineThickness;
    }
    
    /**
     * Defines if this layout must draw an arrow between original position of the
     * element and its new proposed position. <code>false</code> by default.
     */
    public void setDrawArrows(boolean drawArrows) {
        if (this.drawArrows != drawArrows) {
            this.drawArrows = drawArrows;
            fireVisualChanged();
        }
    }
    
    public boolean getDrawArrows() {
        return this.drawArrows;
    }

    public void setNonZoomableArrows(boolean newNonZoomableArrows) {
        if (this.nonZoomableArrows != newNonZoomableArrows) {
            this.nonZoomableArrows = newNonZoomableArrows;
            // The flag only affects what postpaint draws, so a repaint is requested only while
            // arrows are shown.
            if (this.drawArrows) {
                fireVisualChanged();
            }
        }
    }

    public boolean getNonZoomableArrows() {
        return this.nonZoomableArrows;
    }

    /**
     * Assigns the padding between objects.
     */
    public void setObjectPadding(double padding) {
        if (gap != padding) {
            gap = padding;
            // Marks the steps stale; components move only at the next layout.
            preCalculationDirty = true;
        }
    }
    
    public double getObjectPadding() {
        return gap;
    }
    
    public void dontUseReferenceZoomFactor() {
        // Only step selection in performLayout reads this, so the cached steps stay valid.
        this.referenceZoomFactor = 0.0;
    }
    
    /**
     * Records the changes that may have occured since the last layout,
     * such as changed components or moved elements, and computes the
     * successive declutter steps. This does not move any object.
     */
    public void preCalculate() {
        // A stale cache drops the component array, so the else branch below records every current
        // center as original.
        if (preCalculationDirty) {
            components = null;
        }
        // For each component, compares its center with where the last run put it: the applied
        // step's center plus delta divided by lastRunZoom. A gap above 0.001 on either axis means
        // the component was moved by hand, and its current center becomes its original. Example:
        // center 100, delta 20 and last zoom 2 give 110, so a component now at 130 is re-recorded
        // at 130.
        if (components != null) {
            double[] lcenterX = centerX[lastRunIndex];
            double[] lcenterY = centerY[lastRunIndex];
            double[] ldeltaX = deltaX[lastRunIndex];
            double[] ldeltaY = deltaY[lastRunIndex];
            int n = getComponentCount();
            double zf = 1.0d / lastRunZoom;
            for (int i = 0; i < n; i++) {
                LxComponent comp = components[i];
                RectangularShape bounds = getComponentBounds(comp);
                double epsilon = 0.001;
                boolean isThereAnyChange = 
                    Math.abs(bounds.getCenterX()-(lcenterX[i]+zf*ldeltaX[i])) 
                    > epsilon ||
                    Math.abs(bounds.getCenterY()-(lcenterY[i]+zf*ldeltaY[i])) 
                    > epsilon;
                if (isThereAnyChange)
                    originalPositions.put(comp, 
                        new Point2D.Double(
                                bounds.getCenterX(), bounds.getCenterY()));
            }
        } else {
            LxComponent[] comps = getComponents();
            for (int i=0; i<getComponentCount(); i++) {
                LxComponent comp = comps[i];
                RectangularShape bounds = getComponentBounds(comp);
                originalPositions.put(comp, new Point2D.Double(bounds.getCenterX(), bounds.getCenterY()));
            }
        }
        // With no components the method stops; if the cache was stale, components stays null.
        int n = getComponentCount();
        if (n == 0) {
            return;
        }
        
        // Arrays are reallocated only when the count changed. The step arrays hold 2n entries:
        // step 0 plus up to 2n-1 steps from the loop below.
        if ((components == null) || (n != components.length)) {
            centerX = new double[n<<1][];
            centerY = new double[n<<1][];
            deltaX = new double[n<<1][];
            deltaY = new double[n<<1][];
            zoomFactors = new double[n<<1];
            componentWidth = new double[n];
            componentHeight = new double[n];
        }
        

        components = getComponents();
        
        // prepare various data...
        double zoomIntersections[][] = new double[n][n];
        // zoomIntersections caches each pair's collision zoom across steps. componentIndex holds
        // each component's group id, the index of the group's representative member. The fixed
        // flags, componentX, componentY and componentWeight are indexed by that id.
        boolean[] componentChanged = new boolean[n];
        int[] componentIndex = new int[n];
        double[] componentX = new double[n];
        double[] componentY = new double[n];
        double[] componentWeight = new double[n];
        boolean[] xFixedComponent = new boolean[n];
        boolean[] yFixedComponent = new boolean[n];
        double[] endX = new double[n];
        double[] endY = new double[n];
        
        // Step 0 is every component at its original center with zero offset.
        centerX[0] = endX;
        centerY[0] = endY;
        
        deltaX[0] = new double[n];
        deltaY[0] = new double[n];

        LxAbstractGraph graph = components[0].getGraph();
        // Zoomable components are measured at view 0's zoom, others at zoom 1. Each component
        // starts as its own group and is flagged changed, so every pair is computed on the first
        // pass.
        for (int i = n-1; i >= 0; i--) {
            LxComponent comp = components[i];
            // use the recorded position rather than the current one
            Point2D pos = (Point2D) originalPositions.get(comp);
            double posX = pos.getX();
            double posY = pos.getY();
            double strokeThickness = 
                (comp instanceof LxElement ? ((LxElement) comp).getLineThickness() : 
                0.0d);
            double zoom = 1;
            if (comp.isZoomable()) {
                zoom = graph.getView(0).getZoomFactor();
            }
            componentIndex[i] = i;

            if (isIncludingComponentLabels()) {
                componentWidth[i] = 
                    0.5d * comp.getStrokedBounds2D().getWidth() * zoom;
                componentHeight[i] = 
                    0.5d * comp.getStrokedBounds2D().getHeight() * zoom;
            } else {
                componentWidth[i] =
                    0.5d * (comp.getWidth() + strokeThickness) * zoom;
                componentHeight[i] = 
                    0.5d * (comp.getHeight() + strokeThickness) * zoom;
            }
            componentX[i] = posX;
            componentY[i] = posY;
            // Group weight; merged group centers are weighted by it.
            componentWeight[i] = getComponentWeight(comp);
            endX[i] = posX;
            endY[i] = posY;
            componentChanged[i] = true;
        }
        zoomFactorCount = 0;
        
        // consider zoom valid if > 0
        double firstZoomFactor = Double.MAX_VALUE;
        // Each pass finds the highest zoom, at or below the previous step's zoom, at which
        // something collides or reaches 0, and builds the next step from it. Passes stop when
        // nothing more collides, when 2n-1 steps exist, or when the zoom is no longer positive.
        for (int k0 = 0; (k0 < ((n << 1) - 1 ))&&(firstZoomFactor > 0);) {
            double[] ecX = centerX[k0];
            double[] ecY = centerY[k0];
            double[] edX = deltaX[k0];
            double[] edY = deltaY[k0];
            
            // Inverse of the previous step's zoom; posXi and posXj place components as they stand
            // at that zoom.
            double zf0 = 1.0d / firstZoomFactor;
            
            double maxZoomFactor = -1;
            // After the scan, maxi -1 or -2 means group maxj gets pinned on x or y; maxi >= 0
            // means components maxi and maxj collide.
            int maxi = -3;
            int maxj = -3;

            for (int i = 0; i < n; i++) {
                
                // An interrupted layout thread abandons the work; preCalculationDirty stays set,
                // so the next call starts over.
                if (Thread.currentThread() == _layoutThread && !_layoutThread.isGoing()) {
                    return;
                }
                
                double cxi = ecX[i];
                double cyi = ecY[i];
                double dxi = edX[i];
                double dyi = edY[i];
                double Wi = componentWidth[i] + gap;
                double Hi = componentHeight[i] + gap;
                int idi = componentIndex[i];
                boolean hasChangedi = componentChanged[i];

                double posXi = cxi + zf0 * dxi;
                double posYi = cyi + zf0 * dyi;
                
                if (!xFixedComponent[idi]) {
                    // Zoom z at which the edge reaches coordinate 0, from z * cx + dx = W.
                    // Example: cx 50, dx 0 and W 10 give 0.2.
                    double zoomFactor = (Wi - dxi) / cxi;
                    if ((zoomFactor > 0) && (zoomFactor > maxZoomFactor)) {
                        maxZoomFactor = zoomFactor;
                        maxi = -1;
                        maxj = i;
                    }
                }

                if (!yFixedComponent[idi]) {
                    double zoomFactor = (Hi - dyi) / cyi;
                    if ((zoomFactor > 0) && (zoomFactor > maxZoomFactor)) {
                        maxZoomFactor = zoomFactor;
                        maxi = -2;
                        maxj = i;
                    }
                }

                // Members of the same group are skipped. When neither component changed in the
                // last step, the cached zoom is reused.
                for (int j = 0; j < i; j++) {
                    if (idi == componentIndex[j]) {
                        continue;
                    }

                    double zoomFactor = -1;
                    if (!hasChangedi && !componentChanged[j]) {
                        zoomFactor = zoomIntersections[i][j];
                    } else {

                        double cxj = ecX[j];
                        double cyj = ecY[j];

                        double dxj = edX[j];
                        double dyj = edY[j];

                        double Wj = componentWidth[j] + gap;
                        double Hj = componentHeight[j] + gap;

                        double posXj = cxj + zf0 * dxj;
                        double posYj = cyj + zf0 * dyj;

                        double zoomFactorX, zoomFactorY;
                        boolean alignedX, alignedY;

                        // With equal centers the x distance no longer shrinks as zoom falls, so x
                        // cannot be what triggers this collision.
                        if (cxi == cxj) {
                            zoomFactorX = firstZoomFactor;

                            alignedX = dxi + Wi >= dxj - Wj || dxj + Wj >= dxi - Wi;
                        } else {
                            // Solving z * (cxj - cxi) + dxj - dxi = Wi + Wj gives the zoom at
                            // which the x extents start to touch; the branches only order the
                            // pair. Example: centers 0 and 100, zero offsets and half-widths 20
                            // and 30 give z = 50 / 100 = 0.5.
                            if (posXi < posXj) {
                                // no side pass
                                zoomFactorX = (dxi - dxj + Wi + Wj)
                                    / (cxj - cxi);
                                // True when the x extents already overlap at the previous step's
                                // zoom.
                                alignedX = (cxj - cxi) <= zf0 * (dxi + Wi - dxj + Wj);
                            } else if (posXj < posXi) {
                                // side pass
                                zoomFactorX = (dxj - dxi + Wj + Wi)
                                    / (cxi - cxj);
                                alignedX = (cxi - cxj) <= zf0 * (dxj + Wj - dxi + Wi);
                            } else {
                                zoomFactorX = firstZoomFactor;
                                alignedX = true;
                            }
                        }

                        if (cyi == cyj) {
                            // computed but not used
                            double zoomFactorYSame = firstZoomFactor;
                            boolean alignedYSame = dyi + Hi >= dyj - Hj || dyj + Hj >= dyi - Hi;
                        }
                        // Same computation on y.
                        if (posYi < posYj) {
                            // no side pass
                            zoomFactorY = (dyi - dyj + Hi + Hj)
                                / (cyj - cyi);

                            alignedY = (cyj - cyi) <= zf0 * (dyi + Hi - dyj + Hj);
                        } else if (posYj < posYi) {
                            // side pass
                            zoomFactorY = (dyj - dyi + Hj + Hi)
                                / (cyi - cyj);
                            alignedY = (cyi - cyj) <= zf0 * (dyj + Hj - dyi + Hi);
                        } else {
                            zoomFactorY = firstZoomFactor;

                            alignedY = true;
                        }

                        // A collision needs overlap on both axes. If both already overlap, the
                        // pair collides at once at the previous zoom. If only one overlaps, it
                        // collides when the other axis meets, provided that zoom is positive and
                        // not above the previous one. If neither overlaps, it collides at the
                        // lower of the two meeting zooms, once both have met. Any other case
                        // leaves -1.
                        if (alignedX) {
                            if (alignedY) {
                                zoomFactor = firstZoomFactor;
                            } else if (zoomFactorY > 0
                                && zoomFactorY <= firstZoomFactor
                                && (zoomFactorX <= zoomFactorY || zoomFactorX >= firstZoomFactor)) {
                                zoomFactor = zoomFactorY;
                            }
                        } else if (alignedY) {
                            if (zoomFactorX > 0
                                && zoomFactorX <= firstZoomFactor
                                && (zoomFactorY <= zoomFactorX || zoomFactorY >= firstZoomFactor)) {
                                zoomFactor = zoomFactorX;
                            }
                        } else if (zoomFactorX > 0
                            && zoomFactorX <= firstZoomFactor
                            && zoomFactorY > 0
                            && zoomFactorY <= firstZoomFactor) {
                            zoomFactor = Math.min(zoomFactorX, zoomFactorY);
                        }
                        // Cached so later passes can reuse it while neither component moves.
                        zoomIntersections[i][j] = zoomFactor;
                    }
                    // The highest zoom is the first collision met as zoom falls.
                    if (zoomFactor > maxZoomFactor) {
                        maxZoomFactor = zoomFactor;
                        maxi = i;
                        maxj = j;
                    }
                }
            }

            // No positive zoom left means no further overlap at any lower zoom, so the steps are
            // complete.
            if (maxZoomFactor <= 0) {
                break;
            }

            // Records where the current step ends; k0 then names the new step.
            zoomFactors[k0] = maxZoomFactor;
            k0++;
            zoomFactorCount = k0;

            // Arrays left from an earlier run with the same count are overwritten in place.
            if (centerX[k0] == null) {
                centerX[k0] = new double[n];
                centerY[k0] = new double[n];
                deltaX[k0] = new double[n];
                deltaY[k0] = new double[n];
            }
            double[] ecX0 = centerX[k0];
            double[] ecY0 = centerY[k0];
            double[] edX0 = deltaX[k0];
            double[] edY0 = deltaY[k0];

            // The two groups become one, centered on the weighted mean of their centers, or on 0
            // along a pinned axis. Each member's offset becomes d + (c - o) * z, which keeps its
            // position unchanged at the collision zoom. Below that zoom the group keeps its zoomed
            // shape. Example: weights 4 and 12 at x 0 and 8 give o = (0 * 4 + 8 * 12) / 16 = 6.
            if (maxi >= 0) {
                // collision !
                int idi = componentIndex[maxi];
                int idj = componentIndex[maxj];

                boolean xFixed = xFixedComponent[idi]
                    || xFixedComponent[idj];
                boolean yFixed = yFixedComponent[idi]
                    || yFixedComponent[idj];

                double wi = componentWeight[idi];
                double wj = componentWeight[idj];
                double Wt = 1.0 / (wi + wj);

                double ox = xFixed ? 0 : Wt
                    * (componentX[idi] * wi + componentX[idj] * wj);
                double oy = yFixed ? 0 : Wt
                    * (componentY[idi] * wi + componentY[idj] * wj);

                // The merged group keeps id idi and inherits pinning from either group.
                xFixedComponent[idi] = xFixed;
                yFixedComponent[idi] = yFixed;

                // linking/merging
                componentX[idi] = ox;
                componentY[idi] = oy;
                componentWeight[idi] = wi + wj;
                // idj is renamed to idi before the second test, so members of both groups are
                // updated in this same pass. Only members of the merged group are flagged changed;
                // all other pairs keep their cached zooms.
                for (int i = 0; i < n; i++) {
                    if (componentIndex[i] == idj) {
                        componentIndex[i] = idi;
                    }
                    if (componentIndex[i] == idi) {
                        ecX0[i] = ox;
                        ecY0[i] = oy;
                        edX0[i] = edX[i] + (ecX[i] - ox) * maxZoomFactor;
                        edY0[i] = edY[i] + (ecY[i] - oy) * maxZoomFactor;
                        componentChanged[i] = true;
                    } else {
                        ecX0[i] = ecX[i];
                        ecY0[i] = ecY[i];
                        edX0[i] = edX[i];
                        edY0[i] = edY[i];
                        componentChanged[i] = false;
                    }
                }

            } else if (maxi == -1) {
                // X fixation
                int idi = componentIndex[maxj];

                // The group's x center becomes 0 and its offset becomes its zoomed x position at
                // this zoom, so its edge stays at coordinate 0 as zoom falls.
                xFixedComponent[idi] = true;

                for (int i = 0; i < n; i++) {
                    if (componentIndex[i] == idi) {
                        ecX0[i] = 0;
                        edX0[i] = ecX[i] * maxZoomFactor + edX[i];

                        ecY0[i] = ecY[i];
                        edY0[i] = edY[i];

                        componentChanged[i] = true;
                    } else {
                        ecX0[i] = ecX[i];

                        ecY0[i] = ecY[i];
                        edX0[i] = edX[i];
                        edY0[i] = edY[i];

                        componentChanged[i] = false;
                    }
                }
            } else if (maxi == -2) {
                // Y fixation
                int idi = componentIndex[maxj];

                // Same pinning as above, on y.
                yFixedComponent[idi] = true;

                for (int i = 0; i < n; i++) {
                    if (componentIndex[i] == idi) {
                        ecX0[i] = ecX[i];
                        edX0[i] = edX[i];

                        ecY0[i] = 0;
                        edY0[i] = ecY[i] * maxZoomFactor + edY[i];

                        componentChanged[i] = true;
                    } else {
                        ecX0[i] = ecX[i];
                        edX0[i] = edX[i];
                        ecY0[i] = ecY[i];
                        edY0[i] = edY[i];

                        componentChanged[i] = false;
                    }
                }
            }
            // the next step starts from the zoom factor just found
            firstZoomFactor = maxZoomFactor;
        }

        // Cleared only after a complete, uninterrupted run.
        preCalculationDirty = false;
    }
    /**
     * Reads in the order saveAsJLX writes: padding, reference zoom, the two arrow flags, then the
     * end-of-part marker.
     */
    public void readFromJLX(InputStream in, String elDescr) throws IOException {
        super.readFromJLX(in, elDescr);
        gap = LxSaveUtils.readDouble(in);
        referenceZoomFactor = LxSaveUtils.readDouble(in);
        boolean[] data = LxSaveUtils.readBooleanArray(in, 2);
        drawArrows = data[0];
        nonZoomableArrows = data[1];
        LxSaveUtils.readEndOfPart(in);
    }
    public void reset() {
        // Forces preCalculate to rebuild the steps and re-record every original center.
        preCalculationDirty = true;
    }
    
    /**
     * Field order must match readFromJLX.
     */
    public void saveAsJLX(OutputStream out) throws IOException {
        super.saveAsJLX(out);
        boolean[] data = new boolean[] {drawArrows, nonZoomableArrows};
        LxSaveUtils.writeDouble(out,gap);
        LxSaveUtils.writeDouble(out,referenceZoomFactor);
        LxSaveUtils.writeBooleanArray(out,data);
        LxSaveUtils.writeEndOfPart(out);
    }
    
    /**
     * Defines the graph zoom factor at which elements will be "declutterised".<br>
     * Set it at 1.0 to get the less possible overlapping elements on normal zoom
     * factor.
     */
    public void useReferenceZoomFactor(double newReferenceZoomFactor) {
        // Negative values become 0, which turns the reference zoom off.
        this.referenceZoomFactor = Math.max(0,newReferenceZoomFactor);
    }

    protected double getComponentWeight(LxComponent comp) {
        // Weight is the area, so in a merge the group center lands nearer the larger component.
        return comp.getWidth()*comp.getHeight();
    }

    /**
     * Adds a padding field, an arrow thickness field and two arrow check boxes to the base dialog;
     * Apply passes their values to the setters.
     */
    protected SettingsDialog createSettingsDialog() {
        SettingsDialog dlg = super.createSettingsDialog();
        dlg.setTitle(Resources.get(DIALOG_TITLE,
                "Declutter layout settings"));
        JPanel panel = new JPanel();
        panel.setBorder(SettingsDialog.stdHalfBorder);

        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();

        JLabel paddingLabel = new JLabel(Resources.get(
                DIALOG_PADDING_LABEL, "Object padding"));
        JLabel thicknessLabel = new JLabel(Resources.get(
                DIALOG_LINE_THICKNESS_LABEL, "Arrow line thickness"));

        final LxLayoutManager.SettingsDialog.JDoubleField paddingField = new SettingsDialog.JDoubleField(
                dlg, this.gap);

        final LxLayoutManager.SettingsDialog.JDoubleField thicknessField = new SettingsDialog.JDoubleField(
                dlg, this.arrowLineThickness);

        final JCheckBox drawArrowsCheck = new JCheckBox(Resources.get(
                DIALOG_DRAW_ARROWS_LABEL, "Draw arrows"), this.drawArrows);

        final JCheckBox nonZoomableArrowsCheck = new JCheckBox(Resources.get(
                DIALOG_ZOOM_ARROWS_LABEL, "Non zoomable arrows"),
                this.nonZoomableArrows);

        panel.setLayout(gbl);

        panel.setBorder(SettingsDialog.stdHalfBorder);

        gbc.weighty = 1;

        gbc.weightx = 1;
        gbc.insets = SettingsDialog.stdInsets;
        gbc.gridwidth = 1;

        gbc.anchor = GridBagConstraints.EAST;

        // Each label ends the first cell of a row and its field ends that row; each check box
        // takes a full row.
        gbl.setConstraints(paddingLabel, gbc);
        panel.add(paddingLabel);
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.anchor = GridBagConstraints.WEST;
        gbl.setConstraints(paddingField, gbc);
        panel.add(paddingField);
        gbc.gridwidth = 1;
        gbc.anchor = GridBagConstraints.EAST;
        gbl.setConstraints(thicknessLabel, gbc);
        panel.add(thicknessLabel);
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.anchor = GridBagConstraints.WEST;
        gbl.setConstraints(thicknessField, gbc);
        panel.add(thicknessField);
        gbl.setConstraints(drawArrowsCheck, gbc);
        panel.add(drawArrowsCheck);

        gbl.setConstraints(nonZoomableArrowsCheck, gbc);
        panel.add(nonZoomableArrowsCheck);

        Container mainPanel = dlg.getMainPanel();
        mainPanel.add(Box.createVerticalGlue());
        mainPanel.add(panel);
        mainPanel.add(Box.createVerticalGlue());
        dlg.addApplyListener(new ActionListener() {

            public void actionPerformed(ActionEvent event) {
                double paddingd = paddingField.getValue();
                // An unreadable padding cancels the whole apply. An unreadable thickness cancels
                // the rest after the padding has already been set.
                if (Double.isNaN(paddingd)) {
                    return;
                }
                setObjectPadding(paddingd);
                double thicknessd = thicknessField.getValue();
                if (Double.isNaN(thicknessd)) {
                    return;
                }
                setArrowLineThickness((float) thicknessd);
                setDrawArrows(drawArrowsCheck.isSelected());
                setNonZoomableArrows(nonZoomableArrowsCheck.isSelected());
            }
        });
        dlg.pack();
        return dlg;
    }
    
    protected int performLayout() {
        int n = getComponentCount();
        // Repeats until no two components share a center. Coincident components collide at once,
        // merge with identical offsets and would never separate.
        separateCenters: do {
            boolean hadPositionConflict = false;
            /* groups of components sharing the same center */
            List overlapping = new ArrayList();
            Rectangle2D tmpRect = new Rectangle2D.Double();
            for (int i=0; i<n; i++) {
                LxComponent comp = getComponent(i);
                getComponentBounds(comp, tmpRect);
                Point2D point = new Point2D.Double(
                        tmpRect.getCenterX(), tmpRect.getCenterY());
                boolean found = false;
                // A component whose center lies within 0.05 of a group's first member joins that
                // group.
                for (Iterator j=overlapping.iterator(); j.hasNext()&&!found;) {
                    List objs = (List) j.next();
                    LxComponent firstComp = (LxComponent) objs.get(0);
                    RectangularShape compBounds = getComponentBounds(firstComp);
                    Point2D dest = new Point2D.Double(
                            compBounds.getCenterX(), compBounds.getCenterY());
                    if (dest.distance(point)<.05) {
                        objs.add(comp);
                        found = true;
                    }
                }
                if (!found) {
                    List objs = new LinkedList();
                    objs.add(comp);
                    overlapping.add(objs);
                }
                
            }

            for (Iterator j=overlapping.iterator(); j.hasNext();) {
                List objs = (List) j.next();
                if (objs.size()<=1) {
                    continue;
                }
                // Every member except the first is shifted by a random amount of up to 2 units on
                // each axis, and the grouping is run again.
                hadPositionConflict = true;
                Iterator iter = objs.iterator();
                iter.next();
                while (iter.hasNext()) {
                    LxComponent comp = (LxComponent) iter.next();
                    comp.setLocation(
                            comp.getX()+(Math.random()-0.5)*4,
                            comp.getY()+(Math.random()-0.5)*4);
                }
            }
            
            if (hadPositionConflict) {continue separateCenters;}
            
            preCalculate();
            
            if (Thread.currentThread()==_layoutThread) {
                if (!_layoutThread.isGoing()) {
                    // Marks the cache stale so an interrupted run is rebuilt fully next time.
                    reset();
                    return LAYOUT_INTERRUPTED;
                }
            }            
            
            // preCalculate leaves components null when there is nothing to lay out.
            if (components==null) {
                return 0;
            }
            
            if (n==0) {
                return 0;
            }
            
            
            LxAbstractGraph graph = components[0].getGraph();

            double zoom = -Double.MAX_VALUE;

            // A positive reference zoom takes precedence. Otherwise the largest zoom among all
            // views is used, and with no graph or views nothing moves and 1 is returned.
            if (referenceZoomFactor>0) {
                zoom = referenceZoomFactor;
            } else if (graph==null||graph.getViewCount()==0) {
                return 1;
            } else {
                for (int i=graph.getViewCount()-1; i>=0; i--) {
                    double tZ = graph.getView(i).getZoomFactor();
                    if (zoom<tZ) {
                        zoom = tZ;
                    }
                }
            }
            
            double zf = 1/zoom;
            int k;
            // Scans back from the last step past every step whose end zoom is below the current
            // zoom, then steps forward once. The result is the first step whose collisions have
            // all already happened. Example: zoomFactors 3, 2 and 0.5 with zoom 1 give k = 2; zoom
            // 5 gives k = 0, the original centers.
            for (k=zoomFactorCount-1; k>=0 && zoomFactors[k]<zoom; k--) ;
            k++;
            final double[] tcenterX = centerX[k];
            final double[] tcenterY = centerY[k];
            final double[] tdeltaX = deltaX[k];
            final double[] tdeltaY = deltaY[k];
            // Moves the components between preLayoutProcess and postLayoutProcess. With arrows on,
            // it also resizes this layout to the union of the new boxes, using half-sizes divided
            // by the zoom.
            Runnable runnable = new Runnable() {
             public void run() {
                 preLayoutProcess();
                 if (drawArrows) {
                     double minX = Double.MAX_VALUE;
                     double maxX = -Double.MAX_VALUE;
                     double minY = Double.MAX_VALUE;
                     double maxY = -Double.MAX_VALUE;
                     for (int i=0; i<n; i++) {
                         double x = tcenterX[i]+zf*tdeltaX[i];
                         double y = tcenterY[i]+zf*tdeltaY[i];
                         double w = zf*componentWidth[i];
                         double h = zf*componentHeight[i];
                         
                         if (x-w<minX) {
                             minX = x-w;
                         }
                         
                         if (x+w>maxX) {
                             maxX = x+w;
                         }
                         
                         if (y-h<minY) {
                             minY = y-h;
                         }
                         
                         if (y+h>maxY) {
                             maxY = y+h;
                         }
                         
                         setComponentCenterX(
                                 components[i],
                                 x);
                         setComponentCenterY(
                                 components[i],
                                 y);
                     }
                     setBounds(minX, minY, maxX-minX, maxY-minY);
                 } else {
                     for (int i=0; i<n; i++) {
                         setComponentCenterX(
                                 components[i],
                                 tcenterX[i]+zf*tdeltaX[i]);
                         setComponentCenterY(
                                 components[i],
                                 tcenterY[i]+zf*tdeltaY[i]);
                     }
                 }
                 
                 postLayoutProcess();
             }   
            };
            // On a layout thread the moves are queued on the Swing event thread; lastRunIndex and
            // lastRunZoom are then set before the moves have run.
            if (Thread.currentThread() instanceof LayoutThread) {
                SwingUtilities.invokeLater(runnable);
            } else {
                runnable.run();
            }
            lastRunIndex = k;
            lastRunZoom = zoom;
            return 0;
        } while (true);
    }

    protected void postpaint(Graphics2D g) {
        // At step 0 nothing moved, so there is no arrow to draw.
        if (!drawArrows ||
                lastRunIndex==0) {
            return;
        }
        int n = components.length;
        double zf = 1/lastRunZoom;
        // Arrow ends are computed as offsets from this layout's center.
        double cX = getCenterX();
        double cY = getCenterY();
        
        double[] cX0 = centerX[0];
        double[] cY0 = centerY[0];
        
        double[] cX1 = centerX[lastRunIndex];
        double[] cY1 = centerY[lastRunIndex];
        double[] dX1 = deltaX[lastRunIndex];
        double[] dY1 = deltaY[lastRunIndex];
        
        BasicStroke basicStroke = 
            ((BasicStroke)getLineStroke());
        // Non-zoomable arrows divide the thickness by the last zoom, cancelling that zoom.
        float thickness = nonZoomableArrows 
                ? arrowLineThickness*(float)zf 
                : arrowLineThickness;
        g.setStroke(new BasicStroke(
                thickness,
                basicStroke.getEndCap(),
                basicStroke.getLineJoin(),
                basicStroke.getMiterLimit(),
                basicStroke.getDashArray(),
                basicStroke.getDashPhase()));
        
        g.setPaint(getLineColor());
        for (int i=0; i<n; i++) {
            double newX = cX1[i]+zf*dX1[i]-cX;
            double newY = cY1[i]+zf*dY1[i]-cY;

            double oldX = cX0[i]-cX;
            double oldY = cY0[i]-cY;
            
            // No arrow is drawn while the component still covers its original center on both axes.
            // Example: zf 1, half-size 10 by 10 and a move of 6 and 3 is skipped.
            if (Math.abs(newX-oldX)<zf*componentWidth[i] &&
                    Math.abs(newY-oldY)<zf*componentHeight[i]) {
                continue;
            }
            
            connection.setLine(newX, newY, oldX, oldY);
            g.draw(connection);
            // The head sits on the original center, scaled when non-zoomable. It is turned so its
            // tip, which points along positive y untransformed, follows the shaft from the new
            // center toward the original one.
            transform.setToTranslation(oldX, oldY);
            if (nonZoomableArrows) {
                transform.scale(zf, zf);
            }
            transform.rotate(-Math.atan2(oldX-newX, oldY-newY));
            
            g.fill(transform.createTransformedShape(FILLED_ARROW));
        }
        
    }

}
