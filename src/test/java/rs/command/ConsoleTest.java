package rs.command;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import app.ChannelManager;
import app.Config;
import rs.Loopback;

/** RSMain -ss のコンソール: ソケットのクライアントがノードを作り, 配信し, 参加させ, 状態を読む。 */
public class ConsoleTest {
	static int consolePort;
	boolean logEnabled, consoleEnabled, speedTest, gui;
	String channel;
	InetSocketAddress source;
	Socket socket;
	BufferedReader in;
	PrintStream out;

	@BeforeAll
	static void startConsole() throws Exception {
		consolePort = Loopback.freePort();
		new SpeedTest(consolePort).start();
	}

	@BeforeEach
	void connect() throws Exception {
		logEnabled = Config.logEnabled;
		consoleEnabled = Config.consoleEnabled;
		speedTest = Config.speedTest;
		gui = GuiCommand.guiEnabled;
		channel = SpeedTest.channel;
		source = SpeedTest.sourceAddress;
		Config.logEnabled = false;
		Config.consoleEnabled = false;
		Config.speedTest = true; // RSMain -ss と同じ
		Loopback.await(() -> {
			try {
				socket = new Socket("127.0.0.1", consolePort);
				return true;
			} catch (Exception e) {
				return false;
			}
		}, 5000);
		socket.setSoTimeout(30000);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
		out = new PrintStream(socket.getOutputStream(), true, "US-ASCII");
		assertEquals("", answer());
	}

	@AfterEach
	void restore() throws Exception {
		send("reboot");
		socket.close();
		Config.logEnabled = logEnabled;
		Config.consoleEnabled = consoleEnabled;
		Config.speedTest = speedTest;
		GuiCommand.guiEnabled = gui;
		SpeedTest.channel = channel;
		SpeedTest.sourceAddress = source;
	}

	/** 次の "Ready." までに返った行。 */
	String answer() throws Exception {
		StringBuilder sb = new StringBuilder();
		for (String line; !(line = in.readLine()).equals("Ready.");) {
			sb.append(line).append('\n');
		}
		return sb.toString();
	}

	String send(String line) throws Exception {
		out.println(line);
		return answer();
	}

	@Test
	public void clientAddsStreamsJoinsAndReadsStatus() throws Exception {
		int encPort = Loopback.freePort();
		Process encoder = Loopback.startEncoder(encPort);
		String suffix = "consoletest" + consolePort;
		File log = new File("log/scenario_" + suffix + ".log");
		boolean madeLogDir = log.getParentFile().mkdirs();
		try {
			int src = Loopback.freePort(), user = Loopback.freePort();
			assertEquals("add node[1]\n", send("add 1 " + src));
			assertEquals("add node[1]\n", send("add 1 " + src), "an existing id is closed and added again");
			assertEquals("add node[2]\n", send("add 2 " + user));
			assertEquals("[1,2,]\n", send("list"));
			assertTrue(send("stream 1 og1 encoder:127.0.0.1:" + encPort).endsWith("\"1\" stream channel(og1) successfully\n"));
			assertTrue(send("node 1").contains("  ch:og1 type:SOURCE running:true\n"), "the source channel runs");
			assertTrue(send("join 2 og1 source:127.0.0.1:" + src).endsWith("\"2\" join channel(og1) successfully\n"));

			String status = send("status og1");
			assertTrue(status.startsWith("[1,2,]\nJOIN:[2,]\nJOIN_FAILED:[]\nLEAVE:[]\nDEAD:[]\nCURRENT_JOIN_NUM:1\n"), status);

			assertEquals("", send("status og1 " + suffix + " t1"));
			String written = new String(Files.readAllBytes(log.toPath()));
			assertTrue(written.startsWith("[t1]\nALL_JOIN_NUM:1\nALL_JOIN_FAILED_NUM:0\nCURRENT_JOIN_NUM:1\n"), written);

			// 離脱したノードはそのチャンネルを持たない
			send("leave 2 og1");
			assertTrue(send("status og1").contains("JOIN:[]\nJOIN_FAILED:[]\nLEAVE:[2,]\n"));
		} finally {
			log.delete();
			if (madeLogDir) {
				log.getParentFile().delete();
			}
			encoder.destroy();
		}
	}

