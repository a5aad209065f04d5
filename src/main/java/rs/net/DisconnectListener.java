/*
 * A callback told which Connection closed and the DisconnectReason recorded for it.
 */
package rs.net;

public interface DisconnectListener {
    public void onDisconnect(Connection conn, DisconnectReason reason);

}
