/*
 * Tests for the hierarchy layout, covering its rank assigners, crossing reducers, node placers,
 * four directions, link bending and straightening, unlinked parts, cycles, self loops, saving and
 * reading, and its settings dialog. Each test calls newLayout for a fresh graph and layout, then
 * builds nodes and links with helpers that register them with that layout. It configures the
 * layout, calls run, and checks the stroked bounds of the placed nodes and the path points of the
 * links. assertRanks projects centres onto the layout's direction, so one check serves all four
 * directions. newLayout must come before node or link, because both use the graph and layout
 * fields.
 */
package com.gardaria.jloox.layout;

import static com.gardaria.jloox.layout.LxCircularLayoutTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.gardaria.jloox.LxAbstractLink;
import com.gardaria.jloox.LxComponent;
import com.gardaria.jloox.LxGraph;
import com.gardaria.jloox.LxLayoutManager;
import com.gardaria.jloox.LxLink;
import com.gardaria.jloox.LxRectangle;
import com.gardaria.jloox.LxSaveUtils;
import com.gardaria.jloox.layout.LxHierarchyLayout.Direction;
import com.gardaria.jloox.layout.LxHierarchyLayout.LinkStraighteningPolicy;
import com.gardaria.jloox.layout.hierarchy.LxAsIsRankAssigner;
import com.gardaria.jloox.layout.hierarchy.LxBFSRankAssigner;
import com.gardaria.jloox.layout.hierarchy.LxBarycenterCrossingReducer;
import com.gardaria.jloox.layout.hierarchy.LxBasicNodePlacer;
import com.gardaria.jloox.layout.hierarchy.LxCrossingReducer;
import com.gardaria.jloox.layout.hierarchy.LxMedianCrossingReducer;
import com.gardaria.jloox.layout.hierarchy.LxNOPCrossingReducer;
import com.gardaria.jloox.layout.hierarchy.LxRandomRankAssigner;
import com.gardaria.jloox.layout.hierarchy.LxRubberNodePlacer;

import java.awt.Container;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;

import org.junit.Test;

public class LxHierarchyLayoutTest {

    /**
     * Tolerance for every coordinate comparison below.
     */
    private static final double E=1e-6;

    private LxGraph graph;

    /**
     * Replaced on each newLayout call, so a test that builds several layouts only checks the
     * latest one.
     */
    private LxHierarchyLayout layout;

    /** A new graph and a layout over (100, 50, 800, 600). */
    private void newLayout() {
        graph=new LxGraph();
        // The bounds span x 100 to 900 and y 50 to 650; the directions and parts tests check nodes
        // against these edges.
        layout=new LxHierarchyLayout(graph,new Rectangle2D.Double(100,50,800,600));
    }

    private LxRectangle node(double x,double y) {
        // Nodes are 40 wide unless given a width, and always 20 high.
        return node(x,y,40);
    }

    private LxRectangle node(double x,double y,double w) {
        LxRectangle r=new LxRectangle(graph,new Rectangle2D.Double(x,y,w,20));
        // The given position only matters as a starting point, which LxAsIsRankAssigner reads to
        // rank nodes.
        layout.add(r);
        return r;
    }

    private LxLink link(LxComponent a,LxComponent b) {
        // Both ends use handle 0, so a link joins the two nodes themselves.
        LxLink l=new LxLink(graph,a.getHandle(0),b.getHandle(0));
        layout.add(l);
        return l;
    }

    /** Links each node to the next. */
    private void chain(LxComponent... nodes) {
        // With n nodes this makes n-1 links, and none for zero or one node.
        for(int i=1;i<nodes.length;++i) link(nodes[i-1],nodes[i]);
    }

    /** The stroked bounds, which the layout places. */
    private static Rectangle2D box(LxComponent c) {
        return c.getStrokedBounds2D();
    }

    /** The centre's position along the layout's direction. */
    private double along(LxComponent c) {
        Direction d=layout.getDirection();
        // Right-to-left and bottom-to-top are negated so that along always grows in the direction
        // of flow, and assertRanks can require a strict increase in every direction. Top-to-bottom
        // falls through to the plain centre y.
        if(d==Direction.LEFT_TO_RIGHT) return c.getCenterX();
        if(d==Direction.RIGHT_TO_LEFT) return -c.getCenterX();
        if(d==Direction.BOTTOM_TO_TOP) return -c.getCenterY();
        return c.getCenterY();
    }

