/*
 * Loads an XML properties file into one shared instance and copies its values into the static
 * fields of app.Config. load keeps the first successful result and records a failure for
 * logStatus. applyLogSettings and applySettings then each run once per instance, behind a volatile
 * flag and a lock on the instance. A missing or unusable value leaves the app.Config default in
 * place; most of these cases are logged at finest level.
 */
package rs.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;

import rs.algorithm.BandwidthController;
import rs.algorithm.BufferScheduler;
import rs.algorithm.MessageDiffuser;
import rs.algorithm.NeighborConditioner;

/**
 * Robu_Streamでのコンフィグクラス。
 */
public class ConfigFile {
  /**
   * バッファの最大サイズ
   */
  private static final String BUFFER_SIZE_KEY = "rs.BufferSize";

  /**
   * バッファ時間
   */
  private static final String BUFFER_TIME_KEY = "rs.BufferTime";

  /**
   * MCacheが保持するMessageの格子数
   */
  private static final String MCACHE_SIZE_KEY = "rs.MCacheSize";

  /**
   * MCacheからの一回のリクエスト数
   */
  private static final String MCACHE_REQUEST_SIZE_KEY = "rs.MCacheRequestSize";

  /**
   * MessageのTimeOut時間
   */
  private static final String TIMEOUT_KEY = "rs.TimeOut";

  /**
   * AliveMessageの生存時間
   */
  private static final String ALIVE_MESSAGE_TIME_KEY = "rs.AliveMessageTime";

  /**
   * AliveMessageの拡散時間
   */
  private static final String ALIVE_MESSAGE_DIFFUSER_TIME_KEY = "rs.AliveMessageDiffuserTime";

  /**
   * バッファスケジュールアルゴリズム
   */
  private static final String BUFFER_SCHEDULE_ALGORITHM_KEY = "rs.BufferScheduleAlgorithm";

  /**
   * Messageの拡散アルゴリズム
   */
  private static final String MESSAGE_DIFFUSER_ALGORITHM_KEY = "rs.MessageDiffuserAlgorithm";

  /**
   * 隣接ノード管理アルゴリズム
   */
  private static final String NEIGHBOR_CONDITIONER_ALGORITHM_KEY = "rs.NeighborConditionerAlgorithm";

  /**
   * 帯域制御アルゴリズム
   */
  private static final String BANDWIDTH_CONTROL_ALGORITHM_KEY = "rs.BandwidthControlAlgorithm";

  /**
   * Key whose value, when it equals true ignoring case, turns on app.Config.chainsawSeed in
   * applySettings.
   */
  private static final String IS_CHAINSAW_SEED_ALGORITHM_KEY = "rs.IsChainsawSeedAlgorithm";

  /**
   * 強い隣接ノードを選択するアルゴリズムを使用するか否か
   */
  private static final String IS_CHOICE_STRONG_NEIGHBOR_ALGORITHM_KEY = "rs.IsChoiceStrongNeighborAlgorithm";

  /**
   * フレームの幅
   */
  private static final String FRAME_WIDTH_KEY = "rs.FrameWidth";

  /**
   * フレームの高さ
   */
  private static final String FRAME_HEIGHT_KEY = "rs.FrameHeight";

  /**
   * ノードのデフォルト画像パス
   */
  private static final String DEFAULT_NODE_IMAGE_KEY = "rs.DefaultNodeImage";

  /**
   * アドレス解決サーバのアドレス
   */
  private static final String ADDRESS_RESOLUTION_SERVER_ADDRESS_KEY = "rs.AddressResolutionServerAddress";

  /**
   * アドレス解決サーバのポート
   */
  private static final String ADDRESS_RESOLUTION_SERVER_PORT_KEY = "rs.AddressResolutionServerPort";

  /**
   * UPnP の M-SEARCH の送り先アドレス
   */
  private static final String UPNP_SEARCH_ADDRESS_KEY = "rs.UpnpSearchAddress";

  /**
   * UPnP の M-SEARCH の送り先ポート
   */
  private static final String UPNP_SEARCH_PORT_KEY = "rs.UpnpSearchPort";

