import com.gardaria.jloox.LxComponent;
import com.gardaria.jloox.LxGraph;
import com.gardaria.jloox.LxLabel;
import com.gardaria.jloox.LxLayoutManager;
import com.gardaria.jloox.LxLink;
import com.gardaria.jloox.LxPolyline;
import com.gardaria.jloox.LxRectangle;
import com.gardaria.jloox.LxView;
import com.gardaria.jloox.layout.LxBusLayout;
import com.gardaria.jloox.layout.LxCircularLayout;

import java.awt.geom.Rectangle2D;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Shows a graph of eight rectangles joined by links, laid out by the layout named on the command
 * line (the simple name of a class of com.gardaria.jloox.layout, LxHierarchyLayout by default),
 * and opens that layout's settings dialog.
 */
public class LayoutExample {

  public static void main(String[] args) throws Exception {
    final String name = args.length > 0 ? args[0] : "LxHierarchyLayout";
    final LxGraph graph = new LxGraph();
    final LxView view = new LxView(graph);
    final Rectangle2D bounds = new Rectangle2D.Double(20, 20, 560, 360);

    LxRectangle nodes[] = new LxRectangle[8];
    for (int i = 0; i < nodes.length; i++) {
      nodes[i] = new LxRectangle(graph, new Rectangle2D.Double(40 + 60 * i, 40 + 30 * (i % 3), 50, 30));
      nodes[i].setName("node" + i);
      if (i % 3 == 0) nodes[i].addLabel(new LxLabel("node " + i, 0, 0.5));
    }
    int pairs[][] = {{0, 1}, {0, 2}, {1, 3}, {1, 4}, {2, 5}, {3, 6}, {4, 6}, {5, 7}};
    LxLink links[] = new LxLink[pairs.length];
    for (int i = 0; i < pairs.length; i++) {
      links[i] = new LxLink(graph, nodes[pairs[i][0]].getHandle(0), nodes[pairs[i][1]].getHandle(0));
      links[i].setStartOnBorder(true);
    }
    links[0].setLabel("first");
    links[0].setLabelVisible(true);

    Class layoutClass = Class.forName("com.gardaria.jloox.layout." + name);
    final LxLayoutManager layout = (LxLayoutManager) layoutClass.getConstructor().newInstance();
    layout.setBounds(bounds);
    for (int i = 0; i < nodes.length; i++) layout.add(nodes[i]);
    // The circular layout finds the links through the graph: every component added to it takes a
    // place on the circle.
    if (!(layout instanceof LxCircularLayout)) {
      try {
        for (int i = 0; i < links.length; i++) layout.add(links[i]);
      } catch (IllegalArgumentException e) {
        // The align and table layouts place nodes only and refuse links.
      }
    }
    if (layout instanceof LxBusLayout) {
      LxPolyline bus = new LxPolyline(graph, new double[] {40, 200, 540, 200});
      ((LxBusLayout) layout).setBusNode(bus);
      for (int i = 0; i < nodes.length; i++) new LxLink(graph, nodes[i].getHandle(0), bus.getHandle(0));
    }
    layout.run();

    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        JFrame frame = new JFrame("Layout example: " + name);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.getContentPane().add(view);
        frame.pack();
        frame.setVisible(true);
        view.repaint();
        layout.performAction(LxLayoutManager.SETTINGS_DIALOG_ACTION);
      }
    });
  }
}
