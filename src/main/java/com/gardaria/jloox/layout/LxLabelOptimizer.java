/*
 * Chooses positions for three kinds of labels so that each overlaps as few drawn items as
 * possible: the own label of registered links, standalone label components tied to a link, and the
 * LxLabel objects of registered components. Registration methods fill lists and maps. run, reached
 * through performLayout, clears the placed lists and then handles self-annotated links, then
 * standalone labels, then component labels, so later labels avoid earlier placements.
 * getIntersectionCount scores each candidate by walking IntersectionCandidatesIterator over the
 * optimizer's components, then over placed and fixed labels. The place* methods re-place one item
 * after dropping its old placement.
 */
package com.gardaria.jloox.layout;

import com.gardaria.jloox.LxAbstractLink;
import com.gardaria.jloox.LxAbstractRectangle;
import com.gardaria.jloox.LxAbstractView;
import com.gardaria.jloox.LxComponent;
import com.gardaria.jloox.LxContainer;
import com.gardaria.jloox.LxLabel;
import com.gardaria.jloox.LxLayoutManager;
import com.gardaria.jloox.LxPathElement;
import com.gardaria.jloox.LxSaveUtils;
import com.gardaria.jloox.LxVectorial;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * <p>Le Label Optimizer reçois une liste des LxComponent dont il faut optimiser la position des
 * labels, ainsi qu'une liste des liens dont il faut optimiser la position des labels automatiques.
 * Cela étant fait, il optimise la position des labels des liens et la position des labels associés
 * aux composants (tels que les boutons ou autres).
 */
public class LxLabelOptimizer extends LxLayoutManager {

  private static final String ACTION = "labeloptimizer-settings-dialog";
  /**
   * Resource keys for the settings dialog; each is passed to Resources.get together with a default
   * English text.
   */
  private static final String DIALOG_TITLE = "labeloptimizer-settings-dialogTitle";
  private static final String DIALOG_CANDIDATES_LABEL = "labeloptimizer-settings-dialogCandidatesLabel";
  private static final String DIALOG_MIN_SEGMENT_SIZE =
      "labeloptimizer-settings-dialogMinSegmentSizeLabel";

  /**
   * Stratégies de positionnement du label associé aux composants (tels que les boutons ou autres).
   */

  private static final short LHL = 0;
  /**
   * The H triple goes to horizontal-alignment setters and the V triple to vertical ones. Both
   * reuse the values 0, 1 and 2, so a value alone does not tell which axis it belongs to.
   */
  private static final short LHC = 1;
  private static final short LHR = 2;
  private static final short LVB = 0;
  private static final short LVC = 1;
  private static final short LVT = 2;  
  
  /**
   * getIntersectionCount stops counting once the count passes this value, so a score is at most 21
   * and scores above 20 are not told apart.
   */
  private static final int INTERSECTION_COUNT_TRESHOLD = 20;
  

  /**
   * Twelve relative positions for a non-link component's label, read index by index together with
   * the two alignment arrays below. All four arrays must keep the same length because
   * LxLabelCandidateIterator bounds its index by this one. Entries 8 to 11 repeat the positions of
   * entries 4 to 7 with the other horizontal alignment: index 4 and index 8 are both (-0.5, -0.5),
   * with LHR and LHL.
   */
  private static final double[] candidateXs =
      { 0.0, 0.0, -0.5, 0.5, -0.5, -0.5, 0.5, 0.5, -0.5, -0.5, 0.5, 0.5 };
  private static final double[] candidateYs =
      { -0.5, 0.5, 0.0, 0.0, -0.5, 0.5, -0.5, 0.5, -0.5, 0.5, -0.5, 0.5 };
 
  /**
   * Alignments for the candidate at the same index; for example, index 0, at position (0.0, -0.5),
   * is paired with LHC and LVB.
   */
  private static final short[] candidateHAligns =
      { LHC, LHC, LHR, LHL, LHR, LHR, LHL, LHL, LHL, LHL, LHR, LHR };
  private static final short[] candidateVAligns =
      { LVB, LVT, LVC, LVC, LVB, LVT, LVB, LVT, LVB, LVT, LVB, LVT };

  /**
   * Labels self-annotated placés.
   */
  private transient List _placedSelfAnnotatedLinks;

  /**
   * Labels non self-annotated placés.
   */
  private transient List _placedSeparatedLabels;

  /**
   * Label associés aux composants placés.
   */
  private transient List _placedLxLabels;

  /**
   * Hashtable passant d'un lien au label non auto-annoté associé le cas échéant.
   */
  private transient HashMap _linkToSeparatedLabel;

  /**
   * Hashtable de retour lien.
   */
  private transient HashMap _separatedLabelToLink;

  /**
   * Set<Link> des liens self-annotated à placer.
   */
  private transient List _selfAnnotatedLinks;

  /**
   * Liste des labels non auto-annotés à placer le long de leurs liens associés.
   */
  private transient List _separatedLabels;

  /**
   * Liste<LxComponents> des composants auxquels sont associés des labels mobiles dont
   * l'optimisation est à rechercher.
   */
  private List _lxLabeledComponents;

  /**
   * Liste<Pair> des labels fixes placés sur des segments de liens, dont il faut éviter le
   * rectangle lors du placement.
   */
  private transient List _unmovableLxLabels;

  /**
   * Nombre de candidats permettant de placer les labels non auto-annotés aux composants.
   */
  private int _numCandidates;

  /**
   * Straight segments of a self-annotated link shorter than this are not used for its label; the
   * default is 15.
   */
  private double _minimumSegmentLength;

  /**
   * Square of _minimumSegmentLength, compared with distanceSquare so no square root is needed.
   * setMinimumSegmentLength and readFromJLX both recompute it so the two stay in step.
   */
  private transient double minimumSegmentLengthSquare;

  {
    // Defaults are 15 for the minimum segment length (square 225) and 7 candidates per segment.
    // The lists and maps are created here, so every constructor gets them.
    _linkToSeparatedLabel = new HashMap(100);
    _separatedLabelToLink = new HashMap(100);
    _lxLabeledComponents = new ArrayList();
    _placedLxLabels = new ArrayList();
    _placedSelfAnnotatedLinks = new ArrayList();
    _placedSeparatedLabels = new ArrayList();
    _selfAnnotatedLinks = new ArrayList();
    _separatedLabels = new ArrayList();
    _unmovableLxLabels = new ArrayList();
    _minimumSegmentLength = 15;
    minimumSegmentLengthSquare = _minimumSegmentLength * _minimumSegmentLength;
    _numCandidates = 7;
  }

