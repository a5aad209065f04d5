/*
 * Runs one channel's streaming: a SegmentBuffer receives segments and serves the player port, a
 * BufferScheduler built over the shared lowers map is set as the buffer's listener, and a
 * NeighborManager handles peer connections. The first constructor takes any node type and is
 * followed by joinVia to reach a peer. The second always builds a source node: it connects a
 * WmpClient to the content source and pushes the content header into the buffer. getStats gathers
 * the counters, maps and buffer figures into a StatusMessage, which an optional StateLogger thread
 * also appends to hourly files. close tears each part down once and logs a leave event if the
 * channel had joined.
 */
package rs.channel;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import app.Config;
import app.ChannelManager;
import rs.algorithm.AlgorithmFactory;
import rs.algorithm.BufferScheduler;
import rs.buffer.Segment;
import rs.buffer.SegmentBuffer;
import rs.buffer.SequenceState;
import rs.player.wm.ChannelListener;
import rs.player.wm.WmpClient;
import rs.player.wm.WmpPacker;
import rs.log.LogEvents;
import rs.log.SyslogClient;
import rs.manager.NeighborManager;
import rs.manager.NodeType;
import rs.message.StatusMessage;
import rs.net.BackupProcessor;
import rs.net.Connection;
import rs.net.ConnectionManager;
import rs.util.DateUtil;
import rs.util.RandomAlphanumeric;
import rs.visualizer.MCacheVisualizer;

/**
 * チャンネルに関する情報を保持し、NeighborManagerの調整を行う
   このクラスのインスタンスは、チャンネル毎に生成される。
   統計情報も盛り込まれたクラスが返る
 */
public final class Channel implements ChannelListener {
  private ChannelManager registry;         // チャンネルのリスト
  private String channelId;                // ID
  private SegmentBuffer pipeline;             // スケジューラー
  private WmpClient encoder;         // エンコーダ
  private ConnectionManager network;       // 接続のリスト
  private BufferScheduler stream;                 // バッファリング スレッド
  private NeighborManager neighborManager;         // GOSSIP
  private boolean running;                 // スレッドのフラグ
  private String name;
  private String token;
  /**
   * Peer maps keyed by address, handed out by their getters to code that fills them; the object
   * identity matters because other parts keep the same instance.
   */
  private Map neighbors = new HashMap();
  /**
   * getStats locks on this map while reading its size, so writers elsewhere are expected to lock
   * on it too.
   */
  private Map uppers = new HashMap();
  /**
   * Passed to the scheduler at construction, so the scheduler reads this same live map rather than
   * a copy made here.
   */
  private Map lowers = new HashMap();
  private StateLogger logger;
  private long startTime;                  // 開始時刻
  private int reconnects;                  // 再コネクト回数
  private int disconnects;
  private int connectFailures;
  private int lost;
  private int sent;
  private int bandwidth;                   // 帯域制限
  /**
   * Free-form status text set through setStatus and reported unchanged in every StatusMessage.
   */
  private String state = "";
  private int playerPort;                  // プレイヤーへの配信ポート
  /**
   * Guarded by synchronized(this) in close; once true, getStats returns null and later close calls
   * return at once.
   */
  private boolean closed = false;
  /**
   * True only after joinVia's connect returns without throwing, so a failed join leaves close
   * skipping the leave event.
   */
  private boolean joined = false;
  private String initialAddress = null;
  
  private final NodeType nodeType;
  
