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
    public void acceptIncoming(ChannelManager server,
                               InetAddress remoteAddress,
                               int remoteNodePort)
        throws IOException;
    public boolean isBanned(InetSocketAddress address);
    public InetSocketAddress getLocalAddress();
    public InetSocketAddress getRemoteAddress();
    public void clearBans();
}
