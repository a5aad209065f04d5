/*
 * Shows members in a JTree under a root labelled "mCache". Each member gets a node that holds the
 * Member itself, with three leaf lines for its remaining TTL, peer count and connections. addEntry
 * builds the node on the caller's thread and attaches it on the event thread; removeEntry searches
 * and removes on the event thread as well. Because of this, a removal queued after an addition
 * finds the added node. Leaf values are read when the entry is added, and selecting a leaf reads
 * its value again from the parent member.
 */
package rs.visualizer;

import java.awt.BorderLayout;
import java.util.Enumeration;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import rs.membership.Member;

/**
 * mCacheの内容を表示する、 mCache visualizer.
 * 
 */
public class MCacheVisualizer extends JPanel implements TreeSelectionListener {

    //
    // Constants
    //

    /** serialVersionUID. */
    private static final long serialVersionUID = 1L;

    /** 接続維持プリフィックス. */
    private static final String ALIVE_PREFIX = "alive:";

    /** r rest number prefix. */
    private static final String R_REST_PREFIX = "r rest num:";

    /** s rest number prefix. */
    private static final String S_REST_PREFIX = "s rest num:";

    //
    // Members
    //

    private JTree tree;

    /**
     * Every structural change goes through the model, which is then reloaded so the tree redraws.
     */
    private DefaultTreeModel treeModel;

    /**
     * Its direct children are the member nodes that removeEntry searches.
     */
    private DefaultMutableTreeNode root;

    //
    // Constructor
    //

    /** コンストラクタ.。ツリーの初期化 */
    public MCacheVisualizer() {
        initTree();
    }

    //
    // Methods
    //

    /**
     * ツリーの初期化.
     */
    private void initTree() {
        this.root = new DefaultMutableTreeNode("mCache");
        this.treeModel = new DefaultTreeModel(this.root);
        this.tree = new JTree(this.treeModel);
        // Selection changes on the tree are handled by valueChanged.
        this.tree.addTreeSelectionListener(this);

        JScrollPane scrollPane = new JScrollPane();
        scrollPane.getViewport().setView(this.tree);

        setLayout(new BorderLayout());
        add(scrollPane, java.awt.BorderLayout.CENTER);
    }

    /**
     * エントリの追加.
     * 
     * @param member
     *            メンバー
     */
    public void addEntry(Member member) {
        // The user object becomes the Member itself, which removeEntry matches with equals and
        // valueChanged reads back. The tree shows the node through the member's toString.
        final DefaultMutableTreeNode node = new DefaultMutableTreeNode(member.getAddress() + "");
        node.setUserObject(member);
        // These three values are read once, now; a leaf changes later only when valueChanged
        // refreshes it.
        node.add(new DefaultMutableTreeNode(ALIVE_PREFIX + member.remainingTtl()));
        node.add(new DefaultMutableTreeNode(R_REST_PREFIX + member.getPeerCount()));
        node.add(new DefaultMutableTreeNode(S_REST_PREFIX + member.getConnections()));
        // The node is fully built before this point, and the shared tree model is changed only on
        // the event thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                MCacheVisualizer.this.root.add(node);
                // reload tells the tree that the whole structure under the root has changed.
                MCacheVisualizer.this.treeModel.reload();
                MCacheVisualizer.this.tree.repaint();
            }
        });
    }

    /**
     * エントリを削除する.
     * 
     * @param member
     *            削除対象 メンバー。ツリーの子要素からメンバーを削除する。
     */
    public void removeEntry(final Member member) {
        // 追加と同じくイベントスレッドで探す (待ち行列にある追加の後になる)
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                DefaultMutableTreeNode target = null;
                // A linear search over the member nodes; only the first node equal to the member
                // is removed, so a member added twice needs two removals.
                for (Enumeration enu = MCacheVisualizer.this.root.children(); enu.hasMoreElements();) {
                    DefaultMutableTreeNode next = (DefaultMutableTreeNode) enu.nextElement();
                    Object obj = next.getUserObject();
                    if (obj != null && obj.equals(member)) {
                        target = next;
                        break;
                    }
                }

                // Removing a member that is not in the tree does nothing.
                if (target != null) {
                    MCacheVisualizer.this.root.remove(target);
                    MCacheVisualizer.this.treeModel.reload();
                    MCacheVisualizer.this.tree.repaint();
                }
            }
        });
    }

    /** 選択されたノードにメンバーの状態変化を反映する. */
    @Override
    public void valueChanged(TreeSelectionEvent event) {
        // 選択場所からメンバーを抽出する。
        Object selected = event.getSource();
        // The listener is registered only on the tree, so the source can be cast to JTree.
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) ((JTree) selected)
        .getLastSelectedPathComponent();
        if (node != null) {
            Object obj = node.getUserObject();
            // Only leaf lines are refreshed. Member nodes are skipped by the instanceof test, and
            // the "mCache" root has no parent.
            if (obj != null && !(obj instanceof Member)) {
                DefaultMutableTreeNode parent = (DefaultMutableTreeNode) node.getParent();
                if (parent != null) {
                    Object parentObj = parent.getUserObject();
                    if (parentObj != null && parentObj instanceof Member) {
                        Member member = (Member) parentObj;
                        // The prefix decides which value is read again. For example, reselecting
                        // an "alive:" leaf replaces its text with "alive:" followed by the current
                        // remainingTtl.
                        if (obj.toString().startsWith(ALIVE_PREFIX)) {
                            node.setUserObject(ALIVE_PREFIX + member.remainingTtl());
                        }
                        else if (obj.toString().startsWith(R_REST_PREFIX)) {
                            node.setUserObject(R_REST_PREFIX + member.getPeerCount());
                        }
                        else if (obj.toString().startsWith(S_REST_PREFIX)) {
                            node.setUserObject(S_REST_PREFIX + member.getConnections());
                        }
                    }
                }
            }
        }
    }
}
