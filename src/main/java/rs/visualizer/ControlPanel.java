/*
 * Shows one "play" button on a dark grey panel. When a WmpController has been set, a click logs
 * and launches a WmpLauncher on that controller's port. Clicks before setServer do nothing.
 */
package rs.visualizer;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

import app.Config;
import rs.i.WmpController;
import rs.player.wm.WmpLauncher;

/**
 * 再生などのコントロールを行うパネル .
 * 
 */
public class ControlPanel extends JPanel implements ActionListener {

    //
    // Members
    //

    /** serialVersionUID. */
    private static final long serialVersionUID = 1L;

    /** 再生ボタン. */
    private JButton playBtn;

    /** サーバー情報. */
    private WmpController server;
    
    //
    // Constructor
    //

    /** コンストラクタ. */
    public ControlPanel() {
        this.playBtn = new JButton("play");
        this.playBtn.addActionListener(this);

        add(this.playBtn);
        setBackground(Color.DARK_GRAY);
    }

    //
    // Methods
    //

    /**
     * サーバーを設定する.
     * 
     * @param server
     *            サーバ情報
     */
    public void setServer(WmpController server) {
        // Until this is called, the play button has no effect.
        this.server = server;
    }

    /**
     * ボタンクリックイベント.
     * 
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed(ActionEvent arg0) {
        if (this.server != null) {
            Config.logHandler.info("controlpanel: execwmplayer");

            // A new launcher is created for every click, so each click launches again.
            WmpLauncher wmpLauncher = new WmpLauncher();
            wmpLauncher.launchWithPort(server.getPort());
        }
    }

}
