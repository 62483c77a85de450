/*
 * Places nodes in two passes over the ranking. The first sums each rank's width, counting the
 * spacing only between nodes, and keeps the widest. The second walks the ranks in order, stacking
 * each one below the tallest node of the one before, and lays its nodes out left to right from an
 * offset that centres the rank. The spacings persist through the JLX stream and can be edited in a
 * Swing panel.
 */
package com.gardaria.jloox.layout.hierarchy;

import com.gardaria.jloox.LxSaveUtils;
import com.gardaria.jloox.layout.LxHierarchyLayout;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Packs the nodes of each rank side by side, nodeSpacing apart, and centres each rank on the
 * widest one. Ranks are stacked rankSpacing apart, each node centred on its rank's middle line.
 */
public class LxBasicNodePlacer implements LxNodePlacer {

    protected LxHierarchyLayout layout;

    protected Network network;

    protected Ranking ranking;

    /**
     * The gap between the tallest node of one rank and the top of the next.
     */
    private double rankSpacing=40;

    private double nodeSpacing=20;

    public LxBasicNodePlacer() {
    }

    public void setLayout(LxHierarchyLayout _layout) {
        layout=_layout;
    }

    public void setNetwork(Network _network) {
        network=_network;
    }

    public void setRanking(Ranking _ranking) {
        ranking=_ranking;
    }

    public String getName() {
        return "Basic";
    }

    /**
     * The space between two ranks.
     */
    public void setRankSpacing(double _rankSpacing) {
        rankSpacing=_rankSpacing;
    }

    public double getRankSpacing() {
        return rankSpacing;
    }

    /**
     * The space between two nodes of a rank.
     */
    public void setNodeSpacing(double _nodeSpacing) {
        nodeSpacing=_nodeSpacing;
    }

    public double getNodeSpacing() {
        return nodeSpacing;
    }

    /**
     * Needs setRanking first; the network and layout fields are not read here.
     */
    public void placeNodes() {
        int count=ranking.getRankCount();
        double[] widths=new double[count];
        double widest=0;
        for(int i=0;i<count;++i) {
            Rank rank=ranking.getRank(i);
            for(int j=0;j<rank.getNodeCount();++j) {
                // The spacing is only counted between nodes: widths 30 and 50 with spacing 20 give
                // 100.
                widths[i]+=rank.getNode(j).getBounds().getWidth()+(j>0?nodeSpacing:0);
            }
            widest=Math.max(widest,widths[i]);
        }
        double y=0;
        for(int i=0;i<count;++i) {
            Rank rank=ranking.getRank(i);
            double height=0;
            for(int j=0;j<rank.getNodeCount();++j) {
                height=Math.max(height,rank.getNode(j).getBounds().getHeight());
            }
            // A rank 40 wide under a widest rank of 100 starts at x = 30.
            double x=(widest-widths[i])/2;
            for(int j=0;j<rank.getNodeCount();++j) {
                // getBounds returns the node's own rectangle, so setRect moves the node in place.
                Rectangle2D r=rank.getNode(j).getBounds();
                // Each node is centred vertically in its rank's band: a band 40 high and a node 20
                // high give y + 10.
                r.setRect(x,y+(height-r.getHeight())/2,r.getWidth(),r.getHeight());
                x+=r.getWidth()+nodeSpacing;
            }
            // A rank with no nodes has height 0 but still adds rankSpacing.
            y+=height+rankSpacing;
        }
    }

    /**
     * A panel that edits the two spacings.
     */
    public LxHierarchyLayout.SettingsPanel getSettingsPanel() {
        // A new panel is built each call, so its fields show the spacings in use at that moment.
        return new SpacingPanel();
    }

    /**
     * Reads in the same order saveAsJLX writes: rank spacing first, then node spacing.
     */
    public void readFromJLX(InputStream in) throws IOException {
        rankSpacing=LxSaveUtils.readDouble(in);
        nodeSpacing=LxSaveUtils.readDouble(in);
    }

    public void saveAsJLX(OutputStream out) throws IOException {
        LxSaveUtils.writeDouble(out,rankSpacing);
        LxSaveUtils.writeDouble(out,nodeSpacing);
    }

    /**
     * Text that is not a number is ignored on apply, and the field shows the value in use again.
     */
    class SpacingPanel extends LxHierarchyLayout.SettingsPanel {

        /**
         * The text is taken once, when the panel is built.
         */
        private final JTextField rankSpacingField=new JTextField(Double.toString(rankSpacing),6);

        private final JTextField nodeSpacingField=new JTextField(Double.toString(nodeSpacing),6);

        SpacingPanel() {
            // Inside the panel, setLayout resolves to the panel's own method taking a layout
            // manager, not the placer's setLayout.
            setLayout(new GridBagLayout());
            GridBagConstraints c=new GridBagConstraints();
            c.anchor=GridBagConstraints.WEST;
            // gridx is left at its default, so each row's label and field sit side by side, one
            // row per spacing.
            c.gridy=0;
            add(new JLabel("Rank Spacing: "),c);
            rankSpacingField.setHorizontalAlignment(SwingConstants.TRAILING);
            add(rankSpacingField,c);
            c.gridy=1;
            add(new JLabel("Node Spacing: "),c);
            nodeSpacingField.setHorizontalAlignment(SwingConstants.TRAILING);
            add(nodeSpacingField,c);
        }

        public void applyChanges() {
            // Each field is parsed on its own, so a bad value in one does not stop the other from
            // being applied.
            try {
                setRankSpacing(Double.parseDouble(rankSpacingField.getText()));
            } catch(NumberFormatException e) {
            }
            try {
                setNodeSpacing(Double.parseDouble(nodeSpacingField.getText()));
            } catch(NumberFormatException e) {
            }
            // Double.toString shows the value as a double, so 40 comes back as "40.0".
            rankSpacingField.setText(Double.toString(rankSpacing));
            nodeSpacingField.setText(Double.toString(nodeSpacing));
        }
    }
}
