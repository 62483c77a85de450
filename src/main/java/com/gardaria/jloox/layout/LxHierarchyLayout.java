/*
 * Lays out the components of a container as a layered graph. A Network is built from the
 * components and split into connected parts. For each part the code assigns ranks, calls
 * properize, reorders nodes within ranks to lower edge crossings, places the nodes and can merge
 * colinear link segments. The parts are then sorted and stacked across the flow. Each is mapped by
 * a Transformer for the chosen Direction, and ApplyingTask writes node positions and link paths
 * back. Links may then be straightened, and everything is fitted to the manager bounds. The
 * pluggable strategies are saved by class name in the JLX stream and can be chosen in a Swing
 * settings dialog built from static registries.
 */
package com.gardaria.jloox.layout;

import com.gardaria.jloox.LxAbstractLink;
import com.gardaria.jloox.LxComponent;
import com.gardaria.jloox.LxContainer;
import com.gardaria.jloox.LxLayoutManager;
import com.gardaria.jloox.LxPathElement;
import com.gardaria.jloox.LxSaveUtils;
import com.gardaria.jloox.layout.hierarchy.LxAsIsRankAssigner;
import com.gardaria.jloox.layout.hierarchy.LxBFSRankAssigner;
import com.gardaria.jloox.layout.hierarchy.LxBarycenterCrossingReducer;
import com.gardaria.jloox.layout.hierarchy.LxBasicNodePlacer;
import com.gardaria.jloox.layout.hierarchy.LxCrossingReducer;
import com.gardaria.jloox.layout.hierarchy.LxDFSRankAssigner;
import com.gardaria.jloox.layout.hierarchy.LxMedianCrossingReducer;
import com.gardaria.jloox.layout.hierarchy.LxNOPCrossingReducer;
import com.gardaria.jloox.layout.hierarchy.LxNodePlacer;
import com.gardaria.jloox.layout.hierarchy.LxNodeSizer;
import com.gardaria.jloox.layout.hierarchy.LxRandomRankAssigner;
import com.gardaria.jloox.layout.hierarchy.LxRankAssigner;
import com.gardaria.jloox.layout.hierarchy.LxRubberNodePlacer;
import com.gardaria.jloox.layout.hierarchy.Network;
import com.gardaria.jloox.layout.hierarchy.Rank;
import com.gardaria.jloox.layout.hierarchy.Ranking;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * performLayout and its helpers read the settings fields below. The object setters either ignore
 * null or swap in a default, so the strategies cannot be set to null through them.
 */
public class LxHierarchyLayout extends LxLayoutManager {

    /**
     * Registry of crossing reducers, each entry an Object[] pair of {Class, display name}. The
     * list order is the combo box order in the settings dialog, and the selected index is used
     * directly as an index into this list.
     */
    static List crossingReducers=new LinkedList();

    /**
     * Registry of rank assigners, in the same {Class, display name} form and index-aligned with
     * the "Node Rank" combo box.
     */
    static List rankAssigners=new LinkedList();

    /**
     * Registry of node placers, in the same {Class, display name} form and index-aligned with the
     * "Node Placement" combo box.
     */
    static List nodePlacers=new LinkedList();

    static {
        // The order of these add calls sets the dialog order. Each class is later created with
        // Class.newInstance, so each needs an accessible no-argument constructor.
        crossingReducers.add(new Object[]{LxBarycenterCrossingReducer.class,"Barycenter"});
        crossingReducers.add(new Object[]{LxMedianCrossingReducer.class,"Median"});
        crossingReducers.add(new Object[]{LxNOPCrossingReducer.class,"None"});
        rankAssigners.add(new Object[]{LxBFSRankAssigner.class,"BFS"});
        rankAssigners.add(new Object[]{LxDFSRankAssigner.class,"DFS"});
        rankAssigners.add(new Object[]{LxAsIsRankAssigner.class,"As is"});
        rankAssigners.add(new Object[]{LxRandomRankAssigner.class,"Random"});
        nodePlacers.add(new Object[]{LxBasicNodePlacer.class,"Basic"});
        nodePlacers.add(new Object[]{LxRubberNodePlacer.class,"Rubber"});
    }

    /**
     * Orders the Object[]{Network, Ranking} pairs built in performLayout, in descending order:
     * more ranks first, then greater ranking width, then more nodes. For example, a part with 5
     * ranks sorts before one with 3 ranks whatever their widths. Full ties return 0, and
     * Collections.sort is stable, so tied parts keep their discovery order. The field is
     * transient, so Java serialization skips it.
     */
    private transient Comparator connexComponentComparator=new Comparator() {
        public int compare(Object o1, Object o2) {
            Object[] part1=(Object[])o1;
            Object[] part2=(Object[])o2;
            Ranking r1=(Ranking)part1[1];
            Ranking r2=(Ranking)part2[1];
            if(r1.getRankCount()<r2.getRankCount()) return 1;
            if(r1.getRankCount()>r2.getRankCount()) return -1;
            if(r1.getWidth()<r2.getWidth()) return 1;
            if(r1.getWidth()>r2.getWidth()) return -1;
            Network n1=r1.getNetwork();
            Network n2=r2.getNetwork();
            if(n1.getNodeCount()<n2.getNodeCount()) {
                return 1;
            }
            if(n1.getNodeCount()>n2.getNodeCount()) {
                return -1;
            }
            return 0;
        }
    };

    /**
     * When true, performLayout merges zero-length and nearly colinear edge segments of each link
     * after node placement.
     */
    private boolean simplifyLinks = true;

    /**
     * Values meant for setPopupPolicy. The setter accepts any int without checking it against
     * these two.
     */
    public static final int DISPLAY_POPUP_ENABLED=0;

    public static final int DISPLAY_POPUP_DISABLED=1;

    private transient int popupPolicy=DISPLAY_POPUP_ENABLED;

    /**
     * Chooses the Transformer applied to each connected part in performLayout. Ranks are worked
     * out in a top-to-bottom frame and then swapped or mirrored into this direction.
     */
    private Direction direction=Direction.TOP_TO_BOTTOM;

    /**
     * Passed, together with keepRatio and resizeNodes, to fitComponentsToManagerBounds as the last
     * step of performLayout.
     */
    private FitPolicy fitToBoundsPolicy=FitPolicy.NEVER;

    /**
     * NEVER skips straightenLinks. The other values choose which components count as obstacles
     * that keep a link bent.
     */
    private LinkStraighteningPolicy linkStraighteningPolicy=LinkStraighteningPolicy.NEVER;

    private LxCrossingReducer crossingReducer=new LxBarycenterCrossingReducer();

    private LxNodePlacer nodePlacer=new LxRubberNodePlacer();

    private LxNodeSizer nodeSizer=new DefaultNodeSizer();

    private LxRankAssigner rankAssigner=new LxDFSRankAssigner();

    /**
     * PENDULUM alternates the sweep direction after every sweep in reduceCrossing. TOP_TO_BOTTOM
     * always sweeps down and BOTTOM_TO_TOP always sweeps up.
     */
    private TraversalMethod traversalMethod=TraversalMethod.PENDULUM;

    private boolean keepRatio=true;

    private boolean resizeNodes=false;

    /**
     * Gap, in layout units, added after each connected part along the stacking axis: horizontal
     * for top/bottom directions, vertical for left/right ones.
     */
    private double connectedComponentSpacing=20;

    /**
     * Number of consecutive sweeps without a strict improvement that reduceCrossing tolerates in
     * one round before it reshuffles. The setter keeps it at 1 or more.
     */
    private int allowedReducingFails=3;

    /**
     * Number of rounds in reduceCrossing. The first round starts from the assigner's node order,
     * and each later round starts from a random reordering of the nodes within each rank.
     */
    private int nodeShuffleCount=4;

    public LxHierarchyLayout() {
    }

    public LxHierarchyLayout(LxContainer _container) {
        super(_container);
    }

    public LxHierarchyLayout(Rectangle2D _bounds) {
        super(_bounds);
    }

    public LxHierarchyLayout(LxContainer _container,Rectangle2D _bounds) {
        super(_container,_bounds);
    }

    /**
     * Values below 1 are ignored rather than clamped. The dialog's Apply handler then writes the
     * unchanged value back into its text field.
     */
    public void setAllowedReducingFails(int _allowedReducingFails) {
        if(_allowedReducingFails>=1) allowedReducingFails=_allowedReducingFails;
    }

    public int getAllowedReducingFails() {
        return allowedReducingFails;
    }

    /**
     * No range check is made. The value is added as-is after each part's width when performLayout
     * stacks the parts.
     */
    public void setConnectedComponentSpacing(double _connectedComponentSpacing) {
        connectedComponentSpacing=_connectedComponentSpacing;
    }

    public double getConnectedComponentSpacing() {
        return connectedComponentSpacing;
    }

    /**
     * null installs an LxNOPCrossingReducer, so reduceCrossing always has a reducer to call.
     */
    public void setCrossingReducer(LxCrossingReducer _crossingReducer) {
        if(_crossingReducer==null) crossingReducer=new LxNOPCrossingReducer();
        else crossingReducer=_crossingReducer;
    }

    public LxCrossingReducer getCrossingReducer() {
        return crossingReducer;
    }

    /**
     * null is ignored and the previous direction is kept.
     */
    public void setDirection(Direction _direction) {
        if(_direction!=null) direction=_direction;
    }

    public Direction getDirection() {
        return direction;
    }

    /**
     * null is ignored and the previous policy is kept.
     */
    public void setFitToBoundsPolicy(FitPolicy _fitToBoundsPolicy) {
        if(_fitToBoundsPolicy!=null) fitToBoundsPolicy=_fitToBoundsPolicy;
    }

    public FitPolicy getFitToBoundsPolicy() {
        return fitToBoundsPolicy;
    }

    public void setKeepRatio(boolean _keepRatio) {
        keepRatio=_keepRatio;
    }

    public boolean isKeepRatio() {
        return keepRatio;
    }

    /**
     * null is ignored, so the field keeps one of the registered policies.
     */
    public void setLinkStraighteningPolicy(LinkStraighteningPolicy _linkStraighteningPolicy) {
        if(_linkStraighteningPolicy!=null) linkStraighteningPolicy=_linkStraighteningPolicy;
    }

