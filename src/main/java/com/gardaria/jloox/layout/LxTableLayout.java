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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Automatically arrange the selected component or every components 
 * in a container in a table.
 * Several methods are propose to fill the table
 *
 */
public class LxTableLayout extends LxLayoutManager {
  static final String CLASS_NAME="LxTableLayout";

  // Layout methods
    /**
     * Fill the table horizontally
     */
    public final static int FILL_X_METHOD=0;
    /**
     * Fill the table vertically
     */
    public final static int FILL_Y_METHOD=1;
    /**
     * Try to fill the table the best way, maximizing the object size.
     */
    public final static int FILL_BEST_METHOD=2;
    /**
     * Try to fill the best way, without respecting the ratio of 
     * the objects. It goal is just to have a nice table, even if 
     * the objects are not represented scaled.
     */
    public final static int FILL_BOTH_METHOD=3;
    /**
     * Usesfixed spacing to arrage the objects on the table.
     */
    public final static int FIXED_SPACING_METHOD=4;

    // Order methods
    /**
     * Place the names from left to right and up to down in 
     * the list order.
     */
    public final static int LIST_ORDER=0;
    /**
     * Place all the names in the closest position on the table. 
     */
    public final static int POSITION_ORDER=1;
    /**
     * Place all the names in the closest position on the table, 
     * selected object first.
     */
    public final static int SELECTED_FIRST_ORDER=2;

    // Error codes
    /**
     * Not enough space to place all the names.
     */
    public final static int ERROR_NOT_ENOUGH_SPACE=1;

    /**
     * Internal error.
     */
    public final static int ERROR_INTERNAL_ERROR=2;

  // Dialog identifiers
  private static final String ACTION="table-settings-dialog";
  private static final String DIALOG_TITLE="table-settings-dialogTitle";
  private static final String DIALOG_METHOD_LABEL="table-settings-dialogMethodLabel";
  private static final String DIALOG_RATIO_LABEL="table-settings-dialogRatioLabel";
  private static final String DIALOG_FILL_X_LABEL="table-settings-dialogFillXLabel";
  private static final String DIALOG_FILL_Y_LABEL="table-settings-dialogFillYLabel";
  private static final String DIALOG_FILL_BEST_LABEL="table-settings-dialogFillBestLabel";
  private static final String DIALOG_FILL_BOTH_LABEL="table-settings-dialogFillBothLabel";
  private static final String DIALOG_ORDER_LABEL="table-settings-dialogOrderLabel";
  private static final String DIALOG_LIST_ORDER_LABEL="table-settings-dialogListOrderLabel";
  private static final String DIALOG_POSITION_ORDER_LABEL="table-settings-dialogPositionOrderLabel";
  private static final String DIALOG_SELECTED_ORDER_LABEL="table-settings-dialogSelectedOrderLabel";
  private static final String DIALOG_FIXED_LABEL="table-settings-dialogFixedLabel";
  private static final String DIALOG_HORI_FIXED_LABEL="table-settings-dialogHorizontalSpacingLabel";
  private static final String DIALOG_VERT_FIXED_LABEL="table-settings-dialogVerticalSpacingLabel";

    // Fixed spacing variables
    private double _fixedXSpacing=100;
    private double _fixedYSpacing=100;
    // ratio to fill the table
    private double _spaceRatio=1;

  // Layout method
  private int _method=FILL_BEST_METHOD;
  private int _order=SELECTED_FIRST_ORDER;

  /**
   * Create a table layout.
   */
  public LxTableLayout () {
  } // LxTableLayout ()

  /**
   * Create an empty table layout.
 * @param aContainer 
   */
  public LxTableLayout (LxContainer aContainer) {
    super(aContainer);
  } // LxTableLayout (...)

  /**
   * Create a table layout in the bounds 0,0 and width and height.
   */
  public LxTableLayout (Rectangle2D aRect) {
    super (aRect);
  }// LxTableLayout (...)

  /**
   * Create a table layout with the specified container and bounding rectangle.
   */
  public LxTableLayout (LxContainer aCont, Rectangle2D aRect) {
    super (aCont,aRect);
  }// LxTableLayout (...)

