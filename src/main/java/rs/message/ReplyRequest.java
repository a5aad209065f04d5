package rs.message;

import app.Config;
import rs.membership.Member;
import rs.util.ByteCodec;

/**
 * メンバ一人分の情報を知らせる通知。ペイロードは [u16 長さ][Member]。
 */
public class ReplyRequest extends Message {
    private Member member;

    public ReplyRequest() {
    }

    public ReplyRequest(Member member) {
        this.member = member;
    }

    public Member getMember() {
        return member;
    }

    @Override
    protected void readFrom(byte[] data, int offset) {
        int pos = offset;

        try {
            int memberLen = ByteCodec.readUnsignedShort(data, pos);
            pos += 2;
            this.member = new Member(data, pos, memberLen);
        } catch (Exception ex) {
            Config.logHandler.log("ReplyRequest#readFrom", ex);
        }
    }

    @Override
    protected byte[] writeTo() {
        byte[] memberData = member.pack();
        byte[] out = new byte[2 + memberData.length];
        int pos = 0;

        ByteCodec.putUnsignedShort(memberData.length, out, pos);
        pos += 2;

        for (int i = 0; i < memberData.length; i++) {
            out[pos++] = memberData[i];
        }

        return out;
    }
}