  /** Alignements horizontaux essayés pour les labels de liens. */
  static final short[] hAlignTab = { LHC, LHL, LHR };

  /** Alignements verticaux essayés pour les labels de liens. */
  static final short[] vAlignTab = { LVC, LVT, LVB };
  static final double[] relativeTab = { -0.5d, 0d, -1.0d };

  /**
   * Label positions tried on each segment for self-annotated links, in this order: 1 first, then
   * 0, then 2. Each value goes to setLabelPosition.
   */
  static final short[] labelPositionTab = { 1, 0, 2 };

  /**
   * Hands creation of this class for the given view to LxAbstractRectangle.createInteractively.
   */
  static public void createInteractively(LxAbstractView view) {
    LxAbstractRectangle.createInteractively(LxLabelOptimizer.class, view);
  }

  public LxLabelOptimizer() {
  }

  public LxLabelOptimizer(LxContainer container, Rectangle2D bounds) {
    super(container, bounds);
  }

  public LxLabelOptimizer(LxContainer container) {
    super(container);
  }

  public LxLabelOptimizer(Rectangle2D bounds) {
    super(bounds);
  }

  /**
   * No check is made here; only the settings dialog filters out values below 1. Both 7 and 6 lead
   * to 8 divisions per segment in the optimizing methods.
   */
  public void setCandidates(int numCandidates) {
    _numCandidates = numCandidates;
  }

  public int getCandidates() {
    return _numCandidates;
  }

  /**
   * Updates the length and its square together. There is no range check here; the dialog passes
   * only values of 0 or more.
   */
  public void setMinimumSegmentLength(double pMinimumSegmentLength) {
    _minimumSegmentLength = pMinimumSegmentLength;
    minimumSegmentLengthSquare = _minimumSegmentLength * _minimumSegmentLength;
  }

  public double getMinimumSegmentLength() {
    return _minimumSegmentLength;
  }

  /**
   * Iterates over every registered standalone label, whether or not it has been placed yet.
   */
  public Iterator getOptimizedLabels() {
    return _separatedLabels.iterator();
  } 

  /**
   * The component's LxLabels are later placed by optimizeComponentsLabelLocation. For a link,
   * labels already bound to a path segment (segment other than -1) are left where they are and
   * recorded as fixed obstacles that other labels must avoid. Adding the same component twice
   * stores it twice.
   */
  public void addAnnotatedComponent(LxComponent pComponent) {
    _lxLabeledComponents.add(pComponent);
    if (pComponent instanceof LxAbstractLink) {
      Enumeration lxLabels = pComponent.getLabels();
      while (lxLabels != null && lxLabels.hasMoreElements()) {
        LxLabel currentLxLabel = (LxLabel) lxLabels.nextElement();
        if (currentLxLabel.getSegment() != -1) {
          _unmovableLxLabels.add(new Pair(pComponent, currentLxLabel));
        }
      }
    }
  }

  /**
   * Registers a link whose own label is placed along its path. The list accepts duplicates.
   */
  public void addAnnotatedLink(LxComponent pLink) {
    _selfAnnotatedLinks.add(pLink);
  }

  /**
   * The associated component must be an LxAbstractLink; otherwise the cast throws
   * ClassCastException.
   */
  public void addLabel(LxComponent pLabel, LxComponent pAssociatedLink) {
    addSeparatedLabel((LxAbstractLink) pAssociatedLink, pLabel);
  }

  /**
   * Keeps the label list and the two maps in step. The link-to-label map holds one label per link,
   * so a second label registered for the same link replaces the first there, while both stay in
   * _separatedLabels and run places only the later one.
   */
  public void addSeparatedLabel(LxAbstractLink pLink, LxComponent pLabel) {
    _separatedLabels.add(pLabel);
    _separatedLabelToLink.put(pLabel, pLink);
    _linkToSeparatedLabel.put(pLink, pLabel);    
  }

  /**
   * Forgets every registered and placed item. The candidate count and minimum segment length are
   * kept.
   */
  public void clearLabels() {
    _placedSelfAnnotatedLinks.clear();
    _placedSeparatedLabels.clear();
    _placedLxLabels.clear();
    _selfAnnotatedLinks.clear();
    _separatedLabels.clear();
    _separatedLabelToLink.clear();
    _linkToSeparatedLabel.clear();
    _lxLabeledComponents.clear();
    _unmovableLxLabels.clear();
  }
  
  /**
   * Returns the link registered for a standalone label, or null if there is none.
   */
  public Object getAssociatedLink(LxComponent pLabel) {
    return _separatedLabelToLink.get(pLabel);
  }

  /**
   * Does nothing for an unregistered component. Its earlier entries in _placedLxLabels are removed
   * first, so its old label rectangles do not count as obstacles against its new ones and no
   * duplicate pairs pile up.
   */
  public void placeComponentLabels(LxComponent pComponent) {
    if (_lxLabeledComponents.contains(pComponent)) {
      Iterator lxLabels = _placedLxLabels.iterator();
      while (lxLabels.hasNext()) {
        Pair pair = (Pair) lxLabels.next();
        if (pair.component == pComponent) {
          lxLabels.remove();
        }
      }
      optimizeComponentsLabelLocation(pComponent);
    }
  }

  /**
   * The link is removed from the placed list first. While it is listed, the iterator yields its
   * current label bounds, which would overlap every trial position and give each one at least one
   * intersection. List.remove drops only the first occurrence.
   */
  public void placeLabel(LxAbstractLink pLink) {
    _placedSelfAnnotatedLinks.remove(pLink);
    if (_selfAnnotatedLinks.contains(pLink)) {
      optimizeSelfLabeledLinkLocation(pLink);
    }
  }

  /**
   * Java picks overloads by static type at compile time, so a link held in an LxComponent variable
   * comes here and has its LxLabels placed, not its own label.
   */
  public void placeLabel(LxComponent pLxLabeledComponent) {
    placeComponentLabels(pLxLabeledComponent);
  }

  /**
   * Requires an LxAbstractLink; any other component throws ClassCastException on the cast.
   */
  public void placeLabelOnLink(LxComponent pLink) {
    placeSeparatedLabel((LxAbstractLink) pLink);
  }

