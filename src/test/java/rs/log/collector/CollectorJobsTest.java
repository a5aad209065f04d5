package rs.log.collector;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.ChannelManager;
import app.Config;
import rs.ChildJvm;
import rs.Loopback;
import rs.manager.NodeType;

/** クローラ (Collector, GraphCollector) と LogAnalyzer を, 配信元と視聴者のチャンネルに向けて動かす。 */
public class CollectorJobsTest {
	static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
	static boolean logEnabled, consoleEnabled;
	static Process encoder;
	static ChannelManager source, user;
	static int srcPort, userPort;

	@TempDir
	File dir;

	@BeforeAll
	static void startChannel() throws Exception {
		logEnabled = Config.logEnabled;
		consoleEnabled = Config.consoleEnabled;
		Config.logEnabled = false;
		Config.consoleEnabled = false;
		int encPort = Loopback.freePort();
		encoder = Loopback.startEncoder(encPort);
		srcPort = Loopback.freePort();
		source = new ChannelManager(LOOPBACK, srcPort, false, false);
		// GraphCollector と LogAnalyzer のチャンネル ID は数値
		assertTrue(source.joinSourceChannel("100", new InetSocketAddress("127.0.0.1", encPort), Loopback.freePort(), 0, null, null));
		userPort = Loopback.freePort();
		user = new ChannelManager(LOOPBACK, userPort, false, false);
		assertEquals("100", user.joinChannel("100", new InetSocketAddress("127.0.0.1", srcPort), null, 0, 0, NodeType.USER, null, null));
	}

	@AfterAll
	static void stop() {
		if (user != null) {
			user.closeAllChannels();
		}
		if (source != null) {
			source.closeAllChannels();
		}
		if (encoder != null) {
			encoder.destroy();
		}
		Config.logEnabled = logEnabled;
		Config.consoleEnabled = consoleEnabled;
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/** text の中で key で始まる最初の行の数 */
	static int number(String text, String key) {
		int at = text.indexOf(key) + key.length();
		return Integer.parseInt(text.substring(at, text.indexOf(System.lineSeparator(), at)));
	}

	@Test
	public void collectorCrawlsFromTheSourceToItsUser() throws Exception {
		ChildJvm.run(dir, 30000, "rs.log.collector.Collector", "100", "127.0.0.1", String.valueOf(srcPort), "crawl");

		String all = read(new File(dir, "log/crawl_all.txt"));
		assertTrue(all.contains("access num:2") && all.contains("fail to acceess num:0"), all);
		assertTrue(all.contains("hop 1\nnum:1") || all.contains("hop 1" + System.lineSeparator() + "num:1"), all);
		String hop1 = read(new File(dir, "log/crawl_hop1.txt"));
		assertTrue(hop1.contains("hop:1"));
		assertFalse(new File(dir, "log/crawl_hop2.txt").exists());
		// all は配信元 (hop 0) と視聴者の合計で, 配信元は 1 度だけ数える
		String nl = System.lineSeparator();
		assertTrue(all.contains("all" + nl + "num:2" + nl), all);
		assertTrue(all.contains("max neighbor num:" + (number(all, "max neighbor size:") + number(hop1, "max neighbor size:")) + nl), all);
		assertTrue(read(new File(dir, "DeliveryRate.csv")).endsWith(","));
		assertTrue(read(new File(dir, "PlayNodeRate.csv")).endsWith(","));
	}

	@Test
	public void graphCollectorWritesThePajekGraphFromTheSource() throws Exception {
		ChildJvm.run(dir, 30000, "rs.log.collector.GraphCollector", "100", "127.0.0.1", String.valueOf(srcPort), "graph.net");

		List<String> net = Files.readAllLines(new File(dir, "graph.net").toPath());
		assertEquals("*Vertices 2", net.get(0));
		assertEquals("1 \"127.0.0.1:" + srcPort + "\"", net.get(1));
		assertEquals("2 \"127.0.0.1:" + userPort + "\"", net.get(2));
		assertEquals("*Edges", net.get(3));
		assertEquals("1 2", net.get(4), "the source's lower is the user");
	}

	@Test
	public void logAnalyzerAsksEachListedPeer() throws Exception {
		Files.write(new File(dir, "peers.txt").toPath(), ("100\n127.0.0.1:" + srcPort + "\n127.0.0.1:" + userPort
				+ "\n127.0.0.1:" + Loopback.freePort() + "\n").getBytes(StandardCharsets.UTF_8));
		ChildJvm.run(dir, 30000, "rs.log.collector.LogAnalyzer", "peers.txt", "analysis.txt");

		String analysis = read(new File(dir, "analysis.txt"));
		assertTrue(analysis.contains("access num:3"), analysis);
		assertTrue(analysis.contains("fail to acceess num:1"), analysis);
	}
}
