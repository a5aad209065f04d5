/*
 * Throttles each caller by sleeping for a time proportional to the transfer size, splitting the
 * configured byte rate evenly among callers currently inside control. setBandwidth sets both the
 * reported rate and the byte rate used for the split.
 */
package rs.bandwidth;

import app.Config;
import rs.algorithm.BandwidthController;

public class RsBandwidthController implements BandwidthController {

	private double rateKBps;
	// バイトレート
	private double bytesPerSecond;
	private int activeCount = 0;

	public double getBandwidth() {
		return rateKBps;
	}

	public void control(int size) {
		
		try {
			synchronized(this){
				activeCount++;
			}
			
			// Example: rate 10 gives 10240 B/s; with two active callers each gets 5120 B/s, so
			// size 5120 sleeps 1000 ms.
			double activeBps = bytesPerSecond / activeCount;
			long time = (long)((size / activeBps) * 1000);
			try {	
				if(time >= 0){
					Thread.sleep(time);
				}
				else{
					Config.logHandler.info("ERROR:" + time + " counter:" + activeCount + " Bps:" + activeBps + " byteSize:" + size);
				}
			} catch (InterruptedException ex) {
				Config.logHandler
						.error("RSBandwidthController#control", ex);
			}
		} catch (Exception ex) {
			Config.logHandler.error("RSBandwidthController#control", ex);
		}
		finally{
			synchronized(this){
				// Runs on every exit path, so a failed or interrupted sleep still releases this
				// caller's share.
				activeCount--;
			}
		}
	}

	public void setBandwidth(double rate) {
		rateKBps = rate;
		bytesPerSecond = rate * 1024;
	}
	public void stop() {
	}
}
