/*
 * Chooses a channel group from the offered nodes and creates a Channel for it. It then joins the
 * mesh through one of the group's contact addresses and runs a ChannelChecker thread, which leaves
 * and rejoins when playback stops keeping up. retryJoin() must succeed before startWithRetry(),
 * because start() uses the group and channel it sets. candidates and contactAddresses persist
 * across calls, so each retry moves on to untried groups and addresses; setting them to null
 * restores the full lists. The checker thread and the caller share channel under the pool's
 * monitor.
 */
package rs.manager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import app.Config;
import rs.channel.Channel;
import rs.channel.ChannelInfo;
import rs.log.LogEvents;
import rs.log.SyslogClient;
import rs.message.StatusMessage;
import rs.net.ConnectionManager;
import rs.util.PortUtil;
import rs.value.StringValue;
import rs.value.TextValue;

/**
 * チャンネル関係の情報とsakuraの接続/喪失をやる
 */
public class JoinSession {

    /**
     * Its monitor is held whenever channel is created, used for joining or stats, registered or
     * cleared.
     */
    private final app.ChannelManager pool;
    private Channel channel;

    // チャンネル情報
    private ChannelInfo group;

    // 参加できるチャンネルグループ
    private final Set nodes;

    // チャンネル選択の候補
    private Set candidates;

    // sakuraのコンタクトアドレスのリスト
    private List contactAddresses;

    /** 接続用ノードのリスト */
    private final List initialNodes;

    // チャンネルにつなぎに行くときに、ここに対してOPENする
    private ConnectionManager endpoint;

    /**
     * Advanced by createChannel before each attempt when a player is launched, and kept, so later
     * channels start past ports already tried.
     */
    private int playerPort;

    private ChannelChecker checker;

    /**
     * Assigned in start() and set back to null by the checker itself when its loop ends.
     */
    private Thread checkerThread;

    /** chcheckerがそのchannelをleave()後, rejoin可能かどうかのフラグ */
    private final boolean rejoinOnFailure;

    private final NodeType nodeType;

    /**
     * コンストラクタ
     */
    public JoinSession(app.ChannelManager pool, Set nodes, List initialNodes,
            ConnectionManager endpoint, int playerPort, boolean rejoin, NodeType type) {
        this.pool = pool;
        this.nodes = nodes;
        this.initialNodes = initialNodes;
        this.endpoint = endpoint;
        this.playerPort = playerPort;
        this.rejoinOnFailure = rejoin;
        nodeType = type;
    }

    /**
     * リトライのために候補をリセット。
     */
    private void resetCandidates() {
        candidates = null;
    }

    /**
     * On success, clears contactAddresses so the next contactMesh builds its list from the newly
     * picked group instead of resuming the old one.
     */
    public boolean retryJoin() {
        if (tryJoinAny()) {
            contactAddresses = null;
            return true;
        }
        return false;
    }

    /**
     * チャンネルグループを選択してチャンネルに参加する <br>
     * 参加したらtrue 成功はstart()で判定すること
     * 
     * @return 参加したらtrue
     */
    private boolean tryJoinAny() {
        // candidates is built from nodes only when null, so repeated calls continue through the
        // groups not yet tried.
        if (null == nodes || 0 == nodes.size()) {
            return false;
        }
        if (null == candidates) {
            candidates = new HashSet();
            candidates.addAll(nodes);
        }
        do {
            if (0 == candidates.size()) {
                // 参加候補がなくなった
                return false;
            }
            // 選択してJOINSを打つ
            group = pickGroup(candidates, null);
            // ここでOPENなチャンネルを作成
            synchronized (pool) {
                // pickGroup with no replacement removes the picked group from candidates, so a
                // group whose channel fails is not picked again. continue jumps to the loop test,
                // releasing the lock, and the next pass picks another group until none remain.
                channel = createChannel(group);
                if (null == channel) {
                    continue;
                }
            }
            // 成功
            return true;
        } while (true);
    }

    /**
     * Returns null instead of throwing, so callers move on to another group. With a player
     * launched, playerPort is incremented before each try: from 8000 it tries 8001, 8002 and so on
     * until PortUtil.isValidPort rejects one. Only the last IOException is logged, and nothing is
     * logged if no port was tried. Otherwise one attempt is made with playerPort unchanged.
     */
    private Channel createChannel(ChannelInfo c) {
        Exception ex = null;
        if (Config.applicationMode && Config.launchPlayer) {
            while (PortUtil.isValidPort(++playerPort)) {
                try {
                    return new Channel(pool, endpoint, c.getId(), playerPort, c.getBandwidth(), nodeType);
                } catch (IOException e) {
                    ex = e;
                }
            }
            if (ex != null) Config.logHandler.log("Could not create channel(ch." + c.getId() + ")", ex);
            return null;
        }
        try {
            return new Channel(pool, endpoint, c.getId(), playerPort, c.getBandwidth(), nodeType);
        } catch (IOException e) {
            ex = e;
        }
        Config.logHandler.log("Could not create channel(ch." + c.getId() + ")", ex);
        return null;
    }

