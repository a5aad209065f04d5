package rs.i;

import java.io.IOException;

import rs.player.wm.ChannelListener;

public interface WmpController {
  public void open() throws IOException;
  public void close();
  public int getState();
  public void   send(byte[] data);
  public byte[] receive();
  public void reset();
  public void addListener(ChannelListener listener);
  public void removeListener(ChannelListener listener);
}
