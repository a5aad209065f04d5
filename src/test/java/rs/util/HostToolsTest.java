package rs.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import rs.ChildJvm;
import rs.Loopback;

/** ShellGenerator (ホスト一覧から ./shell/*) と Cleaner (clean.txt の各コンソールに exit)。 */
public class HostToolsTest {

	@TempDir
	File dir;

	@Test
	public void shellGeneratorWritesAScriptLinePerHost() throws Exception {
		Files.write(new File(dir, "hosts.txt").toPath(), "127.0.0.1\nlocalhost\n".getBytes(StandardCharsets.UTF_8));
		ChildJvm.run(dir, 20000, "rs.util.ShellGenerator", "hosts.txt", "alice");

		File sh = new File(dir, "shell");
		assertEquals(Arrays.asList("127.0.0.1:59360", "localhost:59360"), Files.readAllLines(new File(sh, "clean.txt").toPath()));
		assertEquals(Arrays.asList("node=127.0.0.1", "node=localhost"), Files.readAllLines(new File(sh, "scenarioTmp.txt").toPath()));
		assertEquals("scp -r $1 alice@127.0.0.1:/work/$1 &", Files.readAllLines(new File(sh, "scp.sh").toPath()).get(0));
		assertEquals("ssh alice@localhost sh /work/RobuStream/start.sh &", Files.readAllLines(new File(sh, "RSStart.sh").toPath()).get(1));
		assertEquals("ssh alice@127.0.0.1 rm -r /work/RobuStream &", Files.readAllLines(new File(sh, "rm.sh").toPath()).get(0));
		assertEquals("ssh alice@localhost exit", Files.readAllLines(new File(sh, "login.sh").toPath()).get(1));
	}

	@Test
	public void cleanerStopsEachConsoleOfCleanTxt() throws Exception {
		int port = Loopback.freePort();
		Process console = ChildJvm.start(dir, "app.RSMain", "-ss", String.valueOf(port));
		try {
			Loopback.await(() -> {
				try (Socket s = new Socket("127.0.0.1", port)) {
					return true;
				} catch (Exception e) {
					return false;
				}
			}, 10000);
			// 止まっているホストは飛ばして次へ
			File clean = new File(dir, "clean.txt");
			Files.write(clean.toPath(), ("127.0.0.1:" + Loopback.freePort() + "\n127.0.0.1:" + port + "\n").getBytes(StandardCharsets.UTF_8));
			new Cleaner(clean.getPath()).exitAllHosts();
			assertTrue(console.waitFor(10, TimeUnit.SECONDS), "the console exits");
			assertEquals(0, console.exitValue());
		} finally {
			ChildJvm.stop(console);
		}
	}
}
