/*
 * Places the components this layout manages on one or more concentric ellipses around its center,
 * either in list order or in an order that shortens the links between them. performLayout chooses
 * the order, stops if its layout thread is halted, and then builds a Runnable that can shrink the
 * radii so every component fits before it sets each component's center. getOptimalOrder keeps an
 * index table, a permutation and the last ordered array across runs, and the listener clears the
 * first two whenever components are added, removed or restacked. A settings dialog edits every
 * option, but only the order is written to the JLX stream after the superclass data.
 */
package com.gardaria.jloox.layout;

import com.gardaria.jloox.LxAbstractLink;
import com.gardaria.jloox.LxAbstractRectangle;
import com.gardaria.jloox.LxAbstractView;
import com.gardaria.jloox.LxComponent;
import com.gardaria.jloox.LxContainer;
import com.gardaria.jloox.LxLayoutEvent;
import com.gardaria.jloox.LxLayoutListener;
import com.gardaria.jloox.LxLayoutManager;
import com.gardaria.jloox.LxSaveUtils;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Extends LxLayoutManager: performLayout is the entry point, and the settings dialog adds this
 * layout's own options to the superclass dialog.
 */
public class LxCircularLayout extends LxLayoutManager {
  /** <code>"LxCircularLayout"</code> */
  final static String CLASS_NAME = "LxCircularLayout";

  /** Specify list order */
  public final static int LIST_ORDER = 0;
  /** Specify optimal order */
  public final static int OPTIMAL_LINK_ORDER = 1;

  /**
   *  The transient LxLayoutListener instance that clears the cached tables when the components change.
   */
  private final transient LxLayoutListener selfListener = 
    new LxLayoutListener() {

        /*
         * @see com.gardaria.jloox.LxLayoutListener#componentAdded(com.gardaria.jloox.LxLayoutEvent)
         */
        public void componentAdded(LxLayoutEvent e) {
          // Dropping the table and the permutation makes getOptimalOrder rebuild them on its next
          // call. _orderedComponents is kept, so the previous circle order still seeds the new
          // permutation.
          _componentTable = null;
          _permutation = null;
        }

        /*
         * @see com.gardaria.jloox.LxLayoutListener#componentRemoved(com.gardaria.jloox.LxLayoutEvent)
         */
        public void componentRemoved(LxLayoutEvent e) {
          _componentTable = null;
          _permutation = null;
          // A removed star center is forgotten, so the next run places or chooses another.
          if (e.getComponent() == _starCenter) {
            _starCenter = null;
          }
        }

        /*
         * @see com.gardaria.jloox.LxLayoutListener#componentRestacked(com.gardaria.jloox.LxLayoutEvent)
         */
        public void componentRestacked(LxLayoutEvent e) {
          _componentTable = null;
          _permutation = null;
        }
      };
  
  /**
   * Holds LIST_ORDER (0) or OPTIMAL_LINK_ORDER (1). The value is also the selected index of the
   * order combo box in the settings dialog, and it is the only option saved to JLX.
   */
  private int _order = OPTIMAL_LINK_ORDER;
  /**
   * Maps each component to its Integer index in getComponents(). It is built lazily by
   * getComponentTable and set to null by the listener.
   */
  private transient Hashtable _componentTable = null;
  /**
   * Entry i is the circle position of component i in getComponents() order. When it is null,
   * getOptimalOrder derives a new permutation.
   */
  private transient int[] _permutation = null;
  /**
   * Components indexed by circle position from the last ordering. The listener leaves it intact,
   * so the previous order survives a change of membership.
   */
  private transient LxComponent[] _orderedComponents = null;
  // Default value of the better distance of swap
  double _betterDistance = 0.;

  /**
   * In star mode this component is put at the layout center and takes no slot on the ring.
   * getOptimalOrder picks one when it is null.
   */
  private LxComponent _starCenter = null;

  private boolean _star = false;
  private boolean _progressive = false;
  /**
   * Kept at 1 or more by setCircles. Successive ring components cycle through the circles,
   * outermost first.
   */
  private int _circles = 1;
  /**
   * Each inner circle loses this fraction of the full radius: circle k has radius r*(1 - 0.15k).
   * With r = 100, circles 0, 1 and 2 get radii 100, 85 and 70.
   */
  private double _circleSpacing = 0.15;
  private boolean _bestFit = true;

