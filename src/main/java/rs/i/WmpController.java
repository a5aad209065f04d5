/*
 * Declares the operations of a player stream server: open and close, its port, the stored stream
 * header, start signalling and listener registration.
 */
package rs.i;

import java.io.IOException;

import rs.player.wm.ChannelListener;

public interface WmpController {
  public void open() throws IOException;
  public void close();
  public int getPort();
  public void   setHeader(byte[] data);
  public byte[] getHeader();
  public void signalStart();
  public void addListener(ChannelListener listener);
  public void removeListener(ChannelListener listener);
}