  /**
   * This method waits for the user to put down the mouse to create
   * a table layout : the component
   * will be deleted when the user cancels the operation
   * (by pressing ESC). 
   * 
   * @param aView The associated view where the component will be created.
   */
  public static void createInteractively (LxAbstractView aView) {
    LxAbstractRectangle.createInteractively (LxTableLayout.class, aView);
  }// createInteractively ()

  /**
   * Set the value for the fixed spacing in x.
   * @param aXSpacing 
   * 
   * @see #FIXED_SPACING_METHOD
   * @see #setMethod
   */
  public void setFixedXSpacing (double aXSpacing) {
    _fixedXSpacing = aXSpacing;
  }// setFixedXSpacing ()
  /**
   * Get the value for the fixed spacing in x.
   * 
   * @see #FIXED_SPACING_METHOD
   * @see #setMethod
   */
  public double getFixedXSpacing () {
    return _fixedXSpacing;
  }// getFixedXSpacing ()
  /**
   * Set the value for the fixed spacing in y.
   * @param aYSpacing 
   * 
   * @see #FIXED_SPACING_METHOD
   * @see #setMethod
   */
  public void setFixedYSpacing (double aYSpacing) {
    _fixedYSpacing = aYSpacing;
  }// setFixedYSpacing ()
  /**
   * Get the value for the fixed spacing in y.
   * 
   * @see #FIXED_SPACING_METHOD
   * @see #setMethod
   */
  public double getFixedYSpacing () {
    return _fixedYSpacing;
  }// getFixedYSpacing ()

  /**
   * Set the layout method. Values should be :
   * FILL_X_METHOD, FILL_Y_METHOD, FILL_BEST_METHOD,
   * FILL_BOTH_METHOD or FIXED_SPACING_METHOD.
   * 
   * @param aMethod 
   */
  public void setMethod (int aMethod) {
    // The value is not checked. performLayout treats any value other than FIXED_SPACING_METHOD,
    // FILL_X_METHOD and FILL_Y_METHOD as the best-direction method.
    _method = aMethod;
  }// setMethod ()
  /**
   * Get the layout method. 
   */
  public int getMethod () {
    return _method;
  }// getMethod ()
  /**
   * Set the layout order. Values should be :
   * LIST_ORDER, POSITION_ORDER or SELECTED_FIRST_ORDER.
   * 
   * @param anOrder 
   */
  public void setOrder (int anOrder) {
    _order = anOrder;
  }// setOrder ()
  /**
   * Get the order of the components on the table.
   */
  public int getOrder () {
    return _order;
  }// getOrder ()
  /**
   * Set the requested space ratio. The layout will try to fill
   * the specified ratio of the container space.
   * @param aSpaceRatio 
   * @return The old space ratio.
   */
  public double setSpaceRatio (double aSpaceRatio) {
    // Returns the previous ratio. The new one is stored without range checks.
    double aRatio=_spaceRatio;
    _spaceRatio=aSpaceRatio;
    return aRatio;
  }// setSpaceRatio ()
  /**
   * Get the space ratio.
   */
  public double getSpaceRatio () {
    return _spaceRatio;
  }// getSpaceRatio ()

  /**
   * Add a component to this layout manager.
   * <p>
   * <b>Links are not supported in the layout</b>.
   * <p>
   * @param aComponent 
   * 
   */
  public void add (LxComponent aComponent) {
    // more tests are needed for containers ?
    if (aComponent instanceof LxAbstractLink) {
      throw new IllegalArgumentException("Links cannot be added to a table layout.");
      }

    super.add(aComponent);
  }// add ()

  /**
   * Add a component to this layout manager.
   * <p>
   * <b>Links are not supported in the layout</b>.
   * <p>
   * @param aComponent 
   * @param aPos The component index.
   * 
   */
  public void add (LxComponent aComponent,int aPos) {
    // more tests are needed for containers ?
    if (aComponent instanceof LxAbstractLink) {
      throw new IllegalArgumentException("Links cannot be added to a table layout.");
      }

    super.add(aComponent,aPos);
  }// add ()

