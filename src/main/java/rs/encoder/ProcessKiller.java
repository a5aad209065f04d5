package rs.encoder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import app.Config;

public class ProcessKiller {

  public static List findBoundProcesses(final int port) throws IOException {
    boolean flag = false;

    Config.logHandler.info("port:" + port);

    Process pr;
    BufferedReader brproc;
    BufferedWriter bwproc;
    List listPID = null;
    String line;
    String current_os = System.getProperty("os.name");

    // Windows XP only
    if((current_os.indexOf("Windows") != -1) &&
            ((current_os.indexOf("XP") != -1))) {

      LinkedList proc = new LinkedList();
      proc.add("netstat"); proc.add("-o"); proc.add("-a");
      pr = new ProcessBuilder(proc).start();

      brproc = new BufferedReader(new InputStreamReader(pr.getInputStream()));
      bwproc = new BufferedWriter(new OutputStreamWriter(pr.getOutputStream()));

      String localdata = "";

      listPID = new LinkedList();

      while((line = (brproc.readLine())) != null) {

        localdata = ":" + Integer.toString(port);
        if(line.indexOf(localdata) == -1) {
          continue;
        }

        Config.logHandler.info(line);
        StringTokenizer st = new StringTokenizer(line);
        int tokencount = st.countTokens();
        if(tokencount == 5) {
          // protocol, local address, foreign address, state, PID
          st.nextToken();
          String local = st.nextToken();
          st.nextToken();
          st.nextToken();
          String id = st.nextToken();
          if(local.indexOf(localdata) != -1) {
            listPID.add(Integer.parseInt(id));
            flag = true;
          }
        }
      }

      if(brproc != null) {
        brproc.close(); brproc = null;
      }
      if(bwproc != null) {
        bwproc.close(); bwproc = null;
      }
      if(pr != null) {
        pr.destroy(); pr = null;
      }

      if(flag) {
        return listPID;
      }
      else {
        return null;
      }
    }
    else {
      return null;
    }
  }

  public static boolean killProcess(final int processID) throws IOException {
    Config.logHandler.info("kill pid:" + processID);

    LinkedList proc = new LinkedList();
    proc.add("tskill"); proc.add("/V"); proc.add(Integer.toString(processID));
    Process psproc = new ProcessBuilder(proc).start();

    // 結果を受け取る
    BufferedReader brproc;
    String line;
    brproc = new BufferedReader(new InputStreamReader(psproc.getInputStream()));

    line = brproc.readLine();
    Config.logHandler.info("Killing Process result:" + line);
    if(brproc != null) {
      brproc.close(); brproc = null;
    }
    if(psproc != null) {
      psproc.destroy(); psproc = null;
    }
    if(line != null) {
      if(line.indexOf("プロセスの終了") != -1) {
        Config.logHandler.info("Killing Process Successed.");
        return true;
      }
    }
    Config.logHandler.info("Killing Process Failed.");
    return false;
  }

  public static void killProcesses(final List listKillProcessID) throws IOException {
    Integer i = null;
    Iterator itr = listKillProcessID.iterator();
    while(itr.hasNext()) {
      i = (Integer)itr.next();
      killProcess(i.intValue());
    }
  }

}
