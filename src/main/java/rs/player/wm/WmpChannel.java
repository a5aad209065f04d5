/*
 * Queues segments handed to submit, and a worker thread started by start drains the queue, writing
 * each fragment's payload to the current player output and sleeping so fragments leave with the
 * same spacing as their timestamps. attach swaps in a player's socket and output and makes the
 * worker skip fragments until one reports isComplete. A write failure closes the socket; later
 * fragments are still paced but dropped until the next attach. When enabled in the config, a
 * checker thread tells every listener to disconnect after a long spell with no output attached.
 */
package rs.player.wm;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Queue;

import app.Config;
import rs.buffer.Segment;
import rs.buffer.SegmentData;
import rs.i.ChannelSink;

public class WmpChannel implements ChannelSink, Runnable {
  private OutputStream  output;        //output stream to wmp
  /**
   * Set again by each attach, so a newly attached player gets nothing before a fragment whose
   * isComplete is true.
   */
  private boolean awaitingKeyframe = true;
  private Socket        socket;
  /**
   * Shared with submit; the worker both takes from it and waits on its monitor, so every access is
   * under synchronized (pending).
   */
  private Queue         pending = new LinkedList();    //pending streaming data to be flushed out to wmp
  private List          listeners = new ArrayList();
  /**
   * Offset from fragment timestamps to wall-clock time, set from the first fragment the worker
   * sees; -1 means not yet set.
   */
  private long          timeBase = -1;
  private Thread        worker;
  private ConnectionChecker checker;
  private StreamServer  owner;
  private boolean       signalled = false;

  /**
   * Polls once a second while holding its own monitor; wait releases it, so stop can enter and
   * interrupt. It counts consecutive seconds with output null and resets on any second with an
   * output, so 121 idle checks in a row trigger the disconnect.
   */
  private class ConnectionChecker implements Runnable {
    private Thread thread;
    private int idleSeconds = 0;

    public void run() {
      synchronized (this) {
        try {
          while (thread != null) {
            wait(1000);
            if (output == null) {
              idleSeconds++ ;
            } else {
              idleSeconds = 0;
            }

            if (idleSeconds > 120) {
              Config.logHandler.info("Leave channel because there has been no connection to a WMP for 120sec");
              synchronized (listeners) {
                for (Iterator i = listeners.iterator(); i.hasNext();) {
                  ((ChannelListener) i.next()).disconnect();
                }
              }
              idleSeconds = 0;
              // One disconnect round ends the checker; finally clears thread so start can launch a
              // new one.
              break;
            }
          }
        } catch (InterruptedException e) {
        } finally {
          thread = null;
        }
      }
    }

    void start() {
      synchronized (this) {
        if (thread == null) {
          thread = new Thread(this);
          thread.setName("WMPlayer Connection Checker");
          thread.start();
        }
      }
    }

    void stop() {
      synchronized (this) {
        if (thread != null)
          thread.interrupt();
      }
    }
  }

  public WmpChannel(StreamServer o) {
    owner = o;
  }

  public void addListener(ChannelListener listener) {
    synchronized (listeners) {
      listeners.add(listener);
    }
  }

  public void removeListener(ChannelListener listener) {
    synchronized (listeners) {
      listeners.remove(listener);
    }
  }

  public void start() {
    if (worker == null) {
      worker = new Thread(this);
      worker.setName("WMPlayer");
      worker.start();
      if (Config.checkWmpConnection) {
        checker = new ConnectionChecker();
        checker.start();
      }
    }
  }

  public void run() {
    try {
      // stop sets worker to null, which ends this loop and the inner one; its interrupt breaks out
      // of wait or sleep through InterruptedException.
      while (worker == Thread.currentThread()) {
        Segment e = null;
        synchronized (pending) {
          for (; worker == Thread.currentThread(); e = null) {
            try {
              e = (Segment) pending.remove();
              break;
            } catch (NoSuchElementException ex) {
              if (e == null)
                pending.wait();
            }
          }
        }

        if (e != null)
          try {
            SegmentData[] fragments;
            int i;

            if ((fragments = e.getFragments()) != null)
              for (i = 0; i < fragments.length; i++) {
                // Example: first fragment stamped 1000 while the clock reads 50000 gives timeBase
                // 49000; a fragment stamped 1500 is due at 50500, so at clock 50200 the worker
                // sleeps 300 ms before writing it.
                if (timeBase == -1)
                  timeBase = System.currentTimeMillis() - fragments[i].getTimestamp();
                long d = fragments[i].getTimestamp() + timeBase - System.currentTimeMillis();
                if (d > 0) Thread.sleep(d);
                byte[] bytes = fragments[i].getPayload();
                OutputStream out = output; // attach/closeSocket may change it meanwhile
                if (bytes != null && out != null) {
                  if (awaitingKeyframe) {
                    // Incomplete fragments before the first complete one are dropped, not held
                    // back.
                    if (!fragments[i].isComplete())
                      continue;
                    else
                      awaitingKeyframe = false;
                  }
                  out.write(bytes, 0, bytes.length);
                  out.flush();
                }
              }
          } catch (IOException di) {
            closeSocket();
          }
      }
    } catch (InterruptedException e) {
    }
  }

  /**
   * Closes the previous player's socket and output before taking the new ones.
   */
  synchronized public void attach(Socket s, OutputStream out) {
    closeSocket();
    socket = s;
    output = out;
    awaitingKeyframe = true;
  }

  // queues a segment for delivery to the player
  public synchronized void submit(Segment file) {
    owner.signalStart();
    // Adding and notifying under the pending lock wakes a worker waiting on the empty queue in
    // run.
    synchronized (pending) {
      pending.add(file);
      if (signalled)
        signalled = true;
      else
        pending.notify();
    }
  }

  /**
   * Clears and interrupts the worker so run returns, stops the checker if one was started, then
   * closes the player socket and output.
   */
  public void stop() {
    if (worker != null) {
      worker.interrupt();
      worker = null;
    }
    if (checker != null)
      checker.stop();
    closeSocket();
  }

  private void closeSocket() {
    if (socket != null) {
      try {
        socket.close();
        socket = null;
      } catch (IOException ignored) {
      }
    }
    if (output != null) {
      try {
        output.close();
        output = null;
      } catch (IOException ignored) {
      }
    }
  }
}