  /**
   * Links without a registered standalone label are ignored. The label is dropped from the placed
   * list first so it is not scored against its own old rectangle.
   */
  public void placeSeparatedLabel(LxAbstractLink pLink) {
    Object labelObj = _linkToSeparatedLabel.get(pLink);
    if (labelObj != null) {
      LxComponent label = (LxComponent) labelObj;
      _placedSeparatedLabels.remove(label);
      optimizeSeparateLabeledLinkLocation(label, pLink);
    }
  }

  /**
   * Reads the fields in the order saveAsJLX writes them: candidate count, then minimum length,
   * then end of part. The square is recomputed here because it is not stored.
   */
  public void readFromJLX(InputStream in, String selectionID) throws IOException {
    super.readFromJLX(in, selectionID);
    _numCandidates = LxSaveUtils.readInt(in);
    _minimumSegmentLength = LxSaveUtils.readDouble(in);
    LxSaveUtils.readEndOfPart(in);
    minimumSegmentLengthSquare = _minimumSegmentLength * _minimumSegmentLength;
  }

  /**
   * Accepts any registered item (a self-annotated link, a standalone label or an annotated
   * component) and clears it from each list it appears in.
   */
  public void removeLabel(LxComponent pLabel) {
    _selfAnnotatedLinks.remove(pLabel);
    // Its placements are dropped too, so they no longer count as obstacles.
    _placedSelfAnnotatedLinks.remove(pLabel);
    _placedSeparatedLabels.remove(pLabel);
    // Only a registered standalone label has map entries, so its link is found through the
    // label-to-link map and its reverse entry is removed too.
    if (_separatedLabels.remove(pLabel)) {
      Object associatedLink = _separatedLabelToLink.remove(pLabel);
      _linkToSeparatedLabel.remove(associatedLink);
    }
    // For an annotated component, its fixed link labels and its placed LxLabels also stop counting
    // as obstacles.
    if (_lxLabeledComponents.remove(pLabel)) {
      Iterator unmovableLxLabels = _unmovableLxLabels.iterator();
      while (unmovableLxLabels.hasNext()) {
        Pair pair = (Pair) unmovableLxLabels.next();
        if (pair.component == pLabel) {
          unmovableLxLabels.remove();
        }
      }
      Iterator placedLxLabels = _placedLxLabels.iterator();
      while (placedLxLabels.hasNext()) {
        if (((Pair) placedLxLabels.next()).component == pLabel) {
          placedLxLabels.remove();
        }
      }
    }
  }

  /**
   * Clearing the placed lists makes each run start with no placed labels. Order matters:
   * self-annotated links see only the optimizer's components, standalone labels also see the
   * placed link labels, and component labels see both. The result is always 0.
   */
  public int run() {
    _placedSelfAnnotatedLinks.clear();
    _placedSeparatedLabels.clear();
    _placedLxLabels.clear();
    for (Iterator iter = _selfAnnotatedLinks.iterator(); iter.hasNext();) {
      LxAbstractLink element = (LxAbstractLink) iter.next();
      optimizeSelfLabeledLinkLocation(element);
    }
    // Walks the link-to-label map, so standalone labels are handled in HashMap order rather than
    // registration order, and each link contributes one label.
    for (Iterator iter = _linkToSeparatedLabel.entrySet().iterator(); iter.hasNext();) {
      Map.Entry linkAndlabel = (Map.Entry) iter.next();
      LxAbstractLink element = (LxAbstractLink) linkAndlabel.getKey();
      optimizeSeparateLabeledLinkLocation((LxComponent) linkAndlabel.getValue(), element);
    }
    for (Iterator iter = _lxLabeledComponents.iterator(); iter.hasNext();) {
      LxComponent element = (LxComponent) iter.next();
      optimizeComponentsLabelLocation(element);
    }
    return 0;
  }

  /**
   * Writes the two settings after the inherited data; readFromJLX must read them back in this same
   * order.
   */
  public void saveAsJLX(OutputStream out) throws IOException {
    super.saveAsJLX(out);
    LxSaveUtils.writeInt(out, _numCandidates);
    LxSaveUtils.writeDouble(out, _minimumSegmentLength);
    LxSaveUtils.writeEndOfPart(out);
  }

  /**
   * Adds two rows to the inherited dialog: minimum segment length, then points per segment. The
   * apply listener checks the input and writes the values in force back into both fields.
   */
  protected LxLayoutManager.SettingsDialog createSettingsDialog() {

    SettingsDialog dialog = super.createSettingsDialog();
    dialog.setTitle(Resources.get(DIALOG_TITLE, "Label Optimizer layout settings"));

    final JPanel extraSettings = new JPanel();

    extraSettings.setBorder(SettingsDialog.stdHalfBorder);

    GridBagLayout gbl = new GridBagLayout();
    GridBagConstraints gbc = new GridBagConstraints();

    gbc.insets = SettingsDialog.stdInsets;

    JLabel pointsPerSegmentLabel = new JLabel(" "
        + Resources.get(DIALOG_CANDIDATES_LABEL, "Points per segment"));
    JLabel minimumSegmentSizeLabel = new JLabel(" "
        + Resources.get(DIALOG_MIN_SEGMENT_SIZE, "Minimum segment length"));

    final JTextField pointsPerSegmentField = new JTextField("" + _numCandidates);
    pointsPerSegmentField.setColumns(6);

    final SettingsDialog.JDoubleField minimumSegmentSizeField = new LxLayoutManager.SettingsDialog.JDoubleField(
        dialog, _minimumSegmentLength);

    extraSettings.setLayout(gbl);
    extraSettings.setBorder(SettingsDialog.stdHalfBorder);

    // With GridBagLayout, gridwidth 1 keeps each label in the first column, and REMAINDER makes
    // its field end the row, so the next label starts a new row.
    gbc.anchor = GridBagConstraints.EAST;
    gbc.gridwidth = 1;

    gbl.setConstraints(minimumSegmentSizeLabel, gbc);
    extraSettings.add(minimumSegmentSizeLabel);

    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.anchor = GridBagConstraints.CENTER;

    gbl.setConstraints(minimumSegmentSizeField, gbc);
    extraSettings.add(minimumSegmentSizeField);

    gbc.anchor = GridBagConstraints.EAST;
    gbc.gridwidth = 1;

    gbl.setConstraints(pointsPerSegmentLabel, gbc);
    extraSettings.add(pointsPerSegmentLabel);

    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.anchor = GridBagConstraints.CENTER;

    gbl.setConstraints(pointsPerSegmentField, gbc);
    extraSettings.add(pointsPerSegmentField);

    Container mainPanel = dialog.getMainPanel();
    mainPanel.add(Box.createVerticalGlue());
    mainPanel.add(extraSettings);

    dialog.addApplyListener(new ActionListener() {
      public void actionPerformed(ActionEvent pEvent) {
        double pointsPerSegment = 0;
        try {
          // Only whole numbers parse. Text such as "3.5", or an empty field, throws, leaves 0 and
          // so keeps the old count.
          pointsPerSegment = Integer.valueOf(pointsPerSegmentField.getText()).doubleValue();
        } catch (Exception e) {
          // Erreur de format, on ignore
        }
        // Zero or negative counts are ignored.
        if (pointsPerSegment > 0) {
          setCandidates((int) pointsPerSegment);
        }
        // Rewriting the field shows the value actually in force; for example, "-2" is replaced by
        // the previous count.
        pointsPerSegmentField.setText("" + getCandidates());
        double minimumSegmentSize = minimumSegmentSizeField.getValue();
        // A negative length is ignored. A length of 0 is accepted and makes no segment too short,
        // since a squared distance is never below 0.
        if (minimumSegmentSize >= 0) {
          setMinimumSegmentLength(minimumSegmentSize);
        }
        minimumSegmentSizeField.setText("" + getMinimumSegmentLength());
      }
    });

    dialog.pack();

    return dialog;
  }