    /**
     * The nodes of ranks[i] share a rank, ranks come in order along the direction, and no two
     * nodes of the layout overlap.
     */
    private void assertRanks(LxComponent[]... ranks) {
        for(int i=0;i<ranks.length;++i) {
            // Each node is compared with the first of its rank, so every rank needs at least one
            // node.
            for(int j=1;j<ranks[i].length;++j) assertEquals(along(ranks[i][0]),along(ranks[i][j]),E);
            // Only the first nodes of neighbouring ranks are compared, and the order must be
            // strict.
            if(i>0) assertTrue(along(ranks[i-1][0])<along(ranks[i][0]));
        }
        assertNoOverlap();
    }

    private void assertNoOverlap() {
        List<LxComponent> nodes=new ArrayList<LxComponent>();
        for(LxComponent c : layout.getComponents()) {
            // Only nodes are checked; links are skipped.
            if(!(c instanceof LxAbstractLink)) nodes.add(c);
        }
        for(int i=0;i<nodes.size();++i) {
            // Each unordered pair is tested once; Rectangle2D.intersects needs an overlap of
            // positive area, so boxes that only touch pass.
            for(int j=i+1;j<nodes.size();++j) assertFalse(box(nodes.get(i)).intersects(box(nodes.get(j))));
        }
    }

    /**
     * Shorthand that builds one rank for assertRanks.
     */
    private static LxComponent[] r(LxComponent... nodes) {
        return nodes;
    }

    /** a at y=200, b at y=0, c at y=100, c added first; links a-b, b-c, a-c. */
    private LxComponent[] triangle() {
        newLayout();
        // c is added first, but its starting y of 100 puts it between b (0) and a (200).
        LxComponent c=node(200,100);
        LxComponent a=node(0,200);
        LxComponent b=node(100,0);
        link(a,b);
        link(b,c);
        link(a,c);
        return new LxComponent[]{a,b,c};
    }

    @Test
    public void rankAssigners() {
        // DFS (the default): one rank below the lowest predecessor
        LxComponent[] t=triangle();
        assertEquals("DFS",layout.getRankAssigner().getName());
        assertEquals(1,layout.run());
        // DFS: a has no input, b follows a, and c follows b, its lowest predecessor, so each node
        // gets a rank of its own.
        assertRanks(r(t[0]),r(t[1]),r(t[2]));
        // BFS: distance from the node with no input
        t=triangle();
        layout.setRankAssigner(new LxBFSRankAssigner());
        layout.run();
        // BFS puts b and c one rank below a, since each is one link from it, even though b-c joins
        // them.
        assertRanks(r(t[0]),r(t[1],t[2]));
        // As is: the current positions, the links that point up being reversed
        t=triangle();
        layout.setRankAssigner(new LxAsIsRankAssigner());
        layout.run();
        // As-is ranks by starting y (b 0, c 100, a 200). The links a-b and a-c point up and are
        // reversed.
        assertRanks(r(t[1]),r(t[2]),r(t[0]));
        // Random: the same layout each time, with no empty rank between two ranks
        double[] first=null;
        // The same six-node chain is laid out twice; the second run's centres must equal the
        // first's.
        for(int k=0;k<2;++k) {
            newLayout();
            // Every node starts at the origin, so the final positions come from the layout alone.
            LxComponent[] n={node(0,0),node(0,0),node(0,0),node(0,0),node(0,0),node(0,0)};
            chain(n);
            layout.setRankAssigner(new LxRandomRankAssigner());
            layout.run();
            assertNoOverlap();
            double[] ys=new double[n.length];
            for(int i=0;i<n.length;++i) ys[i]=n[i].getCenterY();
            if(first==null) first=ys;
            else for(int i=0;i<n.length;++i) assertEquals(first[i],ys[i],E);
            for(int i=0;i<n.length;++i) {
                double gap=Double.MAX_VALUE;
                // Distance to the nearest centre below; it stays at MAX_VALUE for the lowest node.
                for(int j=0;j<n.length;++j) if(ys[j]>ys[i]) gap=Math.min(gap,ys[j]-ys[i]);
                // Every other node must sit exactly one rank step (61) above its nearest lower
                // neighbour, so no rank is left empty.
                assertTrue(gap==Double.MAX_VALUE || Math.abs(gap-61)<E);
            }
        }
    }

