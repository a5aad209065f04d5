package rs.message;

import rs.util.ByteCodec;

/**
 * バッファ設定の問い合わせ。要求は空のペイロード、
 * 応答は [i32 bufferTime][i32 poolSize][i32 開始セグメント番号]。
 */
public class SessionInfo extends Message {
    private boolean explicit = false;
    private int bufferTime;
    private int poolSize;
    private int startTime;

    public SessionInfo() {
    }

    public SessionInfo(int bufferTime, int poolSize, int startTime) {
        this.bufferTime = bufferTime;
        this.poolSize = poolSize;
        this.startTime = startTime;
        this.explicit = true;
    }

    public int getBufferTime() {
        return bufferTime;
    }

    public int getPoolSize() {
        return poolSize;
    }

    public int getStartTime() {
        return startTime;
    }

    @Override
    protected void readFrom(byte[] data, int offset) {
        int pos = offset;

        if (data.length - pos == 12) {
            bufferTime = ByteCodec.bytesToInt(data, pos);
            pos += 4;
            poolSize = ByteCodec.bytesToInt(data, pos);
            pos += 4;
            startTime = ByteCodec.bytesToInt(data, pos);
        }
    }

    @Override
    protected byte[] writeTo() {
        byte[] out = null;

        if (explicit) {
            out = new byte[4 + 4 + 4];
            int pos = 0;

            ByteCodec.intToBytes(bufferTime, out, pos);
            pos += 4;
            ByteCodec.intToBytes(poolSize, out, pos);
            pos += 4;
            ByteCodec.intToBytes(startTime, out, pos);
        }

        return out;
    }
}
