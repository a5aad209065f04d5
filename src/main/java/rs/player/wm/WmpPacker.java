/*
 * Turns each byte chunk passed to accept into a WmpPacket carrying a sequence number and receive
 * time, and adds the packets to the SegmentBuffer. Chunks are dropped until the first one whose
 * isComplete is true; that one initializes the buffer once, and every later chunk is added.
 */
package rs.player.wm;

import app.Config;
import rs.buffer.ByteConsumer;
import rs.buffer.SegmentBuffer;
import rs.util.ByteCodec;

public class WmpPacker implements ByteConsumer {
  private final SegmentBuffer window;
  /**
   * Incremented for every wrapped chunk, including those dropped before the start.
   */
  private int sequence = 0;
  private boolean started = false;

  public WmpPacker(SegmentBuffer w) {
    this.window = w;
  }

  public void accept(byte[] data) {
    WmpPacket packet = new WmpPacket(wrapPacket(data));
    if (!started) {
      if (packet.isComplete() && (window != null)) {
        window.init(null, 0, null);
        started = true;
      } else {
        return; // skip
      }
    }

    if (window != null) {
      logResult(window.addData(packet));
    } else {
      Config.logHandler.finest("WMPacker: WindowSlidebuffer is null");
    }
  }

  private void logResult(boolean result) {
    if (result) {
      // wrapPacket has already advanced the counter, so a line is logged every 256 packets, e.g.
      // at sequence 512 it reports 2*256.
      if ((sequence & 0xff) == 0)
        Config.logHandler.finest("Setting WMPacker: wseq#: " + (sequence >> 8) + "*256");
    } else {
      Config.logHandler.finest("Failed to set WMPacker: wseq#: " + sequence);
    }
  }

  // wrap ASF media packet by using proprietary rs format
  // |- header : 12 byte -|- payload : variable -|
  // | seq#    : 4 byte   | timestamp : 8 byte    | media data |
  public final byte[] wrapPacket(byte[] packet) {
    // Example: a 100-byte packet gives a 112-byte array with the sequence in bytes 0-3, the time
    // in 4-11 and the data in 12-111.
    byte[] buf = new byte[packet.length + 12];
    ByteCodec.intToBytes(sequence++, buf, 0);
    ByteCodec.longToBytes(System.currentTimeMillis(), buf, 4);
    System.arraycopy(packet, 0, buf, 12, packet.length);
    return buf;
  }
}