  /**
   * ユーザー用のチャンネルオブジェクトを作成し、初期化する
   * @param registry ここは通常ChannelManagerオブジェクトが入る
   * @param network NeigborからConnectionを生成するためのファクトリクラス
   * @param channelId チャンネルを識別するID
   * @param playerPort プレイヤーへ配信するポート番号
   * @param bandwidth 帯域制限 (KB/s)
   * @throws IOException SegmentBuffer生成に失敗した場合に発生する
   */
  public Channel(ChannelManager registry, ConnectionManager network, String channelId, int playerPort, int bandwidth, NodeType nodeType) throws IOException {
    this.nodeType = nodeType;
    // Twenty random alphanumeric characters that identify this channel instance in its stats,
    // separate from the channel ID.
    token = RandomAlphanumeric.randomString(20);
    
    this.registry = registry;
    this.network = network;
    this.channelId = channelId;
    this.playerPort = playerPort;
    this.bandwidth = bandwidth;
    
    running = true;
    startTime = System.currentTimeMillis();
    
    // The buffer is started on the player port before the scheduler exists; the scheduler is
    // attached as its listener only afterwards.
    pipeline = new SegmentBuffer(this);
    pipeline.start(playerPort);
    
    // The scheduler gets the lowers map here and is started at once, before being linked to the
    // buffer.
    stream = AlgorithmFactory.createBufferScheduler(lowers);
    stream.start();
    
    pipeline.setListener(stream);
    // Registers this channel on the buffer's requester, so ChannelListener callbacks such as
    // onPacket come back into this object.
    pipeline.getRequester().addListener(this);
    // Built last, after the buffer and scheduler exist, because it receives this channel and may
    // reach them through the getters.
    neighborManager = new NeighborManager(this, nodeType, bandwidth);
    
    // log generate
    if(Config.stateLogTime > 0){
    	logger = new StateLogger();
    	logger.start("ChannelManager");
    }
  }
  
 
  /**
   * コンテントソースサーバを指定してチャンネルオブジェクトを作成し、初期化する
   * @param registry ここは通常ChannelManagerオブジェクトが入る
   * @param network NeigborからConnectionを生成するためのファクトリクラス
   * @param channelId チャンネルを識別するID
   * @param contentSource コンテントソースサーバのアドレス
   * @param playerPort プレイヤーへ配信するポート番号
   * @param bandwidth 帯域制限 (KB/s)
   * @throws IOException SgmentBuffer生成に失敗した場合に発生する
   */
  public Channel(ChannelManager registry, ConnectionManager network,
                 String channelId, InetSocketAddress contentSource,
                 int playerPort, int bandwidth) throws IOException {
    // The content-source constructor always makes a SOURCE node; playerPort is used only to start
    // the buffer and is not kept in the field.
    nodeType = NodeType.SOURCE;
    token = RandomAlphanumeric.randomString(20);
    
    this.registry = registry;
    this.network = network;
    this.channelId = channelId;
    this.bandwidth = bandwidth;
    this.pipeline =
        new SegmentBuffer(this, 
                      			Config.chainsawSeed);  // SegmentBuffer生成
    
    // The packer writes into the buffer, and the WmpClient below feeds the packer with data read
    // from the content source.
    WmpPacker packer = new WmpPacker(pipeline);
    
    pipeline.start(playerPort);
    encoder = new WmpClient(contentSource, packer);  // コンテントソースに接続
    encoder.start();
    byte[] header = null;
    try {
      // Blocks until the encoder has the content header, passing 10000 as the wait limit.
      header = encoder.awaitHeader(10000);  // コンテントヘッダを取得
    } catch (InterruptedException ex) {  // 例外処理
      // If the wait is interrupted, the encoder is stopped and dropped and the failure is reported
      // as an IOException, so no Channel is returned.
      Config.logHandler.finest("encoder server is not found. "  +
                                    "address:" + contentSource + " ch." +
                                    channelId);
      encoder.stopClient();
      encoder = null;
      throw new IOException("encoder server is not found");  // IOExceptionを投げる
    }
    // Running state and uptime start only after the header is in hand, so uptime does not include
    // the wait for the encoder.
    running = true;
    startTime = System.currentTimeMillis();
    stream = AlgorithmFactory.createBufferScheduler(lowers);  // バッファリングスレッド生成
    pipeline.setListener(stream);
    neighborManager = new NeighborManager(this, nodeType, bandwidth);  // GOSSIP生成
    // The header goes into the buffer after the scheduler and NeighborManager are in place, as the
    // first data the buffer holds.
    pipeline.pushData(header);  // コンテントヘッダーを送出
    
    if(Config.stateLogTime > 0){
    	logger = new StateLogger();
    	logger.start("ChannelManager");
    }
  }
  
  /**
    チャンネル放送が実行中かどうかを判定する．
    @return 実行中のとき true
   */
  public boolean isRunning() {
    return running;
  }
  
  /**
    チャンネル放送を開始する(パケット転送のみ)．
    @throws IOException 接続に失敗したとき
   */
  public void joinVia(InetSocketAddress addr) throws IOException {
    // Kept as text for the stats and for the leave log line written by close.
    initialAddress = addr.toString();
    neighborManager.connect(addr);
    // Set only after connect returns; if connect throws an IOException, the channel stays not
    // joined.
    joined = true;
  }

