/*
 * Serves one player connection on its own thread: reads the player's request header blocks,
 * answers with template headers chosen by what those requests contain, then sends the response
 * headers and the stream header held by the StreamServer. It then hands its socket and output to
 * the WmpChannel, whose worker writes all further media data, so a successful run returns without
 * closing them. Any failure along the way closes the socket and both streams.
 */
package rs.player.wm;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import app.Config;

public class WmpConnection implements Runnable {
  private DataInputStream  input;
  private DataOutputStream output;
  private Socket socket;
  private WmpChannel streamer;
  private StreamServer server;
  /**
   * Read timeout for the socket; a read blocking longer throws SocketTimeoutException, which run
   * handles like any other IOException.
   */
  private int timeoutMs = 3000;

  protected WmpConnection(Socket socket, StreamServer server,
      WmpChannel streamer) throws IOException {
    this.socket = socket;
    this.server = server;
    this.streamer = streamer;
    openStreams();
  }

  private void openStreams() throws IOException {
    socket.setSoTimeout(timeoutMs);
    input  = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
    output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
  }

  public void run() {
    Thread.currentThread().setName("WMServerConnection");
    Config.logHandler.finest("start to contact with windows player connection");
    try {
      // read request headers
      String request = readHeaderBlock();
      if (request != null) {
        if (request.indexOf("Pragma") < 0) {
          writeBytes(ResponseTemplate.getFallbackHeaders());
          request = this.readHeaderBlock();
        }
        if (request.indexOf("Pragma") >= 0) {
          if (request.indexOf("xPlayStrm") < 0) {
            writeBytes(ResponseTemplate.getSecondaryHeaders());
            readHeaderBlock();
          }
        }
      }
      // Write out our response (headers only)
      writeBytes(ResponseTemplate.getResponseHeaders());
      // request data from StreamServer
      synchronized (server) {
        // Waits on the server's monitor only when no header is set yet, until another thread
        // notifies that object.
        if (server.getHeader() == null) {
          Config.logHandler.finest("Wait streaming header data...");
          server.wait();
          Config.logHandler.finest("Get streaming header data");
        }
      }
      // send asf header data to player
      output.write(server.getHeader());
      output.flush();

      Config.logHandler.finest("write header to windows player connection");
      // From here the channel owns socket and output; closeAll is not called on this path.
      this.streamer.attach(socket, output);
    } catch (IOException e) {
      Config.logHandler.finest("WMServerConnection closed: " + e);
      closeAll();
    } catch (Exception ig) {
      Config.logHandler.finest("WMServerConnection closed: " + ig);
      closeAll();
    }
  }

  protected void closeAll() {
    if (socket != null) {
      try {
        socket.close();
      } catch (IOException e) {
      }
    }
    if (input != null) {
      try {
        input.close();
      } catch (IOException e) {
      }
    }
    if (output != null) {
      try {
        output.close();
      } catch (IOException e) {
      }
    }
  }

  // Read the client http headers and skip any request body
  private String readHeaderBlock() throws IOException {
    String data = "";
    String length = "";

    String message = input.readLine();
    while (message != null) {
      data += message;
      data += "\n";
      // Matches only at the start of a line and with this exact case.
      if ((message != null) && (message.startsWith("Content-Length:"))) {
        length = message.substring(message.indexOf(":") + 1).trim();
      }
      if ((message != null) && (message.length() == 0)) {
        int len = 0;
        if (length.length() != 0) {
          try {
            len = Integer.parseInt(length);
          } catch (NumberFormatException e) {
            e.printStackTrace();
            throw new IOException();
          }
          for (int k = 0; k < len; k++) {
            input.read();
          }
        }
        break;
      }
      message = input.readLine();
    }

    // Every block read, including the ignored ones, updates the channel status.
    parseUserAgent(data);
    return data;
  }

  /**
   * Write failures are ignored here.
   */
  private void writeBytes(byte[] response) {
    try {
      output.write(response);
      output.flush();
    } catch (Exception e) {
    }
  }

  // passes the value of the User-Agent header on to the config
  private void parseUserAgent(String head) {
    if (head == null) return;

    int beg;
    if ((beg = head.indexOf("User-Agent:")) >= 0) {
      String ret = null;
      beg += "User-Agent:".length();
      int end = head.indexOf("\n", beg);
      try {
        ret = head.substring(beg, end).trim();
      } catch (IndexOutOfBoundsException ignored) {
      }
      if ((ret != null) && (!ret.equals("")))
        server.getContext().getChannel().setStatus(ret);
    }
  }
}
