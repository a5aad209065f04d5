/*
 * Parses the 12-byte header that WmpPacker prepends, keeps the full array plus a copy of the
 * payload, and marks the packet complete when the payload starts with a fixed two-byte pattern.
 */
package rs.player.wm;

import rs.buffer.SegmentData;
import rs.util.ByteCodec;

public class WmpPacket implements SegmentData {
  private final int      sequence;
  private final long     timestamp;
  private final boolean  keyframe;
  private final byte[]   raw;
  private final byte[]   payload;

  public WmpPacket(byte[] data) {
    // invalid data
    if (data.length < 13)
      throw new IllegalArgumentException();

    raw       = data;
    sequence  = ByteCodec.bytesToInt(data, 0);
    timestamp = ByteCodec.bytesToLong(data, 4);

    // A single payload byte never matches, since both bytes are checked.
    if ((data.length > 13) && (data[12] == 0x24) && (data[13] == 0x44))
      keyframe = true;
    else
      keyframe = false;

    payload = new byte[data.length - 12];
    for (int i = 0; i < payload.length; i++)
      payload[i] = data[i + 12];
  }

  public int getId() {
    return sequence;
  }

  public boolean isComplete() {
    return keyframe;
  }

  public byte[] getPayload() {
    return payload;
  }

  public byte[] getEncoded() {
    return raw;
  }

  public long getTimestamp() {
    return timestamp;
  }

  /**
   * Counts the header too, e.g. 112 for a 100-byte payload.
   */
  public int getLength() {
    return raw.length;
  }
}
