/*
 * Starts the player executable through CommandRunner on a new thread, passing either a local HTTP
 * address built from a port or a media file path.
 */
package rs.player.wm;

import app.Config;
import rs.util.CommandRunner;

public class WmpLauncher extends CommandRunner implements Runnable {
  private final String playerPath = "C:/Program Files/Windows Media Player/wmplayer.exe";
  private final String urlPrefix = "http://localhost:";
  private String media_path = "";
  private boolean pending = false;
  private int port = 0;

  public void launchWithPort(int port) {
    this.port = port;
    Thread runner = new Thread(this);
    runner.setName("ExecWMPlayer");
    runner.start();
  }

  /**
   * Sleeps two seconds on the caller's thread before starting the launch thread.
   */
  public void launchWithFile(String path) {
    try {
      Thread.sleep(2000);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    this.media_path = path;
    this.pending = true;
    Thread runner = new Thread(this);
    runner.setName("ExecWMPlayer");
    runner.start();
  }

  public void run() {
    try {
      // The file path is used only when pending is set and the path is non-empty; otherwise the
      // argument is the URL prefix followed by the port number, e.g. 8080 appended to the prefix.
      if ((media_path == null) || (media_path.equals("")) || (!pending)) {
        runCommand(new String[] { this.playerPath, this.urlPrefix + this.port });
      } else {
        Config.logHandler.info("exec wmp: " + this.media_path);
        runCommand(new String[] { this.playerPath, this.media_path });
      }
      // Clearing pending makes a later launchWithPort use the port even though media_path still
      // holds the old file.
      this.pending = false;
    } catch (Exception e) {
      Config.logHandler.logException("ExecWMPlayer#run", e);
    }
  }
}
