package rs.scenario;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimerTask;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.ChannelManager;
import app.Config;
import rs.ChildJvm;
import rs.Loopback;
import rs.command.CommandSession;
import rs.command.SpeedTest;

/** シナリオ・ランナー (ScenarioMain) とシナリオ生成 (ScenarioGenerator, ScenarioGenerator2)。 */
public class ScenarioJobsTest {

	@TempDir
	File dir;

	boolean logEnabled, consoleEnabled, speedTest;
	Boolean showVisualizerOnJoin;

	@BeforeEach
	void quiet() {
		logEnabled = Config.logEnabled;
		consoleEnabled = Config.consoleEnabled;
		speedTest = Config.speedTest;
		showVisualizerOnJoin = Config.showVisualizerOnJoin;
		Config.logEnabled = false;
		Config.consoleEnabled = false;
	}

	@AfterEach
	void restore() {
		Config.logEnabled = logEnabled;
		Config.consoleEnabled = consoleEnabled;
		Config.speedTest = speedTest;
		Config.showVisualizerOnJoin = showVisualizerOnJoin; // add が書き換える
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	static void write(File f, String text) throws Exception {
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	static List<String> lines(File f) throws Exception {
		return Files.readAllLines(f.toPath());
	}

	@Test
	public void twoFileScenarioDrivesAConsoleAndCollectsTheLog() throws Exception {
		Process encoder = null;
		SpeedTest console = null;
		try {
			int encPort = Loopback.freePort();
			encoder = Loopback.startEncoder(encPort);
			int consolePort = Loopback.freePort();
			Config.speedTest = true; // RSMain -ss と同じ
			console = new SpeedTest(consolePort);
			console.start();
			Loopback.await(() -> {
				try (Socket s = new Socket("127.0.0.1", consolePort)) {
					return true;
				} catch (Exception e) {
					return false;
				}
			}, 5000);
			int src = Loopback.freePort(), user = Loopback.freePort();
			write(new File(dir, "config.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n"
					+ "<properties>\n <entry key=\"rs.ConfigVersion\">1</entry>\n</properties>\n");
			write(new File(dir, "first"), "connect emu1 127.0.0.1 " + consolePort + "\n"
					+ "wait 300\n"
					+ "send emu1 add 1 " + src + "\n"
					+ "send emu1 stream 1 og1 encoder:127.0.0.1:" + encPort + "\n"
					+ "send emu1 add 2 " + user + "\n"
					+ "send emu1 join 2 og1 source:127.0.0.1:" + src + "\n"
					+ "wait 2000\n"
					+ "log og1 127.0.0.1 " + src + " run\n"
					+ "end\n");
			write(new File(dir, "second"), "start\n"
					+ "schedule 0,300 test\n"
					+ "schedule 100 send emu1 leave 2 og1\n"
					+ "schedule 1000 exit\n");

			String out = ChildJvm.run(dir, 60000, "rs.scenario.ScenarioMain", "first", "second");

			assertTrue(out.contains("[emu1]:\"1\" stream channel(og1) successfully"), out);
			assertTrue(out.contains("[emu1]:\"2\" join channel(og1) successfully"), out);
			assertTrue(out.indexOf("ended this file") < out.indexOf("start reading second"), "end moves to the next file");
			assertTrue(out.contains("[emu1]:\"2\" leave channel(og1) successfully"), out);
			assertTrue(out.split("print test", -1).length > 2, "a repeating schedule runs more than once");
			assertTrue(out.contains("scenario ended"), out);
			ChannelManager node2 = (ChannelManager) console.getNodes().get(2);
			assertFalse(node2.hasChannel("og1"));
			// log: 配信元から下流をたどり, 配信元 (hop 0) と視聴者 (hop 1) を集める
			String all = read(new File(dir, "log/run_all.txt"));
			assertTrue(all.contains("access num:2") && all.contains("fail to acceess num:0"), all);
			assertTrue(read(new File(dir, "log/run_hop1.txt")).contains("hop:1"));
			assertTrue(new File(dir, "DeliveryRate.csv").exists() && new File(dir, "PlayNodeRate.csv").exists());
		} finally {
			if (console != null) {
				for (Object node : console.getNodes().values()) {
					((ChannelManager) node).closeAllChannels();
				}
			}
			if (encoder != null) {
				encoder.destroy();
			}
		}
	}

	@Test
	public void scheduleTimesCountFromTheStartPlusOneSecond() throws Exception {
		ScenarioMain main = new ScenarioMain();
		long before = System.currentTimeMillis();
		main.resetStartTime(); // start コマンド
		long after = System.currentTimeMillis();
		List<Long> once = Collections.synchronizedList(new ArrayList<>());
		List<Long> every = Collections.synchronizedList(new ArrayList<>());
		main.scheduleAt(new TimerTask() {
			public void run() {
				once.add(scheduledExecutionTime());
			}
		}, 200);
		main.scheduleRepeating(new TimerTask() {
			public void run() {
				every.add(scheduledExecutionTime());
				if (every.size() == 2) {
					cancel();
				}
			}
		}, 100, 150);
		Loopback.await(() -> once.size() == 1 && every.size() == 2, 5000);
		assertTrue(once.get(0) >= before + 1200 && once.get(0) <= after + 1200, "schedule 200 runs 1.2 s after start");
		// 固定遅延の繰り返しは実際に動いた時刻を返すので, タイマーの遅れの分だけ幅を持たせる
		assertTrue(every.get(0) >= before + 1100 && every.get(0) < after + 1200, "schedule 100,150 first runs at 1.1 s");
		assertTrue(every.get(1) - every.get(0) >= 150, "then every 150 ms");
	}

	@Test
	public void badLinesAreReportedAndTheFileGoesOn() throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream out = new PrintStream(buf, true);
		String file = "bogus 1\n"
				+ "send nobody add 1\n"
				+ "connect emu1\n"
				+ "connect emu1 127.0.0.1 " + Loopback.freePort() + "\n"
				+ "wait soon\n"
				+ "# a comment\n"
				+ "test\n";
		Class[] runner = { SendCommand.class, ConnectCommand.class, WaitCommand.class, TestCommand.class };
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			new CommandSession(new BufferedReader(new StringReader(file)), out, runner, new ScenarioMain(), false).run();
		} finally {
			System.setOut(stdout);
		}
		String said = buf.toString();
		assertTrue(said.contains("No such command: bogus"), said);
		assertTrue(said.contains("nobody is invalid"), said);
		assertTrue(said.contains("Illegal Arguments!!"), said);
		assertTrue(said.contains("couldnt connect"), said);
		assertTrue(said.contains("An Exception thrown") && said.contains("NumberFormatException"), said);
		assertFalse(said.contains("comment"));
		assertTrue(printed.toString().contains("print test"), "the line after the bad ones still runs");
	}

	@Test
	public void scenarioGeneratorWritesTheScriptsForItsConf() throws Exception {
		write(new File(dir, "scenario.conf"), "ch=og1\n"
				+ "wait_time=500\n"
				+ "source=127.0.0.1\n"
				+ "encoder=127.0.0.1:8787\n"
				+ "source_bw=300\n"
				+ "node=127.0.0.1\n"
				+ "node_prop=[100,1][200,1]\n"
				+ "churn=[500,3000]\n"
				+ "log=2000\n");
		ChildJvm.run(dir, 20000, "rs.scenario.ScenarioGenerator");

		File sc = new File(dir, "scenario");
		assertEquals(Arrays.asList("connect emu1 127.0.0.1 59360", "wait 100", "connect emu2 127.0.0.1 59360", "wait 100", "end"),
				lines(new File(sc, "connect2")));
		assertEquals(Arrays.asList("send emu1 add 1 10000", "send emu2 add 2", "send emu2 add 3", "end"),
				lines(new File(sc, "add2")));
		List<String> join = lines(new File(sc, "join2"));
		assertEquals("send emu1 stream 1 og1 encoder:127.0.0.1:8787 bw:300", join.get(0));
		assertEquals("wait 500", join.get(1));
		List<String> bws = new ArrayList<>();
		for (String l : join) {
			if (l.startsWith("send emu2 join ")) {
				assertTrue(l.matches("send emu2 join [23] og1 source:127.0.0.1 bw:\\d+"), l);
				bws.add(l.substring(l.indexOf("bw:")));
			}
		}
		Collections.sort(bws);
		assertEquals(Arrays.asList("bw:100", "bw:200"), bws);
		List<String> main = lines(new File(sc, "main2"));
		assertEquals("start", main.get(0));
		assertTrue(main.contains("schedule 2000 log og1 127.0.0.1 10000 log_churn_2000.log"));
		int last = 2000;
		for (String l : main.subList(1, main.size() - 1)) {
			if (l.contains(" churn ")) {
				assertTrue(l.matches("schedule \\d+ send emu2 churn [23] og1"), l);
				last = Math.max(last, Integer.parseInt(l.split(" ")[1]));
			}
		}
		assertEquals("schedule " + (last + 3600000) + " end", main.get(main.size() - 1));
		assertEquals(Arrays.asList("send emu1 leave 1 og1", "send emu2 leave 2 og1", "send emu2 leave 3 og1", "end"),
				lines(new File(sc, "leave2")));
		assertEquals(Arrays.asList("send emu1 status og1", "send emu2 status og1", "end"), lines(new File(sc, "status2")));
		assertEquals(Arrays.asList("send emu2 add 4", "send emu2 add 5", "end"), lines(new File(sc, "addNodeOnly2")));
		assertEquals("java -cp rs.jar rs.scenario.ScenarioMain ./scenario/connect2 ./scenario/add2 ./scenario/join2 ./scenario/main2 "
				+ "./scenario/leave2 ./scenario/status2 ./scenario/addNodeOnly2 ./scenario/joinNodeOnly2 ",
				read(new File(dir, "scenario2.sh")));
		assertEquals("java -cp rs.jar rs.scenario.ScenarioMain ./scenario/connect2 ./scenario/status2 ",
				read(new File(dir, "status2.sh")));
		assertEquals("java -cp rs.jar rs.scenario.ScenarioMain ./scenario/connect2 ./scenario/addNodeOnly2 ./scenario/joinNodeOnly2 ",
				read(new File(dir, "scenarioNodeOnly2.sh")));
	}

	/** 子 JVM で ScenarioGenerator を動かし, そのあとまだ開いているファイルを出力する。 */
	public static class OpenFilesAfterGenerating {
		public static void main(String[] args) throws Exception {
			new ScenarioGenerator();
			for (File fd : new File("/proc/self/fd").listFiles()) {
				System.out.println("open:" + fd.getCanonicalPath());
			}
		}
	}

	@Test
	public void scenarioGeneratorClosesEveryFileItWrites() throws Exception {
		write(new File(dir, "scenario.conf"), "ch=og1\nsource=127.0.0.1\nnode=127.0.0.1\nnode_prop=[100,1]\n");
		String out = ChildJvm.run(dir, 20000, ScenarioJobsTest.class.getName() + "$OpenFilesAfterGenerating");

		assertTrue(out.contains("SUCCESS"), out);
		assertFalse(Arrays.stream(out.split("\\R")).anyMatch(l -> l.startsWith("open:") && l.endsWith(".sh")),
				"scenario1.sh, status1.sh and scenarioNodeOnly1.sh are closed: " + out);
	}

	@Test
	public void scenarioConfForms() throws Exception {
		write(new File(dir, "scenario.conf"), "# two hosts and a numeric channel\n"
				+ "ch=23\n"
				+ "source=127.0.0.1\n"
				+ "node=127.0.0.1\n"
				+ "node=localhost\n"
				+ "\n"
				+ "node_prop=[60,3]\n"
				+ "wait_time=700\n"
				+ "log=1000\n"
				+ "log=5000\n"
				+ "what=ever\n");
		String out = ChildJvm.run(dir, 20000, "rs.scenario.ScenarioGenerator");

		assertTrue(out.contains("UNKNOWN PARAMETER:what=ever"), out);
		assertFalse(out.contains("UNKNOWN PARAMETER:#"), "a # line is a comment");
		File sc = new File(dir, "scenario");
		assertEquals(Arrays.asList("connect emu1 127.0.0.1 59360", "wait 100", "connect emu2 127.0.0.1 59360", "wait 100",
				"connect emu3 localhost 59360", "wait 100", "end"), lines(new File(sc, "connect3")));
		assertEquals(Arrays.asList("send emu1 add 1 10023", "send emu2 add 2", "send emu3 add 3", "send emu2 add 4", "end"),
				lines(new File(sc, "add3")));
		List<String> join = lines(new File(sc, "join3"));
		assertEquals("wait 700", join.get(1));
		assertEquals("send emu3 join 3 23 source:127.0.0.1 bw:60", join.get(4));
		List<String> main = lines(new File(sc, "main3"));
		assertEquals(4, main.size(), "no churn lines: " + main);
		assertTrue(main.get(1).startsWith("schedule 1000 log 23 ") && main.get(2).startsWith("schedule 5000 log 23 "));
		assertEquals("schedule 3605000 end", main.get(3));
	}

	@Test
	public void scenarioGenerator2WritesItsThousandNodeScenario() throws Exception {
		ChildJvm.run(dir, 20000, "rs.scenario.ScenarioGenerator2");

		File sc = new File(dir, "scenario");
		List<String> connect = lines(new File(sc, "connect"));
		assertEquals("connect emu1 192.168.0.128 50000", connect.get(0));
		List<String> add = lines(new File(sc, "add1000"));
		assertEquals("send emu1 add 1 10900", add.get(0));
		assertEquals(999, add.stream().filter(l -> l.matches("send emu\\d+ add \\d+")).count());
		assertEquals("end", add.get(add.size() - 1));
		List<String> churn = lines(new File(sc, "churn1000"));
		assertEquals("start", churn.get(0));
		assertEquals(1200, churn.stream().filter(l -> l.contains(" churn ")).count());
		for (String l : churn) {
			if (l.contains(" churn ")) {
				assertTrue(l.matches("schedule \\d+ send emu\\d+ churn \\d+ 900"), l);
			}
		}
		assertTrue(churn.contains("schedule 600000 log 900 192.168.0.128 10900 log_churn_600sec"));
		assertEquals("schedule 720000 end", churn.get(churn.size() - 1));
		assertTrue(lines(new File(sc, "join1000")).get(0).startsWith("send emu1 stream 1 900 encoder:"));
		assertTrue(new File(sc, "leave1000").exists());
	}
}
