/*
 * Holds the program's settings as static fields of one class that cannot be instantiated. Final
 * constants are fixed when the code is compiled, while the non-final fields can be read and
 * reassigned by other code at runtime. The values include version data, logging levels, hosts and
 * ports, timeouts, sizes and limits, flags, four Class references, a logger and a platform string.
 * All of them are set once when the class is first initialized, so there is no call order to
 * follow.
 */
package app;

import java.util.logging.Level;

import rs.g.balance.PeerBalancer;
import rs.bandwidth.RsBandwidthController;
import rs.scheduler.buffer.RarestRandomScheduler;
import rs.g.diffuse.BandwidthLimitDiffuser;
import rs.log.client.ClientLogger;

public class Config {

    public static final app.ProtocolVersion version = new app.ProtocolVersion(1, 3, 6, null);

    public static final double protocolVersion = 2.107;

    /**
     * Level.ALL lets every log record through, down to the finest levels.
     */
    public static final Level consoleLogLevel = Level.ALL;

    public static final Level fileLogLevel = Level.ALL;

    public static boolean debugMode = true;

    /**
     * Static final primitive or String fields with constant initializers, like this one, are
     * compile-time constants that Java copies into every class that reads them, so changing one
     * means recompiling those readers as well; the non-final fields can instead be changed while
     * the program runs.
     */
    public static final boolean useSecureSocket = false;

    public static boolean castStopping = false;

    /**
     * 30 * 60000 gives 1,800,000 milliseconds, which is thirty minutes, and the product stays well
     * within int range.
     */
    public static final int idleTimeoutMillis = 30 * 60000;

    public static final String productName = "UG Live / Ocean Grid";
    /**
     * Stays null until other code assigns it, so readers must allow for null.
     */
    public static String applicationPath = null;

    public static final String configFileName = "config.xml";

    public static final int bufferSize = 1;

    public static final int maxRetries = 1;

    public static final int portTries = 13;

    /**
     * The underscore is only a digit separator, so the value is 43000.
     */
    public static final int defaultPort = 43_000;

    public static final int maxPacketQueue = 100;

    public static final int threadCount = 3;

    public static int poolSize = 16;

    public static int bufferTime = 250;

    public static int ticksPerMinute=0;

    public static final int connectTimeoutMillis = 60 * 1000;

    public static int workerCount = 4;

    public static final int tickRate = 10;

    public static final double loadFactor = 0.25;

    public static final int tileSize = 40;

    public static long cacheTtl = 150L;

    public static long notPlayLimit = 0L;

    public static final double notPlayLimitRate = 0.33;

    public static long backupRequestLimit = 0L;

    public static final double backupRequestLimitRate = 0.20;

    public static final int maxTextureSize = 2500;

    public static final int saveIntervalMillis = 60 * 1000;

    public static int mCacheSize = 100;

    public static int mCacheRequestSize = 12;

    public static long messageTimeoutMillis = 5000;

    public static long syncIntervalMillis = 2000;

    public static int columnCount = 4;

    public static int fadeDurationMillis = 15000;

    public static final int chunkSize = 2500;

    public static int aliveMessageTime = 30000;

    public static int aliveMessageDiffuserTime = 20000;

    public static long timeSyncIntervalMillis = 60000;

    public static long retryDelayMillis = 3000;

    public static long keepAliveMillis = 10000;

    public static int maxNeighborSize = 100;

    /**
     * These four fields hold Class objects rather than instances, and the raw Class type lets the
     * compiler accept any class assigned here.
     */
    public static Class bufferSchedulerClass = RarestRandomScheduler.class;

    public static Class messageDiffuserClass = BandwidthLimitDiffuser.class;

    public static Class neighborConditionerClass = PeerBalancer.class;

    public static Class bandwidthControllerClass = RsBandwidthController.class;

    public static boolean chainsawSeed = false;

    public static boolean choiceStrongNeighbor = true;

    public static boolean addLowers = true;

    public static int minWidth = 300;

    public static int minHeight = 300;

    public static String serverHost = "203.0.113.10";

    public static int serverPort = 7436;

    public static boolean encoderNoDevice = false;

    public static boolean encoderColDevice = false;

    public static boolean encoderProfileCantOpen = false;

    public static boolean encoderPortBusy = false;

    public static boolean encoderUnknownError = false;

    public static String syslogHost = "203.0.113.10";

    public static int syslogPort = 5140;

    /**
     * This is the standard SSDP multicast group and port that UPnP uses for device discovery.
     */
    public static String upnpSearchHost = "239.255.255.250";

    public static int upnpSearchPort = 1900;

    public static int aliveIntervalMillis = 600000;

    public static int downloadTimeoutMillis = 30000;

    public static int maxCacheBytes = 1200001;

    public static boolean cacheEnabled = false;

    /**
     * The logger is constructed during class initialization, so its constructor runs the first
     * time any non-inlined Config member is touched.
     */
    public static ClientLogger logHandler = new ClientLogger();

    public static String logDirectory = "./log/";

    public static String logFileName = "system.log";

    public static boolean logEnabled = true;

    public static boolean consoleEnabled = true;

    public static int stateLogTime = -1;

    public static final String multicastGroup = "224.3.32.5";

    public static final int multicastPort = 26433;

    public static final int dropThreshold = 6;

    public static final int retryCount = 2;

    public static final int inputBufferSize = 120;

    public static final int outputBufferSize = 120;

    public static final int fallbackPort = 32190;

    public static String defaultImagePath = "images/default.gif";

    public static boolean applicationMode = false;

    public static boolean speedTest = false;

    /**
     * The boxed Boolean allows a third, unset state, and unboxing it while it is null throws
     * NullPointerException.
     */
    public static Boolean showVisualizerOnJoin = null;

    public static boolean upnpEnabled = false;

    public static boolean nodeStarted = false;

    public static boolean checkWmpConnection = true;

    public static boolean adjustTime = false;

    public static final boolean showFps = false;

    public static boolean launchPlayer = false;

    public static boolean pendingUpdate = false;

    /**
     * Built once at class initialization by joining four system properties with underscores; for
     * example, Linux, 6.1, amd64 and en give Linux_6.1_amd64_en, and a missing property shows up
     * as the text null. Because method calls compute it, it is not a compile-time constant and is
     * not inlined into readers.
     */
    public static final String osSignature =
                    System.getProperty("os.name") + "_" +
                    System.getProperty("os.version") + "_" +
                    System.getProperty("os.arch") + "_" +
                    System.getProperty("user.language");

    /**
     * The private constructor prevents instances, since every member is static.
     */
    private Config() {}
}
