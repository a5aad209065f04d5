package rs.membership;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import app.Config;
import rs.manager.NodeType;
import rs.util.ByteCodec;

/**
 * メンバキャッシュに載るノード一つ分の情報。
 * <p>
 * pack() の形式 (big-endian):
 * [IP アドレス 4 (IPv6 は 16)][i32 port][i32 hops][i32 r rest][i32 s rest][i32 残り生存時間 ms][u8 node type]
 * <br>
 * IP アドレスの長さは全体の長さから決まる。
 */
public class Member {
    /** IP アドレスを除いた部分の長さ。 */
    private static final int FIXED_LENGTH = 4 + 4 + 4 + 4 + 4 + 1;

    private final InetSocketAddress address;

    /** 配信元からのホップ数。-1 は不明。 */
    private int hops = -1;

    /** r rest num: このノードがあと何個上流を受け入れるか (>0 ならこちらの下流になれる)。 */
    private int peerCount;

    /** s rest num: このノードがあと何個下流を受け入れるか (>0 ならこちらの上流になれる)。 */
    private int connections;

    private NodeType nodeType = NodeType.USER;

    /** この情報が無効になる時刻。 */
    private long expiresAt;

    /**
     * アドレスだけが分かっているメンバ。ホップ数は不明、rest num は 0、種類は USER とみなす。
     */
    public Member(InetSocketAddress address) {
        this.address = address;
        this.expiresAt = System.currentTimeMillis() + lifetime();
    }

    /**
     * このノード自身を表すメンバ (AliveMessageSender が送る)。
     */
    public Member(InetSocketAddress address, int hops, int peerCount, int connections, NodeType nodeType) {
        this.address = address;
        this.hops = hops;
        this.peerCount = peerCount;
        this.connections = connections;
        this.nodeType = nodeType;
        this.expiresAt = System.currentTimeMillis() + lifetime();
    }

    /**
     * pack() が書いたバイト列から読む。
     */
    public Member(byte[] data, int offset, int length) throws Exception {
        byte[] ip = new byte[length - FIXED_LENGTH];
        int pos = offset;

        for (int i = 0; i < ip.length; i++) {
            ip[i] = data[pos++];
        }

        int port = ByteCodec.bytesToInt(data, pos);
        pos += 4;
        this.hops = ByteCodec.bytesToInt(data, pos);
        pos += 4;
        this.peerCount = ByteCodec.bytesToInt(data, pos);
        pos += 4;
        this.connections = ByteCodec.bytesToInt(data, pos);
        pos += 4;
        int ttl = ByteCodec.bytesToInt(data, pos);
        pos += 4;
        this.nodeType = NodeType.values()[data[pos]];

        this.address = new InetSocketAddress(InetAddress.getByAddress(ip), port);
        this.expiresAt = System.currentTimeMillis() + ttl;
    }

    /**
     * メンバ情報の生存時間。AliveMessage の送信間隔 (rs.AliveMessageTime) の 2 倍で、
     * 1 回取りこぼしても生きているメンバは消えない。
     */
    private static long lifetime() {
        return 2L * Config.aliveMessageTime;
    }

    public byte[] pack() {
        byte[] ip = address.getAddress().getAddress();
        byte[] out = new byte[ip.length + FIXED_LENGTH];
        int pos = 0;

        for (int i = 0; i < ip.length; i++) {
            out[pos++] = ip[i];
        }

        ByteCodec.intToBytes(address.getPort(), out, pos);
        pos += 4;
        ByteCodec.intToBytes(hops, out, pos);
        pos += 4;
        ByteCodec.intToBytes(peerCount, out, pos);
        pos += 4;
        ByteCodec.intToBytes(connections, out, pos);
        pos += 4;
        // 中継されても寿命が延びないよう、残り時間を送る
        ByteCodec.intToBytes((int) remainingTtl(), out, pos);
        pos += 4;
        out[pos++] = (byte) nodeType.ordinal();

        return out;
    }

    public InetSocketAddress getAddress() {
        return address;
    }

    public int getHops() {
        return hops;
    }

    public int getPeerCount() {
        return peerCount;
    }

    public int getConnections() {
        return connections;
    }

    NodeType getNodeType() {
        return nodeType;
    }

    /** この情報があと何ミリ秒有効か。 */
    public long remainingTtl() {
        long rest = expiresAt - System.currentTimeMillis();
        return rest > 0 ? rest : 0;
    }

    boolean isExpired() {
        return expiresAt <= System.currentTimeMillis();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Member) {
            return ((Member) o).address.equals(address);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return address.hashCode();
    }

    /** MCacheVisualizer のツリーに出る名前。 */
    @Override
    public String toString() {
        return String.valueOf(address);
    }
}