    /**
     * The address list is built once per group: shuffled sakura addresses first, the source
     * address last. Each address is removed before it is tried, so a failure moves to the next,
     * and an empty list throws IOException. After a successful join the list is rebuilt without
     * the address used, leaving the others for a later call.
     */
    private void contactMesh() throws IOException {
        if (contactAddresses == null) {
            contactAddresses = new ArrayList();
            List sa = group.getShuffledSakuraAddresses();
            if (sa.size() > 0) {
                contactAddresses.addAll(sa);
            }
            InetSocketAddress isaddress = group.getSourceAddress();
            if (isaddress != null) {
                contactAddresses.add(isaddress);
            }
        }
        do {
            if (contactAddresses.size() <= 0) {
                throw new IOException("contactMesh() failed.");
            }
            InetSocketAddress isa =(InetSocketAddress) contactAddresses.remove(0);
            if (null == isa) {
                continue;
            }
            try {
                Config.logHandler.info("Try to join channel(ch." //$NON-NLS-1$
                        + group.getId() + ") and connect to initial node(" //$NON-NLS-1$
                        + isa + ")"); //$NON-NLS-1$
                String tk = null;
                int seq = 0;
                // JOINを送って、つながった時のみブレークする
                synchronized (pool) {
                    channel.joinVia(isa);
                    tk = channel.getToken();
                    seq = channel.getPipeline().getBaseSeq();
                }
                Config.logHandler.info("[JOIN] CHANNEL ID: " + group.getId() //$NON-NLS-1$
                        + ", initial node: " + isa); //$NON-NLS-1$
                SyslogClient.log(LogEvents.JOIN_EVENT, "CH=" + group.getId() //$NON-NLS-1$
                        + Config.version.toQueryString() + "&SESSION_ID=" + tk //$NON-NLS-1$
                        + "&SEGMENT_SEQUENCE=" + seq + "&ALIVE_INTERVAL=" //$NON-NLS-1$
                        + Config.aliveIntervalMillis + "&INITIAL_NODE=" + isa); //$NON-NLS-1$
                // ThreadDumper も起動する
                pool.startThreadDumper();
            } catch (IOException e) {
                // 失敗
                Config.logHandler.info("[JOIN_FAILED] channel ID: " //$NON-NLS-1$
                        + group.getId() + "), initial node: " + isa); //$NON-NLS-1$
                SyslogClient
                        .log(LogEvents.JOIN_FAILED_EVENT, "CH=" + group.getId() //$NON-NLS-1$
                                + "&REASON=" //$NON-NLS-1$
                                + "notConnectInitalNode: " + e.getMessage() //$NON-NLS-1$
                                + Config.version.toQueryString() + "&INITIAL_NODE=" //$NON-NLS-1$
                                + isa + ""); //$NON-NLS-1$
                continue;
            }
            contactAddresses = new ArrayList();
            // sakuraアドレスを詰める
            List sa = group.getShuffledSakuraAddresses();
            if (sa.size() > 0) {
                contactAddresses.addAll(sa);
            }
            // 送り主アドレス
            InetSocketAddress isaddress = group.getSourceAddress();
            if (isaddress != null) {
                contactAddresses.add(isaddress);
            }
            // 接続確立時のノードはもはや不要
            contactAddresses.remove(isa);
            break;
        } while (true);
    }

    /**
     * ブートストラップ
     * 
     * @throws IOException
     */
    private void start() throws IOException {
        // group and channel are used without null checks here. If contactMesh throws, no checker
        // is started and nothing is registered.
        contactMesh();
        // コンテンツを受信して再生できる。
        // 候補をリセット
        candidates = new HashSet();
        // The candidates are refilled without the current group, so a later rejoin from the
        // checker picks a different one.
        candidates.addAll(nodes);
        // 現在の加入チャンネルは候補から消しゴム
        candidates.remove(group);
        // ChannelCheckerを回す
        checker = new ChannelChecker();
        // The checker's run() synchronizes on the checker, so holding its monitor here keeps run()
        // waiting until checkerThread has been assigned; its finally can then only clear the
        // thread set here.
        synchronized (checker) {
            checkerThread = new Thread(checker);
            checkerThread.setName("channel checker ch:" + group.getId()); //$NON-NLS-1$
            checkerThread.start();
        }
        synchronized (pool) {
            String tempChannelId = group.getId();
            // Registration is skipped when the pool already holds a channel under this id.
            if (!pool.hasChannel(tempChannelId)) {
                pool.registerChannel(tempChannelId, channel);
            }
            pool.bindVisualizer(channel);
        }
    }

