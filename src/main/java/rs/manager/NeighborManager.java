/*
 * Manages a streaming channel's peer connections. It joins the overlay through a master peer,
 * registers incoming and outgoing connections as Neighbor objects keyed by remote address, and
 * tears them down on disconnect or close. connect runs a fixed request sequence on one connection:
 * version check, optional backup notice, header, buffer configuration, peer list and upstream
 * request. Each step closes the connection and throws IOException on failure, so later steps run
 * only after earlier ones succeed. The neighbors, uppers and lowers maps are shared with the
 * channel and with the algorithm objects built in the constructor, and every access here locks the
 * map itself. A background thread periodically asks the neighbor conditioner to adjust when
 * channel stats are unhealthy, until close sets the closed flag and interrupts it.
 */
package rs.manager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;

import app.Config;
import app.ResourceStrings;
import rs.buffer.SegmentBuffer;
import rs.membership.AliveMessageSender;
import rs.membership.Member;
import rs.membership.MemberCache;
import rs.channel.Channel;
import rs.algorithm.AlgorithmFactory;
import rs.algorithm.BandwidthController;
import rs.algorithm.MessageDiffuser;
import rs.algorithm.NeighborConditioner;
import rs.message.BooleanMessage;
import rs.message.EmptyMessage;
import rs.message.FlagMessage;
import rs.message.InfoNotice;
import rs.message.MeasureRequest;
import rs.message.PeerListReply;
import rs.message.SessionInfo;
import rs.log.LogEvents;
import rs.log.SyslogClient;
import rs.net.Connection;
import rs.net.ConnectionManager;
import rs.net.DisconnectListener;
import rs.net.DisconnectReason;
import rs.net.PacketType;
import rs.visualizer.AlertDialog;
import rs.visualizer.ChatVisualizer;
import rs.visualizer.MCacheVisualizer;
import rs.visualizer.NeighborVisualizer;

/**
 * Action class for a streaming channel to handle neighbor connections,
 * delivering join requests of neighbors to a neighbor sender.
 */
public class NeighborManager implements DisconnectListener, Runnable {
    // MEMBERS
    /**
     * Flag to indicate {@link NeighborManager} is closed. NeighborManager will
     * do nothing even when there are some connections.
     */
    private boolean closed = false;

    /**
     * 親チャンネルへの参照。
     */
    private final Channel networkContext;

    /**
     * 隣接ノードの情報を格納する <code>MemberCache</code>へのリファレンス。
     */
    private final MemberCache memberCache;

    /**
     * 共有メモリを持つ <code>SegmentBuffer</code>へのリファレンス。
     */
    private final SegmentBuffer segmentBuffer;

    /**
     * 隣接ノードの数を調整する <code>NeighborConditioner</code>へのリファレンス。
     */
    private final NeighborConditioner neighborSender;

    /**
     * ピア接続を生成する <code>ConnectionManager</code>へのリファレンス。
     */
    private final ConnectionManager connector;

    /** 最近受け取ったリクエストと時間（ミリ秒）を保持しておくコレクション。 */
    private final Map recentRequests;

    /** 現在隣接ノードとなっているピア一覧を保持するコレクション。 */
    private final Map neighbors;

    /**
     * セグメント転送を受け付けている隣接ノードの一覧を保持するコレクション。
     */
    private final Map inboundIndex;

    /**
     * 受け取りを待っているセグメントを持つ隣接ノードを保持するコレクション。
     */
    private final Map memberIndex;

    /**
     * コントロール・コネクションを生成しているピア一覧を保持するコレクション。
     */
    private final Map controlConnections;

    /** 隣接ノードに関して情報を提供する <code>NeighborVisualizer</code>への参照。 */
    private NeighborVisualizer neighborVisualizer;

    /**
     * Set by setChatVisualizer; null until then.
     */
    private ChatVisualizer chatVisualizer;

    /**
     * Null when the constructor received a bandwidth limit of zero or less; close skips stopping
     * it then.
     */
    private final BandwidthController bandwidthLimiter;

    private final MessageDiffuser messageDiffuser;

    /**
     * Created lazily on the sync thread for non-source channels only, so it stays null for a
     * source and isAliveRunning reports false there.
     */
    private AliveMessageSender aliveSender;

    /**
     * Null until startThread runs; the null check there keeps a second call from starting another
     * thread.
     */
    private Thread listenerThread;

