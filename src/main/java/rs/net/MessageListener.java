/*
 * onMessage receives notifications. handleRequest returns a reply, or null to let the next
 * listener try.
 */
package rs.net;

import rs.message.Message;

public interface MessageListener {
    public void onMessage(Message msg);
    public Message handleRequest(Message msg);
}
