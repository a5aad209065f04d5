/*
 * Runs as a thread that connects to an encoder address, performs three request/response exchanges,
 * reads the stream header and publishes it to threads blocked in awaitHeader, then passes every
 * chunk of bytes it reads to the ByteConsumer. Any exception ends a pass; run then closes the
 * connection, waits three seconds and reconnects until stopClient clears running or the thread is
 * interrupted. After repeated disconnects in application mode it shows an error dialog and exits
 * the process. The nested Connection owns the socket, whose reader and writer connectEncoder
 * copies into fields for the helpers.
 */
package rs.player.wm;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import app.Config;
import app.ResourceStrings;
import rs.buffer.ByteConsumer;
import rs.visualizer.AlertDialog;

public class WmpClient extends Thread {
  private static final int RECONNECT_DELAY_MS = 3000;
  /**
   * Cap for the doubling in readStream, which stops once bufSize exceeds half of it so the shift
   * cannot overflow; from 2048 the largest buffer is 2^30 bytes.
   */
  private static final int UNLIMITED_BUFFER = Integer.MAX_VALUE;
  private final ByteConsumer packer;
  private final InetSocketAddress address;
  private DataInputStream input = null;
  private PrintWriter writer = null;
  private Connection connection;
  private volatile boolean running = true;
  private byte[] header = null;

  public WmpClient(InetSocketAddress address, ByteConsumer packer) {
    this.packer = packer;
    this.address = address;
  }

  /**
   * Waits at most once, up to timeout ms (0 waits until notified, as Object.wait does), and
   * returns whatever header is set then, possibly still null.
   */
  public byte[] awaitHeader(long timeout) throws InterruptedException {
    synchronized (this) {
      if (header == null) wait(timeout);
      return header;
    }
  }

  public void run() {
    Thread.currentThread().setName("WMClient: " + address);

    // Decremented on every pass, successful or not, and never reset: passes one to five only count
    // down, and the sixth and each later disconnect reach the alert check.
    int triesLeft = 5;
    try {
      while (running) {
        try {
          Config.logHandler.info("Connecting to encoder("+ address + ")");
          // readStream loops until a read fails, so a pass normally ends in one of the catch
          // blocks.
          connectEncoder();
          handshake();
          Config.logHandler.info("Reading from encoder (" + address + ") finished");
        } catch (SocketTimeoutException e) {
          Config.logHandler.info("Disconnected from encoder ("
              + address + ") because of timeout");
        } catch (IOException e) {
          Config.logHandler.info("Disconnected from encoder (" + address
              + "): " + e.toString());
        } catch (Throwable e) {
          Config.logHandler.logException("WMClient(" + address
              + "): newConnect or process threw an unexpected Exception", e);
        }
        finally {
          if (triesLeft <= 0) {
            // Alert and exit happen only in application mode with no cast stop under way;
            // otherwise the loop keeps retrying.
            if ((Config.applicationMode) && (!Config.castStopping)) {
              showAlertAndExit();
            }
          }
          triesLeft--;
          closeConnection();
          // An interrupt during this sleep, as sent by stopClient, ends the loop through the outer
          // catch.
          Thread.sleep(RECONNECT_DELAY_MS);
        }
      }
    } catch (InterruptedException e) {
      Config.logHandler.info("WMClient(" + this.address + ") thread interrupted");
    }
    Config.logHandler.info("WMClient(" + address + ") thread finished");
  }

  /**
   * Shows the message of the first encoder error flag set, in this fixed order; with none set it
   * waits two seconds and shows the update alert. Every branch exits with status 2.
   */
  private void showAlertAndExit() throws InterruptedException {
    if (Config.encoderNoDevice) {
      Config.logHandler.info("Showing alert: ERROR_NO_DEVICE");
      AlertDialog.showAlert(ResourceStrings.errorNoDevice);
    } else if (Config.encoderColDevice) {
      Config.logHandler.info("Showing alert: ERROR_COL_DEVICE");
      AlertDialog.showAlert(ResourceStrings.errorColDevice);
    }
    else if (Config.encoderProfileCantOpen) {
      Config.logHandler.info("Showing alert: ERROR_PROFILE_CANT_OPEN");
      AlertDialog.showAlert(ResourceStrings.errorProfileCantOpen);
    }
    else if (Config.encoderPortBusy) {
      Config.logHandler.info("Showing alert: ERROR_PORT");
      AlertDialog.showAlert(ResourceStrings.errorPort);
    }
    else if (Config.encoderUnknownError) {
      Config.logHandler.info("Showing alert: ERROR_UNKNOWN");
      AlertDialog.showAlert(ResourceStrings.errorUnknown);
    } else {
      Config.logHandler.info("Showing alert: ERROR_CANT_CONNECT");
      Thread.sleep(2000L);
      AlertDialog.showUpdateAlert();
    }
    System.exit(2);
  }

