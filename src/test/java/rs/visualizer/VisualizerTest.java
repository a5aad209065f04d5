package rs.visualizer;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.ChannelManager;
import app.Config;
import app.ResourceStrings;
import rs.Loopback;
import rs.buffer.SequenceState;
import rs.channel.Channel;
import rs.manager.NodeType;
import rs.util.Md5Hash;
import rs.visualizer.util.GraphPanel;

/** ビジュアライザの窓: タブとパネルへのデータ, ノード間のチャット, チャンネル・パネルからの参加と退出。 */
public class VisualizerTest {
	static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
	static Process encoder;
	static ChannelManager source;
	static ChannelManager user;
	static int srcPort;
	static boolean logEnabled, consoleEnabled;
	static Boolean showVisualizerOnJoin;

	@BeforeAll
	static void startPair() throws Exception {
		logEnabled = Config.logEnabled;
		consoleEnabled = Config.consoleEnabled;
		showVisualizerOnJoin = Config.showVisualizerOnJoin;
		Config.logEnabled = false;
		Config.consoleEnabled = false;
		Config.showVisualizerOnJoin = true; // -g: 参加したら窓を出す
		int encPort = Loopback.freePort();
		encoder = Loopback.startEncoder(encPort);
		srcPort = Loopback.freePort();
		source = new ChannelManager(LOOPBACK, srcPort, true, false);
		assertTrue(source.joinSourceChannel("og1", new InetSocketAddress("127.0.0.1", encPort), Loopback.freePort(), 0, null, null));
		user = join();
	}

	@AfterAll
	static void stop() throws Exception {
		try {
			close(user);
			close(source);
			encoder.destroy();
		} finally {
			Config.logEnabled = logEnabled;
			Config.consoleEnabled = consoleEnabled;
			Config.showVisualizerOnJoin = showVisualizerOnJoin;
		}
	}

	static ChannelManager join() throws Exception {
		ChannelManager node = new ChannelManager(LOOPBACK, Loopback.freePort(), true, false);
		assertEquals("og1", node.joinChannel("og1", new InetSocketAddress("127.0.0.1", srcPort), null, 0, 0, NodeType.USER, null, null));
		return node;
	}

	/** チャンネルを閉じ, 窓を片付ける。 */
	static void close(ChannelManager node) throws Exception {
		String title = node.getServer().getLocalAddress().getPort() + " " + Config.version;
		node.closeAllChannels();
		onEdt(() -> {
			for (Frame f : Frame.getFrames()) {
				if (f.getTitle().equals(title)) {
					f.dispose();
				}
			}
			return null;
		});
	}