  /**
   * Prefix of every resource key that the settings dialog looks up.
   */
  private static final String ACTION = "circular-settings-dialog";
  private static final String DIALOG_TITLE = ACTION + "Title";

  private static final String DIALOG_ORDER_LABEL = ACTION+ "OrderLabel";
  private static final String DIALOG_BEST_FIT_LABEL = ACTION+ "BestFitLabel";
  private static final String DIALOG_STAR_LABEL = ACTION+ "StarDisplayLabel";
  private static final String DIALOG_PROGRESSIVE_LABEL = ACTION+ "ProgressiveLabel";
  private static final String DIALOG_CIRCLE_NUMBER_LABEL = ACTION+ "CirclesLabel";
  private static final String DIALOG_LIST_ORDER_LABEL = ACTION+ "ListLabel";
  private static final String DIALOG_OPTIMAL_ORDER_LABEL = ACTION+ "OptimalLabel";
  private static final String DIALOG_CIRCLE_SPACING_LABEL = ACTION+ "CircleSpacingLabel";
  
  /**
   * This constructor calls : super().
   */
  public LxCircularLayout() {
    super();
    // The listener is registered in every constructor, so the caches are invalidated from the
    // first component change.
    addLayoutListener(selfListener);
  }
  
  /**
   * This constructor calls : super(LxContainer).
   */
  public LxCircularLayout(LxContainer container) {
    super(container);
    addLayoutListener(selfListener);
  }
  
  /**
   * This constructor calls : super(Rectangle2D).
   */
  public LxCircularLayout(Rectangle2D rect) {
    super(rect);
    addLayoutListener(selfListener);
  }
  
  /**
   * This constructor calls : super(LxContainer, Rectangle2D).
   */
  public LxCircularLayout(LxContainer container, Rectangle2D rect) {
    super(container, rect);
    addLayoutListener(selfListener);
  }
  
  /* ------------------------------ JLX File Save/Load ------------------------------- */

  public void readFromJLX(InputStream in, String version) throws IOException {
    // Reads must follow the order saveAsJLX writes: superclass data, the order int, then the
    // end-of-part marker.
    super.readFromJLX(in, version);
    _order = LxSaveUtils.readInt(in);
    LxSaveUtils.readEndOfPart(in);
  }

  public void saveAsJLX(OutputStream out) throws IOException {
    super.saveAsJLX(out);
    LxSaveUtils.writeInt(out, _order);
    LxSaveUtils.writeEndOfPart(out);
  }


  public static void createInteractively(LxAbstractView view){
    // Delegates to the generic rectangle creation, passing this class so the created object is a
    // circular layout.
    LxAbstractRectangle.createInteractively(LxCircularLayout.class, view);
  }
  
