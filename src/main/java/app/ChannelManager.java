/*
 * Coordinates one peer node's channels. The constructor loads configuration, starts watchdog
 * threads and the command thread, and opens the TCP listener. In application mode it also starts
 * syslog, multicast and the tray. Join methods build a node set and a backup URL list from channel
 * XML, hand them to a JoinSession, and record the joined channel in a map keyed by channel id that
 * is guarded by its own monitor. Incoming connections, backup sockets and multicast packets are
 * routed by channel id. A queue drained by one thread turns TextValue commands into leaves and
 * StringValue commands into player launches; the BufferChecker feeds that queue when a user join
 * fails to buffer in time.
 */
package app;

import java.io.IOException;
import java.lang.management.ThreadInfo;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import rs.algorithm.BandwidthController;
import rs.net.multicast.ChannelHost;
import rs.net.multicast.MulticastServer;
import rs.channel.Channel;
import rs.channel.ChannelConfigParser;
import rs.channel.ChannelInfo;
import rs.value.StringValue;
import rs.value.TextValue;
import rs.value.Value;
import rs.log.LogEvents;
import rs.log.SyslogClient;
import rs.manager.JoinSession;
import rs.manager.NodeType;
import rs.upnp.UpnpControlPoint;
import rs.net.Connection;
import rs.net.ConnectionManager;
import rs.net.DisconnectReason;
import rs.net.tcp.TcpConnector;
import rs.player.wm.WmpLauncher;
import rs.resolution.ResolutionClient;
import rs.scenario.Counter;
import rs.encoder.EncoderThread;
import rs.util.ByteCodec;
import rs.util.ConfigFile;
import rs.util.InstallPaths;
import rs.util.TimeSyncThread;
import rs.util.clock.ClockJumpDetector;
import rs.util.clock.ClockJumpListener;
import rs.util.deadlock.DeadlockDetector;
import rs.util.deadlock.DeadlockHandler;
import rs.util.threaddump.DumpHandler;
import rs.util.threaddump.ThreadDumper;
import rs.visualizer.AlertDialog;
import rs.visualizer.TrayNotifier;
import rs.visualizer.Visualizer;
import rs.visualizer.VisualizerBinding;

/**
 * Sets up networking, joins and leaves channels and executes queued commands.
 */
public class ChannelManager implements ChannelHost {
  /**
   * Set only through setVisualizerEnabled; when true, bindVisualizer shows the frame on every bind
   * even if showVisualizerOnJoin is off.
   */
  private boolean visualizerEnabled=false;
  private MulticastServer multicastServer;
  private ConnectionManager connectionManager;
  /**
   * Passed to every acceptIncoming call, so each restarted listener binds the same local address.
   */
  private InetAddress localAddress = null;
  /**
   * Rewritten by startTcpServer's automatic choice, changePort and churnChannel. After
   * startTcpServer returns it holds the bound port, which is used as the log tag, the syslog
   * identity, the visualizer tag and the UPnP mapping.
   */
  private int port = 0;
  private final TimeSyncThread timeSync;
  private final Visualizer visualizer;
  /**
   * Maps channel id strings to Channel objects; most code here reads or writes it inside
   * synchronized (channels), and getChannels hands out this same live map.
   */
  private final Map channels;
  /**
   * The latest join attempt. BufferChecker's thread reads it to see whether the pipeline has data,
   * and a failed join resets it to null.
   */
  private JoinSession joinSession;
  /**
   * Encoder of a source stream; closeStream stops it and clears the field, so a second call does
   * nothing.
   */
  public EncoderThread streamHandle;
  private final boolean addLowers;
  /**
   * Its own monitor is the wait/notify point between enqueueCommand and CommandExecutor.
   */
  private final Queue commandQueue;
  private final Thread commandThread;
  /**
   * At most one checker is kept; startBufferChecker stops the previous one before replacing it.
   */
  private BufferChecker bufferChecker;
  /**
   * Non-null only when Config.speedTest is set, and every use below is guarded by that same flag.
   */
  public final Counter scenario;

  /**
   * Constructor.
   *
   * @param localAddress address to listen on
   * @param port port to listen on; out of range means choose automatically
   * @param enableVisualizer flag to enable the visualizer programme
   * @param addLowers flag passed on to joined channel groups
   * @throws java.io.IOException
   */
  public ChannelManager(final InetAddress localAddress, final int port,
      final boolean enableVisualizer, final boolean addLowers) throws IOException {
    // load config (or specified defaults)
    this.loadConfig(enableVisualizer);

    // start background threads
    this.startDeadlockDetector();
    // Both detectors log through Config.logHandler, which loadConfig has just initialised, so they
    // must start after it.
    this.startClockJumpDetector();

    // The queue and its executor exist before any listener starts, so commands enqueued from
    // network or multicast callbacks always have a consumer.
    this.commandQueue = new ConcurrentLinkedQueue();
    this.commandThread = new Thread(new CommandExecutor());
    this.commandThread.setName("Command exec thread.");
    this.commandThread.start();

    // store parameters
    this.addLowers = addLowers;
    // Stored before startTcpServer, which reads this.port; a value outside 0..65535 makes it
    // choose a port itself and overwrite this field.
    this.localAddress = localAddress;
    this.port = port;

    // build channel list
    this.channels = new HashMap();

    // start up server
    this.startTcpServer();

    // log
    Config.logHandler.setTag(Integer.toString(this.port));

    if (Config.speedTest) {
      this.scenario = new Counter();
    } else {
      this.scenario = null;
    }

    // adjust time automatically
    if (Config.adjustTime) {
      // The clock is synced once at once, then kept in step by the thread at
      // Config.timeSyncIntervalMillis.
      TimeSyncThread.syncClock();
      this.timeSync = new TimeSyncThread();
      this.timeSync.start(Config.timeSyncIntervalMillis);
    } else {
      this.timeSync = null;
    }

    // set up syslog and multicast listener
    if (Config.applicationMode) {
      // Runs after startTcpServer so the syslog identity "/host-address:port" carries the port
      // actually bound.
      SyslogClient.configure(
          "/" + InetAddress.getLocalHost().getHostAddress() + ":" + this.port,
          8, InetAddress.getByName(Config.syslogHost), Config.syslogPort);
      this.startMulticastServer();
      // The notifier is built with this manager and not kept in a field.
      new TrayNotifier(this);
    }

    // set up the visualizer (if selected)
    if (enableVisualizer) {
      // Tagged with the bound port, matching the log tag set above.
      this.visualizer = new Visualizer(this, Integer.toString(this.port));
    } else {
      this.visualizer = null; // no visualization
    }
  }

