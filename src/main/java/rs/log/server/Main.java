/*
 * Starts the syslog receiver on the port given as the first argument, or on its default port; an
 * IOException while binding prints the trace and a usage line.
 */
package rs.log.server;

import java.io.IOException;

public class Main {

    private Main() {
    }

    private static void printUsage() {
        System.out.println("java SysLogServer [<port>]"); //$NON-NLS-1$
    }

    public static void main(String[] args) {
        try {
            if (args.length > 0) {
                int port = Integer.parseInt(args[0]);
                new SyslogServer(port).start();
            } else {
                new SyslogServer().start();
            }
        } catch (IOException e) {
            e.printStackTrace();
            printUsage();
        }
    }
}