  // *************************************************************************
  // ログ機能
  // *************************************************************************
  /**
   * ログディレクトリの保存先
   */
  private static final String LOG_DIRECTORY_KEY = "rs.LogDirectory";

  /**
   * 標準出力をファイルに書き出すか否かの真理値
   */
  private static final String IS_STANDARD2FILE_KEY = "rs.IsStandard2File";

  /**
   * 標準出力に書き出すか否かの真理値
   */
  private static final String IS_STANDARD2OUT_KEY = "rs.IsStandard2Out";

  /**
   * ログの計測インターバルの時間
   */
  private static final String STATE_LOG_TIME_KEY = "rs.StateLogTime";

  /**
   * syslog サーバのアドレス (アプリケーション・モード)
   */
  private static final String SYSLOG_SERVER_ADDRESS_KEY = "rs.SyslogServerAddress";

  /**
   * syslog サーバのポート (アプリケーション・モード)
   */
  private static final String SYSLOG_SERVER_PORT_KEY = "rs.SyslogServerPort";

  // *************************************************************************

  private static final String CONFIG_VERSION_KEY = "rs.ConfigVersion";

  // ****************************
  // Fields
  // ****************************
  private static ConfigFile instance;

  // check if the settings in this config file has been loaded
  private volatile boolean loadedLogSettings = false;

  /**
   * Set at the end of applySettings. Because it is volatile, a thread that sees true on the
   * unlocked check also sees every field written before it.
   */
  private volatile boolean loadedSettings = false;

  /**
   * Static flag that makes logStatus report a load result once. It stays false while no load has
   * been tried, so a later call can still report.
   */
  private static volatile boolean loadedStatusLogged = false;

  // the properties in the file
  private Properties properties;

  /**
   * Last exception thrown by load. logStatus reports it only while no instance exists.
   */
  private static Exception loadError;

  /**
   * Private, so load is the only way to obtain an instance.
   */
  private ConfigFile() {
    // we don't want others to be able to create this class
  }

  // Loads the config from the given XML file once and reuses it afterwards
  public static synchronized ConfigFile load(final String filename)
      throws IOException {
    // Once a load has succeeded, later calls return the same object and ignore their filename
    // argument.
    if (instance != null) {
      return instance;
    }

    // instance is assigned only after loadFromXML returns, so a failed load leaves it null and a
    // later call tries again.
    ConfigFile config = new ConfigFile();
    config.properties = new Properties();
    try {
      config.properties
          .loadFromXML(new FileInputStream(filename));
    } catch (InvalidPropertiesFormatException e) {
      // Each catch records the exception for logStatus and rethrows it unchanged, so callers still
      // see the failure.
      loadError = e;
      throw e;
    } catch (FileNotFoundException e) {
      loadError = e;
      throw e;
    } catch (IOException e) {
      loadError = e;
      throw e;
    }
    instance = config;

    return instance;
  }

  /**
   * Synchronized on the class, as load is, so it sees a consistent pair of instance and loadError.
   */
  public static synchronized void logStatus() {
    if (loadedStatusLogged) {
      return;
    }

    if (instance != null) {
      // The logged path is built from app.Config.applicationPath plus config.xml, not from the
      // filename given to load.
      app.Config.logHandler.info("Loading config file: " + app.Config.applicationPath + "config.xml");
      app.Config.logHandler.info("Config file version: " + instance.getConfigVersion());
      loadedStatusLogged = true;
    } else {
      if (loadError != null) {
        app.Config.logHandler.info("Failed to loading config file [" + app.Config.applicationPath + "config.xml] because of " + loadError);
        loadedStatusLogged = true;
      } else {
        // This branch leaves the flag unset, so the real outcome can still be logged after load
        // runs.
        app.Config.logHandler.info("Not loaded config file yet");
      }
    }
  }