  /**
    上位ノードにConnectionを送出する．
    同時に接続のリストにも追加される．
    @param connection 送出するConnection
   */
  public void dispatch(Connection connection) {
    neighborManager.addConnection(connection);
  }
  
  /**
    未接続のSocketを渡す．
    どの上位ノードの代替動作で接続されたか特定不可能なので，代替動作専用．
    @param socket 接続するSocket
   */
  public void acceptSocket(Socket socket) {
    // Each accepted socket gets its own BackupProcessor thread writing into this channel's buffer.
    new BackupProcessor(socket, pipeline).start();
  }

  public void incrementReconnects() {
    ++reconnects;
  }

  public void incrementDisconnects() {
    ++connectFailures;
  }

  public void incrementConnectFailures() {
    ++disconnects;
  }

  public void incrementLost() {
    ++lost;
  }

  public void incrementSent() {
    ++sent;
  }
  
  public String getPortStatus()
  {
	  // Reports "pass" while the NeighborManager's alive check is running, otherwise "port0"; the
	  // value goes into each StatusMessage.
	  String portStatus = "port0";
	  if (neighborManager.isAliveRunning())
	  {
		  portStatus = "pass";
	  }
	  return portStatus;
  }
  
  /**
   * このチャンネルを終了する
   */
	public void close(boolean keepListening) {
		StatusMessage stat;
		
		Config.logHandler.info("Now closing all resouces on a channel: "
				+ channelId);
		// A Throwable is created only to capture the current call stack, which is then logged as
		// one line showing who asked for the close.
		Throwable e = new Throwable();
		final StringBuilder sb = new StringBuilder();
		for (StackTraceElement elem : e.getStackTrace()) {
			sb.append(" ").append(elem);
		}
		Config.logHandler.info("  stack trace: " + sb.toString());

		// Only the first caller gets past this block; stats are taken before closed is set because
		// getStats returns null once closed is true.
		synchronized (this) {
			if (closed) {
				return;
			}
			stat = getStats();
			closed = true;
		}

		// Each part is stopped and its field nulled, so later getters return null and a repeated
		// teardown finds nothing to stop.
		if (pipeline != null) {
			pipeline.stop();
			pipeline = null;
		}
		if (stream != null) {
			stream.stop();
			stream = null;
		}
		if (logger != null) {
			logger.stop();
			logger = null;
		}
		if (encoder != null) {
			encoder.stopClient();
			encoder = null;
		}
		// With keepListening true, the shared ConnectionManager keeps accepting connections for
		// other uses after this channel closes.
		if (network != null && !keepListening) {
			network.stopListening();
		}
		if (neighborManager != null) {
			// The manager is closed on a daemon thread so close returns without waiting; the field
			// is nulled only when that thread finishes.
			final NeighborManager throwaway = neighborManager;
			Runnable r = new Runnable() {
				public void run() {
					throwaway.close();
					neighborManager = null;
				}
			};

			Thread t = new Thread(r);
			t.setName("NeighborManager#close() running");
			t.setDaemon(true);
			t.start();
		}
		
		// The stats captured above feed the leave event; this runs only if joinVia had succeeded.
		if (joined) {
			SyslogClient.log(LogEvents.LEAVE_EVENT, stat.toString());
			Config.logHandler.finest("[LEAVE] CHANNEL ID: "
					+ channelId
					+ ", initial node:"
					+ initialAddress);
			registry.stopThreadDumper();
			joined = false;
		}

		return;
	}

  /**
   コンテントソースから到着したパケットを処理する。
   @param data データ
   @param offset 開始オフセット
   @param length バイト数
   */
  public void onPacket(byte[] data, int offset, int length) {
    // Wraps the bytes starting at offset into a Segment and hands it to the buffer.
    pipeline.putSegment(new Segment(data, offset));
  }
  
  /**
    MCacheVisualizerを設定する．
    @param visualizer 設定するMCacheVisualizerのオブジェクト
   */
  public void attachVisualizer(MCacheVisualizer visualizer) {
    neighborManager.setMCacheVisualizer(visualizer);
  }

