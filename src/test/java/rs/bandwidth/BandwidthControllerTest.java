package rs.bandwidth;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;

import org.junit.jupiter.api.Test;

import rs.algorithm.BandwidthController;

/** 帯域制御: 送信を許すまでの時間が設定した帯域に合う。 */
public class BandwidthControllerTest {

	static void assertTakes(long expectedMillis, long actualMillis) {
		assertTrue(actualMillis >= expectedMillis - 20 && actualMillis <= expectedMillis + 250,
				"expected about " + expectedMillis + " ms, took " + actualMillis);
	}

	/** 100 KB/s で 50 KB を送る時間 (ミリ秒)。 */
	static long timeFor50KB(BandwidthController c) {
		c.setBandwidth(100);
		long start = System.currentTimeMillis();
		c.control(50 * 1024);
		return System.currentTimeMillis() - start;
	}

	@Test
	public void eachControllerHoldsTheSenderToTheRate() {
		// Rs: size / rate
		assertTakes(500, timeFor50KB(new RsBandwidthController()));

		// Tbf: 最初は 2048 B のトークンがバケツにある
		BandwidthController tbf = new TbfBandwidthController();
		try {
			assertTakes((50 * 1024 - 2048) * 1000 / (100 * 1024), timeFor50KB(tbf));
			// バケツが空なので, 次の 10 KB はそのまま 100 ms 待つ
			long start = System.currentTimeMillis();
			tbf.control(10 * 1024);
			assertTakes(100, System.currentTimeMillis() - start);
		} finally {
			tbf.stop();
		}

		// TbfParallel: 20480 B のバケツ, 5120 B ずつ送る
		BandwidthController parallel = new TbfParallelBandwidthController();
		try {
			assertTakes((50 * 1024 - 20480) * 1000 / (100 * 1024), timeFor50KB(parallel));
		} finally {
			parallel.stop();
		}
	}

	@Test
	public void tbfKeepsSendingAfterALongIdleTime() throws Exception {
		// 1 GB/s で 2 秒あまり送らないと, たまるトークンは int を超える (遅い帯域なら数時間の休み)
		BandwidthController tbf = new TbfBandwidthController();
		try {
			tbf.setBandwidth(1024 * 1024);
			tbf.control(1024);
			Thread.sleep(2200);
			assertTimeoutPreemptively(Duration.ofSeconds(2), () -> tbf.control(2048));
		} finally {
			tbf.stop();
		}
	}
}
