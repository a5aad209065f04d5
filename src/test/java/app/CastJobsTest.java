package app;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import rs.ChildJvm;
import rs.Loopback;
import rs.buffer.Segment;
import rs.channel.Channel;
import rs.encoder.EncoderThread;
import rs.manager.NodeType;
import rs.net.multicast.MulticastServer;
import rs.net.tcp.TcpConnector;
import rs.player.wm.WmpPacket;
import rs.upnp.UpnpConstants;
import rs.upnp.UpnpControlPoint;
import rs.util.ByteCodec;

/** og.jar のコマンド (-cast), og.jar 受信口, アプリケーション・モード (アラート, トレイ, syslog, UPnP, マルチキャスト)。Xvfb と xdotool が要る。 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class CastJobsTest {
	static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
	static Process encoder, gateway;
	static final List<String> gatewayLines = Collections.synchronizedList(new ArrayList<String>());
	static ChannelManager source;
	static int srcPort, castPort;
	static DatagramSocket syslog, castLog;
	static RSActionListener cast = new RSActionListener();
	static String applicationPath, syslogHost, upnpHost;
	static int syslogPort, upnpPort;
	static boolean applicationMode, upnpEnabled;
	static final java.time.Instant started = java.time.Instant.now();

	@BeforeAll
	static void start() throws Exception {
		Config.logEnabled = false;
		Config.consoleEnabled = false;
		applicationPath = Config.applicationPath;
		syslogHost = Config.syslogHost;
		syslogPort = Config.syslogPort;
		upnpHost = Config.upnpSearchHost;
		upnpPort = Config.upnpSearchPort;
		applicationMode = Config.applicationMode;
		upnpEnabled = Config.upnpEnabled;
		// アプリケーション・パス: トレイのアイコンだけを置いた一時フォルダ (config.xml は置かない)
		File app = Files.createTempDirectory("ogapp").toFile();
		Files.copy(new File("appdir/icon.png").toPath(), new File(app, "icon.png").toPath());
		Config.applicationPath = app.getPath() + "/";
		syslog = new DatagramSocket(0, LOOPBACK);
		castLog = new DatagramSocket(0, LOOPBACK);
		Config.syslogHost = "127.0.0.1";
		Config.syslogPort = syslog.getLocalPort();
		DatagramSocket free = new DatagramSocket(0, LOOPBACK);
		Config.upnpSearchHost = "127.0.0.1";
		Config.upnpSearchPort = free.getLocalPort();
		free.close();
		gateway = new ProcessBuilder("python3", "stubs/upnp_gateway.py", String.valueOf(Config.upnpSearchPort)).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(gateway.getInputStream()));
		new Thread(() -> {
			try {
				for (String l; (l = out.readLine()) != null;) gatewayLines.add(l);
			} catch (IOException e) {
			}
		}).start();
		int encPort = Loopback.freePort();
		encoder = Loopback.startEncoder(encPort);
		srcPort = Loopback.freePort();
		source = new ChannelManager(LOOPBACK, srcPort, false, false);
		source.joinSourceChannel("og1", new InetSocketAddress("127.0.0.1", encPort), Loopback.freePort(), 0, null, null);
	}

	@AfterAll
	static void stop() throws Exception {
		send("close");
		source.closeAllChannels();
		encoder.destroy();
		gateway.destroy();
		// キャスト開始が cmd.exe の代役で起こしたエンコーダ (このテストの間に 8787 で始まったもの) だけを終える
		ProcessHandle.allProcesses().filter(p -> p.info().commandLine().orElse("").endsWith("encoder.py 8787")
				&& p.info().startInstant().map(t -> t.isAfter(started)).orElse(false)).forEach(ProcessHandle::destroy);
		syslog.close();
		castLog.close();
		Config.applicationPath = applicationPath;
		Config.syslogHost = syslogHost;
		Config.syslogPort = syslogPort;
		Config.upnpSearchHost = upnpHost;
		Config.upnpSearchPort = upnpPort;
		Config.applicationMode = applicationMode;
		Config.upnpEnabled = upnpEnabled;
		Config.showVisualizerOnJoin = null;
	}

	static void cast(String line) {
		cast.actionPerformed(new ActionEvent(new Object(), ActionEvent.ACTION_FIRST, line));
	}

	/** og.jar のように 127.0.0.1:32190 へ一行送る。 */
	static void send(String line) throws Exception {
		try (Socket s = new Socket("127.0.0.1", Config.fallbackPort)) {
			new PrintWriter(s.getOutputStream(), true).println(line);
		}
	}

	static String received(DatagramSocket socket, String expected) throws Exception {
		socket.setSoTimeout(10000);
		byte[] buf = new byte[1024];
		while (true) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			socket.receive(p);
			String line = new String(buf, 0, p.getLength());
			if (line.contains(expected)) return line;
		}
	}

	static boolean serves(int port, String channel) {
		try {
			new TcpConnector().openConnection(channel, new InetSocketAddress("127.0.0.1", port)).close(null, false);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** キャストのノードのビジュアライザが表示されている */
	static boolean visualizerShown() {
		for (Frame f : Frame.getFrames())
			if (f.getTitle().equals(castPort + " " + Config.version) && f.isVisible()) return true;
		return false;
	}

	static String xdotool(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add("xdotool");
		Collections.addAll(cmd, args);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes()).trim();
		p.waitFor();
		return out;
	}

	/** 表示中の SWT のダイアログを待ち, その OK (下端の中央) を押す。 */
	static void clickAlertOk() throws Exception {
		String[] found = new String[1];
		Loopback.await(() -> {
			try {
				found[0] = xdotool("search", "--onlyvisible", "--class", "SWT");
				return !found[0].isEmpty();
			} catch (Exception e) {
				return false;
			}
		}, 10000);
		String id = found[0].split("\\s+")[0];
		String geometry = xdotool("getwindowgeometry", id);
		String[] size = geometry.substring(geometry.indexOf("Geometry: ") + 10).trim().split("x");
		xdotool("mousemove", "--window", id, String.valueOf(Integer.parseInt(size[0]) / 2), String.valueOf(Integer.parseInt(size[1]) - 15), "click", "1");
		Loopback.await(() -> {
			try {
				return xdotool("search", "--onlyvisible", "--class", "SWT").isEmpty();
			} catch (Exception e) {
				return false;
			}
		}, 5000);
	}

	@Test
	@Order(0)
	public void receiverStopEndsItsThreads() throws Exception {
		// 最初のキャストより前: 32190 はまだ空いている
		rs.util.CommandServer receiver = new rs.util.CommandServer(null);
		receiver.start();
		receiver.stop();
		Loopback.await(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getName().equals("Command Server") || t.getName().equals("Command Server(Exector)")), 5000);
	}

	@Test
	@Order(1)
	public void castJoinPlaysAndLogsInApplicationMode() throws Exception {
		int wm = Loopback.freePort();
		castPort = Loopback.freePort();
		cast("cast://ch=og1&source=127.0.0.1:" + srcPort + "&port=" + wm + "&srcPort=" + castPort
				+ "&log=127.0.0.1:" + castLog.getLocalPort());
		assertTrue(Config.applicationMode, "every cast runs in application mode");
		assertTrue(new String(Loopback.play(wm, 2), "ISO-8859-1").contains("$D"));
		// syslog: 設定された送り先と log= の送り先の両方に JOIN が届く
		assertTrue(received(syslog, "[JOIN]").contains("CH=og1"));
		assertTrue(received(castLog, "[JOIN]").contains("CH=og1"));
		// UPnP: 参加の後でこのノードのポートを対応づける
		Loopback.await(() -> gatewayLines.stream().anyMatch(l -> l.startsWith("AddPortMapping " + castPort + "/TCP")), 15000);
	}

	@Test
	@Order(2)
	public void receiverCarriesOutLinesOnTheSameNode() throws Exception {
		File opened = new File("rundll32.log");
		opened.delete();
		try {
			send("cast://openurl=http://example.invalid/og");
			Loopback.await(() -> opened.exists(), 10000);
			assertEquals("http://example.invalid/og", Files.readAllLines(opened.toPath()).get(0));
		} finally {
			opened.delete();
		}
		send("status");
		Loopback.await(CastJobsTest::visualizerShown, 10000);
		assertTrue(serves(castPort, "og1"));
		send("leaveAll");
		Loopback.await(() -> !serves(castPort, "og1"), 10000);
	}

	@Test
	public void openurlAsTheFirstCastOfAProcess(@TempDir File dir) throws Exception {
		ChildJvm.run(dir, 20000, "app.RSMain", "-cast", "cast://openurl=http://example.invalid/first");
		File opened = new File(dir, "rundll32.log");
		Loopback.await(() -> opened.exists(), 5000);
		assertEquals("http://example.invalid/first", Files.readAllLines(opened.toPath()).get(0));
	}

	@Test
	@Order(3)
	public void castStartAndStopTheEncoderAndSourceChannel() throws Exception {
		int port = Loopback.freePort();
		send("cast://castID=9&ch=og9&encAddr=127.0.0.1&encPort=8787&srcPort=" + port + "&bitrate=148");
		Loopback.await(() -> serves(port, "og9"), 30000);
		Loopback.await(() -> gatewayLines.stream().anyMatch(l -> l.startsWith("AddPortMapping " + port + "/TCP")), 15000);
		assertFalse(serves(port, "og1"), "a cast start leaves the joined channels");
		send("cast://castID=9&ch=og9&del=1");
		Loopback.await(() -> !serves(port, "og9"), 10000);
		assertTrue(Config.castStopping, "stopping: the encoder going away raises no alert");
		Config.castStopping = false;
	}

	/** 偽のゲートウェイ (SSDP の応答と説明文書) に向けて discover() を走らせる。説明文書は最初の failures 回 404。 */
	static boolean discoverVia(UpnpControlPoint cp, boolean otherDeviceFirst, int failures) throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		int[] fetched = new int[1];
		http.createContext("/desc.xml", ex -> {
			byte[] body = ("<root><device><serviceList><service><serviceType>" + UpnpConstants.WAN_IP_SERVICE_TYPE
					+ "</serviceType><controlURL>/ctl</controlURL></service></serviceList></device></root>").getBytes();
			if (++fetched[0] <= failures) {
				ex.sendResponseHeaders(404, -1);
			} else {
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
			}
			ex.close();
		});
		http.start();
		DatagramSocket ssdp = new DatagramSocket(0, LOOPBACK);
		String ok = "HTTP/1.1 200 OK\r\nST: " + UpnpConstants.WAN_IP_SERVICE_TYPE + "\r\nLOCATION: http://127.0.0.1:"
				+ http.getAddress().getPort() + "/desc.xml\r\n\r\n";
		new Thread(() -> {
			byte[] buf = new byte[2048];
			try {
				while (true) {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					ssdp.receive(p);
					if (!new String(buf, 0, p.getLength()).contains(UpnpConstants.WAN_IP_CONNECTION)) continue;
					if (otherDeviceFirst) {
						byte[] other = "HTTP/1.1 404 Not Found\r\n\r\n".getBytes(); // ゲートウェイでない機器
						ssdp.send(new DatagramPacket(other, other.length, p.getSocketAddress()));
					}
					ssdp.send(new DatagramPacket(ok.getBytes(), ok.length(), p.getSocketAddress()));
				}
			} catch (IOException e) {
			}
		}).start();
		int port = Config.upnpSearchPort;
		Config.upnpSearchPort = ssdp.getLocalPort();
		try {
			FutureTask<Boolean> found = new FutureTask<Boolean>(cp::discover);
			new Thread(found).start();
			return found.get(30, TimeUnit.SECONDS);
		} finally {
			Config.upnpSearchPort = port;
			ssdp.close();
			http.stop(0);
		}
	}

	@Test
	public void upnpDiscoveryRetriesUntilTheDescriptionGivesAControlUrl() throws Exception {
		UpnpControlPoint cp = new UpnpControlPoint();
		assertTrue(discoverVia(cp, false, 3), "the fourth of five attempts finds it");
		assertTrue(cp.getControlUrl().endsWith("/ctl"), cp.getControlUrl());
	}

	@Test
	public void upnpDiscoveryReadsTheGatewayAfterAnotherDevicesAnswer() throws Exception {
		UpnpControlPoint cp = new UpnpControlPoint();
		assertTrue(discoverVia(cp, true, 0));
		assertTrue(cp.getControlUrl().endsWith("/ctl"), cp.getControlUrl());
	}

	@Test
	@Order(4)
	public void badValuesGiveThePageErrorAlertAndTheNodeGoesOn() throws Exception {
		for (String line : new String[] { "cast://ch=og1&port=abc", "cast://ch=og1&source=127.0.0.1", "ch=og1", "cast://" }) {
			Thread t = new Thread(() -> cast(line));
			t.start();
			clickAlertOk();
			t.join(5000);
			assertFalse(t.isAlive(), line);
		}
		send("cast://openurl=http://example.invalid/still");
		Loopback.await(() -> new File("rundll32.log").exists(), 10000);
		new File("rundll32.log").delete();
	}

	@Test
	@Order(5)
	public void trayMenuShowsVersionAndState() throws Exception {
		Display display = Display.getDefault(); // トレイのディスプレイ
		for (Frame f : Frame.getFrames()) f.setVisible(false);
		xdotool("mousemove", "400", "400");
		display.syncExec(() -> display.getSystemTray().getItem(0).notifyListeners(SWT.MenuDetect, new org.eclipse.swt.widgets.Event()));
		Thread.sleep(500);
		xdotool("mousemove_relative", "20", "40", "click", "1"); // 2番目の項目: 状態
		Loopback.await(CastJobsTest::visualizerShown, 10000);
		// 1番目の項目: バージョン情報の窓
		xdotool("mousemove", "400", "400");
		display.syncExec(() -> display.getSystemTray().getItem(0).notifyListeners(SWT.MenuDetect, new org.eclipse.swt.widgets.Event()));
		Thread.sleep(500);
		xdotool("mousemove_relative", "20", "12", "click", "1");
		Loopback.await(() -> {
			try {
				return !xdotool("search", "--onlyvisible", "--name", "バージョン情報").isEmpty();
			} catch (Exception e) {
				return false;
			}
		}, 10000);
		// 窓の OK はこの大きさでは隠れるので, トレイのスレッドで閉じる
		display.syncExec(() -> {
			for (org.eclipse.swt.widgets.Shell shell : display.getShells())
				if (shell.getText().equals("バージョン情報")) shell.close();
		});
		Loopback.await(() -> {
			try {
				return xdotool("search", "--onlyvisible", "--name", "バージョン情報").isEmpty();
			} catch (Exception e) {
				return false;
			}
		}, 10000);
	}

	@Test
	@Order(0)
	public void multicastPacketReachesTheChannelBuffer() throws Exception {
		ChannelManager user = new ChannelManager(LOOPBACK, Loopback.freePort(), false, false);
		try {
			user.joinChannel("og1", new InetSocketAddress("127.0.0.1", srcPort), null, 0, 0, NodeType.USER, null, null);
			Channel ch = (Channel) user.getChannels().get("og1");
			int seq = ch.getPipeline().getBaseSeq() + Config.poolSize - 1;
			byte[] media = new byte[100];
			media[12] = '$';
			media[13] = 'D';
			byte[] segment = new Segment(seq, new WmpPacket[] { new WmpPacket(media) }).toBytes();
			byte[] packet = new byte[5 + segment.length];
			ByteCodec.writeUtf("og1", packet, 0);
			System.arraycopy(segment, 0, packet, 5, segment.length);
			user.onPacket(packet, 0, packet.length);
			assertEquals(1, ch.getPipeline().getSegment(seq).getFragments().length);
		} finally {
			user.closeAllChannels();
		}
	}

	@Test
	@Order(0)
	public void stoppingTheMulticastReceiverFreesItsPort() throws Exception {
		int port = Loopback.freePort();
		MulticastServer server = new MulticastServer(InetAddress.getByName("224.3.32.5"), port);
		server.start();
		Thread.sleep(200); // 受信待ちに入るまで
		server.stop();
		// 受信待ちのまま止めてもソケットは閉じ, ポートは空く
		Loopback.await(() -> {
			try {
				new DatagramSocket(port).close();
				return true;
			} catch (IOException e) {
				return false;
			}
		}, 5000);
	}

	@Test
	@Order(6)
	public void encoderErrorLinesSetTheAlertFlag() throws Exception {
		boolean busy = Config.encoderPortBusy;
		new Socket("127.0.0.1", 8787).close(); // キャスト開始のエンコーダがまだ 8787 を使っている
		try {
			new EncoderThread(148).run();
			assertTrue(Config.encoderPortBusy, "a busy broadcast port gives ERROR_PORT");
		} finally {
			Config.encoderPortBusy = busy;
		}
	}

	@Test
	@Order(7)
	public void wmJoinOnABusyPlayerPortTellsThePortBound() throws Exception {
		List<String> lines = Collections.synchronizedList(new ArrayList<String>());
		java.util.logging.Handler h = new java.util.logging.Handler() {
			public void publish(java.util.logging.LogRecord r) {
				lines.add(r.getMessage());
			}
			public void flush() {
			}
			public void close() {
			}
		};
		Config.logHandler.addHandler(h);
		try (java.net.ServerSocket busy = new java.net.ServerSocket(0)) {
			if (castPort == 0) castPort = Loopback.freePort();
			// wm=1: プレイヤーのポートは port の次
			cast("cast://ch=og1&source=127.0.0.1:" + srcPort + "&port=" + (busy.getLocalPort() - 1) + "&srcPort=" + castPort + "&wm=1");
			// 配信元のプレイヤー・ポートも application mode で告げられるので, それ以外を待つ
			String sourceUrl = "exec wmp: http://localhost:" + ((Channel) source.getChannels().get("og1")).getPipeline().getRequester().getPort() + "/";
			Loopback.await(() -> lines.stream().anyMatch(l -> l.contains("exec wmp: ") && !l.endsWith(sourceUrl)), 20000);
			String url = lines.stream().filter(l -> l.contains("exec wmp: ") && !l.endsWith(sourceUrl)).findFirst().get();
			int told = Integer.parseInt(url.replaceAll(".*localhost:(\\d+).*", "$1"));
			assertNotEquals(busy.getLocalPort(), told);
			assertTrue(new String(Loopback.play(told, 2), "ISO-8859-1").contains("$D"), "the player gets the stream at the port told");
		} finally {
			Config.logHandler.removeHandler(h);
			Config.launchPlayer = false;
			send("leaveAll");
		}
	}
}
