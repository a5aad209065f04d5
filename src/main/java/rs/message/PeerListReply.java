package rs.message;

import app.Config;
import rs.membership.Member;
import rs.util.ByteCodec;

/**
 * メンバキャッシュの一部を求める要求と、その応答。
 * <p>
 * 要求: [0][i32 ほしいメンバ数]、応答: [1][i32 メンバ数]{[u16 長さ][Member]}
 */
public class PeerListReply extends Message {
    private static final byte TYPE_REQUEST = 0;
    private static final byte TYPE_REPLY = 1;

    private byte type;
    private int requestedCount;
    private Member[] members;

    public PeerListReply() {
    }

    public PeerListReply(int requestedCount) {
        this.type = TYPE_REQUEST;
        this.requestedCount = requestedCount;
    }

    public PeerListReply(Member[] members) {
        this.type = TYPE_REPLY;
        this.members = members;
    }

    public int getRequestedCount() {
        return requestedCount;
    }

    public Member[] getMembers() {
        return members;
    }

    @Override
    protected void readFrom(byte[] data, int offset) {
        int pos = offset;
        type = data[pos++];

        if (type == TYPE_REQUEST) {
            requestedCount = ByteCodec.bytesToInt(data, pos);
        } else if (type == TYPE_REPLY) {
            int count = ByteCodec.bytesToInt(data, pos);
            pos += 4;

            // Each entry carries at least a two-byte length prefix.
            if (count < 0 || count > (data.length - pos) / 2) {
                Config.logHandler.log("PeerListReply#readFrom",
                        new IllegalArgumentException("invalid member count: " + count));
                return;
            }

            members = new Member[count];

            try {
                for (int i = 0; i < members.length; i++) {
                    int memberLen = ByteCodec.readUnsignedShort(data, pos);
                    pos += 2;
                    members[i] = new Member(data, pos, memberLen);
                    pos += memberLen;
                }
            } catch (Exception ex) {
                Config.logHandler.log("PeerListReply#readFrom", ex);
            }
        }
    }

    @Override
    protected byte[] writeTo() {
        byte[] out = null;
        int pos = 0;

        if (type == TYPE_REQUEST) {
            out = new byte[1 + 4];
            out[pos++] = TYPE_REQUEST;
            ByteCodec.intToBytes(requestedCount, out, pos);
        } else {
            int count = 0;
            if (members != null) {
                count = members.length;
            }

            int totalLen = 0;
            byte[][] memberData = new byte[count][];

            for (int i = 0; i < count; i++) {
                memberData[i] = members[i].pack();
                totalLen += 2 + memberData[i].length;
            }

            out = new byte[1 + 4 + totalLen];
            out[pos++] = TYPE_REPLY;
            ByteCodec.intToBytes(count, out, pos);
            pos += 4;

            for (int i = 0; i < count; i++) {
                ByteCodec.putUnsignedShort(memberData[i].length, out, pos);
                pos += 2;

                for (int j = 0; j < memberData[i].length; j++) {
                    out[pos++] = memberData[i][j];
                }
            }
        }

        return out;
    }
}
