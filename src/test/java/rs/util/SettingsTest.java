package rs.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.ChannelManager;
import app.Config;
import rs.Loopback;
import rs.channel.Channel;
import rs.g.balance.PeerBalancer;
import rs.log.client.ClientLogger;
import rs.manager.NodeType;

/**
 * config.xml, ログ, 状態ログ。配信元は利用者と同じく config.xml のあるフォルダで app.RSMain -s として起動する。
 */
public class SettingsTest {
	@TempDir
	static Path dir;
	static Process encoder;
	static Process source;
	static InetSocketAddress src;

	static void writeConfig(Path folder, String... entries) throws IOException {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n<properties>\n");
		for (int i = 0; i < entries.length; i += 2) {
			xml.append(" <entry key=\"").append(entries[i]).append("\">").append(entries[i + 1]).append("</entry>\n");
		}
		Files.writeString(folder.resolve("config.xml"), xml.append("</properties>\n"));
	}

	@BeforeAll
	static void startSource() throws Exception {
		Config.logEnabled = false;
		Config.consoleEnabled = false;
		int encPort = Loopback.freePort();
		encoder = Loopback.startEncoder(encPort);
		writeConfig(dir,
				"rs.ConfigVersion", "1",
				"rs.LogDirectory", "./log/",
				"rs.IsStandard2File", "true",
				"rs.IsStandard2Out", "true",
				"rs.StateLogTime", "200",
				"rs.BufferSize", "20",
				"rs.BufferTime", "200",
				"rs.BufferScheduleAlgorithm", "rs.scheduler.buffer.NewDataScheduler",
				"rs.MessageDiffuserAlgorithm", "rs.g.diffuse.FixedRateDiffuser",
				"rs.NeighborConditionerAlgorithm", "rs.g.balance.PeerBalancer",
				"rs.BandwidthControlAlgorithm", "rs.bandwidth.TbfBandwidthController");
		src = new InetSocketAddress("127.0.0.1", Loopback.freePort());
		source = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"app.RSMain", "-s", "og1", "127.0.0.1", String.valueOf(encPort), "ip:127.0.0.1", "port:" + src.getPort())
				.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("console.txt").toFile()).start();
		Loopback.await(() -> {
			try (Socket s = new Socket("127.0.0.1", src.getPort())) {
				return true;
			} catch (IOException e) {
				return false;
			}
		}, 15000);
	}

	@AfterAll
	static void stop() throws Exception {
		source.destroy();
		source.waitFor();
		encoder.destroy();
	}

	static String read(Path file) throws IOException {
		return new String(Files.readAllBytes(file), "UTF-8");
	}

	/** 日付のログファイル yyyyMMdd_HHmmss.log */
	static final String DATED = "\\d{8}_\\d{6}\\.log";

	/** 配信元の log/ の下で, 名前が pattern に合う最初のファイル。 */
	static Path logFile(String pattern) throws Exception {
		Path[] found = new Path[1];
		Loopback.await(() -> {
			try (Stream<Path> files = Files.walk(dir.resolve("log"))) {
				found[0] = files.filter(p -> p.getFileName().toString().matches(pattern)).findFirst().orElse(null);
				return found[0] != null && Files.size(found[0]) > 0;
			} catch (IOException e) {
				return false;
			}
		}, 10000);
		return found[0];
	}

	@Test
	public void theSourcesConfigXmlTakesEffect() throws Exception {
		int poolSize = Config.poolSize, bufferTime = Config.bufferTime, workers = Config.workerCount;
		ChannelManager user = new ChannelManager(InetAddress.getLoopbackAddress(), Loopback.freePort(), false, false);
		try {
			assertEquals("og1", user.joinChannel("og1", src, null, 0, 0, NodeType.USER, null, null));
			// rs.BufferSize と rs.BufferTime は SessionInfo で視聴者に渡る
			assertEquals(20, Config.poolSize);
			assertEquals(200, Config.bufferTime);
			Channel ch = (Channel) user.getChannels().get("og1");
			Loopback.await(() -> ch.getPipeline().countSegments() >= 3, 10000);
			// rs.BufferScheduleAlgorithm
			assertTrue(read(logFile(DATED)).contains("Use new data buffer scheduler"));
		} finally {
			user.closeAllChannels();
			Config.poolSize = poolSize;
			Config.bufferTime = bufferTime;
			Config.workerCount = workers;
		}
	}

	@Test
	public void logLinesReachTheConsoleAndTheDatedFile() throws Exception {
		Path file = logFile(DATED);
		Loopback.await(() -> {
			try {
				return read(file).contains("Start source node(channel ID: og1")
						&& read(dir.resolve("console.txt")).contains("Start source node(channel ID: og1");
			} catch (IOException e) {
				return false;
			}
		}, 10000);
		assertTrue(read(file).contains(Config.version.describe()));

		// 両方とも切ってあれば, どこにも出さない
		String logDir = Config.logDirectory;
		Config.logDirectory = dir.resolve("quiet").toString() + "/";
		try {
			ClientLogger quiet = new ClientLogger();
			quiet.init();
			quiet.info("nothing");
			assertEquals(0, quiet.getHandlers().length);
			assertFalse(new File(Config.logDirectory).exists());
		} finally {
			Config.logDirectory = logDir;
		}
	}

	@Test
	public void theStateLogIsWrittenUnderTheLogDirectory() throws Exception {
		Path file = logFile("ChannelManager\\.log");
		assertEquals(dir.resolve("log").resolve("state"), file.getParent().getParent().getParent());
		assertTrue(read(file).contains(" --- running time:"));
	}

	@Test
	public void aMissingOrUnknownAlgorithmKeepsTheDefault() throws Exception {
		// ConfigFile.load はプロセスで一度だけ読む: 読んだものを外して試し, 元に戻す
		Field instance = ConfigFile.class.getDeclaredField("instance");
		instance.setAccessible(true);
		Object loaded = instance.get(null);
		Class scheduler = Config.bufferSchedulerClass, diffuser = Config.messageDiffuserClass;
		Class conditioner = Config.neighborConditionerClass, bandwidth = Config.bandwidthControllerClass;
		int width = Config.minWidth;
		try {
			instance.set(null, null);
			assertThrows(FileNotFoundException.class, () -> ConfigFile.load(dir.resolve("none").toString() + "/config.xml"));

			Path bad = Files.createDirectories(dir.resolve("bad"));
			writeConfig(bad,
					"rs.MessageDiffuserAlgorithm", "rs.g.diffuse.NoSuchDiffuser",
					"rs.NeighborConditionerAlgorithm", "rs.scheduler.buffer.CsScheduler",
					"rs.BandwidthControlAlgorithm", "rs.bandwidth.TbfBandwidthController",
					"rs.FrameWidth", "640");
			ConfigFile.load(bad.resolve("config.xml").toString()).applySettings();
			assertSame(scheduler, Config.bufferSchedulerClass); // 鍵がない
			assertSame(diffuser, Config.messageDiffuserClass); // クラスがない
			assertSame(PeerBalancer.class, Config.neighborConditionerClass); // NeighborConditioner ではない
			assertSame(rs.bandwidth.TbfBandwidthController.class, Config.bandwidthControllerClass);
			assertEquals(640, Config.minWidth); // 後の鍵も読まれる
		} finally {
			instance.set(null, loaded);
			Config.bufferSchedulerClass = scheduler;
			Config.messageDiffuserClass = diffuser;
			Config.neighborConditionerClass = conditioner;
			Config.bandwidthControllerClass = bandwidth;
			Config.minWidth = width;
		}
	}
}
