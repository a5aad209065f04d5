/*
 * Carries one double as an 8-byte body written and read by ByteCodec.
 */
package rs.message;

import rs.util.ByteCodec;

public class DoubleMessage extends Message {
    private double value;

    public DoubleMessage() {
    }

    public DoubleMessage(double value) {
        this.value = value;
    }

    @Override
    protected void readFrom(byte[] data, int offset) {
        int pos = offset;

        // Only a body of exactly 8 bytes is read; any other length leaves value at 0.0.
        if (data.length - pos == 8) {
            value = ByteCodec.bytesToDouble(data, pos);
        }
    }

    @Override
    protected byte[] writeTo() {
        byte[] out = new byte[8];

        ByteCodec.doubleToBytes(value, out, 0);

        return out;
    }

    public double getValue() {
        return value;
    }
}
