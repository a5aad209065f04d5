package rs.bandwidth;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import rs.ChildJvm;
import rs.Loopback;

/** 帯域計測: BandwidthMeasureServer に向けて BandwidthMeasureClient が 1 回計測し, tcBw.csv に書いて終わる。 */
public class BandwidthMeasureTest {

	@TempDir
	File dir;

	@Test
	public void aMeasureIsWrittenToTcBwCsvAndTheClientEnds() throws Exception {
		int port = Loopback.freePort();
		Process server = ChildJvm.start(dir, "rs.bandwidth.BandwidthMeasureServer", String.valueOf(port));
		try {
			// サーバは受けた接続を 1 本ずつ計測するので, つながずにポートが使われたことを見る
			Loopback.await(() -> {
				try (ServerSocket s = new ServerSocket(port)) {
					return false;
				} catch (Exception e) {
					return true;
				}
			}, 10000);
			// 3 秒待ってから 10 秒送る; TBF のスレッドが残れば終わらない
			ChildJvm.run(dir, 30000, "rs.bandwidth.BandwidthMeasureClient", "127.0.0.1:" + port, "200");

			List<String> csv = Files.readAllLines(new File(dir, "tcBw.csv").toPath());
			assertEquals(2, csv.size(), csv.toString());
			String[] cols = csv.get(1).split(",");
			assertEquals("200", cols[0]);
			double kBps = Double.parseDouble(cols[1]);
			assertTrue(kBps > 0 && kBps < 400, "measured about the set 200 KB/s: " + kBps);
			assertEquals(kBps * 1024 * 8 / 1000, Double.parseDouble(cols[2]), 1e-6);
		} finally {
			ChildJvm.stop(server);
		}
	}

	@Test
	public void aClientThatLeavesBeforeTheEndMarkDoesNotStopTheServer() throws Exception {
		int port = Loopback.freePort();
		Process server = ChildJvm.start(dir, "rs.bandwidth.BandwidthMeasureServer", String.valueOf(port));
		try {
			Loopback.await(() -> {
				try (Socket s = new Socket("127.0.0.1", port)) {
					new DataOutputStream(s.getOutputStream()).writeBoolean(true); // 計測を始めて, 終わりの印を送らずに切る
					return true;
				} catch (Exception e) {
					return false;
				}
			}, 10000);
			try (Socket s = new Socket("127.0.0.1", port)) {
				s.setSoTimeout(10000);
				DataOutputStream out = new DataOutputStream(s.getOutputStream());
				out.writeBoolean(true);
				out.write(new byte[4096]);
				out.write(1);
				out.flush();
				assertTrue(new DataInputStream(s.getInputStream()).readDouble() > 0, "the next client is measured");
			}
		} finally {
			ChildJvm.stop(server);
		}
	}
}
