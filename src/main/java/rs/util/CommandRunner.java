/*
 * Runs an external command to completion and discards all of its output.
 */
package rs.util;

public class CommandRunner {
		protected void runCommand(String[] cmd) throws Exception
	    {
     		// Standard error is merged into the discarded output, and stdin is closed next so a
     		// child that reads input sees end of stream instead of waiting.
     		Process process = new ProcessBuilder( cmd ).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
     		process.getOutputStream().close();
         	try{
         		process.waitFor();
         	} catch (Exception e) {           		
         		throw e;
         	}
	    }
}