  /**
   * aState is the backup URL list; the new checker shuffles that list in place and keeps its first
   * entry as the fallback URL.
   */
  private void startBufferChecker(final List aState, final boolean aUsePrivate) {
    if (this.bufferChecker != null) {
      this.bufferChecker.stop();
    }
    this.bufferChecker = new BufferChecker(aState, aUsePrivate);
    this.bufferChecker.start();
  }

  /**
   * Logs "already closed" only when no checker has ever been created.
   */
  private void stopBufferChecker() {
    if (this.bufferChecker != null) {
      this.bufferChecker.stop();
    } else {
      Config.logHandler.info("Buffer checker has already closed");
    }
  }

  /**
   * Start the thread dumper background task.
   */
  public void startThreadDumper() {
    // Each dump logs every thread and its stack frames at finest level, with a blank line between
    // threads.
    Config.logHandler.info("Starting thread dumper");
    ThreadDumper.start(new DumpHandler() {
      public void onDump(final ThreadInfo[] anInfo) {
        Config.logHandler.finest("Threads:");
        for (ThreadInfo lInfo : anInfo) {
          // A NullPointerException while printing one entry skips that thread only, and the loop
          // goes on with the next.
          try {
            Config.logHandler.finest("    " + lInfo.toString());
            for (StackTraceElement lTrace : lInfo.getStackTrace()) {
              Config.logHandler.finest("        " + lTrace.toString());
            }
            Config.logHandler.finest(""); // blank line
          } catch (NullPointerException e) {
            // ignore errors, continue with other stacks
          }
        }
      }
    }, 120000L);
  }

  /**
   * Stop the thread dump checker.
   */
  public void stopThreadDumper() {
    Config.logHandler.info("Stopping thread dumper");
    ThreadDumper.stop();
  }

  /**
   * Run the clock jump detector.
   */
  private void startClockJumpDetector() {
    Config.logHandler.info("Starting clock jump detector");
    // On each reported jump, logs the drift in seconds together with both times as dates.
    ClockJumpDetector.start(new ClockJumpListener() {
      public void onJump(final long anActualTime, final long anExpectedTime) {
        StringBuilder lSB = new StringBuilder();
        lSB.append("Clock jump (or overload) detected: ");
        // Difference in seconds: actual 12500 ms and expected 10000 ms give 2.5, and a negative
        // value means the clock went back.
        lSB.append((anActualTime - anExpectedTime) / 1000.0);
        lSB.append(" sec.");
        lSB.append(" expected time: ");
        lSB.append(new Date(anExpectedTime));
        lSB.append(", actual time: ");
        lSB.append(new Date(anActualTime));
        lSB.append(".");
        Config.logHandler.info(lSB.toString());
      }
    });
  }

  /**
   * Run the deadlock detector in a background thread.
   */
  private void startDeadlockDetector() {
    Config.logHandler.info("Starting deadlock detector");
    // On a deadlock it logs every thread and frame, then builds one syslog line with all entries
    // joined by "_", then ends the process.
    DeadlockDetector.start(new DeadlockHandler() {
      public void onDeadlock(final ThreadInfo[] anInfo) {
        Config.logHandler.warning("Deadlock detected:");
        StringBuffer lSB = new StringBuffer("ERROR=DEADLOCK:");
        for (ThreadInfo lInfo : anInfo) {
          Config.logHandler.warning("    " + lInfo.toString());
          lSB.append(lInfo.toString() + "_");
          for (StackTraceElement lTrace : lInfo.getStackTrace()) {
            Config.logHandler.warning("        " + lTrace.toString());
            lSB.append(lTrace + "_");
          }
          Config.logHandler.warning("");
        }
        // Drops the trailing "_". Each reported thread appends at least one underscore, so with
        // any thread present the last character is always one.
        lSB.deleteCharAt(lSB.length() - 1);

        // shut down immediately
        Config.logHandler.severe("Shutting down because of being unable to restore automatically: Please reboot this process");

        // The version query string is appended straight after the last frame, with no separator.
        SyslogClient.log(LogEvents.DEBUG_EVENT, lSB.toString() + Config.version.toQueryString());

        if (Config.applicationMode) {
          Config.logHandler.info("Showing alert: MANAGER_UNKNOWN");
          AlertDialog.showAlert(ResourceStrings.managerUnknown);
        }
        // Runtime.halt ends the JVM at once with status 1, without running shutdown hooks, so
        // nothing after this line runs.
        Runtime.getRuntime().halt(1);
      }
    });
  }