  /**
   * Restore the table layout object from a portion of the jlx format
   * previously saved in a file.
   * @param aStream 
   * @param aTag 
   */
  public void readFromJLX (InputStream aStream,String aTag) throws IOException {
    super.readFromJLX(aStream,aTag);
    // Fields are read in the exact order saveAsJLX writes them, after the parent's part. Changing
    // one side without the other breaks reading saved files.
    _method=LxSaveUtils.readInt(aStream);
    _order=LxSaveUtils.readInt(aStream);
    _spaceRatio=LxSaveUtils.readDouble(aStream);
    _fixedXSpacing=LxSaveUtils.readDouble(aStream);
    _fixedYSpacing=LxSaveUtils.readDouble(aStream);
    LxSaveUtils.readEndOfPart(aStream);
  }// readFromJLX ()

  /**
   * Save this table layout object into a portion of the jlx format.
   * @param aStream 
   */
  public void saveAsJLX (OutputStream aStream) throws IOException {
    super.saveAsJLX(aStream);
    // Write order must match readFromJLX: method, order, ratio, X spacing, Y spacing, then the
    // end-of-part marker.
    LxSaveUtils.writeInt(aStream,_method);
    LxSaveUtils.writeInt(aStream,_order);
    LxSaveUtils.writeDouble(aStream,_spaceRatio);
    LxSaveUtils.writeDouble(aStream,_fixedXSpacing);
    LxSaveUtils.writeDouble(aStream,_fixedYSpacing);
    LxSaveUtils.writeEndOfPart(aStream);
  }// saveAsJLX ()

