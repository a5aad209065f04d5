package rs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

/** テスト用: ループバック上のポート, エンコーダの代役, プレイヤー, 待ち合わせ。 */
public class Loopback {

	public static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** stubs/encoder.py をこのポートで起動し, 受け付けるまで待つ。 */
	public static Process startEncoder(int port) throws Exception {
		Process p = new ProcessBuilder("python3", new File("stubs/encoder.py").getAbsolutePath(), String.valueOf(port))
				.redirectErrorStream(true).start();
		await(() -> {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		}, 10000);
		return p;
	}

	/** プレイヤーとして再生要求を送り, ヘッダ "$H" の後に "$D" パケットが n 個来るまで読む。 */
	public static byte[] play(int port, int packets) throws Exception {
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		// プレイヤー用のポートは最初のセグメントを再生したときに開く
		await(() -> {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		}, 15000);
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(15000);
			s.getOutputStream().write("GET / HTTP/1.0\r\nUser-Agent: NSPlayer/10.0\r\nPragma: xPlayStrm=1\r\n\r\n".getBytes());
			InputStream in = s.getInputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				got.write(buf, 0, n);
				String text = got.toString("ISO-8859-1");
				int h = text.indexOf("$H");
				if (h >= 0 && text.substring(h).split("\\$D", -1).length > packets) {
					break;
				}
			}
		}
		return got.toByteArray();
	}

	public static void await(BooleanSupplier condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(100);
		}
	}
}