    /** 隣接ノード切断時に切断した隣接ノードの Slot 数を累積する。 */
    private int accumulatedOut = 0;

    /** 隣接ノード切断時に切断した隣接ノードの Priority を累積する。 */
    private int accumulatedIn = 0;

    // CONSTRUCER
    /**
     * このチャンネルのへのリファレンスを持って NeighborManager をイニシャライズ。
     * また隣接ノードへセグメントリクエストを送信する NeighborSender をイニシャライズ。
     *
     * @param context
     *            NeighborManager がサービスを提供するチャンネル
     * @param bandwidthLimit 帯域制限
     */
    public NeighborManager(final Channel context, final NodeType nodeType, final int bandwidthLimit) {
        // The neighbor, upper and lower maps come from the channel rather than being created here,
        // so the channel, the conditioner, the diffuser and this manager all see the same entries;
        // only controlConnections and recentRequests are private to this manager.
        this.networkContext = context;
        this.connector = context.getNetwork();
        this.segmentBuffer = context.getPipeline();

        this.neighbors = context.getNeighbors();
        this.memberIndex = context.getUppers();
        this.inboundIndex = context.getLowers();
        // Plain HashMap; every access in this class wraps it in synchronized (controlConnections).
        this.controlConnections = new HashMap();

        this.memberCache = new MemberCache(Config.mCacheSize, connector);
        // Concurrent map because wasRecentlyRequested removes entries while walking its key set,
        // which a ConcurrentHashMap iterator tolerates without ConcurrentModificationException.
        this.recentRequests = new ConcurrentHashMap();

        this.neighborSender = AlgorithmFactory.createNeighborConditioner(this, memberCache, this.memberIndex, this.inboundIndex, segmentBuffer, context.getNodeType());
        this.messageDiffuser = AlgorithmFactory.createMessageDiffuser(this.neighbors, this.memberIndex, this.inboundIndex);
        // A source channel has no master to join, so its sync thread starts here; other channels
        // start it at the end of connect.
        if (context.isSource()) {
            startThread();
        }

        // bandwidth check
        if (bandwidthLimit > 0) {
            // A limit of zero or less leaves no controller at all, and getBandwidthLimiter then
            // returns null.
            this.bandwidthLimiter = AlgorithmFactory.createBandwidthController(bandwidthLimit);
            Config.logHandler.finest("set limit bandwidth:" + bandwidthLimiter.getBandwidth() + "KB/sec");
        }
        else this.bandwidthLimiter = null;
    }

    // METHODS
    /**
     * 隣接ノードに送るセグメントリクエスト処理を行う NeighborSender をスレッドで開始。
     */
    private void startThread() {
        // Both the constructor (source) and connect (other channels) call this, but only the first
        // call starts a thread.
        if (listenerThread == null) {
            this.listenerThread = new Thread(this);
            listenerThread.setName("NeighborManager");
            listenerThread.start();
        }
    }

    /**
     * バックグラウンドで周期的にセグメントリクエスト処理を行う NeighborSender のスレッド処理。Thread#start から呼ばれる。
     */
    public void run() {
        Config.logHandler.finest("NeighbrManager thread started");
        try {
            // The alive sender is built on the thread's first run, not in the constructor, and
            // never for a source channel.
            if (this.aliveSender == null && networkContext.isSource() == false) {
                this.aliveSender = new AliveMessageSender(networkContext.getChannelId(), getNeighborSender(), networkContext
                        .getNetwork(), memberIndex, inboundIndex, networkContext.getNodeType());
                aliveSender.start();
            }

            // The loop exits only when closed is set; close also interrupts the thread, so a sleep
            // in progress ends early instead of waiting a full interval.
            while (!closed) {
                try {
                    Thread.sleep(Config.syncIntervalMillis);
                } catch (final InterruptedException ex) { // interrupted by close
                    // An interrupt is only logged; the health check below still runs once before
                    // the loop re-reads closed.
                    Config.logHandler.finest("NeighborManager interrupt");
                }
                // Adjustment happens only when the channel stats report unhealthy; a healthy
                // channel leaves the neighbor set untouched for that interval.
                if (!networkContext.getStats().isHealthy()) {
                    neighborSender.adjust();
                }
            }
        }
        catch (final Exception ex) {
            // Any exception ends the thread for good; it is reported to syslog with the version
            // query string and the exception text.
            SyslogClient.log(LogEvents.DEBUG_EVENT, new StringBuilder("PLACE=NeighborManager#run").append(Config.version.toQueryString()).append("&ERROR=").append(ex).toString());
        }
        Config.logHandler.finest("NeighbrManager thread finished");
    }