	static <T> T onEdt(Callable<T> c) throws Exception {
		Object[] got = new Object[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				got[0] = c.call();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return (T) got[0];
	}

	static <T extends Component> List<T> find(Container root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				found.addAll(find((Container) c, type));
			}
		}
		return found;
	}

	/** ノードの窓 (タイトルは "<port> <version>")。 */
	static JFrame frameOf(ChannelManager node) throws Exception {
		String title = node.getServer().getLocalAddress().getPort() + " " + Config.version;
		Loopback.await(() -> {
			for (Frame f : Frame.getFrames()) {
				if (f.getTitle().equals(title) && f.isVisible()) {
					return true;
				}
			}
			return false;
		}, 5000);
		for (Frame f : Frame.getFrames()) {
			if (f.getTitle().equals(title) && f.isVisible()) {
				return (JFrame) f;
			}
		}
		return null;
	}

	static ChatVisualizer chatOf(ChannelManager node) {
		return ((Channel) node.getChannels().get("og1")).getNeighborManager().getChatVisualizer();
	}

	static String label(Container root, String prefix) throws Exception {
		return onEdt(() -> {
			for (JLabel l : find(root, JLabel.class)) {
				if (l.getText() != null && l.getText().startsWith(prefix)) {
					return l.getText();
				}
			}
			return null;
		});
	}

	static double number(String text) {
		return Double.parseDouble(text.substring(text.lastIndexOf(' ') + 1));
	}

	static int rgb(Color c) {
		return c.getRGB() & 0xffffff;
	}

	@Test
	public void windowShowsATabWhosePanelsFollowTheStream() throws Exception {
		JFrame frame = frameOf(user);
		assertNotNull(frame, "the window opens on join");
		JTabbedPane tabs = find(frame.getContentPane(), JTabbedPane.class).get(0);
		assertEquals(1, (int) onEdt(() -> tabs.getTabCount()));
		assertEquals("ch.og1", onEdt(() -> tabs.getTitleAt(0)));
		assertEquals(1, find(frame.getContentPane(), ChannelControlPanel.class).size());
		Container tab = onEdt(() -> (Container) tabs.getComponentAt(0));

		// 近傍グラフ: 自ノードと配信元, 上流の数, 受信量
		NeighborVisualizer neighbors = find(tab, NeighborVisualizer.class).get(0);
		GraphPanel graph = find(neighbors, GraphPanel.class).get(0);
		Loopback.await(() -> graph.getComponentCount() == 2, 5000);
		assertEquals("upper: 1", label(neighbors, "upper:"));
		Loopback.await(() -> {
			try {
				return number(label(neighbors, ResourceStrings.nVisDownTotal)) > 0;
			} catch (Exception e) {
				return false;
			}
		}, 20000); // 受信量は 7 秒ごとに数える

		// mCache の木に配信元
		JTree tree = find(find(tab, MCacheVisualizer.class).get(0), JTree.class).get(0);
		assertTrue((int) onEdt(() -> tree.getModel().getChildCount(tree.getModel().getRoot())) >= 1);

		// バッファの帯: 受け取ったセグメントは配信元の色
		BufferVisualizer strip = find(tab, BufferVisualizer.class).get(0);
		int sourceColor = rgb(Md5Hash.toColor("127.0.0.1:" + srcPort));
		Loopback.await(() -> {
			try {
				BufferedImage img = onEdt(() -> {
					BufferedImage i = new BufferedImage(strip.getWidth(), strip.getHeight(), BufferedImage.TYPE_INT_RGB);
					strip.paint(i.getGraphics());
					return i;
				});
				return (img.getRGB(2, img.getHeight() / 4) & 0xffffff) == sourceColor;
			} catch (Exception e) {
				return false;
			}
		}, 10000);

		// 再生ボタンは Windows Media Player をストリーム・ポートで起動しに行く
		List<String> lines = new ArrayList<String>();
		Handler h = new Handler() {
			public void publish(LogRecord r) {
				synchronized (lines) {
					lines.add(r.getMessage());
				}
			}
			public void flush() {
			}
			public void close() {
			}
		};
		Config.logHandler.addHandler(h);
		try {
			JButton play = find(find(tab, ControlPanel.class).get(0), JButton.class).get(0);
			onEdt(() -> {
				play.doClick();
				return null;
			});
			Loopback.await(() -> {
				synchronized (lines) {
					return lines.stream().anyMatch(l -> l.contains("ExecWMPlayer#run") && l.contains("wmplayer.exe"));
				}
			}, 5000);
		} finally {
			Config.logHandler.removeHandler(h);
		}
	}

	@Test
	public void getPanelFindsATabByItsChannelId() throws Exception {
		Visualizer v = onEdt(() -> new Visualizer(null, "panels"));
		onEdt(() -> v.addTab("og1"));
		assertNotNull(v.getPanel("og1"));
	}

	@Test
	public void aChatLineTypedOnOneNodeShowsOnTheOther() throws Exception {
		ChatVisualizer from = chatOf(user);
		ChatVisualizer to = chatOf(source);
		JTextField field = find(from, JTextField.class).get(0);
		SwingUtilities.invokeLater(() -> {
			field.setText("hello");
			field.postActionEvent();
		});
		// 最初の一行で名前を聞かれる
		Loopback.await(() -> {
			for (Window w : Window.getWindows()) {
				if (w.isVisible() && !find(w, JOptionPane.class).isEmpty()) {
					return true;
				}
			}
			return false;
		}, 5000);
		onEdt(() -> {
			for (Window w : Window.getWindows()) {
				if (w.isVisible()) {
					for (JOptionPane pane : find(w, JOptionPane.class)) {
						pane.setInputValue("alice");
						pane.setValue(JOptionPane.OK_OPTION);
					}
				}
			}
			return null;
		});
		JTextArea received = find(to, JTextArea.class).get(0);
		JTextArea sent = find(from, JTextArea.class).get(0);
		Loopback.await(() -> received.getText().contains("<alice>: hello"), 5000);
		Thread.sleep(300);
		assertEquals("<alice>: hello\n", onEdt(() -> received.getText()));
		assertEquals("<alice>: hello\n", onEdt(() -> sent.getText()));
	}

	@Test
	public void channelPanelLeavesAndJoinsById() throws Exception {
		ChannelManager node = join();
		try {
			JFrame frame = frameOf(node);
			JTabbedPane tabs = find(frame.getContentPane(), JTabbedPane.class).get(0);
			ChannelControlPanel panel = find(frame.getContentPane(), ChannelControlPanel.class).get(0);
			JTextField id = find(panel, JTextField.class).get(0);
			JButton joinBtn = null, leaveBtn = null;
			for (JButton b : find(panel, JButton.class)) {
				if (b.getText().equals("join")) joinBtn = b;
				if (b.getText().equals("leave")) leaveBtn = b;
			}
			final JButton join = joinBtn, leave = leaveBtn;
			assertNotNull(join, "join is shown outside legacy mode");
			assertEquals(1, (int) onEdt(() -> tabs.getTabCount()));

			onEdt(() -> {
				id.setText(" og1 ");
				leave.doClick();
				return null;
			});
			assertFalse(node.getChannels().containsKey("og1"));
			assertEquals(0, (int) onEdt(() -> tabs.getTabCount()));

			// id だけでは配信元が分からない: 参加せず, タブも出ない
			onEdt(() -> {
				join.doClick();
				return null;
			});
			assertTrue(node.getChannels().isEmpty());
			assertEquals(0, (int) onEdt(() -> tabs.getTabCount()));
		} finally {
			close(node);
		}
	}

	@Test
	public void bufferStripColoursMissingKnownAndSeenSegments() throws Exception {
		int poolSize = Config.poolSize;
		Config.poolSize = 16;
		try {
			InetSocketAddress a = new InetSocketAddress("127.0.0.1", 40001);
			InetSocketAddress b = new InetSocketAddress("127.0.0.1", 40002);
			SequenceState state = new SequenceState(100);
			state.setAddress(101, a); // 持っている隣接ノードを知っている
			state.putAddress(101, b); // そして受け取った
			state.markKnown(102);     // 持ち主のアドレスは不明
			state.putAddress(103, a); // 受け取っただけ
			state.markSeen(104);

			BufferVisualizer strip = new BufferVisualizer();
			JFrame f = new JFrame();
			try {
				BufferedImage img = onEdt(() -> {
					f.add(strip);
					f.pack(); // 画面には出さずに描ける状態にする
					strip.setSize(160, 20);
					strip.setModel(state);
					BufferedImage i = new BufferedImage(160, 20, BufferedImage.TYPE_INT_RGB);
					strip.paint(i.getGraphics());
					return i;
				});
				int white = 0xffffff, green = rgb(Color.GREEN);
				int ca = rgb(Md5Hash.toColor("127.0.0.1:40001")), cb = rgb(Md5Hash.toColor("127.0.0.1:40002"));
				// 各セグメントは幅 10 の棒: 上半分は受信, 下半分は既知
				int[][] expected = {
						{ white, white }, // 100: 欠け
						{ cb, ca },       // 101: 受信元の色の上に既知の持ち主の色
						{ white, green }, // 102: 既知だけ, アドレス不明は緑
						{ ca, ca },       // 103: 受信だけなら全部受信元の色
						{ green, green }, // 104: 受信元不明は緑
						{ white, white }, // 105: 欠け
				};
				for (int i = 0; i < expected.length; i++) {
					int x = i * 10 + 5;
					assertEquals(expected[i][0], img.getRGB(x, 4) & 0xffffff, "upper half of " + (100 + i));
					assertEquals(expected[i][1], img.getRGB(x, 15) & 0xffffff, "lower half of " + (100 + i));
				}
			} finally {
				onEdt(() -> {
					f.dispose();
					return null;
				});
			}
		} finally {
			Config.poolSize = poolSize;
		}
	}
}
