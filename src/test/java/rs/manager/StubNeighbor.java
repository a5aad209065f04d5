package rs.manager;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import rs.buffer.SequenceState;

/** テスト用: バッファマップと平均遅延が決まっていて, 受けたリクエストを覚えておく上流。 */
public class StubNeighbor extends Neighbor {
	private final SequenceState map;
	private final long delay;
	private int slots;
	public final List<Integer> requested = new ArrayList<Integer>();

	/** seqs を持ち, slots 個までリクエストを受ける上流。 */
	public StubNeighbor(int port, long delay, int slots, int firstSeq, int... seqs) {
		super(new InetSocketAddress("127.0.0.1", port));
		this.delay = delay;
		this.slots = slots;
		this.map = new SequenceState(firstSeq);
		for (int seq : seqs) {
			map.markSeen(seq);
		}
	}

	public SequenceState getBufferMap() {
		return map;
	}

	public long getAverageDelay() {
		return delay;
	}

	public int getAvailableSlots() {
		return slots;
	}

	public boolean queueSegmentRequest(int seq) {
		if (slots <= 0) {
			return false;
		}
		slots--;
		requested.add(seq);
		return true;
	}

	public String toString() {
		return "stub:" + getAddress().getPort();
	}
}
