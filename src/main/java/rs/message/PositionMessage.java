/*
 * Carries an x and y int pair as an 8-byte body, x first.
 */
package rs.message;

import rs.util.ByteCodec;

public class PositionMessage extends Message {
    private int xPos;
    private int yPos;

    public PositionMessage() {
    }

    public PositionMessage(int xPos, int yPos) {
        this.xPos = xPos;
        this.yPos = yPos;
    }

    @Override
    protected void readFrom(byte[] data, int offset) {
        int pos = offset;

        // A body of any length but 8 is ignored, leaving both coordinates at 0; 12 remaining
        // bytes, for example, read nothing.
        if (data.length - pos == 8) {
            xPos = ByteCodec.bytesToInt(data, pos);
            pos += 4;
            yPos = ByteCodec.bytesToInt(data, pos);
        }
    }

    @Override
    protected byte[] writeTo() {
        // The body is always 8 bytes, the only length readFrom accepts.
        byte[] out = new byte[4 + 4];
        int pos = 0;

        ByteCodec.intToBytes(xPos, out, pos);
        pos += 4;
        ByteCodec.intToBytes(yPos, out, pos);
        pos += 4;

        return out;
    }

    public int getYPos() {
        return yPos;
    }

    public int getXPos() {
        return xPos;
    }
}
