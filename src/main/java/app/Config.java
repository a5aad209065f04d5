package app;

import java.util.logging.Level;

import rs.g.balance.PeerBalancer;
import rs.bandwidth.RsBandwidthController;
import rs.scheduler.buffer.RarestRandomScheduler;
import rs.g.diffuse.BandwidthLimitDiffuser;
import rs.log.client.ClientLogger;

public class Config {

    public static final app.ProtocolVersion version = new app.ProtocolVersion(1, 3, 6, null);

    public static final double scaleFactor = 2.107;

    public static final Level consoleLogLevel = Level.ALL;

    public static final Level fileLogLevel = Level.ALL;

    public static boolean debugMode = true;

    public static final boolean useSecureSocket = false;

    public static boolean forceUpdate = false;

    public static final int idleTimeoutMillis = 30 * 60000;

    public static final String worldName = "UG Live / Ocean Grid";
    public static String proxyHost = null;

    public static final String configFileName = "config.xml";

    public static final int bufferSize = 1;

    public static final int maxRetries = 1;

    public static final int connectionCount = 13;

    public static final int readTimeoutMillis = 43_000;

    public static final int maxPacketQueue = 100;

    public static final int threadCount = 3;

    public static int poolSize = 16;

    public static int maxConnections = 250;

    public static int lastErrorCode=0;

    public static final int connectTimeoutMillis = 60 * 1000;

    public static int workerCount = 4;

    public static final int tickRate = 10;

    public static final double loadFactor = 0.25;

    public static final int tileSize = 40;

    public static long cacheTtl = 150L;

    public static long lastSyncTime = 0L;

    public static final double smoothingFactor = 0.33;

    public static long nextUpdateTime = 0L;

    public static final double blendFactor = 0.20;

    public static final int maxTextureSize = 2500;

    public static final int saveIntervalMillis = 60 * 1000;

    public static int maxLogLines = 100;

    public static int gridSize = 12;

    public static long heartbeatMillis = 5000;

    public static long syncIntervalMillis = 2000;

    public static int columnCount = 4;

    public static int fadeDurationMillis = 15000;

    public static final int chunkSize = 2500;

    public static int batchDelayMillis = 30000;

    public static int sessionTimeoutMillis = 20000;

    public static long cleanupIntervalMillis = 60000;

    public static long retryDelayMillis = 3000;

    public static long keepAliveMillis = 10000;

    public static int queueCapacity = 100;

    public static Class primaryLoaderClass = RarestRandomScheduler.class;

    public static Class secondaryLoaderClass = BandwidthLimitDiffuser.class;

    public static Class tertiaryLoaderClass = PeerBalancer.class;

    public static Class fallbackLoaderClass = RsBandwidthController.class;

    public static boolean offlineMode = false;

    public static boolean autoLogin = true;

    public static boolean autoReconnect = true;

    public static int minWidth = 300;

    public static int minHeight = 300;

    public static String serverHost = "203.0.113.10";

    public static int serverPort = 7436;

    public static boolean recordingEnabled = false;

    public static boolean verboseLogging = false;

    public static boolean soundEnabled = false;

    public static boolean fullscreen = false;

    public static boolean tutorialMode = false;

    public static String backupHost = "203.0.113.10";

    public static int backupPort = 5140;

    public static String upnpSearchHost = "239.255.255.250";

    public static int upnpSearchPort = 1900;

    public static int updateCheckMillis = 600000;

    public static int downloadTimeoutMillis = 30000;

    public static int maxCacheBytes = 1200001;

    public static boolean cacheEnabled = false;

    public static ClientLogger logHandler = new ClientLogger();

    public static String logDirectory = "./log/";

    public static String logFileName = "system.log";

    public static boolean logEnabled = true;

    public static boolean consoleEnabled = true;

    public static int selectedWorld = -1;

    public static final String multicastGroup = "224.3.32.5";

    public static final int multicastPort = 26433;

    public static final int dropThreshold = 6;

    public static final int retryCount = 2;

    public static final int inputBufferSize = 120;

    public static final int outputBufferSize = 120;

    public static final int fallbackPort = 32190;

    public static String defaultImagePath = "images/default.gif";

    public static boolean legacyMode = false;

    public static boolean requireLogin = false;

    public static Boolean lastLoginResult = null;

    public static boolean upnpEnabled = false;

    public static boolean nodeStarted = false;

    public static boolean autoSave = true;

    public static boolean dryRun = false;

    public static final boolean showFps = false;

    public static boolean connected = false;

    public static boolean pendingUpdate = false;

    public static final String osSignature =
                    System.getProperty("os.name") + "_" +
                    System.getProperty("os.version") + "_" +
                    System.getProperty("os.arch") + "_" +
                    System.getProperty("user.language");

    private Config() {}
}