    /**
     * マスタへ接続し、connection とそれ利用して Neighbor を作成。その後 NeighborSender のスレッド処理を開始。
     *
     * @param master
     * @throws IOException
     */
    public void connect(final InetSocketAddress master) throws IOException {
        // The master enters the member cache before any request, so it is known even if the
        // handshake fails later.
        this.memberCache.addMember(new Member(master));
        final Connection connection = connector.openConnection(networkContext.getChannelId(), master);
        connection.start();

        // The version check precedes everything else; if the master reports a newer protocol,
        // connect stops here, or the process exits in application mode.
        checkVersion(connection);

        // Only backup channels send the extra EmptyMessage notice before the header request.
        if (networkContext.isBackup()) { // when this channel is backup mode
            notifyBackupNode(connection);
        }

        // Header, configuration, peer list and upstream request follow in this order on the same
        // connection; each helper closes the connection and throws IOException on failure, which
        // aborts connect before startThread.
        getHeader(connection);

        getConfig(connection);

        getMemberCache(connection);

        requestUpper(connection);

        // Reached whenever requestUpper returns, including when the master refused and the
        // connection was closed with REJECT_NEIGHBOR.
        startThread();
    }

    /**
     * 指定したアドレスのピアへ接続し、上流になってくれるよう切り替えリクエストを送る。
     * 
     * @param memberAddress 上流に切り替えてほしい隣接ノードアドレス
     * @throws IOException 接続ができなかったときに発生
     */
    public void connectRequestingUpper(final InetSocketAddress memberAddress) throws IOException {
        // 自分自身のアドレスには接続しない。
        if (memberAddress.equals(connector.getLocalAddress())) {
            return;
        }

        // legacy モードのときは、接続先と同じIPアドレスには接続しない。
        if (Config.applicationMode && connector.getGlobalAddress() != null && memberAddress.getAddress().equals(connector.getGlobalAddress().getAddress())) {
            // Skipped when application mode is on, the global address is known and the peer shares
            // its IP, whatever the port; the method returns without error, so callers cannot tell
            // a skip from a sent request.
            return;
        }
        Connection connection = null;
        try {
            connection = connector.openConnection(networkContext.getChannelId(), memberAddress);
        } catch (final IOException ex) {
            // A failed open counts as a lost peer on the channel before the exception reaches the
            // caller.
            networkContext.incrementLost();
            throw ex;
        }
        connection.start();
        // The peer list is fetched before the upstream request, so its members reach the cache
        // even if the peer then refuses.
        getMemberCache(connection);

        // handshake
        requestUpper(connection);
    }

    /**
     * 指定したアドレスのピアへ接続し、非上流になってくれるよう切り替えリクエストを送る。
     * 
     * @param memberAddress 非上流に切り替えてほしい隣接ノードアドレス
     * @throws IOException 接続ができなかったときに発生
     */
    public boolean connectRequestingLower(final InetSocketAddress memberAddress) throws IOException {
        // 自分自身のアドレスには接続しない。
        if (memberAddress.equals(connector.getLocalAddress())) {
            // false only for the two skip cases; a failure to open throws instead.
            return false;
        }

        // legacy モードのときは、接続先と同じIPアドレスには接続しない。
        if (Config.applicationMode && connector.getGlobalAddress() != null && memberAddress.getAddress().equals(connector.getGlobalAddress().getAddress())) {
            return false;
        }
        Connection connection = null;
        try {
            connection = connector.openConnection(networkContext.getChannelId(), memberAddress);
        } catch (final IOException ex) {
            networkContext.incrementLost();
            throw ex;
        }
        connection.start();
        getMemberCache(connection);

        // handshake
        requestLower(connection);
        // true means the request was sent, not that the peer accepted: a refusal closes the
        // connection with REJECT_NEIGHBOR and still returns here.
        return true;
    }

