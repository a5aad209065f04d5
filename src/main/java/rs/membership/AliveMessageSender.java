package rs.membership;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.Config;
import rs.algorithm.NeighborConditioner;
import rs.manager.Neighbor;
import rs.manager.NodeType;
import rs.message.AliveMessage;
import rs.net.ConnectionManager;

/**
 * 自ノードの情報 (アドレス, ホップ数, r/s rest num, 種類) を AliveMessage にして
 * rs.AliveMessageTime ごとに上流・下流の隣接ノードへ送るデーモン・スレッド。
 * 受け取ったノードはメンバキャッシュに登録し、ホップ数が残っていればさらに拡散する。
 * <p>
 * ついでに自ノードのポートが外から到達できるか (pass / port0) を調べておく。
 */
public class AliveMessageSender implements Runnable {
    /** AliveMessage の拡散ホップ数。受け取るたびに 1 減り、0 になると転送されない (3 ホップ先まで届く)。 */
    private static final int ALIVE_HOPS = 3;

    private final String channelId;
    private final NeighborConditioner conditioner;
    private final ConnectionManager connector;

    /** 上流ノード: InetSocketAddress → Neighbor */
    private final Map uppers;

    /** 下流ノード: InetSocketAddress → Neighbor */
    private final Map lowers;

    private final NodeType nodeType;

    private volatile boolean running = false;

    /** 最後に調べた、自ノードのポートへの外からの到達性。 */
    private volatile boolean networkOk = false;

    private Thread thread;

    public AliveMessageSender(String channelId, NeighborConditioner conditioner, ConnectionManager connector,
            Map uppers, Map lowers, NodeType nodeType) {
        this.channelId = channelId;
        this.conditioner = conditioner;
        this.connector = connector;
        this.uppers = uppers;
        this.lowers = lowers;
        this.nodeType = nodeType;
    }

    public synchronized void start() {
        if (thread == null) {
            running = true;
            thread = new Thread(this);
            thread.setName("AliveMessageSender: " + channelId);
            thread.setDaemon(true);
            thread.start();
        }
    }

    public synchronized void stop() {
        running = false;
        if (thread != null) {
            thread.interrupt();
        }
    }

    /** 自ノードのポートが外から到達できるか (送信スレッドで調べた最後の結果)。 */
    public boolean isNetworkOk() {
        return networkOk;
    }

    public void run() {
        Config.logHandler.finest("AliveMessageSender started: " + channelId);
        while (running) {
            sendAlive();
            // isReachable は自分のグローバル・アドレスに接続できたとき true
            networkOk = connector.isReachable(connector.getGlobalAddress());
            try {
                Thread.sleep(Config.aliveMessageTime);
            } catch (InterruptedException ex) { // interrupted by stop
            }
        }
        Config.logHandler.finest("AliveMessageSender finished: " + channelId);
    }

    private void sendAlive() {
        AliveMessage alive = new AliveMessage(describeSelf(), ALIVE_HOPS);

        List targets = new ArrayList();
        synchronized (uppers) {
            targets.addAll(uppers.values());
        }
        synchronized (lowers) {
            for (Iterator it = lowers.values().iterator(); it.hasNext();) {
                Object nb = it.next();
                if (!targets.contains(nb)) {
                    targets.add(nb);
                }
            }
        }

        for (Iterator it = targets.iterator(); it.hasNext();) {
            Neighbor nb = (Neighbor) it.next();
            try {
                nb.getControlConnection().send(alive);
            } catch (IOException ex) {
                Config.logHandler.finest("AliveMessageSender: couldnt send to " + nb.getAddress());
            }
        }
    }

    /** 自ノードを表す Member。 */
    private Member describeSelf() {
        InetSocketAddress self = connector.getGlobalAddress();
        if (self == null) {
            self = connector.getLocalAddress();
        }

        // 配信元なら 0、それ以外は上流の最小距離 + 1 (上流がなければ -1 = 不明)
        int hops = -1;
        int upperCount;
        synchronized (uppers) {
            if (nodeType == NodeType.SOURCE) {
                hops = 0;
            } else {
                for (Iterator it = uppers.values().iterator(); it.hasNext();) {
                    int d = ((Neighbor) it.next()).getDistance() + 1;
                    if (hops == -1 || d < hops) {
                        hops = d;
                    }
                }
            }
            upperCount = uppers.size();
        }
        int lowerCount;
        synchronized (lowers) {
            lowerCount = lowers.size();
        }

        return new Member(self, hops, conditioner.getWeight() - upperCount,
                conditioner.getCapacity() - lowerCount, nodeType);
    }
}