  /**
   * Loads configuration.
   */
  private void loadConfig(final boolean enableVisualizer) {
    // default application path
    if (Config.applicationPath == null) {
      // The install directory is used in application mode; otherwise the empty path makes the
      // config file name resolve against the working directory.
      if (Config.applicationMode) {
        Config.applicationPath = InstallPaths.getInstallDir();
      } else {
        Config.applicationPath = "";
      }
    }

    ConfigFile loadedConfig = null;
    // load config.xml
    try {
      // Plain concatenation: a non-empty applicationPath must already end with a separator, or the
      // file name merges into the last directory name.
      loadedConfig = ConfigFile.load(new StringBuilder(Config.applicationPath).append(Config.configFileName).toString());
    } catch (IOException e) {
      // ignore base config
    }
    // A missing or unreadable file leaves loadedConfig null, and the Config defaults stay in
    // force.
    if (loadedConfig != null) {
      // Log settings from the file are applied before logHandler.init, so the handler starts with
      // them.
      loadedConfig.applyLogSettings();
    }
    Config.logHandler.init();

    // print banner
    Config.logHandler.info(Config.version.describe());

    // print configuration
    Config.logHandler.info("Setting enable to show visualizer: " + enableVisualizer);
    Config.logHandler.info("Setting enable to show visualizer on join: " + Config.showVisualizerOnJoin);
    Config.logHandler.info("Setting enable to use UPnP: " + Config.upnpEnabled);
    Config.logHandler.info("Setting application mode: " + Config.applicationMode);
    Config.logHandler.info("Setting enable to adjust time automatically: " + Config.adjustTime);
    Config.logHandler.info("Setting enable to add lowers: " + Config.addLowers);
    Config.logHandler.info("Setting enable to check wmp connection: " + Config.checkWmpConnection);
    Config.logHandler.info("Setting application path: " + Config.applicationPath);
    ConfigFile.logStatus();

    // The remaining file settings are applied after the banner and settings dump; the derived
    // tuning values below depend on them, so they must be computed afterwards.
    if (loadedConfig != null) {
      loadedConfig.applySettings();
    }

    // set tuning parameters
    Config.ticksPerMinute = 60000 / Config.bufferTime;
    // Both limits are poolSize scaled by a rate, truncated by the long cast: poolSize 200 and rate
    // 0.15 give 30.
    Config.backupRequestLimit = (long) (Config.poolSize * Config.backupRequestLimitRate);
    Config.notPlayLimit = (long) (Config.poolSize * Config.notPlayLimitRate);

  }

  /**
   * Starts the TCP server on the configured port, or on an automatically
   * chosen one if the configured port is out of range.
   */
  private void startTcpServer() throws IOException {
    // start TCP server
    Config.logHandler.info("Setting protocol: TCP");
    // A new TcpConnector replaces connectionManager on every call; changePort and churnChannel
    // stop the old one before calling this.
    this.connectionManager = new TcpConnector();
    // Any port from 0 to 65535 is tried as given; a bind failure is logged and rethrown, so the
    // constructor or caller fails.
    if (this.port >= 0 && this.port < 65536) { // try specified port
      try {
        this.connectionManager.acceptIncoming(this, this.localAddress, this.port);
      } catch (IOException e) {
        Config.logHandler.log(
            "Could not start up local server(tryed port:" + this.port + ")", e);
        throw e;
      }
    } else { // choose port automatically
      // The first portTries-3 attempts count up from defaultPort and the last three are random.
      // With portTries 10 and defaultPort 7000, i=0..6 tries 7000..7006 and i=7..9 try random
      // ports.
      for (int i = 0; i < Config.portTries; i++) {
        if (Config.portTries - i > 3) {
          this.port = Config.defaultPort + i;
        } else {
          // 1024 + 64511 * [0,1) truncates to a port from 1024 to 65534.
          this.port = (int) (1024 + 64511 * Math.random());
        }
        try {
          this.connectionManager.acceptIncoming(this, this.localAddress, this.port);
          // The first successful bind ends the loop and leaves this.port set to that port.
          break;
        } catch (IOException e) {
          Config.logHandler.log(
              "Could not start up local server [" + port + ":" + this.port + "]", e);
          if (i == 12) {
            throw e;
          }
        }
      }
    }
  }

  /**
   * Starts the multicast server and registers this manager as its listener.
   */
  private void startMulticastServer() throws IOException {
    Config.logHandler.info("Try to start up multicast server...");
    try {
      // The listener is registered after start. Both catch clauses log and rethrow, so a failure
      // aborts the constructor in application mode.
      this.multicastServer = new MulticastServer(InetAddress.getByName(Config.multicastGroup), Config.multicastPort);
      this.multicastServer.start();
      this.multicastServer.addListener(this);
    } catch (UnknownHostException f) {
      Config.logHandler.log("RSManager#startMulticastServer", f);
      Config.logHandler.info("Failed to start up multicast server");
      throw f;
    } catch (IOException f) {
      Config.logHandler.log("RSManager#startMulticastServer", f);
      Config.logHandler.info("Failed to start up multicast server");
      throw f;
    }
  }

  /**
   * Returns false without creating anything when the id is not available. Otherwise it builds a
   * source Channel bound to the encoder address, stores it under aChannelId (replacing any entry
   * with that id) and binds a visualizer tab.
   */
  public boolean joinSourceChannel(final String aChannelId,
      final InetSocketAddress anEncoderAddress, final int aPlayerPort,
      final int aBandwidth, final String aCprops, final String aSig) throws IOException {
    if (!this.isChannelAvailable(aChannelId, aCprops, aSig)) {
      Config.logHandler.info("This channel id(\"" + aChannelId + "\") is not available for your account");
      return false;
    }

    // create channel, register it
    Channel channel = new Channel(this, this.connectionManager, aChannelId,
        anEncoderAddress, aPlayerPort, aBandwidth);
    synchronized (this.channels) {
      this.channels.put(aChannelId, channel);
    }
    Config.logHandler.info("Start source node(channel ID: " + aChannelId + ", encoder: " + anEncoderAddress + ").");
    this.bindVisualizer(channel);
    return true;
  }