    private void notifyBackupNode(final Connection connection) throws IOException {
        try {
            // A send failure is logged and rethrown; the connection is left to the caller.
            connection.send(new EmptyMessage());
        } catch (final IOException ex) {
            Config.logHandler.logException("NeighborManager#notifyBackupNode", ex);
            throw ex;
        }
    }

    private void checkVersion(final Connection connection) throws IOException {
        try {
            // The reply's protocol version is compared with Config.protocolVersion; an equal or
            // lower peer version is accepted, only a higher one rejects.
            final MeasureRequest res = (MeasureRequest) connection.sendRequest(new MeasureRequest(), Config.messageTimeoutMillis);
            if (res.getProtocolVersion() > Config.protocolVersion) {
                connection.close(DisconnectReason.ERROR_DISCONNECTION, false);
                if (Config.applicationMode) {
                    // exitProcess shows an alert and calls System.exit(0), so in application mode
                    // the log and throw below are never reached.
                    exitProcess();
                }
                Config.logHandler.finest("protocol version is invalid. Latest version is " + res.getProtocolVersion() + ". Your version is " + Config.protocolVersion);
                throw new IOException("protocol version is invalid. Latest version is " + res.getProtocolVersion() + ". Your version is " + Config.protocolVersion);
            }
        }
        catch (final TimeoutException ex) {
            Config.logHandler.logException("NeighborManager#checkVersion", ex);
            connection.close(DisconnectReason.TIMEOUT, false);
            throw new IOException("Could not get streaming header data because of timeout");
        }
        catch (final IOException ex) {
            Config.logHandler.logException("NeighborManager#checkVersion", ex);
            connection.close(DisconnectReason.ERROR_DISCONNECTION, false);
            throw ex;
        }
        catch (final InterruptedException ex) {
            Config.logHandler.logException("NeighborManager#checkVersion", ex);
            throw new IOException("Interrupted exception.");
        }
    }

    private void exitProcess() {
        AlertDialog.showAlert(ResourceStrings.nManagerNewRel);
        System.exit(0);
    }

    /**
     * 接続した親ノードからストリーム・ヘッダを受け取り、共有メモリに登録。
     *
     * @param connection
     * @throws IOException
     */
    private void getHeader(final Connection connection) throws IOException {
        try {
            final InfoNotice header = (InfoNotice) connection.sendRequest(new InfoNotice(), Config.messageTimeoutMillis);
            // The header bytes from the reply go into the shared segment buffer before getConfig
            // initialises that buffer.
            segmentBuffer.pushData(header.getHeaderData());
        }
        catch (final TimeoutException ex) {
            Config.logHandler.logException("NeighborManager#getHeader", ex);
            connection.close(DisconnectReason.TIMEOUT, false);
            throw new IOException("Could not get streaming header data because of timeout");
        }
        catch (final IOException ex) {
            Config.logHandler.logException("NeighborManager#getHeader", ex);
            connection.close(DisconnectReason.ERROR_DISCONNECTION, false);
            throw ex;
        }
        catch (final Exception ex) {
            // Any other exception, such as a reply of another message class failing the cast,
            // becomes a generic IOException without closing the connection.
            throw new IOException("unknown exception");
        }
    }

    /**
     * 上流の親ノードからバッファに関する設定を受け取り、共有メモリに登録。
     *
     * @param connection
     * @throws IOException
     */
    private void getConfig(final Connection connection) throws IOException {
        try {
            final long time0 = System.currentTimeMillis();
            final SessionInfo config = (SessionInfo) connection.sendRequest(new SessionInfo(), Config.messageTimeoutMillis);
            // Half the measured round trip estimates one-way delay in milliseconds; a 300 ms
            // request gives delay 150.
            final long delay = (System.currentTimeMillis() - time0) / 2;

            // Both values must be positive; this also keeps the division by bufferTime below from
            // dividing by zero.
            if (config.getBufferTime() <= 0 || config.getPoolSize() <= 0) {
                throw new IOException("invalid buffer configuration: maxConnections=" + config.getBufferTime() + ", poolSize=" + config.getPoolSize());
            }

            // グローバル変数を更新
            Config.bufferTime = config.getBufferTime();
            Config.poolSize = config.getPoolSize();
            // Worker count grows with pool size and caps at 10: poolSize 8 gives 8/4+1 = 3,
            // poolSize 36 gives 10, and anything 40 or more gives 10.
            Config.workerCount = Config.poolSize >= 40 ? 10 : (Config.poolSize / 4) + 1;
            // The delay is turned into a count of bufferTime units that shifts the start position;
            // delay 150 with bufferTime 100 gives 1 by integer division, so the buffer starts at
            // startTime + 1.
            final int playoutTime = (int) (delay / Config.bufferTime);
            segmentBuffer.init(networkContext.getChannelId(), config.getStartTime() + playoutTime, memberCache);
        }
        catch (final TimeoutException ex) {
            Config.logHandler.logException("NeighborManager#getConfig", ex);
            connection.close(DisconnectReason.TIMEOUT, false);
            throw new IOException("couldnt get bitmap because of timeout");
        }
        catch (final IOException ex) {
            Config.logHandler.logException("NeighborManager#getConfig", ex);
            connection.close(DisconnectReason.ERROR_DISCONNECTION, false);
            throw ex;
        }
        catch (final Exception ex) {
            throw new IOException("unknown exception");
        }
    }

