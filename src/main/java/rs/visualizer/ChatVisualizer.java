/*
 * Provides a chat panel with a read-only scrolling text area above an input field. Pressing Enter
 * trims the input and asks once for a user name if none is set. It then shows the line as "<name>:
 * text" locally, clears the field, and sends the same line as a ChatMessage over each neighbour's
 * control connection. The neighbour map and the NeighborManager are injected through setters, and
 * nothing is sent until a non-null map has been set. appendMessage and appendLine add lines to the
 * text area without sending anything.
 */
package rs.visualizer;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import app.Config;
import app.ResourceStrings;
import rs.manager.Neighbor;
import rs.manager.NeighborManager;
import rs.message.ChatMessage;

/**
 * チャットパネル.
 * 
 */
public class ChatVisualizer extends JPanel implements ActionListener {

    //
    // Members
    //

    /** serialVersionUID. */
    private static final long serialVersionUID = 1L;

    /** ユーザ名. */
    private String name = null;

    /** チャットエリアのスクロールペイン. */
    private JScrollPane chatPane;

    /** チャットエリア. */
    private JTextArea chatArea = new JTextArea();

    /** 入力エリア. */
    private JTextField txt;

    /** 隣人の集合. */
    private Map neighbors;

    /** マネージャ. */
    private NeighborManager manager;

    //
    // Constructors
    //

    /** コンストラクタ. */
    public ChatVisualizer() {
        this.chatArea.setEditable(false);
        this.chatPane = new JScrollPane(this.chatArea);
        this.txt = new JTextField();
        // JTextField fires its ActionListener when Enter is pressed, so Enter is what sends a
        // message.
        this.txt.addActionListener(this);

        setLayout(new BorderLayout());
        add(this.chatPane, BorderLayout.CENTER);
        add(this.txt, BorderLayout.SOUTH);
    }

    //
    // Methods
    //

    /**
     * クリックイベント.
     * 
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        String msg = this.txt.getText();

        if (msg != null) {
            msg = msg.trim();
        }

        // Input that is blank after trimming is ignored and leaves the field unchanged.
        if (msg != null && !msg.equals("")) {
            // 名前をまだ持っていない場合は入力を促す。
            if (this.name == null || this.name.equals("")) {
                // Returns null if the dialog is cancelled. The name then stays unset, and the next
                // message asks again.
                this.name = JOptionPane.showInputDialog(this, ResourceStrings.chatVisNamaeWoirete);
                if (this.name != null) {
                    this.name = this.name.trim();
                }
            }

            // 名前が設定されたら次へ。
            if (this.name != null && !this.name.equals("")) {
                // The same formatted line is shown locally and sent to neighbours.
                String line = "<" + this.name + ">: " + msg;
                appendLine(line);
                this.txt.setText("");

                // 近傍に通知する。
                if (this.neighbors != null) {
                    Neighbor[] nb = null;
                    // The neighbours are copied into an array while the map's lock is held, so the
                    // lock is not held during the sends below.
                    synchronized (this.neighbors) {
                        Collection c = this.neighbors.values();
                        nb = new Neighbor[c.size()];
                        c.toArray(nb);
                    }

                    ChatMessage cmsg = new ChatMessage(line, 2);
                    // The message's nonce is passed to the manager before any neighbour receives
                    // it. setManager must have been called by then, because manager has no null
                    // check here.
                    manager.wasRecentlyRequested(cmsg.getNonce());

                    for (int i = 0; i < nb.length; i++) {
                        // Each send has its own try, so an IOException on one connection is logged
                        // and the remaining neighbours still get the message.
                        try {
                            nb[i].getControlConnection().send(cmsg);
                        }
                        catch (IOException e1) {
                            Config.logHandler.error("ChatVisualizer#actionPerformed", e1);
                        }
                    }
                }
            }
            else {
                // Shown when no name was entered; the typed text stays in the field for another
                // try.
                appendLine(ResourceStrings.chatVisNoName);
            }
        }
    }

    /**
     * メッセージ追加.
     * 
     * @param name
     *            誰から
     * @param msg
     *            何を
     */
    public void appendMessage(String name, String msg) {
        // Uses the same "<name>: text" format as lines typed locally.
        this.chatArea.append("<" + name + ">: " + msg + "\n");
    }

    /**
     * 行追加.
     * 
     * @param line
     *            何を
     */
    public void appendLine(String line) {
        this.chatArea.append(line + "\n");
    }

    /**
     * 近傍をセットする.
     * 
     * @param map
     *            近傍
     */
    public void setNeighbors(Map map) {
        // Stores the caller's map itself, so later changes to it are seen, and sending
        // synchronizes on it.
        this.neighbors = map;
    }

    /**
     * マネージャを設定する.
     * 
     * @param manager
     *            マネージャ
     */
    public void setManager(NeighborManager manager) {
        this.manager = manager;
    }

}
