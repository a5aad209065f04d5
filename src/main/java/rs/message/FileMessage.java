package rs.message;

/**
 * 隣接ノードにファイルの中身を渡す通知。ペイロードはファイルのバイト列そのまま。
 */
public class FileMessage extends Message {
    private byte[] data;

    public FileMessage() {
    }

    public FileMessage(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    protected void readFrom(byte[] data, int offset) {
        int pos = offset;
        this.data = new byte[data.length - pos];

        for (int i = 0; i < this.data.length; i++) {
            this.data[i] = data[pos++];
        }
    }

    @Override
    protected byte[] writeTo() {
        return data;
    }
}