    /**
     * 隣接ノードとなる親ノード候補から返された隣接ノード候補をもとに新しくメンバを登録（あるいは既存メンバ情報を更新）し、メンバキャッシュ
     * {@link #memberCache} に追加。
     *
     * @param connection
     *            隣接ノード候補をほしいと申し出る対象ノードを持つコネクション
     * @throws IOException
     *             ストリームの読み書きに失敗したときに発生
     */
    private void getMemberCache(final Connection connection) throws IOException {
        try {
            // The request asks for Config.mCacheRequestSize members, and whatever array the reply
            // holds is added to the cache in one call.
            final PeerListReply memberReply = (PeerListReply) connection.sendRequest(
                    new PeerListReply(Config.mCacheRequestSize), Config.messageTimeoutMillis);
            final Member[] members = memberReply.getMembers();
            memberCache.addMembers(members);
        }
        catch (final TimeoutException ex) {
            // This helper and requestLower close the connection without logging, unlike the other
            // request helpers.
            connection.close(DisconnectReason.TIMEOUT, false);
            throw new IOException("couldnt get member cache because of timeout");
        }
        catch (final IOException ex) {
            connection.close(DisconnectReason.ERROR_DISCONNECTION, false);
            throw ex;
        }
        catch (final Exception ex) {
            throw new IOException("unknown exception");
        }
    }

    private void requestUpper(final Connection connection) throws IOException {
        try {
            final BooleanMessage permitDataConnect = (BooleanMessage) connection.sendRequest(
                    new BooleanMessage(), Config.messageTimeoutMillis);
            // On permission the handshake connection is registered first, which creates the
            // Neighbor for this address when it is a CONTROL connection; then a second connection
            // to the same remote address is opened, and addConnection attaches it to that Neighbor
            // and returns it.
            if (permitDataConnect.getValue()) {
                this.addConnection(connection);
                final Neighbor created = this.addConnection(connector.connect(networkContext.getChannelId(), connection.getRemoteAddress()));
                // null means addConnection found no neighbor for the address or the manager was
                // closed, so the second connection was closed and no upstream role is recorded;
                // only a log line marks it.
                if (created != null) {
                    created.registerUpper();
                }
                else {
                    Config.logHandler.info("ERROR:001");
                }
            }
            else {
                // A refusal closes the connection and returns normally rather than throwing.
                connection.close(DisconnectReason.REJECT_NEIGHBOR, false);
            }
        }
        catch (final TimeoutException ex) {
            Config.logHandler.logException("NeighborManager#requestUpper", ex);
            connection.close(DisconnectReason.TIMEOUT, false);
            throw new IOException("couldnt get member cache because of timeout");
        }
        catch (final IOException ex) {
            Config.logHandler.logException("NeighborManager#requestUpper", ex);
            connection.close(DisconnectReason.ERROR_DISCONNECTION, false);
            throw ex;
        }
        catch (final Exception ex) {
            throw new IOException("unknown exception");
        }
    }

