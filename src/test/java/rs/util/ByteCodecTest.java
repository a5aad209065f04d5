package rs.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class ByteCodecTest {

	@Test
	public void utfRoundTripAnyLength() throws Exception {
		// 長さの上位・下位バイトが 0x80 以上になる長さも読めること (チャット, チャンネルID)
		for (int n : new int[] { 2, 127, 128, 200, 300 }) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < n; i++)
				sb.append(i % 3 == 0 ? 'あ' : 'a');
			byte[] b = new byte[3 * n + 2];
			ByteCodec.writeUtf(sb.toString(), b, 0);
			assertEquals(sb.toString(), ByteCodec.readUtf(b, 0));
		}
	}

	@Test
	public void readUtfRefusesShortArray() throws Exception {
		byte[] b = new byte[10];
		ByteCodec.writeUtf("abcdefgh", b, 0);
		byte[] cut = new byte[6];
		System.arraycopy(b, 0, cut, 0, 6);
		assertThrows(Exception.class, () -> ByteCodec.readUtf(cut, 0));
	}
}