  /**
   * ストリーミングスレッドの停止
   * このクライアントスレッドでの接続切断処理後、完全に停止する
   */
  public void stopClient() {
    // Clearing running ends the loop after the current pass; closing the connection makes a
    // blocked read fail and the interrupt ends the reconnect sleep, both only when a connection
    // was ever created.
    running = false;
    if (connection != null) {
      connection.close();
      interrupt(); // 指定スレッドを割り込み状態にする
    }
  }

  /**
   * 接続をオープン
   */
  private void connectEncoder() throws IOException {
    // The first call creates and opens the Connection; later calls reopen it, since
    // closeConnection runs after every pass.
    if (connection == null) {
      connection = new Connection(address);
    } else if (!connection.isConnected()) {
      /** 接続再試行 */
      connection.open(address);
    }
    // Re-read after each open because open replaces the socket streams.
    writer = connection.getWriter();
    input = connection.getReader();
  }

  /**
   * 接続をクローズ
   */
  private void closeConnection() {
    if (connection != null) connection.close();
  }

  /**
   * サーバへのハンドシェイクを行う. 以下のリクエストを順番に送出する
   * <p>
   * o - OPTION(要求) x - OPTIONS(応答)
   * </p>
   * <p>
   * o - PRAGMA(要求) x - PRAGMA(応答)
   * </p>
   * <p>
   * o - PLAY(要求) x - PLAY(応答) x - HEADER(応答) x - MOVIE(応答)
   * </p>
   */
  private void handshake() throws SocketTimeoutException, IOException {
    sendOptionsRequest();
    readResponseHeaders();

    sendPragmaRequest();
    readResponseHeaders();

    sendPlayRequest();
    readResponseHeaders();

    // The bytes following the PLAY response are read as the stream header; everything after it
    // goes to readStream.
    byte[] headerData = new HeaderReader().readHeaderBytes(input);
    Config.logHandler.info("Get streaming header data");

    // notifyAll wakes every thread blocked in awaitHeader.
    synchronized (this) {
      header = headerData;
      notifyAll(); // すべての待機中スレッドをオブジェクトの通知待ち集合から削除する
    }
    readStream();
  }

  private void sendOptionsRequest() throws IOException {
    writeLine("GET / HTTP/1.1");
    writeLine("Accept: */*");
    writeLine("User-Agent: NSPlayer/10.0.0.3802 WMFSDK/10.0");
    writeLine("Accept-Encoding: gzip, deflate");
    writeLine("Host: " + address.getAddress() + ":" + address.getPort());
    writeLine("Connection: Keep-Alive");
    writeLine(""); // empty line as eol
  }

  private void sendPragmaRequest() throws IOException {
    writeLine("GET / HTTP/1.1");
    writeLine("Accept: */*");
    writeLine("User-Agent: NSPlayer/10.0.0.3802");
    writeLine("Host: " + address.getAddress() + ":" + address.getPort());
    writeLine("X-Accept-Authentication: Negotiate, NTLM, Digest, Basic");
    writeLine("Pragma: version11-enabled=1");
    writeLine("Pragma: no-cache,rate=1.000,stream-time=0,stream-offset=0:0,packet-num=4294967295,max-duration=0");
    writeLine("Pragma: packet-pair-experiment=1");
    writeLine("Pragma: pipeline-experiment=1");
    writeLine("Supported: com.microsoft.wm.srvppair, com.microsoft.wm.sswitch, com.microsoft.wm.predstrm, com.microsoft.wm.startupprofile");
    writeLine("Accept-Language: ja-JP, *;q=0.1");
    writeLine(""); // empty line as eol
  }

  private void sendPlayRequest() throws IOException {
    writeLine("GET / HTTP/1.1");
    writeLine("Accept: */*");
    writeLine("User-Agent: NSPlayer/10.0.0.3802");
    writeLine("Host: " + address.getAddress() + ":" + address.getPort());
    writeLine("X-Accept-Authentication: Negotiate, NTLM, Digest, Basic");
    writeLine("Pragma: no-cache,rate=1.000,stream-time=0,stream-offset=0:0,packet-num=4294967295,max-duration=0");
    writeLine("Pragma: xPlayStrm=1");
    writeLine("Pragma: client-id=3261026838");
    writeLine("Pragma: LinkBW=2147483647, AccelBW=2147483647, AccelDuration=18000");
    writeLine("Supported: com.microsoft.wm.srvppair, com.microsoft.wm.sswitch, com.microsoft.wm.predstrm, com.microsoft.wm.startupprofile");
    writeLine("Pragma: stream-switch-count=2");
    writeLine("Pragma: stream-switch-entry=ffff:1:0 ffff:2:0 ");
    writeLine("Accept-Language: ja-JP, *;q=0.1");
    writeLine(""); // empty line as eof
  }