  /**
   * True for ids starting with "og", for five fixed ids, or when both cprops and sig are non-null;
   * their contents are only logged here. For example, "og12" passes, while "7" with a null sig
   * fails. A null id throws NullPointerException.
   */
  private boolean isChannelAvailable(final String aChannelId, final String cprops, final String sig) {
    boolean res = false;
    Config.logHandler.info("Set cprops: " + cprops + ", sig: " + sig);
    if (aChannelId.startsWith("og")) {
      // for og* channels
      res = true;
    } else if (aChannelId.equals("23")
        || aChannelId.equals("38")
        || aChannelId.equals("46")
        || aChannelId.equals("100")
        || aChannelId.equals("101")) {
      res = true;
    } else if (cprops != null && sig != null) {
      res = true;
    }
    return res;
  }

  public void closeStream() {
    if (this.streamHandle != null) {
      this.streamHandle.stopEncoder();
      this.streamHandle = null;
    }
  }

  /**
   * Join a channel group.
   *
   * @param aChannelId the name of the channel to join
   * @param aNeighbor a source node on the channel, added to the node set
   * @return the joined channel id, or null on failure
   */
  public String joinChannel(final String aChannelId,
      final InetSocketAddress aNeighbor, final String aConfig,
      final int aPlayerPort, final int aBandwidth, final NodeType aType,
      final String aFallbackUrl, final String aSyslogServer) {
    // Public joins always go through with aUsePrivate false, so a timed-out buffer check may show
    // the reload alert.
    return this.joinChannelGroup(aChannelId, aNeighbor, aConfig, aPlayerPort,
        aBandwidth, aType, aFallbackUrl, aSyslogServer, false);
  }

  public String joinChannelGroup(final String aChannelId,
      final InetSocketAddress aNeighbor, final String aConfig,
      final int aPlayerPort, final int aBandwidth, final NodeType aType,
      final String aFallbackUrl, final String aSyslogServer,
      final boolean aUsePrivate) {
    // parse config
    ChannelConfigParser lRs = this.parseConfig(aConfig);
    // Syslog destinations from the config and the explicit server are added before the join and
    // stay added whatever the outcome.
    this.logConfig(lRs, aSyslogServer);

    // set up channel list
    Set lChannels = this.collectNodes(lRs);
    // The set ends up empty only when the config lists no nodes and the neighbor is null or the id
    // is null or empty.
    this.addSourceNode(lChannels, aNeighbor, aChannelId, aBandwidth);

    // abort if there are no channel peers (server nodes)
    if (lChannels.size() == 0) {
      Config.logHandler.info("Showing alert: MANAGER_NOT_CASTING");
      AlertDialog.showAlert(ResourceStrings.managerNotCasting);
      if (Config.speedTest) {
        // State 2 is the failed state that is also set on every other failed-join path here.
        this.scenario.setState(2);
        this.scenario.incrementJoinFailedCount();
      }
      return null;
    }

    // if null, use an empty channel ID
    String lChannelLeaveId = (aChannelId == null) ? "" : aChannelId;

    // set backup server URLs
    final List lState = this.buildServerList(lRs, aFallbackUrl);

    // join new channel
    this.joinSession = null;
    // The checker runs only for USER nodes. joinSession was cleared just before, so the new
    // checker sees null and counts as buffering until the session below is assigned. Its 60-second
    // timer covers the whole join.
    if (aType == NodeType.USER) {
      this.startBufferChecker(lState, aUsePrivate);
    }
    this.joinSession = new JoinSession(this, lChannels, lState,
        this.connectionManager, aPlayerPort, this.addLowers, aType);

    // In application mode an id already in the map skips the join and falls through to the reload
    // alert and a null return. A null id is checked as "".
    if (Config.applicationMode && this.hasChannel(lChannelLeaveId)) {
      Config.logHandler.finest("already joined channel(ch." + lChannelLeaveId
          + ")");
    } else {
      try {
        // try joining
        if (!this.joinSession.retryJoin()) {
          if (Config.speedTest) {
            this.scenario.setState(2);
            this.scenario.incrementJoinFailedCount();
          }
          return null;
        }

        // join channel
        for (int i = 0; i < 3; i++) {
          // Logs the attempt index, 0 to 2.
          Config.logHandler.info("count" + i);
          try {
            // Up to three attempts. After each of the first two failures the code waits 1 s, moves
            // to a random port and repoints the session. The third failure enqueues a fallback
            // player launch (when any URL exists) and throws to the handler below.
            this.joinSession.startWithRetry();
            break;
          } catch (IOException e) {
            // manage on exception
            if (i < 2) {
              try {
                Thread.sleep(1000);
              } catch (InterruptedException f) {
                // ignore and retry
              }
              // changePort leaves the non-source channels and builds a new connectionManager, so
              // setEndpoint must follow to hand the session that new manager.
              this.changePort((int) (1024 + 64511 * Math.random()));
              this.joinSession.setEndpoint(this.connectionManager);
            } else {
              if (lState.size() != 0) {
                // Shuffling picks a random backup URL; the list is the same object the buffer
                // checker holds.
                Collections.shuffle(lState);
                this.enqueueCommand(new StringValue((String) lState.get(0)));
                Config.logHandler.info(
                    "Failed to connect server over 3 times.");
                if (aType == NodeType.USER) {
                  // The checker is stopped here so it does not also enqueue a launch for the same
                  // failure.
                  this.stopBufferChecker();
                }
              }
              throw new IOException("not connect server.");
            }
          }
        }

        // store channel, record success
        synchronized (this.channels) {
          // Stored under the group id from the session, which may differ from aChannelId; an
          // existing entry under that id is kept, not replaced.
          if (!this.hasChannel(this.joinSession.getGroup().getId())) {
            this.channels.put(this.joinSession.getGroup().getId(),
                this.joinSession.getChannel());
          }
        }
        if (Config.speedTest) {
          this.scenario.setState(1);
          this.scenario.incrementJoinCount();
        }

        // enable UPnP (if configured)
        if (Config.upnpEnabled) {
          // Discovery runs on its own thread so the join returns without waiting; the mapping uses
          // the same external and internal TCP port, read when the thread runs.
          new Thread(new Runnable() {
            public void run() {
              // map local port to remote port
              UpnpControlPoint controlPoint = new UpnpControlPoint();
              if (controlPoint.discover()) {
                controlPoint.addPortMapping(ChannelManager.this.port, ChannelManager.this.port, "TCP");
              }
            }
          }).start();
        }

        // Success returns the session's group id, the same key the channel was stored under.
        return this.joinSession.getGroup().getId();
      } catch (IOException e) {
        // give up and show error dialog
        if (this.joinSession != null) {
          // The failed session is left and cleared, so the buffer checker's next poll sees null.
          this.joinSession.leave();
          this.joinSession = null;
        }
        Config.logHandler.info("Give up joinning channel group");
      }
    }

    // Reached both for an already-joined channel and for any IOException during the join.
    this.showReloadAlert(lState);
    if (Config.speedTest) {
      this.scenario.setState(2);
      this.scenario.incrementJoinFailedCount();
    }
    return null;
  }

