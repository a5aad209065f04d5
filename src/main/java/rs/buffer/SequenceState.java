/*
 * Tracks a window of Config.poolSize sequence numbers starting at firstSeq, using two bit sets
 * stored as BigIntegers. The seen bits mark received entries and the known bits mark entries
 * reported as available. Two maps hold the address recorded per sequence number. Every mutator
 * converts a sequence number to the index seq - firstSeq, silently ignores numbers outside the
 * window, and repaints the attached visualizer when one is set. A new window can inherit the flags
 * of the previous one.
 */
package rs.buffer;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import app.Config;
import rs.visualizer.BufferVisualizer;

public class SequenceState {

	/**
	 * Bytes needed for poolSize bits, rounded up: a poolSize of 10 gives (10 + 7) / 8 = 2. Here it
	 * only sizes the maps.
	 */
	private final int byteCount;

	private final int firstSeq;

	private BigInteger seenBits; // 受信済みフラグのビット値(BitSet)
	private Map seenAddresses;

	private BigInteger knownBits; // 既知フラグのビット値(BitSet)
	private Map knownAddresses;

	private BufferVisualizer visualizer;

	public void setVisualizer(BufferVisualizer visualizer) {
		this.visualizer = visualizer;
	}

	private static final long DEFAULT_COUNT = 1L;

	public SequenceState(int firstSeq) {
		this.byteCount = (Config.poolSize + 7) / 8;
		this.firstSeq = firstSeq;
		// Both bit sets start with no bits set. BigInteger is immutable, so every later setBit or
		// clearBit result is written back to the field.
		this.seenBits = new BigInteger(0, new byte[byteCount]);
		this.seenAddresses = new HashMap(byteCount);
		this.knownBits = new BigInteger(0, new byte[byteCount]);
		this.knownAddresses = new HashMap(byteCount);
	}

	public SequenceState(int firstSeq, SequenceState prevState) {
		this.byteCount = (Config.poolSize + 7) / 8;
		this.firstSeq = firstSeq;
		this.seenBits = new BigInteger(0, new byte[byteCount]);
		this.seenAddresses = new HashMap(byteCount);
		this.knownBits = new BigInteger(0, new byte[byteCount]);
		this.knownAddresses = new HashMap(byteCount);
		// Only the flags carry over; the address maps start empty. Example: previous firstSeq 100,
		// new firstSeq 105, poolSize 10. Sequences 105..109 land at indices 0..4 here. Sequences
		// 100..104 fall below the new window and are dropped by the range checks in markSeen and
		// markKnown.
		if (prevState != null) {
			// 前のステート
			for (int i = 0; i < Config.poolSize; i++) {
				// 前のステートでのシーケンス番号
				int newSeq = prevState.firstSeq + i;
				if (prevState.isSeen(newSeq)) {
					// 前の受信済みフラグがONなら現在も受信済みフラグをONにする
					this.markSeen(newSeq);
				}
				if (prevState.isKnown(newSeq)) {
					this.markKnown(newSeq);
				}
			}
		}
	}

	/**
	 * The bytes are read as a big-endian two's-complement number, in the form toByteArray
	 * produces. The same value seeds both the seen and the known bits, and both address maps start
	 * empty.
	 */
	public SequenceState(int firstSeq, byte[] data) {
		if (data == null) {
			throw new IllegalArgumentException();
		}
		this.byteCount = (Config.poolSize + 7) / 8;
		this.firstSeq = firstSeq;
		this.seenBits = new BigInteger(data);
		this.seenAddresses = new HashMap(byteCount);
		this.knownBits = new BigInteger(data);
		this.knownAddresses = new HashMap(byteCount);
	}

	public boolean isKnown(int i) {
		if (knownBits == null) {
			return false;
		}

		int index = i - firstSeq;
		// Numbers outside the window count as not known rather than raising an error.
		if (index < 0 || index >= Config.poolSize) {
			// 無関係
			return false;
		}
		boolean known = knownBits.testBit(index);
		return known;
	}

	/**
	 * Marks a sequence as known and records its source address. A null address sets only the flag.
	 */
	public void setAddress(int i, InetSocketAddress address) {
		if (address == null) {
			// アドレスがnullなら既知フラグのみ設定
			this.markKnown(i);
		} else {
			int index = i - this.firstSeq;
			if (index < 0 || index >= Config.poolSize) {
				// 無関係
				return;
			}
			this.knownBits = knownBits.setBit(index);
			if (address != null && knownAddresses != null) {
				// HashMap is not thread-safe, so each access to the map locks on the map itself.
				synchronized (knownAddresses) {
					// The key is the boxed sequence number, not the window index. A second call
					// for the same number replaces the stored address.
					knownAddresses.put(i, address);
				}
			}
		}
		// ビジュアライザを再描画
		if (visualizer != null) {
			visualizer.repaint();
		}
	}