    public LinkStraighteningPolicy getLinkStraighteningPolicy() {
        return linkStraighteningPolicy;
    }

    /**
     * null is ignored. performLayout also returns 0 early if nodePlacer is null.
     */
    public void setNodePlacer(LxNodePlacer _nodePlacer) {
        if(_nodePlacer!=null) nodePlacer=_nodePlacer;
    }

    public LxNodePlacer getNodePlacer() {
        return nodePlacer;
    }
    
    /**
     * Values below 1 are ignored, so at least one ordering round runs when the value is set here.
     */
    public void setNodeShuffleCount(int _nodeShuffleCount) {
        if(_nodeShuffleCount>=1) nodeShuffleCount=_nodeShuffleCount;
    }

    public int getNodeShuffleCount() {
        return nodeShuffleCount;
    }

    /**
     * null restores a DefaultNodeSizer, so ApplyingTask can always ask for node bounds.
     */
    public void setNodeSizer(LxNodeSizer _nodeSizer) {
        if(_nodeSizer==null) nodeSizer=new DefaultNodeSizer();
        else nodeSizer=_nodeSizer;
    }

    public LxNodeSizer getNodeSizer() {
        return nodeSizer;
    }
    public void setPopupPolicy(int _popupPolicy) {
        popupPolicy=_popupPolicy;
    }

    public int getPopupPolicy() {
        return popupPolicy;
    }

    /**
     * null is ignored and the current assigner is kept.
     */
    public void setRankAssigner(LxRankAssigner _rankAssigner) {
        if(_rankAssigner!=null) rankAssigner=_rankAssigner;
    }

    public LxRankAssigner getRankAssigner() {
        return rankAssigner;
    }

    public void setResizeNodes(boolean _resizeNodes) {
        resizeNodes=_resizeNodes;
    }

    public boolean isResizeNodes() {
        return resizeNodes;
    }

    public void setSimplifyLinks(boolean _simplifyLinks) {
        simplifyLinks = _simplifyLinks;
    }

    public boolean isSimplifyLinks() {
        return simplifyLinks;
    }

    public void setTraversalMethod(TraversalMethod _traversalMethod) {
        if(_traversalMethod!=null) traversalMethod=_traversalMethod;
    }

    public TraversalMethod getTraversalMethod() {
        return traversalMethod;
    }

    /**
     * The read order must match saveAsJLX exactly: the base part, keepRatio, the two counters,
     * four policy codes, simplifyLinks, then four strategies, each written as a class name
     * followed by its own data, and finally an end-of-part marker. resizeNodes and
     * connectedComponentSpacing are not in the stream, so they keep their current values. Unlike
     * the setters, these lines assign whatever the readers return.
     */
    public void readFromJLX(InputStream in,String version) throws IOException {
        super.readFromJLX(in,version);
        keepRatio=LxSaveUtils.readBoolean (in);
        allowedReducingFails=LxSaveUtils.readInt(in);
        nodeShuffleCount=LxSaveUtils.readInt(in);
        direction=Direction.readFromJLX(in);
        fitToBoundsPolicy=FitPolicy.readFromJLX(in);
        traversalMethod=TraversalMethod.readFromJLX(in);
        linkStraighteningPolicy=LinkStraighteningPolicy.readFromJLX(in);
        simplifyLinks=LxSaveUtils.readBoolean(in);
        // If the class cannot be found, is of the wrong type or cannot be created, the catch keeps
        // the previous strategy and that strategy's readFromJLX is not called.
        try {
            crossingReducer=(LxCrossingReducer)readInstance(in,LxCrossingReducer.class);
            crossingReducer.readFromJLX(in);
        } catch(ClassNotFoundException e) {
        } catch(InstantiationException e) {
        } catch(IllegalAccessException e) {
        }
        try {
            nodePlacer=(LxNodePlacer)readInstance(in,LxNodePlacer.class);
            nodePlacer.readFromJLX(in);
        } catch(ClassNotFoundException e) {
        } catch(InstantiationException e) {
        } catch(IllegalAccessException e) {
        }
        try {
            nodeSizer=(LxNodeSizer)readInstance(in,LxNodeSizer.class);
            nodeSizer.readFromJLX(in);
        } catch(ClassNotFoundException e) {
        } catch(InstantiationException e) {
        } catch(IllegalAccessException e) {
        }
        try {
            rankAssigner=(LxRankAssigner)readInstance(in,LxRankAssigner.class);
            rankAssigner.readFromJLX(in);
        } catch(ClassNotFoundException e) {
        } catch(InstantiationException e) {
        } catch(IllegalAccessException e) {
        }
        LxSaveUtils.readEndOfPart(in);
    }

    /**
     * Reads a class name and resolves it through this class's loader without running static
     * initializers. A class not assignable to type is reported as ClassNotFoundException, so
     * callers handle it like a missing class. For example, a node placer name read where an
     * LxCrossingReducer is expected is rejected. The instance comes from the public no-argument
     * constructor.
     */
    private static Object readInstance(InputStream in,Class type) throws IOException, ClassNotFoundException, InstantiationException, IllegalAccessException {
        String className=LxSaveUtils.readString(in);
        Class cls=Class.forName(className,false,LxHierarchyLayout.class.getClassLoader());
        if(!type.isAssignableFrom(cls)) throw new ClassNotFoundException(className);
        return cls.newInstance();
    }

    /**
     * Writes in the order readFromJLX expects. Strategies are stored by fully qualified class
     * name, so any implementation reachable from this class loader that has a no-argument
     * constructor can be restored.
     */
    public void saveAsJLX(OutputStream out) throws IOException {
        super.saveAsJLX(out);
        LxSaveUtils.writeBoolean(out,keepRatio);
        LxSaveUtils.writeInt(out,allowedReducingFails);
        LxSaveUtils.writeInt(out,nodeShuffleCount);
        direction.saveAsJLX(out);
        fitToBoundsPolicy.saveAsJLX(out);
        traversalMethod.saveAsJLX(out);
        linkStraighteningPolicy.saveAsJLX(out);
        LxSaveUtils.writeBoolean(out,simplifyLinks);
        LxSaveUtils.writeString(out,crossingReducer.getClass().getName());
        crossingReducer.saveAsJLX(out);
        LxSaveUtils.writeString(out,nodePlacer.getClass().getName());
        nodePlacer.saveAsJLX(out);
        LxSaveUtils.writeString(out,nodeSizer.getClass().getName());
        nodeSizer.saveAsJLX(out);
        LxSaveUtils.writeString(out,rankAssigner.getClass().getName());
        rankAssigner.saveAsJLX(out);
        LxSaveUtils.writeEndOfPart(out);
    }

    /**
     * Two edges between the same pair of ranks cross when their order at the departure rank
     * differs from their order at the arrival rank. Edges sharing a departure or an arrival index
     * are not counted. Example: (0→2) and (1→1) gives 0<=1 but 2>1, and not both >=, so it is a
     * crossing. (0→1) and (1→1) satisfies the first clause, so it is not.
     */
    protected static final boolean isCrossing(int dep1,int arr1,int dep2,int arr2) {
        boolean noCrossing=(dep1<=dep2 && arr1<=arr2) || (dep1>=dep2 && arr1>=arr2);
        return !noCrossing;
    }

    /**
     * Finds weakly connected parts by breadth-first search over both output and input edges, so
     * edge direction is ignored. The processed map is shared by all searches and keyed by both
     * nodes and edges, so each node and each edge goes into one part only. The casts to
     * Network.RealNode mean every node of the input network must be a real node. Each part becomes
     * a new Network built from its components and links. Parts come out in the index order of
     * their first node.
     */
    protected List computeConnexComponents(Network network) {
        List ret=new LinkedList();
        HashMap processed=new HashMap(network.getNodeCount());
        int len=network.getNodeCount();
        for(int i=0;i<len;++i) {
            Network.Node rn=network.getNode(i);
            // A fresh list is created for every start index but used only when that node has not
            // been reached by an earlier search.
            List connexNodes=new LinkedList();
            if(!processed.containsKey(rn)) {
                LinkedList l=new LinkedList();
                l.addLast(rn);
                while(!l.isEmpty()) {
                    rn=(Network.Node)l.removeFirst();
                    // A node can be queued several times before it is visited when two neighbours
                    // both enqueue it, so duplicates are skipped here.
                    if(processed.containsKey(rn)) continue;
                    connexNodes.add(((Network.RealNode)rn).getComponent());
                    processed.put(rn,rn);
                    int len2=rn.getOutputDegree();
                    for(int j=0;j<len2;++j) {
                        Network.Node on=rn.getOutputNode(j);
                        if(!processed.containsKey(on)) l.addLast(on);
                        Network.Edge oe=rn.getOutputEdge(j);
                        // An edge is first met from whichever endpoint is visited first. Marking
                        // the edge itself keeps its link from being added again from the other
                        // endpoint.
                        if(!processed.containsKey(oe)) {
                            connexNodes.add(oe.getLink());
                            processed.put(oe,oe);
                        }
                    }
                    len2=rn.getInputDegree();
                    for(int j=0;j<len2;++j) {
                        Network.Node in=rn.getInputNode(j);
                        if(!processed.containsKey(in)) l.addLast(in);
                        Network.Edge ie=rn.getInputEdge(j);
                        if(!processed.containsKey(ie)) {
                            connexNodes.add(ie.getLink());
                            processed.put(ie,ie);
                        }
                    }
                }
                LxComponent[] comps=new LxComponent[connexNodes.size ()];
                connexNodes.toArray(comps);
                ret.add(new Network(comps,this));
            }
        }
        return ret;
    }

