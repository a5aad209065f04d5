package rs.visualizer.util;

import java.awt.Color;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

import rs.util.Md5Hash;

/**
 * Simple node (vertex) for the graph visualization
 */
public class GraphNode extends JComponent {

	private static final long serialVersionUID = 1L;
	
	/**
	 * A value of -1 means the node was not reached from the root in the last layoutFromNode.
	 */
	int hop = -1;

	
    // For the layout algorithm
    double x, y;				// Position
    double dx, dy;				// Delta movement
    boolean fixed;				// Don't change position?

    String id;					// ID

    List edgeList;				// List of edges
  
    // Creates a node with a specified ID
    public GraphNode(final String id) {
        this.id = id;
        edgeList = Collections.synchronizedList(new ArrayList());
        // The default 10x10 size sets the component bounds in GraphPanel.drawNode. The color is
        // computed from the id once, here.
        w = 10;
        h = 10;
        color = Md5Hash.toColor(id);
    }

    public void setFixed(final boolean fixed) { this.fixed = fixed; }

    public void setNodeSize(final int w, final int h) { this.w = w; this.h = h; }
    
    private Color color;
    
    public void paint(final Graphics g) {
        // Get the size of this component
        final int w = getSize().width;
        final int h = getSize().height;

        // Paint the node on its current location
        g.setColor(color);
        g.fillRect(0, 0, w, h);
    }
    
    int w,h;
}