  /**
    SegmentBufferを取得する．
    @return SegmentBufferのオブジェクト
   */  
  public SegmentBuffer getPipeline() {
    return pipeline;
  }

  /**
    ConnectionManagerを取得する．
    @return ConnectionManagerのオブジェクト
   */  
  public ConnectionManager getNetwork() {
    return network;
  }

  /**
    scheduler を取得する．
    @return schedulerオブジェクト
   */  
  public BufferScheduler getStream() {
    return stream;
  }

  /**
    チャンネルIDを取得する．
    @return チャンネルID
   */  
  public String getChannelId() {
    return channelId;
  }

  /**
    隣接ノード (アドレスと Neighbor の対応) を取得する．
    @return 隣接ノードのMap
   */  
  public Map getNeighbors() {
    return neighbors;
  }

  /**
    上流の隣接ノード (アドレスと Neighbor の対応) を取得する．
    @return 上流の隣接ノードのMap
   */  
  public Map getUppers() {
    return uppers;
  }

  /**
   * @return Returns the lowers.
   */
  public Map getLowers() {
    return lowers;
  }

  /**
    NeighborManagerを取得する．
    @return NeighborManagerオブジェクト
   */  
  public NeighborManager getNeighborManager() {
    return neighborManager;
  }

  /**
    ChannelManagerを取得する．
    @return ChannelManagerオブジェクト
   */  
  public ChannelManager getRegistry() {
    return registry;
  }

  /**
    チャンネルの統計情報を返す．
    @return チャンネルの統計情報
   */
  public StatusMessage getStats() {
    // After close the buffer is null, so returning early here avoids reading it.
    if (closed) {  // すでに終了しているならnullを返す
      return null;
    }

    // Uptime in milliseconds; for example, a start time of 1000 and a current time of 6000 give
    // 5000.
    long up = System.currentTimeMillis() - startTime;  // uptime

    int upperCount = 0;
    
    synchronized (uppers) {
      upperCount = uppers.size();
    }
    
    // A snapshot of the buffer's sequence state is taken once and passed whole into the message.
    SequenceState snapshot = pipeline.createSnapshot();
        
    StatusMessage stats = new StatusMessage(channelId,
                                               up,
                                               pipeline.isPlaying(),
                                               pipeline.getPlayedCount(),
                                               pipeline.getStreak(),
                                               pipeline.getMissStreak(),
                                               pipeline.getFailedCount(),
                                               pipeline.countSegments(),
                                               pipeline.getLoaderRequested(),
                                               pipeline.getRetryCount(),
                                               pipeline.getLoaderReceived(),
                                               upperCount,
				               neighborManager.getMemberCacheDescriptor().getSize(),
                                               reconnects,
                                               disconnects,
                                               connectFailures,
                                               lost,
                                               sent,
				               (int)neighborManager.getTotalRateIn(),
                                               neighborManager.getTotalCountIn(),
			                       (int)neighborManager.getTotalRateOut(),
                                               neighborManager.getTotalCountOut(),
			                       bandwidth,
				               neighborManager.getNeighborSender().getCount(),
                                               snapshot,
				               state,
				               getPortStatus(),
				               token,
						initialAddress,
						getPipeline().getBaseSeq()

				);  // チャンネルの統計情報を埋め込む
  
    return stats;
  }
  
  /**
    チャンネルの名前を取得する．
    @return 名前
   */  
  public String getName() {
    return name;
  }

  /**
   * @return Returns the token.
   */
  public String getToken() {
    return token;
  }

  public void disconnect() {
    registry.leaveChannel(channelId);
  }
  
  public void setStatus(String st){
    this.state=st;
  }
  
  /**
   * Background writer that, every stateLogTime, takes the outer channel's stats and appends them
   * to a per-hour file.
   */
  private class StateLogger implements Runnable{

	private Thread thread;
	private String stateName;

	public void start(String channelId)
	throws IOException{
		this.stateName = channelId;
		// A second start call while a thread exists changes only the name used for the file and
		// starts no new thread.
		if(thread == null){
			this.thread = new Thread(this);
			this.thread.setName("ChannelManager");
			thread.start();
		}
	}
	
	/**
	 * Nulling the field ends the loop in run, and the interrupt wakes the thread if it is
	 * sleeping.
	 */
	public void stop(){
		if(this.thread != null){
			this.thread.interrupt();
			this.thread = null;
		}
	}
	
