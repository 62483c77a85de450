package com.gardaria.jloox.layout;

import com.gardaria.jloox.LxAbstractGraph;
import com.gardaria.jloox.LxAbstractLink;
import com.gardaria.jloox.LxAbstractPolyline;
import com.gardaria.jloox.LxAbstractRectangle;
import com.gardaria.jloox.LxAbstractView;
import com.gardaria.jloox.LxComponent;
import com.gardaria.jloox.LxContainer;
import com.gardaria.jloox.LxHandle;
import com.gardaria.jloox.LxLayoutManager;
import com.gardaria.jloox.LxPolyline;
import com.gardaria.jloox.LxRectangle;
import com.gardaria.jloox.LxSaveUtils;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Dimension2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * An implementation of the <code>LxLayoutManager</code> interface that lays out all nodes
 * as a bus structure.
 * @see com.gardaria.jloox.LxLayoutManager
 * @see com.gardaria.jloox.LxContainer
 */
public class LxBusLayout extends LxLayoutManager {
    /**
     * The top-left graphical alignment option used when layout is computed.
     * If objects have a variable Y size then they will be aligned on the top.
     * @see #getAlignment()
     */
    public static final int ALIGNMENT_TOP_LEFT = 0;

    /**
     * The center graphical alignment option used when layout is computed.
     * If objects have a variable Y size then they will be centered vertically.
     * @see #getAlignment()
     */

    public static final int ALIGNMENT_CENTER = 1;

    /**
     * The bottom-right graphical alignment option used when layout is computed.
     * If objects have a variable Y size then they will be aligned on the bottom.
     * @see #getAlignment()
     */

    public static final int ALIGNMENT_BOTTOM_RIGHT = 2;

    /**
     * Used as the value of a bus orientation to create an horizontal bus.
     * @see #getOrientation()
     */
    public static final int ORIENTATION_HORIZONTAL = 0;

    /**
     * Used as the value of a bus orientation to create a vertical bus.
     * @see #getOrientation()
     */
    public static final int ORIENTATION_VERTICAL = 1;

    /**
     * Used as the value of the relative position of objects.
     * Objects can be placed above or below
     * a horizontal bus or to the left or to the right of a vertical bus.
     * @see #getNodesRelativePosition()
     */
    public static final int POSITION_BEFORE_BUS = 0;

    /**
     * Used as the value of the relative position of objects.
     * Objects can be placed above or below
     * a horizontal bus or to the left or to the right of a vertical bus.
     * @see #getNodesRelativePosition()
     */
    public static final int POSITION_AFTER_BUS = 1;

    /**
     * The objects are ordered following their order in the list of components of the layout.
     */
    public static final int LIST_ORDER = 0;

    /**
     * Objects are ordered by their closeness to the bus.
     */
    public static final int MOVE_CLOSEST_OBJECT_TO_POSITION_ORDER = 1;

    /**
     * Objects are ordered by their width, in increasing order.
     */
    public static final int WIDTH_ORDER_ASCENDING = 2;

    /**
     * Objects are ordered by their width, in decreasing order.
     */
    public static final int WIDTH_ORDER_DESCENDING = 3;

    /**
     * Objects are ordered by their height, in increasing order.
     */
    public static final int HEIGHT_ORDER_ASCENDING = 4;

    /**
     * Objects are ordered by their height, in decreasing order.
     */
    public static final int HEIGHT_ORDER_DESCENDING = 5;

    /**
     * Objects are ordered by their surface, in increasing order.
     */
    public static final int SURFACE_ORDER_ASCENDING = 6;

    /**
     * Objects are ordered by their surface, in decreasing order.
     */
    public static final int SURFACE_ORDER_DESCENDING = 7;

     /**
      * The laid out objects are always brought back within the layout bounds.
      */
    public static final int FIT_ALWAYS = 0;

    /**
     * Objects keep their place.
     * If they do not fit, the layout bounds are enlarged to contain them.
     */
    public static final int FIT_NEVER = 1;

    /**
     * Objects would always try to keep their constant size.
     * If it is necessary not to, then the objects will be modified.
     */
    public static final int FIT_AS_NEEDED = 2;

    /**
     * Error code used when no bus is defined.
     */
    public static final int ERROR_NO_BUS_DEFINED = 2;

    private transient ArrayList nodes = new ArrayList();

    private static final String ACTION = "bus-settings-dialog";
    private static final String DIALOG_TITLE = ACTION + "Title";
    private static final String DIALOG_LAYOUT_LABEL = ACTION + "LayoutLabel";
    private static final String DIALOG_LAYOUT_ORIENTATION_LABEL = ACTION + "OrientationLabel";
    private static final String DIALOG_LAYOUT_ALIGNMENT_LABEL = ACTION + "Object AlignmentLabel";
    private static final String DIALOG_LAYOUT_OBJECT_POSITION_LABEL = ACTION + "Nodes Relative PositionLabel";
    private static final String DIALOG_LAYOUT_ORIENTATION_HORIZONTAL_LABEL = ACTION + "HorizontalLabel";
    private static final String DIALOG_LAYOUT_ORIENTATION_VERTICAL_LABEL = ACTION + "VerticalLabel";
    private static final String DIALOG_LAYOUT_ALIGNMENT_TOP_LEFT_LABEL = ACTION + "Top/LeftLabel";
    private static final String DIALOG_LAYOUT_ALIGNMENT_CENTER_LABEL = ACTION + "CenterLabel";
    private static final String DIALOG_LAYOUT_ALIGNMENT_BOTTOM_RIGHT_LABEL = ACTION + "Bottom/RightLabel";
    private static final String DIALOG_LAYOUT_POSITION_BEFORE_BUS_LABEL = ACTION + "Before BusLabel";
    private static final String DIALOG_LAYOUT_POSITION_AFTER_BUS_LABEL = ACTION + "After BusLabel";
    private static final String DIALOG_SPACING_LABEL = "SpacingLabel";
    private static final String DIALOG_SPACING_TO_NEXT_LEVEL_LABEL = "To Next LevelLabel";
    private static final String DIALOG_SPACING_TO_PREVIOUS_LEVEL_LABEL = "From Previous LevelLabel";
    private static final String DIALOG_SPACING_NODE_SPACING_LABEL = "Between NodesLabel";
    private static final String DIALOG_SPACING_MARGIN_LABEL = "Bus MarginLabel";
    private static final String DIALOG_SORT_LABEL = "Node Order: Label";
    private static final String DIALOG_SORT_LIST_ORDER_LABEL = "NoneLabel";
    private static final String DIALOG_SORT_CLOSEST_POSITION_ORDER_LABEL = "ClosestLabel";
    private static final String DIALOG_SORT_WIDTH_ORDER_ASCENDING_LABEL = "Ascending WidthLabel";
    private static final String DIALOG_SORT_WIDTH_ORDER_DESCENDING_LABEL = "Descending WidthLabel";
    private static final String DIALOG_SORT_HEIGHT_ORDER_ASCENDING_LABEL = "Ascending HeightLabel";
    private static final String DIALOG_SORT_HEIGHT_ORDER_DESCENDING_LABEL = "Descending HeightLabel";
    private static final String DIALOG_SORT_SURFACE_ORDER_ASCENDING_LABEL = "Ascending SurfaceLabel";
    private static final String DIALOG_SORT_SURFACE_ORDER_DESCENDING_LABEL = "Descending SurfaceLabel";
    private static final String DIALOG_FIT_TO_BOUNDS_POLICY_LABEL = "Fit to Bounds PolicyLabel";
    private static final String DIALOG_USE_OBJECTS_SIZE_LABEL = "Use Objects SizeLabel";
    private static final String DIALOG_FIT_POLICY_ALWAYS_LABEL = "AlwaysLabel";
    private static final String DIALOG_FIT_POLICY_NEVER_LABEL = "NeverLabel";
    private static final String DIALOG_FIT_POLICY_AS_NEEDED_LABEL = "As NeededLabel";

    private transient LxAbstractGraph graph;

    private LxAbstractPolyline busLxComponent;
    private boolean useObjectsSize;
    private double busMargin;
    private double nextLevelSpacing;
    private double nodeSpacing;
    private double previousLevelSpacing;
    private int alignment;
    private int fitToBoundsPolicy;
    private int nodesRelativePosition;
    private int order;
    private int orientation;

    /**
     * Values of the popup policy.
     */
    public static final int DISPLAY_POPUP_ENABLED = 0;
    public static final int DISPLAY_POPUP_DISABLED = 1;

    /**
     * Transient and not saved, so a loaded layout always has popups enabled by init.
     */
    private transient int popupPolicy = DISPLAY_POPUP_ENABLED;
    private LxLayoutManager labelOptimizer;
    private LxLinkRouter linkRouter;

    /**
     * Builds and initializes a <code>LxBusLayout</code>.
     */
    public LxBusLayout() {
        super();
        init();
    }

