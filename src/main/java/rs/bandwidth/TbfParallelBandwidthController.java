/*
 * Token-bucket limiter like the single-request version, with a larger bucket and chunking. The
 * worker thread charges requests larger than CHUNK_SIZE one 5120-byte chunk at a time and requeues
 * them at the tail, so queued requests interleave round-robin. The blocked caller is woken only
 * after its last chunk. Fractional wait milliseconds are dropped rather than carried over.
 */
package rs.bandwidth;

import java.util.LinkedList;
import java.util.NoSuchElementException;

import app.Config;
import rs.algorithm.BandwidthController;

/**
 * 
 * Token Bucket Filter(TBF)方式で実装したBandwidth Controller
 * 
 *              ---------------------
 *              |                   |
 *     ---- T  -V------R token      | P
 *     ---------------------------------
 * 
 * T: トークン追加の時間間隔 
 * R: トークン追加量 
 * P: リクエストで消費されるトークンの数
 * 
 * R * T <= Max個のトークン数
 * 
 * 
 */
public class TbfParallelBandwidthController implements BandwidthController,
		Runnable {

	private double rateKBps;
	private double bytesPerSecond;
	private int bucketCapacity = 20480;
	private int tokens = bucketCapacity;
	private long lastRefill = System.currentTimeMillis();
	private Thread thread;
	private LinkedList pending = new LinkedList();
	private final int CHUNK_SIZE = 5120;
	
	public TbfParallelBandwidthController(){
		thread = new Thread(this);
		thread.setName("TBFBandwidthController");
		thread.start();
	}

	public double getBandwidth() {
		return rateKBps;
	}

	public final void control(int size) {
		ParallelRequest request = new ParallelRequest(size);

		synchronized (pending) {
			pending.offer(request);
			pending.notify();
		}

		synchronized (request) {
			if (request.size > 0) {
				try {
					request.wait();
				} catch (InterruptedException ex) {
				}
			}
		}
	}

	private final void refillAndWait(int size) {
		synchronized (this) {
			long newTime = System.currentTimeMillis();
			long timeDelta = newTime - lastRefill;
			if (timeDelta > 0) {
				// No per-refill limit here; the clamp below still keeps tokens at most 20480.
				tokens += (int) (timeDelta * bytesPerSecond / 1000.0);
				if (tokens > bucketCapacity) {
					tokens = bucketCapacity;
				}
			}
			if (tokens > size) {
				tokens -= size;
			} else {
				int extra = size - tokens;
				tokens = 0;
				// Example: a shortfall of 5120 bytes at 10240 B/s waits 500 ms; any fractional
				// part is truncated and lost.
				long wait = (long) (extra * 1000 / bytesPerSecond);
				try {
					Thread.sleep(wait);
				} catch (InterruptedException ex) {
					Config.logHandler.error("TBFParallelBandwidthController#wait",
							ex);
				}
			}
			lastRefill = System.currentTimeMillis();
		}
	}

	public void setBandwidth(double rate) {
		rateKBps = rate;
		bytesPerSecond = rate * 1024;
		
	}

	public void run() {
		try {
			while (thread == Thread.currentThread()) {
				ParallelRequest request = null;
				synchronized (pending) {
					try {
						request = (ParallelRequest) pending.poll();
					} catch (NoSuchElementException ex) {
						request = null;
					}
					if (request == null) {
						pending.wait();
						continue;
					}
				}

				if (request != null) {
					// Example: 12000 bytes is charged as 5120 (6880 left), then 5120 (1760 left),
					// then a final 1760 followed by notify.
					if (request.size > CHUNK_SIZE) {
						refillAndWait(CHUNK_SIZE);
						request.size -= CHUNK_SIZE;

						// No notify here because the caller is still waiting for the remaining
						// size. The worker takes other queued requests before this one comes up
						// again.
						synchronized (pending) {
							pending.offer(request);
						}

						continue;
					}

					refillAndWait(request.size);
					// Zeroed before notify so control's size check recognizes completion.
					request.size = 0;

					synchronized (request) {
						request.notify();
					}
				}
			}

		} catch (InterruptedException ex) {
		}
		
	}

	private class ParallelRequest {
		int size;

		ParallelRequest(int size) {
			this.size = size;
		}
	}


	public void stop() {
		if(thread != null){
			thread.interrupt();
			thread = null;
		}
	}
}
