/*
 * Sends UDP datagrams to one multicast group and port through a MulticastSocket that the
 * constructor opens and joins to the group and that close releases.
 */
package rs.net.multicast;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

/**
 * マルチキャストでパケットを送信するクラス。
 */
public class MulticastSender {

    //--- フィールド
    private InetAddress group;
    private int port;
    private MulticastSocket socket;


    //--- コンストラクタ

    /**
     * マルチキャスト送信オブジェクトを構築する。
     * @param group マルチキャストグループ(224.0.0.0 - 239.255.255.255)
     * @param port UDPポート
     */
    public MulticastSender(InetAddress group, int port) throws IOException {
        this.group = group;
        this.port = port;

        open();
    }


    //--- メソッド

    /**
     * マルチキャストソケットをオープンする。
     */
    private void open() throws IOException {
        // The socket is bound to the same port it sends to, so constructing the sender fails with
        // an IOException if that port cannot be bound or the group cannot be joined.
        socket = new MulticastSocket(port);
        // マルチキャストグループに参加する
        socket.joinGroup(group);
    }

    /**
     * マルチキャストパケットを送信する。
     * 配列の先頭から length バイトを送る（offset は使われない）。
     */
    public void send(byte[] bytes, int offset, int length) throws IOException {
        DatagramPacket packet = new DatagramPacket(bytes, 0, length, group, port);
        // 指定したUDPパケットを送信
        socket.send(packet);
    }

    /**
     * マルチキャストソケットを閉じる（グループからも抜ける）。
     */
    public void close() {
        socket.close();
    }
}
