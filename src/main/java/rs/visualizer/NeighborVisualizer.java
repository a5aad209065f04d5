package rs.visualizer;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.text.DecimalFormat;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import app.Config;
import app.ResourceStrings;
import rs.manager.Neighbor;
import rs.manager.NeighborManager;
import rs.visualizer.util.GraphNode;
import rs.visualizer.util.GraphPanel;
import rs.visualizer.util.NodeFactory;

/**
 * 隣接ノードのビジュアライザ.
 * 
 * 自ノードを根として隣接ノードをグラフで表示し、再生セグメント数や転送レートを表示する。
 */
public class NeighborVisualizer extends JPanel implements NodeFactory {

    //
    // Constants
    //

    /** serialVersionUID. */
    private static final long serialVersionUID = 1L;

    /** ノード画像の大きさ. */
    private static final int IMAGE_SIZE = 32;

    /** ノード画像として表示するファイルの最大サイズ (byte). */
    private static final long MAX_FILE_SIZE = 64 * 1024;

    //
    // Members
    //

    /** 隣接ノードのグラフ. */
    private GraphPanel graph;

    /** 自ノード (グラフの根) の ID. */
    private String localId;

    /** マネージャ. */
    private volatile NeighborManager manager;

    /** 画像を受け取っていないノードの画像. */
    private Image defaultImage;

    private JLabel segSLabel = new JLabel();

    private JLabel segFLabel = new JLabel();

    private JLabel rateLabel = new JLabel();

    private JLabel upLimitLabel = new JLabel();

    private JLabel upRateLabel = new JLabel();

    private JLabel downRateLabel = new JLabel();

    private JLabel upTotalLabel = new JLabel();

    private JLabel downTotalLabel = new JLabel();

    private JLabel upperLabel = new JLabel();

    private JLabel lowerLabel = new JLabel();

    /** ファイル受信の通知. */
    private JLabel fileLabel = new JLabel();

    private DecimalFormat format = new DecimalFormat("0.0");

    //
    // Constructor
    //

