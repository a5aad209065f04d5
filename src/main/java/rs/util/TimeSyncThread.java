/*
 * Periodically reconfigures and resyncs the Windows time service through w32tm commands. start
 * launches one background thread that sleeps for the interval and then calls syncClock, repeating
 * until stop clears the thread field and interrupts the thread. syncClock uses a fixed primary
 * server until a resync reports missing time data; after that, every call picks a random server
 * from the fallback list.
 */
package rs.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import app.Config;

public class TimeSyncThread implements Runnable {

	/**
	 * Volatile so the running thread sees the null written by stop and leaves its loop.
	 */
	private volatile Thread syncThread;
	private long intervalMillis;
	
	private static final String[] ntpServers = new String[] {
		"ntp.jst.mfeed.ad.jp",
		"ntp.nict.jp",
		"ntp.ring.gr.jp",
		"ats1.e-timing.ne.jp"
	};
	private static final String primaryNtpServer = "203.0.113.10";
	
	public synchronized void start(long intervalMillis) {
		// A second start while the thread is running is ignored, including its new interval.
		if(this.syncThread != null) {
			return;
		}
		this.intervalMillis = intervalMillis;
		syncThread = new Thread(this);
		syncThread.start();
	}
	
	public void stop() {
		if(this.syncThread != null) {
			syncThread.setName("Windows Time Set Thread");
			syncThread.interrupt();
			syncThread = null;
		}
	}

	public void run() {
		Config.logHandler.info("windows time set Thread start");
		try {
			// Sleeping comes first, so the first sync happens one full interval after start; an
			// interrupt during the sleep ends the loop through the catch.
			while( (syncThread == Thread.currentThread()) ) {
				Thread.sleep(intervalMillis);
				TimeSyncThread.syncClock();
			}
			} catch(InterruptedException e) {
			}
		Config.logHandler.info("windows time set Thread stop");
	}
	
	/**
	 * Static and never reset, so once it is set, every instance and every later call uses the
	 * fallback list.
	 */
	private static boolean useFallbackServer = false;
	
	public static boolean syncClock() {
		BufferedReader reader = null;
		try {
			Runtime r = Runtime.getRuntime();
			
			String ntpServer;
			if(useFallbackServer) {
				// Math.random() is below 1, so the index runs from 0 to length minus 1; with four
				// servers, that is 0 to 3.
				int rand = (int)(Math.random() * ntpServers.length);
				ntpServer = ntpServers[rand];
			} else {
				ntpServer = primaryNtpServer;
			}			
			
			String[] commandUpdate = {"cmd.exe", "/C", "w32tm", "/config", "/manualpeerlist:" + ntpServer, "/update"};
				
			Process process = r.exec(commandUpdate);
				
			// The output is read only after the process exits.
			process.waitFor();
	
			reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				
			String lineUpdate = null;
				
			while ((lineUpdate = reader.readLine()) != null) {	
				 Config.logHandler.info("WindowsTimeSet(update): " + lineUpdate );
			}
			reader.close();
				
			String[] commandResync = {"cmd.exe", "/C", "w32tm", "/resync"};
				
			process = r.exec(commandResync);
				
			process.waitFor();
				
			reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			
			String lineResync = null;
			
			Config.logHandler.info("use ntp server: " + ntpServer);
			
			while ((lineResync = reader.readLine()) != null) {
				Config.logHandler.info("WindowsTimeSet(resync): " + lineResync);
				// resync failed for lack of time data: pick from the public server list from now on
				if(lineResync.indexOf("時刻データが利用できなかったため、コンピュータは同期をとり直しませんでした。") != -1) {
					useFallbackServer = true;
				}
			}
			reader.close();
	
			reader = null;
	
		} catch (Exception e) {
			// Any failure, including a failed command launch, yields false; true only means both
			// commands ran, whatever their output said.
			return false;
		} finally {
			try {
				if (reader != null) reader.close();
			} catch (IOException e) {
			}
		}
			
		return true;
	}
	
}
