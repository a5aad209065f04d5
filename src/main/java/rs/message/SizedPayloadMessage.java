/*
 * Carries a SequenceState as its first sequence number in four bytes followed by the state's
 * bytes; an empty body and a null payload map to each other.
 */
package rs.message;

import rs.buffer.SequenceState;
import rs.util.ByteCodec;

public class SizedPayloadMessage extends Message {
    private SequenceState payload;

    public SizedPayloadMessage() {
    }

    public SizedPayloadMessage(SequenceState payload) {
        this.payload = payload;
    }

    @Override
    protected void readFrom(byte[] data, int offset) {
        int pos = offset;

        if (data.length == pos) {
            return;
        }

        int seq = ByteCodec.bytesToInt(data, pos);
        pos += 4;
        // Every byte after the sequence number belongs to the payload, so a body of 4 + n bytes
        // yields n payload bytes.
        byte[] portion = new byte[data.length - pos];

        for (int i = 0; i < portion.length; i++) {
            portion[i] = data[pos++];
        }

        this.payload = new SequenceState(seq, portion);
    }

    @Override
    protected byte[] writeTo() {
        // With no payload nothing is sent, which readFrom reads back as a null payload.
        if (payload == null) {
            return null;
        }

        int seq = payload.getFirstSeq();
        byte[] portion = payload.toByteArray();
        byte[] out = new byte[4 + portion.length];

        ByteCodec.intToBytes(seq, out, 0);

        for (int i = 0; i < portion.length; i++) {
            out[4 + i] = portion[i];
        }

        return out;
    }

    public SequenceState getPayload() {
        return payload;
    }
}
