/*
 * Draws an undirected graph of GraphNode components joined by GraphEdge lines, writes each node's
 * id and hop count above it, and lets the user drag nodes with the mouse. Nodes and edges live in
 * two synchronized lists, which are locked explicitly around every iteration so adds and removes
 * cannot interleave with it. layoutFromNode numbers nodes by breadth-first distance from a root
 * and places them in horizontal bands by that distance. paint draws lines and labels into an
 * offscreen image, then places the node components.
 */
package rs.visualizer.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPanel;

public class GraphPanel extends JPanel implements MouseListener, MouseMotionListener {

	private static final long serialVersionUID = 1L;
	
	private NodeFactory factory;
    
	private List nodeList, edgeList;

    /**
     * Counts buttons held, so the picked node is let go only when the last one is released.
     */
    private int numMouseButtonsDown = 0; // Are we moving a node around?
    private GraphNode pick;
    /**
     * The picked node's own fixed flag, saved while a drag forces it fixed.
     */
    private boolean pickfixed;

    private Image offscreen;
    private Dimension offscreensize;
    private Graphics offgraphics;

    public GraphPanel(NodeFactory fac) {
        factory = fac;
        nodeList = Collections.synchronizedList(new ArrayList());
        edgeList = Collections.synchronizedList(new ArrayList());
        // Motion events are registered only in mousePressed, so drags are tracked only while a
        // button is held.
        addMouseListener(this);
        setOpaque(false);
    }
    
    public void clearGraph(){
    	synchronized(edgeList){
    		edgeList.clear();
    	}
    	synchronized(nodeList){
    		for(final Iterator iter=nodeList.iterator();iter.hasNext();){
    			// Each node is also a child component, so it is removed from the panel as well as
    			// from the list.
    			remove((GraphNode)iter.next());
    		}
    		nodeList.clear();
    	}
    }

    public void layoutFromNode(String root_node_id) {
        GraphNode root = null;
        synchronized(nodeList) {
	        for(Iterator iter = nodeList.iterator(); iter.hasNext(); ) {
	        	final GraphNode node = (GraphNode)iter.next();
	        	// Every hop is reset to -1 first, because assignHops treats -1 as unvisited.
	        	node.hop = -1;
	        	if(node.id.equals(root_node_id)) root = node;
	        }
        }
        if(root == null)
        	return;
        int maxHop = 0;
        synchronized(edgeList) {
	        root.hop = 0;
	        List nodes = new ArrayList();
	        nodes.add(root);
	        maxHop = assignHops(nodes, 1);
        }
        // Raised to at least 1, then by one more to give the band count. For example, hops 0 to 2
        // give 3 bands.
        if(maxHop < 1) maxHop = 1;
        final Dimension dim = getSize();
        maxHop += 1;
        synchronized(nodeList) {
            for(Iterator iter = nodeList.iterator(); iter.hasNext(); ) {
                final GraphNode node = (GraphNode)iter.next();
            	// Places each node at a random y in the top half of its band, which is height /
            	// maxHop pixels tall. Example: height 400 and 3 bands give 133-pixel bands and
            	// jitter up to 66, so a hop-1 node lands between 133 and 199.
            	node.y = Math.random() * (dim.height / (maxHop * 2)) + ((node.hop < 0 ? maxHop - 1 : node.hop) * (dim.height / maxHop)); // unreachable nodes go to the last band
            	node.x = 10.0 + Math.random() * (dim.width - 20);
            }
        }
        this.repaint();
    }
    