	public void markKnown(int i) {
		// 既知フラグを設定
		int index = i - this.firstSeq;
		if (index < 0 || index >= Config.poolSize) {
			// 無関係
			return;
		}
		this.knownBits = knownBits.setBit(index);
		// ビジュアライザを再描画
		if (visualizer != null) {
			visualizer.repaint();
		}
	}

	public InetSocketAddress getKnownAddress(int i) {
		if (knownAddresses != null) {
			synchronized (knownAddresses) {
				return (InetSocketAddress) knownAddresses.get(i);
			}
		}
		return null;
	}

	public boolean isSeen(int i) {
		if (seenBits == null) {
			return false;
		}

		int index = i - firstSeq;
		if (index < 0 || index >= Config.poolSize) {
			// 無関係
			return false;
		}
		boolean seen = seenBits.testBit(index);
		return seen;
	}

	public void putAddress(int i, InetSocketAddress address) {
		if (address == null) {
			// Returns before the repaint, so repeated null reports for a received sequence cause
			// no redraw.
			if (this.isSeen(i)) {
				// 既に受信済みになっている場合は何もしない
				return;
			}
			// アドレスがnullなら受信済みフラグのみ設定
			this.markSeen(i);
		} else {
			int index = i - this.firstSeq;
			if (index < 0 || index >= Config.poolSize) {
				// 無関係
				return;
			}
			// With an address, the bit is set and the address is stored even if the sequence was
			// already seen, overwriting the earlier address.
			this.seenBits = seenBits.setBit(index);
			if (address != null && seenAddresses != null) {
				synchronized (seenAddresses) {
					seenAddresses.put(i, address);
				}
			}
		}
		// ビジュアライザを再描画
		if (visualizer != null) {
			visualizer.repaint();
		}
	}

	public void markSeen(int i) {
		// Skipping already-set bits avoids a new BigInteger and a redundant repaint.
		if (this.isSeen(i)) {
			// 既に受信済みになっている場合は何もしない
			return;
		}

		// 受信済みフラグを設定
		int index = i - this.firstSeq;
		if (index < 0 || index >= Config.poolSize) {
			// 無関係
			return;
		}
		this.seenBits = seenBits.setBit(index);
		// ビジュアライザを再描画
		if (visualizer != null) {
			visualizer.repaint();
		}
	}
	
	public void clearSeen(int i) {
		if (!this.isSeen(i)) {
			// 受信済みでなければ何もしない
			return;
		}

		// 受信済みフラグを解除
		int index = i - this.firstSeq;
		if (index < 0 || index >= Config.poolSize) {
			// 無関係
			return;
		}
		// The address stored by putAddress stays in seenAddresses after the flag is cleared.
		this.seenBits = seenBits.clearBit(index);
		// ビジュアライザを再描画
		if (visualizer != null) {
			visualizer.repaint();
		}		
	}

	public byte[] toByteArray() {
		// Only the seen bits are exported, in BigInteger's minimal form. An empty set gives one
		// byte, {0}. If only bit 7 is set, the result is {0x00, 0x80}, because a sign byte is
		// added whenever the top bit is set.
		return this.seenBits.toByteArray();
	}

	public int getFirstSeq() {
		return this.firstSeq;
	}

	public int getSize() {
		return Config.poolSize;
	}

	public String toString() {
		String result = "first Seq:" + firstSeq + " ";
		// The bit count follows the exported byte length, not poolSize. Positions past the window
		// print 0 because isSeen rejects them. The lowest sequence prints first.
		for (int i = 0, size = seenBits.toByteArray().length * 8; i < size; i++) {
			if (this.isSeen(i + firstSeq)) {
				result += "1";
			} else {
				result += "0";
			}
		}
		return result;
	}

	public InetSocketAddress getSeenAddress(int i) {
		if (seenAddresses != null) {
			synchronized (seenAddresses) {
				return (InetSocketAddress) seenAddresses.get(i);
			}
		}
		return null;
	}

	public int[] getSeenIndices() {
		// The buffer is sized for a fully seen window, then trimmed to the count actually found,
		// in ascending sequence order.
		int[] seqnums = new int[Config.poolSize];
		int count = 0;

		for (int i = 0; i < Config.poolSize; i++) {
			int seq = firstSeq + i;
			if (isSeen(seq)) {
				seqnums[count++] = seq;
			}
		}

		int[] result = new int[count];
		System.arraycopy(seqnums, 0, result, 0, result.length);
		return result;
	}

	public int[] getUnseenIndices(int limitIndex) {
		int[] seqnums = new int[Config.poolSize];
		int count = 0;

		// limitIndex is an offset into the window, not a sequence number. With firstSeq 100 and
		// limitIndex 3, the scan starts at 103. A limitIndex at or above poolSize yields an empty
		// array.
		for (int i = limitIndex; i < Config.poolSize; i++) {
			int seq = firstSeq + i;
			if (!isSeen(seq)) {
				seqnums[count++] = seq;
			}
		}
		int[] result = new int[count];
		System.arraycopy(seqnums, 0, result, 0, result.length);
		return result;
	}

}
