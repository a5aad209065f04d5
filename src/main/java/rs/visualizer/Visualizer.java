/*
 * Builds one Swing window per instance, with a channel control panel on top and a tabbed pane
 * holding one JPanel per channel host. The panels are kept in a map so tabs can be found and
 * removed by host name.
 */
package rs.visualizer;

import java.awt.BorderLayout;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import app.ChannelManager;
import app.Config;

public class Visualizer {

	private JFrame frame;
	private JTabbedPane tabbedPane;
	private Map panels;

	private static int windowCount = 0;
	
	public Visualizer(final ChannelManager controller, final String title) {
		initWindow(controller, title);
	}

	private void initWindow(final ChannelManager controller, final String title) {
		this.panels = new ConcurrentHashMap();
		this.tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		this.frame = new JFrame(title + " " + Config.version.toString()); //$NON-NLS-1$
		frame.getContentPane().setLayout(new BorderLayout());
		frame.getContentPane().add(tabbedPane, BorderLayout.CENTER);
		frame.getContentPane().add(new ChannelControlPanel(controller), BorderLayout.NORTH);
		frame.setSize(Config.minWidth, Config.minHeight);
		// Windows fill column by column. maxPartitions is how many fit vertically, and the static
		// windowCount yields column and row. Example: a 1080-pixel screen with minHeight 300 gives
		// 3 rows, so window count 3 goes to column 1, row 0. The floor of 1 avoids division by
		// zero when minHeight exceeds the screen.
		int maxPartitions = frame.getToolkit().getScreenSize().height / Config.minHeight;
		if(maxPartitions == 0) maxPartitions = 1; 
		final int x = windowCount / maxPartitions;
		final int y = windowCount % maxPartitions;
		frame.setLocation(x * Config.minWidth, y * Config.minHeight);
		windowCount++;
	}

	/**
	 * ウィンドウの可視状態を変更します。
	 * 
	 * @param visible trueで可視、falseで不可視。
	 */
	public void setFrameVisible(final boolean visible) {
		frame.setVisible(visible);
	}

	/**
	 * 新しいタブ窓を追加します。
	 * 
	 * @param host_of_channel タブ窓に表示するチャンネルホスト名
	 */
	public VisualizerBinding addTab(final String host_of_channel) {
		final JPanel panel = new JPanel();
		tabbedPane.addTab("ch." + host_of_channel, panel); //$NON-NLS-1$
		// ConcurrentHashMap rejects null keys, so a null host name throws here, after the tab has
		// been added.
		panels.put(host_of_channel, panel);
		return new VisualizerBinding(panel);
	}

	/**
	 * タブ窓を消去します。
	 * 
	 * @param host_of_channel タブ窓に表示しているチャンネルホスト名
	 */
	public void removeTab(final String host_of_channel) {
		final JPanel panel = (JPanel)panels.remove(host_of_channel);
		// An unknown host name returns null from the map and is ignored.
		if(panel != null)
			tabbedPane.remove(panel);
	}
	

	/**
	 * 指定されたキーのビジュアライザ窓を返します。
	 * 
	 * @param host_of_channel ビジュアライザ窓のキー
	 */
	public JPanel getPanel(final String host_of_channel) {
		return (JPanel)panels.get(host_of_channel);
	}
}