    private void requestLower(final Connection connection) throws IOException {
        try {
            // Same two-connection sequence as requestUpper, with a FlagMessage reply deciding and
            // registerLower on success; a null neighbor is ignored here without logging.
            final FlagMessage nonupstreamReply = (FlagMessage) connection.sendRequest(new FlagMessage(), Config.messageTimeoutMillis);
            if (nonupstreamReply.getFlag()) {
                this.addConnection(connection);
                final Neighbor created = addConnection(connector.connect(networkContext.getChannelId(), connection.getRemoteAddress()));
                if (created != null) {
                    created.registerLower();
                }
            }
            else {
                connection.close(DisconnectReason.REJECT_NEIGHBOR, false);
            }
        }
        catch (final TimeoutException ex) {
            connection.close(DisconnectReason.TIMEOUT, false);
            throw new IOException("couldnt get member cache because of timeout");
        }
        catch (final IOException ex) {
            connection.close(DisconnectReason.ERROR_DISCONNECTION, false);
            throw ex;
        }
        catch (final Exception ex) {
            throw new IOException("unknown exception");
        }
    }

    public Neighbor addConnection(final Connection connection) {
        // Once closed, every connection is refused and closed with NOT_JOIN_CHANNEL, and null is
        // returned.
        if (!closed) {
            // The listener is registered before classification, so whichever map ends up holding
            // the connection, its disconnect reaches onDisconnect.
            connection.addDisconnectListener(this);
            Neighbor created = null;
            // Each CRAWLER connection gets its own Neighbor in controlConnections, replacing any
            // earlier one for the same address; such connections never enter the shared neighbors
            // map.
            if (connection.getType() == PacketType.CRAWLER) { // control connection
                Config.logHandler.finest("add control connection");
                created = new Neighbor(connection, networkContext, memberCache, this.memberIndex, this.inboundIndex, this.messageDiffuser);
                synchronized (this.controlConnections) {
                    this.controlConnections.put(created.getAddress(), created);
                }
            }
            else { // main or data connection
                Config.logHandler.finest("Add Connection: type:" + connection.getType() + ", address:" + connection.getRemoteAddress());

                Neighbor neighbor = null;
                synchronized (neighbors) {
                    neighbor = (Neighbor) neighbors.get(connection.getRemoteAddress());
                    // Only a CONTROL connection can create a Neighbor, and lookup and insert share
                    // one lock, so two connections from the same address cannot both create one.
                    if (neighbor == null && connection.getType() == PacketType.CONTROL) {
                        created = new Neighbor(connection, networkContext, memberCache, this.memberIndex, this.inboundIndex, this.messageDiffuser);
                        neighbors.put(created.getAddress(), created);
                        if (neighborVisualizer != null) neighborVisualizer.addNeighbor(created);

                        // A new neighbor returns at once, skipping the attach path below.
                        return created;
                    }
                }

                if (neighbor != null) {
                    // Any other connection type, or a CONTROL connection from an address already
                    // known, is attached to the existing Neighbor.
                    neighbor.attachConnection(connection);
                }
                else {
                    if (!Config.debugMode) {
                        Config.logHandler.finest("Cannot add a data connection because a command connection does not exist: " + connection.getRemoteAddress());
                    }
                    // With no neighbor for the address the connection is refused as
                    // ONLY_DATA_CONNECTION; the listener added above is removed first because no
                    // map holds this connection.
                    connection.removeDisconnectListener(this);
                    connection.close(DisconnectReason.ONLY_DATA_CONNECTION, false);
                }
                // Returns the existing neighbor after an attach, or null after a refusal.
                created = neighbor;
            }
            return created;
        }
        Config.logHandler.info("couldnt add connection because this channel already has closed");
        connection.close(DisconnectReason.NOT_JOIN_CHANNEL, false);
        return null;
    }

    /**
     * 隣接ノードセンダーとすべての隣接ノードをクローズ。
     */
    public void close() {
        // Set first so addConnection refuses new connections and the sync loop stops while the
        // rest of shutdown runs.
        this.closed = true;
        Config.logHandler.finest("NeighborManager#close: call AliveMessageSender#close");
        if (this.aliveSender != null) this.aliveSender.stop();

        Neighbor[] toClose = null;
        // The neighbors are copied under the lock and closed outside it, so the lock is not held
        // while each one shuts down; entries are not removed from the map here.
        synchronized (neighbors) {
            final Collection values = neighbors.values();
            toClose = new Neighbor[values.size()];
            values.toArray(toClose);
        }

        Config.logHandler.finest("NeighborManager#close: call Neighbor#close on " + toClose.length + " neighbors");

        for (final Neighbor element : toClose) {
            element.close();
        }

        // Wakes the sync thread from its sleep so it sees closed promptly.
        if (listenerThread != null) listenerThread.interrupt();
        if (bandwidthLimiter != null) bandwidthLimiter.stop();
        Config.logHandler.finest("NeighborManager#close: finished");
    }

