/*
 * Reads host:port lines from a file and, for each host, opens a TCP connection and writes the line
 * "exit". The constructor opens the reader, and exitAllHosts reads it once to the end and then
 * closes it, so an instance serves a single pass; main ties the two together.
 */
package rs.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;

public class Cleaner {
  BufferedReader reader;

  public Cleaner(String fname) throws IOException {
    openReader(fname);
  }

  private void openReader(String fname) throws IOException {
    File f = new File(fname);
    reader = new BufferedReader(new FileReader(f));
  }

  public void exitAllHosts() {
    try {
      String host = reader.readLine();
      while (host != null) {
        try {
          // Splitting, name lookup and port parsing all happen before the connect attempt. A
          // malformed line lands in the outer catch, which logs it and ends the whole loop, so
          // later lines are not processed.
          String[] spl = StringSplitter.splitByChar(host, ':');
          InetAddress addr = InetAddress.getByName(spl[0]);
          int port = Integer.parseInt(spl[1]);
          app.Config.logHandler.info("send exit command to " + addr + ":" + port);
          try {
            Socket s = new Socket(addr, port);
            PrintStream pstream = new PrintStream(s.getOutputStream());
            pstream.println("exit");
            app.Config.logHandler.info("send Exit !!");
            s.close();
          } catch (Exception e) {
            app.Config.logHandler.info("already exited");
          }
        } catch (Exception e) {
          app.Config.logHandler.error("Cleaner#start", e);
          break;
        }
        host = reader.readLine();
      }
    } catch (IOException e) {
    } finally {
      // Runs after normal end, after the break and after a read error, so the file is closed on
      // every path.
      try {
        reader.close();
      } catch (IOException e) {
      }
    }
  }

  public static void main(String args[]) {
    try {      
      Cleaner c = new Cleaner(args[0]);
      c.exitAllHosts();
    } catch (Exception e) {
      // Any failure, including a missing argument, only logs the usage line.
      app.Config.logHandler.info("java Cleaner < file name>");
    }
  }
}
