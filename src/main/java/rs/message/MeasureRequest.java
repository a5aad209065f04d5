package rs.message;

import rs.util.ByteCodec;

/**
 * プロトコル・バージョンの問い合わせ。要求は空のペイロード、応答は [double バージョン]。
 */
public class MeasureRequest extends Message {
    private boolean explicit = false;
    private double protocolVersion;

    public MeasureRequest() {
    }

    public MeasureRequest(double protocolVersion) {
        this.protocolVersion = protocolVersion;
        this.explicit = true;
    }

    public double getProtocolVersion() {
        return protocolVersion;
    }

    @Override
    protected void readFrom(byte[] data, int offset) {
        int pos = offset;

        if (data.length - pos == 8) {
            protocolVersion = ByteCodec.bytesToDouble(data, pos);
        }
    }

    @Override
    protected byte[] writeTo() {
        byte[] out = null;

        if (explicit) {
            out = new byte[8];
            ByteCodec.doubleToBytes(protocolVersion, out, 0);
        }

        return out;
    }
}