  /**
   * The layout step of this manager is the label run.
   */
  protected int performLayout() {
    return run();
  }

  /**
   * Retourne un itérateur sur les composants du conteneur ainsi que sur les labels déjà placés,
   * hormis les composants exclus par le paramètre pExcludes.
   */
  IntersectionCandidatesIterator getIntersectionCandidatesIterator(LxComponent[] pExcludes) {
    // A fresh iterator is built for each call, so separate counts never share iteration state.
    return new IntersectionCandidatesIterator(pExcludes);
  }

  /**
   * Counts how many obstacles yielded by IntersectionCandidatesIterator meet the rectangle.
   * Vectorial items are tested with their own intersects method; the others are bounds rectangles
   * tested against the rectangle. The result lies between 0 and 21 because of the early stop.
   */
  private int getIntersectionCount(Rectangle2D pRectangle, LxComponent[] pExcludes) {
    int intersectionCount = 0;
    Iterator labelsTotEviter = getIntersectionCandidatesIterator(pExcludes);
    while (labelsTotEviter.hasNext()) {
      Object intersectionCandidate = labelsTotEviter.next();
      boolean intersects = false;
      if (intersectionCandidate instanceof LxVectorial) {
        LxVectorial vectorial = (LxVectorial) intersectionCandidate;
        // Exclure les labels de liens du calcul
        boolean isLabelVisible = false;
        // A link's own label is hidden during the test so that it takes no part in it. Its
        // visibility is restored right after.
        if (vectorial instanceof LxAbstractLink) {
          isLabelVisible = ((LxAbstractLink) vectorial).isLabelVisible();
          if (isLabelVisible) {
            ((LxAbstractLink) vectorial).setLabelVisible(false);
          }
        }

        intersects = vectorial.intersects(pRectangle);

        // Restaurer le label masqué si dessous
        if (vectorial instanceof LxAbstractLink && isLabelVisible) {
          ((LxAbstractLink) vectorial).setLabelVisible(true);
        }
      } else {
        // Every non-vectorial item the iterator yields is a bounds rectangle, which is what this
        // cast relies on.
        intersects = pRectangle.intersects(((Rectangle2D) intersectionCandidate));
      }
      if (intersects) {
        intersectionCount++;
      }
      // Once the count reaches 21, further obstacles are not counted. Callers only compare scores,
      // so all positions with more than 20 are treated alike.
      if (intersectionCount > INTERSECTION_COUNT_TRESHOLD) {
        break;
      }
    }
    return intersectionCount;
  }

  private Iterator getLxLabelCandidateIterator() {
    return new LxLabelCandidateIterator();
  }

  /**
   * Squared distance; for example, (0,0) to (3,4) gives 25.
   */
  private static final double distanceSquare(double x1, double y1, double x2, double y2) {
    return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
  }

  private double optimizeComponentsLabelLocation(LxComponent pComponent) {
    return optimizeComponentsLabelLocation(pComponent, 0);
  }