    /**
     * Counts crossings between two adjacent ranks. Each node is paired only with nodes after it,
     * so every pair of edges is tested once. The cost grows with the square of the rank size times
     * the product of the out-degrees. When withIntraRankNodes is false, non-real nodes whose
     * isIntraRank() is true are skipped on both sides.
     */
    protected int countCrossings(Rank rank,Rank nextRank,boolean withIntraRankNodes) {
        int r=0;
        for(int rni=0;rni<rank.getNodeCount();++rni) {
            Network.Node rn=rank.getNode(rni);
            if(!withIntraRankNodes && !rn.isReal() && ((Network.LayoutNode)rn).isIntraRank()) {
                continue; 
            }
            int dep1=rni;
            // Positions, within nextRank, of rn's successors. Each (rni, arr1) pair describes one
            // edge between the two ranks.
            int[] arrs1=rank.getOutNodesIndex(rn,nextRank);
            for(int arr_i1=0;arr_i1<arrs1.length;++arr_i1) {
                int arr1=arrs1[arr_i1];
                // 2 other nodes
                for(int oni=rni+1;oni<rank.getNodeCount();++oni) {
                    Network.Node on=rank.getNode(oni);
                    if(!withIntraRankNodes && !on.isReal() && ((Network.LayoutNode)on).isIntraRank()) {
                        continue; 
                    }
                    int dep2=oni;
                    int[] arrs2=rank.getOutNodesIndex(on,nextRank);
                    for(int arr_i2=0;arr_i2<arrs2.length;++arr_i2) {
                        int arr2=arrs2[arr_i2];
                        if(isCrossing(dep1,arr1,dep2,arr2)) r++;
                    }
                }
            }
        }
        return r;
    }

