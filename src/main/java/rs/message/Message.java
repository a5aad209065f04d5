package rs.message;

import java.util.concurrent.atomic.AtomicLong;

import rs.net.Connection;

/**
 * ノード間でやりとりするメッセージの基底クラス。
 * <p>
 * type (配信種別: 0 通知, 1 要求, 2 応答) と id (要求と応答を結ぶ一意な番号) は
 * MessageCodec がワイヤ上に載せる。timeout は送り手の手元でだけ使う。
 */
public abstract class Message {
    private static final AtomicLong NEXT_ID = new AtomicLong(System.nanoTime());

    private int type;
    private long id = NEXT_ID.incrementAndGet();
    private long timeout;
    private Connection connection;

    /** ペイロードを読む。data は offset からペイロードの終わりまで。 */
    protected abstract void readFrom(byte[] data, int offset);

    /** ペイロードを書く。null は空のペイロード。 */
    protected abstract byte[] writeTo();

    public void readPayload(byte[] payload) {
        readFrom(payload, 0);
    }

    public byte[] writePayload() {
        return writeTo();
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getDeliveryType() {
        return type;
    }

    public void setDeliveryType(int type) {
        this.type = type;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getUniqueId() {
        return id;
    }

    public void setUniqueId(long id) {
        this.id = id;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public Connection getConnection() {
        return connection;
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }
}