  /**
   * For a link, each floating LxLabel is tried at points along every straight segment, on either
   * side of each point, and is set where it has the fewest intersections. For any other component,
   * each LxLabel is tried at the twelve fixed candidates. Each placed label is added to
   * _placedLxLabels so later labels avoid it. The method returns 0.
   */
  private double optimizeComponentsLabelLocation(LxComponent pComponent, double pTreshold) {
    if (pComponent instanceof LxAbstractLink) {
      LxAbstractLink link = (LxAbstractLink) pComponent;
      // The number of divisions per segment is made even: 7 candidates give 8, and 6 give 7 plus
      // 1, also 8. With 8 divisions, milieu is 4 and candidate k sits at k/8 of the segment.
      int nombreDecoupage = _numCandidates + 1;
      if ((_numCandidates % 2) == 0) {
        // Toujours un nombre pair de découpages
        nombreDecoupage += 1;
      }
      int milieu = nombreDecoupage / 2;

      // Pour chaque label
      Enumeration labels = link.getLabels();
      while (labels != null && labels.hasMoreElements()) {
        LxLabel currentLabel = (LxLabel) labels.nextElement();

        // Associé au segment? Ne pas optimiser
        if (currentLabel.getSegment() != -1) {
          continue;
        }

        // Orientation 0 and horizontal alignment LHL are set before measuring, so
        // getRotatedBounds2D gives the size the label will be placed with.
        currentLabel.setSegment(-1);
        currentLabel.setOrientation((short) 0);
        currentLabel.setHorizontalAlignment(LHL);

        Rectangle2D labelRectangle = currentLabel.getRotatedBounds2D(pComponent);

        double labelWidth = labelRectangle.getWidth();
        double labelHeight = labelRectangle.getHeight();

        int bestIntersectionCount = Integer.MAX_VALUE;
        Rectangle2D optimizedLabelRectangle = null;

        double previousX = 0;
        double previousY = 0;

        // Pour chaque candidat possible
        for (int i = 1; i < nombreDecoupage; i++) {
          // On commence par les candidats se trouvant juste autour du
          // centre, puis on va vers les extrémités
          int candidat;
          // With 8 divisions, the loop tries candidats in the order 4, 5, 6, 7, 1, 2, 3: the
          // middle first, then towards the end, then from the start.
          if (i <= milieu) {
            candidat = milieu + i - 1;
          } else {
            candidat = i - milieu;
          }
          // Pour chaque segment de ce composant
          int pathSegmentCount = ((LxPathElement) link).getPathSegmentCount();
          for (int currentSegment = 0; currentSegment < pathSegmentCount; currentSegment++) {
            float[] segmentPoints = ((LxPathElement) link).getPathSegmentData(currentSegment);

            switch (((LxPathElement) link).getPathSegmentType(currentSegment)) {
            // MOVETO
            case PathIterator.SEG_MOVETO:
              double deltaX = segmentPoints[0];
              double deltaY = segmentPoints[1];
              deltaX += link.getCenterX();
              deltaY += link.getCenterY();
              // Memorisation du point de départ de ce segment
              previousX = link.getCenterX() + segmentPoints[0];
              previousY = link.getCenterY() + segmentPoints[1];
              break;
            // LINETO
            case PathIterator.SEG_LINETO:
              // The segment runs from the previous point to this one; both are offsets from the
              // link centre, turned here into absolute coordinates.
              double currentPathPointX = previousX;
              double currentPathPointY = previousY;
              previousX = link.getCenterX() + segmentPoints[0];
              previousY = link.getCenterY() + segmentPoints[1];
              // Calculer l'emplacement du candidat sur ce segment
              double segmentLength = previousX - currentPathPointX;
              double dX = segmentLength / nombreDecoupage;
              dX *= candidat; // Ajuster pour l'itération courante

              segmentLength = previousY - currentPathPointY;
              double dY = segmentLength / nombreDecoupage;
              dY *= candidat; // Ajuster pour l'itération courante
              // For example, a segment from (0,0) to (80,40) with 8 divisions and candidat 4 gives
              // the point (40,20).
              double labelX = currentPathPointX + dX;
              double labelY = currentPathPointY + dY;
              // Créer un rectangle en ce point et le tester
              Rectangle2D.Double testedRectangle = new Rectangle2D.Double();

              // Le label est calé en bas à gauche
              testedRectangle.setRect(labelX - labelWidth, labelY - labelHeight, labelWidth,
                  labelHeight);

              // Two rectangles are tested per point, both with their bottom edge on the point: one
              // ending there on its right and one starting there. No component is excluded. The
              // strict < keeps the earliest of equal scores.
              int intersections = getIntersectionCount(testedRectangle, new LxComponent[0]);
              if (intersections < bestIntersectionCount) {
                bestIntersectionCount = intersections;
                optimizedLabelRectangle = (Rectangle2D) testedRectangle.clone();
              }
              // Le label est calé en bas à droite
              testedRectangle.setRect(labelX, labelY - labelHeight, labelWidth, labelHeight);
              intersections = getIntersectionCount(testedRectangle, new LxComponent[0]);
              if (intersections < bestIntersectionCount) {
                bestIntersectionCount = intersections;
                optimizedLabelRectangle = (Rectangle2D) testedRectangle.clone();
              }

              break;

            // Ne pas considerer les autres types de segments
            // CUBIC
            // QUADTO
            // CLOSE
            default:
              break;
            }
          }
        }
        // A priori, un rectangle a été trouvé
        if (optimizedLabelRectangle != null) {
          // The chosen rectangle's bottom-left corner is stored relative to the centre of the link
          // bounds, as fractions of the bounds size. For example, bounds from (0,0) to (200,100)
          // and corner (120,40) give (20/200, -10/100) = (0.1, -0.1).
          Rectangle2D rect = link.getBounds2D();
          double currentLabelX = optimizedLabelRectangle.getMinX();
          currentLabelX -= rect.getCenterX();
          double currentLabelY = optimizedLabelRectangle.getMaxY();
          currentLabelY -= rect.getCenterY();
          currentLabel.setLocation(currentLabelX / rect.getWidth(),
              currentLabelY / rect.getHeight());
          // Recorded so that this label counts as an obstacle for labels placed after it.
          _placedLxLabels.add(new Pair(pComponent, currentLabel));

        }
      }
    } else {
      // Each of the twelve candidates is applied to the label in turn and its rotated bounds are
      // scored. The lowest score wins, with ties going to the lower index.
      Enumeration labels = pComponent.getLabels();
      while (labels != null && labels.hasMoreElements()) {
        LxLabel currentLabel = (LxLabel) labels.nextElement();
        LxLabelCandidate bestCandidate = null;

        int bestScore = Integer.MAX_VALUE;

        for (Iterator candidats = getLxLabelCandidateIterator(); candidats.hasNext();) {
          LxLabelCandidate candidat = (LxLabelCandidate) candidats.next();
          candidat.apply(currentLabel);

          LxComponent[] excludes = new LxComponent[0];
          int score = getIntersectionCount(currentLabel.getRotatedBounds2D(pComponent), excludes);
          // laisser le meilleur t'emporte
          if (score < bestScore) {
            bestScore = score;
            bestCandidate = candidat;
          }

        }
        // Scores never exceed 21, so the first candidate already beats Integer.MAX_VALUE and a
        // best candidate is always found. The winner is applied again because the label was left
        // at the last candidate tried.
        if (bestCandidate != null) {
          bestCandidate.apply(currentLabel);
          _placedLxLabels.add(new Pair(pComponent, currentLabel));
        }
      }
    }
    return 0;
  }

  private int optimizeSelfLabeledLinkLocation(LxAbstractLink pLink) {
    return optimizeSelfLabeledLinkLocation(pLink, 0);
  }

