package rs.message;

/**
 * ストリーム・ヘッダの要求と応答。
 * <p>
 * 要求は空のペイロード、応答はヘッダのバイト列そのまま。
 */
public class InfoNotice extends Message {
    private byte[] headerData;

    public InfoNotice() {
    }

    public InfoNotice(byte[] headerData) {
        this.headerData = headerData;
    }

    public byte[] getHeaderData() {
        return headerData;
    }

    @Override
    protected void readFrom(byte[] data, int offset) {
        int pos = offset;

        if (data.length == pos) {
            return;
        }

        headerData = new byte[data.length - pos];

        for (int i = 0; i < headerData.length; i++) {
            headerData[i] = data[pos++];
        }
    }

    @Override
    protected byte[] writeTo() {
        return headerData;
    }
}