  protected SettingsDialog createSettingsDialog () {
    SettingsDialog aDialog=super.createSettingsDialog();

    aDialog.setTitle(Resources.get(DIALOG_TITLE,"Table layout settings"));
    JPanel aLabelPanel=new JPanel();
    aLabelPanel.setBorder(SettingsDialog.stdHalfBorder);
    final GridBagLayout aGridBagLayout=new GridBagLayout();
    GridBagConstraints aConstraints=new GridBagConstraints();
    JLabel aXSpacingLabel=new JLabel(Resources.get(DIALOG_HORI_FIXED_LABEL,
      "Horizontal fixed spacing"));
    JLabel aYSpacingLabel=new JLabel(Resources.get(DIALOG_VERT_FIXED_LABEL,
      "Vertical fixed spacing"));
    JLabel aRatioLabel=new JLabel(Resources.get(DIALOG_RATIO_LABEL,
      "Fill ratio"));
    final SettingsDialog.JDoubleField aXSpacingField=new SettingsDialog.JDoubleField(aDialog,_fixedXSpacing);
    final SettingsDialog.JDoubleField aYSpacingField=new SettingsDialog.JDoubleField(aDialog,_fixedYSpacing);
    final SettingsDialog.JDoubleField aRatioField=new SettingsDialog.JDoubleField(aDialog,_spaceRatio);
    
    // Use a grid bag layout 
    aLabelPanel.setLayout(aGridBagLayout);  
    // Add a small border around
    aLabelPanel.setBorder(SettingsDialog.stdHalfBorder);
    aConstraints.weighty=1;
    aConstraints.weightx=1;
    aConstraints.insets=SettingsDialog.stdInsets;  

    // Horizontal fixed spacing text
    aConstraints.gridwidth=1;
    aConstraints.anchor=GridBagConstraints.EAST;
    aGridBagLayout.setConstraints(aXSpacingLabel,aConstraints);
    aLabelPanel.add(aXSpacingLabel); //Add the label to the panel
    // Horizontal spacing text field
    aConstraints.gridwidth=GridBagConstraints.REMAINDER;
    aConstraints.anchor=GridBagConstraints.CENTER;
    aGridBagLayout.setConstraints(aXSpacingField,aConstraints);
    aLabelPanel.add(aXSpacingField);
 
    // Vertical fixed spacing text
    aConstraints.gridwidth=1;
    aConstraints.anchor=GridBagConstraints.EAST;
    aGridBagLayout.setConstraints(aYSpacingLabel,aConstraints);
    aLabelPanel.add(aYSpacingLabel); //Add the label to the panel
    // Vertical spacing text field
    aConstraints.gridwidth=GridBagConstraints.REMAINDER;
    aConstraints.anchor=GridBagConstraints.CENTER;
    aGridBagLayout.setConstraints(aYSpacingField,aConstraints);
    aLabelPanel.add(aYSpacingField);

    // Ratio text
    aConstraints.gridwidth=1;
    aConstraints.anchor=GridBagConstraints.EAST;
    aGridBagLayout.setConstraints(aRatioLabel,aConstraints);
    aLabelPanel.add(aRatioLabel); //Add the label to the panel
    // Ratio text field
    aConstraints.gridwidth=GridBagConstraints.REMAINDER;
    aConstraints.anchor=GridBagConstraints.CENTER;
    aGridBagLayout.setConstraints(aRatioField,aConstraints);
    aLabelPanel.add(aRatioField);

    // order panel
    JPanel orderPanel=new JPanel(new BorderLayout());
    final JPanel orderCheckPanel=new JPanel();
    orderCheckPanel.setLayout(new BoxLayout(orderCheckPanel,BoxLayout.Y_AXIS));
    orderPanel.setBorder(SettingsDialog.stdBorder);
    orderPanel.add(BorderLayout.NORTH,new JLabel(Resources.get(DIALOG_ORDER_LABEL,"Layout order")));
    orderPanel.add(BorderLayout.CENTER,orderCheckPanel);
    orderPanel.add(BorderLayout.WEST,Box.createHorizontalStrut(20));
    ButtonGroup orderGroup=new ButtonGroup();
    final JRadioButton listOrderButton=new JRadioButton(Resources.get(DIALOG_LIST_ORDER_LABEL,"List Order"), (_order==LIST_ORDER));
    final JRadioButton positionOrderButton=new JRadioButton(Resources.get(DIALOG_POSITION_ORDER_LABEL,"Closest position"), (_order==POSITION_ORDER));
    final JRadioButton selectedOrderButton=new JRadioButton(Resources.get(DIALOG_SELECTED_ORDER_LABEL,"Closest position, selected first"), (_order==SELECTED_FIRST_ORDER));
    orderGroup.add(listOrderButton);
    orderGroup.add(positionOrderButton);
    orderGroup.add(selectedOrderButton);
    orderCheckPanel.add(listOrderButton);
    orderCheckPanel.add(positionOrderButton);
    orderCheckPanel.add(selectedOrderButton);

    // methods panel
    JPanel methodPanel=new JPanel(new BorderLayout());
    final JPanel checkPanel=new JPanel();
    checkPanel.setLayout(new BoxLayout(checkPanel,BoxLayout.Y_AXIS));
    methodPanel.setBorder(SettingsDialog.stdBorder);
    methodPanel.add(BorderLayout.NORTH,new JLabel(Resources.get(DIALOG_METHOD_LABEL,"Layout method")));
    methodPanel.add(BorderLayout.CENTER,checkPanel);
    methodPanel.add(BorderLayout.WEST,Box.createHorizontalStrut(20));
    ButtonGroup methodGroup=new ButtonGroup();
    final JRadioButton fillXButton=new JRadioButton(Resources.get(DIALOG_FILL_X_LABEL,"Fill horizontally"), (_method==FILL_X_METHOD));
    final JRadioButton fillYButton=new JRadioButton(Resources.get(DIALOG_FILL_Y_LABEL,"Fill vertically"), (_method==FILL_Y_METHOD));
    final JRadioButton fillBestButton=new JRadioButton(Resources.get(DIALOG_FILL_BEST_LABEL,"Fill best direction"), (_method==FILL_BEST_METHOD));
    final JRadioButton fillBothButton=new JRadioButton(Resources.get(DIALOG_FILL_BOTH_LABEL,"Fill both"), (_method==FILL_BOTH_METHOD));
    final JRadioButton fixedButton=new JRadioButton(Resources.get(DIALOG_FIXED_LABEL,"Fixed spacing"), (_method==FIXED_SPACING_METHOD));
    methodGroup.add(fillXButton);
    methodGroup.add(fillYButton);
    methodGroup.add(fillBestButton);
    methodGroup.add(fillBothButton);
    methodGroup.add(fixedButton);
    checkPanel.add(fillXButton);
    checkPanel.add(fillYButton);
    checkPanel.add(fillBestButton);
    checkPanel.add(fillBothButton);
    checkPanel.add(fixedButton);
    // adds the change listener
    fixedButton.addChangeListener(new ChangeListener() {
      /**
       * Reacts to the fixed spacing radio button changes and
       * enables the matching fields.
       */
      public void stateChanged(ChangeEvent aEvent) {
	// The spacing fields apply only to fixed spacing, and the ratio only to the fill methods.
	boolean isFixed=fixedButton.isSelected();
	aXSpacingField.setEnabled(isFixed);
	aYSpacingField.setEnabled(isFixed);
	aRatioField.setEnabled(!isFixed);
	}// stateChanged ()
     });
    // The change listener fires only on later changes, so the initial enabled state is set here
    // from the current selection.
    boolean isFixedNow=fixedButton.isSelected();
    aXSpacingField.setEnabled(isFixedNow);
    aYSpacingField.setEnabled(isFixedNow);
    aRatioField.setEnabled(!isFixedNow);

    // The glue before, between and after the panels spreads the free height evenly, so the panels
    // stay vertically centred.
    Container aContPanel=aDialog.getMainPanel();
    // Add glues before after and between panels
    // for a nice centered vertical placing.
    aContPanel.add(Box.createVerticalGlue());
    aContPanel.add(orderPanel);
    aContPanel.add(Box.createVerticalGlue());
    aContPanel.add(Box.createVerticalStrut(6));
    aContPanel.add(methodPanel);
    aContPanel.add(Box.createVerticalGlue());
    aContPanel.add(Box.createVerticalStrut(6));
    aContPanel.add(aLabelPanel);
    aContPanel.add(Box.createVerticalGlue());
    // Put the apply listener
    aDialog.addApplyListener(new ActionListener () {
      /**
       * Invoked when the apply button is pressed in the dialog
       * box. Stores the chosen order, method and spacing values.
       */
      public void actionPerformed(ActionEvent anAction) {
	// Order and method are stored before the numbers are read, so an unparsable value that returns
	// early still keeps the new order and method.
	if (listOrderButton.isSelected())
	  _order=LIST_ORDER;
	else if (positionOrderButton.isSelected())
	  _order=POSITION_ORDER;
	else
	  _order=SELECTED_FIRST_ORDER;
	if (fillXButton.isSelected())
	  _method=FILL_X_METHOD;
	else if (fillYButton.isSelected())
	  _method=FILL_Y_METHOD;
	else if (fillBestButton.isSelected())
	  _method=FILL_BEST_METHOD;
	else if (fillBothButton.isSelected())
	  _method=FILL_BOTH_METHOD;
	else
	  _method=FIXED_SPACING_METHOD;
	if (_method == FIXED_SPACING_METHOD) {
	  double aValue=aXSpacingField.getValue();
	  // NaN marks a field value that could not be read. On an early return, values stored before
	  // it stay.
	  if (Double.isNaN(aValue))
	    // hum problem
	    return;
	  _fixedXSpacing=aValue;
	  aValue=aYSpacingField.getValue();
	  // If only this field is unreadable, the new X spacing has already been stored while Y keeps
	  // its old value.
	  if (Double.isNaN(aValue))
	    // hum problem
	    return;
	  _fixedYSpacing=aValue;
	  }
	else {
	  // compute table form and order
	  double aValue=aRatioField.getValue();
	  if (Double.isNaN(aValue))
	    // hum problem
	    return;
	  _spaceRatio=aValue;
	  }
	}// actionPerformed ()
      }// ActionListener
      );// addApplyListener (new ActionListener ()
    aDialog.pack();
    return aDialog;
  }// createSettingsDialog ()

