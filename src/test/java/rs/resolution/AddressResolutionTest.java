package rs.resolution;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import app.Config;
import rs.Loopback;

/** アドレス解決サーバ: チャンネル ID に登録したアドレスを ResolutionClient が引く。 */
public class AddressResolutionTest {
	boolean logEnabled, consoleEnabled;
	AddressResolutionServer server;
	int port;

	@BeforeEach
	void start() throws Exception {
		logEnabled = Config.logEnabled;
		consoleEnabled = Config.consoleEnabled;
		Config.logEnabled = false;
		Config.consoleEnabled = false;
		port = Loopback.freePort();
		server = new AddressResolutionServer(port);
		server.start();
	}

	@AfterEach
	void stop() {
		server.stop();
		Config.logEnabled = logEnabled;
		Config.consoleEnabled = consoleEnabled;
	}

	@Test
	public void registerThenResolve() throws Exception {
		ResolutionClient client = new ResolutionClient();
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		assertTrue(client.register("127.0.0.1", port, 100, lo, 43000));
		assertEquals(new InetSocketAddress(lo, 43000), client.resolve("127.0.0.1", port, 100));
		// 登録し直すと新しいアドレスに置き換わる
		assertTrue(client.register("127.0.0.1", port, 100, lo, 43001));
		assertEquals(new InetSocketAddress(lo, 43001), client.resolve("127.0.0.1", port, 100));
	}

	@Test
	public void userJoinsAChannelByIdThroughTheServer() throws Exception {
		String host = Config.serverHost;
		int serverPort = Config.serverPort;
		int encPort = Loopback.freePort(), srcPort = Loopback.freePort();
		Process encoder = Loopback.startEncoder(encPort);
		app.ChannelManager source = new app.ChannelManager(InetAddress.getLoopbackAddress(), srcPort, false, false);
		app.ChannelManager user = new app.ChannelManager(InetAddress.getLoopbackAddress(), Loopback.freePort(), false, false);
		try {
			source.joinSourceChannel("100", new InetSocketAddress("127.0.0.1", encPort), Loopback.freePort(), 0, null, null);
			new ResolutionClient().register("127.0.0.1", port, 100, InetAddress.getByName("127.0.0.1"), srcPort);
			Config.serverHost = "127.0.0.1";
			Config.serverPort = port;
			// コンソールの join <id> <ch> (source なし) やチャンネル・パネルの join と同じ呼び出し
			assertEquals("100", user.joinChannelById("100"));
			// asyncJoin <id> <ch> (host なし) の呼び出しも同じくサーバに問い合わせる
			user.leaveChannel("100");
			assertEquals("100", user.joinChannelAt("100", null));
		} finally {
			Config.serverHost = host;
			Config.serverPort = serverPort;
			user.closeAllChannels();
			source.closeAllChannels();
			encoder.destroy();
		}
	}

	@Test
	public void unknownChannelAndUnknownMode() throws Exception {
		assertNull(new ResolutionClient().resolve("127.0.0.1", port, 7), "a channel nobody registered");
		try (Socket s = new Socket("127.0.0.1", port)) {
			new DataOutputStream(s.getOutputStream()).writeInt(3);
			DataInputStream in = new DataInputStream(s.getInputStream());
			assertFalse(in.readBoolean(), "a mode other than 1 and 2 is refused");
			assertEquals(-1, in.read(), "and the connection closed");
		}
	}
}
