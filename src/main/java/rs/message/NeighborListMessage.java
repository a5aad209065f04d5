/*
 * Carries an array of members, or a "no list" marker when built with the no-arg constructor.
 * writeTo emits a type byte, a four-byte count and, for each member, a two-byte length and its
 * packed bytes; readFrom checks the count against the bytes left, then decodes entries in turn,
 * and one failed entry rejects the whole message.
 */
package rs.message;

import app.Config;
import rs.membership.Member;
import rs.util.ByteCodec;

public class NeighborListMessage extends Message {
    /**
     * True only after the no-arg constructor; writeTo then sends TYPE_NONE instead of a list.
     */
    private boolean unset = true;
    private final byte TYPE_NONE = 0;
    private final byte TYPE_LIST = 1;
    private Member[] entries;

    public NeighborListMessage() {
    }

    public NeighborListMessage(Member[] members) {
        unset = false;
        // Stores the caller's array itself, so later changes to it show up in the next writeTo.
        this.entries = members;
    }

    public Member[] getEntries() {
        return this.entries;
    }

    @Override
    protected void readFrom(byte[] data, int offset) {
        int pos = offset;
        byte type = data[pos++];

        if (type == TYPE_LIST) {
            int count = ByteCodec.bytesToInt(data, pos);
            pos += 4;

            // Each entry carries at least a two-byte length prefix.
            if (count < 0 || count > (data.length - pos) / 2) {
                // With 100 bytes left after the count, at most 50 entries pass the check; a
                // rejected count only logs and leaves entries null.
                Config.logHandler.log("GetNeighborList#readUniqueField",
                        new IllegalArgumentException("invalid entry count: " + count));
                return;
            }

            entries = new Member[count];

            for (int i = 0; i < entries.length; i++) {
                try {
                    int originLen = ByteCodec.readUnsignedShort(data, pos);
                    pos += 2;
                    entries[i] = new Member(data, pos, originLen);
                    pos += originLen;
                } catch (Exception ex) {
                    Config.logHandler.log("GetNeighborList#readUniqueField", ex);
                    throw new IllegalArgumentException(ex);	// later entries would be misaligned: drop the whole list
                }
            }
        } else {
            return;
        }
    }

    @Override
    protected byte[] writeTo() {
        byte[] out = null;

        if (unset == false) {
            int count = 0;
            if (entries != null) {
                count = entries.length;
            }

            int totalLen = 0;
            // The first pass packs every member and totals its size plus the two-byte prefix, so
            // the output is allocated once; only the first two bytes of each lenInfo row are
            // copied later.
            byte[][] entryInfo = new byte[count][];
            byte[][] lenInfo = new byte[count][];

            for (int i = 0; i < count; i++) {
                entryInfo[i] = entries[i].pack();
                lenInfo[i] = new byte[2 + entryInfo[i].length];
                ByteCodec.putUnsignedShort(entryInfo[i].length, lenInfo[i], 0);
                totalLen += (2 + entryInfo[i].length);
            }

            out = new byte[1 + 4 + totalLen];
            int pos = 0;

            out[pos++] = TYPE_LIST;
            ByteCodec.intToBytes(count, out, pos);
            pos += 4;

            for (int i = 0; i < count; i++) {
                out[pos++] = lenInfo[i][0];
                out[pos++] = lenInfo[i][1];

                for (int j = 0; j < entryInfo[i].length; j++) {
                    out[pos++] = entryInfo[i][j];
                }
            }
        } else {
            // The unset form is five bytes, type 0 and a zero count; readFrom stops after the type
            // byte for anything but TYPE_LIST.
            out = new byte[1 + 4];
            out[0] = TYPE_NONE;
            return out;
        }

        return out;
    }
}