  /**
   * Returns LAYOUT_INTERRUPTED if the layout thread was stopped while ordering, and 0 otherwise.
   * When the move is deferred to the event thread, 0 is returned before any component has moved.
   */
  protected int performLayout() {

    directLinks();

    LxComponent[] components;

    // Any value other than LIST_ORDER takes the optimal ordering path.
    if (_order == LIST_ORDER)
      components = getComponents();
    else
      components = getOptimalOrder();

    // A halted getOptimalOrder returns the components in list order and leaves the permutation
    // half improved. All three caches are therefore dropped, so the next run starts over.
    if (Thread.currentThread() == _layoutThread
        && !_layoutThread.isGoing()) {
      _componentTable = null;
      _permutation = null;
      _orderedComponents = null;
      return LAYOUT_INTERRUPTED;
    }

    final int componentCount = components.length;

    // Nothing to lay out
    if (componentCount == 0) {
      return 0;
    }

    final double centerX = getCenterX();
    final double centerY = getCenterY();

    // Every component move is made inside this Runnable, between preLayoutProcess and
    // postLayoutProcess, so that it can be run on the Swing event thread.
    final Runnable modifier = new Runnable() {

        public void run() {

          preLayoutProcess();

          // A single component is centered. This also avoids the slice angle for length 1.
          if (componentCount == 1) {
            setComponentCenterX(components[0], centerX);
            setComponentCenterY(components[0], centerY);

            postLayoutProcess();

            return;
          }

          int length = components.length;

          if (isStar() && getStarCenter() != null) {
            // The star center takes no ring slot, so the full circle is divided among the other
            // components only.
            length--;
          }

          // For example, 8 ring components give slices of PI/4, that is 45 degrees apart.
          double sliceAngle = 2. * Math.PI / length;

          double angle = 0.;
          // Shrink of the radii needed to keep the components inside the layout bounds
          double diff = 0.;

          // diff is still zero here, so these are exactly the half extents of the layout
          // rectangle.
          double halfWidth = 0.5 * getWidth() - diff;
          double halfHeight = 0.5 * getHeight() - diff;

          int circles = getCircles();
          int currentCircle = 0;

          double radiusX = halfWidth;
          double radiusY = halfHeight;

          // The best-fit pass walks the same angles and circles as the placement loop below. For
          // each component it measures how far its bounds would cross an edge of the layout
          // rectangle and converts that overshoot into a radius reduction by dividing by the
          // cosine or sine of its angle. diff keeps the largest such reduction.
          if (_bestFit)
            for (int ii = 0; ii < componentCount; ii++) {
              // Shrink the radii -> keep the component inside the layout
              LxComponent component = components[ii];

              RectangularShape componentBounds = getComponentBounds(component);

              if (isStar() && component == getStarCenter()) {
                setComponentCenterX(component, centerX);
                setComponentCenterY(component, centerY);
              } else {
                double activeRadiusX =
                  halfWidth - halfWidth * getCircleSpacing() * currentCircle;
                double activeRadiusY =
                  halfHeight - halfHeight * getCircleSpacing() * currentCircle;

                double currentX = centerX + activeRadiusX * Math.cos(angle);
                double currentY = centerY - activeRadiusY * Math.sin(angle);

                // Right edge. For example, a layout at x 0 with width 200 and center 100, angle 0,
                // radius 100 and a component 40 wide: the right edge reaches 220, so the overshoot
                // is 20, cos is 1, and diff becomes 20.
                if (currentX + componentBounds.getWidth() / 2. > getX()
                  + getWidth())
                  diff = Math.max(
                    diff,
                    ((currentX
                      + componentBounds.getWidth() / 2.
                      - getX())
                      - getWidth())
                      / Math.cos(angle));

                // Left edge: this only happens where cos is negative, so dividing by -cos gives a
                // positive reduction.
                if (currentX - componentBounds.getWidth() / 2. < getX())
                  diff =
                    Math.max(
                      diff,
                      (getX()
                        - (currentX - componentBounds.getWidth() / 2.))
                        / -Math.cos(angle));

                // Screen y grows downward and positions use minus sine, so the bottom is crossed
                // where sin is negative; dividing by -sin keeps the result positive.
                if (currentY + componentBounds.getHeight() / 2. > getY()
                  + getHeight())
                  diff = Math.max(diff,
                    ((currentY + componentBounds.getHeight() / 2. - getY()) - getHeight()) / -Math.sin(angle));

                // Top edge, crossed where sin is positive.
                if (currentY - componentBounds.getHeight() / 2. < getY())
                  diff = Math.max(diff,
                    (getY() - (currentY - componentBounds.getHeight() / 2.)) / Math.sin(angle));

                // The angle and the circle advance only for ring components. This keeps this pass
                // aligned with the placement loop, which skips the star center the same way.
                angle += sliceAngle;
                currentCircle = (currentCircle + 1) % circles;
              }
              
            }

          /** Layout the nodes */
          radiusX = 0.5 * getWidth() - diff;
          // The same diff is subtracted from both axes, so the ellipse keeps its width-to-height
          // difference.
          radiusY = 0.5 * getHeight() - diff;

          angle = 0.;

          circles = getCircles();
          currentCircle = 0;

          for (int i = 0; i < componentCount; i++) {
            if (isStar() && components[i] == getStarCenter()) {
              setComponentCenterX(components[i], centerX);
              setComponentCenterY(components[i], centerY);

              continue;
            }

            // With radiusX 100, spacing 0.15 and 3 circles, successive components get x radii 100,
            // 85, 70, 100, 85 and so on.
            double activeRadiusX =
              radiusX - radiusX * getCircleSpacing() * currentCircle;
            double activeRadiusY =
              radiusY - radiusY * getCircleSpacing() * currentCircle;

            setComponentCenterX(components[i],
              centerX + activeRadiusX * Math.cos(angle));
            // Angle 0 is the point right of center. Subtracting the sine makes positions advance
            // counterclockwise on screen.
            setComponentCenterY(components[i],
              centerY - activeRadiusY * Math.sin(angle));

            angle += sliceAngle;
            currentCircle = (currentCircle + 1) % circles;
          }

          postLayoutProcess();
        }
      };

    // Thread checks: when called from a LayoutThread, the moves are posted to the event thread;
    // any other caller, the event thread included, moves the components at once.
    if (Thread.currentThread() instanceof LayoutThread) {
      // We are in a layout thread, invoke later to be sure we perform
      // modifications in Event thread.
      SwingUtilities.invokeLater(modifier);
    } else {
      // Not in a layout thread: run directly
      modifier.run();
    }

    return 0;
  }

