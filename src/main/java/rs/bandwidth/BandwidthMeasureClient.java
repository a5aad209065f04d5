/*
 * Measures achievable throughput against the measuring server at one or more target rates in kBps,
 * and writes one CSV row per rate to tcBw.csv. For each rate, measure passes the rate to the
 * controller and waits three seconds. It then opens a new connection, sends a start flag and
 * streams zero-filled buffers for about ten seconds, calling the controller with each buffer's
 * length before writing it. It ends with a one-byte marker and reads back the rate the server
 * computed. main parses the arguments, chooses single, range or stepped mode, and stops the
 * controller in its finally block.
 */
package rs.bandwidth;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import app.Config;

public class BandwidthMeasureClient {

	private static final String OUTPUT_FILE = "tcBw.csv";
	/**
	 * Static, so a size: argument parsed in main sets the length of every write by every client
	 * built afterwards.
	 */
	private static int bufferSize = 1024;
	
	private PrintStream ps;
	
	private InetSocketAddress serverAddress;
	private TbfBandwidthController controller;

	public BandwidthMeasureClient(InetSocketAddress address)
			throws IOException {
		serverAddress = address;
		controller = new TbfBandwidthController();
		// Opening without append truncates any previous results file each time a client is
		// created.
		ps = new PrintStream (new FileOutputStream(OUTPUT_FILE));
		// Columns are the requested rate, the measured kB per second and the same figure in kbit
		// per second.
		writeLine("設定KBPS,実KBPS,実kbps");

	}
	
	private void writeLine(String line){
		// Rows end in CRLF and are flushed at once, so rows already written survive if a later
		// measurement throws.
		ps.print(line + "\r\n");
		ps.flush();
	}

	public void measureRangeWithStep(int start, int end, int step) throws IOException {
		// end is exclusive and step must be positive; for example 100, 500, 100 measures 100, 200,
		// 300 and 400.
		for (int i = start; i < end; i += step) {
			measure(i);
		}
	}
	public void measureRange(int start, int end) throws IOException {
		for (int i = start; i < end; i++) {
			measure(i);
		}
	}

	public void measure(int kbps) throws IOException {
		controller.setBandwidth(kbps);
		try {
			// バンド幅制限が効いてくるまで待ち,,,,
			Thread.sleep(3000);
		} catch(InterruptedException ex){
			Config.logHandler.error("BandwidthMeasureClient#start", ex);
		}
		// Each measurement uses its own connection, so the server's per-connection count starts
		// fresh.
		Socket clientSocket = new Socket(serverAddress.getAddress(),serverAddress.getPort());
		try {
			BufferedOutputStream os = new BufferedOutputStream(clientSocket.getOutputStream());
			// The unbuffered data stream and the buffered stream share one socket output; the flag
			// is flushed before any bulk data, so it arrives first.
			DataOutputStream dos = new DataOutputStream(clientSocket.getOutputStream());
			DataInputStream dis = new DataInputStream(clientSocket.getInputStream());
			Config.logHandler.info("measure....");
			byte[] send = new byte[bufferSize];
			// The server blocks on readBoolean for this flag before it starts its clock.
			dos.writeBoolean(true);
			dos.flush();
			long startTime = System.currentTimeMillis();
			// The do-while always sends at least one buffer, then keeps sending until more than
			// 10000 ms have passed.
			do{
				controller.control(send.length);
				os.write(send);
			} while(System.currentTimeMillis() - startTime <= 10000);
		
			//最後にデータ送信し終わったことを送る
			byte[] end = new byte[1];
			// The bulk data is all zeros, so this single nonzero byte is what ends the server's
			// receive loop.
			end[0] = 1;
			os.write(end);
			os.flush();
		
			// Blocks until the server replies with its measured kB per second.
			double result = dis.readDouble();
			// Converts kB (1024 bytes) to kbit (1000 bits); for example 100.0 gives
			// 100*1024*8/1000 = 819.2.
			double resultBit = (result * 1024 * 8)/1000;
			Config.logHandler.info("RESULT:" + result + "kBps");
			Config.logHandler.info("RESULT:" + resultBit + " kbps");
			writeLine(kbps + "," + result + "," + resultBit);
		
		} finally {
			clientSocket.close();
		}
	}

	private static void printUsage() {
		Config.logHandler.info("java BandwidthClient <address> <kBps> [size:<size>]");
		Config.logHandler.info("java BandwidthClient <address> <from kBps> <to kBps> [size:<size>]");
		Config.logHandler.info("java BandwidthClient <address> <from kBps> <to kBps> <t> [size:<size>]");
	}

	public static void main(String[] args) {
		Config.logHandler.init();
		BandwidthMeasureClient client = null;
		try {
			List values = new ArrayList();
			// args[0] is the address; every later argument is either size:N or an integer rate,
			// for example "host:5000 100 500 50 size:2048".
			for (int i = 1; i < args.length; i++) {
				if (args[i].startsWith("size:")) {
					bufferSize = Integer.parseInt(args[i].substring("size:".length()));
				} else {
					values.add(Integer.valueOf(args[i]));
				}
			}
			// <address> はサーバのホスト, ポートを省略すると 33611
			String[] address = args[0].split(":");
			int port = address.length > 1 ? Integer.parseInt(address[1]) : BandwidthMeasureServer.DEFAULT_PORT;
			client = new BandwidthMeasureClient(new InetSocketAddress(address[0], port));
			// The number of integer arguments picks the mode; any other count prints usage without
			// measuring.
			if (values.size() == 1) {
				client.measure(((Integer) values.get(0)).intValue());
			} else if (values.size() == 2) {
				client.measureRange(((Integer) values.get(0)).intValue(), ((Integer) values.get(1)).intValue());
			} else if (values.size() == 3) {
				client.measureRangeWithStep(((Integer) values.get(0)).intValue(), ((Integer) values.get(1)).intValue(),
						((Integer) values.get(2)).intValue());
			} else {
				printUsage();
			}
		} catch (Exception e) {
			Config.logHandler.error("BandwidthMeasureClient#main", e);
			printUsage();
		} finally {
			// 計測が終わったら TBF のスレッドを止める
			if (client != null) {
				client.controller.stop();
			}
		}
	}
}