    /**
     * a, b above; c, d, e below; f under them. Links a-c, a-d, b-c: a-d and b-c cross in the
     * first order, c, d, e. e has no neighbour in the upper rank and keeps its place.
     */
    @Test
    public void crossingReducers() {
        LxCrossingReducer[] reducers={new LxBarycenterCrossingReducer(),new LxMedianCrossingReducer(),new LxNOPCrossingReducer()};
        for(int i=0;i<reducers.length;++i) {
            newLayout();
            LxComponent a=node(0,0);
            LxComponent b=node(100,0);
            LxComponent c=node(0,100);
            LxComponent d=node(100,100);
            LxComponent e=node(200,100);
            LxComponent f=node(100,200);
            link(a,c);
            link(a,d);
            link(b,c);
            link(d,f);
            link(e,f);
            // As-is ranks by starting y (0, 100, 200), which fixes the three ranks checked below.
            layout.setRankAssigner(new LxAsIsRankAssigner());
            layout.setCrossingReducer(reducers[i]);
            layout.setNodeShuffleCount(1);
            layout.run();
            assertRanks(r(a,b),r(c,d,e),r(f));
            assertTrue(a.getCenterX()<b.getCenterX());
            // a is left of b, so the links a-d and b-c cross when c is left of d. Only the no-op
            // reducer keeps that first order; the other two swap c and d. The reducer's name
            // labels the failure.
            assertEquals(reducers[i].getName(),reducers[i] instanceof LxNOPCrossingReducer,c.getCenterX()<d.getCenterX());
            // e has no link to the upper rank, so it stays to the right of both c and d.
            assertTrue(e.getCenterX()>Math.max(c.getCenterX(),d.getCenterX()));
        }
    }

    /** r over x, y, z; s over z. */
    private LxComponent[] tree(LxBasicNodePlacer placer) {
        newLayout();
        // All five nodes start at the origin, and the default DFS ranks r and s above x, y and z.
        LxComponent r=node(0,0);
        LxComponent s=node(0,0);
        LxComponent x=node(0,0);
        LxComponent y=node(0,0);
        LxComponent z=node(0,0);
        link(r,x);
        link(r,y);
        link(r,z);
        link(s,z);
        layout.setNodePlacer(placer);
        layout.run();
        assertRanks(r(r,s),r(x,y,z));
        return new LxComponent[]{r,s,x,y,z};
    }

    @Test
    public void nodePlacers() {
        // Basic: packed with its spacings, each rank centred on the widest
        LxBasicNodePlacer basic=new LxBasicNodePlacer();
        basic.setNodeSpacing(30);
        basic.setRankSpacing(50);
        LxComponent[] n=tree(basic);
        // n[0..4] are r, s, x, y, z: the node spacing of 30 separates r from s, x from y, and y
        // from z.
        assertEquals(30,box(n[1]).getMinX()-box(n[0]).getMaxX(),E);
        assertEquals(30,box(n[3]).getMinX()-box(n[2]).getMaxX(),E);
        assertEquals(30,box(n[4]).getMinX()-box(n[3]).getMaxX(),E);
        // The rank spacing of 50 runs from the bottom of the upper rank to the top of the lower
        // one.
        assertEquals(50,box(n[2]).getMinY()-box(n[0]).getMaxY(),E);
        // The lower rank, with three nodes, is the widest and starts at the layout's left edge,
        // 100.
        assertEquals(box(n[2]).getMinX(),100,E);
        // The upper rank, from r's left to s's right, is centred on y, the middle of the widest
        // rank.
        assertEquals((box(n[0]).getMinX()+box(n[1]).getMaxX())/2,n[3].getCenterX(),E);
        // Rubber: each node pulled over its neighbours, order and spacing kept
        n=tree(new LxRubberNodePlacer());
        // Rubber pulls s over z, its only child, and r over y, the middle of its three children.
        assertEquals(n[4].getCenterX(),n[1].getCenterX(),E);
        assertEquals(n[3].getCenterX(),n[0].getCenterX(),E);
        // Rubber keeps the default node spacing of 20 between x and y.
        assertEquals(20,box(n[3]).getMinX()-box(n[2]).getMaxX(),E);
    }

