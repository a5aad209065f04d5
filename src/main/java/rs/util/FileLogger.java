/*
 * Writes name-prefixed log lines to the console handler and, when file logging is enabled at
 * construction, also to a per-name file under the log directory; close ends the file output.
 */
package rs.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import app.Config;

public class FileLogger {

	
	private PrintStream stream;
	private String name;
		
	public FileLogger(String name) {

		this.name = name;
		
		if (Config.logEnabled) {
			openLogFile();
		}
	}
	
	private void openLogFile() {

		try {
			// Replaces characters unusable in file names, so "net:a/b c" becomes "net_a_b_c.log";
			// the field keeps the new form, so getName and log prefixes change as well.
			name = name.replace(':', '_');
			name = name.replace('/', '_');
			name = name.replace(' ', '_');
			
			File logFile = new File(Config.logDirectory + "standard/" + name + ".log");
			logFile.getParentFile().mkdirs();						
			stream = new PrintStream(logFile);
						
		} catch (FileNotFoundException e) {
			Config.logHandler.logError("Printer#fileInit", e);
		}
	}
	
	public void log(Object str) {
		
		if ( Config.consoleEnabled ) { 			 
			 Config.logHandler.info(name + ":" + str);
		}
		if ( Config.logEnabled && stream != null) {
			stream.println(name + ":" + str);
		}					
	}
	
	public void logException(Exception e) {
		
		e.printStackTrace(System.out);
		if ( Config.logEnabled && stream != null) {
			e.printStackTrace(stream);
		}			
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * Nulling the stream makes later log and logException calls skip the file.
	 */
	public synchronized void close() {
		
		if (stream != null) {
			stream.close();
			stream = null;
		}
	}
}