  /**
   * Adds the given neighbor as a node with preference 100 only when both it and a non-empty
   * channel id are given.
   */
  private void addSourceNode(final Set aChannels,
      final InetSocketAddress aNeighbor, final String aChannelId, final int aBandwidth) {
    // add mandatory node
    if (aNeighbor != null && aChannelId != null && !aChannelId.equals("")) {
      ChannelInfo lInfo = new ChannelInfo();
      lInfo.setSourceAddress(aNeighbor);
      lInfo.setId(aChannelId);
      lInfo.setPref(100);
      lInfo.setBandwidth(aBandwidth);
      aChannels.add(lInfo);
    }
  }

  /**
   * Uses the parsed node set when it has entries, else a new empty HashSet that addSourceNode can
   * fill.
   */
  private Set collectNodes(final ChannelConfigParser aConfig) {
    Set lChannels;
    if (aConfig != null && aConfig.getChannels().size() > 0) {
      lChannels = aConfig.getChannels();
    } else {
      lChannels = new HashSet();
    }
    return lChannels;
  }

  /**
   * Returns null for null input or any parse error, which is printed to standard output; callers
   * treat null as no config.
   */
  private ChannelConfigParser parseConfig(final String aConfig) {
    ChannelConfigParser lRs = null;
    if (aConfig != null) {
      try {
        lRs = new ChannelConfigParser(aConfig);
      } catch (IOException f) {
        System.out.println("xml parse error. " + f.getMessage());
      } catch (SAXException f) {
        System.out.println("xml parse error. " + f.getMessage());
      } catch (ParserConfigurationException f) {
        System.out.println("xml parse error. " + f.getMessage());
      }
    }
    return lRs;
  }

  /**
   * Adds every log server from the config, then the explicit server when it is non-empty.
   */
  private void logConfig(final ChannelConfigParser aConfig,
      final String aSyslogServer) {
    // add backup syslog servers
    if (aConfig != null) {
      // Unchecked cast: an entry that is not a String throws ClassCastException inside the loop.
      for (String url : (List<String>) aConfig.getLogServers()) {
        SyslogClient.addDestination(url);
      }
    }
    if (aSyslogServer != null && !aSyslogServer.equals("")) {
      SyslogClient.addDestination(aSyslogServer);
    }
  }

  /**
   * Starts from the config's unicast URLs, or an empty list without a config, and appends a
   * non-empty fallback URL last.
   */
  private List buildServerList(final ChannelConfigParser aConfig, final String aFallbackUrl) {
    // build server backup list
    List lState;
    if (aConfig != null) {
      lState = aConfig.getUnicastUrls();
    } else {
      lState = new ArrayList();
    }
    if (aFallbackUrl != null && !aFallbackUrl.equals("")) {
      lState.add(aFallbackUrl);
    }
    return lState;
  }

  /**
   * In application mode this only logs, and only when the list is empty; outside it, the
   * can't-join alert is always shown.
   */
  private void showReloadAlert(final List aState) {
    if (Config.applicationMode) {
      if (aState == null || aState.size() == 0) {
        Config.logHandler.info("Not showing alert: MANAGER_RELOAD:[0002]");
      }
    } else {
      Config.logHandler.info("Showing alert: MANAGER_CANT_JOIN");
      AlertDialog.showAlert(ResourceStrings.managerCantJoin);
    }
  }

  /**
   * Start backup node.
   *
   * @param aChannelId target channel.
   * @param aNeighbor address of detected source node.
   * @return the joined channel id, or null on failure.
   */
  public String startBackupNode(final String aChannelId,
      final InetSocketAddress aNeighbor, final int aPlayerPort, final int aBandwidth) {
    // The BACKUP type means joinChannelGroup starts no buffer checker for this join.
    Config.logHandler.info("Start backup node(channel ID: " + aChannelId + ", source node: " + aNeighbor + ").");
    return this.joinChannel(aChannelId, aNeighbor, null, aPlayerPort, aBandwidth, NodeType.BACKUP, null, null);
  }

