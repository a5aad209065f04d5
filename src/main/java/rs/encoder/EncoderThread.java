package rs.encoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import app.Config;

public class EncoderThread extends Thread {

  private EncoderSettings settings;

  public EncoderThread(int bitrate) {
    settings = new EncoderSettings(bitrate);
  }

  public void startEncoder() {
    Thread th = new Thread(this);
    Config.logHandler.info("starting encoder.");
    th.start();
  }

  public void stopEncoder() {
    stopProcess(this.settings.getBroadcastPort());
  }

  @Override
  public void run() {
    Config.logHandler.finest("starting thread.");
    runScript(settings.toCommandLine());
  }

  private boolean runScript(String strCommandLine) {
    try {
      String commandWithPath = "cscript.exe" + " " + "\"" + Config.applicationPath + "wmcmd.vbs\"" + " " + "-wme" + " " + "\"" + Config.applicationPath + "default.wme\"" + " " + strCommandLine;
      String[] strExecs = new String[] { "cmd.exe", "/c", commandWithPath };

      String[] envp = null;
      File dir = new File(".");

      Process exec;
      exec = Runtime.getRuntime().exec(strExecs, envp, dir);


      BufferedReader br = new BufferedReader(new InputStreamReader(exec.getInputStream()));
      String line;

      Config.logHandler.info("Start <cscript.exe>");

      while((line = (br.readLine())) != null) {
        Config.logHandler.info("es:" + line);
        // ↓見逃せないエラーか調べる
        if(line.indexOf("エラー") != -1 || line.toLowerCase().indexOf("error") != -1) {
          if(line.indexOf("-1072889742") != -1) {
            Config.encoderNoDevice = true;
            return false;
          }
          else if(line.indexOf("0x80070057") != -1) {
            Config.encoderColDevice = true;
            return false;
          }
          else if(line.indexOf("-1072889816") != -1) {
            Config.encoderPortBusy = true;
            return false;
          }
          else if(line.indexOf("Loading the session (.wme) file failed") != -1) {
            Config.encoderProfileCantOpen = true;
            return false;
          }
          else {
            Config.encoderUnknownError = true;
            return false;
          }
        }
        else if(line.indexOf("...100%") != -1) { // そして起動が完了したら true を返す。
          return true;
        }
      }
    }
    catch(Exception e) {
      Config.logHandler.logException("WMEncoder#startEncoder", e);
      return false;
    }
    return true;
  }

  private boolean stopProcess(int port) {
    Config.logHandler.info("let's stop encoder");
    try {
      Config.logHandler.info("Start getting binded process.");
      List l = ProcessKiller.findBoundProcesses(port);
      if(l != null) {
        Config.logHandler.info("Some Binded Process were found.");
        ProcessKiller.killProcesses(l);
      }
      else {
        Config.logHandler.info("No Binded Process was found, so we don't need to stop encoder.");
      }
    }
    catch(NumberFormatException e) {
      Config.logHandler.logException("WMEncoder#stopEncoder", e);
      return false;
    }
    catch (IOException e) {
      Config.logHandler.logException("WMEncoder#stopEncoder", e);
      return false;
    }
    return true;
  }
}
