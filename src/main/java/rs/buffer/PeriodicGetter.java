/*
 * Background thread that repeatedly sleeps for a fixed interval and then asks one neighbor for its
 * buffer map, until closed. An IOException from a request is ignored and a timeout is logged, and
 * the loop keeps running after either. close clears the loop flag and interrupts the sleep, which
 * ends the loop through the InterruptedException handler.
 */
package rs.buffer;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import app.Config;
import rs.manager.Neighbor;

public class PeriodicGetter extends Thread {

    private Neighbor manager;
     private boolean running = true;
    private long intervalMs;

    public PeriodicGetter(Neighbor manager, long i) {
        this.manager = manager;
        intervalMs = i;
    }
    
    @Override
    public void run() {
        setName("BMGetter:" + manager.getAddress());
        Config.logHandler.finest("start thread:" + getName());

        try {
            while (running) {
                Thread.sleep(intervalMs);
                
                try {
                    manager.requestBufferMap();
                } catch (IOException ioe) {
                } catch (TimeoutException te) {                    
                    Config.logHandler.logError("BMGetter#run", te);
                }
            }
        } catch (InterruptedException ie) {
       
        } catch (Exception e) {
            Config.logHandler.logError("BMGetter#run", e);
        }       
        Config.logHandler.finest("end thread:" + getName());
    }
    
    /**
     * Interrupting wakes a sleeping thread at once instead of after up to a full interval.
     */
    public void close() {
        Config.logHandler.finest("close BMGetter");
        running = false;
        interrupt();
    }
}
