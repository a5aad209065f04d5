/*
 * Draws a SequenceState as a row of bars, one per slot in a window of Config.poolSize sequence
 * numbers starting at the model's first sequence number. A slot's lower half shows its known
 * entry, and its upper half shows its seen entry. Each bar is coloured from the host:port of the
 * address tied to the slot, turned into a colour by Md5Hash and kept in a small cache; a slot with
 * no address is drawn green. Painting goes to an offscreen image that is rebuilt when the panel
 * size changes and then copied to the screen. setModel swaps the model under the panel's monitor,
 * and drawing reads the model under that same monitor.
 */
package rs.visualizer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;

import app.Config;
import rs.buffer.SequenceState;
import rs.util.Md5Hash;

/**
 * バッファのビジュアライザ .
 *
 */
public class BufferVisualizer extends JPanel {

    //
    // Constants
    //

    private static final int MAX_CACHED_COLORS = 30;

    /** serialVersionUID. */
    private static final long serialVersionUID = 1L;

    //
    // Members
    //

    private Image offscreen;

    /**
     * Size the offscreen image was created for, compared with the panel size on every paint.
     */
    private Dimension offscreensize;

    /**
     * Graphics of the offscreen image, disposed and replaced whenever the image is recreated.
     */
    private Graphics offgraphics;

    /**
     * Set by paint from the current size and then read by drawBars, so it is only valid during a
     * paint.
     */
    private int width;

    private int height;

    // モデル
    private SequenceState model;

    /**
     * Maps a "host:port" key to its colour and is cleared once it holds MAX_CACHED_COLORS entries.
     */
    private Map colorCache;

    //
    // Constructor
    //

    /** ビジュアライザのコンストラクタ. */
    public BufferVisualizer() {
        colorCache = new HashMap();
        // A non-opaque panel has no background fill from super.paint, so the bars copied to the
        // screen just before are not painted over.
        setOpaque(false);
    }

    //
    // Methods
    //

    /**
     * パネルの描画メソッド.
     * 
     * {@inheritDoc}
     */
    @Override
    public synchronized void paint(Graphics g) {
        Dimension d = getSize();
        this.width = d.width;
        this.height = d.height;

        // Make sure we have a valid offscreen image
        if ((this.offscreen == null) || (d.width != this.offscreensize.width)
                || (d.height != this.offscreensize.height)) {
            // Recreated on the first paint and on any resize. The old Graphics is disposed so the
            // context for the replaced image is released.
            this.offscreen = createImage(d.width, d.height);
            this.offscreensize = d;
            if (this.offgraphics != null) {
                this.offgraphics.dispose();
            }
            this.offgraphics = this.offscreen.getGraphics();
            this.offgraphics.setFont(getFont());
        }

        // Paint the bars
        drawBars(this.offgraphics);

        // Copy the offscreen image onto the screen.
        if (g.drawImage(this.offscreen, 0, 0, null, this)) {
            // Paints borders and children on top only once drawImage reports the image as fully
            // drawn.
            super.paint(g);
        }
    }

    /**
     * グラフを描画する.
     * 
     * @param graphics
     *            グラッフィクス
     */
    private void drawBars(Graphics graphics) {
        int windowSize = Config.poolSize;

        // Example: a width of 300 with poolSize 100 gives w = 3.0. Bar i then starts at x = 3i+1
        // with width 4, overlapping its neighbour by one pixel so that fractional widths leave no
        // gaps.
        double w = (double) this.width / windowSize;

        graphics.setColor(Color.WHITE);
        // The background is cleared to white, so slots that are neither known nor seen stay white.
        graphics.fillRect(0, 0, this.width, this.height);

        // 中は読み取りのみなので出来るだけ同期を小さくする。
        synchronized (this) {
            if (this.model != null) {
                int first = this.model.getFirstSeq();
                // Example: a height of 101 gives halfHeight 50, so a lower-half bar is 51 pixels
                // tall.
                int halfHeight = (int) (this.height * 0.5);
                int barWidth = (int) w + 1;
                int x = 0;

                InetSocketAddress address;

                for (int i = 0; i < windowSize; i++) {
                    x = (int) (i * w) + 1;

                    // A slot that is known and seen shows two colours, one that is only known
                    // fills the lower half, and one that is only seen fills the full height.
                    if (this.model.isKnown(first + i)) {
                        // 下地はアドレスの色で埋めてShareしていることを表す。
                        Color color = Color.GREEN;
                        address = this.model.getKnownAddress(first + i);
                        if (address != null) {
                            // The key is the numeric host address and port, so the same peer gets
                            // the same colour in every slot and on every repaint.
                            color = this.colorFor(address.getAddress().getHostAddress() + ":"
                                    + address.getPort());
                        }
                        graphics.setColor(color);
                        graphics.fillRect(x, halfHeight, barWidth, this.height - halfHeight);

                        // 受け取っている場合は上から棒を生やす。
                        if (this.model.isSeen(first + i)) {
                            color = Color.GREEN;
                            address = this.model.getSeenAddress(first + i);
                            if (address != null) {
                                color = this.colorFor(address.getAddress().getHostAddress() + ":"
                                        + address.getPort());
                            }
                            graphics.setColor(color);
                            graphics.fillRect(x, 0, barWidth, halfHeight);
                        }
                    }
                    else if (this.model.isSeen(first + i)) {
                        // 既に保持されている場合は上から全部埋めてあげる。
                        Color color = Color.GREEN;
                        address = this.model.getSeenAddress(first + i);
                        if (address != null) {
                            color = this.colorFor(address.getAddress().getHostAddress() + ":"
                                    + address.getPort());
                        }
                        graphics.setColor(color);
                        graphics.fillRect(x, 0, barWidth, this.height);                        
                    }
                }
            }
        }
    }

    /**
     * モデルを設定して再描画する.
     * 
     * @param model
     *            モデル
     */
    public void setModel(SequenceState model) {
        synchronized (this) {
            this.model = model;
        }

        // Called outside the lock; repaint only schedules painting, and paint then takes the lock
        // itself.
        repaint();
    }
    
    /**
     * Looks up and inserts under the cache's own lock. On a miss, if the cache already holds 30
     * entries, the whole cache is emptied first; for example, a 31st distinct key leaves the cache
     * with one entry.
     */
    private Color colorFor(String key) {
        Color ret = null;
        
        synchronized (this.colorCache) {
            ret = (Color) this.colorCache.get(key);
            
            if (ret == null) {
                ret = Md5Hash.toColor(key);
                
                if (this.colorCache.size() > MAX_CACHED_COLORS - 1) {
                    this.colorCache.clear();
                }
                
                this.colorCache.put(key, ret);
            }
        }
        
        return ret;
    }
}