    @Test
    public void directions() {
        // The order matches the index tested in the chain of ifs below.
        Direction[] directions={Direction.TOP_TO_BOTTOM,Direction.LEFT_TO_RIGHT,Direction.BOTTOM_TO_TOP,Direction.RIGHT_TO_LEFT};
        for(int i=0;i<directions.length;++i) {
            newLayout();
            LxComponent a=node(0,0);
            LxComponent b=node(0,0);
            LxComponent c=node(0,0);
            link(a,b);
            link(a,c);
            layout.setDirection(directions[i]);
            layout.run();
            assertRanks(r(a),r(b,c));
            Rectangle2D ra=box(a),rb=box(b),rc=box(c);
            // the rank spacing (40) between the ranks and the node spacing (20) across, with the
            // first rank on the side the direction starts from
            if(i==0) {
                assertEquals(40,rb.getMinY()-ra.getMaxY(),E);
                assertEquals(20,rc.getMinX()-rb.getMaxX(),E);
                // Top-to-bottom starts at the layout's top edge, 50.
                assertEquals(50,ra.getMinY(),E);
            } else if(i==1) {
                assertEquals(40,rb.getMinX()-ra.getMaxX(),E);
                assertEquals(20,rc.getMinY()-rb.getMaxY(),E);
                // Left-to-right starts at the left edge, 100.
                assertEquals(100,ra.getMinX(),E);
            } else if(i==2) {
                assertEquals(40,ra.getMinY()-rb.getMaxY(),E);
                assertEquals(20,rc.getMinX()-rb.getMaxX(),E);
                // Bottom-to-top starts at the bottom edge, 650 = 50 + 600.
                assertEquals(650,ra.getMaxY(),E);
            } else {
                assertEquals(40,ra.getMinX()-rb.getMaxX(),E);
                assertEquals(20,rc.getMinY()-rb.getMaxY(),E);
                // Right-to-left starts at the right edge, 900 = 100 + 800.
                assertEquals(900,ra.getMaxX(),E);
            }
            // In every direction a keeps its width of 40.
            assertEquals(40,a.getWidth(),E);
        }
    }

    /**
     * p-b-c-d and a-d: the link a-d goes down through two layout nodes under a, then bends to d.
     */
    @Test
    public void simplifyLinks() {
        // k 0 runs with link simplifying on, k 1 with it off.
        for(int k=0;k<2;++k) {
            newLayout();
            LxComponent p=node(0,0);
            LxComponent a=node(0,0);
            LxComponent b=node(0,0);
            LxComponent c=node(0,0);
            LxComponent d=node(0,0);
            // The chain puts d three ranks below p, and a, linked only to d, shares p's rank. So
            // a-d spans three ranks and gets layout nodes in the ranks of b and c.
            chain(p,b,c,d);
            LxLink l=link(a,d);
            layout.setNodePlacer(new LxBasicNodePlacer());
            layout.setSimplifyLinks(k==0);
            layout.run();
            assertRanks(r(p,a),r(b),r(c),r(d));
            // the two colinear edges under a make one segment
            assertEquals(k==0?3:4,l.getPathPointCount());
            // The first bend is straight under a in both cases.
            assertEquals(a.getCenterX(),l.getPathPoint(1).getX(),E);
            // The bend at c's level is point 1 when simplified and point 2 when not.
            assertEquals(c.getCenterY(),l.getPathPoint(k==0?1:2).getY(),E);
        }
    }

    @Test
    public void twoPartsSideBySide() {
        newLayout();
        LxComponent c=node(0,0);
        LxComponent a=node(0,0);
        LxComponent b=node(0,0);
        link(a,b);
        layout.setConnectedComponentSpacing(30);
        layout.run();
        // the part of more ranks comes first
        assertEquals(100,box(a).getMinX(),E);
        // The connected-component spacing of 30 separates the parts, and c sits at the top edge,
        // 50.
        assertEquals(30,box(c).getMinX()-box(a).getMaxX(),E);
        assertEquals(50,box(c).getMinY(),E);
        assertRanks(r(a,c),r(b));
    }