  /**
   * Returns the components in an order that reduces the total length
   * of the links between them around the circle.
   */
  public LxComponent[] getOptimalOrder() {
    // Search for an order: it starts from the cached permutation and repeatedly takes the first
    // pairwise swap that shortens the total chord length of the links. When no swap helps, it
    // tries moving one node to another slot, and it stops when neither step improves the order.
    final LxComponent[] components = getComponents();
    int length = components.length;

    if (isProgressive()) {
      // Minimum gain for a swap: length cubed divided by 5e7, for example 100 nodes give 0.02. In
      // progressive mode each later call multiplies the stored value by 0.8, so repeated runs
      // accept smaller gains. Otherwise the value is reset on every call.
      if ( _betterDistance <= 0. )
        _betterDistance = length * length * length / 5.0e7;
      else
        _betterDistance *= 0.8;
    } else
      _betterDistance = length * length * length / 5.0e7;

    // With three nodes or fewer there is nothing to permute: leave the node
    // list as is and initialize the table information correspondingly.
    if (length <= 3) {
      // The existing array is reused when its size still matches.
      if (_permutation == null || _permutation.length != length)
        _permutation = new int[length];

      for (int i = 0; i < length; i++)
        _permutation[i] = i;

      // With three nodes or fewer, list order is recorded as the ordered result.
      _orderedComponents = getComponents();

      return components;
    }

    // We know by now that there are at least four nodes to permute.
    final Hashtable componentTable = getComponentTable();

    // Without a previous permutation, build a new one from the previous
    // order if there is one, else from the list order.
    if (_permutation == null) {
      // Seeds a new permutation, either the identity or one derived from the previous order.
      _permutation = new int[length];

      // No previously known order - set it into list order
      if (_orderedComponents == null) {
        for (int ii = 0; ii < length; ii++)
          _permutation[ii] = ii;
      } else {
        // Components of the previous order take the last positions,
        // keeping their previous order.
        for (int ii = 0; ii < length; ii++)
          _permutation[ii] = -1;

        // Positions are handed out from the top down. For example, with length 5 and three earlier
        // components still present, those three take positions 2, 3 and 4 in their old order. The
        // two new ones take positions 1 and 0, with the higher list index getting the higher
        // position.
        int j = length;

        for (int ii = _orderedComponents.length - 1; ii >= 0; ii--) {
          Integer id =
            (Integer) componentTable.get(_orderedComponents[ii]);

          if (id != null) {
            _permutation[id.intValue()] = --j;
          }
        }

        // Now assign the unchecked positions to the rest of _permutation
        for (int i = length - 1; i >= 0; i--)
          if (_permutation[i] == -1)
            _permutation[i] = --j;
      }
    }

    // Reallocate the ordered components if needed.
    if (_orderedComponents == null || _orderedComponents.length != length)
      _orderedComponents = new LxComponent[length];

    // Entry k is sin(k*PI/length), which is half the chord between slots k apart on a unit circle.
    // The table is doubled so that length + a - b, for any positions a and b, indexes it without a
    // modulo. For length 4 the first entries are 0, 0.707, 1, 0.707.
    double[] circleChords = new double[length * 2];
    double deltaAngle = 2.0 * Math.PI / length;

    int index = 0;

    // Chord table: sine of the half angle for each difference of positions.
    double lastAngle = 0.0;

    // Since sin(k*PI/n) equals sin((n-k)*PI/n), a chord is the same whichever end is subtracted
    // from the other.
    while (index < length) {
      circleChords[index] = Math.sin(lastAngle * 0.5);
      circleChords[index + length] = circleChords[index];

      index++;
      lastAngle += deltaAngle;
    }

    // Store the links in an adjacency matrix
    boolean[][] link =
      new boolean[length][length];

    // Set the adjacency matrix according to the existing links.
    LxComponent[] linkComponents =
      components[0].getGraph().getComponents();

    // Scans every component of the graph returned by components[0].getGraph(). Only links with
    // both ends in this layout enter the symmetric matrix.
    for (int i = linkComponents.length - 1; i >= 0; i--) {
      // Skip links whose ends are not laid out here.
      
      LxComponent currentCmp = linkComponents[i];
      
      if (currentCmp instanceof LxAbstractLink) {
        LxAbstractLink currentLink = (LxAbstractLink)currentCmp;
        
        Object id1 = componentTable.get(currentLink.getHandle1().getComponent());

        if (id1 == null) continue;
        
        Object id2 = componentTable.get(currentLink.getHandle2().getComponent());
        if (id2 == null) continue;
        
        int ind1 = ((Integer)id1).intValue();
        int ind2 = ((Integer)id2).intValue();

        link[ind1][ind2] = true;
        link[ind2][ind1] = true;
      }
    }

    // If display is star, find center, and remove all links with
    // star centre from adjacency matrix
    if (isStar() && getStarCenter() == null) {
      // Star center: the node with the most links becomes the center. On a tie the earliest index
      // wins, and if no node has any link none is chosen. The center's links are then cleared, so
      // it no longer affects the ordering of the ring.
      int max = 0;
      int star = 0;

      for (int ii = 0; ii < length; ii++) {
        int count = 0;

        for (int jj = 0; jj < length; jj++) {
          if (link[ii][jj]) {
            count++;
          }
        }

        if (count > max) {
          max = count;
          setStarCenter(getComponent(ii));
          star = ii;
        }
      }

      if (getStarCenter() != null) {
        for (int ii = 0; ii < length; ii++) {
          link[star][ii] = false;
          link[ii][star] = false;
        }
      }
    }

    int index1;
    int index2;
    // Starts true so that the improvement loop runs at least once.
    boolean permutationChecked = true;

    // Sum of the chords of the links at each node.
    double[] linkLengths = new double[length];
    // Scratch buffers for the move step. testArray and testPermutation are later exchanged with
    // linkLengths and _permutation instead of being copied.
    double[] testArray = new double[length];
    int[] testPermutation = new int[length];
    int[] reducedPermutation = new int[length];

    // Each link is visited once (index2 < index1) and its chord is added to both ends. The sum of
    // linkLengths is therefore twice the total chord length.
    for (index1 = 0; index1 < length; index1++) {
      for (index2 = 0; index2 < index1; index2++) {
        if (link[index1][index2]) {
          double chord =
            circleChords[length + _permutation[index1] -
              _permutation[index2]];

          linkLengths[index1] += chord;
          linkLengths[index2] += chord;
        }
      }
    }

    // Repeat until no improving swap or move is found.
    improve:
    while (permutationChecked) {
      permutationChecked = false;

      for (index1 = 0; index1 < length; index1++) {
        // When halted, the method returns the components in list order, leaving _permutation
        // partly improved.
        if (Thread.currentThread() == _layoutThread
          && !_layoutThread.isGoing()) {
          return components;
        }

        for (index2 = 0; index2 < index1; index2++) {
          double newA = 0.;
          double newB = 0.;

          // elAId and elBId are the slots of index1 and index2 before the trial swap.
          int elAId = _permutation[index1];
          int elBId = _permutation[index2];

          // Try swapping the positions of the two nodes.
          _permutation[index2] = elAId;
          _permutation[index1] = elBId;

          // Chord sums for the two nodes at their new slots. A link between the two nodes keeps
          // its length, because both nodes moved.
          for (int ii = 0; ii < length; ii++) {
            int curPos = _permutation[ii] + length;

            if (link[index2][ii]) {
              newA += circleChords[curPos - elAId];
            }

            if (link[index1][ii]) {
              newB += circleChords[curPos - elBId];
            }
          }

          // Keep the swap only if it shortens the links by more than the threshold
          if (newB + newA + 1.0e-6 + _betterDistance
            >= linkLengths[index1] + linkLengths[index2]) {
            // The swap is undone, so the permutation and the sums stay consistent.
            _permutation[index2] = elBId;
            _permutation[index1] = elAId;
            continue;
          }

          // The two sums are updated without a full recount. A neighbour of index2 only changes
          // its chord from slot elBId to slot elAId, and a neighbour of index1 the other way
          // round. A neighbour of both keeps its total.
          for (int ii = 0; ii < length; ii++) {
            // Update the chord sums of the swapped nodes and their neighbours
            if (ii == index2) {
              linkLengths[ii] = newA;
              continue;
            }

            if (ii == index1) {
              linkLengths[ii] = newB;
              continue;
            }

            int curPos = _permutation[ii] + length;

            if (link[index2][ii]) {
              if (!link[index1][ii]) {
                linkLengths[ii] += circleChords[curPos - elAId]
                  - circleChords[curPos - elBId];
              }
            } else if (link[index1][ii]) {
              linkLengths[ii] +=
                circleChords[curPos - elBId]
                  - circleChords[curPos - elAId];
            }
          }

          // The first accepted swap restarts the whole scan from index1 0.
          permutationChecked = true;
          break;
        }

        if (permutationChecked)
          break;
      }

      // No swap helped: try moving a single node to another position
      if (!permutationChecked && length > 4
        && length < 60) {
        // Single-node moves are only tried for 5 to 59 nodes. Each candidate recounts every pair
        // of nodes, so a full pass costs on the order of length to the fourth power.
        double currentBest;

        // Total chord length of the current permutation.
        currentBest = 0.;

        // Sums linkLengths, twice the total chord length, which is the same scale as the energy of
        // each candidate below.
        for (index = 0; index < length; index++) {
          currentBest += linkLengths[index];
        }

        for (index = 0; index < length; index++) {
          if (Thread.currentThread() == _layoutThread
            && !_layoutThread.isGoing()) {
            return components;
          }

          // pos is the current slot of the node being moved.
          int pos = _permutation[index];

          // Positions with this node taken out
          for (int i1 = 0; i1 < length; i1++) {
            int i2 = _permutation[i1];
            // Closes the gap left at pos: later slots shift down by one. For example, with pos 2
            // and length 6, slots 0,1,3,4,5 become 0,1,2,3,4. The moved node's own entry is
            // overwritten later.
            reducedPermutation[i1] = i2 < pos ? i2 : --i2;
          }

          for (int i1 = 0; i1 < length; i1++) {
            // Inserting next to the old slot is the same as swapping with a neighbour, which the
            // swap step has already tried.
            if (pos == i1 || pos == i1 + 1 || pos == i1 - 1) {
              continue; // Don't move anybody - nothing changes
            }

            // Positions with this node inserted at i1
            for ( index2 = 0; index2 < length; index2++ ) {
              int id = reducedPermutation[index2];
              // Opens slot i1 by shifting slots from i1 upward by one.
              testPermutation[index2] = id < i1 ? id : ++id;
              testArray[index2] = 0.;
            }

            testPermutation[index] = i1;

            for(index2 = 0; index2 < length; index2++)
              for(int	i2 = 0;	i2 < index2; i2++)
                if(link[index2][i2]) {
                  double	chord =
                    circleChords[length + testPermutation[index2] - testPermutation[i2]];

                  testArray[index2]+=	chord;
                  testArray[i2]+=	chord;
                }

            double	energy=	0.0;

            for( index2 =	0; index2 < length;	index2++)
              energy+= testArray[index2];

            // A move is accepted when the energy drops by more than 1e-6; _betterDistance is not
            // applied to moves. The candidate arrays become the current ones and the old arrays
            // become the scratch buffers. The loop then restarts at the swap step.
            if( !(currentBest < energy + 1.0e-6) )
            {
              // Use this permutation
              permutationChecked	= true;
              // *Swap* the permutation and load arrays here to avoid extra copy.
              int[] swap = _permutation;
              _permutation = testPermutation;
              testPermutation = swap;

              double[] swapD = linkLengths;
              linkLengths = testArray;
              testArray = swapD;

              continue improve;
            }
          }
        }
      }
    }
    
    // Inverts the permutation so that _orderedComponents[slot] is the component placed in that
    // slot.
    for (int i = length - 1; i >= 0; i--) {
      _orderedComponents[_permutation[i]] = components[i];
    }

    for (int i = length - 1; i >= 0; i--) {
      // The result is written back over the array from getComponents() and returned in circle
      // order.
      components[i] = _orderedComponents[i];
    }

    return components;
  }
  
