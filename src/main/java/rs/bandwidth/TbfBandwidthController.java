/*
 * Limits throughput with a token bucket. Each control call queues a Request and blocks until a
 * worker thread, started by the constructor, takes requests in FIFO order. The worker refills
 * tokens from the elapsed time, sleeps off any shortfall, and then wakes the caller. stop
 * interrupts the worker and clears its reference, which ends the run loop.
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
public class TbfBandwidthController implements BandwidthController, Runnable {

	private double rateKBps;
	private double bytesPerSecond;
	private int bucketCapacity = 2048;
	private int tokens = bucketCapacity;
	private long lastRefill = System.currentTimeMillis();
	private Thread thread ;
	private LinkedList pending = new LinkedList();
	/**
	 * Fractional milliseconds cut off by truncating a wait; they are added to the next wait so
	 * rounding losses do not build up.
	 */
	double carryMillis = 0;
	
	
	public TbfBandwidthController() {
		thread = new Thread(this);
		thread.setName("TBFBandwidthController");
		thread.start();
	}
	public double getBandwidth() {
		return rateKBps;
	}

	public void control(int size) {
		// おくられていい量 byteSize
		Request request = new Request(size);

		synchronized (pending) {
			pending.offer(request);
			pending.notify();
		}

		synchronized (request) {
			// The worker zeroes size before it notifies, so this check skips waiting if the
			// request already finished, avoiding a lost wakeup.
			if (request.size > 0) {
				try {
					request.wait();
				} catch (InterruptedException ex) {
				}
			}
		}
	}

	private void refillAndWait(int size) {
		synchronized (this) {
			long newTime = System.currentTimeMillis();
			long timeDelta = newTime - lastRefill;
			if (timeDelta > 0) {
				// Example: 500 ms elapsed at 10240 B/s yields 5120 tokens, limited to 2048 by the
				// min and the cap.
				tokens += (int) Math.min(bucketCapacity, timeDelta * bytesPerSecond / 1000.0);
				if (tokens > bucketCapacity) {
					// バケツ超えないようにする
					tokens = bucketCapacity;
				}
			}
           
			if (tokens > size) {
				tokens -= size;
			} else {
				int extra = size - tokens;
				tokens = 0;
				
				// Example: a 1000-byte shortfall at 10240 B/s gives 97.656 ms, so the wait is 97
				// and 0.656 carries over.
				double millis = extra * 1000.0/bytesPerSecond + carryMillis;
				long wait = (long) millis;
				
				carryMillis = millis - wait;
				try {
					//tokenがない状態で次の送信をまつためwait
					Thread.sleep(wait);
				} catch (InterruptedException ex) {
					Config.logHandler.error("TBFBandwidthController#wait", ex);
				}
			}
			//トークン配布後の時刻を記録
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
				Request request = null;
				synchronized (pending) {
					try {
						// キューから送信してもいい量を受け取る
						request = (Request) pending.poll();
					} catch (NoSuchElementException ex) {
						request = null;
					}
					// 一時送量が無い場合はだいきする
					if (request == null) {
						// Releases the queue lock until control notifies; an interrupt from stop
						// throws here and ends run.
						pending.wait();
						continue;
					}
				}

				if (request != null) {
					// byte size なるだけトークンを消費する
					// 消費しすぎた場合はwaitする
					refillAndWait(request.size);
					// 残りサイズを0にする
					request.size = 0;

					synchronized (request) {
						// 待っているスレッドに通知する
						request.notify();
					}
				}
			}

		} catch (InterruptedException ex) {
		}
		
	}

	private class Request {
		int size;

		Request(int size) {
			this.size = size;
		}
	}
	/** 制御スレッドを停止する
	 */
	public void stop() {
		if(thread != null){
			thread.interrupt();
			thread = null;
		}
	}
}