    /** DFS reverses the back link, BFS the link that points up. */
    @Test
    public void cycle() {
        // k 0 uses the default DFS assigner, k 1 uses BFS; both must rank the chain a, b, c, d.
        for(int k=0;k<2;++k) {
            newLayout();
            LxComponent a=node(0,0);
            LxComponent b=node(0,0);
            LxComponent c=node(0,0);
            LxComponent d=node(0,0);
            chain(a,b,c,d);
            LxLink back=link(d,a);
            if(k==1) layout.setRankAssigner(new LxBFSRankAssigner());
            layout.setNodePlacer(new LxBasicNodePlacer());
            layout.run();
            assertRanks(r(a),r(b),r(c),r(d));
            // the reversed link still runs from d to a, through its layout nodes beside c and b
            assertEquals(4,back.getPathPointCount());
            assertEquals(d.getCenter(),back.getPathPoint(0));
            assertEquals(c.getCenterY(),back.getPathPoint(1).getY(),E);
            assertEquals(b.getCenterY(),back.getPathPoint(2).getY(),E);
            // The back link's layout nodes lie right of the chain, clear of c.
            assertTrue(back.getPathPoint(1).getX()>box(c).getMaxX());
            assertEquals(a.getCenter(),back.getPathPoint(3));
        }
    }

    @Test
    public void selfLoop() {
        newLayout();
        LxComponent a=node(0,0);
        LxComponent b=node(0,0);
        LxComponent c=node(0,0);
        LxLink loop=link(a,a);
        link(a,b);
        // c has only a self loop, so as a part with one rank it ends up beside a.
        LxLink alone=link(c,c);
        layout.run();
        assertRanks(r(a,c),r(b));
        Rectangle2D ra=box(a);
        // The self loop takes five points.
        assertEquals(5,loop.getPathPointCount());
        // The loop's middle point lies 10 left of and 10 above a's top-left corner.
        assertEquals(new Point2D.Double(ra.getMinX()-10,ra.getMinY()-10),loop.getPathPoint(2));
        // c's lone loop bends at the same 10 offset left of c.
        assertEquals(box(c).getMinX()-10,alone.getPathPoint(1).getX(),E);
    }

    /**
     * a over b over c, with the link a-c bent around b through a layout node. All links start on
     * their nodes' borders.
     */
    private LxLink bent(double bWidth) {
        // a-b and b-c put a, b and c in three ranks, so a-c spans two and bends around b through
        // one layout node.
        LxComponent a=node(0,0);
        LxComponent b=node(0,0,bWidth);
        LxComponent c=node(0,0);
        link(a,b).setStartOnBorder(true);
        link(b,c).setStartOnBorder(true);
        LxLink l=link(a,c);
        l.setStartOnBorder(true);
        return l;
    }

    /**
     * Three bent links: the straight line of the first crosses its wide middle node, that of the
     * second crosses an unlaid link, that of the third nothing.
     */
    @Test
    public void linkStraighteningPolicies() {
        newLayout();
        layout.setNodePlacer(new LxBasicNodePlacer());
        // Three separate parts. The first has a wide 40 middle node that a straight a-c line would
        // cross; the other two have 10 wide middle nodes.
        LxLink[] links={bent(40),bent(10),bent(10)};
        layout.run();
        // By default every bent link keeps its three points.
        for(int i=0;i<3;++i) assertEquals(3,links[i].getPathPointCount());
        Point2D p=links[1].getPathPoint(0);
        Point2D q=links[1].getPathPoint(2);
        // Mid-height between the start and end of the second link, where its straight line would
        // pass.
        double y=(p.getY()+q.getY())/2;
        LxRectangle g1=new LxRectangle(graph,new Rectangle2D.Double(p.getX()-15,y-2,4,4));
        // g1 and g2 are not added to the layout; their link is added alone, unlaid, spanning from
        // left to right of the second link's start x at that height.
        LxRectangle g2=new LxRectangle(graph,new Rectangle2D.Double(p.getX()+11,y-2,4,4));
        layout.add(new LxLink(graph,g1.getHandle(0),g2.getHandle(0)));
        LinkStraighteningPolicy[] policies={LinkStraighteningPolicy.NEVER,LinkStraighteningPolicy.WHEN_NO_NODES,LinkStraighteningPolicy.WHEN_NO_LINKS,LinkStraighteningPolicy.WHEN_NO_NODES_NOR_LINKS,LinkStraighteningPolicy.ALWAYS};
        // Each character is the point count of links 0, 1 and 2, where 2 means straightened and 3
        // kept bent. The first link is blocked by a node, the second by a link, and the third by
        // nothing, hence "322" when nodes matter and "232" when links matter.
        String[] expected={"333","322","232","332","222"};
        for(int k=0;k<policies.length;++k) {
            layout.setLinkStraighteningPolicy(policies[k]);
            // The same layout is rerun for each policy, with each link reset to its bend by the
            // run.
            layout.run();
            String counts="";
            for(int i=0;i<3;++i) counts+=links[i].getPathPointCount();
            assertEquals(policies[k].getName(),expected[k],counts);
        }
    }