  /**
   * Returns the used order.
   */
  public int getOrder() {
    return _order;
  }

  /**
   * Sets the order.
   */
  public void setOrder(int order) {
    this._order = order;
  }
  
 /**
   * Returns the circles.
   */
  public int getCircles() {
    return _circles;
  }

  /**
   * Sets the circles.
   */
  public void setCircles(int circles) {
    // Values below 1 become 1, so the currentCircle modulo in performLayout never divides by zero.
    this._circles = Math.max(1, circles);
  }

  /**
   * Returns the circleSpacing.
   */
  public double getCircleSpacing() {
    return _circleSpacing;
  }

  /**
   * Sets the circleSpacing.
   */
  public void setCircleSpacing(double circleSpacing) {
    // The spacing is stored unchecked. With spacing 0.5 and three circles, the innermost radius is
    // r*(1 - 0.5*2), which is 0.
    this._circleSpacing = circleSpacing;
  }

  /**
   * Sets the progressive.
   */
  public void setProgressive(boolean progressive) {
    this._progressive = progressive;
  }

  /**
   * Returns the progressive.
   */
  public boolean isProgressive() {
    return _progressive;
  }

  /**
   * Sets the starMode.
   */
  public void setStar(boolean star) {
    this._star = star;
  }

  /**
   * Returns the star.
   */
  public boolean isStar() {
    return _star;
  }