    /**
     * Each failure tears down the partly started channel with leave() and tries the next candidate
     * group from scratch. When no group is left, candidates is reset to null for a later attempt
     * and the last failure is rethrown. leave() reads group, so a group must already have been
     * picked.
     */
    public void startWithRetry() throws IOException {
        // リトライ付き
        for (;;) {
            try {
                start();
                return;
            } catch (IOException e) {
                // 続ける
                leave();
                if (retryJoin()) {
                    // 最初からやり直し
                    continue;
                }
                resetCandidates();
                throw e;
            }
        }
    }

    /**
     * 寿命で次のチャンネルを選ぶ
     * 
     * @param chans 候補
     * @param c 選んだものの代わりに候補へ戻すチャンネル
     * @return 選ばれたチャンネル
     */
    private ChannelInfo pickGroup(Set chans, ChannelInfo c) {
        // Weighted random draw by getPref. With prefs A=1 and B=3, visited in that order, the
        // total is 4 and the roll is 0 to 3; running sums 1 then 4 pick A only on roll 0 and B on
        // rolls 1 to 3. The pick is removed from chans, and c, if given, is added back. If the
        // prefs sum to zero, no sum exceeds the roll and null is returned.
        if (null == chans || 0 == chans.size()) {
            // つかいもんにならない
            return c;
        }
        ChannelInfo res = null;
        Iterator ite;
        // 寿命を全部集める
        int life = 0;
        ite = chans.iterator();
        while (ite.hasNext()) {
            ChannelInfo clang = (ChannelInfo) ite.next();
            life += clang.getPref();
        }
        // 賽をふる
        life = (int) (life * Math.random());
        // 決める
        int temp = 0;
        ite = chans.iterator();
        while (ite.hasNext()) {
            ChannelInfo p = (ChannelInfo) ite.next();
            temp += p.getPref();
            if (temp > life) {
                res = p;
                // 変える
                chans.remove(p);
                if (null != c) {
                    chans.add(c);
                }
                break;
            }
        }
        return res;
    }

    /**
     * Works when channel is already null: then it only unbinds the visualizer and stops any
     * checker. group must be non-null, because its id is read first.
     */
    public void leave() {
        pool.removeVisualizerChannel(group.getId());
        if (checker != null) {
            checker.stop();
            checker = null;
        }
        synchronized (pool) {
            if (null != channel) {
                channel.close(true);
                // poolから削除
                pool.leaveChannel(group.getId());
                channel = null;
            }
        }
        Config.logHandler.finest("Closing channel group manager [ch." //$NON-NLS-1$
                + group.getId() + "]"); //$NON-NLS-1$
    }

    public ChannelInfo getGroup() {
        return group;
    }

    /**
     * @return the channel
     */
    public Channel getChannel() {
        synchronized (pool) {
            return channel;
        }
    }

    public void setEndpoint(ConnectionManager endpoint) {
        this.endpoint = endpoint;
    }

    /**
     * ChannelChecker ChannelLeaveジョブのサポートをやる
     * <p>
     * バッファが尽きるか、バックアップリクエストがあふれたら、自分で抜ける。
     */
    private class ChannelChecker implements Runnable {

        /**
         * Set before the interrupt, so the loop ends even if the interrupt lands outside wait().
         */
        private boolean stopped = false;

        /*
         * package private
         */
        ChannelChecker() {
        }

        /**
         * 停止する
         */
        private void stop() {
            // run() releases this monitor only inside wait(), so the lock is taken then and the
            // interrupt ends that wait.
            this.stopped = true;
            synchronized (this) {
                if (checkerThread != null) {
                    checkerThread.interrupt();
                }
            }
        }

