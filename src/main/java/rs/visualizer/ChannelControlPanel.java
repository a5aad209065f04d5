/*
 * Lays out a horizontal row with a channel id field and join and leave buttons, and forwards each
 * click to the ChannelManager along with the trimmed field text. The join button is added only
 * when Config.applicationMode is false, although its listener is registered either way. Failures
 * from the manager are logged rather than passed on to the Swing event thread.
 */
package rs.visualizer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import app.ChannelManager;
import app.Config;

/**
 * チャンネルの参加/退出を制御する購読コントロールパネル.
 * 
 */
public class ChannelControlPanel extends JPanel implements ActionListener {

    //
    // Members
    //

    /** serialVersionUID. */
    private static final long serialVersionUID = 1L;

    private JLabel label;

    private JTextField txt;

    private JButton joinBtn;

    private JButton leaveBtn;

    /**
     * Receives every join and leave request from this panel.
     */
    private ChannelManager manager;

    //
    // Constructor
    //

    /**
     * コンストラクタ.
     * 
     * @param manager
     *            管理対象のマネージャ
     */
    public ChannelControlPanel(ChannelManager manager) {
        this.manager = manager;

        this.label = new JLabel("ch.");
        // Twenty is the field's preferred width in columns, not a length limit.
        this.txt = new JTextField(20);
        this.joinBtn = new JButton("join");
        this.joinBtn.addActionListener(this);
        this.leaveBtn = new JButton("leave");
        this.leaveBtn.addActionListener(this);

        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        add(this.label);
        add(this.txt);

        if (!Config.applicationMode) {
            add(this.joinBtn);
        }

        add(this.leaveBtn);
    }

    //
    // Methods
    //

    /**
     * クリックイベントのハンドラ.
     * 
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        // An empty or all-blank field still reaches the manager, as an empty id.
        String channelId = this.txt.getText();
        if (channelId != null) {
            channelId = channelId.trim();
        }

        try {
            if (channelId != null) {
                // The panel is registered only on its two buttons, so the source is always one of
                // them.
                if (event.getSource().equals(this.joinBtn)) {
                    this.manager.joinChannelById(channelId);

                }
                else if (event.getSource().equals(this.leaveBtn)) {
                    this.manager.leaveChannel(channelId);
                }
            }
        }
        catch (Exception e) {
            // Any exception from joining or leaving is logged, and the panel stays usable.
            Config.logHandler.logException("ChannelControlPanel#actionPerformed", e);
        }
    }
}