    @Test
    public void saveAndRead() throws Exception {
        newLayout();
        LxComponent a=node(0,0);
        LxComponent b=node(0,0);
        link(a,b);
        layout.setDirection(Direction.LEFT_TO_RIGHT);
        layout.setRankAssigner(new LxBFSRankAssigner());
        layout.setCrossingReducer(new LxMedianCrossingReducer());
        LxBasicNodePlacer placer=new LxBasicNodePlacer();
        placer.setRankSpacing(33);
        placer.setNodeSpacing(44);
        layout.setNodePlacer(placer);
        layout.setLinkStraighteningPolicy(LinkStraighteningPolicy.ALWAYS);
        layout.setSimplifyLinks(false);
        layout.setNodeShuffleCount(7);
        ByteArrayOutputStream out=new ByteArrayOutputStream();
        layout.saveAsJLX(out);
        // A layout over the same graph, built without bounds; everything else comes from the
        // stream.
        LxHierarchyLayout read=new LxHierarchyLayout(graph);
        read.readFromJLX(new ByteArrayInputStream(out.toByteArray()),"3.4.0");
        // Post-processing runs after reading and before anything is checked on the read layout.
        LxSaveUtils.runPostProcessing();
        assertSame(Direction.LEFT_TO_RIGHT,read.getDirection());
        assertEquals(LxBFSRankAssigner.class,read.getRankAssigner().getClass());
        assertEquals(LxMedianCrossingReducer.class,read.getCrossingReducer().getClass());
        assertEquals(LxBasicNodePlacer.class,read.getNodePlacer().getClass());
        // Node spacing is read back directly; the rank spacing of 33 is checked by running the
        // layout below.
        assertEquals(44,((LxBasicNodePlacer)read.getNodePlacer()).getNodeSpacing(),0);
        assertSame(LinkStraighteningPolicy.ALWAYS,read.getLinkStraighteningPolicy());
        assertFalse(read.isSimplifyLinks());
        assertEquals(7,read.getNodeShuffleCount());
        // the read layout runs with the read rank spacing
        assertEquals(1,read.run());
        // The layout runs left to right, so the rank spacing lies along x, from a's right to b's
        // left.
        assertEquals(33,box(b).getMinX()-box(a).getMaxX(),E);
    }

    @Test
    public void placerSettingsPanelThroughDialog() {
        newLayout();
        LxComponent a=node(0,0);
        LxComponent b=node(0,0);
        LxComponent c=node(0,0);
        link(a,b);
        link(a,c);
        layout.setDirection(Direction.BOTTOM_TO_TOP);
        // The dialog is disposed in the finally block whether or not the checks pass.
        LxLayoutManager.SettingsDialog dialog=layout.createSettingsDialog();
        try {
            // find comes from LxCircularLayoutTest; exactly one settings panel must be present.
            List panels=find(dialog.getContentPane(),LxHierarchyLayout.SettingsPanel.class,null);
            assertEquals(1,panels.size());
            List fields=find((Container)panels.get(0),JTextField.class,null);
            ((JTextField)fields.get(0)).setText("55");
            ((JTextField)fields.get(1)).setText("35");
            // Applying the dialog also runs the layout, which the checks on a, b and c below
            // depend on.
            dialog.apply(null);
            assertEquals("Rubber",layout.getNodePlacer().getName());
            // the dialog keeps the direction it was opened with
            assertSame(Direction.BOTTOM_TO_TOP,layout.getDirection());
            // Bottom-to-top puts b above a, so the rank gap runs from b's bottom to a's top.
            assertEquals(55,box(a).getMinY()-box(b).getMaxY(),E);
            // b and c share a rank and are 35 apart across it.
            assertEquals(35,box(c).getMinX()-box(b).getMaxX(),E);
        } finally {
            dialog.dispose();
        }
    }
}
