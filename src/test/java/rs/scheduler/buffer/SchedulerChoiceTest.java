package rs.scheduler.buffer;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import rs.algorithm.BufferScheduler;
import rs.buffer.SequenceState;
import rs.manager.StubNeighbor;

/** 小さなバッファマップで, 各スケジューラがどのセグメントをどの上流に頼むか。 */
public class SchedulerChoiceTest {

	/**
	 * 自分は seq 100..103 を持っていない。上流 (平均遅延, 持っている seq):
	 * A (10: 100 101 102), B (50: 100 101 103), C (30: 101 102), D (90: 全部, ただし空きスロットなし)。
	 * どの上流も一度に一つしか受けない。
	 */
	static StubNeighbor[] upstream() {
		return new StubNeighbor[] {
				new StubNeighbor(1, 10, 1, 100, 100, 101, 102),
				new StubNeighbor(2, 50, 1, 100, 100, 101, 103),
				new StubNeighbor(3, 30, 1, 100, 101, 102),
				new StubNeighbor(4, 90, 0, 100, 100, 101, 102, 103) };
	}

	static StubNeighbor[] schedule(BufferScheduler s) {
		StubNeighbor[] n = upstream();
		s.setListener(new SequenceState(100));
		for (StubNeighbor each : n) {
			s.addClient(each);
		}
		s.process(new ArrayList(Arrays.asList(100, 101, 102, 103)));
		assertTrue(n[3].requested.isEmpty(), "a neighbour without a free slot is never asked");
		return n;
	}

	static String choice(BufferScheduler s) {
		StubNeighbor[] n = schedule(s);
		return "A" + n[0].requested + " B" + n[1].requested + " C" + n[2].requested;
	}

	@Test
	public void eachSchedulerPicksItsSegmentsAndNeighbours() {
		// 再生順: 古い seq から, 持っている中で平均遅延の最も大きい上流へ
		assertEquals("A[102] B[100] C[101]", choice(new PlayDataScheduler()));
		// 新しい seq から
		assertEquals("A[101] B[103] C[102]", choice(new NewDataScheduler()));
		// 一人しか持っていない seq (103) を先に, 残りは古い順
		assertEquals("A[100] B[103] C[101]", choice(new CsScheduler()));
		// 欠けが窓の 20% 以上なので並べ替えず, Cs と同じ
		assertEquals("A[100] B[103] C[101]", choice(new RarestRandomScheduler()));
		// 一人しか持っていない seq を新しい順に (B が埋まると 100 は A だけになる), 残りも新しい順
		assertEquals("A[100] B[103] C[102]", choice(new RarestNewScheduler()));

		// Chainsaw: ランダムな順に, 持っている最初の上流へ。一人一つまで
		StubNeighbor[] n = schedule(new ChainsawScheduler());
		int total = 0;
		for (int i = 0; i < 3; i++) {
			assertTrue(n[i].requested.size() <= 1);
			for (int seq : n[i].requested) {
				assertTrue(n[i].getBufferMap().isSeen(seq), n[i] + " holds " + seq);
			}
			total += n[i].requested.size();
		}
		assertTrue(total >= 2, "at least two neighbours are asked");
	}
}