  /**
   * Sets the starCenter.
   */
  public void setStarCenter(LxComponent starCenter) {
    // Setting a center here stops getOptimalOrder from choosing one, and its links then stay in
    // the adjacency matrix.
    this._starCenter = starCenter;
  }

  /**
   * Returns the starCenter.
   */
  public LxComponent getStarCenter() {
    return _starCenter;
  }
  
  /**
   * Sets the bestFit.
   */
  public void setBestFit(boolean bestFit) {
    this._bestFit = bestFit;
  }

  /**
   * Returns the bestFit.
   */
  public boolean isBestFit() {
    return _bestFit;
  }
  
  /**
   * Returns the table that to each component associates its <code>Integer</code> index in array returned by <code>getComponents</code> method.
   */
  private final Hashtable getComponentTable() {
    // Built on first use after each invalidation. The listener sets it back to null whenever
    // membership or stacking changes.
    if (_componentTable == null) {
      LxComponent[] components = getComponents();

      _componentTable = new Hashtable();

      for (int i = components.length - 1; i >= 0; i--)
        _componentTable.put(components[i], new Integer(i));
    }
    
    return _componentTable;
  }

  /**
   * Adds an order row and an options panel to the superclass dialog. Values are only written to
   * this layout when the dialog's apply listener fires.
   */
  protected LxLayoutManager.SettingsDialog createSettingsDialog() {
    LxLayoutManager.SettingsDialog dialog = super.createSettingsDialog ();
    dialog.setTitle (Resources.get(DIALOG_TITLE, "Circular layout settings"));

    JPanel panel = new JPanel(); 
    panel.setBorder(LxLayoutManager.SettingsDialog.stdHalfBorder);
    GridBagLayout gridBagLayout = new GridBagLayout();
    GridBagConstraints constraints = new GridBagConstraints();

    // Combo box to select order
    final Object[] orderItems = {Resources.get(DIALOG_LIST_ORDER_LABEL, "List"),
                                 Resources.get(DIALOG_OPTIMAL_ORDER_LABEL, "Optimal")};

    JLabel orderComboLabel = new JLabel(Resources.get(DIALOG_ORDER_LABEL, "Node order"));
    final JComboBox orderCombo = new JComboBox(orderItems);
    // The item order matches the constants, so the order value is used directly as the combo
    // index.
    orderCombo.setSelectedIndex(getOrder());

    constraints.anchor = GridBagConstraints.EAST; 
    constraints.gridwidth = 1;

    gridBagLayout.setConstraints(orderComboLabel, constraints);
    panel.add(orderComboLabel);

    constraints.gridwidth = GridBagConstraints.REMAINDER /*end*/;
    constraints.anchor = GridBagConstraints.CENTER;
    gridBagLayout.setConstraints(orderCombo, constraints);
    panel.add(orderCombo);

    JPanel starPanel = new JPanel();
    starPanel.setLayout(new GridBagLayout());
    starPanel.setBorder(LxLayoutManager.SettingsDialog.stdHalfBorder);

    final JCheckBox bestFitBox = new JCheckBox(Resources.get(DIALOG_BEST_FIT_LABEL, "Best fit"), isBestFit());
    final JCheckBox starBox = new JCheckBox(Resources.get(DIALOG_STAR_LABEL, "Star display"), isStar());
    final JCheckBox progressiveBox = new JCheckBox(Resources.get(DIALOG_PROGRESSIVE_LABEL, "Progressive"), isProgressive());

    final LxLayoutManager.SettingsDialog.JDoubleField circleSpacingField =
      new LxLayoutManager.SettingsDialog.JDoubleField(dialog, getCircleSpacing());
             
    final JLabel circleSpacingLabel = new JLabel(Resources.get(DIALOG_CIRCLE_SPACING_LABEL, "Circle spacing"));

    final LxLayoutManager.SettingsDialog.JDoubleField circleNumberField =
      new LxLayoutManager.SettingsDialog.JDoubleField(dialog, 0d);
    // The circle count is edited in a double field, so its text is set from the integer count.
    circleNumberField.setText("" + getCircles());

    final JLabel circlesLabel = new JLabel(Resources.get(DIALOG_CIRCLE_NUMBER_LABEL, "Circles"));

    starPanel.add(bestFitBox,
                  new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0,
                    GridBagConstraints.EAST,
                    GridBagConstraints.BOTH,
                    new Insets(0,0,0,0),0,0));

