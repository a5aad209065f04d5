package rs.manager;

/**
 * ノードの種類: 配信元, 視聴者, 中継 (sakura), バックアップ
 */
public enum NodeType {
    SOURCE, USER, SAKURA, BACKUP
}
