/*
 * Holds one TCP connection to a node. A reader thread echoes each incoming line to standard
 * output, and send() writes one command line, then blocks until the node answers "Ready." or the
 * connection ends. The lock object, with the ready and closed flags, is the state the two threads
 * share.
 */
package rs.scenario;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Date;

public class NodeConnection extends Thread {
    private Socket socket;
    private String name;
    private PrintStream out;
    private BufferedReader reader;
    private boolean ready = true;
    private Object lock = new Object();
    private boolean closed = false;

    protected NodeConnection(String name, InetAddress address, int port) throws IOException {
        socket = new Socket(address, port);
        reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        out = new PrintStream(new BufferedOutputStream(socket.getOutputStream()));
        this.name = name;
        // The reader thread starts last, once socket, streams and name are assigned, because run()
        // uses them.
        start();
    }

    public void run() {
        String line = "";
        try {
            while (true) {
                line = reader.readLine();
                System.out.println(new Date() + "[" + name + "]:" + line);
                if (line == null)
                    break;
                if (line.equals("Ready.")) {
                    synchronized (lock) {
                        ready = true;
                        lock.notifyAll();
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            // 相手が切断したら, Ready. を待っている send() を起こしてから閉じる
            synchronized (lock) {
                // close() needs this object's monitor, which a send() blocked in lock.wait() still
                // holds, so that waiter has to be released first.
                closed = true;
                lock.notifyAll();
            }
            close();
        }
    }

    /**
     * Synchronizing on the connection allows one outstanding command per connection. Setting
     * ready, writing and waiting all happen under lock, so a "Ready." that arrives right after the
     * flush blocks the reader until lock.wait() releases the lock, and the reply cannot be missed.
     */
    public synchronized void send(String line) {
        try {
            synchronized (lock) {
                ready = false;
                out.println(line);
                out.flush();
                System.out.println("Senario->[" + name + "]:" + line);
                if (!ready && !closed)
                    lock.wait();
            }
        } catch (Exception e) {
            close();
        }
    }

    protected synchronized void close() {
        System.out.println("[" + name + "] connection is cut");
        if (socket != null) {
            try {
                socket.close();
                socket = null;
            } catch (IOException ex) {
            }
        }

        if (out != null) {
            out.close();
            out = null;
        }

        if (reader != null) {
            try {
                reader.close();
            } catch (IOException ex1) {
            }
            reader = null;
        }
    }
}