    /**
     * Builds three tabs, "Layout", "Node Rank" and "Node Order", on top of the base dialog.
     * Picking an entry in a strategy combo box installs a new instance on the layout at once and
     * shows that instance's settings panel. Plain values are copied into the layout only when
     * Apply is pressed. Each time a panel changes, dialog.pack resizes the window.
     */
    protected LxLayoutManager.SettingsDialog createSettingsDialog() {
        final LxLayoutManager.SettingsDialog dialog=super.createSettingsDialog();
        dialog.setTitle("Hierarchy layout settings");
        Container mainPanel=dialog.getMainPanel();
        JTabbedPane tabbedPane=new JTabbedPane();

        JComponent layoutPage=new JPanel();
        JPanel layoutPageLayout=new JPanel();
        JLabel jDirectionLabel=new JLabel();
        JLabel jNodePlacerLabel=new JLabel();
        JLabel jAllowedFailsLabel=new JLabel();
        JLabel jAllowedNodeShuffleCountLabel=new JLabel();
        JLabel jTraversalLabel=new JLabel();
        JLabel jFitToBoundsLabel=new JLabel();
        JLabel jComponentsSpacingLabel=new JLabel();
        JLabel jStraightenLabel=new JLabel();

        JComponent rankPage=new JPanel();
        JPanel rankPageLayout=new JPanel();
        JLabel jRankingPolicyLabel=new JLabel();

        JComponent weightPage=new JPanel();
        JPanel weightPageLayout=new JPanel();
        JLabel jWeightHeuristicLabel=new JLabel();

        // Each of these three holds at most one child: the SettingsPanel of the strategy currently
        // chosen in its combo box.
        final JPanel jRankingPolicyParametersPanel=new JPanel();
        final JPanel jCrossingReducerParametersPanel=new JPanel();
        final JPanel jNodePlacerParametersPanel=new JPanel();

        // layout page
        final JComboBox jDirectionComboBox=new JComboBox();
        final JComboBox jNodePlacerComboBox=new JComboBox();
        final JTextField jFailsTextField=new JTextField();
        final JTextField jRunsTextField=new JTextField();
        final JComboBox jTraversalMethodComboBox=new JComboBox();
        // Starts with the current spacing. Apply reads the value back through getValue.
        final LxLayoutManager.SettingsDialog.JDoubleField jConnectedComponentsSpacingTextField=new LxLayoutManager.SettingsDialog.JDoubleField(dialog,getConnectedComponentSpacing());
        final JComboBox jFitToBoundsComboBox=new JComboBox();
        final JCheckBox jKeepRatioCheckBox=new JCheckBox();
        final JCheckBox jResizeNodesCheckBox=new JCheckBox();
        final JComboBox jLinkStraighteningComboBox=new JComboBox();

        // rank page
        final JComboBox jRankingPolicyComboBox=new JComboBox();

        // weight page
        final JComboBox jWeightHeuristicComboBox=new JComboBox();

        // Starts from the current simplifyLinks value and is read back on Apply.
        final JCheckBox jSimplifyLinksCheckBox = new JCheckBox("Simplify Links", simplifyLinks);

        // The DESELECTED event that comes with every change is ignored, so one selection creates
        // only one placer. If creation fails the stack trace is printed and the parameter panel
        // stays empty.
        jNodePlacerComboBox.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent ie) {
                if(ie.getStateChange()==ItemEvent.DESELECTED) return;
                jNodePlacerParametersPanel.removeAll();
                try {
                    int i=jNodePlacerComboBox.getSelectedIndex();
                    // The selected index indexes nodePlacers directly, because the combo model
                    // below is built from that list in the same order.
                    LxNodePlacer placer=(LxNodePlacer)((Class)((Object[])nodePlacers.get(i))[0]).newInstance();
                    setNodePlacer(placer);
                    SettingsPanel settingsPanel=placer.getSettingsPanel();
                    if(settingsPanel!=null) {
                        jNodePlacerParametersPanel.add(settingsPanel,BorderLayout.CENTER);
                    }
                } catch(InstantiationException e) {
                    e.printStackTrace();
                } catch(IllegalAccessException e) {
                    e.printStackTrace();
                }
                dialog.pack();
            }
        });

        mainPanel.add(tabbedPane);
        tabbedPane.addTab("Layout",layoutPage);
        
        layoutPage.setLayout(new BorderLayout());
        layoutPageLayout.setLayout(new GridBagLayout());

        jDirectionLabel.setText("Direction: ");
        GridBagConstraints gridBagConstraints=new GridBagConstraints();
        gridBagConstraints.gridy=0;
        gridBagConstraints.anchor=GridBagConstraints.WEST;
        layoutPageLayout.add(jDirectionLabel,gridBagConstraints);

        // Names follow Direction's registration order. setSelectedIndex uses getIntValue as the
        // list position, which matches for the four constants registered as 0 to 3.
        String[] directionNames=new String[Direction.getDirections().size()];
        int z=0;
        for(Iterator it=Direction.getDirections().iterator();it.hasNext();z++) {
            directionNames[z]=((Direction)it.next()).getName();
        }
        jDirectionComboBox.setModel(new DefaultComboBoxModel(directionNames));
        jDirectionComboBox.setSelectedIndex(direction.getIntValue());

        gridBagConstraints=new GridBagConstraints();
        gridBagConstraints.gridy=0;
        gridBagConstraints.fill=GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor=GridBagConstraints.WEST;
        gridBagConstraints.weightx=1;
        layoutPageLayout.add(jDirectionComboBox,gridBagConstraints);
        // 1
        jFitToBoundsLabel.setText("Fit to Bounds: ");
        gridBagConstraints=new GridBagConstraints();
        gridBagConstraints.gridy=1;
        gridBagConstraints.gridx=0;
        gridBagConstraints.gridwidth=1;
        gridBagConstraints.anchor=GridBagConstraints.WEST;
        layoutPageLayout.add(jFitToBoundsLabel,gridBagConstraints);

        String[] fitPolicyNames=new String[LxLayoutManager.FitPolicy.getPolicies().size()];
        z=0;
        for(Iterator it=LxLayoutManager.FitPolicy.getPolicies().iterator();it.hasNext();z++) {
            fitPolicyNames[z]=((LxLayoutManager.FitPolicy)it.next()).getName();
        }
        jFitToBoundsComboBox.setModel(new DefaultComboBoxModel(fitPolicyNames));
        // Uses the current policy's int value as its position in FitPolicy.getPolicies().
        jFitToBoundsComboBox.setSelectedIndex(fitToBoundsPolicy.getIntValue());

        gridBagConstraints=new GridBagConstraints();
        gridBagConstraints.gridy=1;
        gridBagConstraints.gridx=1;
        gridBagConstraints.gridwidth=1;
        gridBagConstraints.anchor=GridBagConstraints.WEST;
        layoutPageLayout.add(jFitToBoundsComboBox,gridBagConstraints);
        // 2
        jKeepRatioCheckBox.setText("Keep ratio");
        jKeepRatioCheckBox.setSelected(keepRatio);
        gridBagConstraints=new GridBagConstraints();
        gridBagConstraints.gridy=2;
        gridBagConstraints.gridx=1;
        gridBagConstraints.gridwidth=1;
        gridBagConstraints.anchor=GridBagConstraints.WEST;
        layoutPageLayout.add(jKeepRatioCheckBox,gridBagConstraints);

        // 3
        jResizeNodesCheckBox.setText("Resize Nodes");
        jResizeNodesCheckBox.setSelected(resizeNodes);
        gridBagConstraints=new GridBagConstraints();
        gridBagConstraints.gridy=3;
        gridBagConstraints.gridx=1;
        gridBagConstraints.gridwidth=1;
        gridBagConstraints.anchor=GridBagConstraints.WEST;
        layoutPageLayout.add(jResizeNodesCheckBox,gridBagConstraints);

        // line straightening
        jStraightenLabel.setText("Straighten links when:  ");
        gridBagConstraints=new GridBagConstraints();
        gridBagConstraints.gridy=4;
        gridBagConstraints.gridx=0;
        gridBagConstraints.gridwidth=1;
        gridBagConstraints.anchor=GridBagConstraints.WEST;
        layoutPageLayout.add(jStraightenLabel,gridBagConstraints);

        String[] straighteningPolicyNames=new String[LinkStraighteningPolicy.getPolicies().size()];
        int l=0;
        for(Iterator i=LinkStraighteningPolicy.getPolicies().iterator();i.hasNext();l++) {
            straighteningPolicyNames[l]=((LinkStraighteningPolicy)i.next()).getName();
        }
        jLinkStraighteningComboBox.setModel(new DefaultComboBoxModel(straighteningPolicyNames));
        // The int values 0 to 4 of the registered straightening policies match their list
        // positions, so the value serves as the index.
        jLinkStraighteningComboBox.setSelectedIndex(linkStraighteningPolicy.getIntValue());

        gridBagConstraints=new GridBagConstraints();
        gridBagConstraints.gridy=4;
        gridBagConstraints.gridx=1;
        gridBagConstraints.gridwidth=1;
        gridBagConstraints.anchor=GridBagConstraints.WEST;
        layoutPageLayout.add(jLinkStraighteningComboBox,gridBagConstraints);

        // Added at NORTH, so the grid keeps its preferred height instead of stretching over the
        // whole tab.
        layoutPage.add(layoutPageLayout,BorderLayout.NORTH);
        // connected components spacing
        jComponentsSpacingLabel.setText("Components Spacing: ");
        gridBagConstraints=new GridBagConstraints();
        gridBagConstraints.gridy=5;
        gridBagConstraints.anchor=GridBagConstraints.WEST;
        layoutPageLayout.add(jComponentsSpacingLabel,gridBagConstraints);

        jConnectedComponentsSpacingTextField.setHorizontalAlignment(SwingConstants.TRAILING);

        gridBagConstraints=new GridBagConstraints();
        gridBagConstraints.gridy=5;
        gridBagConstraints.anchor=GridBagConstraints.WEST;
        layoutPageLayout.add(jConnectedComponentsSpacingTextField,gridBagConstraints);

        // node placers
        jNodePlacerLabel.setText("Node Placement: ");
        gridBagConstraints=new GridBagConstraints();
        gridBagConstraints.gridy=6;
        gridBagConstraints.anchor=GridBagConstraints.WEST;
        layoutPageLayout.add(jNodePlacerLabel,gridBagConstraints);

        // Column 1 of each registry pair is the display string shown in the combo box.
        Object[] displayNames=new Object[nodePlacers.size()];
        int i=0;
        for(Iterator it=nodePlacers.iterator();it.hasNext();i++) {
            displayNames[i]=((Object[])it.next())[1];
        }
        jNodePlacerComboBox.setModel(new DefaultComboBoxModel(displayNames));
        gridBagConstraints=new GridBagConstraints();
        gridBagConstraints.gridy=6;
        gridBagConstraints.fill=GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor=GridBagConstraints.WEST;
        gridBagConstraints.weightx=1;
        layoutPageLayout.add(jNodePlacerComboBox,gridBagConstraints);

        // The simplify-links checkbox spans both columns of row 7 and sits at its east end.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 7;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        layoutPageLayout.add(jSimplifyLinksCheckBox, gridBagConstraints);

        // panel for node placer parameters panel
        gridBagConstraints=new GridBagConstraints();
        gridBagConstraints.fill=GridBagConstraints.HORIZONTAL;
        gridBagConstraints.gridy=8;
        gridBagConstraints.gridwidth=2;
        gridBagConstraints.weightx=1;
        gridBagConstraints.weighty=1;
        jNodePlacerParametersPanel.setLayout(new BorderLayout());
        layoutPageLayout.add(jNodePlacerParametersPanel,gridBagConstraints);

        // RANKING POLICY PAGE

        tabbedPane.add("Node Rank",rankPage);
        // Same pattern as the node placer listener: skip DESELECTED, create the chosen assigner
        // class, install it and show its settings panel.
        jRankingPolicyComboBox.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent ie) {
                if(ie.getStateChange()==ItemEvent.DESELECTED) return;
                jRankingPolicyParametersPanel.removeAll();
                try {
                    int i=jRankingPolicyComboBox.getSelectedIndex();
                    LxRankAssigner assigner=(LxRankAssigner)((Class)((Object[])rankAssigners.get(i))[0]).newInstance();
                    setRankAssigner(assigner);
                    SettingsPanel settingsPanel=assigner.getSettingsPanel();
                    if(settingsPanel!=null) {
                        jRankingPolicyParametersPanel.add(settingsPanel,BorderLayout.CENTER);
                    }
                } catch(InstantiationException e) {
                    e.printStackTrace();
                } catch(IllegalAccessException e) {
                    e.printStackTrace();
                }
                dialog.pack();
            }
        });

        rankPage.setLayout(new BorderLayout());
        rankPageLayout.setLayout(new GridBagLayout());

        jRankingPolicyLabel.setText("Ranking Policy: ");
        GridBagConstraints rankingPolicyLabelConstraints=new GridBagConstraints();
        rankPageLayout.add(jRankingPolicyLabel,rankingPolicyLabelConstraints);

        displayNames=new Object[rankAssigners.size()];
        i=0;
        for(Iterator it=rankAssigners.iterator();it.hasNext();i++) {
            displayNames[i]=((Object[])it.next())[1];
        }
        jRankingPolicyComboBox.setModel(new DefaultComboBoxModel(displayNames));
        GridBagConstraints rankingPolicyComboConstraints=new GridBagConstraints();
        rankingPolicyComboConstraints.fill=GridBagConstraints.HORIZONTAL;
        rankingPolicyComboConstraints.weightx=1;
        rankPageLayout.add(jRankingPolicyComboBox,rankingPolicyComboConstraints);

        // panel for rank assigner parameters panel
        GridBagConstraints rankingParametersConstraints=new GridBagConstraints();
        rankingParametersConstraints.fill=GridBagConstraints.BOTH;
        rankingParametersConstraints.gridy=1;
        rankingParametersConstraints.gridwidth=2;
        rankingParametersConstraints.weightx=1;
        rankingParametersConstraints.weighty=1;
        jRankingPolicyParametersPanel.setLayout(new BorderLayout());
        rankPageLayout.add(jRankingPolicyParametersPanel,rankingParametersConstraints);
        rankPage.add(rankPageLayout,BorderLayout.NORTH);

        // WEIGHT HEURISTIC PANEL
        jWeightHeuristicComboBox.addItemListener(new ItemListener() {

            // Same pattern as above for crossing reducers, which the "Node Order" tab calls
            // "Weight Heuristic".
            public void itemStateChanged(ItemEvent ie) {
                if(ie.getStateChange()==ItemEvent.DESELECTED) return;
                jCrossingReducerParametersPanel.removeAll();
                try {
                    int i=jWeightHeuristicComboBox.getSelectedIndex();
                    LxCrossingReducer reducer=(LxCrossingReducer)((Class)((Object[])crossingReducers.get(i))[0]).newInstance();
                    setCrossingReducer(reducer);
                    SettingsPanel settingsPanel=reducer.getSettingsPanel();
                    if(settingsPanel!=null) {
                        jCrossingReducerParametersPanel.add(settingsPanel,BorderLayout.CENTER);
                    }
                } catch(InstantiationException e) {
                    e.printStackTrace();
                } catch(IllegalAccessException e) {
                    e.printStackTrace();
                }
                dialog.pack();
            }
        });

        tabbedPane.add("Node Order",weightPage);
        weightPage.setLayout(new BorderLayout());
        weightPageLayout.setLayout(new GridBagLayout());

        jWeightHeuristicLabel.setText("Weight Heuristic: ");
        GridBagConstraints weightHeuristicLabelConstraints=new GridBagConstraints();
        weightHeuristicLabelConstraints.anchor=GridBagConstraints.WEST;
        // The grid rows come from gridy, not from add order, so this label ends up below the
        // fails, shuffle and traversal rows added afterwards.
        weightHeuristicLabelConstraints.gridy=3;
        weightPageLayout.add(jWeightHeuristicLabel,weightHeuristicLabelConstraints);

        weightPage.add(weightPageLayout,BorderLayout.NORTH);
        displayNames=new Object[crossingReducers.size()];
        i=0;
        for(Iterator it=crossingReducers.iterator();it.hasNext();i++) {
            displayNames[i]=((Object[])it.next())[1];
        }
        jWeightHeuristicComboBox.setModel(new DefaultComboBoxModel(displayNames));
        GridBagConstraints weightHeuristicComboConstraints=new GridBagConstraints();
        weightHeuristicComboConstraints.fill=GridBagConstraints.HORIZONTAL;
        weightHeuristicComboConstraints.anchor=GridBagConstraints.WEST;
        weightHeuristicComboConstraints.gridy=3;
        weightHeuristicComboConstraints.weightx=1;
        weightPageLayout.add(jWeightHeuristicComboBox,weightHeuristicComboConstraints);
        jAllowedFailsLabel.setText("Allowed Reducing Fails: ");
        GridBagConstraints allowedFailsConstraints=new GridBagConstraints();
        allowedFailsConstraints.gridy=0;
        allowedFailsConstraints.anchor=GridBagConstraints.WEST;
        weightPageLayout.add(jAllowedFailsLabel,allowedFailsConstraints);
        jFailsTextField.setHorizontalAlignment(SwingConstants.TRAILING);
        jFailsTextField.setText(Integer.toString(getAllowedReducingFails()));
        allowedFailsConstraints=new GridBagConstraints();
        allowedFailsConstraints.gridy=0;
        allowedFailsConstraints.ipadx=30;
        allowedFailsConstraints.anchor=GridBagConstraints.WEST;
        weightPageLayout.add(jFailsTextField,allowedFailsConstraints);
        jAllowedNodeShuffleCountLabel.setText("Allowed Node Shuffle Count: ");
        GridBagConstraints nodeShuffleCountConstraints=new GridBagConstraints();
        nodeShuffleCountConstraints.gridy=1;
        nodeShuffleCountConstraints.anchor=GridBagConstraints.WEST;
        weightPageLayout.add(jAllowedNodeShuffleCountLabel,nodeShuffleCountConstraints);
        jRunsTextField.setHorizontalAlignment(SwingConstants.TRAILING);
        jRunsTextField.setText(Integer.toString(getNodeShuffleCount()));
        nodeShuffleCountConstraints=new GridBagConstraints();
        nodeShuffleCountConstraints.gridy=1;
        nodeShuffleCountConstraints.ipadx=30;
        nodeShuffleCountConstraints.anchor=GridBagConstraints.WEST;
        weightPageLayout.add(jRunsTextField,nodeShuffleCountConstraints);
        jTraversalLabel.setText("Traversal Method: ");
        gridBagConstraints=new GridBagConstraints();
        gridBagConstraints.gridy=2;
        gridBagConstraints.anchor=GridBagConstraints.WEST;
        weightPageLayout.add(jTraversalLabel,gridBagConstraints);

        String[] traversalMethodNames=new String[TraversalMethod.getMethods().size()];
        z=0;
        for(Iterator it=TraversalMethod.getMethods().iterator();it.hasNext();z++) {
            traversalMethodNames[z]=((TraversalMethod)it.next()).getName();
        }
        jTraversalMethodComboBox.setModel(new DefaultComboBoxModel(traversalMethodNames));
        jTraversalMethodComboBox.setSelectedIndex(traversalMethod.getIntValue());

        gridBagConstraints=new GridBagConstraints();
        gridBagConstraints.gridy=2;
        gridBagConstraints.fill=GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor=GridBagConstraints.WEST;
        gridBagConstraints.weightx=1;
        weightPageLayout.add(jTraversalMethodComboBox,gridBagConstraints);





        // Each strategy's getName() is matched against the registry display strings. Choosing a
        // different entry fires the listener above, which replaces the strategy with a new
        // instance of the listed class and shows its settings panel.
        jNodePlacerComboBox.setSelectedItem(nodePlacer.getName());
        jRankingPolicyComboBox.setSelectedItem(rankAssigner.getName());
        jWeightHeuristicComboBox.setSelectedItem(crossingReducer.getName());



        // Copies each control into the layout through the setters so their checks apply, then
        // writes the resulting value back into the text fields. Example: typing 0 or "abc" for
        // allowed fails leaves the old value, say 3, and the field shows 3 again. Last, the
        // applyChanges of each visible strategy settings panel runs.
        dialog.addApplyListener(new ActionListener() {

            public void actionPerformed(ActionEvent ev) {
                setDirection((Direction)Direction.getDirections().get(jDirectionComboBox.getSelectedIndex()));
                try {
                    setAllowedReducingFails(Integer.parseInt(jFailsTextField.getText()));
                } catch(NumberFormatException e) {
                }
                jFailsTextField.setText(Integer.toString(getAllowedReducingFails()));
                setFitToBoundsPolicy((FitPolicy)FitPolicy.getPolicies().get(jFitToBoundsComboBox.getSelectedIndex()));
                setKeepRatio(jKeepRatioCheckBox.isSelected());
                setResizeNodes(jResizeNodesCheckBox.isSelected());
                setLinkStraighteningPolicy((LinkStraighteningPolicy)LinkStraighteningPolicy.getPolicies().get(jLinkStraighteningComboBox.getSelectedIndex()));
                // Passes the current sizer back through setNodeSizer, which would swap a null
                // sizer for a DefaultNodeSizer.
                setNodeSizer(nodeSizer);
                try {
                    double d=jConnectedComponentsSpacingTextField.getValue();
                    // A NaN result leaves the spacing unchanged, and the field is then reset to
                    // the stored value.
                    if(!Double.isNaN(d)) setConnectedComponentSpacing(d);
                } catch(NumberFormatException e) {
                }
                jConnectedComponentsSpacingTextField.setText(Double.toString(getConnectedComponentSpacing()));
            
                setSimplifyLinks(jSimplifyLinksCheckBox.isSelected());

                try {
                    setNodeShuffleCount(Integer.parseInt(jRunsTextField.getText()));
                } catch(NumberFormatException e) {
                }
                jRunsTextField.setText(Integer.toString(getNodeShuffleCount()));
                setTraversalMethod((TraversalMethod)TraversalMethod.getMethods().get(
                        jTraversalMethodComboBox.getSelectedIndex()));
                // The listeners add at most one SettingsPanel to each parameter panel, so a count
                // of 1 means index 0 is that panel.
                if(jNodePlacerParametersPanel.getComponentCount()==1) {
                    ((SettingsPanel)jNodePlacerParametersPanel.getComponent(0)).applyChanges();
                }
                if(jRankingPolicyParametersPanel.getComponentCount()==1) {
                    ((SettingsPanel)jRankingPolicyParametersPanel.getComponent(0)).applyChanges();
                }
                if(jCrossingReducerParametersPanel.getComponentCount()==1) {
                    ((SettingsPanel)jCrossingReducerParametersPanel.getComponent(0)).applyChanges();
                }
            }
        });
        dialog.pack();
        return dialog;
    }

    /**
     * Returns 0 and changes nothing when any of the three strategies is null, and returns 1 after
     * a full layout. For each connected part it assigns ranks, calls properize, keeps the ranking
     * with the fewest crossings, places nodes and can simplify link segments. It then sorts the
     * parts, stacks and transforms them, can straighten links over the whole container, and fits
     * the result to the bounds.
     */
    protected int performLayout() {
        if(rankAssigner==null || crossingReducer==null || nodePlacer==null) return 0;
        Network wholeNetwork = new Network(getComponents(), this);
        List connexComponents=computeConnexComponents(wholeNetwork);
        List ranks=new LinkedList();
        // The same strategy instances serve every part. Each gets the back-reference once here,
        // and its network and ranking are replaced on every loop pass.
        rankAssigner.setLayout(this);
        nodePlacer.setLayout(this);
        crossingReducer.setLayout(this);

        // first, rank assignment, and crossing reduction for each component
        for(Iterator j=connexComponents.iterator();j.hasNext();) {
            Network sg=(Network)j.next();
            rankAssigner.setNetwork(sg);
            Ranking r=rankAssigner.assign();
            // properize runs before reduceCrossing, which counts crossings only between adjacent
            // ranks.
            r.properize();
            // reduceCrossing reorders r in place and returns a clone of the best order seen. That
            // clone is given to the placer and kept for ApplyingTask.
            Ranking bestRanking = reduceCrossing(r);
            nodePlacer.setNetwork(sg);
            nodePlacer.setRanking(bestRanking);
            // The simplification below and the Transformer later read the node bounds the placer
            // leaves on sg.
            nodePlacer.placeNodes();
        
            // remove colinear links
            if(simplifyLinks) {
                // For each link the edge chain is walked in order. A segment whose end centers are
                // within 0.1 of each other on both axes is merged into the next edge. A segment
                // whose angle is within 0.05 radians of the previous segment's angle is merged
                // into that previous edge. Example: centers (0,0), (10,10), (20,20) both give
                // atan2(10,10), so the first edge's destination becomes the third node and the
                // second edge is removed.
                LxComponent[] components = sg.getComponents();
                for(int i = 0; i < components.length; i++) {
                    LxComponent component = components[i];
                    if(component instanceof LxAbstractLink) {
                        LxAbstractLink link = (LxAbstractLink)component;
                        
                        boolean repeat = true;
                        // Each merge changes the edge list under the iterator, so the walk breaks
                        // out and restarts until a full pass makes no merge.
                        while(repeat) {
                            repeat = false;
                            
                            Network.Edge prevEdge = null;

                            // NaN makes the first angle comparison false, since any comparison
                            // with NaN is false, so no merge can happen before a previous angle
                            // exists.
                            double prevAngle = Double.NaN;
                            
                            // The list is fetched again on every pass so it reflects edges removed
                            // by earlier merges.
                            List edges = sg.getEdges(link);
                            for(Iterator iterator = edges.iterator(); iterator.hasNext(); ) {
                                Network.Edge edge = (Network.Edge)iterator.next();
                                
                                // a zero-length edge is merged with the following one
                                double dx = edge.getDestination().getBounds().getCenterX() - edge.getSource().getBounds().getCenterX();
                                double dy = edge.getDestination().getBounds().getCenterY() - edge.getSource().getBounds().getCenterY();
                                if (Math.abs(dx) < .1 && Math.abs(dy) < .1) {
                                    
                                    // A zero-length last edge has nothing after it to absorb, so
                                    // it stays.
                                    if (iterator.hasNext()) {
        
                                        Network.Edge edge2 = (Network.Edge)iterator.next();
                                        edge.setDestination(edge2.getDestination());
                                        sg.removeEdge(edge2);
                                        
                                        repeat = true;
        
                                        break;
                                    }
                                } else {
                                    double angle = Math.atan2(dy, dx);
                                
                                    // Only a non-degenerate edge sets prevAngle, and a degenerate
                                    // edge either merges and restarts or is the last one. So
                                    // whenever this test passes, prevEdge is the edge that set
                                    // prevAngle.
                                    if (Math.abs(prevAngle - angle) < .05) {
                                    
                                        // if the current items is colinear with previous,
                                        // merge the two edges
                                        prevEdge.setDestination(edge.getDestination());
                                        sg.removeEdge(edge);
                                
                                        // and repeat it all
                                        repeat = true;
                                
                                        break;
                                    }
                                    
                                    prevAngle = angle;
                                }
                                
                                prevEdge = edge;
                            }
                        }
                    }
                }
            }


            // Pairs the part with its best ranking for the sort and for ApplyingTask.
            ranks.add(new Object[]{sg,bestRanking});


        }
        // place connected components
        Collections.sort(ranks,connexComponentComparator);
        double highest=0;
        for(Iterator j=ranks.iterator();j.hasNext();) {
            Object[] os=(Object[])j.next();
            Network sg=(Network)os[0];
            RectangularShape shape=sg.getBounds();
            highest=Math.max(highest,shape.getHeight());
        }
        // Running offsets: each part is moved past the previous ones by its width plus the
        // spacing, along x or y depending on direction.
        double offsetX=0;
        double offsetY=0;
        for(Iterator j=ranks.iterator();j.hasNext();) {
            Object[] os=(Object[])j.next();
            Network sg=(Network)os[0];
            Ranking fr=(Ranking)os[1];
            RectangularShape shape=sg.getBounds();
            Transformer c=null;
            // Translation only: the top-left of the part's bounds lands at the top-left of the
            // manager bounds plus the offset. Example: part at x=40 with width 100, bounds at x=0
            // and spacing 20 gives a shift of -40, and the next part starts at offsetX=120.
            if(direction==Direction.TOP_TO_BOTTOM) {
                c=new Transformer(1,0,-shape.getX()+getBounds2D().getX()+offsetX,0,1,-shape.getY()+getBounds2D().getY()+offsetY);
                offsetX+=shape.getWidth()+getConnectedComponentSpacing();
                offsetY+=0;
            } else if(direction==Direction.LEFT_TO_RIGHT) {
                c=new Transformer(0,1,-shape.getY()+getBounds2D().getX()+offsetX,1,0,-shape.getX()+getBounds2D().getY()+offsetY);
                offsetX+=0;
                offsetY+=shape.getWidth()+getConnectedComponentSpacing();
            } else if(direction==Direction.BOTTOM_TO_TOP) {
                c=new Transformer(1,0,-shape.getX()+getBounds2D().getX()+offsetX,0,-1,shape.getY()+getBounds2D().getY()+getBounds2D().getHeight()+offsetY);
                offsetX+=shape.getWidth()+getConnectedComponentSpacing();
                offsetY+=0;
            } else if(direction==Direction.RIGHT_TO_LEFT) {
                c=new Transformer(0,-1,shape.getY()+getBounds2D().getX()+getBounds2D().getWidth()+offsetX,1,0,-shape.getX()+getBounds2D().getY()+offsetY);
                offsetX+=0;
                offsetY+=shape.getWidth()+getConnectedComponentSpacing();
            }
            // Runs on the calling thread. Each part is applied before the next one's transform is
            // built.
            new ApplyingTask(sg,fr,c).run();
        }
        // Runs after every part has been placed, because obstacles are gathered from the whole
        // container and not per part.
        if(linkStraighteningPolicy!=LinkStraighteningPolicy.NEVER) straightenLinks();

        fitComponentsToManagerBounds(fitToBoundsPolicy,keepRatio,resizeNodes,false);
        return 1;
    }

    /**
     * Reorders baseRanking in place and returns a clone of the order that had the fewest total
     * crossings. The seeded Random makes the shuffles the same on every run for the same graph.
     * Each round sweeps until allowedReducingFails sweeps in a row fail to beat the round's best
     * count. Example with 3 allowed fails: counts 10, 8, 8, 9, 9 reset the counter on 10 and 8,
     * then fail three times and end the round. Zero crossings stops everything.
     */
    protected Ranking reduceCrossing(final Ranking baseRanking) {
        Ranking workingRanking=baseRanking;
        Ranking bestRanking=null;
        Random rand = new Random(12345678);
        int nodeShuffles=nodeShuffleCount;
        int currentCrossings;
        int minCrossings=Integer.MAX_VALUE;
        int previousCrossings;
        // PENDULUM starts downward. The flag is not reset between rounds, so a new round continues
        // the alternation.
        boolean down=(traversalMethod==TraversalMethod.TOP_TO_BOTTOM) || (traversalMethod==TraversalMethod.PENDULUM);
	while(nodeShuffles>0) {
	    previousCrossings=Integer.MAX_VALUE;        
	    int allowedFails=allowedReducingFails;
	    while(allowedFails>0) {
		// one sweep over the ranks in the current direction
		if(down) {
		    // Downward sweep: rank ri stays fixed while rank ri+1 is reordered against it, from
		    // the top rank to the bottom one.
		    for(int ri=0;ri<workingRanking.getRankCount()-1;++ri) {
			// vers le bas
			Rank prevRank=workingRanking.getRank(ri);
			Rank rank=workingRanking.getRank(ri+1);
			crossingReducer.setFixedRank(prevRank);
			crossingReducer.setChangeableRank(rank);
			crossingReducer.reduce();
		    }
		} else {
		    // Upward sweep: rank ri stays fixed while rank ri-1 is reordered, from the bottom rank
		    // to the top one.
		    for(int ri=workingRanking.getRankCount()-1;ri>0;--ri) {
			// vers le haut
			Rank nextRank=workingRanking.getRank(ri);
			Rank rank=workingRanking.getRank(ri-1);
			crossingReducer.setFixedRank(nextRank);
			crossingReducer.setChangeableRank(rank);
			crossingReducer.reduce();
		    }
		}
		if(traversalMethod==TraversalMethod.PENDULUM) down=!down;
		// Counts every node, intra-rank layout nodes included, when judging a sweep.
		currentCrossings=countHierarchyCrossings(workingRanking,true);
		if(currentCrossings<minCrossings) {
		    minCrossings=currentCrossings;
		    // A snapshot is needed because later sweeps and shuffles keep changing workingRanking.
		    // The first sweep whose count is below the initial Integer.MAX_VALUE sets bestRanking.
		    bestRanking=(Ranking)workingRanking.clone();
		}
		// fails
		if(currentCrossings>=previousCrossings) {
		    --allowedFails;
		} else {
		    allowedFails=allowedReducingFails;
		    previousCrossings=currentCrossings;
		}
		// absence de croisements: superflu de continuer
		if(currentCrossings==0){
		    break;
		}
	    }
	    if(minCrossings==0) {
		break;
	    }
	    --nodeShuffles;
	    // No shuffle follows the last round, so the caller's ranking is left in the order of the
	    // last sweep.
	    if(nodeShuffles>0) {
		workingRanking.randomizeRanksNodes(rand);
	    }
        }
        return bestRanking;
    }

    /**
     * Sums countCrossings over each pair of consecutive ranks. A ranking with fewer than two ranks
     * gives 0.
     */
    int countHierarchyCrossings(Ranking r,boolean withIntraRankNodes) {
        int w=0;
        int len=r.getRankCount();
        for(int i=0;i<len-1;++i) {
            w+=countCrossings(r.getRank(i),r.getRank(i+1),withIntraRankNodes);
        }
        return w;
    }

    /**
     * True when every node at positions beginI to endI, inclusive, is a non-real node. An empty
     * range (beginI>endI) gives true. ApplyingTask uses this to draw a same-rank link straight.
     * Example: indices 2 and 5 check positions 3 and 4.
     */
    boolean interNodesAreLayoutNodes(Rank rank, int beginI, int endI) {
        boolean allLayoutNodes=true;
        for(int i=beginI;i<=endI && allLayoutNodes;++i) {
            allLayoutNodes&=!rank.getNode(i).isReal();
        }
        return allLayoutNodes;
    }

    // CLASSES
    public static class LinkStraighteningPolicy {

        /**
         * Must be declared before the constants: static fields initialize in source order, and
         * each constructor adds itself to this list. The int values 0 to 4 equal the list
         * positions, which the dialog relies on.
         */
        private static List policies=new ArrayList();

        public static final LinkStraighteningPolicy NEVER=new LinkStraighteningPolicy(0,"Never");

        public static final LinkStraighteningPolicy WHEN_NO_NODES=new LinkStraighteningPolicy(1,"No nodes");

        public static final LinkStraighteningPolicy WHEN_NO_LINKS=new LinkStraighteningPolicy(2,"No links");

        public static final LinkStraighteningPolicy WHEN_NO_NODES_NOR_LINKS=new LinkStraighteningPolicy(3,"No nodes nor links");

        public static final LinkStraighteningPolicy ALWAYS=new LinkStraighteningPolicy(4,"Always");

        private String name;

        private int value;

        private LinkStraighteningPolicy(int _value,String _name) {
            value=_value;
            name=_name;
            policies.add(this);
        }

        public static List getPolicies() {
            return Collections.unmodifiableList(policies);
        }

        public String getName() {
            return name;
        }

        /**
         * Returns the registered policy with the stored code, or null when no policy has that
         * code.
         */
        public static LinkStraighteningPolicy readFromJLX(InputStream in) throws IOException {
            int i=LxSaveUtils.readInt(in);
            for(Iterator j=policies.iterator();j.hasNext();) {
                LinkStraighteningPolicy d=(LinkStraighteningPolicy)j.next();
                if(d.getIntValue()==i) return d;
            }
            return null;
        }

        public int getIntValue() {
            return value;
        }

        public void saveAsJLX(OutputStream out) throws IOException {
            LxSaveUtils.writeInt(out,getIntValue());
        }
    }

    /**
     * Runs passes until one straightens nothing. WHEN_NO_NODES is limited to a single pass. Each
     * pass gathers the obstacles the policy names, buckets them into a grid over their union, and
     * tests each link with more than two path points. The link is straightened if the segment from
     * its first to its last point meets no node bounds and no segment of another link. Its own end
     * components and itself are excluded. Under ALWAYS no obstacles are gathered, so every bent
     * link is straightened in the first pass and the second pass finds none.
     */
    void straightenLinks() {
        Rectangle2D.Double bounds=null;
        Rectangle2D r=new Rectangle2D.Double();
        Rectangle2D.Double linkBounds=new Rectangle2D.Double();
        int found=Integer.MAX_VALUE;
        int len=getComponentCount();
        // Straightened links keep two points and are skipped from then on, so the number of
        // candidate links only shrinks and the loop ends.
        while (found != 0) {
            found = 0;
            bounds = null;

            double obstacleCount = 0;
            if(linkStraighteningPolicy==LinkStraighteningPolicy.WHEN_NO_NODES || linkStraighteningPolicy==LinkStraighteningPolicy.WHEN_NO_NODES_NOR_LINKS) {
                for(int i=0;i<len;++i) {
                    LxComponent c=getComponent(i);
                    if(!(c instanceof LxAbstractLink)) {
                        obstacleCount++;
                        c.getStrokedBounds2D(r);
                        // Clones r because r is scratch space overwritten for each component. r is
                        // a Rectangle2D.Double, so the cast holds.
                        if (bounds==null) bounds=(Rectangle2D.Double)r.clone();
                        else bounds.add(r);
                    }
                }
            }
            if(linkStraighteningPolicy==LinkStraighteningPolicy.WHEN_NO_LINKS || linkStraighteningPolicy==LinkStraighteningPolicy.WHEN_NO_NODES_NOR_LINKS) {
                for(int i=0;i<len;++i) {
                    LxComponent c=getComponent(i);
                    if(c instanceof LxAbstractLink) {
                        obstacleCount++;
                        c.getStrokedBounds2D(r);
                    
                        if (bounds==null) bounds=(Rectangle2D.Double)r.clone();
                        else bounds.add(r);
                    }
                }
            }
    
            int gridRowCount;
            int gridColumnCount;
            double cellWidth;
            double cellHeight;
            // With no obstacles the table has zero cells, so every cell loop below runs zero
            // times.
            if (bounds == null) {
                bounds=new Rectangle2D.Double(0,0,0,0);
                gridRowCount=0;
                gridColumnCount=0;
                cellWidth=Double.POSITIVE_INFINITY;
                cellHeight=Double.POSITIVE_INFINITY;
            } else {
                // Aims at about 8 obstacles per cell with a grid shaped like the bounds. Example:
                // 20 obstacles in 400 by 200 gives cellCount=3 and factor 2, so
                // rows=ceil(sqrt(1.5))=2 and columns=ceil(sqrt(6))=3, with cells about 133.3 wide
                // and 100 high.
                int cellCount = (int)Math.ceil(obstacleCount/8d);
           
                double factor=bounds.getWidth()/bounds.getHeight();
                gridRowCount=(int)Math.ceil(Math.sqrt(cellCount/factor));
                gridColumnCount=(int)Math.ceil(Math.sqrt(cellCount*(factor)));
                cellHeight=bounds.getHeight()/gridRowCount;
                cellWidth=bounds.getWidth()/gridColumnCount;
            }

            List[][] cellTab=new LinkedList[gridRowCount][gridColumnCount];


    
            if(linkStraighteningPolicy==LinkStraighteningPolicy.WHEN_NO_NODES || linkStraighteningPolicy==LinkStraighteningPolicy.WHEN_NO_NODES_NOR_LINKS) {
                for(int i=0;i<len;++i) {
                    LxComponent c=getComponent(i);
                    if(!(c instanceof LxAbstractLink)) {
                        addInTab(c,r,bounds,cellWidth,cellHeight,cellTab);
                    }
                }
            }
            if(linkStraighteningPolicy==LinkStraighteningPolicy.WHEN_NO_LINKS || linkStraighteningPolicy==LinkStraighteningPolicy.WHEN_NO_NODES_NOR_LINKS) {
                for(int i=0;i<len;++i) {
                    LxComponent c=getComponent(i);
                    if(c instanceof LxAbstractLink) {
                        addInTab(c,r,bounds,cellWidth,cellHeight,cellTab);
                    }
                }
            }

            LinkedList l = new LinkedList();
            for(int i=0;i<len;++i) {
                LxComponent c=getComponent(i);
                if(c instanceof LxAbstractLink) {
                    LxAbstractLink link=(LxAbstractLink)c;
                    int ptCount=((LxPathElement)link).getPathPointCount();
                    if(ptCount>2) {
                        l.clear();
                        link.getStrokedBounds2D(linkBounds);
                        LxComponent begin=link.getHandle1().getComponent();
                        LxComponent end=link.getHandle2().getComponent();
                        // find the concerned tab cases
                        int gridColumn1=(int)Math.floor((linkBounds.getX()-bounds.getX())/cellWidth);
                        int gridColumn2=(int)Math.floor((linkBounds.getX()+linkBounds.getWidth()-1-bounds.getX())/cellWidth);
                        int gridLine1=(int)Math.floor((linkBounds.getY()-bounds.getY())/cellHeight);
                        int gridLine2=(int)Math.floor((linkBounds.getY()+linkBounds.getHeight()-1-bounds.getY())/cellHeight);
                        int gridLine1Effective=Math.max(0,gridLine1);
                        int gridColumn1Effective=Math.max(0,gridColumn1);
                        for(int gridLine=gridLine1Effective;gridLine<=gridLine2 && gridLine<cellTab.length;++gridLine) {
                            for(int gridColumn=gridColumn1Effective;gridColumn<=gridColumn2 && gridColumn<cellTab[gridLine].length;++gridColumn) {
                                List lineCaseList=cellTab[gridLine][gridColumn];
                                if(lineCaseList!=null) {
                                    Iterator k=lineCaseList.iterator();
                                    while(k.hasNext()) {
                                        LxComponent c2=(LxComponent)k.next();
                                        // A link always touches its own end components, so they
                                        // and the link itself never block it.
                                        if(c2==begin || c2==end || c2==link) continue;
                                        c2.getStrokedBounds2D(r);
                                        if(linkBounds.intersects(r)) {
                                            l.add(c2);
                                            // l holds alternating component and rectangle pairs.
                                            // The clone is needed because r is reused. An obstacle
                                            // spanning several cells may be added more than once,
                                            // which only repeats the same test.
                                            l.add(r.clone());
                                        }
                                    }
                                }
                            }
                        }
                        boolean mayStraighten=true;
                        // The chord that would replace the bent path, from the first path point to
                        // the last.
                        java.awt.geom.Line2D.Double line=new java.awt.geom.Line2D.Double(((LxPathElement)link).getPathPoint(0),((LxPathElement)link).getPathPoint(ptCount-1));
                        Iterator j=l.iterator();
                        while(j.hasNext() && mayStraighten) {
                            c=(LxComponent)j.next();
                            r=(Rectangle2D)j.next();
                
                            // For another link, its bounds are tested first and then each of its
                            // segments. A node blocks as soon as its bounds meet the chord.
                            if(c instanceof LxAbstractLink) {
                                if(r.intersectsLine(line)) {
                                    LxAbstractLink intersectedLink=(LxAbstractLink)c;
                                    // test intersection avec le lien
                                    Point2D[] points=intersectedLink.getPathPoints();
                                    int len1=points.length;
                                    Point2D p=points[0];
                                    for(int k=1;k<len1 && mayStraighten;++k) {
                                        Point2D p2=points[k];
                                        java.awt.geom.Line2D.Double line2=new java.awt.geom.Line2D.Double(p,p2);
                                        if(line2.intersectsLine(line)) mayStraighten=false;
                                        p=p2;
                                    }
                                }
                            } else {
                                if(r.intersectsLine(line)) mayStraighten=false;
                            }
                        }
                        if(mayStraighten) {
                            ++found;
                            // Removes the interior points one at a time at index 1, keeping the
                            // first and last points.
                            while(ptCount>2) {
                                ((LxPathElement)link).removePath(1);
                                --ptCount;
                            }
                        }
                    }
                }
            }
            // only once
            if(linkStraighteningPolicy==LinkStraighteningPolicy.WHEN_NO_NODES) {
                found=0;
            }
        }
    }

    /**
     * Fills r with c's stroked bounds, which overwrites the caller's scratch rectangle, and adds c
     * to every grid cell those bounds cover. The index math is the same as in straightenLinks, and
     * cell lists are created on first use.
     */
    private final static void addInTab(LxComponent c,Rectangle2D r,Rectangle2D bounds,double cellWidth,double cellHeight,List[][] cellTab) {
        c.getStrokedBounds2D(r);
        // find the concerned tab cases
        int gridColumn1=(int)Math.floor((r.getX()-bounds.getX())/cellWidth);
        int gridColumn2=(int)Math.floor((r.getX()+r.getWidth()-1-bounds.getX())/cellWidth);
        int gridLine1=(int)Math.floor((r.getY()-bounds.getY())/cellHeight);
        int gridLine2=(int)Math.floor((r.getY()+r.getHeight()-1-bounds.getY())/cellHeight);
        int gridLine1Effective=Math.max(0,gridLine1);
        int gridColumn1Effective=Math.max(0,gridColumn1);
        for(int gridLine=gridLine1Effective;gridLine<=gridLine2 && gridLine<cellTab.length;++gridLine) {
            for(int gridColumn=gridColumn1Effective;gridColumn<=gridColumn2 && gridColumn<cellTab[gridLine].length;++gridColumn) {
                List lineCaseList=cellTab[gridLine][gridColumn];
                if(lineCaseList==null) {
                    lineCaseList=new LinkedList();
                    cellTab[gridLine][gridColumn]=lineCaseList;
                }
                lineCaseList.add(c);
            }
        }
    }

    public static class Direction {

        /**
         * Declared before the constants because each constructor adds itself here during static
         * initialization. The values 0 to 3 equal the list positions, which the dialog and the
         * Apply handler use as combo indices.
         */
        private static List directions=new ArrayList();

        public static final Direction TOP_TO_BOTTOM=new Direction(0,"Top to Bottom");

        public static final Direction LEFT_TO_RIGHT=new Direction(1,"Left to Right");

        public static final Direction BOTTOM_TO_TOP=new Direction(2,"Bottom to Top");

        public static final Direction RIGHT_TO_LEFT=new Direction(3,"Right to Left");

        private String name;

        private int value;

        private Direction(int _value,String _name) {
            value=_value;
            name=_name;
            directions.add(this);
        }

        public static List getDirections() {
            return Collections.unmodifiableList(directions);
        }

        public String getName() {
            return name;
        }

        /**
         * Returns the registered direction with the stored code, or null when none matches.
         */
        public static Direction readFromJLX(InputStream in) throws IOException {
            int i=LxSaveUtils.readInt(in);
            for(Iterator j=directions.iterator();j.hasNext();) {
                Direction d=(Direction)j.next();
                if(d.getIntValue()==i) return d;
            }
            return null;
        }

        public int getIntValue() {
            return value;
        }

        public void saveAsJLX(OutputStream out) throws IOException {
            LxSaveUtils.writeInt(out,getIntValue());
        }
    }

    /**
     * Strategies return one of these from getSettingsPanel. The dialog shows it, and calls
     * applyChanges on it when Apply is pressed.
     */
    public static abstract class SettingsPanel extends JPanel {

        protected SettingsPanel() {
        }

        public abstract void applyChanges();
    }

    /**
     * Takes a node's size from its stroked bounds. It has no settings, so nothing is written to or
     * read from the JLX stream.
     */
    public static class DefaultNodeSizer implements LxNodeSizer {

        public java.awt.geom.Rectangle2D getBounds2D(LxComponent n,java.awt.geom.Rectangle2D r) {
            return n.getStrokedBounds2D(r);
        }

        public java.awt.geom.Dimension2D getSize(LxComponent n,java.awt.geom.Dimension2D d) {
            java.awt.geom.RectangularShape bnds=n.getStrokedBounds2D();
            d.setSize(bnds.getWidth(),bnds.getHeight());
            return d;
        }

        public void readFromJLX(InputStream in) throws IOException {
        }

        public void saveAsJLX(OutputStream out) throws IOException {
        }
    }

    public static class TraversalMethod {

        /**
         * Declared before the constants so the constructors can add to it. The values 0 to 2 equal
         * the list positions, which the dialog uses as indices.
         */
        private static List methods=new ArrayList();

        public final static TraversalMethod PENDULUM=new TraversalMethod(0,"Pendulum");

        public final static TraversalMethod TOP_TO_BOTTOM=new TraversalMethod(1,"Top to Bottom");

        public final static TraversalMethod BOTTOM_TO_TOP=new TraversalMethod(2,"Bottom to Top");

        private String name;

        private int value;

        private TraversalMethod(int _value,String _name) {
            value=_value;
            name=_name;
            methods.add(this);
        }

        public static List getMethods() {
            return Collections.unmodifiableList(methods);
        }

        public static TraversalMethod readFromJLX(InputStream in) throws IOException {
            int i=LxSaveUtils.readInt(in);
            for(Iterator j=methods.iterator();j.hasNext();) {
                TraversalMethod d=(TraversalMethod)j.next();
                if(d.getIntValue()==i) return d;
            }
            return null;
        }

        public String getName() {
            return name;
        }

        public int getIntValue() {
            return value;
        }

        public void saveAsJLX(OutputStream out) throws IOException {
            LxSaveUtils.writeInt(out,getIntValue());
        }
    }

    /**
     * Writes one connected part's layout back to the real components. Each node's bounds are run
     * through the Transformer and the real components are moved. Then every link path is rebuilt:
     * as a loop, as a chain through the edge sources, as a straight segment, or as a detour above
     * the rank. The writes happen between preLayoutProcess and postLayoutProcess.
     */
    class ApplyingTask implements Runnable {

        Network sg;

        Ranking ranking;

        Transformer c;

        ApplyingTask(Network _sg,Ranking _ranking,Transformer _c) {
            sg=_sg;
            ranking=_ranking;
            c=_c;
        }

        public void run() {
            preLayoutProcess();
            // place nodes
            for(int i=0;i<sg.getNodeCount();++i) {
                Network.Node n=sg.getNode(i);
                Rectangle2D r=n.getBounds();
                double x=c.getTransformedX(r.getCenterX(),r.getCenterY());
                double y=c.getTransformedY(r.getCenterX(),r.getCenterY());
                // Transforming the size vector and subtracting the transformed origin cancels the
                // translation, which leaves only the axis swap or mirror. Example: LEFT_TO_RIGHT
                // with width 30 and height 10 gives w=10 and h=30, and abs removes the sign of a
                // mirror.
                double w=Math.abs(c.getTransformedX(r.getWidth(),r.getHeight())-c.getTransformedX(0,0));
                double h=Math.abs(c.getTransformedY(r.getWidth(),r.getHeight())-c.getTransformedY(0,0));
                r.setRect(x-w/2.,y-h/2,w,h);
                if(n instanceof Network.RealNode) {
                    LxComponent component=((Network.RealNode)n).getComponent();
                    // dx and dy are the gap between the plain and stroked bounds origins, so the
                    // stroked bounds, not the plain ones, land on r. Example: plain bounds
                    // starting 1 unit right of the stroked ones give dx=1 and x=r.getX()+1.
                    double dx=component.getBounds2D().getX()-component.getStrokedBounds2D().getX();
                    double dy=component.getBounds2D().getY()-component.getStrokedBounds2D().getY();
                    component.setX(r.getX()+dx);
                    component.setY(r.getY()+dy);
                }
            }
            // links
            for(int i=0;i<sg.getComponents().length;++i) {
                LxComponent lc=sg.getComponents()[i];
                if(lc instanceof LxAbstractLink) {
                    LxAbstractLink l=(LxAbstractLink)lc;
                    // on retire tous les elements
                    ((LxPathElement)l).removeAllPathPoints();
                    LxComponent begin=l.getHandle1().getComponent();
                    LxComponent end=l.getHandle2().getComponent();
                    // cas d'une boucle
                    if(begin==end) {
                        // Self-loop: a closed five-point path from the node center, 10 units left
                        // of its left edge, up to 10 units above its top, back over the center and
                        // down to it. It uses the node's bounds after the move above.
                        LxComponent n=begin;
                        double[] pts=new double[10];
                        Rectangle2D.Double bounds=new Rectangle2D.Double();
                        nodeSizer.getBounds2D(n,bounds);
                        pts[0]=bounds.getCenterX();
                        pts[1]=bounds.getCenterY();
                        pts[2]=bounds.getMinX()-10;
                        pts[3]=bounds.getCenterY();
                        pts[4]=bounds.getMinX()-10;
                        pts[5]=bounds.getMinY()-10;
                        pts[6]=bounds.getCenterX();
                        pts[7]=bounds.getMinY()-10;
                        pts[8]=bounds.getCenterX();
                        pts[9]=bounds.getCenterY();
                        ((LxPathElement)l).setPath(pts);
                    } else {
                        Network.Node n1=sg.getNode(begin);
                        Network.Node n2=sg.getNode(end);
                        Rectangle2D.Double bounds1=new Rectangle2D.Double();
                        Rectangle2D.Double bounds2=new Rectangle2D.Double();

                        nodeSizer.getBounds2D(begin,bounds1);
                        nodeSizer.getBounds2D(end,bounds2);

                        Rank r1=ranking.getContainingRank(n1);
                        Rank r2=ranking.getContainingRank(n2);

                        // Nodes in different ranks, or nodes outside the ranking, take the edge
                        // chain path.
                        if(r1!=r2 || r1==null) {
                            // il s'agit d'un lien multiple
                            List edges=sg.getEdges(l);
                            // One point slot per edge source plus one. Forward edges fill from the
                            // start and reversed edges from the end, so one slot pair, the last or
                            // the first, stays 0. Example: three forward edges give 8 doubles,
                            // three source centers, then (0,0).
                            double[] pts=new double[2* (edges.size() +1)];
                            int pi=0;
                            for(Iterator j=edges.iterator();j.hasNext();) {
                                Network.Edge edge=(Network.Edge)j.next();
                                RectangularShape n=edge.getSource().getBounds();
                                if(edge.isReversed()) {
                                    pts[pts.length -2-pi]=n.getCenterX();
                                    pts[pts.length -2-pi+1]=n.getCenterY();
                                } else {
                                    pts[pi]=n.getCenterX();
                                    pts[pi+1]=n.getCenterY();
                                }
                                pi+=2;
                            }
                            ((LxPathElement)l).setPath(pts);
                            continue;
                        }
                        int i1=r1.getNodeIndex(n1);
                        int i2=r2.getNodeIndex(n2);
                        int d=i2-i1;
                        // Same rank: neighbours, or nodes with only non-real nodes between them,
                        // get a straight center-to-center segment.
                        if(Math.abs(d)==1 || interNodesAreLayoutNodes(r1,Math.min(i1,i2)+1,Math.max(i1,i2)-1)) {
                            // ligne entre deux noeuds
                            double[] pts=new double[4];
                            pts[0]=bounds1.getCenterX();
                            pts[1]=bounds1.getCenterY();
                            pts[2]=bounds2.getCenterX();
                            pts[3]=bounds2.getCenterY();
                            ((LxPathElement)l).setPath(pts);
                        } else {
                            // ligne multiple
                            double[] pts=new double[12];
                            // Detour for same-rank nodes with real nodes between them. The path
                            // leaves a quarter width off the begin center toward the end node,
                            // rises to 10 above the higher of the two tops, crosses, and drops a
                            // quarter width off the end center. The first and last pairs are set
                            // to 0.
                            pts[0]=0;
                            pts[1]=0;
                            pts[2]=bounds1.getCenterX()+(d>0?bounds1.getWidth()/4:-bounds1.getWidth()/4);
                            pts[3]=bounds1.getCenterY();
                            pts[4]=pts[2];
                            pts[5]=Math.min(bounds1.getMinY(),bounds2.getMinY())-10;
                            pts[6]=bounds2.getCenterX()+(d>0?-bounds2.getWidth()/4:bounds2.getWidth()/4);
                            pts[7]=pts[5];
                            pts[8]=pts[6];
                            pts[9]=bounds2.getCenterY();
                            pts[10]=0;
                            pts[11]=0;
                            ((LxPathElement)l).setPath(pts);
                        }
                    }


                }
            }
            postLayoutProcess();
        }
    }

    /**
     * Affine map with x'=m00·x+m01·y+m02 and y'=m10·x+m11·y+m12. performLayout builds one per
     * connected part with the six-value constructor.
     */
    class Transformer {

        /**
         * Type codes for the second constructor. They run from 1 to 4 and differ from Direction's
         * int values, which run from 0 to 3.
         */
        final static int TOP_TO_BOTTOM=1;

        final static int LEFT_TO_RIGHT=2;

        final static int BOTTOM_TO_TOP=3;

        final static int RIGHT_TO_LEFT=4;

        double m00;

        double m01;

        double m02;

        double m10;

        double m11;

        double m12;

        Transformer(double _m00,double _m01,double _m02,double _m10,double _m11,double _m12) {
            m00=_m00;
            m01=_m01;
            m02=_m02;
            m10=_m10;
            m11=_m11;
            m12=_m12;
        }

        

        /**
         * d and dd are translations. For the axis-swapping types, d becomes the y offset and dd
         * the x offset. Any other type throws IllegalArgumentException.
         */
        Transformer(int type,double d,double dd) {
            switch(type) {
            case TOP_TO_BOTTOM:
                m00=1;
                m01=0;
                m02=d;
                m10=0;
                m11=1;
                m12=dd;
                break;
            case LEFT_TO_RIGHT:
                m00=0;
                m01=1;
                m02=dd;
                m10=1;
                m11=0;
                m12=d;
                break;
            case BOTTOM_TO_TOP:
                m00=1;
                m01=0;
                m02=d;
                m10=0;
                m11=-1;
                m12=dd;
                break;
            case RIGHT_TO_LEFT:
                m00=0;
                m01=-1;
                m02=dd;
                m10=1;
                m11=0;
                m12=d;
                break;
            default:
                throw new IllegalArgumentException();
            }
        }

        /**
         * p and r may be the same object, because x and y are read before r is set. The result
         * goes into r, which is returned.
         */
        Point2D getTransformed(Point2D p,Point2D r) {
            double x=p.getX();
            double y=p.getY();
            r.setLocation(m00*x+m01*y+m02,m10*x+m11*y+m12);
            return r;
        }

        double getTransformedX(double x,double y) {
            return m00*x+m01*y+m02;
        }

        double getTransformedY(double x,double y) {
            return m10*x+m11*y+m12;
        }
    }
}
