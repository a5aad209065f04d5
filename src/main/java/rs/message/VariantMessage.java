/*
 * Carries either an int index, a Segment or an explicit null, tagged by a leading type byte that
 * readFrom and writeTo both branch on.
 */
package rs.message;

import rs.buffer.Segment;
import rs.util.ByteCodec;

public class VariantMessage extends Message {
    private static final byte TYPE_INT = 0;
    private static final byte TYPE_OBJECT = 1;
    private static final byte TYPE_NULL = 2;

    /**
     * Defaults to 0, which is TYPE_INT, so a message from the no-arg constructor writes as index
     * 0.
     */
    private byte type;
    private Segment object;
    private int index;

    public VariantMessage() {
    }

    public VariantMessage(Segment object) {
        this.object = object;
        if (this.object == null) {
            type = TYPE_NULL;
        }
        else {
            type = TYPE_OBJECT;
        }
    }

    public VariantMessage(int index) {
        this.index = index;
        type = TYPE_INT;
    }

    public Segment getObject() {
        return object;
    }

    public int getIndex() {
        return index;
    }

    @Override
    protected void readFrom(byte[] data, int offset) {
        int pos = offset;

        // A TYPE_NULL or unknown tag reads nothing more, leaving object null and index 0.
        type = data[pos++];

        if (type == TYPE_INT) {
            index = ByteCodec.bytesToInt(data, pos);
        }
        else if (type == TYPE_OBJECT) {
            object = new Segment(data, pos);
        }
    }

    @Override
    protected byte[] writeTo() {
        byte[] out = null;
        int pos = 0;

        if (type == TYPE_INT) {
            // Index 7 becomes five bytes: tag 0, then 7 as a four-byte int.
            out = new byte[1 + 4];
            out[pos++] = TYPE_INT;
            ByteCodec.intToBytes(index, out, pos);
        }
        else if (object != null) {
            byte[] objData = object.toBytes();
            out = new byte[1 + objData.length];
            out[pos++] = type;

            for (int i = 0; i < objData.length; i++) {
                out[pos++] = objData[i];
            }
        }
        else {
            // Reached for TYPE_NULL: the body is the single tag byte.
            out = new byte[1];
            out[pos++] = type;
        }

        return out;
    }
}