    /**
     * Builds and initializes a <code>LxBusLayout</code> to manage the specified
     * nodes with an horizontal orientation.
     * @param component the container of the nodes to lay on a bus
     * @see #LxBusLayout(LxContainer, Rectangle2D)
     * @see #LxBusLayout(Rectangle2D)
     */
    public LxBusLayout(LxContainer component) {
        super(component);
        init();
    }

    /**
     * Builds and initializes a <code>LxBusLayout</code> that will determine
     * its container's nodes on runtime.
     * @param bounds the bounds where to lay the nodes with this manager
     * @see LxLayoutManager#LxLayoutManager(Rectangle2D)
     */
    public LxBusLayout(Rectangle2D bounds) {
        super(bounds);
        init();
    }

    /**
     * Builds and initializes a <code>LxBusLayout</code> to manage the specified
     * nodes within the specified bounds.
     * @param component the container of the nodes to lay on a bus
     * @param bounds the bounds to use to place the nodes
     * @see LxLayoutManager#LxLayoutManager(LxContainer, Rectangle2D)
     */
    public LxBusLayout(LxContainer component, Rectangle2D bounds) {
        super(component, bounds);
        init();
    }

    /**
     * Sets the graphical alignment to use with all the objects of this layout manager.
     * @param alignment the alignment to use for all objects (one of <code>ALIGNMENT_TOP_LEFT<code>,
     * <code>ALIGNMENT_CENTER<code> or <code>ALIGNMENT_BOTTOM_RIGHT<code>)
     * @see #getAlignment()
     */
    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    /**
     * Returns the graphical alignment in usage in this layout manager.
     * @return the alignment to use for all objects (one of <code>ALIGNMENT_TOP_LEFT</code>,
     * <code>ALIGNMENT_CENTER<code> or <code>ALIGNMENT_BOTTOM_RIGHT<code>)
     * @see #setAlignment(int)
     */
    public int getAlignment() {
        return alignment;
    }

    /**
     * Sets the nodes' distance from the bus' ends.
     * @param busMargin the space that will be used before putting the first node and
     * after putting the last one (a zero margin corresponds to no margin)
     */
    public void setBusMargin(double busMargin) {
        this.busMargin = busMargin;
    }

    /**
     * Returns the distance between the ends of the bus and the first and last nodes.
     * If no bus margin has been set, then the default value is 10.
     * @return the distance between the ends of the bus and the first and last nodes
     * @see #setBusMargin(double)
     */
    public double getBusMargin() {
        return busMargin;
    }

    /**
     * Sets the component that is used as the bus.
     * The nodes linked to the bus will be laid out along it.
     * @param busLxComponent the bus that should support the layout
     * @see #getBusNode()
     */
    public void setBusNode(LxAbstractPolyline busLxComponent) {
        this.busLxComponent = busLxComponent;
    }

    /**
     * Returns the node that is used as the bus.
     * @return the component that is used as the bus
     * @see #setBusNode(LxAbstractPolyline)
     */
    public LxAbstractPolyline getBusNode() {
        // Created lazily as a one-point polyline at the origin, with no graph attached here.
        if (busLxComponent == null) {
            busLxComponent = new LxPolyline(new double[] { 0, 0 });
        }

        return busLxComponent;
    }

    /**
     * Sets the policy to use when the laid out objects do not fit the layout bounds.
     * If the policy is set to FIT_ALWAYS, then all the nodes will always be made to fit.
     * If the policy is set to FIT_AS_NEEDED, then all the nodes
     * will be made to fit if they are outside the bounds.
     * Finally, if the policy is set to FIT_NEVER, the nodes are left in place
     * and the layout bounds are enlarged if they are outside the bounds.
     * @param fitToBoundsPolicy the policy to use
     * @see #getFitToBoundsPolicy()
     */
    public void setFitToBoundsPolicy(int fitToBoundsPolicy) {
        this.fitToBoundsPolicy = fitToBoundsPolicy;
    }

    /**
     * Returns the policy applied when the laid out objects do not fit the layout bounds.
     * @return the policy applied (equal to one of FIT_ALWAYS, FIT_NEVER or FIT_AS_NEEDED)
     * @see #setFitToBoundsPolicy(int)
     */
    public int getFitToBoundsPolicy() {
        return fitToBoundsPolicy;
    }

    /**
     * Sets the object that is in charge of optimizing the labels' position.
     * Any type of layout can be used.
     * If this is not specified, or if it is explicitely set to <code>null</code>, then
     * no optimization will ever be performed.
     * @param labelOptimizer the layout whose <code>run()</code> method will be called whenever needed
     * @see #getLabelOptimizer()
     */
    public void setLabelOptimizer(LxLayoutManager labelOptimizer) {
        this.labelOptimizer = labelOptimizer;
    }

    /**
     * Returns the layout in charge of optimizing the labels' position.
     * If this layout is set to <code>null</code>, then no optimization will be performed
     * during the layout.
     * @return the layout in charge of label optimization
     * @see #setLabelOptimizer(LxLayoutManager)
     */
    public LxLayoutManager getLabelOptimizer() {
        return labelOptimizer;
    }

    /**
     * Sets the link router that should be used to manage links on the bus.
     * If this is not specified, or if it is explicitely set to <code>null</code>, then
     * no routing will ever be performed.
     * @param linkRouter the router whose <code>routeLinks()</code> method will be called whenever needed,
     * after the layout has been performed
     * @see com.gardaria.jloox.layout.LxBusLayout.BusLinkRouter
     * @see #getLinkRouter()
     */
    public void setLinkRouter(LxLinkRouter linkRouter) {
        this.linkRouter = linkRouter;
    }

    /**
     * Returns the layout in charge of routing the links during the bus layout.
     * If this router is set to <code>null</code>, then no link routing will be performed
     * during the layout.
     * @return the router in charge of link routing
     * @see #setLinkRouter(LxLinkRouter)
     */
    public LxLinkRouter getLinkRouter() {
        return linkRouter;
    }

    /**
     * Sets the spacing that follows the nodes of a level, towards the next level.
     * @param nextLevelSpacing the distance
     * @see #getNextLevelSpacing()
     * @see #setNodesRelativePosition(int)
     * @see #setOrientation(int)
     */
    public void setNextLevelSpacing(double nextLevelSpacing) {
        this.nextLevelSpacing = nextLevelSpacing;
    }

    /**
     * Returns the spacing that follows the nodes of a level, towards the next level.
     * @return the distance
     * @see #setNextLevelSpacing(double)
     */
    public double getNextLevelSpacing() {
        return nextLevelSpacing;
    }

    /**
     * Sets the distance between two nodes when they are on the same level.
     * @param nodeSpacing the distance
     * @see #getNodeSpacing()
     */
    public void setNodeSpacing(double nodeSpacing) {
        this.nodeSpacing = nodeSpacing;
    }

    /**
     * Returns the distance used between two nodes when they are on the same level.
     * @return the distance
     * @see #setNodeSpacing(double)
     */
    public double getNodeSpacing() {
        return nodeSpacing;
    }


    /**
     * Sets the relative position of non-bus nodes.
     * With POSITION_BEFORE_BUS, the nodes are placed above (resp. on the left of)
     * the bus when it is horizontal (resp. vertical); with POSITION_AFTER_BUS,
     * they are placed below (resp. on the right of) the bus.
     * @param nodesRelativePosition the relative position (one of POSITION_BEFORE_BUS or POSITION_AFTER_BUS).
     * @see #getNodesRelativePosition()
     */
    public void setNodesRelativePosition(int nodesRelativePosition) {
        this.nodesRelativePosition = nodesRelativePosition;
    }

    /**
     * Returns the relative position of non-bus nodes.
     * Returns the relative position of objects i.e. if they should
     * be placed before or after the bus.
     * @return the relative position (one of POSITION_BEFORE_BUS or POSITION_AFTER_BUS).
     * @see #setNodesRelativePosition(int)
     */
    public int getNodesRelativePosition() {
        return nodesRelativePosition;
    }

    /**
     * Sets the order that should be applied to the bus' nodes.
     * @param order the order
     * @see #getOrder()
     */
    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * Returns the order that will be applied to the bus' objects.
     * @return the order
     * @see #setOrder(int)
     */
    public int getOrder() {
        return order;
    }


    /**
     * Sets the orientation to use in this layout manager.
     * @param orientation the orientation of the bus (one of <code>ORIENTATION_HORIZONTAL</code> or
     * <code>ORIENTATION_VERTICAL</code>)
     * @see #getOrientation()
     */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    /**
     * Returns the orientation in usage in this layout manager.
     * @return orientation  the orientation of the bus (one of <code>ORIENTATION_HORIZONTAL</code> or
     * <code>ORIENTATION_VERTICAL</code>)
     * @see #setOrientation(int)
     */
    public int getOrientation() {
        return orientation;
    }

    public void setPopupPolicy(int policy) {
        popupPolicy = policy;
    }

    public int getPopupPolicy() {
        return popupPolicy;
    }

    /**
     * Sets the spacing that precedes the nodes of a level, from the previous level.
     * @param previousLevelSpacing the distance
     * @see #getPreviousLevelSpacing()
     */
    public void setPreviousLevelSpacing(double previousLevelSpacing) {
        this.previousLevelSpacing = previousLevelSpacing;
    }

