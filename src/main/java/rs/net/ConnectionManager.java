/*
 * The contract for opening outgoing Connections to named targets and accepting incoming ones on a
 * local address and port for a ChannelManager. It also checks reachability and reports local and
 * global addresses. stopListening ends the accepting side.
 */
package rs.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import app.ChannelManager;

public interface ConnectionManager {
    public Connection openConnection(String targetName, InetSocketAddress target)
        throws IOException;
    public Connection connect(String targetName, InetSocketAddress target)
        throws IOException;
    public void acceptIncoming(ChannelManager manager,
                               InetAddress localAddress,
                               int localPort)
        throws IOException;
    public boolean isReachable(InetSocketAddress address);
    public InetSocketAddress getLocalAddress();
    public InetSocketAddress getGlobalAddress();
    public void stopListening();
}
