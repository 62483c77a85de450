package com.gardaria.jloox.layout;

import com.gardaria.jloox.LxAbstractLink;
import com.gardaria.jloox.LxAbstractRectangle;
import com.gardaria.jloox.LxAbstractView;
import com.gardaria.jloox.LxComponent;
import com.gardaria.jloox.LxContainer;
import com.gardaria.jloox.LxLayoutManager;
import com.gardaria.jloox.LxSaveUtils;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

/**
 * Align the components.
 * <P>
 * The components are aligned (vertically or horizontally) in relation to the
 * bounding box of the align layout. Their size and shape is independent.
 * </P>
 */

public class LxAlignLayout
    extends LxLayoutManager
{
    static final String CLASS_NAME = "LxAlignLayout";

    /** Chose not to align the layout members. */
    public static final int NONE_METHOD           = 0;
    /** Center the members in the layout's axe. */
    public static final int CENTER_METHOD         = 1;
    /** Align the members on the layout left/top. */
    public static final int LEFT_TOP_METHOD       = 2;
    /** Align the members on the layout right/bottom. */
    public static final int RIGHT_BOTTOM_METHOD   = 3;
    /** Even the members position on the layout. */
    public static final int EVEN_METHOD           = 4;
    /** Even the members position on the layout. All spaces are equal but the position is depending on the object's own dimension. */
    public static final int EVEN_USE_SIZE_METHOD = 5;
    /** Orient the elements horizontally. */
    public static final int HORIZONTAL            = 0;
    /** Orient the elements vertically. */
    public static final int VERTICAL              = 1;
    /** Set the align order in the list order. */
    public static final int LIST_ORDER            = 0;
    /** Set the align order according to the members position. */
    public static final int POSITION_ORDER        = 1;

    private static final String ACTION =  "align-settings-dialog";
    private static final String DIALOG_TITLE =  "align-settings-dialogTitle";
    private static final String DIALOG_ORIENTATION_LABEL =  "align-settings-dialogOrientationLabel";
    private static final String DIALOG_HORIZONTAL_LABEL =  "align-settings-dialogHorizontalLabel";
    private static final String DIALOG_VERTICAL_LABEL =  "align-settings-dialogVerticalLabel";
    private static final String DIALOG_EVEN_LABEL =  "align-settings-dialogEvenLabel";
    private static final String DIALOG_SIZE_LABEL =  "align-settings-dialogSizeLabel";
    private static final String DIALOG_CENTER_LABEL =  "align-settings-dialogCenterLabel";
    private static final String DIALOG_TOP_LEFT_LABEL =  "align-settings-dialogTopLeftLabel";
    private static final String DIALOG_BOTTOM_RIGHT_LABEL =  "align-settings-dialogBottomRightLabel";
    private static final String DIALOG_NONE_LABEL =  "align-settings-dialogNoneLabel";
    private static final String DIALOG_ALIGN_AXIS_LABEL =  "align-settings-dialogAlignAxisLabel";
    private static final String DIALOG_NORMAL_AXIS_LABEL =  "align-settings-dialogNormalAxisLabel";
    private static final String DIALOG_ORDER_LABEL =  "align-settings-dialogOrderLabel";
    private static final String DIALOG_LIST_ORDER_LABEL =  "align-settings-dialogListOrderLabel";
    private static final String DIALOG_POSITION_ORDER_LABEL =  "align-settings-dialogPositionOrderLabel";
    private static final String DIALOG_SPACING_LABEL =  "align-settings-dialogSpacingLabel";

    /**
     * Defaults spread centers evenly along a horizontal row, sorted by position and centered
     * vertically. The 100-pixel spacing is used only by the CENTER, LEFT_TOP and RIGHT_BOTTOM
     * align-axis methods.
     */
    private int _alignAxisMethod  = EVEN_METHOD;
    private int _normalAxisMethod = CENTER_METHOD;
    private int _orientation      = HORIZONTAL;
    private int _order            = POSITION_ORDER;

    private double _fixedSpacing  = 100.0;

    /**
     * Create empty align layout with no bounds.
     */

    public LxAlignLayout() {
    }

    /**
     * Create empty align layout in the specified parent.
     * @param parent parent layout.
     */

    public LxAlignLayout(LxContainer parent) {
        super(parent);
    }

    /**
     * Create empty align layout using the specified bounds.
     * @param bounds bounding box for the layout. This is in pixel values.
     */

    public LxAlignLayout(Rectangle2D bounds) {
        super(bounds);
    }

    /**
     * Create empty align layout in the specified parent, using the specified
     * bounds.
     * @param parent parent layout.
     * @param bounds bounding box for the layout. This is in pixel values.
     */

    public LxAlignLayout(LxContainer parent, Rectangle2D bounds) {
        super(parent, bounds);
    }

    /**
     * Read an align layout from the <strong>LOOX</strong> stream.
     * @param is       input stream.
     * @param pathName path name of the current file being read.
     */

    public void readFromJLX(InputStream is, String pathName)
        throws IOException
    {
        // Fields are read after the superclass part, in the same order saveAsJLX writes them. Any
        // change here must be mirrored there, or previously saved streams are misread. Read values
        // are stored without range checks.
        super.readFromJLX(is, pathName);
    
        _alignAxisMethod = LxSaveUtils.readInt(is);
        _normalAxisMethod = LxSaveUtils.readInt(is);
        _orientation = LxSaveUtils.readInt(is);
        _order = LxSaveUtils.readInt(is);
        _fixedSpacing = LxSaveUtils.readDouble(is);
    
        LxSaveUtils.readEndOfPart(is);
    }

    /**
     * Save a align layout object to the <strong>LOOX</strong> stream.
     *
     * @param os output stream.
     */

    public void saveAsJLX(OutputStream os)
        throws IOException
    {
        // The write order must match readFromJLX field for field, and the end-of-part marker comes
        // last.
        super.saveAsJLX(os);

        LxSaveUtils.writeInt(os, _alignAxisMethod);
        LxSaveUtils.writeInt(os, _normalAxisMethod);
        LxSaveUtils.writeInt(os, _orientation);
        LxSaveUtils.writeInt(os, _order);
        LxSaveUtils.writeDouble(os, _fixedSpacing);

        LxSaveUtils.writeEndOfPart(os);
    }

    /**
     * Add an interactively designed align layout in the given view.
     */
    public static void createInteractively(LxAbstractView view) {
        LxAbstractRectangle.createInteractively(LxAlignLayout.class, view);
    }

    protected LxLayoutManager.SettingsDialog createSettingsDialog() {
        LxLayoutManager.SettingsDialog dialog = super.createSettingsDialog ();

        dialog.setTitle(Resources.get(DIALOG_TITLE, "Align layout settings"));

        JPanel      panel      = new JPanel();
        panel.setBorder(LxLayoutManager.SettingsDialog.stdHalfBorder);
        GridBagLayout layout     = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();

        final LxLayoutManager.SettingsDialog.JDoubleField fixedSpacingField = new LxLayoutManager.SettingsDialog.JDoubleField(dialog, _fixedSpacing);
        JLabel     spaceLabel = new JLabel(Resources.get(DIALOG_SPACING_LABEL, "Fixed spacing"));
        panel.setLayout(layout);
        panel.setBorder(LxLayoutManager.SettingsDialog.stdHalfBorder);

        constraints.weighty = 1.0;
        constraints.weightx = 1.0;
        constraints.insets = LxLayoutManager.SettingsDialog.stdInsets;

        constraints.gridwidth = 1;
        constraints.anchor = java.awt.GridBagConstraints.EAST;
        layout.setConstraints(spaceLabel, constraints);
        panel.add(spaceLabel);

        constraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        constraints.anchor = java.awt.GridBagConstraints.CENTER;
        layout.setConstraints(fixedSpacingField , constraints);
        panel.add(fixedSpacingField);


        JPanel orderPanel = new JPanel(new BorderLayout());
        JPanel orderButtonPanel = new JPanel();
        orderButtonPanel.setLayout(new BoxLayout(orderButtonPanel, BoxLayout.Y_AXIS));
        orderPanel.setBorder(LxLayoutManager.SettingsDialog.stdBorder);
        orderPanel.add(BorderLayout.NORTH, new JLabel(Resources.get(DIALOG_ORDER_LABEL, "Layout order")));
        orderPanel.add(BorderLayout.CENTER, orderButtonPanel);
        orderPanel.add(BorderLayout.WEST, Box.createHorizontalStrut(20));

        ButtonGroup orderGroup = new ButtonGroup();
        final JRadioButton      listButton            = new JRadioButton(Resources.get(DIALOG_LIST_ORDER_LABEL, "List Order"), _order == LIST_ORDER);
        final JRadioButton      positionOrderButton   = new JRadioButton(Resources.get(DIALOG_POSITION_ORDER_LABEL, "Closest position"), _order == POSITION_ORDER);
        orderGroup.add(listButton);
        orderGroup.add(positionOrderButton);
        orderButtonPanel.add(listButton);
        orderButtonPanel.add(positionOrderButton);



        JPanel orientationPanel = new JPanel(new BorderLayout());
        JPanel orientationButtonPanel = new JPanel();
        orientationButtonPanel.setLayout(new BoxLayout(orientationButtonPanel, BoxLayout.Y_AXIS));
        orientationPanel.setBorder(LxLayoutManager.SettingsDialog.stdBorder);
        orientationPanel.add(BorderLayout.NORTH, new JLabel(Resources.get(DIALOG_ORIENTATION_LABEL, "Orientation")));
        orientationPanel.add(BorderLayout.CENTER, orientationButtonPanel);
        orientationPanel.add(BorderLayout.WEST, Box.createHorizontalStrut(20));

        ButtonGroup orientationGroup = new ButtonGroup();
        final JRadioButton      horizontalButton = new JRadioButton(Resources.get(DIALOG_HORIZONTAL_LABEL, "Horizontal"), _orientation == HORIZONTAL);
        final JRadioButton      verticalButton   = new JRadioButton(Resources.get(DIALOG_VERTICAL_LABEL, "Vertical"), _orientation == VERTICAL);
        orientationGroup.add(horizontalButton);
        orientationGroup.add(verticalButton);
        orientationButtonPanel.add(horizontalButton);
        orientationButtonPanel.add(verticalButton);

        JPanel alignAxisPanel = new JPanel(new BorderLayout());
        JPanel alignAxisButtonPanel = new JPanel();
        alignAxisButtonPanel.setLayout(new BoxLayout(alignAxisButtonPanel, BoxLayout.Y_AXIS));
        alignAxisPanel.setBorder(LxLayoutManager.SettingsDialog.stdBorder);
        alignAxisPanel.add(BorderLayout.NORTH, new JLabel(Resources.get(DIALOG_ALIGN_AXIS_LABEL, "Alignment axis action")));
        alignAxisPanel.add(BorderLayout.CENTER, alignAxisButtonPanel);
        alignAxisPanel.add(BorderLayout.WEST, Box.createHorizontalStrut(20));

        ButtonGroup alignAxisGroup = new ButtonGroup();
        final JRadioButton      evenButton      = new JRadioButton(Resources.get(DIALOG_EVEN_LABEL, "Space evenly"), _alignAxisMethod == EVEN_METHOD);
        final JRadioButton      evenUseSizeButton      = new JRadioButton(Resources.get(DIALOG_SIZE_LABEL, "Use objects' sizes"), _alignAxisMethod == EVEN_USE_SIZE_METHOD);
        final JRadioButton      centerXButton      = new JRadioButton(Resources.get(DIALOG_CENTER_LABEL, "Center"), _alignAxisMethod == CENTER_METHOD);
        final JRadioButton      leftTopXButton      = new JRadioButton(Resources.get(DIALOG_TOP_LEFT_LABEL, "Top/Left"), _alignAxisMethod == LEFT_TOP_METHOD);
        final JRadioButton      rightBottomXButton      = new JRadioButton(Resources.get(DIALOG_BOTTOM_RIGHT_LABEL, "Bottom/Right"), _alignAxisMethod == RIGHT_BOTTOM_METHOD);
        final JRadioButton      noneAlignButton      = new JRadioButton(Resources.get(DIALOG_NONE_LABEL, "None"), _alignAxisMethod == NONE_METHOD);
        alignAxisGroup.add(evenButton);
        alignAxisGroup.add(evenUseSizeButton);
        alignAxisGroup.add(centerXButton);
        alignAxisGroup.add(leftTopXButton);
        alignAxisGroup.add(rightBottomXButton);
        alignAxisGroup.add(noneAlignButton);
        alignAxisButtonPanel.add(evenButton);
        alignAxisButtonPanel.add(evenUseSizeButton);
        alignAxisButtonPanel.add(centerXButton);
        alignAxisButtonPanel.add(leftTopXButton);
        alignAxisButtonPanel.add(rightBottomXButton);
        alignAxisButtonPanel.add(noneAlignButton);

        // The fixed spacing only applies to the alignment methods.
        javax.swing.event.ChangeListener listen = new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent ev) {
                boolean enableSpacing =  centerXButton.isSelected() || leftTopXButton.isSelected() || rightBottomXButton.isSelected();
                fixedSpacingField.setEnabled(enableSpacing);
            }
        };
        evenButton.addChangeListener(listen);
        evenUseSizeButton.addChangeListener(listen);
        centerXButton.addChangeListener(listen);
        leftTopXButton.addChangeListener(listen);
        rightBottomXButton.addChangeListener(listen);
        noneAlignButton.addChangeListener(listen);
        // Sets the initial state directly, because the listener only reacts to later selection
        // changes.
        fixedSpacingField.setEnabled(centerXButton.isSelected() || leftTopXButton.isSelected() || rightBottomXButton.isSelected());

        JPanel normalPanel = new JPanel(new BorderLayout());
        JPanel normalButtonPanel = new JPanel();
        normalButtonPanel.setLayout(new BoxLayout(normalButtonPanel, BoxLayout.Y_AXIS));
        normalPanel.setBorder(LxLayoutManager.SettingsDialog.stdBorder);
        normalPanel.add(BorderLayout.NORTH, new JLabel(Resources.get(DIALOG_NORMAL_AXIS_LABEL, "Normal axis action")));
        normalPanel.add(BorderLayout.CENTER, normalButtonPanel);
        normalPanel.add(BorderLayout.WEST, Box.createHorizontalStrut(20));

        ButtonGroup normalAxisGroup = new ButtonGroup();
        // Same label keys as the align-axis group. This group offers no even-spacing choices, and
        // performLayout ignores them on the normal axis anyway.
        final JRadioButton      centerYButton      = new JRadioButton(Resources.get(DIALOG_CENTER_LABEL, "Center"), _normalAxisMethod == CENTER_METHOD);
        final JRadioButton      leftTopYButton      = new JRadioButton(Resources.get(DIALOG_TOP_LEFT_LABEL, "Top/Left"), _normalAxisMethod == LEFT_TOP_METHOD);
        final JRadioButton      rightBottomYButton      = new JRadioButton(Resources.get(DIALOG_BOTTOM_RIGHT_LABEL, "Bottom/Right"), _normalAxisMethod == RIGHT_BOTTOM_METHOD);
        final JRadioButton      noneNormalButton      = new JRadioButton(Resources.get(DIALOG_NONE_LABEL, "None"), _normalAxisMethod == NONE_METHOD);
        normalAxisGroup.add(centerYButton);
        normalAxisGroup.add(leftTopYButton);
        normalAxisGroup.add(rightBottomYButton);
        normalAxisGroup.add(noneNormalButton);
        normalButtonPanel.add(centerYButton);
        normalButtonPanel.add(leftTopYButton);
        normalButtonPanel.add(rightBottomYButton);
        normalButtonPanel.add(noneNormalButton);


        // Sections stack as order, orientation, align axis, spacing and normal axis, separated by
        // glue and 6-pixel struts. The spacing field follows the align-axis group that enables it.
        Container container = dialog.getMainPanel();
        container.add(Box.createVerticalGlue());
        container.add(orderPanel);
        container.add(Box.createVerticalGlue());
        container.add(Box.createVerticalStrut(LxLayoutManager.SettingsDialog.stdSpacing));
        container.add(orientationPanel);
        container.add(Box.createVerticalGlue());
        container.add(Box.createVerticalStrut(LxLayoutManager.SettingsDialog.stdSpacing));
        container.add(alignAxisPanel);
        container.add(Box.createVerticalGlue());
        container.add(Box.createVerticalStrut(LxLayoutManager.SettingsDialog.stdSpacing));
        container.add(panel);
        container.add(Box.createVerticalGlue());
        container.add(Box.createVerticalStrut(LxLayoutManager.SettingsDialog.stdSpacing));
        container.add(normalPanel);
        container.add(Box.createVerticalGlue());

        dialog.addApplyListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // Any state other than the list button being selected counts as POSITION_ORDER.
                // Below, VERTICAL and NONE_METHOD are the fallbacks in the same way.
                if (listButton.isSelected()) {
                    _order = LIST_ORDER;
                } else {
                    _order = POSITION_ORDER;
                }

                if (horizontalButton.isSelected()) {
                    _orientation = HORIZONTAL;
                } else {
                    _orientation = VERTICAL;
                }

                if (evenButton.isSelected()) {
                    _alignAxisMethod = EVEN_METHOD;
                } else if (evenUseSizeButton.isSelected()) {
                    _alignAxisMethod = EVEN_USE_SIZE_METHOD;
                } else if (centerXButton.isSelected()) {
                    _alignAxisMethod = CENTER_METHOD;
                } else if (leftTopXButton.isSelected()) {
                    _alignAxisMethod = LEFT_TOP_METHOD;
                } else if (rightBottomXButton.isSelected()) {
                    _alignAxisMethod = RIGHT_BOTTOM_METHOD;
                } else {
                    _alignAxisMethod = NONE_METHOD;
                }

                if (centerYButton.isSelected()) {
                    _normalAxisMethod = CENTER_METHOD;
                } else if (leftTopYButton.isSelected()) {
                    _normalAxisMethod = LEFT_TOP_METHOD;
                } else if (rightBottomYButton.isSelected()) {
                    _normalAxisMethod = RIGHT_BOTTOM_METHOD;
                } else {
                    _normalAxisMethod = NONE_METHOD;
                }

                // Spacing is read only for the methods that use it. A NaN from the field keeps the
                // old spacing. This is the last step, so order, orientation and both axis methods
                // are already applied when it returns.
                if (_alignAxisMethod == CENTER_METHOD || _alignAxisMethod == LEFT_TOP_METHOD || _alignAxisMethod == RIGHT_BOTTOM_METHOD) {
                    double v = fixedSpacingField.getValue();
                    if (Double.isNaN(v))
                        return;
                    _fixedSpacing = v;
                }
            }
        });
        // Packs only after every section is added, so the dialog is sized to all its contents.
        dialog.pack();

        return dialog;
    }

    protected int performLayout() {
        directLinks();

        // Sort the components by position when requested.
        final LxComponent[] components= getComponents();
        final int componentCount = components.length;
        // An empty layout stops here, which also keeps the per-member gap from dividing by zero.
        if (componentCount == 0)
            return 0;

        if (_order == POSITION_ORDER) {
            // Arrays.sort on objects is stable, so members with equal centers keep their list
            // order. The sorted order of this array is the order members are placed in.
            Arrays.sort(components, _orientation == HORIZONTAL?new Comparator() {
                public int compare(Object o1, Object o2) {
                    RectangularShape b1 = getComponentBounds((LxComponent)o1);
                    RectangularShape b2 = getComponentBounds((LxComponent)o2);
                    double c1 = b1.getCenterX();
                    double c2 = b2.getCenterX();
                    if (c1 == c2)
                        return 0;
                    else if (c1 > c2)
                        return 1;
                    else
                        return -1;
                }
            }:new Comparator() {
                public int compare(Object o1, Object o2) {
                    RectangularShape b1 = getComponentBounds((LxComponent)o1);
                    RectangularShape b2 = getComponentBounds((LxComponent)o2);
                    double c1 = b1.getCenterY();
                    double c2 = b2.getCenterY();
                    if (c1 == c2)
                        return 0;
                    else if (c1 > c2)
                        return 1;
                    else
                        return -1;
                }
            });
        }

        // Sizes are gathered only for methods that place members edge to edge. EVEN_METHOD and
        // NONE_METHOD leave every width at zero and totalSize at 0, so EVEN_METHOD spaces centers
        // rather than gaps.
        final double[] widths = new double[componentCount];
        double totalSize = 0;
        // One rectangle is reused for every bounds query.
        Rectangle2D.Double tmpRect = new Rectangle2D.Double();
        // Retrieve all the objects' size when we need it.
        if (_alignAxisMethod != NONE_METHOD && _alignAxisMethod != EVEN_METHOD) {
            if (_orientation == HORIZONTAL) {
                for (int i = 0; i < componentCount; ++i) {
                    getComponentBounds(components[i], tmpRect);
                    widths[i] = tmpRect.getWidth();
                    totalSize += widths[i];
                }
            } else {
                for (int i = 0; i < componentCount; ++i) {
                    getComponentBounds(components[i], tmpRect);
                    widths[i] = tmpRect.getHeight();
                    totalSize += widths[i];
                }
            }
        }

        double startX;
        double size;
        // The origin and extent along the align axis come from the layout bounds in the chosen
        // orientation.
        if (_orientation == HORIZONTAL) {
            startX = getX();
            size = getWidth();
        } else {
            startX = getY();
            size = getHeight();
        }

        // Adjust the delta depending upon the method.
        final double finalDeltaX;
        if (_alignAxisMethod == EVEN_METHOD || _alignAxisMethod == EVEN_USE_SIZE_METHOD) {
            // Spread the free space into one gap per member, trailing gap included. With
            // EVEN_METHOD the widths are zero, so a 300-wide layout with 3 members gets a gap of
            // 100 and centers at start, start+100 and start+200. With EVEN_USE_SIZE_METHOD and
            // widths 50, 50, 50 the gap is (300-150)/3 = 50, and centers land at start+25,
            // start+125 and start+225. The gap goes negative, and members overlap, when their
            // widths add up to more than the layout.
            finalDeltaX = (size - totalSize) / componentCount;
        } else {
            finalDeltaX = _fixedSpacing;
            // Fixed-spacing methods span the member sizes plus one spacing between each pair, so
            // widths 50 and 50 with spacing 20 give a span of 120. For NONE_METHOD this is
            // computed but not used, because the placement loop is skipped.
            totalSize += (componentCount - 1) * _fixedSpacing;
        }

        // If we use the right/bottom method, adjust start to the right.
        if (_alignAxisMethod == RIGHT_BOTTOM_METHOD) {
            startX += size - totalSize;
        } else if (_alignAxisMethod == CENTER_METHOD) {
            startX += 0.5 * (size - totalSize);
        }

        // Offset the start by half a spacing for the left/top and right/bottom methods.
        if (_alignAxisMethod == LEFT_TOP_METHOD)
            startX += 0.5 * finalDeltaX;
        else if (_alignAxisMethod == RIGHT_BOTTOM_METHOD)
            startX -= 0.5 * finalDeltaX;

        // Worked case with a 300-wide layout, widths 50 and 50, spacing 20 and span 120. LEFT_TOP
        // starts at x+10, CENTER at x+90 and RIGHT_BOTTOM at x+180-10 = x+170. The run ends 10
        // from the right edge in the last case, so edge alignment keeps half a spacing from the
        // edge it aligns to.
        final double finalStartX = startX;
        Runnable runnable = new Runnable() {
                public void run() {
                    preLayoutProcess();

                    // Local copy, so every run starts from the computed origin. Each step advances
                    // it by the member's width plus the gap.
                    double startX = finalStartX;
                    double deltaX = finalDeltaX;
                    // The align axis is placed first, then the normal axis; each pass sets only
                    // its own coordinate.
                    if (_alignAxisMethod != NONE_METHOD) {
                        if (_orientation == HORIZONTAL) {
                            for (int i = 0; i < componentCount; ++i) {
                                // The center sits half a width past the running edge; with zero
                                // widths (EVEN_METHOD) it is the running edge itself.
                                setComponentCenterX(components[i], startX + 0.5 * widths[i]);
                                startX += widths[i] + deltaX;
                            }
                        } else {
                            for (int i = 0; i < componentCount; ++i) {
                                setComponentCenterY(components[i], startX + 0.5 * widths[i]);
                                startX += widths[i] + deltaX;
                            }
                        }
                    }

                    double position;
                    // The even methods and any unknown value leave the normal-axis coordinate
                    // untouched, as NONE_METHOD does.
                    if (_normalAxisMethod == CENTER_METHOD) {
                        // Center the elements.
                        if (_orientation == HORIZONTAL) {
                            position = getCenterY();
                            for (int i = 0; i < componentCount; ++i) {
                                setComponentCenterY(components[i], position);
                            }
                        } else {
                            position = getCenterX();
                            for (int i = 0; i < componentCount; ++i) {
                                setComponentCenterX(components[i], position);
                            }
                        }
                    } else if (_normalAxisMethod == LEFT_TOP_METHOD) {
                        // Align the elements on the left/top.
                        if (_orientation == HORIZONTAL) {
                            position = getY();
                            for (int i = 0; i < componentCount; ++i) {
                                setComponentY(components[i], position);
                            }
                        } else {
                            position = getX();
                            for (int i = 0; i < componentCount; ++i) {
                                setComponentX(components[i], position);
                            }
                        }
                    } else if (_normalAxisMethod == RIGHT_BOTTOM_METHOD) {
                        // Align the elements on the right/bottom.
                        if (_orientation == HORIZONTAL) {
                            // Each member's top is the layout bottom minus the height of that
                            // member's bounds, so bottom edges meet the layout's bottom.
                            position = getY() + getHeight();
                            for (int i = 0; i < componentCount; ++i) {
                                setComponentY(components[i], position - getComponentBounds(components[i]).getHeight());
                            }
                        } else {
                            position = getX() + getWidth();
                            for (int i = 0; i < componentCount; ++i) {
                                setComponentX(components[i], position - getComponentBounds(components[i]).getWidth());
                            }
                        }
                    }

                    postLayoutProcess();
                }
            };
            
        // On a LayoutThread the moves are posted to the Swing event thread, and this method
        // returns before they happen; on any other thread they run at once. Start, gap and widths
        // are fixed above, but the runnable reads _alignAxisMethod, _orientation and
        // _normalAxisMethod when it runs, so a setter called in between mixes new settings with
        // old numbers.
        if (Thread.currentThread() instanceof LxLayoutManager.LayoutThread) {
            SwingUtilities.invokeLater(runnable);
        } else {
            runnable.run();
        }

        return 0;
    }

    public void add(LxComponent aMember) {
        // Links are refused in both add overloads before the member reaches the superclass.
        if (aMember instanceof LxAbstractLink)
            throw new IllegalArgumentException("Links cannot be added to an align layout.");
        super.add(aMember);
    }

    public void add(LxComponent aMember, int aZ) {
        if (aMember instanceof LxAbstractLink)
            throw new IllegalArgumentException("Links cannot be added to an align layout.");
        super.add(aMember, aZ);
    }

    /**
     * Get the align method that will be used.
     * @return one of the constant's value indicating the align method.
     */
    public int getAlignAxisMethod() {
        return _alignAxisMethod;
    }

    /**
     * Get the fixed spacing that will be used when the
     * 'Center', 'Align on the right' or 'Align on the left' align axis method
     * are in use. When the other are in use, this parameter is ignored.
     * @return the spacing in pixels.
     */
    public double getFixedSpacing() {
        return _fixedSpacing;
    }

    /**
     * Get which normal method will be applied.
     * @return one of the constant's value indicating the normal method.
     */
    public int getNormalAxisMethod() {
        return _normalAxisMethod;
    }

    /**
     * Get the order that will be used to align the components.
     * @return one of the constant's value indicating the 
     * order used.
     */
    public int getOrder() {
        return _order;
    }

    /**
     * Get the align orientation that will be used.
     * @return one of the constant's value indicating the 
     * orientation used.
     */
    public int getOrientation() {
        return _orientation;
    }

    /**
     * Set the fixed spacing that will be used when the
     * 'Center', 'Align on the right' or 'Align on the left' align axis method
     * are in use. When the other are in use, this parameter is ignored.
     * @param value The spacing in pixels.
     */
    public void setFixedSpacing(double value) {
        // Not range-checked; a negative spacing steps each member back over the previous one.
        _fixedSpacing = value;
    }

    /**
     * Set the align axis method. <p> If the align axis method is set to
     * &quot;even spaces&quot;, all the extra space available in the align
     * layout's size will be used to space the objects. <br> The spaces will
     * be the same and equaly distributed. <p> The &quot;alignment&quot;
     * methods (e.g. centered, top...) will use 'fixedSpacing' to set the
     * objects spacing.
     * @param value One of CENTER_METHOD, LEFT_TOP_METHOD,
     * RIGHT_BOTTOM_METHOD, EVEN_METHOD, NONE_METHOD, EVEN_USE_SIZE_METHOD.
     */
    public void setAlignAxisMethod(int value) {
        // No range check; any int is stored. A value outside the constants still collects sizes
        // and uses the fixed spacing, placing members from the layout start with no edge
        // alignment.
        _alignAxisMethod = value;
    }

    /**
     * Set which normal method will be applied.
     * @param value One of CENTER_METHOD, LEFT_TOP_METHOD,
     * RIGHT_BOTTOM_METHOD, NONE_METHOD.
     */
    public void setNormalAxisMethod(int value) {
        // Values with no normal-axis branch, such as the even methods, leave that axis as it is.
        _normalAxisMethod = value;
    }

    /**
     * Set the order that will be used to align the components.
     * @param value One of LIST_ORDER, POSITION_ORDER.
     */
    public void setOrder(int value) {
        // Any value other than POSITION_ORDER keeps list order.
        _order = value;
    }

    /**
     * Set the align orientation that we will use.
     * @param value One of HORIZONTAL, VERTICAL.
     */
    public void setOrientation(int value) {
        // Any value other than HORIZONTAL lays out vertically.
        _orientation = value;
    }
}