  public String joinUserChannel(final String aChannelId,
      final InetSocketAddress aNeighbor, final int aPlayerPort, final int aBandwidth) {
    // The USER type makes joinChannelGroup start a buffer checker, with no config, fallback URL or
    // syslog server.
    return this.joinChannel(aChannelId, aNeighbor, null, aPlayerPort, aBandwidth, NodeType.USER, null, null);
  }

  public String joinChannelAt(final String aChannelId,
      final InetSocketAddress aNeighbor) {
    // Without a neighbor, the source address is looked up by id before joining.
    if (aNeighbor == null) {
      return this.joinChannelById(aChannelId);
    }
    return this.joinChannel(aChannelId, aNeighbor, null, 0, 0, NodeType.USER, null, null);
  }

  public String joinChannelById(final String aChannelId) {
    // ask the address resolution server (rs.AddressResolutionServerAddress) for the source
    InetSocketAddress lSource = null;
    try {
      // A non-numeric id throws NumberFormatException, which is logged. lSource stays null, and
      // with no config the join ends with the not-casting alert and returns null.
      lSource = new ResolutionClient().resolve(Config.serverHost, Config.serverPort, Integer.parseInt(aChannelId));
    } catch (Exception e) {
      Config.logHandler.log("Could not resolve the source of ch." + aChannelId, e);
    }
    return this.joinChannel(aChannelId, lSource, null, 0, 0, NodeType.USER, null, null);
  }

  /**
   * Leaves the channel, restarts the server on a random port and joins the
   * channel again through the previous neighbor.
   *
   * @param aChannelId the name of the channel to churn
   * @return true if the channel was joined again
   */
  public boolean churnChannel(final String aChannelId) throws IOException {
    // Returns false, without touching the listener, for an id that is not in the map.
    Channel lChannel = null;
    synchronized (this.channels) {
      lChannel = (Channel) this.channels.get(aChannelId);
    }
    if (lChannel == null) {
      Config.logHandler.info("Could not churn ...(ch." + aChannelId + ")");
      return false;
    }
    // The rejoin address and the last bandwidth are read before leaveChannel closes the channel.
    InetSocketAddress lNeighbor = lChannel.getNeighborManager().getMemberCacheDescriptor().getLocalPeer().getAddress();
    BandwidthController lBandwidthController = lChannel.getNeighborManager().getBandwidthLimiter();
    int lLastBandwidth = 0;
    if (lBandwidthController != null) {
      // The bandwidth is truncated to int; without a controller the rejoin passes 0.
      lLastBandwidth = (int) lBandwidthController.getBandwidth();
    }

    // close channel
    this.leaveChannel(aChannelId);

    // reset tcp connection manager
    ConnectionManager lConnectionManager = lChannel.getNetwork();
    if (lConnectionManager != null) {
      lConnectionManager.stopListening();
    }

    // change port
    this.port = (int) (1024 + 50000 * Math.random());
    this.startTcpServer();

    // Up to three rejoins; after each failure the listener is stopped and restarted on another
    // random port.
    for (int i = 0; i < 3; i++) {
      String lResult = this.joinChannel(aChannelId, lNeighbor, null, 0, lLastBandwidth, NodeType.USER, null, null);
      if (lResult != null) {
        return true;
      } else {
        this.port = (int) (1024 + 50000 * Math.random());
        Config.logHandler.info("Try another port..." + this.port);
        this.connectionManager.stopListening();
        this.startTcpServer();
      }
    }

    return false;
  }

  /**
   * Moves the server to another port, leaving all non-source channels.
   *
   * @param aPort the new port
   */
  public void changePort(final int aPort) throws IOException {
    // Same port: nothing happens and channels stay joined. Otherwise non-source channels are left
    // before the listener stops, and a bind failure propagates after they are already gone.
    if (this.port == aPort) {
      return;
    }
    this.leaveAllChannels();
    this.connectionManager.stopListening();
    this.port = aPort;
    this.startTcpServer();
  }

  /**
   * Removes an existing channel.
   *
   * @param aChannelId the name of the channel to leave
   */
  public void leaveChannel(String aChannelId) {
    // The entry is removed under the lock and closed outside it; an unknown id only logs.
    Channel lChannel = null;
    synchronized (this.channels) {
      lChannel = (Channel) this.channels.remove(aChannelId);
    }
    if (lChannel == null) {
      Config.logHandler.info("Already left channel(ch." + aChannelId + ")");
    } else {
      lChannel.close(true);
      Config.logHandler.finest("leave channel(ch." + aChannelId + ")");
      lChannel = null;
      this.removeVisualizerChannel(aChannelId);
    }
    // State 3 is set even when the channel was already gone.
    if (Config.speedTest) {
      this.scenario.setState(3);
    }
  }

  /**
   * Registers a channel under the given id.
   *
   * @param aChannelId the name of the channel
   * @param aChannel the channel to register
   */
  public void registerChannel(String aChannelId, Channel aChannel) {
    // A null channel is logged as "(null)" and stored as a null value under the id.
    Config.logHandler.info("Channel Manager set: ch: " + aChannelId
        + ", sessionID: " + ((aChannel != null) ? aChannel.getToken() : "(null)"));
    synchronized (this.channels) {
      this.channels.put(aChannelId, aChannel);
    }
  }

  /**
   * Get the map of all joined channels.
   */
  public Map getChannels() {
    // The live map, not a copy; to match the code here, iteration should hold its monitor.
    return this.channels;
  }