    // INTERFACE METHODS
    /**
     * コネクション切断時の処理を行う。切断要求のあったコネクションが今の隣接ノードのものかどうかを調べ、
     * 隣接ノードのものだったら Neighbor#close を呼ぶ。
     *
     * @see rs.net.DisconnectListener#onDisconnect(rs.net.Connection, rs.net.DisconnectReason)
     */
    public void onDisconnect(final Connection connection, final DisconnectReason reason) {
        if (!Config.debugMode) {
            Config.logHandler.finest("cut connection(" + connection.getRemoteAddress() + ") reason: " + reason);
        }
        // CRAWLER connections and all others live in separate maps, so the lookup follows the
        // connection type.
        if (connection.getType() == PacketType.CRAWLER) {
            Neighbor remove = null;
            synchronized (controlConnections) {
                final InetSocketAddress key = connection.getRemoteAddress();
                remove = (Neighbor) controlConnections.get(key);
                // Removing an absent key has no effect, so this runs unconditionally.
                controlConnections.remove(key);
            }

            // 隣接ノードだったら、そのサービスを終了
            if (remove != null) {
                remove.close();
            }
        }
        else {
            Neighbor remove = null;
            synchronized (neighbors) {
                final InetSocketAddress key = connection.getRemoteAddress();
                // Lookup and removal share one lock, so when two disconnects for one address race,
                // only one caller obtains the Neighbor and closes it.
                remove = (Neighbor) neighbors.get(key);
                if (remove != null) {
                    neighbors.remove(key);
                }
            }

            if (remove != null) {
                remove.close();
                // The departing neighbor's priority and slot count are folded into the
                // accumulators, so getTotalCountIn and getTotalCountOut keep counting it after it
                // leaves.
                addCountIn(remove.getPriority());
                addCountOut(remove.getSlotCount());
                if (neighborVisualizer != null) neighborVisualizer.removeNeighbor(remove);

                int inbound, outbound;
                // Each index is locked on its own, never nested inside another lock, and its size
                // is read under that same lock for the visualizer counts.
                synchronized (memberIndex) {
                    memberIndex.remove(remove.getAddress());
                    outbound = memberIndex.size();
                }
                synchronized (inboundIndex) {
                    inboundIndex.remove(remove.getAddress());
                    inbound = inboundIndex.size();
                }
                // outbound is the uppers map size and inbound the lowers map size after the
                // removal.
                if (neighborVisualizer != null) neighborVisualizer.updateCounts(outbound, inbound);
            }
        }
    }

    /**
     * MCacheVisualizer をセット。
     *
     * @param visualizer
     *            メンバキャッシュの可視化に使う <code>MCacheVisualizer</code>
     */
    public void setMCacheVisualizer(final MCacheVisualizer visualizer) {
        this.memberCache.setVisualizer(visualizer);
    }

    /**
     * 指定された NeighborVisualizer を新規に設定する。
     * またこの <code>NeighborManager</code> がもっているピア一覧すべてを設定する。
     *
     * @param visualizer
     *            新規に設定する <code>NeighborVisualizer</code>
     */
    public void setNeighborVisualizer(final NeighborVisualizer visualizer) {
        // The visualizer is initialised with this node's local address in host:port form, the
        // shared maps and this manager before it is stored.
        visualizer.initialize(connector.getLocalAddress().getAddress().getHostAddress() + ":" + connector.getLocalAddress().getPort(), neighbors, memberIndex,
                this);
        this.neighborVisualizer = visualizer;
        // Neighbors already present are replayed under the neighbors lock; later ones reach the
        // visualizer through addConnection.
        synchronized (neighbors) {
            for (final Iterator i = neighbors.values().iterator(); i.hasNext();) {
                visualizer.addNeighbor((Neighbor) i.next());
            }
        }
    }

    public void setChatVisualizer(final ChatVisualizer visualizer) {
        this.chatVisualizer = visualizer;
        // The chat visualizer receives the live shared neighbors map, not a copy.
        this.chatVisualizer.setNeighbors(neighbors);
        this.chatVisualizer.setManager(this);
    }

