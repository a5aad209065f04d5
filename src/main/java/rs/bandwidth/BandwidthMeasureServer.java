/*
 * Serves throughput measurements one connection at a time, without end. For each client it waits
 * for a boolean start flag, then counts bytes until a read contains a nonzero byte or the peer
 * closes. It replies with a double, the kB per second over the elapsed time, and closes the
 * connection. It pairs with the client's zero-filled stream and its one-byte end marker.
 */
package rs.bandwidth;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import app.Config;

public class BandwidthMeasureServer {
	static final int DEFAULT_PORT = 33611;
	private int port;

	public BandwidthMeasureServer(int port) {
		this.port = port;
	}

	public BandwidthMeasureServer() {
		this(DEFAULT_PORT);
	}

	public void serve() throws IOException {
		ServerSocket welcomeSocket = new ServerSocket(port);

		while (true) {
			Socket connectionSocket = welcomeSocket.accept();
			BufferedInputStream is = new BufferedInputStream(connectionSocket.getInputStream());
			DataOutputStream os = new DataOutputStream(connectionSocket.getOutputStream());
			// The flag is read through the unbuffered stream before the buffered stream first
			// reads, so the flag byte is never held inside the buffer.
			DataInputStream dis = new DataInputStream(connectionSocket.getInputStream());
			Config.logHandler.info("measure....");
			byte[] recv = new byte[1024];
			dis.readBoolean();
			long startTime = System.currentTimeMillis();
			boolean finish = false;
			Config.logHandler.info("start measuring");
			int read = 0;
			while (finish == false) {
				// 送られ続けてる
				int n = is.read(recv);
				if (n == -1)
					break; // 終わりの印より先に相手が切った
				// The total includes the end-marker byte.
				read += n;
				for (int i = 0; i < recv.length; i++) {
					if (recv[i] != 0) {
						finish = true;
						break;
					}
				}
			}
			//reccvデータ終え送信終了、
			long time = System.currentTimeMillis() - startTime;
			Config.logHandler.info("length:" + read);
			// For example, 1,048,576 bytes over 10000 ms gives 1024 / 10 = 102.4 kB per second.
			os.writeDouble((read/1024.0) / (time / 1000.0));
			connectionSocket.close();
		}
	}

	public static void main(String[] args) {
		Config.logHandler.init();
		try {
			if (args.length > 0) {
				new BandwidthMeasureServer(Integer.parseInt(args[0])).serve();
			} else {
				new BandwidthMeasureServer().serve();
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("java rs.bandwidth.BandwidthMeasureServer [<port>]");
		}
	}
}