  /**
   * Leave all active channels.
   */
  public void leaveAllChannels() {
    // Ids are gathered first and removed after the loop, because removing through the map while
    // iterating its key set would throw ConcurrentModificationException. Source channels are
    // neither closed nor removed.
    Set lChannels = new HashSet();
    synchronized (this.channels) {
      for (String lChannelId : (Set<String>) this.channels.keySet()) {
        Channel channel = (Channel) this.channels.get(lChannelId);
        if (!channel.isSource()) { // avoid closing source channel
          lChannels.add(lChannelId);
          channel.close(true);
          this.removeVisualizerChannel(lChannelId);
        }
      }
      for (String lChannelId : (Set<String>) lChannels) {
        this.channels.remove(lChannelId);
      }
    }
  }

  // delegate that accepts the connections from the tcp socket, once it has been
  // setup
  public void addClientConnection(String aChannelId, Connection aConnection) {
    // A connection for an id not in the map is closed with NOT_JOIN_CHANNEL; otherwise the named
    // channel takes it.
    Channel channel = null;
    if (!this.hasChannel(aChannelId)) {
      Config.logHandler.info("couldnt add connection becouse of not joining channel(" + aChannelId + ")");
      aConnection.close(DisconnectReason.NOT_JOIN_CHANNEL, false);
    } else {
      synchronized (this.channels) {
        channel = (Channel) this.channels.get(aChannelId);
      }
      channel.dispatch(aConnection);
    }
  }

  /**
   * A socket for an id not in the map is closed, and a close failure is only logged.
   */
  public void addBackupSocket(String aChannelId, Socket aSocket) {
    if (!this.hasChannel(aChannelId)) {
      Config.logHandler.info("couldnt add connection becouse of not joining channel(" + aChannelId + ")");
      try {
        aSocket.close();
      } catch (IOException f) {
        Config.logHandler.log("RSManager#addBackupSocket", f);
      }
    } else {
      Channel lChannel = (Channel) this.channels.get(aChannelId);
      lChannel.acceptSocket(aSocket);
    }
  }

  /**
   * Does the channel exist?
   *
   * @param aChannelId the name of the channel
   * @return yes if the channel exists in the table of channels
   */
  public boolean hasChannel(String aChannelId) {
    // Returns false while the map has not yet been created.
    boolean result = false;
    if (this.channels == null) {
      return false;
    }
    synchronized (this.channels) {
      result = this.channels.containsKey(aChannelId);
    }
    return result;
  }

  /**
   * Closes all channels and stops the time sync and multicast server.
   */
  public void closeAllChannels() {
    // Channels are closed with close(false), unlike the close(true) used when leaving, then the
    // map is emptied. Visualizer tabs are not removed here.
    synchronized (this.channels) {
      for (Object aChannel : this.channels.values()) {
        ((Channel) aChannel).close(false);
      }
      this.channels.clear();
    }
    if (this.timeSync != null) {
      this.timeSync.stop();
    }
    if (this.multicastServer != null) {
      this.multicastServer.stop();
    }
  }

  public boolean getVisualizerEnabled() {
    return this.visualizerEnabled;
  }

  /**
   * Enabling shows the frame; disabling does not hide it, it only affects later binds.
   */
  public void setVisualizerEnabled(final boolean aVisualizerEnabled) {
    this.visualizerEnabled = aVisualizerEnabled;
    if (this.visualizer != null && aVisualizerEnabled) {
      this.visualizer.setFrameVisible(true);
    }
  }

  /**
   * Connects one new tab's buffer, neighbor, member-cache and chat views to the channel's pipeline
   * and neighbor manager. Frame visibility is recomputed on every bind.
   */
  public void bindVisualizer(final Channel aChannel) {
    if (this.visualizer != null) {
      VisualizerBinding lBinding = this.visualizer.addTab(aChannel.getChannelId());

      aChannel.getPipeline().setBufferVisualizer(lBinding.getBufferVisualizer());
      aChannel.getPipeline().setNeighborVisualizer(lBinding.getNeighborVisualizer());
      aChannel.getNeighborManager().setMCacheVisualizer(lBinding.getMCacheVisualizer());
      aChannel.getNeighborManager().setNeighborVisualizer(lBinding.getNeighborVisualizer());
      aChannel.getNeighborManager().setChatVisualizer(lBinding.getChatVisualizer());

      lBinding.getControlPanel().setServer(aChannel.getPipeline().getRequester());

      if (Config.showVisualizerOnJoin || this.visualizerEnabled) {
        this.visualizer.setFrameVisible(true);
      } else {
        this.visualizer.setFrameVisible(false);
      }
    }
  }

  public void removeVisualizerChannel(final String aChannelId) {
    if (this.visualizer != null) {
      this.visualizer.removeTab(aChannelId);
    }
  }

  /**
   * Without a visualizer, the version description is shown in an alert instead.
   */
  public void showVisualizer() {
    if (this.visualizer != null) {
      this.visualizer.setFrameVisible(true);
    } else {
      AlertDialog.showAlert(Config.version.describe());
    }
  }

  public Counter getScenario() {
    return this.scenario;
  }

  /**
   * Receives a multicast packet and passes its payload to the channel named
   * at its start.
   */
  public void onPacket(final byte[] aData, final int anOffset,
      final int aLength) {
    // Packets of 4 bytes or fewer are ignored. The channel id starts the data, and the payload
    // begins 2 bytes past the unsigned short read at index 0. If that short is 5, the payload
    // starts at 7 and spans aLength - 7 bytes. lStart keeps 4 if reading fails.
    if (aLength > 4) {
      // read channel id
      String lChannelId = null;
      int lStart = 4;
      try {
        lChannelId = ByteCodec.readUtf(aData, 0);
        lStart = 2 + ByteCodec.readUnsignedShort(aData, 0);
      } catch (Exception e) {
        Config.logHandler.log("RSManager#receiveMulticast", e);
      }

      // dispatch message to channel (if available)
      if (lChannelId != null) {
        Channel lChannel = null;
        synchronized (this.channels) {
          lChannel = (Channel) this.channels.get(lChannelId);
        }
        if (lChannel != null) {
          lChannel.onPacket(aData, lStart, aLength - lStart);
        }
      }
    }
  }

