/*
 * Receives multicast datagrams for one group and port on a background thread and hands each one to
 * every registered ChannelHost. start launches the thread, reopening the socket if stop had closed
 * it. stop clears the thread field and closes the socket, and run keeps looping only while that
 * field still names its own thread. The listener list is guarded by its own lock, and the thread
 * field by the object's monitor.
 */
package rs.net.multicast;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;

import app.Config;

/**
 * マルチキャストで受信したパケットを{@link ChannelHost}へ受け渡すクラス。
 */
public class MulticastServer implements Runnable{

    //--- フィールド
    private InetAddress group;
    private int port;
    private MulticastSocket socket;
    private Thread thread;
    private ArrayList listeners;

    public MulticastServer(InetAddress group, int port) throws IOException {
        this.group = group;
        this.port = port;
        this.listeners = new ArrayList();

        open();
    }


    //--- メソッド

    /**
     * マルチキャストソケットを開きマルチキャストグループに参加する。
     */
    private void open() throws IOException {
        socket = new MulticastSocket(port);
        socket.joinGroup(group);	// 指定されたマルチキャストIPアドレスからのパケットを受け付けるようになる
    }

    /**
     * {@link ChannelHost}のリスナーを追加する。
     */
    public void addListener(ChannelHost listener) {
        synchronized(listeners) {
            listeners.add(listener);
        }
    }

    /**
     * {@link ChannelHost}のリスナーを削除する。
     */
    public void removeListener(ChannelHost listener) {
            synchronized(listeners) {
                listeners.remove(listener);
            }
    }

    /**
     * パケット受信スレッド起動。
     */
    public synchronized void start() throws IOException {
        if(thread == null) {
            if(socket.isClosed()) {
                open();	// stop()で閉じたソケットを開き直す
            }
            thread = new Thread(this);
            thread.setName("MulticastReceiver");
            thread.start();
        }
    }

    /**
     * パケット受信スレッド停止。
     */
    public synchronized void stop() {
        if(thread != null) {
            thread.interrupt();
            thread = null;
        }
        socket.close();	// 受信待ちのreceive()は割り込みでは戻らないため、ソケットを閉じて戻し、ポートを放す
    }

    /**
     * マルチキャストパケットを待ち受けし、受信次第{@link ChannelHost}に通知する。
     * thread != Thread.currentThread()のときに処理を終了する。
     */
    public void run() {
        try {
            // Datagrams longer than 1024 bytes are cut to the buffer size by receive.
            byte[] buffer = new byte[1024];
            DatagramPacket packet = new DatagramPacket(buffer, 0, buffer.length);

            while(thread == Thread.currentThread()) {
                // 前回の受信で縮んだ受信可能長をバッファ全体に戻す
                packet.setLength(buffer.length);
                socket.receive(packet);	// パケット受信（ブロックされる）

                // 受信したパケットを全登録リスナーに対して通知
                synchronized(listeners) {
                    // All listeners get the same buffer, which the next receive overwrites, so a
                    // listener must copy any bytes it keeps. They run under the list lock, so
                    // adding or removing a listener waits for the delivery in progress.
                    for(ChannelHost listener : (ArrayList<ChannelHost>) listeners) {
                        try {
                            // A failing listener is logged, and the other listeners still receive
                            // the packet.
                            listener.onPacket(buffer, 0, packet.getLength());
                        } catch (Exception e) {
                            Config.logHandler.log("MulticastReceiver#run", e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            synchronized(this) {
                // When stop caused the exception, thread no longer names this thread and nothing
                // is logged.
                if(thread == Thread.currentThread()) {	// stop()によらない受信の失敗: 記録し、start()で再起動できるようにする
                    Config.logHandler.log("MulticastReceiver#run", e);
                    stop();
                }
            }
        }
    }
}