  /**
   * Performs the layout of every components in
   * the container to a table.
   */
  protected int performLayout () {
    final LxComponent components[]=getComponents();
    final int componentCount=getComponentCount();
    int fComponentSpaceCount=componentCount;

    double iWidth=getWidth();
    double iHeight=getHeight();
    double fXSpacing;
    double fYSpacing;
    int fnx;
    int fny;

    // Handle link direct
    directLinks();

    if (_method != FIXED_SPACING_METHOD) {
      // A ratio above 1 plans spare cells. For 10 components and ratio 1.5, spaceCount is 15.
      int spaceCount=(int)Math.ceil(componentCount *_spaceRatio);
      // same formula for x and y : 
      // sqrt(n * width / height)
      // dimx should be greater than next line    
      // recompute fnx and fny to have fnx * fny > componentstotal
      for (fnx=(int)Math.ceil(Math.sqrt(spaceCount * iWidth/iHeight));
	   ((fnx*(int)(fnx*iHeight/iWidth)< spaceCount) && (fnx <= spaceCount)); 
	   fnx++);
      // Same search for rows. For the same 400x200 box: ceil(sqrt(10*0.5)) = 3, and 3 * (int)(3*2)
      // = 18 >= 10, so fny is 3.
      for (fny=(int)Math.ceil((Math.sqrt(spaceCount * iHeight/iWidth)));
	   ((fny*(int)(fny*iWidth/iHeight)< spaceCount) && (fny <= spaceCount));
	   fny++);
      // the search found no grid
      if ((fnx*(int)(fnx*iHeight/iWidth) < spaceCount) || (fny*(int)(fny*iWidth/iHeight) < spaceCount)){
	return ERROR_INTERNAL_ERROR;
	}

      double fWSpacing;
      // Only FILL_X and FILL_Y are tested here; every other method value, FILL_BOTH included, goes
      // through the best-direction branch.
      if (_method == FILL_X_METHOD) {
	fWSpacing=iWidth/fnx;
	fny=(int)(fnx*iHeight/iWidth);
	}
      else if (_method == FILL_Y_METHOD) {
	fWSpacing=iHeight/fny;
	fnx=(int)(fny*iWidth/iHeight);
	}
      else {
	// best method
	if ((iWidth/fnx) > (iHeight/fny)) {
	  fWSpacing=iWidth/fnx;
	  fny=(int)(fnx*iHeight/iWidth);
	  }
	else {
	  fWSpacing=iHeight/fny;
	  fnx=(int)(fny*iWidth/iHeight);
	  }
      	}// else best method

      // FILL_BOTH stretches each axis on its own, so cells are not square. For 400x200 with a 5x2
      // grid they are 80 by 100.
      if (_method == FILL_BOTH_METHOD) {
	// avoid the square
	fXSpacing=iWidth/fnx;
	fYSpacing=iHeight/fny;
	}
      else {
	fXSpacing=fWSpacing;
	fYSpacing=fWSpacing;
	}
      } // end of fill methods
    else {
      fXSpacing=_fixedXSpacing;
      fYSpacing=_fixedYSpacing;
      // Cells are truncated to whole counts. For 400x200 at spacing 100 the grid is 4x2 = 8 cells,
      // so 10 components get ERROR_NOT_ENOUGH_SPACE.
      fnx=(int)(iWidth/fXSpacing);
      fny=(int)(iHeight/fYSpacing);
      }
    
    // recount the number of nodes and check against the total that we
    // have space for under the fixed spacing method 
    if ((fnx*fny)<componentCount)
      fComponentSpaceCount=(fnx*fny);

    if (fComponentSpaceCount<componentCount)
      return ERROR_NOT_ENOUGH_SPACE;
    
    // leftX and topY are the centre of the first cell, half a spacing in from the layout's origin.
    final double leftX=getX()+0.5*fXSpacing;
    final double topY=getY()+0.5*fYSpacing;

    // Final copies let the Runnable capture the counts, since fnx and fny are reassigned above.
    final int columnCount=fnx;
    final int rowCount=fny;
    final int componentsToPlace=fComponentSpaceCount;

    // The layout is done here. Build a Runnable to
    // be put in the Swing event queue
    Runnable layoutHandler=new Runnable() {
      /**
       * Place the components here.
       */
      public void run() {
	LxComponent aComponent; // temporary component
	// initialize the layout stuff
	preLayoutProcess();
	// Every order other than LIST_ORDER uses nearest-cell placement; only SELECTED_FIRST_ORDER
	// also moves selected components first.
	if (_order != LIST_ORDER) {
	  double aBestDist2;
	  // taken table locations
	  boolean[][] aLocations=new boolean[columnCount][rowCount];
	  int i,j,k,selectedCount=0;
	  // a temporary rectangle
  	  Rectangle2D aBounds=new Rectangle2D.Double();
	  double aCompX,aCompY,aCurrX,aCurrY;
	  int aBestL,aBestI,aBestJ;
	  
	  if (_order == SELECTED_FIRST_ORDER) {
	    // put the selected components at the head
	    // of the others.
	    for (k=0;k<componentCount;k++) {
	      aComponent=components[k];
	      // Swaps each selected component into the next head slot. Selected ones keep their
	      // relative order; unselected ones may be permuted.
	      if (aComponent.isSelected()) {
		// put the component at selectedCount 
		components[k]=components[selectedCount];
		components[selectedCount]=aComponent;
		selectedCount++;
	      }
	    }// for k=0
	  }// SELECTED_FIRST_ORDER
	  
	  // Greedy placement. Each pass picks the closest pair of an unplaced component and a free
	  // cell, over all remaining components and cells. It compares squared distances, since no
	  // root is needed to order them.
	  for (k=0;k<componentsToPlace;k++) {
	    aBestDist2=Double.MAX_VALUE;
	    aBestJ=-1;
	    aBestI=-1;
	    aBestL=-1;
	    // While k < selectedCount only selected components are candidates, so they claim the
	    // nearest cells before any unselected one.
	    int searchLimit=componentCount;
	    // kind a optmisation if _order is SELECTED_FIRST_ORDER	  
	    if ((_order == SELECTED_FIRST_ORDER) && (k < selectedCount))
	      searchLimit=selectedCount;
	    for (i=k;i<searchLimit;i++) {
	      aComponent=components[i];
	      // aBounds is reused for every component so the search allocates no rectangles.
	      aBounds=getComponentBounds (aComponent,aBounds);
	      aCompX=aBounds.getCenterX();
	      aCompY=aBounds.getCenterY();
	      aCurrY=topY;
	      for (j=0;j<rowCount;j++) {
		aCurrX=leftX;
		for (int l=0;l<columnCount;l++) {
		  if (!aLocations[l][j]) {
		    double dist=(aCompX-aCurrX)*(aCompX-aCurrX)+(aCompY-aCurrY)*(aCompY-aCurrY);
		    if (dist < aBestDist2) {
		      aBestDist2=dist;
		      aBestI=i;
		      aBestJ=j;
		      aBestL=l;
		      }// best dist
		    }// not taken
		  aCurrX+=fXSpacing;
		  }// for l=0
		aCurrY+=fYSpacing;
		}// for j=0
	      }// for i=0
	    aLocations[aBestL][aBestJ]=true;
	    // put the best ...
	    setComponentCenterX (components[aBestI],leftX+aBestL*fXSpacing);
	    setComponentCenterY (components[aBestI],topY+aBestJ*fYSpacing);
	    // put the best at the head of the list
	    aComponent=components[aBestI];
	    // Swapping the placed component into slot k leaves components[k..] as the unplaced ones
	    // searched on the next pass.
	    components[aBestI]=components[k];
	    components[k]=aComponent;
	  }// for k=0
	}// locations management
	else {
	  // default order method.
	  // Components ordered by ArrayList position.
	  int aCompIndex=0;
	  double aCurrX,aCurrY=topY;
	  // Row-major fill: left to right, then top to bottom, in array order.
	  for (int j=0;((j<rowCount) && (aCompIndex<componentsToPlace));j++) {
	    aCurrX=leftX;
	    for (int k=0;((k<columnCount) && (aCompIndex<componentsToPlace));k++,aCompIndex++) {
	      setComponentCenterX (components[aCompIndex],aCurrX);
	      setComponentCenterY (components[aCompIndex],aCurrY);
	      aCurrX+=fXSpacing;
	      }// for k=0
	    aCurrY+=fYSpacing;
	    }// for j=0
	  }// else list order method
	
	// Take care of the post layout code
	postLayoutProcess();
	}// run ()
      };// Runnable
    // Process the request according to the thread
    if (Thread.currentThread() instanceof LayoutThread)
      SwingUtilities.invokeLater(layoutHandler);
    else
      layoutHandler.run();
    
    // this code is part of the job done after the actual layout
    // this one looks at the space it has taken and checks it
    // against the container space
    Rectangle2D.Double iBounds=new Rectangle2D.Double();
    super.getComponentsBounds(iBounds);
    // Reports a lack of space only when the components exceed the layout in both width and height;
    // overflow along one axis alone still returns 0.
    if ((iBounds.getWidth()>getWidth()) && (iBounds.getHeight()>getHeight()))
      return ERROR_NOT_ENOUGH_SPACE;

    // 0 means the layout succeeded; other results are the ERROR_ codes.
    return 0;
  }// performLayout ()
} // LxTableLayout