  /**
   * The first check skips the lock once settings are applied. The second check inside the lock
   * stops two waiting threads from both applying them.
   */
  public void applyLogSettings() {
    if (loadedLogSettings) {
      return;
    }

    synchronized (this) {
      if (loadedLogSettings) {
        return; // someone else loaded while we were waiting for lock
      }

      // first apply log settings
      String logDir = this.properties.getProperty(LOG_DIRECTORY_KEY);
      String isLog = this.properties.getProperty(IS_STANDARD2FILE_KEY);
      String isStandard2Out = this.properties.getProperty(IS_STANDARD2OUT_KEY);
      String stateLogTime=this.properties.getProperty(STATE_LOG_TIME_KEY);
      if (logDir != null) {
        app.Config.logDirectory = logDir;
      }
      // Any value other than true, ignoring case, turns file logging off; a missing key leaves the
      // current value.
      if (isLog != null) {
        if(isLog.equalsIgnoreCase("true")){
          app.Config.logEnabled=true;
        }
        else{
          app.Config.logEnabled=false;
        }
      }
      if (isStandard2Out != null) {
        if(isStandard2Out.equalsIgnoreCase("true")){
          app.Config.consoleEnabled=true;
        }
        else{
          app.Config.consoleEnabled=false;
        }
      }
      // Integer.parseInt throws on a missing or non-numeric value, and the empty catch keeps the
      // default without a log line.
      try{
        app.Config.stateLogTime = Integer.parseInt(stateLogTime);
      }catch(Exception e){
      }
      
      loadedLogSettings = true;
    }
  }

  public String getConfigVersion() {
    return this.properties.getProperty(CONFIG_VERSION_KEY);
  }

