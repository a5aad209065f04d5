package app;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rs.Loopback;
import rs.buffer.Segment;
import rs.buffer.SegmentBuffer;
import rs.channel.Channel;
import rs.manager.Neighbor;
import rs.manager.NodeType;
import rs.membership.MemberCache;
import rs.message.ChatMessage;
import rs.net.BackupRequester;
import rs.visualizer.ChatVisualizer;

/** ループバック上の配信元・視聴者・中継・バックアップ・状態問い合わせ。 */
public class NodeJobsTest {
	static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
	static Process encoder;
	static ChannelManager source;
	static InetSocketAddress src;

	@BeforeAll
	static void startSource() throws Exception {
		Config.logEnabled = false;
		Config.consoleEnabled = false;
		int encPort = Loopback.freePort();
		encoder = Loopback.startEncoder(encPort);
		src = new InetSocketAddress("127.0.0.1", Loopback.freePort());
		source = new ChannelManager(LOOPBACK, src.getPort(), false, false);
		assertTrue(source.joinSourceChannel("og1", new InetSocketAddress("127.0.0.1", encPort), Loopback.freePort(), 0, null, null));
	}

	@AfterAll
	static void stop() {
		source.closeAllChannels();
		encoder.destroy();
	}

	static ChannelManager join(InetSocketAddress via, int wmPort, NodeType type) throws Exception {
		ChannelManager node = new ChannelManager(LOOPBACK, Loopback.freePort(), false, type == NodeType.SAKURA);
		assertEquals("og1", node.joinChannel("og1", via, null, wmPort, 0, type, null, null));
		return node;
	}

	static String text(byte[] b) {
		return new String(b, java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	@Test
	public void userPlaysTheEncoderStreamFromTheSource() throws Exception {
		int wm = Loopback.freePort();
		ChannelManager user = join(src, wm, NodeType.USER);
		try {
			String got = text(Loopback.play(wm, 3));
			assertTrue(got.startsWith("HTTP/1.0 200 OK"));
			assertTrue(got.indexOf("$H") < got.indexOf("$D"), "header before data");
		} finally {
			user.closeAllChannels();
		}
	}

	@Test
	public void userJoinsThroughARelay() throws Exception {
		ChannelManager relay = join(src, 0, NodeType.SAKURA);
		InetSocketAddress relayAddr = new InetSocketAddress("127.0.0.1", relay.getServer().getLocalAddress().getPort());
		int wm = Loopback.freePort();
		ChannelManager user = join(relayAddr, wm, NodeType.USER);
		try {
			Channel ch = (Channel) user.getChannels().get("og1");
			assertTrue(ch.getUppers().containsKey(relayAddr), "the relay is the user's upper");
			assertTrue(text(Loopback.play(wm, 3)).contains("$D"));

			// 中継が受けたチャットの一行は, 残りの TTL があれば中継の上流 (配信元) へ送られる
			List<String> shown = Collections.synchronizedList(new ArrayList<String>());
			((Channel) source.getChannels().get("og1")).getNeighborManager().setChatVisualizer(new ChatVisualizer() {
				public void appendLine(String line) {
					shown.add(line);
				}
			});
			((Neighbor) ch.getUppers().get(relayAddr)).getControlConnection().send(new ChatMessage("<bob>: hi", 2));
			Loopback.await(() -> shown.contains("<bob>: hi"), 5000);
		} finally {
			user.closeAllChannels();
			relay.closeAllChannels();
		}
	}

	@Test
	public void backupServesAMissingSegment() throws Exception {
		ChannelManager backup = new ChannelManager(LOOPBACK, Loopback.freePort(), false, true);
		assertEquals("og1", backup.startBackupNode("og1", src, 0, 0));
		ChannelManager user = join(src, 0, NodeType.USER);
		try {
			// 視聴者はメッシュを通じてバックアップ・ノードを知る
			MemberCache cache = ((Channel) user.getChannels().get("og1")).getNeighborManager().getMemberCacheDescriptor();
			Loopback.await(() -> cache.selectBackup() != null, 10000);
			SegmentBuffer held = ((Channel) backup.getChannels().get("og1")).getPipeline();
			Loopback.await(() -> held.countSegments() >= 12, 10000);
			int seq = held.getBaseSeq() + 10;

			SegmentBuffer missing = new SegmentBuffer(null);
			missing.init("og1", seq - 2, null);
			BackupRequester requester = new BackupRequester("og1", missing, cache);
			requester.start();
			requester.requestSegment(seq);
			Loopback.await(() -> requester.getSegmentsBuffered() == 1, 5000);
			Segment got = missing.getSegment(seq);
			assertNotNull(got);
			assertArrayEquals(held.getSegment(seq).toBytes(), got.toBytes());
			requester.interrupt();
			missing.stop();
		} finally {
			user.closeAllChannels();
			backup.closeAllChannels();
		}
	}

	@Test
	public void statusQueryAndProbesOnThePeerPort() throws Exception {
		try (Socket s = new Socket("127.0.0.1", src.getPort())) {
			s.getOutputStream().write("status".getBytes());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			s.getInputStream().transferTo(out);
			String report = out.toString();
			assertTrue(report.startsWith("STATUS:"), report);
			assertTrue(report.contains("CH=og1"));
			assertTrue(report.contains("\r\nVERSION=" + Config.version));
			assertFalse(report.contains("SESSION_ID=null"), "the source channel has a session token");
		}
		try (Socket s = new Socket("127.0.0.1", src.getPort())) {
			s.getOutputStream().write(2); // 到達確認
			assertEquals(1, s.getInputStream().read());
		}
		try (Socket s = new Socket("127.0.0.1", src.getPort())) {
			java.io.DataOutputStream out = new java.io.DataOutputStream(s.getOutputStream());
			out.writeByte(3); // クローラ
			out.writeUTF("og2");
			InputStream in = s.getInputStream();
			assertEquals(0, in.read(), "a channel the node does not hold is refused");
		}
	}
}