  public ConnectionManager getServer() {
    return this.connectionManager;
  }

  /**
   * Add a command to the queue and notify the waiting command thread.
   *
   * @param aData is a command and the necessary parameters.
   */
  public void enqueueCommand(final Value aData) {
    // The offer and notify share the queue monitor, so the executor cannot miss the signal between
    // its size check and its wait.
    synchronized (this.commandQueue) {
      this.commandQueue.offer(aData);
      this.commandQueue.notify();
    }
  }

  /**
   * Loop to execute queued commands.
   */
  class CommandExecutor implements Runnable {
    /**
     * The executor holds the queue monitor for the whole loop and releases it only inside wait().
     * Commands therefore run under it, and enqueueCommand blocks until the queue is drained. The
     * field is final, so the loop ends only through InterruptedException.
     */
    public void run() {
      synchronized (ChannelManager.this.commandQueue) {
        try {
          while (ChannelManager.this.commandQueue != null) {
            if (ChannelManager.this.commandQueue.size() == 0) {
              ChannelManager.this.commandQueue.wait();
            } else {
              Value command = (Value) ChannelManager.this.commandQueue.poll();
              // A TextValue leaves the channel with that id, a StringValue launches the player
              // with that file or URL, and any other Value is dropped.
              if (command instanceof TextValue) {
                leaveChannel(((TextValue) command).getText());
              } else if (command instanceof StringValue) {
                new WmpLauncher().launchWithFile(((StringValue) command).getValue());
              }
            }
          }
        } catch (InterruptedException e) {
          // ignore
        }
      }
    }
  }

  /**
   * Check timeouts of buffering.
   */
  private class BufferChecker implements Runnable {
    /**
     * Set to null by stop and on either exit of run.
     */
    private Thread checkerThread;
    private long startTime;
    /**
     * Volatile so stop's write from another thread ends the loop on its next check.
     */
    private volatile boolean running;
    /**
     * Chosen once at construction; null means no player fallback on timeout.
     */
    private final String fallbackUrl;
    /**
     * When true, a timeout without a fallback URL logs only and shows no reload alert.
     */
    private final boolean rescueEnabled;

    private BufferChecker(List aList, boolean aIsrescueEnabled) {
      // Shuffles the caller's list in place and takes its first URL; a null or empty list gives no
      // fallback.
      if (aList != null && aList.size() > 0) {
        Collections.shuffle(aList);
        this.fallbackUrl = (String) aList.get(0);
      } else {
        this.fallbackUrl = null;
      }
      this.rescueEnabled = aIsrescueEnabled;
      // The thread is created here but starts only in start().
      this.checkerThread = new Thread(this);
      this.checkerThread.setName("BufferChecker");
    }

    private void start() {
      Config.logHandler.info("Starting buffer checker");
      // The 60-second timeout is measured from this moment.
      startTime = System.currentTimeMillis();
      running = true;
      checkerThread.start();
    }

    /**
     * The interrupt cuts short the 2.5 s sleep, and running=false ends the loop on its next check.
     */
    private void stop() {
      Config.logHandler.info("Closing buffer checker");
      running = false;
      if (checkerThread != null) {
        checkerThread.interrupt();
        checkerThread = null;
      }
    }

    public void run() {
      while (running) {
        // Defaults to buffering, so any failure to read the session counts as still buffering.
        boolean isBuffering = true;
        String lLeaveId = null;
        try {
          // done once the joined channel's pipeline no longer buffers
          isBuffering = !(joinSession != null
              && joinSession.getChannel() != null
              && joinSession.getChannel().getPipeline() != null
              && !joinSession.getChannel().getPipeline().isEmpty());
          // With a null session this throws and lLeaveId stays null, so no leave is enqueued on
          // timeout.
          lLeaveId = joinSession.getGroup().getId();
        } catch (Exception e) {
          // ignore
        }

        // Done once the session's channel pipeline reports it is not empty.
        if (!isBuffering) {
          checkerThread = null;
          Config.logHandler.info("Stopping buffer checker because of success in buffering");
          break;

        } else {
          // Checks every 2500 ms. A check at startTime + 62500 is past the limit, so the timeout
          // is seen within about 2.5 s after 60 s.
          if (System.currentTimeMillis() > 60000 + startTime) {
            if (fallbackUrl != null && !fallbackUrl.equals("")) {
              Config.logHandler.info("Failed to buffer over 60000ms, execute wmp[" + fallbackUrl + "]");
              enqueueCommand(new StringValue(fallbackUrl));
            } else {
              Config.logHandler.info("Failed to buffer over 60000ms");
              if (!rescueEnabled) {
                Config.logHandler.info("Showing alert:MANAGER_RELOAD:[0001]");
                AlertDialog.showAlert(ResourceStrings.managerReload + "\n"
                    + "[0001]");
              } else {
                Config.logHandler.info("fRescue is enable: not showing alert:MANAGER_RELOAD:[0001]");
              }
            }
            running = false;
            checkerThread = null;
            Config.logHandler.info("Stopping buffer checker because failed to buffer");
            // The leave is queued after any fallback launch; the queue is FIFO, so the player
            // starts before the channel is left.
            if (lLeaveId != null) {
              enqueueCommand(new TextValue(lLeaveId));
            }
            break;

          } else {
            try {
              Thread.sleep(2500);
            } catch (InterruptedException e) {
              // ignore
            }
          }
        }
      } // while end
    } // run end
  }
}