	@Test
	public void loopchurnWaitsItsIntervalAfterAFailedChurn() throws Exception {
		// チャーンが毎回例外を投げるノードでも, 失敗の後は指定間隔 (5 秒) 休止する
		SpeedTest test = new SpeedTest(-1);
		ChannelManager node = new ChannelManager(InetAddress.getLoopbackAddress(), Loopback.freePort(), false, false) {
			@Override
			public boolean churnChannel(String ch) throws IOException {
				throw new IOException("churn failed");
			}
		};
		test.getNodes().put(1, node);
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		Thread loop = new Thread(() -> {
			try {
				new LoopChurnCommand().execute(new CommandContext(null, test, new PrintStream(printed, true), null, new String[] { "1", "og1", "5000" }, true));
			} catch (Exception e) {
			}
		});
		loop.setDaemon(true);
		loop.start();
		Thread.sleep(1000);
		String once = printed.toString();
		test.getNodes().clear();
		loop.interrupt();
		node.getServer().stopListening();
		assertEquals("churn failed\n", once, "one pass in the interval, not a spin");
	}

	@Test
	public void setFormsWriteTheConsoleDefaults() throws Exception {
		send("set gui on");
		assertTrue(GuiCommand.guiEnabled);
		assertEquals("gui on\n", send("gui"));
		send("set gui off");
		assertFalse(GuiCommand.guiEnabled);

		send("set source 127.0.0.1:4321");
		assertEquals(new InetSocketAddress("127.0.0.1", 4321), SpeedTest.sourceAddress);
		assertEquals("?\n", send("set source 127.0.0.1:x"));
		send("set no source");
		assertNull(SpeedTest.sourceAddress);

		send("set ch og7");
		assertEquals("og7", SpeedTest.channel);
		assertEquals("\"5\" is not found\n", send("leave 5"), "the channel left out is the default one");
		send("set no ch");
		assertNull(SpeedTest.channel);
		assertEquals("", send("leave 5"), "no default channel: nothing to leave");
	}

	@Test
	public void holdShowsTheWindowOfANodeAddedWithShowGUI() throws Exception {
		int port = Loopback.freePort();
		String title = port + " " + Config.version;
		assertEquals("add node[3]\n", send("add 3 " + port + " showGUI"));
		assertEquals("", send("hold 3"));
		try {
			Loopback.await(() -> Arrays.stream(Frame.getFrames()).anyMatch(f -> f.getTitle().equals(title) && f.isVisible()), 5000);
		} finally {
			for (Frame f : Frame.getFrames()) {
				if (f.getTitle().equals(title)) f.dispose();
			}
		}
	}

	@Test
	public void linesTheConsoleAnswersWithoutANode() throws Exception {
		// !! は直前の行を繰り返す
		assertEquals("[]\n", send("list"));
		assertEquals("[]\n", send("!!"));

		// ノードIDの範囲
		assertEquals("\"1\" is not found\n\"2\" is not found\n\"3\" is not found\n", send("leave 1-3 og1"));
		assertEquals("node name is illegal. name must be Integer\nIllegal Arguments!!\n", send("add x"));

		assertEquals("No such command: foo\n", send("foo bar"));
		assertEquals("", send("# comment"));

		assertEquals("status <ch name> [<suffix> <label>]\n", send("usage status"));
		assertEquals("No such command: nope\n", send("usage nope"));
		assertTrue(send("help").contains("asyncJoin, joinAsync\n    asyncJoin <node name> <ch name> [<source host>]\n"));

		// マクロファイルの各行も同じ解釈器で実行する
		File macro = File.createTempFile("macro", ".txt");
		try (FileWriter w = new FileWriter(macro)) {
			w.write("list\n// note\nfoo\n");
		}
		try {
			assertEquals("[]\nNo such command: foo\n", send("macrofile " + macro.getAbsolutePath()));
		} finally {
			macro.delete();
		}
	}
}
