/*
 * Runs a TCP service that maps integer channel IDs to IPv4 socket addresses held in memory. start
 * binds the port and runs the accept loop on its own thread, and each connection is served by a
 * separate ClientHandler thread. A client first sends an int request type and gets a boolean
 * acknowledgement, then sends the register or resolve payload. The serverThread field doubles as
 * the stop signal: stop clears it and closes the socket, so the blocked accept throws and the loop
 * ends. Entries are only replaced, never removed, and are lost when the process exits.
 */
package rs.resolution;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.Config;

/**
 * サーバのアドレス解決サーバ
 */
public class AddressResolutionServer implements Runnable {

    /**
     * These values are the first int a client writes; ResolutionClient sends the same constants.
     */
    public static final int REGISTER_REQUEST = 1; // アドレス登録
    public static final int RESOLVE_REQUEST = 2; // アドレス解決

    private ServerSocket serverSocket;
    private Thread serverThread;
    private int port;

    // チャンネルIDからアドレスを解決するテーブル
    private Map addressTable;

    /**
     * The constructor is package-private, so main or other classes in this package create
     * instances.
     */
    AddressResolutionServer(int port) {
        this.port = port;
        // ConcurrentHashMap rejects null keys and values. Register blocks still lock on it so the
        // remove and put pair is atomic.
        addressTable = new ConcurrentHashMap();
    }

    /**
     * サーバを起動
     */
    public synchronized void start() throws IOException {
        // A second start while running throws. After stop, start may be called again, and any
        // leftover socket is closed before rebinding.
        if (serverThread == null) {
            if (serverSocket != null) {
                serverSocket.close();
                serverSocket = null;
            }
            // If binding fails, for example because the port is in use, serverThread stays null
            // and start can be retried.
            serverSocket = new ServerSocket(port);
            serverThread = new Thread(this);
            serverThread.setName("Address Resolution Server");
            serverThread.start();
        } else {
            throw new IOException("already start up");
        }
    }

    /**
     * サーバを停止
     */
    public synchronized void stop() {
        // Clearing the field before closing the socket means the accept loop sees it is no longer
        // the server thread. That loop then treats the resulting exception as a normal stop.
        serverThread = null;
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                Config.logHandler.error(null, e);
            }
            serverSocket = null;
        }
    }

    public void run() {
        Config.logHandler.info("start server. port:" + port);
        Config.logHandler.info("start thread:" + serverThread.getName());
        try {
            // The loop keeps running only while this thread is still the registered server thread.
            while (serverThread == Thread.currentThread()) {
                Socket cSocket = serverSocket.accept();
                // Each connection gets its own thread, so a slow client does not block accept.
                new ClientHandler(cSocket).start();
            }
        } catch (IOException e) {
            // Locking on the server makes the check and the stop call atomic with respect to start
            // and stop.
            synchronized (this) {
                if (serverThread == Thread.currentThread()) {
                    // stop() 以外の理由で accept が失敗した: 記録し、start() で再起動できるようにする
                    Config.logHandler.error(null, e);
                    stop();
                }
            }
        }
        // stop() で serverThread が null になっているため実行中のスレッドから名前を取る
        Config.logHandler.info("stop thread:" + Thread.currentThread().getName());
    }

    private class ClientHandler extends Thread {
        // 読み込みのタイムアウトを3秒に設定
        private int timeoutMillis = 3000;
        private Socket socket = null;
        private DataInputStream input = null;
        private DataOutputStream output = null;

        ClientHandler(Socket socket) {
            this.socket = socket;
        }

        public void run() {
            try {
                // A client that stalls longer than 3 seconds on a read gets a
                // SocketTimeoutException. It falls into the silent IOException catch, and the
                // connection is closed.
                socket.setSoTimeout(timeoutMillis);
                input = new DataInputStream(socket.getInputStream());
                output = new DataOutputStream(socket.getOutputStream());

                // 要求種別
                int reqMode = input.readInt();

                if (reqMode == REGISTER_REQUEST) {
                    // アドレス登録
                    // 正常応答
                    output.writeBoolean(true);
                    output.flush();

                    // チャンネルID
                    int chID = input.readInt();
                    // IPv4アドレス(4bytes)
                    byte[] finalIP = new byte[4];
                    input.readFully(finalIP);

                    // ポート
                    int port = input.readInt();

                    InetAddress address = null;
                    try {
                        address = InetAddress.getByAddress(finalIP);
                    } catch (Exception e) {
                        // 異常応答
                        output.writeBoolean(false);
                        output.flush();
                        return;
                    }
                    Config.logHandler.info("register chID:" + chID
                            + " address:" + address + " port:" + port);
                    // A duplicate channel ID replaces the previous address. A port outside
                    // 0..65535 makes InetSocketAddress throw IllegalArgumentException. The generic
                    // catch then logs it, and the client never gets the final reply.
                    synchronized (addressTable) {
                        if (addressTable.containsKey(chID)) {
                            addressTable.remove(chID);
                        }
                        addressTable.put(chID, new InetSocketAddress(address,
                                port));
                    }

                    // 正常応答
                    output.writeBoolean(true);
                    output.flush();

                } else if (reqMode == RESOLVE_REQUEST) {
                    // アドレス解決
                    // 正常応答
                    output.writeBoolean(true);
                    output.flush();

                    int chID = input.readInt();
                    // The lookup runs outside the lock; the concurrent map still gives a
                    // consistent single read.
                    InetSocketAddress address = (InetSocketAddress) addressTable
                            .get(chID);
                    if (address != null) {
                        Config.logHandler.info("resolution chID:" + chID
                                + " address:" + address.getAddress() + " port"
                                + address.getPort());
                        // 正常応答
                        output.writeBoolean(true);
                        output.flush();

                        // The reply is true, the raw address bytes, the int port and a trailing
                        // true. The address is 4 bytes because only 4-byte addresses are ever
                        // registered.
                        output.write(address.getAddress().getAddress());
                        output.flush();
                        output.writeInt(address.getPort());
                        output.flush();
                        output.writeBoolean(true);
                        output.flush();

                    } else {
                        // 異常応答
                        output.writeBoolean(false);
                        output.flush();
                    }

                } else {
                    // 不正な要求種別
                    output.writeBoolean(false);
                    output.flush();
                }

            } catch (IOException e) {
            } catch (Exception e) {
                // I/O failures from the client, including timeouts, are dropped quietly; any other
                // exception is logged.
                Config.logHandler.error(null, e);
            } finally {
                closeAll();
            }
        }

        /**
         * Closing the socket first also ends its streams. Every close error is ignored and each
         * field is nulled, so a repeated call does nothing.
         */
        private void closeAll() {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
            socket = null;

            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
            input = null;

            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                }
            }
            output = null;
        }

    }

    /**
     * An optional first argument overrides Config.serverPort. start returns at once, and the JVM
     * stays alive on the non-daemon server thread.
     */
    public static void main(String[] args) {
        Config.logHandler.init();
        try {
            if (args.length > 0) {
                new AddressResolutionServer(Integer.parseInt(args[0])).start();
            } else {
                new AddressResolutionServer(Config.serverPort).start();
            }
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("java rs.resolution.AddressResolutionServer [<port>]");
        }
    }
}