  /**
   * Reads lines up to the blank line ending the headers, keeps the last Content-Length value and
   * then consumes that many body bytes one read at a time; e.g. "Content-Length: 42" discards the
   * 42 bytes after the blank line. A non-integer value raises IOException.
   */
  private void readResponseHeaders() throws SocketTimeoutException, IOException {
    String response = "";
    String line = "";
    int len = 0;

    line = readLine(input);
    while ((line != null) && (!line.equals(""))) {
      response += line + "\r\n";
      if (line.indexOf("Content-Length:") >= 0) {
        line = line.substring(line.indexOf(":") + 1).trim();
        try {
          len = Integer.parseInt(line);
        } catch (NumberFormatException e) {
          throw new IOException("Invalid Content-Length");
        }
      }
      line = readLine(input);
    }

    if ((line != null) && (line.equals("")))
      response += "\r\n";

    for (int k = 0; k < len; k++)
      input.read();
  }

  // 動的なバッファ拡張による受信バッファオーバーフロー対策
  private void readStream() throws IOException {
    // bufSize survives across outer iterations, so the buffer only grows.
    int bufSize = 2048, size = 0;
    byte[] buf = new byte[bufSize];

    while (true) {
      size = 0;
      int n;
      // A read that fills all remaining space may leave more bytes waiting, so the buffer doubles
      // and reading continues after the bytes held. Example: 2048 bytes fill the first buffer, it
      // grows to 4096, the next read returns 500, giving one 2548-byte chunk.
      while ((n = input.read(buf, size, buf.length - size)) == buf.length - size) {
        size = buf.length;
        if (bufSize > UNLIMITED_BUFFER / 2) {
          // At the cap the full buffer is delivered as it is, with n set to 0 so nothing more is
          // added.
          n = 0;
          break;
        }
        bufSize <<= 1;
        Config.logHandler.finest("Buffer size doubled to " + bufSize + " byte");
        byte[] old = buf;
        buf = new byte[bufSize];
        System.arraycopy(old, 0, buf, 0, size);
      }
      // -1 from read means the stream ended; the exception ends this pass in run.
      if (n < 0)
        throw new IOException("End of stream");
      size += n;

      // Copied to an exact-size array because buf is reused by the next read.
      byte[] data = new byte[size];
      System.arraycopy(buf, 0, data, 0, size);
      packer.accept(data);
    }
  }

  /**
   * Reads single bytes up to '\n', drops every '\r' and maps each byte to the char with the same
   * value 0-255. Exceptions are rewrapped with the method name; a timeout stays a
   * SocketTimeoutException so run logs it as one.
   */
  private String readLine(DataInputStream in) throws SocketTimeoutException,
      IOException {
    StringBuffer buf = new StringBuffer("");
    try {
      byte ch = in.readByte();
      while ((char) (ch & 0xFF) != '\n') {
        if ((char) (ch & 0xFF) != '\r')
          buf = buf.append((char) (ch & 0xFF));
        ch = in.readByte();
      }
      return buf.toString();
    } catch (SocketTimeoutException e) {
      throw new SocketTimeoutException("WMClient#readLine: " + e.toString());
    } catch (IOException e) {
      throw new IOException("WMClient#readLine: " + e.toString());
    }
  }

  /**
   * Flushes each line at once; exceptions are logged, not rethrown.
   */
  private void writeLine(String data) {
    try {
      writer.println(data);
      writer.flush();
    } catch (Exception e) {
      Config.logHandler.logException("WMClient#outputLine", e);
    }
  }

  private class Connection {
    private static final int TIMEOUT_MS = 3000;
    private Socket socket;
    private DataInputStream reader = null;
    private PrintWriter printer = null;
    private boolean connected = false;

    private Connection(InetSocketAddress address) throws IOException {
      open(address);
    }

    private void open(InetSocketAddress address) throws IOException {
      try {
        socket = new Socket();
        socket.connect(address);
        // Reads blocking longer than TIMEOUT_MS throw SocketTimeoutException, ending the pass in
        // run.
        socket.setSoTimeout(TIMEOUT_MS);
        reader = new DataInputStream(socket.getInputStream());
        printer = new PrintWriter(new OutputStreamWriter(
            socket.getOutputStream()));
        connected = true;
      } catch (UnknownHostException e) {
        connected = false;
      } catch (IOException e) {
        // Other failures close the half-opened socket before rethrowing.
        socket.close();
        throw e;
      }
    }

    /**
     * Streams and socket are closed only while connected, but the references are always cleared.
     */
    private void close() {
      if (this.isConnected()) {
        try {
          if (reader != null) reader.close();
          if (printer != null) printer.close();
        } catch (IOException e) {/* Connection lost. Its ok */}

        connected = false;
        if (socket != null) {
          try { socket.close(); } catch (Exception e) {}
        }
      }
      reader = null;
      printer = null;
      socket = null;
    }

    private boolean isConnected() {
      return connected;
    }

    private PrintWriter getWriter() {
      return printer;
    }

    private DataInputStream getReader() {
      return reader;
    }
  }
}