  public void applySettings() {
    if (loadedSettings) {
      return;
    }

    // applySettings and applyLogSettings lock the same monitor. Java locks are reentrant, so the
    // nested call below does not block.
    synchronized (this) {
      if (loadedSettings) {
        return; // someone else loaded while we were waiting for lock
      }
      // Log settings go first, so the log calls below already follow the configured destinations.
      applyLogSettings();

      String sBufSize = this.properties
          .getProperty(BUFFER_SIZE_KEY); // bufferSize
      String sBufTime = this.properties
          .getProperty(BUFFER_TIME_KEY); // bufferTime

      String sMCacheSize = this.properties
          .getProperty(MCACHE_SIZE_KEY);
      String sMCacheRequestSize = this.properties
          .getProperty(MCACHE_REQUEST_SIZE_KEY);

      String sTimeOut = this.properties
          .getProperty(TIMEOUT_KEY);
      String sAliveMessageTime = this.properties
          .getProperty(ALIVE_MESSAGE_TIME_KEY);
      String sAliveMessageDiffuserTime = this.properties
          .getProperty(ALIVE_MESSAGE_DIFFUSER_TIME_KEY);

      String sBufferScheduleAlgorithm = this.properties
          .getProperty(BUFFER_SCHEDULE_ALGORITHM_KEY);

      String sMessageDiffuserAlgorithm = this.properties
          .getProperty(MESSAGE_DIFFUSER_ALGORITHM_KEY);
      String sNeighborConditionerAlgorithm = this.properties
          .getProperty(NEIGHBOR_CONDITIONER_ALGORITHM_KEY);
      String sBandwidthControlAlgorithm = this.properties
          .getProperty(BANDWIDTH_CONTROL_ALGORITHM_KEY);

      String sIsChainsawSeedAlgorithm = this.properties
          .getProperty(IS_CHAINSAW_SEED_ALGORITHM_KEY);
      String sIsChoiceStrongNeighborAlgorithm = this.properties
          .getProperty(IS_CHOICE_STRONG_NEIGHBOR_ALGORITHM_KEY);
      String sFrameWidth = this.properties
          .getProperty(FRAME_WIDTH_KEY);
      String sFrameHeight = this.properties
          .getProperty(FRAME_HEIGHT_KEY);
      String sDefaultNodeImagePath = this.properties
          .getProperty(DEFAULT_NODE_IMAGE_KEY);

      String sAddressResolutionServerAddress = this.properties
          .getProperty(ADDRESS_RESOLUTION_SERVER_ADDRESS_KEY);
      String sAddressResolutionServerPort = this.properties
          .getProperty(ADDRESS_RESOLUTION_SERVER_PORT_KEY);

      // バッファサイズの設定
      try {
        // A missing key gives parseInt a null string, which throws NumberFormatException. Each
        // numeric setting therefore falls back to its default independently of the others.
        app.Config.poolSize = Integer.parseInt(sBufSize);
      } catch (Exception e) {
        app.Config.logHandler.finest("Unable to set buffer size: using default [" + app.Config.poolSize + "]");
      }

      // バッファ時間の設定
      try {
        app.Config.bufferTime = Integer.parseInt(sBufTime);
      } catch (Exception e) {
        app.Config.logHandler.finest("Unable to set buffer time: using default [" + app.Config.bufferTime + "]");
      }

      try {
        app.Config.mCacheSize = Integer.parseInt(sMCacheSize);
      } catch (Exception e) {
        app.Config.logHandler.finest("Unable to set mcache list size: using default [" + app.Config.mCacheSize + "]");
      }
      try {
        app.Config.mCacheRequestSize = Integer.parseInt(sMCacheRequestSize);
      } catch (Exception e) {
        app.Config.logHandler.finest("Unable to set mcache request size: using default [" + app.Config.mCacheRequestSize + "]");
      }

      try {
        app.Config.messageTimeoutMillis = Integer.parseInt(sTimeOut);
      } catch (Exception e) {
        app.Config.logHandler.finest("Unable to set message timeout: using default [" + app.Config.messageTimeoutMillis + "]");
      }
      try {
        app.Config.aliveMessageTime = Integer.parseInt(sAliveMessageTime);
      } catch (Exception e) {
        app.Config.logHandler.finest("Unable to set alive message ttl: using default [" + app.Config.aliveMessageTime + "]");
      }
      try {
        app.Config.aliveMessageDiffuserTime = Integer.parseInt(sAliveMessageDiffuserTime);
      } catch (Exception e) {
        app.Config.logHandler.finest("Unable to set alive message diffuser time: using default [" + app.Config.aliveMessageDiffuserTime + "]");
      }

      // Algorithm classes are looked up through the system class loader, so they must be on the
      // application class path.
      ClassLoader l=ClassLoader.getSystemClassLoader();
      // algorithm/BufferSchedulerを実装する
      try {
        // A class that cannot be loaded throws and keeps the default. Only the Class object is
        // stored here; no instance is created.
        Class c = l.loadClass(sBufferScheduleAlgorithm);
        // isAssignableFrom accepts the interface itself and any class or interface that implements
        // or extends it. Anything else keeps the default class.
        if (BufferScheduler.class.isAssignableFrom(c)) {
          app.Config.bufferSchedulerClass = c;
        } else {
          app.Config.logHandler.finest("Unable to set buffer schedule algorithm: using default [" + app.Config.bufferSchedulerClass + "]");
        }
      } catch (Exception e) {
        app.Config.logHandler.finest("Unable to set buffer schedule algorithm: using default [" + app.Config.bufferSchedulerClass + "]");
      }

      // algorithm/MessageDiffuserを実装する
      try {
        Class c = l.loadClass(sMessageDiffuserAlgorithm);
        if (MessageDiffuser.class.isAssignableFrom(c)) {
          app.Config.messageDiffuserClass = c;
        } else {
          app.Config.logHandler.finest("Unable to set message diffuser algorithm: using default [" + app.Config.messageDiffuserClass + "]");
        }
      } catch (Exception e) {
        app.Config.logHandler.finest("Unable to set message diffuser algorithm: using default [" + app.Config.messageDiffuserClass + "]");
      }
      // algorithm/NeighborConditionerを実装する
      try {
        Class c = l.loadClass(sNeighborConditionerAlgorithm);
        if (NeighborConditioner.class.isAssignableFrom(c)) {
          app.Config.neighborConditionerClass = c;
        } else {
          app.Config.logHandler.finest("Unable to set neighbor conditioner algorithm: using default [" + app.Config.neighborConditionerClass + "]");
        }
      } catch (Exception e) {
        app.Config.logHandler.finest("Unable to set neighbor conditioner algorithm: using default [" + app.Config.neighborConditionerClass + "]");
      }

      try {
        Class c = l.loadClass(sBandwidthControlAlgorithm);
        if (BandwidthController.class.isAssignableFrom(c)) {
          app.Config.bandwidthControllerClass = c;
        } else {
          app.Config.logHandler.finest("Unable to set bandwidth control algorithm: using default [" + app.Config.bandwidthControllerClass + "]");
        }
      } catch (Exception e) {
        app.Config.logHandler.finest("Unable to set bandwidth control algorithm: using default [" + app.Config.bandwidthControllerClass + "]");
      }

      try {
        // A missing key makes equalsIgnoreCase run on null and throw, which is caught below. Any
        // value other than true leaves the flag as it was, so this step can only switch it on.
        if(sIsChainsawSeedAlgorithm.equalsIgnoreCase("true")){
          app.Config.chainsawSeed= true;
        }
        app.Config.logHandler.info("Setting chainsaw seed algorithm: " + app.Config.chainsawSeed);
      } catch (Exception e) {
        app.Config.logHandler.info("Unable to set chainsaw seed algorithm: using default [" + app.Config.chainsawSeed + "]");
      }

      try {
        // Same rule as the chainsaw flag: only true switches it on, and a missing key ends in the
        // catch.
        if(sIsChoiceStrongNeighborAlgorithm.equalsIgnoreCase("true")){
          app.Config.choiceStrongNeighbor = true;
        }
        app.Config.logHandler.info("Setting choice strong neighbor algorithm: " + app.Config.choiceStrongNeighbor);
      } catch (Exception e) {
        app.Config.logHandler.info("Unable to set choice strong neighbor algorithm: using default [" + app.Config.choiceStrongNeighbor + "]");
      }

      try{
        // A missing or non-numeric width keeps the previous minWidth without logging.
        app.Config.minWidth = Integer.parseInt(sFrameWidth);
      }catch(Exception e){
        
      }
      try{
        app.Config.minHeight = Integer.parseInt(sFrameHeight);
        // A configured height of 0 becomes 320. A width of 0 has no such substitute and is kept as
        // given.
        if(app.Config.minHeight == 0){
          app.Config.minHeight=320;
        }
      }catch(Exception e){
        
      }
      
      if (sDefaultNodeImagePath != null) {
    	app.Config.defaultImagePath = sDefaultNodeImagePath;
      }
      
      try {
        // Address and port are both computed before either field is written, so on failure both
        // keep their previous values. getHostAddress stores the resolved numeric address text, not
        // the name.
        InetAddress serverAddr = InetAddress.getByName(sAddressResolutionServerAddress);
        int serverPort = Integer.parseInt(sAddressResolutionServerPort);
        app.Config.serverHost = serverAddr.getHostAddress();
        app.Config.serverPort = serverPort;
      } catch (Exception e) {
        app.Config.logHandler.finest("Unable to set channel resolution server: using default [" + app.Config.serverHost + ":" + app.Config.serverPort + "]");
      }

      try {
        // Lookup and port parsing come before the host is stored, and getHostAddress cannot throw,
        // so host and port are normally updated together.
        InetAddress syslogAddr = InetAddress.getByName(this.properties.getProperty(SYSLOG_SERVER_ADDRESS_KEY));
        app.Config.syslogPort = Integer.parseInt(this.properties.getProperty(SYSLOG_SERVER_PORT_KEY));
        app.Config.syslogHost = syslogAddr.getHostAddress();
      } catch (Exception e) {
        app.Config.logHandler.finest("Unable to set syslog server: using default [" + app.Config.syslogHost + ":" + app.Config.syslogPort + "]");
      }

      try {
        // Follows the same pattern as the syslog block, and the UPnP search target is also kept as
        // a numeric address string.
        InetAddress searchAddr = InetAddress.getByName(this.properties.getProperty(UPNP_SEARCH_ADDRESS_KEY));
        app.Config.upnpSearchPort = Integer.parseInt(this.properties.getProperty(UPNP_SEARCH_PORT_KEY));
        app.Config.upnpSearchHost = searchAddr.getHostAddress();
      } catch (Exception e) {
        app.Config.logHandler.finest("Unable to set UPnP search address: using default [" + app.Config.upnpSearchHost + ":" + app.Config.upnpSearchPort + "]");
      }

      // Written last, so the volatile write publishes all the fields set above to threads that
      // skip the lock.
      loadedSettings = true;
    }
  }
}
