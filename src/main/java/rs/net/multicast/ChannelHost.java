package rs.net.multicast;

/**
 * {@link MulticastServer}からの通知を受け取るリスナー。
 */
public interface ChannelHost {

    /**
     * {@link MulticastServer}がパケット受信したときに呼ばれる。
     */
    public void onPacket(byte[] packet, int offset, int length);
}
