/*
 * Carries two ints as an 8-byte body, first then second, each written and read by ByteCodec at
 * offsets 0 and 4 of the body.
 */
package rs.message;

import rs.util.ByteCodec;

public class IntPairMessage extends Message {
    private int first;
    private int second;

    public IntPairMessage() {
    }

    public IntPairMessage(int first, int second) {
        this.first = first;
        this.second = second;
    }

    @Override
    protected void readFrom(byte[] data, int offset) {
        // No length check is made here; the reader assumes at least 8 bytes follow offset.
        int pos = offset;
        first = ByteCodec.bytesToInt(data, pos);
        pos += 4;
        second = ByteCodec.bytesToInt(data, pos);
    }

    @Override
    protected byte[] writeTo() {
        byte[] out = new byte[8];
        int pos = 0;

        ByteCodec.intToBytes(first, out, pos);
        pos += 4;
        ByteCodec.intToBytes(second, out, pos);
        pos += 4;

        return out;
    }

    public int getFirst() {
        return first;
    }

    public int getSecond() {
        return second;
    }
}