  /**
   * Tries the link's own label on its straight segments, from the middle of the path outwards. It
   * keeps the first setting whose score is at most pTreshold (0 from the one-argument form), adds
   * the link to the placed list and returns that score. If no setting qualifies, the label keeps
   * whatever setting was tried last and pTreshold is returned. Links without a visible label
   * return 0 untouched.
   */
  private int optimizeSelfLabeledLinkLocation(LxAbstractLink pLink, int pTreshold) {
    // Si ce lien a un label et que le label est visible
    if (pLink.getLabel() != null && pLink.isLabelVisible()) {
      double previousX = Double.NaN;
      double previousY = Double.NaN;
      int linkSegmentCount = ((LxPathElement) pLink).getPathSegmentCount();

      // Pour chaque segment du lien
      for (int i = 0; i < linkSegmentCount; i++) {
        // Parcourir les segments en partant du milieu du lien
        // vers les extrémités
        int currentSegment;
        // The segment order fans out from the middle. For example, with 5 segments, i = 0 to 4
        // gives 2, 3, 1, 4, 0; with 4 segments it gives 2, 3, 1, 0.
        if (i % 2 == 0) {
          // Déterminer lequel de l'avant et
          // de l'arrière-centre est le prochain valable
          currentSegment = (linkSegmentCount / 2) - (i / 2);
        } else {
          currentSegment = ((linkSegmentCount / 2) + ((i + 1) / 2)) % linkSegmentCount;
        }

        float[] segmentPoints = ((LxPathElement) pLink).getPathSegmentData(currentSegment);
        // Segments are not visited in path order, so the start point is read from the first
        // coordinate pair of the preceding segment, offset by the link centre.
        if (currentSegment > 0) {
          float[] pointsPrecedents = ((LxPathElement) pLink).getPathSegmentData(currentSegment - 1);
          previousX = pLink.getCenterX() + pointsPrecedents[0];
          previousY = pLink.getCenterY() + pointsPrecedents[1];
        }

        switch (((LxPathElement) pLink).getPathSegmentType(currentSegment)) {
        // MOVETO
        case PathIterator.SEG_MOVETO:
          // Memorisation du point de départ de ce segment
          previousX = pLink.getCenterX() + segmentPoints[0];
          previousY = pLink.getCenterY() + segmentPoints[1];

          break;
        // LINETO
        case PathIterator.SEG_LINETO:
          double currentPathPointX = previousX;
          double currentPathPointY = previousY;
          previousX = pLink.getCenterX() + segmentPoints[0];
          previousY = pLink.getCenterY() + segmentPoints[1];

          // Short segments are skipped by comparing squared lengths. With the default of 15, a 9
          // by 12 segment has square 225, which is not below 225, so it is used, while a 9 by 11
          // segment (202) is skipped. The continue moves on to the next segment of the for loop.
          if (distanceSquare(currentPathPointX, currentPathPointY, previousX, previousY) < minimumSegmentLengthSquare) {
            continue;
          }

          Rectangle2D.Double testedRectangle = null;

          // For each label position, orientation 1 runs two passes over the horizontal and
          // vertical alignments without LVC (six settings each): the first counts the link itself,
          // the second excludes it. Other orientations try all nine settings once.
          for (int w = 0; w < labelPositionTab.length; w++) {
            testedRectangle = new Rectangle2D.Double();

            // Si le label est orienté selon le segment, tester d'abord
            // en comptant toutes les intersections
            if (pLink.getLabelOrientation() == 1) {

              for (int l = 0; l < hAlignTab.length; l++) {
                // Il convient d'abord de tester les hAlign
                for (int j = 0; j < vAlignTab.length; j++) {
                  // Le label ne peut pas être centré si
                  // il se trouve sur un segment
                  if (vAlignTab[j] != LVC) {
                    pLink.setLabelSegment(currentSegment);
                    pLink.setLabelPosition(labelPositionTab[w]);
                    pLink.setLabelVAlign(vAlignTab[j]);
                    pLink.setLabelHAlign(hAlignTab[l]);

                    pLink.updateLabel();

                    LxComponent[] excludes = new LxComponent[0];
                    int intersections = getIntersectionCount(pLink.getLabelBounds(), excludes);

                    if (intersections <= pTreshold) {
                      _placedSelfAnnotatedLinks.add(pLink);
                      return intersections;
                    }
                  }
                }
              }
              // ... puis en ignorant le lien lui-même
              for (int l = 0; l < hAlignTab.length; l++) {
                for (int j = 0; j < vAlignTab.length; j++) {
                  if (vAlignTab[j] != LVC) {
                    pLink.setLabelSegment(currentSegment);
                    pLink.setLabelPosition(labelPositionTab[w]);
                    pLink.setLabelVAlign(vAlignTab[j]);
                    pLink.setLabelHAlign(hAlignTab[l]);

                    pLink.updateLabel();

                    // In the second pass the link's own path no longer counts, so a label that
                    // only touches its own line can still qualify.
                    LxComponent[] excludes = { pLink };
                    int intersections = getIntersectionCount(pLink.getLabelBounds(), excludes);

                    if (intersections <= pTreshold) {
                      _placedSelfAnnotatedLinks.add(pLink);
                      return intersections;
                    }
                  }
                }
              }
              // Parcourir les positions sans tenir compte de l'axe
              // du segment.
            } else {

              for (int l = 0; l < hAlignTab.length; l++) {
                for (int j = 0; j < vAlignTab.length; j++) {
                  pLink.setLabelSegment(currentSegment);
                  pLink.setLabelPosition(labelPositionTab[w]);
                  pLink.setLabelVAlign(vAlignTab[j]);
                  pLink.setLabelHAlign(hAlignTab[l]);

                  pLink.updateLabel();

                  LxComponent[] excludes = new LxComponent[0];
                  int intersections = getIntersectionCount(pLink.getLabelBounds(), excludes);

                  if (intersections <= pTreshold) {
                    _placedSelfAnnotatedLinks.add(pLink);
                    return intersections;
                  }
                }
              }
            }

          }
          break;

        // Ne pas considerer les autres types de segments
        case PathIterator.SEG_CUBICTO:
        case PathIterator.SEG_QUADTO:
        case PathIterator.SEG_CLOSE:
        default:
          break;
        }
      }
      // Reached when no setting met pTreshold. The link is still recorded as placed, so later
      // labels avoid its label where it was left.
      _placedSelfAnnotatedLinks.add(pLink);
      return pTreshold;
    }
    return 0;
  }

  private double optimizeSeparateLabeledLinkLocation(LxComponent pLabel, LxAbstractLink pLink) {
    return optimizeSeparateLabeledLinkLocation(pLabel, pLink, 0);
  }