    /**
     * Breadth-first step. Every edge touching a node of the current level labels its unvisited
     * other end with hop and queues it, so edges are followed both ways. Recursion stops on an
     * empty level two past the last one assigned, hence hop - 2. Example: a root with only direct
     * neighbours recurses with 1, 2 and 3 and returns 1.
     */
    private int assignHops(List nodes, int hop) {
    	if(nodes.size() > 0) {
    		List nextNodes = new ArrayList();
    		for(Iterator nodeIter = nodes.iterator(); nodeIter.hasNext(); ) {
    			final GraphNode node = (GraphNode)nodeIter.next();
    			for(Iterator edgeIter = edgeList.iterator(); edgeIter.hasNext(); ) {
	        			GraphEdge edge = (GraphEdge)edgeIter.next();
	        			if(edge.from == node) {
	        				if(edge.to.hop == -1) {
	        					edge.to.hop = hop;
	            				nextNodes.add(edge.to);
	        				}
	        			} else {
	        				if(edge.to == node && edge.from.hop == -1) {
	        					edge.from.hop = hop;
	        					nextNodes.add(edge.from);
	        				}
	        			}
    			}
    		}
    		return assignHops(nextNodes, ++hop);
    	}
    	return hop - 2;
    }

    public GraphNode getOrCreateNode(final String name) {
    	synchronized(nodeList) {
	    	for(final Iterator iter = nodeList.iterator(); iter.hasNext();){
	    		final GraphNode node = (GraphNode)iter.next();
	    		if(node.id.equals(name))
	    			return node;
	    	}
	    	// Lookup and creation share one nodeList lock, so two callers here cannot add the same
	    	// id twice.
	    	return addNode(name);
    	}
    }

    // Add node to graph
    public GraphNode addNode(String name) {
        GraphNode node = factory.create(name);
        // Starts at a random point between 10 and 390 on each axis until a layout or a drag moves
        // it.
        node.x = 10 + 380 * Math.random();
        node.y = 10 + 380 * Math.random();
        add(node);
        nodeList.add(node);
        return node;
    }

    // Remove node and its edges from graph
    public void removeNode(final String id) {
    	GraphNode node = null;
    	synchronized(nodeList) {
    		for(final Iterator iter = nodeList.iterator(); iter.hasNext();) {
    			final GraphNode n = (GraphNode)iter.next();
    			if(n.id.equals(id)) {
    				node = n;
    				iter.remove();
    				break;
    			}
    		}
    	}
    	if(node == null)
    		return;
    	synchronized(edgeList) {
    		for(final Iterator iter = edgeList.iterator(); iter.hasNext();) {
    			final GraphEdge edge = (GraphEdge)iter.next();
    			if(edge.from == node || edge.to == node)
    				iter.remove();
    		}
    	}
    	remove(node);
        this.repaint();
    }

    // Add edge between two nodes
    public void addEdge(final String from_id, final String to_id, final int weight) {
    	synchronized(edgeList) {
    		// Stays true only when no edge joins the two ids in either direction. A match either
    		// way just takes the new weight, so A-B and B-A are one edge.
    		boolean found = true;
	        for(final Iterator iter = edgeList.iterator(); iter.hasNext();) {
	        	final GraphEdge edge = (GraphEdge)iter.next();
	        	if(edge.from.id.equals(from_id) && edge.to.id.equals(to_id)) {
	        		found = false;
	        		edge.weight = weight;
	        	}
	        	if(edge.from.id.equals(to_id) && edge.to.id.equals(from_id)) {
	        		found = false;
	        		edge.weight = weight;
	        	}
	        }
	        if(found) {
		        // getOrCreateNode takes the nodeList lock while edgeList is held, so the lock
		        // order here is edgeList, then nodeList.
		        GraphEdge edge = new GraphEdge(this.getOrCreateNode(from_id), this.getOrCreateNode(to_id));
		        edge.weight =weight;
		        edgeList.add(edge);
	        }
    	}
        this.repaint();
    }

    // Draw a node's labels and place its component
    private void drawNode(Graphics g, GraphNode node, FontMetrics fm) {
        final int x = (int)node.x;
        final int y = (int)node.y;
        g.setColor(Color.BLACK);
        g.drawString("id:"+node.id, x - node.w / 2, y - node.h / 2 - 15);
        g.drawString("hop:"+node.hop, x - node.w / 2, y - node.h / 2 - 5);
        // Centres the node component on (x, y). The id and hop labels sit 15 and 5 pixels above
        // its top edge.
        node.setBounds(x - node.w / 2, y - node.h / 2, node.w, node.h);
    }
    
