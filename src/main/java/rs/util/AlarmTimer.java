package rs.util;

import java.nio.channels.ClosedByInterruptException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public final class AlarmTimer extends TimerTask {
	private static Timer timer;
	private static Map pending;
	
	static {
		timer = new Timer("Alarm Timer", true);
		pending = new HashMap();
	}
	
	private Thread thread;
	private boolean once;
	private Runnable action = null;

	private AlarmTimer(Thread thread, boolean once, Runnable action) {
		this.thread = thread;
		this.once = once;
		this.action = action;
	}

	public static void setAlarm(long delay) {
		scheduleAlarm(delay, 0, null);
	}

	public static void setAlarm(long delay, Runnable run) {
		scheduleAlarm(delay, 0, run);
	}

	public static void scheduleAlarm(long delay, long interval, Runnable run) {
		boolean once = interval <= 0;

		Thread thread = Thread.currentThread();
		AlarmTimer timertask = new AlarmTimer(thread, once, run);

		synchronized (pending) {
			pending.put(thread, timertask);
		}

		if (once)
			timer.schedule(timertask, delay);
		else
			timer.scheduleAtFixedRate(timertask, delay, interval);
	}

	public static void clearAlarm() throws InterruptedException, ClosedByInterruptException {
		TimerTask timertask = null;
		synchronized (pending) {
			timertask = (TimerTask) pending.remove(Thread.currentThread());
		}
		if (timertask != null)
			timertask.cancel();

		if (Thread.interrupted()) { 
			throw new InterruptedException("Timer#clearTimer() detected current thread has been interrupted.");
		} 
	}
	
	@Override
	public void run() {
		if (action != null) {
			action.run();
		} else {
			thread.interrupt();
		}

		synchronized (pending) {
			if (once) {
				pending.remove(thread, this); // not a newer alarm of the thread
			}
		}
	}
}