  /**
   * Tests candidate points along each straight segment in path order, with the rectangle centred
   * above the point. The link and the components at its two handles are excluded from scoring, so
   * the label may overlap its own line and ends. The best score is kept across segments, and the
   * search stops at the first point scoring at most pTreshold. With no straight segment, the label
   * goes to (0,0) and Integer.MAX_VALUE is returned.
   */
  private double optimizeSeparateLabeledLinkLocation(LxComponent pLabel, LxAbstractLink pLink,
      double pTreshold) {
    int bestIntersectionCount = Integer.MAX_VALUE;

    double bestX = 0;
    double bestY = 0;
    double currentPathPointX = 0;
    double currentPathPointY = 0;

    double previousX = 0;
    double previousY = 0;

    // Les composants reliés par le lien, que le label a le droit d'intersecter
    LxComponent compA = pLink.getHandle1().getComponent();
    LxComponent compB = pLink.getHandle2().getComponent();

    Rectangle2D.Double testedRectangle = new Rectangle2D.Double();

    // Pour chaque segment du lien
    int linkSegmentCount = ((LxPathElement) pLink).getPathSegmentCount();
    for (int currentSegment = 0; currentSegment < linkSegmentCount; currentSegment++) {
      float[] segmentPoints = ((LxPathElement) pLink).getPathSegmentData(currentSegment);

      switch (((LxPathElement) pLink).getPathSegmentType(currentSegment)) {
      // MOVETO
      case PathIterator.SEG_MOVETO:
        // Memorisation du point de départ de ce segment
        previousX = pLink.getCenterX() + segmentPoints[0];
        previousY = pLink.getCenterY() + segmentPoints[1];

        break;

      // LINETO
      case PathIterator.SEG_LINETO:

        currentPathPointX = previousX;
        currentPathPointY = previousY;

        previousX = pLink.getCenterX() + segmentPoints[0];
        previousY = pLink.getCenterY() + segmentPoints[1];

        // Découper le segment pour obtenir les emplacements candidats
        int nombreDecoupage = _numCandidates + 1;
        // Same division rule as for component labels: 7 or 6 candidates both give 8 divisions.
        if ((_numCandidates % 2) == 0) {
          // Toujours un nombre pair de découpages
          nombreDecoupage += 1;
        }

        double segmentLength = previousX - currentPathPointX;
        double dX = segmentLength / nombreDecoupage;

        segmentLength = previousY - currentPathPointY;
        double dY = segmentLength / nombreDecoupage;
        int candidat;
        double labelX;
        double labelY;
        int milieu = nombreDecoupage / 2;

        // Déterminer les differents labels candidats.
        for (int i = 1; i < nombreDecoupage; i++) {
          // On commence par les candidats se trouvant juste autour du
          // centre, puis on va vers les extrémités
          if (i <= milieu) {
            candidat = milieu + i - 1;
          } else {
            candidat = i - milieu;
          }
          // The candidat order matches the component-label loop: with 8 divisions it is 4, 5, 6,
          // 7, 1, 2, 3.
          labelX = currentPathPointX + (dX * candidat);
          labelY = currentPathPointY + (dY * candidat);

          // Centred above the point with a gap of 1: the place stored below
          testedRectangle.setRect(labelX - (pLabel.getWidth() / 2), labelY - pLabel.getHeight() - 1,
              pLabel.getWidth(), pLabel.getHeight());

          LxComponent[] excludes = { pLink, compA, compB };

          // Only a strictly lower score wins, so a tie keeps the earlier point. The break fires
          // only when a new best reaches pTreshold.
          int intCount = getIntersectionCount(testedRectangle, excludes);
          if (intCount < bestIntersectionCount) {
            bestIntersectionCount = intCount;
            // The stored location is the tested rectangle's corner. For example, a point at
            // (100, 50) with a 40 by 10 label tests and stores (80, 39).
            bestX = labelX - (pLabel.getWidth() / 2);
            // Surélever le label pour qu'il soit au-dessus
            bestY = labelY - pLabel.getHeight() - 1;
            if (intCount <= pTreshold) {
              break;
            }
          }
        }
        if (bestIntersectionCount <= pTreshold) {
          pLabel.setLocation(bestX, bestY);
          _placedSeparatedLabels.add(pLabel);
          return bestIntersectionCount;
        }
        break;
      // Ne pas considerer les autres types de segments
      // CUBIC
      // QUADTO
      // CLOSE
      default:
        break;
      }
    }

    // En fin de compte, placement au meilleur candidat trouvé
    pLabel.setLocation(bestX, bestY);
    // Added to the placed list even when overlaps remain, so later labels avoid it.
    _placedSeparatedLabels.add(pLabel);

    return bestIntersectionCount;
  }

  /**
   * Classe simple d'un tuple composant:label.
   */
  private class Pair {
    /**
     * The component passed to getRotatedBounds2D to get the label's area. Removal loops match it
     * with ==.
     */
    LxComponent component;

    LxLabel label;

    Pair(LxComponent pComponent, LxLabel pLabel) {
      component = pComponent;
      label = pLabel;
    }
  }

  /**
   * Itérateur pour la création des différents candidats de placement d'un label de composant.
   */
  private class LxLabelCandidateIterator implements Iterator {

    /**
     * Position in the four candidate arrays; each next call builds a new LxLabelCandidate from it.
     */
    int index = 0;

    public boolean hasNext() {
      return index < candidateXs.length;
    }

    public Object next() {
      LxLabelCandidate retValue = new LxLabelCandidate(candidateXs[index], candidateYs[index],
          candidateHAligns[index], candidateVAligns[index]);

      index++;
      return retValue;
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }

  }

  /**
   * Objet interne permettant de mémoriser un candidat de placement d'un Label.
   */
  private class LxLabelCandidate {

    /**
     * Relative location passed to LxLabel.setLocation, taken from candidateXs and candidateYs (0
     * or ±0.5).
     */
    public double x;

    public double y;

    public short horizontalAlignment;

    public short verticalAlignment;


    /**
     * Constructeur.
     */
    LxLabelCandidate(double pX, double pY, short pHAlign, short pVAlign) {
      this.x = pX;
      this.y = pY;
      this.horizontalAlignment = pHAlign;
      this.verticalAlignment = pVAlign;
    }

    /**
     * Overwrites the label's location and both alignments; its other settings are left as they
     * were.
     */
    void apply(LxLabel pLabel) {
      pLabel.setLocation(x, y);
      pLabel.setHorizontalAlignment(horizontalAlignment);
      pLabel.setVerticalAlignment(verticalAlignment);
    }
  }

  /**
   * Itérateur sur les candidats d'intersection, hormis certains composants exclus. Utilisé lors
   * de l'examen des intersections potentielles. Les composants vectoriels du conteneur sont
   * retournés tels quels, les autres éléments sous forme de rectangles.
   */
  private class IntersectionCandidatesIterator implements Iterator {
    // Suite de phases à parcourir
    static final int ITERATION_START = 0;

    /**
     * advanceToNext moves from phase to phase by explicit assignment, in the order 0, 1, 2, 3, 5,
     * 6, so the gaps in the numbering have no effect.
     */
    static final int ITERATION_LAYOUT_COMPONENTS = 1;

