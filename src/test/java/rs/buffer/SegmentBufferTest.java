package rs.buffer;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import app.Config;

/** バッファの窓は rs.BufferSize (poolSize) セグメント。 */
public class SegmentBufferTest {

	@Test
	public void windowSpansPoolSizeSegments() {
		SegmentBuffer buffer = new SegmentBuffer(null);
		buffer.init("og1", 1000, null);
		try {
			int base = buffer.getBaseSeq();
			assertTrue(buffer.putSegment(new Segment(base + Config.poolSize - 1)));
			assertFalse(buffer.putSegment(new Segment(base + Config.poolSize + 1)));
			assertFalse(buffer.putSegment(new Segment(base - 1)));
			assertEquals(1, buffer.countSegments());
			assertTrue(buffer.snapshot().isSeen(base + Config.poolSize - 1));
		} finally {
			buffer.stop();
		}
	}

	@Test
	public void keepsSegmentsLongerThanOneSecond() {
		int time = Config.bufferTime;
		Config.bufferTime = 1500; // rs.BufferTime: 1 セグメント 1.5 秒
		SegmentBuffer buffer = new SegmentBuffer(null);
		try {
			buffer.init("og1", 1000, null);
			assertTrue(buffer.putSegment(new Segment(buffer.getBaseSeq() + 1)));
		} finally {
			buffer.stop();
			Config.bufferTime = time;
		}
	}
}
