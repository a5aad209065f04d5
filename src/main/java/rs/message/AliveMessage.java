/*
 * Carries one membership entry with a hop budget and a nonce chosen at construction; relaying code
 * can lower the budget through decrementHops while the nonce travels unchanged. readFrom and
 * writeTo share one layout: nonce, hop count, a two-byte member length, then the member's packed
 * bytes, walked with a running position.
 */
package rs.message;

import java.util.Random;

import app.Config;
import rs.membership.Member;
import rs.util.ByteCodec;

public class AliveMessage extends Message {
    /**
     * Shared by all instances; the no-arg constructor does not use it, so nonce stays 0 until
     * readFrom sets it.
     */
    private static Random RANDOM = new Random();
    private Member node;
    private int remainingHops = 0;
    private int nonce;

    public AliveMessage() {
    }

    public AliveMessage(Member node, int remainingHops) {
        this.node = node;
        this.remainingHops = remainingHops;
        this.nonce = RANDOM.nextInt();
    }

    public Member getNode() {
        return node;
    }

    public int getRemainingHops() {
        return remainingHops;
    }

    public void decrementHops() {
        remainingHops--;
    }

    public int getNonce() {
        return nonce;
    }

    @Override
    protected void readFrom(byte[] data, int offset) {
        int pos = offset;
        this.nonce = ByteCodec.bytesToInt(data, pos);
        pos += 4;
        this.remainingHops = ByteCodec.bytesToInt(data, pos);
        pos += 4;

        try {
            int originLen = ByteCodec.readUnsignedShort(data, pos);
            pos += 2;
            this.node = new Member(data, pos, originLen);
        } catch (Exception ex) {
            Config.logHandler.log("AliveMessage#readUniqueField", ex);
            throw new IllegalArgumentException(ex);	// no member: drop the whole message (MessageCodec.decode returns null)
        }
    }

    @Override
    protected byte[] writeTo() {
        byte[] out = null;
        byte[] nodeData = node.pack();
        // Ten header bytes come before the member: a member packing to 20 bytes gives a 30-byte
        // body with the member at offset 10.
        out = new byte[4 + 4 + 2 + nodeData.length];
        int pos = 0;

        ByteCodec.intToBytes(nonce, out, pos);
        pos += 4;
        ByteCodec.intToBytes(remainingHops, out, pos);
        pos += 4;
        ByteCodec.putUnsignedShort(nodeData.length, out, pos);
        pos += 2;

        for (int i = 0; i < nodeData.length; i++) {
            out[pos++] = nodeData[i];
        }

        return out;
    }
}