    // Liens auto-annotés déjà placés
    static final int ITERATION_PLACED_SELF_ANNOTATED = ITERATION_START + 2;

    // Labels séparés déjà placés
    static final int ITERATION_PLACED_SEPARATEDLY_LABELED = ITERATION_START + 3;

    // LxLabels de composants déjà placés
    static final int ITERATION_PLACED_LXLABELS = ITERATION_START + 5;

    // LxLabels fixes sur des segments de liens
    static final int ITERATION_UNMOVABLE_LXLABEL = ITERATION_START + 6;

    // Itération terminée.
    static final int ITERATION_FINISHED = Integer.MAX_VALUE;

    /**
     * The current phase. ITERATION_FINISHED makes advanceToNext return false.
     */
    int iterationPhase = ITERATION_START;

    int componentIndex;

    int componentCount;

    /**
     * One-item lookahead: holds the item that next will return, or null when none is left. hasNext
     * only checks this field.
     */
    Object theNext;

    /**
     * Matched by reference against the optimizer's components, placed self-annotated links and
     * placed standalone labels. Placed and fixed LxLabels are never excluded.
     */
    LxComponent[] excluded;

    public IntersectionCandidatesIterator(LxComponent[] pExcludes) {
      reset(pExcludes);
    }

    public boolean hasNext() {
      return theNext != null;
    }

    /**
     * Returns the buffered item, then advances until another item is buffered or the phases end.
     * Excluded items and phase changes leave theNext null, so the loop simply steps over them.
     */
    public Object next() {
      Object retValue = theNext;
      theNext = null;
      while (theNext == null && advanceToNext())
        ;
      return retValue;
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }

    /**
     * Restarts from the first phase with new exclusions and buffers the first item straight away,
     * so hasNext is correct before any call to next.
     */
    public void reset(LxComponent[] pExcludes) {
      excluded = pExcludes;
      theNext = null;
      iterationPhase = ITERATION_START;
      advanceToFirst();
    }

    void advanceToFirst() {
      while (theNext == null && advanceToNext())
        ;
    }

    /**
     * Avancement à la suite.
     * 
     * @return false une fois l'itération terminée, true sinon.
     */
    boolean advanceToNext() {
      // Each call does one step: it buffers at most one item or moves to the next phase, and it
      // returns true until the phases are done.
      switch (iterationPhase) {
      case ITERATION_START:
        componentIndex = 0;
        iterationPhase = ITERATION_LAYOUT_COMPONENTS;
        // The count is taken when the phase starts; each later phase likewise takes the size of
        // its list at that moment.
        componentCount = LxLabelOptimizer.this.getComponentCount();
        return true;

      case ITERATION_LAYOUT_COMPONENTS:
        if (componentIndex < componentCount) {
          LxComponent candidate = LxLabelOptimizer.this.getComponent(componentIndex);
          boolean isExcluded = false;

          for (int i = 0; !isExcluded && i < excluded.length; i++) {
            if (excluded[i] == candidate) {
              isExcluded = true;
            }
          }
          if (!isExcluded) {
            // Vectorial components are yielded as themselves so getIntersectionCount can test
            // their own shape; the others give their bounds rectangle.
            if (candidate instanceof LxVectorial) {
              theNext = candidate;
            } else {
              theNext = candidate.getBounds2D();
            }
          }

          componentIndex++;
        } else {
          iterationPhase = ITERATION_PLACED_SELF_ANNOTATED;
          componentIndex = 0;
          componentCount = _placedSelfAnnotatedLinks.size();
          theNext = null;
        }
        return true;
      case ITERATION_PLACED_SELF_ANNOTATED:
        if (componentIndex < componentCount) {
          // The cast relies on every entry being an LxAbstractLink, which holds because only
          // optimizeSelfLabeledLinkLocation adds to this list.
          LxComponent candidate = (LxComponent) _placedSelfAnnotatedLinks.get(componentIndex);
          boolean isExcluded = false;

          for (int i = 0; !isExcluded && i < excluded.length; i++) {
            if (excluded[i] == candidate) {
              isExcluded = true;
            }
          }
          if (!isExcluded) {
            // Already placed self-annotated links are yielded as the bounds of their label.
            theNext = ((LxAbstractLink) candidate).getLabelBounds();
          }
          componentIndex++;
        }

        else {
          iterationPhase = ITERATION_PLACED_SEPARATEDLY_LABELED;
          componentIndex = 0;
          componentCount = _placedSeparatedLabels.size();
          theNext = null;
        }
        return true;
      case ITERATION_PLACED_SEPARATEDLY_LABELED:
        if (componentIndex < componentCount) {
          LxComponent candidate = (LxComponent) _placedSeparatedLabels.get(componentIndex);
          boolean isExcluded = false;

          for (int i = 0; !isExcluded && i < excluded.length; i++) {
            if (excluded[i] == candidate) {
              isExcluded = true;
            }
          }
          if (!isExcluded) {
            theNext = candidate.getBounds2D();
          }
          componentIndex++;
        }

        else {
          iterationPhase = ITERATION_PLACED_LXLABELS;
          componentIndex = 0;
          componentCount = _placedLxLabels.size();
          theNext = null;
        }
        return true;

      case ITERATION_PLACED_LXLABELS:
        if (componentIndex < componentCount) {
          Pair currentPair = (Pair) _placedLxLabels.get(componentIndex);
          LxComponent associatedComponent = currentPair.component;

          // Placed and fixed LxLabels yield their rotated bounds relative to their component, with
          // no exclusion check.
          theNext = currentPair.label.getRotatedBounds2D(associatedComponent);
          componentIndex++;
        }

        else {
          iterationPhase = ITERATION_UNMOVABLE_LXLABEL;
          componentIndex = 0;
          componentCount = _unmovableLxLabels.size();
          theNext = null;
        }
        return true;

      case ITERATION_UNMOVABLE_LXLABEL:
        if (componentIndex < componentCount) {
          Pair currentPair = (Pair) _unmovableLxLabels.get(componentIndex);
          LxComponent associatedComponent = currentPair.component;

          theNext = currentPair.label.getRotatedBounds2D(associatedComponent);
          componentIndex++;
        }

        else {
          iterationPhase = ITERATION_FINISHED;
          theNext = null;
        }
        return true;
      // ITERATION_FINISHED, like any other value, ends the iteration.
      default:
        return false;
      }
    }
  }

}
