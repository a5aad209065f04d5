/*
 * Receives UDP datagrams on one port in a background thread. Each one is echoed to standard output
 * with the sender's address, then appended with a millisecond timestamp to a system.log file under
 * a per-day, per-hour directory below Config.logDirectory. The socket is bound in the constructor,
 * so a port already in use fails there and not in the thread. Any exception, including a failed
 * write, ends the receive loop and closes the socket.
 */
package rs.log.server;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.util.Date;

import app.Config;
import rs.util.DateUtil;

public class SyslogServer implements Runnable {
    
    private final static String LOG_FILE_NAME = "system.log"; //$NON-NLS-1$
    private static final int DEFAULT_PORT = 514;

    private Thread thread;
    private int port;
    private DatagramSocket socket;
    
    SyslogServer(int port) throws IOException {
        this.port = port;
        openSocket();
    }
    
    SyslogServer() throws IOException {
        // the delegated constructor has already opened the socket
        this(DEFAULT_PORT);
    }
    
    private void openSocket() throws IOException {
        socket = new DatagramSocket(port);
    }
       
    /**
     * Only the first call creates and starts the thread; later calls do nothing.
     */
    public void start() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }
    
    public void run() {
        System.out.println("start up syslog server. port:" + port); //$NON-NLS-1$
        byte[] temp = new byte[1024];
        DatagramPacket packet = new DatagramPacket(temp, temp.length);
        try {
            // The loop runs only on the thread start() created; calling run() on any other thread
            // skips straight to closing the socket.
            while (thread == Thread.currentThread()) {
                socket.receive(packet);
                int size = packet.getLength();
                SocketAddress adr = packet.getSocketAddress();
                if (size > 0) {
                    // Only the received bytes are copied out of the 1024-byte buffer, and the
                    // String is decoded with the platform default charset.
                    byte[] data = new byte[size];
                    for (int i = 0; i < size; i++) {
                        data[i] = temp[i];
                    }
                    String time = "[" + (System.currentTimeMillis()) + "]"; //$NON-NLS-1$
                    String adrstr = adr.toString();
                    String log = new String(data);
                    System.out.println(new Date() + "[" + adrstr + "]" + log + "\n"); //$NON-NLS-1$
                    // Line written to the file: "[millis][sender address]payload".
                    log = time + "[" + adrstr + "]" + log; //$NON-NLS-1$
                    writeLog(log);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            System.out.println("close socket"); //$NON-NLS-1$
            socket.close();
        }
        System.out.println("exit server"); //$NON-NLS-1$
    }
    
    /**
     * Opens the file, appends one CRLF-terminated line and closes it again for each message, so
     * the hour directory is chosen per message. A failed mkdirs or createNewFile is only reported,
     * and the FileWriter attempt still follows.
     */
    private void writeLog(String log) throws IOException {
        String logDir = Config.logDirectory 
            + DateUtil.currentYear() + DateUtil.monthNumber() 
            + DateUtil.currentDay()  + "/" + DateUtil.currentHour() + "/"; //$NON-NLS-1$
        String logName = logDir + LOG_FILE_NAME;
        File dir = new File(logDir);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                System.err.println("Failed to create directory: " + logDir); //$NON-NLS-1$
            } else {
                System.out.println("Success to create directory: " + logDir); //$NON-NLS-1$
            }
        }
        File file = new File(logName);
        if (!file.exists()) {
            boolean isCreated = file.createNewFile();
            if (!isCreated) {
                System.err.println("Failed to create logfile: " + logName); //$NON-NLS-1$
            } else {
                System.out.println("Success to create logfile: " + logName); //$NON-NLS-1$
            }
        }
        BufferedWriter out = new BufferedWriter(new FileWriter(logName, true));
        out.write(log + "\r\n"); //$NON-NLS-1$
        out.flush();
        out.close();
    }
}
