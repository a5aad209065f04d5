package rs.message;

/**
 * 上流ノードとの関係を切ることを知らせる通知。ペイロードは空。
 */
public class DisconnectUpperRequest extends Message {
    public DisconnectUpperRequest() {
    }

    @Override
    protected void readFrom(byte[] data, int offset) {
    }

    @Override
    protected byte[] writeTo() {
        return null;
    }
}