        /**
         * 2500ミリ秒ごとにチェックを入れる
         */
        public void run() {
            // leave becomes true only when a limit is exceeded; a stop, an interrupt or a closed
            // channel end the thread without rejoining.
            boolean leave = false;
            synchronized (this) {
                try {
                    // The first ALIVE report waits downloadTimeoutMillis plus a random share of
                    // the alive interval; later ones follow every aliveIntervalMillis. For
                    // example, interval 60000, timeout 10000 and a random 0.5 give 40000, reached
                    // after 16 checks of 2500 ms.
                    int logCount = (int) (Math.random() * Config.aliveIntervalMillis) + Config.downloadTimeoutMillis;
                    while (false == stopped) {
                        StatusMessage status;
                        synchronized (pool) {
                            status = channel.getStats();
                        }
                        if (null == status) {
                            // channel status is not available because already
                            // closed.
                            Config.logHandler.info("channel status is not " + "available because already closed."); //$NON-NLS-1$ //$NON-NLS-2$
                            break;
                        }
                        // Leaving for starvation needs both the queue size and the
                        // unplayed-segment count above notPlayLimit; either one alone is
                        // tolerated.
                        int queueSize = status.getQueueSize();
                        int notPlaySegments = status.getNotPlaySegment();
                        int backupRequestCount = status.getPendingCountOfRequests();
                        // 判定、ということはバッファ飢餓→抜け→再接続だ。
                        if (queueSize > Config.notPlayLimit && notPlaySegments > Config.notPlayLimit) {
                            Config.logHandler.info("notPlayContinuousCount " //$NON-NLS-1$
                                    + "exceeds the limit [" + Config.notPlayLimit //$NON-NLS-1$
                                    + "]: " + queueSize); //$NON-NLS-1$
                            leave = true;
                            break;
                        }
                        if (backupRequestCount > Config.backupRequestLimit) {
                            Config.logHandler.info("backupRequestCount " + "exceeds the limit [" //$NON-NLS-1$ //$NON-NLS-2$
                                    + Config.backupRequestLimit + "]: " //$NON-NLS-1$
                                    + backupRequestCount);
                            leave = true;
                            break;
                        }
                        logCount -= 2500;
                        if (0 >= logCount) {
                            // Create log information for the current status of
                            // channel.
                            SyslogClient.log(LogEvents.ALIVE_EVENT, status.toString());
                            logCount = Config.aliveIntervalMillis;
                        }
                        // wait() rather than sleep, so the monitor is released and stop() can get
                        // in.
                        wait(2500L);
                    }
                } catch (InterruptedException e) {
                    Config.logHandler.logInfo("ChannelChecker thread interrupted", e); //$NON-NLS-1$
                } finally {
                    // Cleared before leave() runs below, so the stop() inside leave() does not
                    // interrupt this thread.
                    checkerThread = null;
                }
            }
            // Recovery order. With rejoinOnFailure, it resets candidates and tries other groups,
            // pausing 2 seconds before each start. Once no group can be picked, it rebuilds a
            // channel for group, the group most recently picked, and starts it. If that fails, it
            // tries the remaining candidates, then all candidates again. Finally it queues a
            // random initial node and the group id as pool commands. A successful start() launches
            // a new checker, and this one returns.
            if (leave) {
                Config.logHandler.info("buffer could not be filled and " //$NON-NLS-1$
                        + "leave channel. source:" + group.getSourceAddress() //$NON-NLS-1$
                        + ", ch:" + group.getId()); //$NON-NLS-1$
                leave();
                if (rejoinOnFailure) {
                    do {
                        resetCandidates();
                        if (retryJoin()) {
                            try {
                                // 整理つなぎ
                                Thread.sleep(2 * 1000);
                                start();
                                return;
                            } catch (IOException e) {
                                // retry
                                leave();
                            } catch (InterruptedException e) {
                                // An interrupted pause is printed and the loop repeats with
                                // freshly reset candidates.
                                System.out.println(e.getMessage());
                            }
                        } else {
                            break;
                        }
                    } while (true);
                }
                try {
                    synchronized (pool) {
                        channel = createChannel(group);
                        if (null == channel) {
                            throw new IOException("initChannelManager() failed.");
                        }
                    }
                    start();
                    return;
                } catch (IOException e) {
                    leave();
                    // startのだめなので次候補を
                    do {
                        if (retryJoin()) {
                            try {
                                start();
                                return;
                            } catch (IOException e2) {
                                leave();
                            }
                        } else {
                            break;
                        }
                    } while (true);
                    resetCandidates();
                    do {
                        if (retryJoin()) {
                            try {
                                start();
                                return;
                            } catch (IOException e2) {
                                leave();
                            }
                        } else {
                            break;
                        }
                    } while (true);
                    // initialNodeを再通知する。
                    if (initialNodes.size() > 0) {
                        // Shuffles initialNodes in place, changing the order of the list passed to
                        // the constructor, so a random entry is queued.
                        Collections.shuffle(initialNodes);
                        StringValue nv = new StringValue((String) initialNodes.get(0));
                        pool.enqueueCommand(nv);
                    }
                    // group infoを通知
                    TextValue tv = new TextValue(group.getId());
                    pool.enqueueCommand(tv);
                }
            }
            Config.logHandler.info("ChannelChecker thread finished"); //$NON-NLS-1$
        }
    }
}
