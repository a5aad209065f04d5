/*
 * Opens a URL through the Windows URL handler on a separate thread, so the caller never waits, and
 * logs any launch failure instead of throwing it.
 */
package rs.util;

import java.io.IOException;
import app.Config;

public class BrowserLauncher {
	
	static public void openUrl(final String url) {
		
		Runnable exec = new Runnable() {
			public void run() {
				try {
					String[] cmd = {"rundll32", "url.dll,FileProtocolHandler", url};
					Runtime.getRuntime().exec( cmd );
				} catch (IOException e) {
					Config.logHandler.logError("Failed to open url [" + url + "]", e);
				}
			}			
		};
		
		// Non-daemon, so the JVM waits for the launch to finish before it exits.
		Thread launchThread = new Thread( exec );
		launchThread.setName("ExecBrowser: " + url);
		launchThread.setDaemon( false );
		launchThread.start();
	}	
}
