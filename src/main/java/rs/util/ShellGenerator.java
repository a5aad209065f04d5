/*
 * Reads one host per line from a file and writes six files into ./shell for those hosts. scp.sh
 * copies a directory to each host, RSStart.sh starts the remote start script, and rm.sh removes
 * the remote RobuStream directory. login.sh runs ssh exit against each host, scenarioTmp.txt lists
 * node= lines, and clean.txt lists host:59360 lines in the format Cleaner reads. The constructor
 * does all the work; main only checks for two arguments.
 */
package rs.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;

public class ShellGenerator {
  private BufferedReader input;
  private String         userName = "";

  ShellGenerator(String path, String name) throws IOException {
    openInput(path, name);
    writeScripts();
  }

  private void openInput(String path, String name) throws IOException {
    input = new BufferedReader(new FileReader(path));
    userName = name;
  }

  private void writeScripts() throws IOException {
    // mkdir returns false when the directory already exists, and that result is ignored. The
    // PrintStreams below replace any existing files.
    new File("./shell").mkdir();
    PrintStream scp_ps = new PrintStream(new File("./shell/scp.sh"));
    PrintStream start_ps = new PrintStream(new File("./shell/RSStart.sh"));
    PrintStream rm_ps = new PrintStream(new File("./shell/rm.sh"));
    PrintStream scenario_ps = new PrintStream(new File("./shell/scenarioTmp.txt"));
    PrintStream login_ps = new PrintStream(new File("./shell/login.sh"));
    PrintStream clean_ps=new PrintStream(new File("./shell/clean.txt"));

    String host = null;
    host = input.readLine();
    while (host != null) {
      // scp
      scp_ps.println("scp -r $1 " + userName + "@" + host + ":/work/$1 &");
      // start RSStart.sh
      start_ps.println("ssh " + userName + "@" + host + " sh /work/RobuStream/start.sh &");
      // remove /work/RobuStream at remote host
      rm_ps.println("ssh " + userName + "@" + host + " rm -r /work/RobuStream &");
      // login
      login_ps.println("ssh " + userName + "@" + host + " exit");
      // scenario temporary file
      scenario_ps.println("node=" + host);
      // One host:port entry per line, split on the colon by Cleaner.exitAllHosts.
      clean_ps.println(host+":59360");
      host = input.readLine();
    }
    // The outputs are closed only after every host has been read, so each generated file holds the
    // full host list.
    scp_ps.close();
    start_ps.close();
    rm_ps.close();
    scenario_ps.close();
    login_ps.close();
    clean_ps.close();
    System.out.println("++++++++++SUCCESS++++++++++");
  }

  private static void printUsage() {
    System.out.println("java ShellGenerator < file> <user_name>");
    System.out.println("< file>: ip list");
    System.out.println("<user_name>: user name to login remote host");
  }

  public static void main(String[] args) {
    // Exactly two arguments are required: the host list file and the remote login name.
    if (args.length != 2) {
      printUsage();
    } else {
      try {
        new ShellGenerator(args[0], args[1]);
      } catch (IOException e) {
        app.Config.logHandler.error("ShellGenerator#main", e);
      }
    }
  }
}
