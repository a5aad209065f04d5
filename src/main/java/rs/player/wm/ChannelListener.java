/*
 * Single callback that WmpChannel's idle checker calls to ask a listener to disconnect.
 */
package rs.player.wm;

public interface ChannelListener {
  public void disconnect();
}