    /**
     * Returns true when id i was recorded within the last 15000 ms, otherwise records it now and
     * returns false. A hit does not refresh the timestamp, so the window runs from the first
     * recording: a request at 0 s gives false, at 5 s true, and at 16 s the entry has been purged,
     * giving false and a new window.
     */
    public boolean wasRecentlyRequested(final int i) {
        // Locking the map makes purge, check and insert one step, so two callers cannot both get
        // false for the same id.
        synchronized (recentRequests) {
            final Iterator itr = recentRequests.keySet().iterator();
            while (itr.hasNext()) {
                final int key = ((Integer) itr.next()).intValue();
                final long lastRequested = ((Long) recentRequests.get(key)).longValue();
                // Expired entries are dropped on every call before the check, so the map only
                // holds ids seen in the last 15 s.
                if (System.currentTimeMillis() - lastRequested > 15000) {
                    // clear expired entries
                    recentRequests.remove(key);
                }
            }

            if (recentRequests.containsKey(i)) {
                return true;
            }
            recentRequests.put(i, System.currentTimeMillis());
            return false;
        }
    }

    // getter
    /**
     * get total download rate because each neighbor has download rate
     * 
     * @return total download rate
     */
    public double getTotalRateIn() {
        // Sums each neighbor's getOutgoingRate; the total is cast to int before being returned as
        // double, so 1.6 + 2.7 = 4.3 yields 4.0.
        double count = 0;
        synchronized (neighbors) {
            for (final Iterator itr = neighbors.values().iterator(); itr.hasNext();) {
                final Neighbor n = (Neighbor) itr.next();
                count += n.getOutgoingRate();
            }
        }
        return (int) count;
    }

    /**
     * get total number of download services
     * 
     * @return total numbers of download services
     */
    public int getTotalCountIn() {
        // Starts from the priorities of departed neighbors and adds the current ones:
        // accumulatedIn 3 with live priorities 2 and 4 gives 9.
        int count = this.accumulatedIn;
        synchronized (neighbors) {
            for (final Iterator itr = neighbors.values().iterator(); itr.hasNext();) {
                final Neighbor n = (Neighbor) itr.next();
                count += n.getPriority();
            }
        }
        return count;
    }

    /**
     * Mirror of getTotalRateIn over getIncomingRate, truncated to a whole number the same way.
     */
    public double getTotalRateOut() {
        double count = 0;
        synchronized (neighbors) {
            for (final Iterator itr = neighbors.values().iterator(); itr.hasNext();) {
                final Neighbor n = (Neighbor) itr.next();
                count += n.getIncomingRate();
            }
        }
        return (int) count;
    }

    /**
     * Slot counts of departed neighbors plus those of current ones.
     */
    public int getTotalCountOut() {
        int count = this.accumulatedOut;
        synchronized (neighbors) {
            for (final Iterator itr = neighbors.values().iterator(); itr.hasNext();) {
                final Neighbor n = (Neighbor) itr.next();
                count += n.getSlotCount();
            }
        }
        return count;
    }

    /**
     * Synchronized on the manager itself, not on a map, so concurrent disconnects do not lose
     * increments.
     */
    public synchronized void addCountIn(final int i) {
        this.accumulatedIn += i;
    }

    public synchronized void addCountOut(final int i) {
        this.accumulatedOut += i;
    }

    public ConnectionManager getConnector() {
        return connector;
    }

    public NeighborVisualizer getNeighborVisualizer() {
        return neighborVisualizer;
    }

    public ChatVisualizer getChatVisualizer() {
        return chatVisualizer;
    }

    public NeighborConditioner getNeighborSender() {
        return neighborSender;
    }

    public BandwidthController getBandwidthLimiter() {
        return bandwidthLimiter;
    }

    /**
     * false both when no alive sender exists (a source channel, or before the sync thread has run)
     * and when it reports the network not OK.
     */
    public boolean isAliveRunning() {
        if (aliveSender != null) {
            return aliveSender.isNetworkOk();
        }
        return false;
    }

    public MemberCache getMemberCacheDescriptor() {
        return memberCache;
    }

    /**
     * Reports the conditioner's capacity, not the size of the neighbors map; 0 if no conditioner
     * was built.
     */
    public int getNeighborCount() {
        return (neighborSender == null) ? 0 : neighborSender.getCapacity();
    }
}
