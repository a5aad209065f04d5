/*
 * Keeps one lazily opened PrintStream per file name in a static map and flushes after every write.
 * The first write to a name truncates that file, and later writes in the same process append to
 * the open stream.
 */
package rs.log.collector;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CsvLog {

	public static final String playNodeRateFile = "PlayNodeRate.csv";
	public static final String deliveryRateFile = "DeliveryRate.csv";
	private static final String analysisFile = "analysis.cvs";
	private static Map streams = new ConcurrentHashMap();

	
	private CsvLog(){}
	
	private static PrintStream openStream(String name){
		try {
			PrintStream stream = new PrintStream(new FileOutputStream(name));
			streams.put(name, stream);
			return stream;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public static void appendAnalysisLine(String line){
		writeLine(analysisFile, line);
	}
	
	public static void writeAnalysisText(String text){
		write(analysisFile, text);
	}
	
	/**
	 * Synchronized so two threads cannot both find no stream and open the same file twice; a
	 * failed open stores nothing, so the next write retries.
	 */
	public static synchronized void write(String name, String text){
		PrintStream stream = (PrintStream)streams.get(name);
		if(stream == null){
			stream = openStream(name);
		}
		
		if(stream != null){
			stream.print(text);
			stream.flush();
		}
	}
	
	public static void writeLine(String name, String text){
		CsvLog.write(name, text + "\r\n");
	}
	
	
}