    /**
     * Returns the spacing that precedes the nodes of a level, from the previous level.
     * @return the distance
     * @see #setPreviousLevelSpacing(double)
     */
    public double getPreviousLevelSpacing() {
        return previousLevelSpacing;
    }

    /**
     * Adds an interactively designed bus layout in the given view.
     */
    public static void createInteractively(LxAbstractView view) {
        LxAbstractRectangle.createInteractively(LxBusLayout.class, view);
    }

    /**
     * Sets the boolean that denotes if objects should be considered
     * within their real size along the bus or as points.
     * @see #isUseObjectsSize()
     */
    public void setUseObjectsSize(boolean useObjectsSize) {
        this.useObjectsSize = useObjectsSize;
    }

    /**
     * If true, objects will be considered within their real size along the bus,
     * otherwise as points.
     * @see #setUseObjectsSize(boolean)
     */
    public boolean isUseObjectsSize() {
        return useObjectsSize;
    }

    /**
     * Fields must be read in exactly the order saveAsJLX writes them.
     */
    public void readFromJLX(InputStream in, final String version) throws IOException {
        super.readFromJLX(in, version);
        String busReference = LxSaveUtils.readReference(in);
        nextLevelSpacing = LxSaveUtils.readDouble(in);
        previousLevelSpacing = LxSaveUtils.readDouble(in);
        busMargin = LxSaveUtils.readDouble(in);
        nodeSpacing = LxSaveUtils.readDouble(in);
        alignment = LxSaveUtils.readInt(in);
        orientation = LxSaveUtils.readInt(in);
        nodesRelativePosition = LxSaveUtils.readInt(in);
        order = LxSaveUtils.readInt(in);
        useObjectsSize = LxSaveUtils.readBoolean(in);
        fitToBoundsPolicy = LxSaveUtils.readInt(in);

        try {
            // The router is re-created from its class name; that class needs a public no-argument
            // constructor. An empty name, written for no router, is not found and leaves none.
            linkRouter = null;
            Class routerClass = Class.forName(LxSaveUtils.readString(in));

            // Only instantiate classes that really are link routers
            if (!LxLinkRouter.class.isAssignableFrom(routerClass)) {
                throw new IOException("Invalid link router class: " + routerClass.getName());
            }

            linkRouter = (LxLinkRouter) routerClass.newInstance();
            linkRouter.readFromJLX(in);
        } catch (ClassNotFoundException e) {
        } catch (InstantiationException e) {
        } catch (IllegalAccessException e) {
        }

        LxSaveUtils.readEndOfPart(in);

        // The bus is looked up by reference in the layout's graph only when post-processing runs,
        // not while this part is read.
        LxSaveUtils.addPostProcessing(new LxSaveUtils.PostProcessing() {
            private final LxBusLayout layout = LxBusLayout.this;

            public void run() throws IOException {
                busLxComponent = (LxAbstractPolyline) LxSaveUtils.getComponentByReference(layout.getGraph(), busReference);
            }
        });
    }

    /**
     * With the bus reference cleared, the next performLayout creates a new bus.
     */
    public void removeAll() {
        super.removeAll();
        busLxComponent = null;
    }

    /**
     * Field order here fixes the order readFromJLX reads them; popupPolicy and labelOptimizer are
     * not written.
     */
    public void saveAsJLX(OutputStream out) throws IOException {
        super.saveAsJLX(out);
        LxSaveUtils.writeReference(out, busLxComponent);
        LxSaveUtils.writeDouble(out, nextLevelSpacing);
        LxSaveUtils.writeDouble(out, previousLevelSpacing);
        LxSaveUtils.writeDouble(out, busMargin);
        LxSaveUtils.writeDouble(out, nodeSpacing);
        LxSaveUtils.writeInt(out, alignment);
        LxSaveUtils.writeInt(out, orientation);
        LxSaveUtils.writeInt(out, nodesRelativePosition);
        LxSaveUtils.writeInt(out, order);
        LxSaveUtils.writeBoolean(out, useObjectsSize);
        LxSaveUtils.writeInt(out, fitToBoundsPolicy);
        LxSaveUtils.writeString(out, (linkRouter == null) ? "" : linkRouter.getClass().getName());

        if (linkRouter != null) {
            linkRouter.saveAsJLX(out);
        }

        LxSaveUtils.writeEndOfPart(out);
    }

    /**
     * Returns a new snapshot of the component's bounds size on each call; setSize on it changes
     * only the copy.
     */
    protected Dimension2D getObjectSize(LxComponent component) {
        RectangularShape bounds = getComponentBounds(component);
        return new Dimension2D() {
            private double width, height;

            {
                setSize(bounds.getWidth(), bounds.getHeight());
            }

            public double getHeight() {
                return height;
            }

            public double getWidth() {
                return width;
            }

            public void setSize(double width, double height) {
                this.width = width;
                this.height = height;
            }
        };
    }

