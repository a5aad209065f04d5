package rs.visualizer;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

/**
 * チャンネルのタブ窓に各ビジュアライザを配置し、チャンネルに結びつけるために渡す.
 * 
 */
public class VisualizerBinding {

    //
    // Members
    //

    /** バッファのビジュアライザ. */
    private final BufferVisualizer bufferVisualizer = new BufferVisualizer();

    /** 隣接ノードのビジュアライザ. */
    private final NeighborVisualizer neighborVisualizer = new NeighborVisualizer();

    /** mCache のビジュアライザ. */
    private final MCacheVisualizer mCacheVisualizer = new MCacheVisualizer();

    /** チャット. */
    private final ChatVisualizer chatVisualizer = new ChatVisualizer();

    /** 再生ボタン. */
    private final ControlPanel controlPanel = new ControlPanel();

    //
    // Constructor
    //

    /**
     * コンストラクタ. タブ窓に各ビジュアライザを配置する.
     * 
     * @param tab
     *            チャンネルのタブ窓
     */
    public VisualizerBinding(final JPanel tab) {
        this.bufferVisualizer.setPreferredSize(new Dimension(0, 30));
        this.chatVisualizer.setPreferredSize(new Dimension(0, 80));

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JSplitPane graphs = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                        VisualizerBinding.this.neighborVisualizer, VisualizerBinding.this.mCacheVisualizer);
                graphs.setResizeWeight(0.7);
                JSplitPane main = new JSplitPane(JSplitPane.VERTICAL_SPLIT, graphs,
                        VisualizerBinding.this.chatVisualizer);
                main.setResizeWeight(0.8);

                tab.setLayout(new BorderLayout());
                tab.add(VisualizerBinding.this.bufferVisualizer, BorderLayout.NORTH);
                tab.add(main, BorderLayout.CENTER);
                tab.add(VisualizerBinding.this.controlPanel, BorderLayout.SOUTH);
                tab.revalidate();
            }
        });
    }

    //
    // Methods
    //

    /** @return バッファのビジュアライザ (SegmentBuffer に設定する) */
    public BufferVisualizer getBufferVisualizer() {
        return this.bufferVisualizer;
    }

    /** @return 隣接ノードのビジュアライザ (SegmentBuffer と NeighborManager に設定する) */
    public NeighborVisualizer getNeighborVisualizer() {
        return this.neighborVisualizer;
    }

    /** @return mCache のビジュアライザ (NeighborManager に設定する) */
    public MCacheVisualizer getMCacheVisualizer() {
        return this.mCacheVisualizer;
    }

    /** @return チャット (NeighborManager に設定する) */
    public ChatVisualizer getChatVisualizer() {
        return this.chatVisualizer;
    }

    /** @return 再生ボタンのパネル (SegmentBuffer のリクエスタを設定する) */
    public ControlPanel getControlPanel() {
        return this.controlPanel;
    }
}
