package rs.player.wm;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import app.Config;
import rs.i.WmpController;
import rs.buffer.SegmentBuffer;
import rs.value.StringValue;

public class StreamServer implements Runnable, WmpController {

  private final static class PooledThreadFactory implements ThreadFactory {
    public Thread newThread(Runnable r) {
      Thread t = new Thread(r);
      t.setName("A pooled WMServer thread");
      t.setDaemon(true);
      return t;
    }
  }

  private WmpChannel ch;
  private SegmentBuffer context;
  private boolean started = false;
  private Object lock = new Object();
  private ServerSocket serverSocket;
  private Thread serverThread;
  private volatile boolean running = true;
  private int port;
  private byte[] streamData;
  private boolean interrupted = false;
  private ExecutorService threadPool;

  public StreamServer(SegmentBuffer context, int port) {
    this.threadPool = Executors.newCachedThreadPool(new PooledThreadFactory());
    this.ch = new WmpChannel(this);
    this.ch.start();
    this.context = context;
    this.port = port;
    this.context.setPlayer(this.ch);
  }

  public void addListener(ChannelListener listener) {
    ch.addListener(listener);
  }

  public void removeListener(ChannelListener listener) {
    ch.removeListener(listener);
  }

  public byte[] getHeader() {
    return this.streamData;
  }

  public void setHeader(byte[] data) {
    synchronized (this) {
      if (data != null) {
        this.streamData = data;
        this.notifyAll();
      }
    }
  }

  public void open() throws IOException {
    Config.logHandler.info("Starting WMServer thread");
    serverThread = new Thread(this);
    serverThread.setDaemon(false);
    serverThread.setName("WMServer");
    serverThread.start();
  }

  /**
   * Whether or not this WMServer has a worker thread.
   */
  public boolean isRunning() {
    return serverThread != null;
  }

  /**
   * Stops the server thread, closes the server socket and the pooled connections.
   */
  public void close() {
    Config.logHandler.info("Stopping WMServer thread");
    if(running) {
      running = false;
      try {
        if(serverThread != null) {
          interrupted = true;
          serverThread.interrupt();
          serverThread = null;
        }
        ch.stop();
        if(serverSocket != null) {
          serverSocket.close();
          serverSocket = null;
        }
        List al = threadPool.shutdownNow();
        Iterator itr = al.iterator();
        while(itr.hasNext()) {
          Object obj = itr.next();
          if(obj instanceof WmpConnection) {
            WmpConnection conn = (WmpConnection)obj;
            conn.closeAll();
            Config.logHandler.info("close Windows Media Server");
          }
        }
      }
      catch(IOException e) { }
    }
  }

  public int getPort() {
    return port;
  }

  /**
   * This is the WMServer thread.
   */
  public void run() {
    // Wait on start signal. Calling signalStart() will notify the lock.
    synchronized(lock) {
      while(!started) {
        try {
          lock.wait();
        } catch(InterruptedException e) {
          if (interrupted) {
            return; // shutdown the thread
          }
        }
      }
    }

    if(port < 1024 || 65535 < port) {
      port = 30000;
    }
    for(int i = 0;i < 100;i++) {
      try {
        serverSocket = new ServerSocket(port);
        serverSocket.setReuseAddress(true);
        break;
      }
      catch (IOException e) {
        port = 30000 + i;
      }
    }
    if(serverSocket != null) {
      Config.logHandler.finest("Starting streaming server. port:" + port);
      if (Config.applicationMode && Config.launchPlayer)
      {
        context.getChannel().getRegistry().enqueueCommand(new StringValue("http://localhost:" + port + "/"));
      }
      while(running) {
        Thread.currentThread().setName("WMStreamingServer");
        try {
          Socket socket = serverSocket.accept();
          Config.logHandler.finest("Accepting WMPlayer Connection");
          WmpConnection connection = new WmpConnection(socket, this, ch);
          threadPool.execute(connection);
        }
        catch (IOException e) {
          Config.logHandler.finest("IOException on a connection to a WMP: " + e);
        }
        catch (Exception e) {
          Config.logHandler.finest("Exception on a connection to a WMP: " + e);
        }
      }
    }
    else {
      Config.logHandler.finest("Failed to start streaming server");
    }
    Config.logHandler.finest("WMServer thread finished");
    close();
  }

  public void signalStart()
  {
    if (!started) {
      synchronized (lock) {
        started = true;
        lock.notify();
      }
    }
  }

  public SegmentBuffer getContext() {
    return context;
  }
}
