package rs.visualizer.util;

/**
 * GraphPanel に追加するノードを生成するファクトリ。
 */
public interface NodeFactory {

	/**
	 * 指定された ID のノードを生成します。
	 * 
	 * @param id ノードの ID
	 */
	GraphNode create(String id);
}