    private void drawNodeCount(Graphics g) {
    	synchronized(this.nodeList) {
	        g.setColor(Color.BLACK);
	        g.drawString("node size:"+nodeList.size(), 0, 10);
    	}
    }

    public synchronized void paint(final Graphics g) { // Double-buffer

        final Dimension d = getSize();
        // Rebuilds the buffer only on the first paint or when the panel size changes, disposing
        // the old graphics.
        if ((offscreen == null) ||
            ((d.width != offscreensize.width) || (d.height != offscreensize.height))) {

            offscreen = createImage(d.width, d.height);
            this.offscreensize = d;
            if (offgraphics != null)
                offgraphics.dispose();

            offgraphics = offscreen.getGraphics();
            offgraphics.setFont(getFont());
        }

        offgraphics.setColor(Color.WHITE);
        offgraphics.fillRect(0, 0, d.width, d.height);

        int x1, y1, x2, y2;
        synchronized(edgeList) {
	        // Go through the edges and draw them
	        for(Iterator iter = edgeList.iterator(); iter.hasNext(); ) {
	            GraphEdge edge = (GraphEdge)iter.next();
	            x1 = (int)(edge.from.x);
	            y1 = (int)(edge.from.y);
	            x2 = (int)(edge.to.x);
	            y2 = (int)(edge.to.y);
	            offgraphics.setColor(Color.BLACK);
	            offgraphics.drawLine(x1, y1, x2, y2);
	        }
        }
        FontMetrics fm = offgraphics.getFontMetrics();
        
        this.drawNodeCount(offgraphics);
        
        synchronized(nodeList) {
	        for(Iterator iter = nodeList.iterator(); iter.hasNext(); ) {
	            drawNode(offgraphics, (GraphNode)iter.next(), fm);
	        }
        }
        
        // super.paint draws the child node components over the buffer at the bounds drawNode just
        // set. It is skipped when drawImage reports the image incomplete.
        if (g.drawImage(offscreen, 0, 0, null, this))
            super.paint(g);
    }

    // Implementations of the MouseListener interface

    public void mouseClicked(MouseEvent e) { /* Ignored */ }

    public void mousePressed(MouseEvent e) {
        numMouseButtonsDown++;
        addMouseMotionListener(this);
        // Starts at the largest double, so any non-empty list yields the node nearest by squared
        // distance.
        double dist = Double.MAX_VALUE;
        int x = e.getX();
        int y = e.getY();
        synchronized(nodeList) {
	        for(Iterator iter = nodeList.iterator(); iter.hasNext(); ) {
	            GraphNode node = (GraphNode)iter.next();
	            double dx = node.x - x;
	            double dy = node.y - y;
	            double dist2 = dx * dx + dy * dy;
	            if (dist2 < dist) {
	                pick = node;
	                dist = dist2;
	            }
	        }
        }
        if (pick != null) {
        	this.pickfixed = pick.fixed;
            // Holds the node fixed and centred on the pointer while dragged. Its saved flag is
            // restored on release.
            pick.fixed = true;
            pick.x = x;
            pick.y = y;
        }
        repaint();
        e.consume();
    }

    public void mouseReleased(MouseEvent e) {
        numMouseButtonsDown--;
        removeMouseMotionListener(this);
        if (pick != null) {
            pick.fixed = this.pickfixed;
            pick.x = e.getX();
            pick.y = e.getY();
        }
        if (numMouseButtonsDown == 0) {
            pick = null;
        }
        repaint();
        e.consume();
    }

    public void mouseEntered(MouseEvent e) { /* Ignored */ }

    public void mouseExited(MouseEvent e) { /* Ignored */ }

    public void mouseDragged(MouseEvent e) {
        if (pick != null) {
            pick.x = e.getX();
            pick.y = e.getY();
        }
        this.repaint();
        e.consume();
    }

    public void mouseMoved(MouseEvent e) { /* Ignored */ }
}
