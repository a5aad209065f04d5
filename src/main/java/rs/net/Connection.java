/*
 * The contract for a connection to one peer that carries Message objects. It offers
 * fire-and-forget send, sendRequest that blocks until a reply is matched through a ReplyWaiter,
 * and sendReply keyed by a transaction id. Incoming messages go to MessageListeners, and closing
 * is reported to DisconnectListeners. Byte counts, rates, expiry, type and id are exposed for
 * bookkeeping.
 */
package rs.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeoutException;

import rs.message.Message;

public interface Connection {
    public void setResponses(ReplyWaiter responses);

    public void start();

    public InetSocketAddress getRemoteAddress();

    public String getHostAddress();

    public String getHostName();

    public void close(DisconnectReason reason, boolean notifyListener);

    public ReplyWaiter getResponses();

    public Message sendRequest(Message msg, long timeout)
        throws IOException, TimeoutException, InterruptedException;

    public void send(Message msg) throws IOException;

    public void sendReply(Message msg, long tranId) throws IOException;

    public void addMessageListener(MessageListener listener);

    public void removeMessageListener(MessageListener listener);

    public void addDisconnectListener(DisconnectListener listener);

    public void removeDisconnectListener(DisconnectListener listener);

    public boolean isExpired();

    public int getType();

    public int getId();

    public double getWriteRate();

    public double getReadRate();

    public int getTotalWritten();

    public int getTotalRead();
    
}
