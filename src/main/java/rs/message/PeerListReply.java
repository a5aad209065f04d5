package rs.message;

import rs.membership.Member;
import rs.util.ByteCodec;

/**
 * メンバキャッシュの一部を求める要求と、その応答。
 * <p>
 * 応答の形は NeighborListMessage と同じ [1][i32 メンバ数]{[u16 長さ][Member]}、
 * 要求は [0][i32 ほしいメンバ数]。
 */
public class PeerListReply extends NeighborListMessage {
    private int requestedCount;

    public PeerListReply() {
    }

    public PeerListReply(int requestedCount) {
        this.requestedCount = requestedCount;
    }

    public PeerListReply(Member[] members) {
        super(members);
    }

    public int getRequestedCount() {
        return requestedCount;
    }

    public Member[] getMembers() {
        return getEntries();
    }

    @Override
    protected void readFrom(byte[] data, int offset) {
        super.readFrom(data, offset);
        if (data[offset] == 0) {
            requestedCount = ByteCodec.bytesToInt(data, offset + 1);
        }
    }

    @Override
    protected byte[] writeTo() {
        byte[] out = super.writeTo();
        if (out[0] == 0) {
            ByteCodec.intToBytes(requestedCount, out, 1);
        }
        return out;
    }
}
