package rs.visualizer.util;

/**
 * Simple edge between two nodes for the graph visualization
 */
class GraphEdge {

	GraphNode from, to;			// End points

	int weight;					// Weight

	// Creates an edge between two nodes
	GraphEdge(final GraphNode from, final GraphNode to) {
		this.from = from;
		this.to = to;
	}
}
