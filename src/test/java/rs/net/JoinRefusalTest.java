package rs.net;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.jupiter.api.Test;

import app.ChannelManager;
import app.Config;
import rs.Loopback;
import rs.manager.NodeType;
import rs.net.tcp.TcpConnector;

/** 参加の手順で断られる場合。 */
public class JoinRefusalTest {

	@Test
	public void refusals() throws Exception {
		Config.logEnabled = false;
		Config.consoleEnabled = false;
		int port = Loopback.freePort();
		ChannelManager node = new ChannelManager(InetAddress.getLoopbackAddress(), port, false, false);
		try {
			// 配信できるチャンネルIDは og* など決まったものだけ
			assertFalse(node.joinSourceChannel("x1", new InetSocketAddress("127.0.0.1", 1), 0, 0, null, null));
			// 持っていないチャンネルへの接続は断られる
			TcpConnector connector = new TcpConnector();
			IOException e = assertThrows(IOException.class,
					() -> connector.openConnection("og1", new InetSocketAddress("127.0.0.1", port)));
			assertTrue(e.getMessage().contains("og1"));
			// 誰もいない所からは参加できない
			assertNull(node.joinChannel("og1", new InetSocketAddress("127.0.0.1", Loopback.freePort()), null, 0, 0, NodeType.USER, null, null));
		} finally {
			node.closeAllChannels();
		}
	}
}