    /**
     * Combo box indices equal the constant values, so items must stay in the constants' order.
     */
    protected SettingsDialog createSettingsDialog() {
        SettingsDialog dialog = super.createSettingsDialog();
        dialog.setTitle(Resources.get(DIALOG_TITLE, "Bus layout settings"));

        Container mainPanel = dialog.getMainPanel();

        JPanel spacingPanel = new JPanel();
        JPanel spacingBottomPanel = new JPanel();
        JLabel nextLevelSpacingLabel = new JLabel();
        JLabel previousLevelSpacingLabel = new JLabel();
        JLabel nodeSpacingLabel = new JLabel();
        JLabel busMarginLabel = new JLabel();
        final SettingsDialog.JDoubleField jNextLevelSpacingTextField = new LxLayoutManager.SettingsDialog.JDoubleField(dialog, nextLevelSpacing);
        final SettingsDialog.JDoubleField jPreviousLevelSpacingTextField = new LxLayoutManager.SettingsDialog.JDoubleField(dialog, previousLevelSpacing);
        final SettingsDialog.JDoubleField jNodeSpacingTextField = new LxLayoutManager.SettingsDialog.JDoubleField(dialog, nodeSpacing);
        final SettingsDialog.JDoubleField jBusMarginTextField = new LxLayoutManager.SettingsDialog.JDoubleField(dialog, busMargin);
        final JCheckBox jUseObjectsSizeCheckBox = new JCheckBox();

        JPanel layoutPanel = new JPanel();
        JPanel layoutBottomPanel = new JPanel();
        JLabel alignmentLabel = new JLabel();
        JLabel relativeObjectPositionLabel = new JLabel();
        JLabel orientationLabel = new JLabel();
        final JComboBox jOrientationComboBox = new JComboBox();
        final JComboBox jAlignmentComboBox = new JComboBox();
        final JComboBox jObjectPositionComboBox = new JComboBox();
        final JComboBox jFitToBoundsPolicyComboBox = new JComboBox();
        JLabel jSortOrderLabel = new JLabel();
        final JComboBox jObjectsOrderComboBox = new JComboBox();

        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

        spacingPanel.setLayout(new BorderLayout());
        spacingPanel.setBorder(new TitledBorder(SettingsDialog.stdHalfBorder, Resources
                .get(DIALOG_SPACING_LABEL, "Spacing"), TitledBorder.LEADING, TitledBorder.TOP));

        spacingBottomPanel.setLayout(new GridBagLayout());
        spacingBottomPanel.setBorder(new javax.swing.border.EmptyBorder(new Insets(8, 8, 8, 8)));

        nextLevelSpacingLabel.setText(Resources.get(DIALOG_SPACING_TO_NEXT_LEVEL_LABEL, "To Next Level: "));
        nextLevelSpacingLabel.setLabelFor(jNextLevelSpacingTextField);
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        spacingBottomPanel.add(nextLevelSpacingLabel, gridBagConstraints);

        previousLevelSpacingLabel.setLabelFor(jPreviousLevelSpacingTextField);
        previousLevelSpacingLabel.setText(Resources.get(DIALOG_SPACING_TO_PREVIOUS_LEVEL_LABEL, "From Previous Level: "));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        spacingBottomPanel.add(previousLevelSpacingLabel, gridBagConstraints);

        nodeSpacingLabel.setLabelFor(jNodeSpacingTextField);
        nodeSpacingLabel.setText(Resources.get(DIALOG_SPACING_NODE_SPACING_LABEL, "Between Nodes: "));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        spacingBottomPanel.add(nodeSpacingLabel, gridBagConstraints);

        busMarginLabel.setLabelFor(jBusMarginTextField);
        busMarginLabel.setText(Resources.get(DIALOG_SPACING_MARGIN_LABEL, "Bus Margin: "));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        spacingBottomPanel.add(busMarginLabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 40;
        spacingBottomPanel.add(jNextLevelSpacingTextField, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 40;
        spacingBottomPanel.add(jPreviousLevelSpacingTextField, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 40;
        spacingBottomPanel.add(jNodeSpacingTextField, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 40;
        spacingBottomPanel.add(jBusMarginTextField, gridBagConstraints);

        jUseObjectsSizeCheckBox.setText(Resources.get(DIALOG_USE_OBJECTS_SIZE_LABEL, "Use Objects Size"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        spacingBottomPanel.add(jUseObjectsSizeCheckBox, gridBagConstraints);

        JLabel fitToBoundsPolicyLabel = new JLabel();
        fitToBoundsPolicyLabel.setText(Resources.get(DIALOG_FIT_TO_BOUNDS_POLICY_LABEL, "Fit to Bounds Policy: "));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 5;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        spacingBottomPanel.add(fitToBoundsPolicyLabel, gridBagConstraints);

        final String[] fitToBoundsPolicyItemsList = new String[] { Resources.get(DIALOG_FIT_POLICY_ALWAYS_LABEL, "Always"),
            Resources.get(DIALOG_FIT_POLICY_NEVER_LABEL, "Never"),
            Resources.get(DIALOG_FIT_POLICY_AS_NEEDED_LABEL, "As Needed") };

        jFitToBoundsPolicyComboBox.setModel(new DefaultComboBoxModel(fitToBoundsPolicyItemsList));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 5;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        spacingBottomPanel.add(jFitToBoundsPolicyComboBox, gridBagConstraints);

        spacingPanel.add(spacingBottomPanel, BorderLayout.WEST);
        layoutPanel.setLayout(new BorderLayout());
        layoutPanel.setBorder(new TitledBorder(SettingsDialog.stdHalfBorder, Resources.get(DIALOG_LAYOUT_LABEL,
                "Layout"), TitledBorder.LEADING, TitledBorder.TOP));
        layoutBottomPanel.setLayout(new GridBagLayout());
        layoutBottomPanel.setBorder(new javax.swing.border.EmptyBorder(new Insets(8, 8, 8, 8)));

        orientationLabel.setText(Resources.get(DIALOG_LAYOUT_ORIENTATION_LABEL, "Orientation: "));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        layoutBottomPanel.add(orientationLabel, gridBagConstraints);

        alignmentLabel.setText(Resources.get(DIALOG_LAYOUT_ALIGNMENT_LABEL, "Object Alignment: "));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        layoutBottomPanel.add(alignmentLabel, gridBagConstraints);

        relativeObjectPositionLabel.setText(Resources.get(DIALOG_LAYOUT_OBJECT_POSITION_LABEL,
                "Nodes Relative Position: "));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        layoutBottomPanel.add(relativeObjectPositionLabel, gridBagConstraints);

        final String[] orientationItemsList = new String[] {
            Resources.get(DIALOG_LAYOUT_ORIENTATION_HORIZONTAL_LABEL, "Horizontal"),
            Resources.get(DIALOG_LAYOUT_ORIENTATION_VERTICAL_LABEL, "Vertical") };

        jOrientationComboBox.setModel(new DefaultComboBoxModel(orientationItemsList));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        layoutBottomPanel.add(jOrientationComboBox, gridBagConstraints);

        final String[] alignmentItemsList = new String[] {
            Resources.get(DIALOG_LAYOUT_ALIGNMENT_TOP_LEFT_LABEL, "Top/Left"),
            Resources.get(DIALOG_LAYOUT_ALIGNMENT_CENTER_LABEL, "Center"),
            Resources.get(DIALOG_LAYOUT_ALIGNMENT_BOTTOM_RIGHT_LABEL, "Bottom/Right") };

        jAlignmentComboBox.setModel(new DefaultComboBoxModel(alignmentItemsList));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        layoutBottomPanel.add(jAlignmentComboBox, gridBagConstraints);

        final String[] positionItemsList = new String[] {
            Resources.get(DIALOG_LAYOUT_POSITION_BEFORE_BUS_LABEL, "Before Bus"),
            Resources.get(DIALOG_LAYOUT_POSITION_AFTER_BUS_LABEL, "After Bus") };

        jObjectPositionComboBox.setModel(new DefaultComboBoxModel(positionItemsList));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        layoutBottomPanel.add(jObjectPositionComboBox, gridBagConstraints);
        jSortOrderLabel.setText(Resources.get(DIALOG_SORT_LABEL, "Node Order"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        layoutBottomPanel.add(jSortOrderLabel, gridBagConstraints);

        final String[] objectsOrderItemsList = new String[] {
            Resources.get(DIALOG_SORT_LIST_ORDER_LABEL, "List Order"),
            Resources.get(DIALOG_SORT_CLOSEST_POSITION_ORDER_LABEL, "Closest"),
            Resources.get(DIALOG_SORT_WIDTH_ORDER_ASCENDING_LABEL, "Ascending Width"),
            Resources.get(DIALOG_SORT_WIDTH_ORDER_DESCENDING_LABEL, "Descending Width"),
            Resources.get(DIALOG_SORT_HEIGHT_ORDER_ASCENDING_LABEL, "Ascending Height"),
            Resources.get(DIALOG_SORT_HEIGHT_ORDER_DESCENDING_LABEL, "Descending Height"),
            Resources.get(DIALOG_SORT_SURFACE_ORDER_ASCENDING_LABEL, "Ascending Surface"),
            Resources.get(DIALOG_SORT_SURFACE_ORDER_DESCENDING_LABEL, "Descending Surface") };

        jObjectsOrderComboBox.setModel(new DefaultComboBoxModel(objectsOrderItemsList));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        layoutBottomPanel.add(jObjectsOrderComboBox, gridBagConstraints);

        layoutPanel.add(layoutBottomPanel, BorderLayout.WEST);

        mainPanel.add(layoutPanel);
        mainPanel.add(spacingPanel);

        jUseObjectsSizeCheckBox.setSelected(useObjectsSize);
        // The current values are used directly as indices and must lie within each combo's item
        // count.
        jFitToBoundsPolicyComboBox.setSelectedIndex(fitToBoundsPolicy);
        jAlignmentComboBox.setSelectedIndex(alignment);
        jObjectPositionComboBox.setSelectedIndex(nodesRelativePosition);
        jOrientationComboBox.setSelectedIndex(orientation);
        jObjectsOrderComboBox.setSelectedIndex(order);

        // A NaN field returns early: setters called before it keep their new values and those
        // after it are not applied. Example: a NaN bus margin applies position, size flag, fit
        // policy and node spacing, but not order, orientation, alignment or level spacings.
        dialog.addApplyListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setNodesRelativePosition(jObjectPositionComboBox.getSelectedIndex());
                setUseObjectsSize(jUseObjectsSizeCheckBox.isSelected());
                setFitToBoundsPolicy(jFitToBoundsPolicyComboBox.getSelectedIndex());

                double ns = jNodeSpacingTextField.getValue();
                if (Double.isNaN(ns))
                    return;
                setNodeSpacing(ns);

                double bm = jBusMarginTextField.getValue();
                if (Double.isNaN(bm))
                    return;
                setBusMargin(bm);

                setOrder(jObjectsOrderComboBox.getSelectedIndex());
                setOrientation(jOrientationComboBox.getSelectedIndex());
                setAlignment(jAlignmentComboBox.getSelectedIndex());

                double p = jNextLevelSpacingTextField.getValue();
                if (Double.isNaN(p))
                    return;
                setNextLevelSpacing(p);

                p = jPreviousLevelSpacingTextField.getValue();
                if (Double.isNaN(p))
                    return;
                setPreviousLevelSpacing(p);
            }
        });

        dialog.pack();
        return dialog;
    }

    /**
     * Lays out the nodes that are linked to the bus.
     * @return an error code in case the computations could not be made
     * (1 when no graph can be found)
     */
    protected int performLayout() {
        // Each run fills a list of its own, which its Bus keeps and reads in createBusNodes and
        // applyChanges, so a later run does not change the list of a posted one.
        nodes = new ArrayList();

        // Graph lookup order: the layout's graph, then the first component's graph. A bus without
        // a graph is added to the one found only when the layout itself has no graph.
        if (busLxComponent == null) {
            graph = getGraph();

            if (graph == null && getComponentCount() > 0) {
                graph = getComponent(0).getGraph();
            }

            busLxComponent = new LxPolyline(graph);
        } else {
            graph = busLxComponent.getGraph();

            if (graph == null) {
                graph = getGraph();

                if (graph == null) {
                    if (getComponentCount() > 0) {
                        graph = getComponent(0).getGraph();
                    }

                    if (graph != null) {
                        graph.add(busLxComponent);
                    }
                }
            }
        }

        // Returns before any component is touched.
        if (graph == null) {
            return 1;
        }

        for (int i = 0; i < getComponentCount(); i++) {
            LxComponent component = getComponent(i);

            // The bus and all links are excluded; every other component is a candidate node.
            if ((component == busLxComponent) || (component instanceof LxAbstractLink)) {
                continue;
            }

            nodes.add(component);
        }

        // Interruption is only checked on the layout thread and before any change is applied, so
        // an interrupted run moves nothing.
        if ((Thread.currentThread() == _layoutThread) && (_layoutThread.isGoing() == false)) {
            return LAYOUT_INTERRUPTED;
        }

        Bus bus = new Bus();
        bus.layout();

        if ((Thread.currentThread() == _layoutThread) && (_layoutThread.isGoing() == false)) {
            return LAYOUT_INTERRUPTED;
        }

        // Applying, routing and label optimization run together, bracketed by the pre and post
        // layout hooks. On a LayoutThread they are posted to the Swing event thread, otherwise run
        // directly.
        Runnable r = new Runnable() {
            public void run() {
                preLayoutProcess();
                bus.applyChanges();
                bus.layoutComponents.clear();

                if (linkRouter != null) {
                    bus.routeLinks();
                }

                if (labelOptimizer != null) {
                    labelOptimizer.run();
                }

                postLayoutProcess();
            }
        };

        if (Thread.currentThread() instanceof LayoutThread) {
            SwingUtilities.invokeLater(r);
        } else {
            r.run();
        }

        return 0;
    }

    /**
     * Defaults shared by all constructors; a bus margin of 10 matches getBusMargin's
     * documentation.
     */
    void init() {
        nextLevelSpacing = 15;
        previousLevelSpacing = 25;
        busMargin = 10;
        nodeSpacing = 15;
        alignment = ALIGNMENT_CENTER;
        orientation = ORIENTATION_HORIZONTAL;
        nodesRelativePosition = POSITION_BEFORE_BUS;
        order = LIST_ORDER;
        fitToBoundsPolicy = FIT_NEVER;
        useObjectsSize = true;
        linkRouter = new BusLinkRouter();
        labelOptimizer = null;
        popupPolicy = DISPLAY_POPUP_ENABLED;
    }

    class Bus {
        private ArrayList levels = new ArrayList();
        private ArrayList nodes = new ArrayList();
        private ArrayList layoutComponents = LxBusLayout.this.nodes;
        private double[] busPoints;
        private double busAxisDim;
        private double busAxisPos;
        private double busNormalAxisPos;
        double busNormalAxisDim;
        double firstLevelNormalAxisDim;
        /**
         * All size comparators truncate the difference to int: sizes less than 1 apart tie, and
         * ties keep list order because Collections.sort is stable.
         */
        Comparator ascendingHeightComparator = new Comparator() {
            public int compare(Object arg1, Object arg2) {
                return (int) (((Node) arg1).getHeight() - ((Node) arg2).getHeight());
            }
        };
        Comparator ascendingSurfaceComparator = new Comparator() {
            public int compare(Object arg1, Object arg2) {
                return (int) (((Node) arg1).getWidth() * ((Node) arg1).getHeight() - ((Node) arg2).getWidth()
                        * ((Node) arg2).getHeight());
            }
        };
        Comparator ascendingWidthComparator = new Comparator() {
            public int compare(Object arg1, Object arg2) {
                return (int) (((Node) arg1).getWidth() - ((Node) arg2).getWidth());
            }
        };
        Comparator descendingHeightComparator = new Comparator() {
            public int compare(Object arg1, Object arg2) {
                return (int) (((Node) arg2).getHeight() - ((Node) arg1).getHeight());
            }
        };
        Comparator descendingSurfaceComparator = new Comparator() {
            public int compare(Object arg1, Object arg2) {
                return (int) (((Node) arg2).getWidth() * ((Node) arg2).getHeight() - ((Node) arg1).getWidth()
                        * ((Node) arg1).getHeight());
            }
        };
        Comparator descendingWidthComparator = new Comparator() {
            public int compare(Object arg1, Object arg2) {
                return (int) (((Node) arg2).getWidth() - ((Node) arg1).getWidth());
            }
        };

        class AxisCenterComparator implements Comparator {
            boolean leftToRight;

            AxisCenterComparator(boolean leftToRight) {
                this.leftToRight = leftToRight;
            }

            /**
             * The difference is cast to int, so centers less than 1 apart compare equal.
             * Collections.sort is stable, so such nodes keep their relative order.
             */
            public int compare(Object arg1, Object arg2) {
                Node node1 = (Node) arg1;
                Node node2 = (Node) arg2;
                double c1 = node1.getAxisCenter();
                double c2 = node2.getAxisCenter();

                if (leftToRight) {
                    return (int) (c1 - c2);
                } else {
                    return (int) (c2 - c1);
                }
            }
        }

        class Level {
            private ArrayList nodes = new ArrayList();

            /**
             * An empty level returns 0.
             */
            double getNodeMaxNormalAxisDim() {
                double max = 0;
                Iterator it = nodes.iterator();

                while (it.hasNext()) {
                    double n = ((Node) it.next()).getNormalAxisDim();
                    if (max < n) {
                        max = n;
                    }
                }

                return max;
            }

            List getNodes() {
                return nodes;
            }

            void addNode(Node node) {
                nodes.add(node);
            }
        }

        class Node {
            private Level level;
            private LxComponent looxNode;
            private double axisPosition;
            private double normalAxisPosition;

            /**
             * Takes a snapshot of the component's current position, mapped to (axis, normal) by
             * orientation; later changes go only to this Node until applyChanges.
             */
            Node(LxComponent looxNode) {
                this.looxNode = looxNode;

                if (orientation == ORIENTATION_HORIZONTAL) {
                    axisPosition = looxNode.getX();
                    normalAxisPosition = looxNode.getY();
                } else {
                    axisPosition = looxNode.getY();
                    normalAxisPosition = looxNode.getX();
                }
            }

            double getAxisCenter() {
                return axisPosition + getAxisDim() / 2;
            }

            /**
             * With useObjectsSize false every node has zero length along the bus, so only
             * nodeSpacing separates nodes.
             */
            double getAxisDim() {
                if (useObjectsSize) {
                    if (orientation == ORIENTATION_HORIZONTAL) {
                        return getObjectSize(looxNode).getWidth();
                    } else {
                        return getObjectSize(looxNode).getHeight();
                    }
                } else {
                    return 0;
                }
            }

            void setAxisPosition(double axisPosition) {
                this.axisPosition = axisPosition;
            }

            double getAxisPosition() {
                return axisPosition;
            }

            double getHeight() {
                return getObjectSize(looxNode).getHeight();
            }

            void setLevel(Level level) {
                this.level = level;
            }

            LxComponent getLooxNode() {
                return looxNode;
            }

            /**
             * Until setNormalAxisPosition is called, this uses the component's position read at
             * construction; the closest ordering relies on that.
             */
            double getNormalAxisCenter() {
                return normalAxisPosition + getNormalAxisDim() / 2;
            }

            double getNormalAxisDim() {
                if (orientation == ORIENTATION_HORIZONTAL) {
                    return getObjectSize(looxNode).getHeight();
                } else {
                    return getObjectSize(looxNode).getWidth();
                }
            }

            void setNormalAxisPosition(double normalAxisPosition) {
                this.normalAxisPosition = normalAxisPosition;
            }

            double getNormalAxisPosition() {
                return normalAxisPosition;
            }

            double getWidth() {
                return getObjectSize(looxNode).getWidth();
            }
        }

        /**
         * Writes the computed layout back: moves the bus links off the bus, rebuilds the bus
         * points, places the nodes, reattaches the links to the new bus handles, then applies the
         * fit policy. Points from layout() are relative to the bounds corner (x, y) and are offset
         * here.
         */
        void applyChanges() {
            RectangularShape b = getBounds();
            double x = b.getX();
            double y = b.getY();

            // Temporary anchor for the bus links while the bus handles are rebuilt
            LxComponent tmpComponent = new LxRectangle(new Rectangle2D.Double(0, 0, 0, 0));
            LxHandle tmpHandle = tmpComponent.getHandle(0);
            double normalAxisPosition = 0;

            Iterator it = nodes.iterator();

            while (it.hasNext()) {
                LxComponent component = ((Node) it.next()).getLooxNode();
                // Only links joining this node to the bus are moved to tmpHandle; links to other
                // components keep their handles.
                LxAbstractLink[] links = graph.getLinks(component);

                for (int i = 0; i < links.length; i++) {
                    LxAbstractLink link = links[i];
                    LxHandle handle1 = link.getHandle1();
                    LxHandle handle2 = link.getHandle2();

                    if ((handle1.getComponent() == component) && (handle2.getComponent() == busLxComponent)) {
                        link.setHandles(handle1, tmpHandle);
                    } else if ((handle2.getComponent() == component) && (handle1.getComponent() == busLxComponent)) {
                        link.setHandles(tmpHandle, handle2);
                    }
                }
            }

            // The bus handles are dropped only after every bus link has been moved to tmpHandle.
            busLxComponent.removeAllHandles(false);
            busLxComponent.removeAllPathPoints();
            busLxComponent.setClosed(false);

            // Two points per level from busPoints plus one point per node. Example: two levels
            // holding 3 and 2 nodes give 8 + 10 = 18 doubles, i.e. 9 points.
            double[] points = new double[busPoints.length + nodes.size() * 2];
            int busIndex = 0;
            int pointIndex = 0;

            for (Iterator levelsListIterator = levels.iterator(); levelsListIterator.hasNext();) {
                Level level = (Level) levelsListIterator.next();
                double maxNormalAxisDim = level.getNodeMaxNormalAxisDim();

                // busPoints holds (axis, normal) pairs; for a vertical bus the normal value
                // becomes x and the axis value becomes y.
                if (orientation == ORIENTATION_HORIZONTAL) {
                    points[pointIndex] = busPoints[busIndex] + x;
                    points[pointIndex + 1] = busPoints[busIndex + 1] + y;
                } else {
                    double axisPoint = busPoints[busIndex];
                    points[pointIndex] = busPoints[busIndex + 1] + x;
                    points[pointIndex + 1] = axisPoint + y;
                }

                pointIndex += 2;
                busIndex += 2;

                Iterator nodesListIterator = level.getNodes().iterator();

                while (nodesListIterator.hasNext()) {
                    Node node = (Node) nodesListIterator.next();
                    LxComponent component = node.getLooxNode();
                    double busNormalPosition;

                    // Same rule as the segment position in computeNodesNormalAxisPosition, so each
                    // node's point lies on its level's segment.
                    if (nodesRelativePosition == POSITION_BEFORE_BUS) {
                        busNormalPosition = normalAxisPosition + maxNormalAxisDim + nextLevelSpacing;
                    } else {
                        busNormalPosition = normalAxisPosition;
                    }

                    // The bus point sits under the node's axis center. Example: axis position 85
                    // and length 60 give a point at 115; with useObjectsSize false the length is 0
                    // and the point is at 85.
                    double nodeAxisCenter = node.getAxisPosition() + node.getAxisDim() / 2;

                    if (orientation == ORIENTATION_HORIZONTAL) {
                        points[pointIndex] = x + nodeAxisCenter;
                        points[pointIndex + 1] = y + busNormalPosition;
                        double nodeX = x + node.getAxisPosition();
                        double nodeY = y + node.getNormalAxisPosition();
                        // The component is placed by its center, taken from the stored position
                        // plus half the size from getObjectSize.
                        setComponentCenterX(component, nodeX + node.getAxisDim() / 2);
                        setComponentCenterY(component, nodeY + node.getNormalAxisDim() / 2);
                    } else {
                        points[pointIndex] = busNormalPosition + x;
                        points[pointIndex + 1] = y + nodeAxisCenter;
                        double nodeX = x + node.getNormalAxisPosition();
                        double nodeY = y + node.getAxisPosition();
                        setComponentCenterX(component, nodeX + node.getNormalAxisDim() / 2);
                        setComponentCenterY(component, nodeY + node.getAxisDim() / 2);
                    }

                    pointIndex += 2;
                }

                // Must use the same step as computeNodesNormalAxisPosition, or the bus points
                // written here drift from the node positions computed there.
                normalAxisPosition = normalAxisPosition + maxNormalAxisDim + nextLevelSpacing + previousLevelSpacing;

                if (orientation == ORIENTATION_HORIZONTAL) {
                    points[pointIndex] = busPoints[busIndex] + x;
                    points[pointIndex + 1] = busPoints[busIndex + 1] + y;
                } else {
                    double axisPoint = busPoints[busIndex];
                    points[pointIndex] = busPoints[busIndex + 1] + x;
                    points[pointIndex + 1] = axisPoint + y;
                }

                pointIndex += 2;
                busIndex += 2;
            }

            busLxComponent.setPoints(points);

            // Reconnect the links to the bus handles created for the nodes
            int handleIndex = 1;

            // Handle numbers follow the point sequence written above: one per level start, one per
            // node, one per level end, shifted by one, so the first node of the first level takes
            // handle 2.
            for (Iterator levelsListIterator = levels.iterator(); levelsListIterator.hasNext();) {
                Level level = (Level) levelsListIterator.next();
                handleIndex++;

                Iterator nodesListIterator = level.getNodes().iterator();

                while (nodesListIterator.hasNext()) {
                    Node node = (Node) nodesListIterator.next();
                    LxComponent component = node.getLooxNode();
                    LxAbstractLink[] links = graph.getLinks(component);
                    LxHandle busHandle = busLxComponent.getHandle(handleIndex);
                    handleIndex++;

                    for (int i = 0; i < links.length; i++) {
                        LxAbstractLink link = links[i];
                        LxHandle handle1 = link.getHandle1();
                        LxHandle handle2 = link.getHandle2();

                        if ((handle1.getComponent() == component) && (handle2.getComponent() == tmpComponent)) {
                            link.setHandles(handle1, busHandle);
                        } else if ((handle2.getComponent() == component) && (handle1.getComponent() == tmpComponent)) {
                            link.setHandles(busHandle, handle2);
                        }

                        // Every link of the node is set to start on the border, not only the ones
                        // just reattached to the bus.
                        link.setStartOnBorder(true);
                    }
                }

                handleIndex++;
            }

            // Extremes are used as starting values so that, with no node, the bus alone decides
            // the extent.
            double maxX = -Double.MAX_VALUE;
            double maxY = -Double.MAX_VALUE;
            double minX = Double.MAX_VALUE;
            double minY = Double.MAX_VALUE;
            Rectangle2D.Double r = new Rectangle2D.Double();

            // The extent covers every non-link component collected by performLayout, including
            // ones not connected to the bus.
            for (Iterator componentsIterator = layoutComponents.iterator(); componentsIterator.hasNext();) {
                LxComponent component = (LxComponent) componentsIterator.next();
                getComponentBounds(component, r);
                maxX = Math.max(maxX, r.getX() + r.getWidth());
                maxY = Math.max(maxY, r.getY() + r.getHeight());
                minX = Math.min(minX, r.getX());
                minY = Math.min(minY, r.getY());
            }

            double right = Math.max(maxX, busLxComponent.getX() + busLxComponent.getWidth());
            double bottom = Math.max(maxY, busLxComponent.getY() + busLxComponent.getHeight());
            double left = Math.min(minX, busLxComponent.getX());
            double top = Math.min(minY, busLxComponent.getY());
            // Only the extent's size is compared with the bounds, not its position.
            boolean outOfBounds = ((right - left) > b.getWidth()) || ((bottom - top) > b.getHeight());

            if ((fitToBoundsPolicy == FIT_ALWAYS) || ((fitToBoundsPolicy == FIT_AS_NEEDED) && outOfBounds)) {
                // Example: an extent 600 wide in bounds 300 wide gives scaleX 2, so a component
                // 200 right of left moves to 100 right of left. Under FIT_ALWAYS an extent smaller
                // than the bounds gives a scale below 1 and spreads the components out.
                double scaleX = (right - left) / b.getWidth();
                double scaleY = (bottom - top) / b.getHeight();
                boolean busScaled = false;

                for (int i = 0; i < getComponentCount(); i++) {
                    LxComponent component = getComponent(i);
                    getComponentBounds(component, r);
                    double componentX = r.getX();
                    double componentY = r.getY();
                    double width = r.getWidth();
                    double height = r.getHeight();
                    // Positions are scaled for every component, but only the bus is resized.
                    setComponentX(component, left + (componentX - left) / scaleX);
                    setComponentY(component, top + (componentY - top) / scaleY);

                    if (component == busLxComponent) {
                        busScaled = true;
                        component.setWidth(width / scaleX);
                        component.setHeight(height / scaleY);
                    }
                }

                // The bus may not be among the layout's components, for example when performLayout
                // created it, so it is scaled here at most once.
                if (!busScaled) {
                    double busX = busLxComponent.getX();
                    double busY = busLxComponent.getY();
                    double width = busLxComponent.getWidth();
                    double height = busLxComponent.getHeight();
                    busLxComponent.setX(left + (busX - left) / scaleX);
                    busLxComponent.setY(top + (busY - top) / scaleY);
                    busLxComponent.setWidth(width / scaleX);
                    busLxComponent.setHeight(height / scaleY);
                }
            }

            if ((fitToBoundsPolicy == FIT_NEVER) && outOfBounds) {
                // The origin stays at the original bounds corner while width and height take the
                // laid-out extent.
                setBounds(x, y, right - left, bottom - top);
            }
        }

        /**
         * Steps run in a fixed order: collect connected nodes, order them, split them into levels,
         * then compute normal-axis sizes and positions. Each step reads what the previous one
         * produced.
         */
        void layout() {
            RectangularShape b = getBounds();

            if (orientation == ORIENTATION_HORIZONTAL) {
                busAxisDim = b.getWidth();
                busAxisPos = b.getX();
                busNormalAxisPos = b.getY();
            } else {
                busAxisDim = b.getHeight();
                busAxisPos = b.getY();
                busNormalAxisPos = b.getX();
            }

            createBusNodes();

            // Groups nodes by the bus point they lie before, using the nodes' current positions,
            // and sorts each group along the axis. The sort direction alternates to follow the
            // serpentine.
            if (order == MOVE_CLOSEST_OBJECT_TO_POSITION_ORDER) {
                LinkedList tmpNodes = new LinkedList(nodes);
                nodes.clear();
                Point2D point;
                // These are the bus's current points, read before applyChanges rebuilds them.
                Point2D[] points = busLxComponent.getPoints();

                boolean leftToRight;

                if (nodesRelativePosition == POSITION_BEFORE_BUS) {
                    leftToRight = true;

                    for (int i = 0; i < points.length - 1; i += 2) {
                        point = points[i];
                        double busNormalPosition;

                        if (orientation == ORIENTATION_HORIZONTAL) {
                            busNormalPosition = point.getY();
                        } else {
                            busNormalPosition = point.getX();
                        }

                        LinkedList group = new LinkedList();
                        Iterator it = tmpNodes.iterator();

                        while (it.hasNext()) {
                            Node node = (Node) it.next();

                            // A node joins the group of the first bus point whose normal
                            // coordinate lies beyond its current normal center. It is removed from
                            // tmpNodes, so no node is placed twice.
                            if (node.getNormalAxisCenter() < busNormalPosition) {
                                group.add(node);
                                it.remove();
                            }
                        }

                        Collections.sort(group, new AxisCenterComparator(leftToRight));
                        nodes.addAll(group);
                        leftToRight = !leftToRight;
                    }
                } else {
                    // After the bus, points are walked from the last one and each group is
                    // prepended. The starting direction comes from the point count: for 4 points,
                    // 4/2 = 2 is even, so it starts right-to-left.
                    leftToRight = ((points.length / 2) & 1) == 1;

                    for (int i = points.length - 1; i >= 1; i -= 2) {
                        point = points[i];
                        double busNormalPosition;

                        if (orientation == ORIENTATION_HORIZONTAL) {
                            busNormalPosition = point.getY();
                        } else {
                            busNormalPosition = point.getX();
                        }

                        LinkedList group = new LinkedList();
                        Iterator it = tmpNodes.iterator();

                        while (it.hasNext()) {
                            Node node = (Node) it.next();

                            if (node.getNormalAxisCenter() > busNormalPosition) {
                                group.add(node);
                                it.remove();
                            }
                        }

                        Collections.sort(group, new AxisCenterComparator(leftToRight));
                        nodes.addAll(0, group);
                        leftToRight = !leftToRight;
                    }
                }

                // Nodes that no bus point caught are appended in list order.
                nodes.addAll(tmpNodes);
            } else {
                // LIST_ORDER and MOVE_CLOSEST_OBJECT_TO_POSITION_ORDER are not sorted here;
                // LIST_ORDER keeps the order of createBusNodes, which is the layout's component
                // order.
                sortNodes();
            }

            dispatchNodes();
            computeNormalAxisDims();
            computeNodesNormalAxisPosition();
        }

        /**
         * Routes each connected node's links to the bus, then calls cleanup once.
         */
        void routeLinks() {
            Iterator it = nodes.iterator();

            while (it.hasNext()) {
                Node node = (Node) it.next();
                LxComponent component = node.getLooxNode();
                linkRouter.routeLinks(component, busLxComponent, isIncludingComponentLabels());
            }

            linkRouter.cleanup();
        }

        /**
         * Computes the bus segments and each node's normal-axis position, level by level. It must
         * run after dispatchNodes, since it depends on the levels built there.
         */
        private void computeNodesNormalAxisPosition() {
            double normalAxisPosition = 0;
            // Two bus points per level, so four doubles per level, stored as (axis, normal) pairs
            // relative to the layout bounds; applyChanges swaps them for a vertical bus.
            busPoints = new double[4 * levels.size()];
            boolean bottomLevel = true;
            int pos = 0;

            for (Iterator levelsListIterator = levels.iterator(); levelsListIterator.hasNext();) {
                Level level = (Level) levelsListIterator.next();
                double maxNormalAxisDim = level.getNodeMaxNormalAxisDim();

                // Even levels run from 0 to busAxisDim - 1 and odd levels run back, so consecutive
                // segments meet at the same end and form one zig-zag matching the serpentine of
                // dispatchNodes.
                if (bottomLevel) {
                    busPoints[pos] = 0;

                    // Before the bus, the segment lies past the level's largest node plus
                    // nextLevelSpacing; after the bus, it lies at the level's start. Example:
                    // normalAxisPosition 0, largest node 40, nextLevelSpacing 15 puts the segment
                    // at 55.
                    if (nodesRelativePosition == POSITION_BEFORE_BUS) {
                        busPoints[pos + 1] = normalAxisPosition + maxNormalAxisDim + nextLevelSpacing;
                    } else {
                        busPoints[pos + 1] = normalAxisPosition;
                    }

                    pos += 2;
                    busPoints[pos] = busAxisDim - 1;

                    if (nodesRelativePosition == POSITION_BEFORE_BUS) {
                        busPoints[pos + 1] = normalAxisPosition + maxNormalAxisDim + nextLevelSpacing;
                    } else {
                        busPoints[pos + 1] = normalAxisPosition;
                    }

                    pos += 2;
                } else {
                    busPoints[pos] = busAxisDim - 1;

                    if (nodesRelativePosition == POSITION_BEFORE_BUS) {
                        busPoints[pos + 1] = normalAxisPosition + maxNormalAxisDim + nextLevelSpacing;
                    } else {
                        busPoints[pos + 1] = normalAxisPosition;
                    }

                    pos += 2;
                    busPoints[pos] = 0;

                    if (nodesRelativePosition == POSITION_BEFORE_BUS) {
                        busPoints[pos + 1] = normalAxisPosition + maxNormalAxisDim + nextLevelSpacing;
                    } else {
                        busPoints[pos + 1] = normalAxisPosition;
                    }

                    pos += 2;
                }

                Iterator nodesListIterator = level.getNodes().iterator();

                while (nodesListIterator.hasNext()) {
                    Node node = (Node) nodesListIterator.next();
                    double nodeNormalAxisDim = node.getNormalAxisDim();
                    double nodeNormalAxisPosition;

                    // alignment must be one of the three ALIGNMENT_ constants, otherwise a
                    // RuntimeException is thrown. With a largest node of 40 and a node of 20,
                    // CENTER offsets the node by 10 and BOTTOM_RIGHT by 20.
                    switch (alignment) {
                    case ALIGNMENT_TOP_LEFT:
                        nodeNormalAxisPosition = normalAxisPosition;

                        break;

                    case ALIGNMENT_CENTER:
                        nodeNormalAxisPosition = normalAxisPosition + (maxNormalAxisDim - nodeNormalAxisDim) / 2;

                        break;

                    case ALIGNMENT_BOTTOM_RIGHT:
                        nodeNormalAxisPosition = normalAxisPosition + maxNormalAxisDim - nodeNormalAxisDim;

                        break;

                    default:
                        throw new RuntimeException();
                    }

                    // After the bus, nodes are pushed past the segment by previousLevelSpacing,
                    // leaving that gap between the bus line and the nodes.
                    if (nodesRelativePosition == POSITION_AFTER_BUS) {
                        nodeNormalAxisPosition += previousLevelSpacing;
                    }

                    node.setNormalAxisPosition(nodeNormalAxisPosition);
                }

                // Each level takes its largest node plus both spacings. With the defaults 15 and
                // 25 and a largest node of 40, the next level starts 80 further along the normal
                // axis.
                normalAxisPosition = normalAxisPosition + maxNormalAxisDim + nextLevelSpacing + previousLevelSpacing;
                bottomLevel = bottomLevel ? false : true;
            }
        }

        /**
         * Sums the normal-axis extent of all levels. Example before the bus, with two levels whose
         * largest nodes are 40 and 30 and default spacings: 40+15 = 55, then 30+25+15 = 70, giving
         * 125. firstLevelNormalAxisDim stays NaN unless nodes are before the bus.
         */
        private void computeNormalAxisDims() {
            busNormalAxisDim = 0;
            firstLevelNormalAxisDim = Double.NaN;

            int levelIndex = 0;

            for (Iterator levelsListIterator = levels.iterator(); levelsListIterator.hasNext();) {
                Level level = (Level) levelsListIterator.next();
                double maxNormalAxisDim = level.getNodeMaxNormalAxisDim();
                double levelNormalAxisDim;

                if ((levelIndex == 0) && (nodesRelativePosition == POSITION_BEFORE_BUS)) {
                    levelNormalAxisDim = maxNormalAxisDim + nextLevelSpacing;
                    firstLevelNormalAxisDim = levelNormalAxisDim;
                } else if ((levelIndex == (levels.size() - 1)) && (levels.size() > 1)
                        && (nodesRelativePosition == POSITION_AFTER_BUS)) {
                    levelNormalAxisDim = 0;
                } else {
                    levelNormalAxisDim = maxNormalAxisDim + previousLevelSpacing + nextLevelSpacing;
                }

                busNormalAxisDim += levelNormalAxisDim;
                levelIndex++;
            }
        }

        /**
         * Keeps only components with at least one link whose either end is on the bus, in layout
         * order; other components are not moved by the bus.
         */
        private void createBusNodes() {
            for (Iterator it = layoutComponents.iterator(); it.hasNext();) {
                LxComponent component = (LxComponent) it.next();
                LxAbstractLink[] links = graph.getLinks(component);
                boolean connected = false;
                int j = 0;

                while ((!connected) && (j < links.length)) {
                    connected = ((links[j].getHandle1().getComponent() == busLxComponent) || (links[j].getHandle2()
                            .getComponent() == busLxComponent)) ? true : false;

                    j++;
                }

                if (connected) {
                    nodes.add(new Node(component));
                }
            }
        }

        /**
         * Places nodes along the bus in a serpentine. The first level fills from busMargin towards
         * the far end, the next fills back from the far end, and so on. Example with busAxisDim
         * 200, busMargin 10, nodeSpacing 15 and nodes 60 long: the first two go at 10 and 85. The
         * third would end at 220, past 190, so it opens a right-to-left level at 130 and the
         * cursor moves to 55. The fourth would start at -5, below 10, so it opens a new
         * left-to-right level at 10.
         */
        private void dispatchNodes() {
            double objectAxisPos = busMargin;
            boolean leftToRight = true;
            Level currentLevel = new Level();
            // levels always holds this first level, even when no node is connected to the bus, so
            // computeNodesNormalAxisPosition always emits at least one bus segment.
            levels.add(currentLevel);

            for (Iterator it = nodes.iterator(); it.hasNext();) {
                Node node = (Node) it.next();

                if (leftToRight) {
                    if ((objectAxisPos + node.getAxisDim()) > (busAxisDim - busMargin)) {
                        // A node too long for an empty level still goes into it, overhanging the
                        // margin, so one oversized node cannot loop forever; the level opened next
                        // starts from the opposite end and may stay empty if no node follows.
                        if (currentLevel.getNodes().isEmpty()) {
                            node.setLevel(currentLevel);
                            currentLevel.addNode(node);
                            node.setAxisPosition(objectAxisPos);
                            currentLevel = new Level();
                            levels.add(currentLevel);
                            objectAxisPos = busAxisDim - busMargin;
                            leftToRight = false;
                        } else {
                            currentLevel = new Level();
                            levels.add(currentLevel);

                            double newVirtualAxisPos = busAxisDim - busMargin;
                            node.setLevel(currentLevel);
                            currentLevel.addNode(node);
                            node.setAxisPosition(newVirtualAxisPos - node.getAxisDim());
                            objectAxisPos = newVirtualAxisPos - (node.getAxisDim() + nodeSpacing);
                            leftToRight = false;
                        }
                    } else {
                        node.setLevel(currentLevel);
                        currentLevel.addNode(node);
                        node.setAxisPosition(objectAxisPos);
                        objectAxisPos += node.getAxisDim() + nodeSpacing;
                    }
                } else {
                    // Mirror of the left-to-right case: here the cursor is the right edge of the
                    // next node, and the test is against busMargin.
                    if ((objectAxisPos - node.getAxisDim()) < busMargin) {
                        if (currentLevel.getNodes().isEmpty()) {
                            node.setLevel(currentLevel);
                            currentLevel.addNode(node);
                            node.setAxisPosition(objectAxisPos - node.getAxisDim());
                            currentLevel = new Level();
                            levels.add(currentLevel);
                            objectAxisPos = busMargin;
                            leftToRight = true;
                        } else {
                            currentLevel = new Level();
                            levels.add(currentLevel);

                            double newVirtualAxisPos = busMargin;
                            node.setLevel(currentLevel);
                            currentLevel.addNode(node);
                            node.setAxisPosition(newVirtualAxisPos);
                            objectAxisPos = newVirtualAxisPos + (node.getAxisDim() + nodeSpacing);
                            leftToRight = true;
                        }
                    } else {
                        node.setLevel(currentLevel);
                        currentLevel.addNode(node);
                        node.setAxisPosition(objectAxisPos - node.getAxisDim());
                        objectAxisPos -= node.getAxisDim() + nodeSpacing;
                    }
                }
            }
        }

        private void sortNodes() {
            switch (order) {
            case WIDTH_ORDER_ASCENDING:
                Collections.sort(nodes, ascendingWidthComparator);

                break;

            case WIDTH_ORDER_DESCENDING:
                Collections.sort(nodes, descendingWidthComparator);

                break;

            case HEIGHT_ORDER_ASCENDING:
                Collections.sort(nodes, ascendingHeightComparator);

                break;

            case HEIGHT_ORDER_DESCENDING:
                Collections.sort(nodes, descendingHeightComparator);

                break;

            case SURFACE_ORDER_ASCENDING:
                Collections.sort(nodes, ascendingSurfaceComparator);

                break;

            case SURFACE_ORDER_DESCENDING:
                Collections.sort(nodes, descendingSurfaceComparator);

                break;
            }
        }
    }

    /**
     * Is the object in charge of external links routing when a layout is performed.
     * @see com.gardaria.jloox.layout.LxBusLayout#setLinkRouter(LxLinkRouter)
     * @see com.gardaria.jloox.layout.LxLinkRouter
     */
    public static class BusLinkRouter implements LxLinkRouter {
        private boolean multipleLinks = false;
        private boolean startOnBorder;
        private LxLinkBundle linkBundle;

        /**
         * Builds an instance of the default link router.
         */
        public BusLinkRouter() {
            // The bundle is configured once here and reused by every routeLinks call.
            this.linkBundle = new LxLinkBundle();
            linkBundle.setOffset(.01);
            linkBundle.setMethod((short) 1);
            setStartOnBorder(true);
        }

        /**
         * Not supported.
         */
        public void setGraph(LxAbstractGraph graph) {
        }

        /**
         * Not supported.
         */
        public LxAbstractGraph getGraph() {
            return null;
        }

        /**
         * Sets whether the links of a node have to be bundled when routed.
         * Links are only routed when this boolean is true.
         * @param multipleLinks true for multiple links, false otherwise
         * @see #isMultipleLinks()
         */
        public void setMultipleLinks(boolean multipleLinks) {
            this.multipleLinks = multipleLinks;
        }

        /**
         * Returns whether multiple links have been chosen for the bus links.
         * Links are only routed when this boolean is true.
         * @return <code>true</code> if multiple links have been chosen, <code>false</code> otherwise
         * @see #setMultipleLinks(boolean)
         */
        public boolean isMultipleLinks() {
            return multipleLinks;
        }

        /**
         * Sets whether links must start exactly on the border of objects or at their center
         * if possible (no intersections with other objects).
         * @param startOnBorder <code>true</code> for the first behavior,
         * <code>false</code> for the second one
         * @see #isStartOnBorder()
         */
        public void setStartOnBorder(boolean startOnBorder) {
            // Keeps the field and the bundle's setting in step.
            this.startOnBorder = startOnBorder;
            linkBundle.setStartOnBorder(this.startOnBorder);
        }

        /**
         * Returns true if links are to be routed from the objects border against their center,
         * if there is no intersections with other objects.
         * @return <code>true</code> for starting on the border, <code>false</code> for
         * starting (if possible) at the center of objects
         * @see #setStartOnBorder(boolean)
         */
        public boolean isStartOnBorder() {
            return startOnBorder;
        }

        public void cleanup() {
            linkBundle.removeAll();
        }

        /**
         * Must read in the order saveAsJLX writes.
         */
        public void readFromJLX(InputStream in) throws IOException {
            multipleLinks = LxSaveUtils.readBoolean(in);
            setStartOnBorder(LxSaveUtils.readBoolean(in));
        }

        /**
         * Nothing is routed unless multipleLinks is true or the node has links.
         */
        public void routeLinks(LxComponent source, LxComponent destination, boolean includeLabel) {
            if (!multipleLinks) {
                return;
            }

            LxAbstractLink[] links = source.getGraph().getLinks(source);

            if (links.length < 1) {
                return;
            }

            RectangularShape busBounds = null;
            RectangularShape componentBounds = null;

            if (includeLabel) {
                componentBounds = source.getStrokedBounds2D();
                busBounds = destination.getStrokedBounds2D();
            } else {
                componentBounds = source.getBounds2D();
                busBounds = destination.getBounds2D();
            }

            // Get dimension
            double dim;

            // Spreads the links across the component's width when it lies mostly beside the bus,
            // otherwise across its height.
            if (Math.abs(componentBounds.getCenterX() - busBounds.getCenterX()) > Math.abs(componentBounds
                    .getCenterY() - busBounds.getCenterY())) {
                dim = componentBounds.getWidth();
            } else {
                dim = componentBounds.getHeight();
            }

            linkBundle.removeAll();
            // Example: a dimension of 60 with 2 links gives a spacing of 20, leaving equal gaps at
            // both ends.
            linkBundle.setSpacing(dim / (links.length + 1));

            for (int i = 0; i < links.length; i++) {
                linkBundle.add(links[i]);
            }

            linkBundle.run();
        }

        public void saveAsJLX(OutputStream out) throws IOException {
            LxSaveUtils.writeBoolean(out, multipleLinks);
            LxSaveUtils.writeBoolean(out, startOnBorder);
        }
    }
}