	public void run(){
		try{
			// The loop keeps going only while this thread is the one stored in the field, so stop
			// ends it even between sleeps.
			while(this.thread == Thread.currentThread()){
					Thread.sleep(Config.stateLogTime);
				  StatusMessage stats = getStats();
				  String logData = "\r\n --- running time:" 
			                  + stats.getJoiningTime()+ "msec ---\r\n"
			                  + "-buffer state\r\n"
			                  + " buffering:" + stats.getReady()+"\r\n"
			                  + " playSegment:" + stats.getPlaySegment()+"\r\n"
			                  + " playSegment:" + stats.getDownloadSegment()+"\r\n"
			                  + " notGetSegment:" + stats.getNotPlaySegment()+"\r\n"
			                  + "-neighbor state\r\n"
			                  + " neighborSize:" + stats.getNeighborSize()+"\r\n"
			                  + "-mcache\r\n"
			                  + " size:" + stats.getConnections()+"\r\n"
			                  + "-transfer\r\n"
			                  + " receiveAliveMessage:" + stats.getBufferSize()+"\r\n"
			                  + "-connection\r\n"
			                  + " connectNeighbor:" + stats.getNeighborCount()+"\r\n"
			                  + " disconnectNeighbor:" + stats.getLiveSegment()+"\r\n"
			                  + " failToConnect:" + stats.getWindowSize()+"\r\n";
			      this.writeLog(logData);
			}
		}catch(InterruptedException x){
		}catch(IOException iox){
			Config.logHandler.logException("StateLogger#run",iox);
		}
	}
	
    /**
     * Appends one block to logDirectory/state/<year><month><day>/<hour>/<name>.log, creating the
     * directories and file when missing.
     */
    private void writeLog(String message) throws IOException{
    	String fileDir = Config.logDirectory + "state/";

    	//make of subDirectory in Directory of the date and hour
    	String fullNameLogFile;
    	String dirName;

    	// Colons, slashes and spaces become underscores so the name is a single valid file name;
    	// "ChannelManager" passes through unchanged.
    	stateName = stateName.replace(':','_');
    	stateName = stateName.replace('/','_');
    	stateName = stateName.replace(' ','_');
    	dirName = fileDir + DateUtil.currentYear() + DateUtil.monthNumber() +
    				DateUtil.currentDay() + "/" +
    				DateUtil.currentHour() + "/";
    	fullNameLogFile = dirName + stateName + ".log";
  	
    	File directorys = new File(dirName);
    	if(!directorys.exists()){
    		if(!directorys.mkdirs())
    			Config.logHandler.finest("Failed to create directory: " + dirName);
    		else
    			Config.logHandler.finest("Success to create directory: " + dirName);
    	}
    	File logFile = new File(fullNameLogFile);
    	if(!logFile.exists())
    		if(!logFile.createNewFile())
    			Config.logHandler.finest("Failed to create logfile: " + fullNameLogFile);
    		else
    			Config.logHandler.finest("Success to create logfile: " + fullNameLogFile);
    	// Opened in append mode, so each call adds a timestamped block after earlier ones; the
    	// writer is closed after each write.
    	BufferedWriter writer = new BufferedWriter(new FileWriter(fullNameLogFile, true));
    	writer.write("**********" + DateUtil.currentYear() + "-"
    			+ DateUtil.monthNumber() + "-" + DateUtil.currentDay() + " "
    			+ DateUtil.currentHour() + ":" + DateUtil.currentMinute() + ":"
    			+ DateUtil.currentSecond() + "**********\r\n");
    	writer.write(message + "\r\n");
    	writer.flush();
    	writer.close();
    }
  }

public NodeType getNodeType() {
	return nodeType;
}

/**
 * Each of these checks compares the node type fixed at construction with one NodeType value.
 */
public boolean isSource()
{
	if (nodeType == NodeType.SOURCE)
		return true;
	else
		return false;
}

public boolean isSakura()
{
	if (nodeType == NodeType.SAKURA)
		return true;
	else
		return false;
}

public boolean isBackup()
{
	if (nodeType == NodeType.BACKUP)
		return true;
	else
		return false;
}

public boolean isUser()
{
	if (nodeType == NodeType.USER)
		return true;
	else
		return false;
}

}