    starPanel.add(starBox,
                  new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH,
                    new Insets(0,0,0,0),0,0));

    starPanel.add(progressiveBox,
                  new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH,
                    new Insets(0,0,0,0),0,0));

    starPanel.add(circlesLabel,
                  new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
                    GridBagConstraints.EAST,
                    GridBagConstraints.NONE,
                    new Insets(0,0,0,10),0,0));

    starPanel.add(circleNumberField,
                  new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH,
                    new Insets(0,0,0,0),0,0));

    starPanel.add(circleSpacingLabel,
                  new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH,
                    new Insets(0,0,0,10),0,0));

    starPanel.add(circleSpacingField,
                  new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH,
                    new Insets(0,0,0,0),0,0));

    Container contentPane = dialog.getMainPanel();
    contentPane.add(Box.createVerticalGlue());
    contentPane.add(panel);
    contentPane.add(Box.createVerticalGlue());
    contentPane.add(starPanel);
    contentPane.add(Box.createVerticalGlue());

    dialog.addApplyListener(
      new ActionListener() {
          // The order and the three flags are always applied. If the circle field does not hold a
          // number, the method returns before circles and spacing are set. Likewise, a non-numeric
          // spacing leaves the spacing unchanged.
          public void actionPerformed(ActionEvent e) {
            setOrder(orderCombo.getSelectedIndex());
            setStar(starBox.isSelected());
            setBestFit(bestFitBox.isSelected());
            setProgressive(progressiveBox.isSelected());
            
            double num = circleNumberField.getValue();

            if (Double.isNaN(num)) return;

            // The cast truncates and setCircles clamps: 2.7 becomes 2 and 0 becomes 1. The field
            // is then rewritten with the stored count.
            setCircles((int) num);
            circleNumberField.setText("" + getCircles());

            double dist = circleSpacingField.getValue();

            if (Double.isNaN(dist)) return;

            setCircleSpacing(dist);
            // The field is rewritten with the stored spacing.
            circleSpacingField.setText("" + getCircleSpacing());
          }
      });

    dialog.pack();
    return dialog;
  }
}