    /** コンストラクタ. */
    public NeighborVisualizer() {
        this.graph = new GraphPanel(this);
        this.graph.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                if (NeighborVisualizer.this.localId != null) {
                    NeighborVisualizer.this.graph.layoutFromNode(NeighborVisualizer.this.localId);
                }
            }
        });

        File file = new File(Config.defaultImagePath);
        if (file.isFile()) {
            try {
                this.defaultImage = ImageIO.read(file);
            }
            catch (IOException e) {
                Config.logHandler.logError("NeighborVisualizer#NeighborVisualizer", e);
            }
        }

        JPanel labels = new JPanel(new GridLayout(0, 2));
        labels.add(this.segSLabel);
        labels.add(this.segFLabel);
        labels.add(this.rateLabel);
        labels.add(this.upLimitLabel);
        labels.add(this.upRateLabel);
        labels.add(this.downRateLabel);
        labels.add(this.upTotalLabel);
        labels.add(this.downTotalLabel);
        labels.add(this.upperLabel);
        labels.add(this.lowerLabel);

        JPanel south = new JPanel(new BorderLayout());
        south.add(labels, BorderLayout.CENTER);
        south.add(this.fileLabel, BorderLayout.SOUTH);

        setLayout(new BorderLayout());
        add(this.graph, BorderLayout.CENTER);
        add(south, BorderLayout.SOUTH);

        showCounts(0, 0);
        showUpdate(0, 0, 0, -1, 0, 0, 0, 0);
    }

    //
    // Methods
    //

    /**
     * 初期化する. グラフを自ノードだけにする.
     * 
     * @param localAddress
     *            自ノードのアドレス (ip:port)
     * @param neighbors
     *            隣接ノード一覧
     * @param uppers
     *            上流ノード一覧
     * @param manager
     *            マネージャ
     */
    public void initialize(final String localAddress, Map neighbors, Map uppers, NeighborManager manager) {
        final int upperCount;
        synchronized (uppers) {
            upperCount = uppers.size();
        }
        this.manager = manager;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                NeighborVisualizer.this.localId = localAddress;
                NeighborVisualizer.this.graph.clearGraph();
                NeighborVisualizer.this.graph.getOrCreateNode(localAddress);
                NeighborVisualizer.this.graph.layoutFromNode(localAddress);
                NeighborVisualizer.this.upperLabel.setText("upper: " + upperCount);
            }
        });
    }

    /**
     * 隣接ノードを追加する.
     * 
     * @param neighbor
     *            隣接ノード
     */
    public void addNeighbor(Neighbor neighbor) {
        final String id = idOf(neighbor);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (NeighborVisualizer.this.localId != null) {
                    NeighborVisualizer.this.graph.addEdge(NeighborVisualizer.this.localId, id, 1);
                    NeighborVisualizer.this.graph.layoutFromNode(NeighborVisualizer.this.localId);
                }
            }
        });
    }

    /**
     * 隣接ノードを削除する.
     * 
     * @param neighbor
     *            隣接ノード
     */
    public void removeNeighbor(Neighbor neighbor) {
        final String id = idOf(neighbor);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                NeighborVisualizer.this.graph.removeNode(id);
                if (NeighborVisualizer.this.localId != null) {
                    NeighborVisualizer.this.graph.layoutFromNode(NeighborVisualizer.this.localId);
                }
            }
        });
    }

    /**
     * 上流・下流ノード数を表示する.
     * 
     * @param uppers
     *            上流ノード数
     * @param lowers
     *            下流ノード数
     */
    public void updateCounts(int uppers, int lowers) {
        showCounts(uppers, lowers);
    }

    /**
     * 上流・下流ノード数を表示する.
     * 
     * @param uppers
     *            上流ノード数 (-1 なら変更しない)
     * @param lowers
     *            下流ノード数 (-1 なら変更しない)
     */
    public void updateNeighborCount(int uppers, int lowers) {
        showCounts(uppers, lowers);
    }

    /**
     * 隣接ノードから受け取ったファイルをそのノードの画像として表示する.
     * 
     * @param neighbor
     *            送ってきた隣接ノード
     * @param path
     *            保存したファイルのパス
     */
    public void showNeighborFile(Neighbor neighbor, String path) {
        final String id = idOf(neighbor);
        File file = new File(path);
        if (file.length() > MAX_FILE_SIZE) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    NeighborVisualizer.this.fileLabel.setText(id + ": " + ResourceStrings.nVisFileTooLarge);
                }
            });
            return;
        }

        final Image image;
        try {
            image = ImageIO.read(file);
        }
        catch (IOException e) {
            Config.logHandler.logError("NeighborVisualizer#showNeighborFile", e);
            return;
        }
        if (image == null) {
            return;
        }

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                ((NeighborNode) NeighborVisualizer.this.graph.getOrCreateNode(id)).setImage(image);
                NeighborVisualizer.this.graph.repaint();
            }
        });
    }

    /**
     * 再生状況と転送レートを表示する. バッファのスライダから毎周期呼ばれる.
     * 
     * @param played
     *            再生したセグメント数
     * @param failed
     *            再生に失敗したセグメント数
     * @param kBps
     *            受信スループット (KB/s)
     */
    public void update(int played, int failed, double kBps) {
        NeighborManager nm = this.manager;
        if (nm == null) {
            showUpdate(played, failed, kBps, -1, 0, 0, 0, 0);
            return;
        }
        double upLimit = -1;
        if (nm.getBandwidthLimiter() != null) {
            upLimit = nm.getBandwidthLimiter().getBandwidth();
        }
        // NeighborManager の In は書き込み (送信) 側、Out は読み込み (受信) 側の合計。
        showUpdate(played, failed, kBps, upLimit, nm.getTotalRateIn(), nm.getTotalRateOut(),
                nm.getTotalCountIn(), nm.getTotalCountOut());
    }

    /**
     * 隣接ノードのグラフノードを生成する.
     * 
     * {@inheritDoc}
     */
    public GraphNode create(String id) {
        NeighborNode node = new NeighborNode(id);
        node.setImage(this.defaultImage);
        return node;
    }

    private void showCounts(final int uppers, final int lowers) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (uppers != -1) {
                    NeighborVisualizer.this.upperLabel.setText("upper: " + uppers);
                }
                if (lowers != -1) {
                    NeighborVisualizer.this.lowerLabel.setText("lower: " + lowers);
                }
            }
        });
    }

    private void showUpdate(final int played, final int failed, final double kBps, final double upLimit,
            final double upRate, final double downRate, final int upTotal, final int downTotal) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                NeighborVisualizer.this.segSLabel.setText(ResourceStrings.nVisSegS + " " + played);
                NeighborVisualizer.this.segFLabel.setText(ResourceStrings.nVisSegF + " " + failed);
                NeighborVisualizer.this.rateLabel.setText(ResourceStrings.nVisRate + " " + format.format(kBps));
                NeighborVisualizer.this.upLimitLabel.setText(ResourceStrings.nVisUpLimit + " "
                        + (upLimit < 0 ? "-" : format.format(upLimit)));
                NeighborVisualizer.this.upRateLabel.setText(ResourceStrings.nVisUpRate + " " + format.format(upRate));
                NeighborVisualizer.this.downRateLabel.setText(ResourceStrings.nVisDownRate + " " + format.format(downRate));
                NeighborVisualizer.this.upTotalLabel.setText(ResourceStrings.nVisUpTotal + " " + (upTotal / 1024));
                NeighborVisualizer.this.downTotalLabel.setText(ResourceStrings.nVisDownTotal + " " + (downTotal / 1024));
            }
        });
    }

    private static String idOf(Neighbor neighbor) {
        InetSocketAddress address = neighbor.getAddress();
        return address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    /**
     * 画像を表示できるグラフノード.
     */
    private static class NeighborNode extends GraphNode {

        private static final long serialVersionUID = 1L;

        private Image image;

        NeighborNode(String id) {
            super(id);
        }

        void setImage(Image image) {
            this.image = image;
            if (image != null) {
                setNodeSize(IMAGE_SIZE, IMAGE_SIZE);
            }
        }

        public void paint(Graphics g) {
            if (this.image != null) {
                g.drawImage(this.image, 0, 0, getSize().width, getSize().height, this);
            }
            else {
                super.paint(g);
            }
        }
    }
}
