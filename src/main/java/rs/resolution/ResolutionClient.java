/*
 * Implements the client side of the resolution protocol, opening a new TCP connection for every
 * call. A call sends the request type, waits for the server's boolean acknowledgement, then sends
 * the channel data and reads the answer. The socket and streams live in instance fields only
 * between opening and the finally block, which always calls closeAll.
 */
package rs.resolution;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import app.Config;

public class ResolutionClient {
    private int timeoutMillis = 3000;
    private Socket socket = null;
    private DataInputStream input = null;
    private DataOutputStream output = null;

    /**
     * アドレス登録
     */
    public boolean register(String resServerNodeAddress, int resServerPort,
            int chID, InetAddress chServerAddress, int port)
            throws IOException {
        boolean result = false;

        // The name lookup runs before the try, so an UnknownHostException propagates with nothing
        // yet opened.
        InetAddress resServerAddress = InetAddress
                .getByName(resServerNodeAddress);
        try {
            socket = new Socket(resServerAddress, resServerPort);
            input = new DataInputStream(socket.getInputStream());
            output = new DataOutputStream(socket.getOutputStream());

            // The 3-second timeout applies to each read below; a silent server causes a
            // SocketTimeoutException.
            socket.setSoTimeout(timeoutMillis);
            // アドレス登録
            output.writeInt(AddressResolutionServer.REGISTER_REQUEST);
            output.flush();
            // If the server refuses the request type, the method returns false without sending the
            // payload.
            result = input.readBoolean();
            if (result) {
                output.writeInt(chID);
                // getAddress writes the raw address bytes, and the server reads exactly 4. The
                // registered address must therefore be IPv4.
                output.write(chServerAddress.getAddress());
                output.writeInt(port);
                output.flush();

                result = input.readBoolean();
            }

        } catch (IOException e) {
            // The exception is rethrown unchanged, and the finally block still closes the
            // connection.
            throw e;
        } finally {
            closeAll();
        }

        return result;
    }

    /**
     * IDからIPアドレス、ポートを解決
     */
    public InetSocketAddress resolve(String resServerName, int resServerPort,
            int chID) throws IOException {
        InetSocketAddress address = null;
        InetAddress resServerAddress = InetAddress.getByName(resServerName);

        try {
            socket = new Socket(resServerAddress, resServerPort);
            input = new DataInputStream(socket.getInputStream());
            output = new DataOutputStream(socket.getOutputStream());

            socket.setSoTimeout(timeoutMillis);

            // アドレス解決要求
            output.writeInt(AddressResolutionServer.RESOLVE_REQUEST);
            output.flush();
            boolean result = input.readBoolean();
            // The method returns null when the server rejects the request or has no entry for the
            // channel ID.
            if (result) {
                output.writeInt(chID);
                result = input.readBoolean();
                if (result) {
                    byte[] finalIP = new byte[4];
                    // The server sends 4 address bytes and then the port as an int.
                    input.readFully(finalIP);

                    int port = input.readInt();

                    address = new InetSocketAddress(InetAddress
                            .getByAddress(finalIP), port);
                }
            }
        } catch (IOException e) {
            throw e;
        } finally {
            closeAll();
        }

        return address;
    }

    /**
     * Close failures are logged rather than thrown, and each field is nulled so the next call
     * starts fresh.
     */
    private void closeAll() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Config.logHandler.error(null, e);
            }
            socket = null;
        }

        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
                Config.logHandler.error(null, e);
            }
            input = null;
        }

        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
                Config.logHandler.error(null, e);
            }
            output = null;
        }
    }

}
