package rs.log.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.Config;
import rs.ChildJvm;
import rs.Loopback;
import rs.log.LogEvents;
import rs.log.SyslogClient;

/** ログ・サーバ rs.log.server.Main: 受けた syslog を ./log/YYYYMMDD/HH/system.log に追記する。 */
public class SyslogServerTest {

	@TempDir
	static File dir;
	static Process server;
	static int port;

	@BeforeAll
	static void startServer() throws Exception {
		port = Loopback.freePort();
		server = ChildJvm.start(dir, "rs.log.server.Main", String.valueOf(port));
		Loopback.await(() -> {
			try {
				return ChildJvm.output(dir, "rs.log.server.Main").contains("start up syslog server");
			} catch (Exception e) {
				return false;
			}
		}, 10000);
	}

	@AfterAll
	static void stopServer() throws Exception {
		ChildJvm.stop(server);
	}

	/** 今の時刻の日付フォルダにある system.log (時が変わる瞬間に備えて, 前後の時刻で探す)。 */
	static File logFile(long t) {
		return new File(dir, "log/" + new SimpleDateFormat("yyyyMMdd/HH").format(new Date(t)) + "/system.log");
	}

	static List<String> awaitLines(long sentAt, String text) throws Exception {
		List<String>[] got = new List[1];
		Loopback.await(() -> {
			for (long t : new long[] { sentAt, System.currentTimeMillis() }) {
				try {
					File f = logFile(t);
					if (f.exists() && new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1).contains(text)) {
						got[0] = Files.readAllLines(f.toPath(), StandardCharsets.ISO_8859_1);
						return true;
					}
				} catch (Exception e) {
				}
			}
			return false;
		}, 5000);
		return got[0];
	}

	@Test
	public void aNodesSyslogLineReachesTheDatedFile() throws Exception {
		boolean logEnabled = Config.logEnabled, consoleEnabled = Config.consoleEnabled;
		Config.logEnabled = false;
		Config.consoleEnabled = false;
		try {
			long sentAt = System.currentTimeMillis();
			SyslogClient.configure("/127.0.0.1:43000", SyslogClient.FACILITY_UUCP, InetAddress.getByName("127.0.0.1"), port);
			SyslogClient.log(LogEvents.JOIN_EVENT, "CHANNEL ID: og1");
			List<String> lines = awaitLines(sentAt, "[JOIN]CHANNEL ID: og1");
			String line = lines.get(lines.size() - 1);
			assertTrue(line.endsWith("]<66>/127.0.0.1:43000: [JOIN]CHANNEL ID: og1\0"), line);
			assertTrue(ChildJvm.output(dir, "rs.log.server.Main").contains("<66>/127.0.0.1:43000: [JOIN]CHANNEL ID: og1"),
					"the server also prints it");
		} finally {
			SyslogClient.close();
			Config.logEnabled = logEnabled;
			Config.consoleEnabled = consoleEnabled;
		}
	}

	@Test
	public void datagramsAreAppendedUnderDateAndHour() throws Exception {
		try (DatagramSocket s = new DatagramSocket()) {
			long sentAt = System.currentTimeMillis();
			InetAddress lo = InetAddress.getByName("127.0.0.1");
			s.send(new DatagramPacket("first".getBytes(), 5, lo, port));
			awaitLines(sentAt, "first");
			long before = System.currentTimeMillis();
			s.send(new DatagramPacket("second".getBytes(), 6, lo, port));
			List<String> lines = awaitLines(sentAt, "second");
			long after = System.currentTimeMillis();

			String from = "[/127.0.0.1:" + s.getLocalPort() + "]";
			int i = lines.indexOf(lines.stream().filter(l -> l.endsWith(from + "first")).findFirst().get());
			assertTrue(lines.get(i + 1).endsWith(from + "second"), "appended after the first: " + lines);
			String second = lines.get(i + 1);
			long millis = Long.parseLong(second.substring(1, second.indexOf(']')));
			assertTrue(millis >= before && millis <= after, "each line starts with the time it came in");
			File[] days = new File(dir, "log").listFiles(File::isDirectory);
			assertEquals(1, days.length);
			assertTrue(days[0].getName().matches("\\d{8}") && days[0].list()[0].matches("\\d\\d"), "log/YYYYMMDD/HH");
		}
	}
}
