package rs.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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

	@Test
	public void userAgentOfChromiumTakesTheSafariTokensVersion() {
		// Safari を含み Version を含まない (Chromium 系)
		assertEquals("Safari/537.36", new UserAgent("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36").toString());
	}

	@Test
	public void md5OfAStringWhileAnotherThreadHashesAFile(@TempDir File dir) throws Exception {
		File f = new File(dir, "data");
		Files.write(f.toPath(), new byte[1 << 20]);
		Thread t = new Thread(() -> {
			try {
				for (int i = 0; i < 20; i++)
					Md5Hash.digestFile(f);
			} catch (Exception e) {
			}
		});
		t.start();
		while (t.isAlive())
			assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Hash.hexDigest("abc"));
	}
}
