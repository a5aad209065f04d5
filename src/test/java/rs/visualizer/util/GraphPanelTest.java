package rs.visualizer.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** GraphPanel: 根からのホップ数で帯に並べる。 */
public class GraphPanelTest {

	@Test
	public void layoutPutsNodesInBandsByHopsFromTheRoot() {
		GraphPanel graph = new GraphPanel(new NodeFactory() {
			public GraphNode create(String id) {
				return new GraphNode(id);
			}
		});
		graph.setSize(300, 300);
		graph.addEdge("self", "a", 1);
		graph.addEdge("b", "self", 1); // 向きは問わない
		graph.addEdge("a", "c", 1);
		GraphNode lone = graph.getOrCreateNode("lone");
		graph.layoutFromNode("self");

		GraphNode self = graph.getOrCreateNode("self");
		GraphNode a = graph.getOrCreateNode("a");
		GraphNode b = graph.getOrCreateNode("b");
		GraphNode c = graph.getOrCreateNode("c");
		assertEquals(5, graph.getComponentCount());
		assertEquals(0, self.hop);
		assertEquals(1, a.hop);
		assertEquals(1, b.hop);
		assertEquals(2, c.hop);
		assertEquals(-1, lone.hop, "not reachable from the root");
		// 最大ホップ 2 → 高さを 3 つの帯に分け, 各帯の上半分に置く
		GraphNode[] nodes = { self, a, b, c };
		for (int i = 0; i < nodes.length; i++) {
			GraphNode n = nodes[i];
			assertTrue(n.y >= n.hop * 100 && n.y < n.hop * 100 + 50, n.id + " y=" + n.y);
			assertTrue(n.x >= 10 && n.x <= 290);
		}
	}

	@Test
	public void layoutKeepsNodesUnreachableFromTheRootInView() {
		GraphPanel graph = new GraphPanel(new NodeFactory() {
			public GraphNode create(String id) {
				return new GraphNode(id);
			}
		});
		graph.setSize(300, 300);
		graph.addEdge("self", "a", 1);
		GraphNode lone = graph.getOrCreateNode("lone");
		graph.layoutFromNode("self");
		assertTrue(lone.y >= 0 && lone.y < 300, "y=" + lone.y);
	}
}
