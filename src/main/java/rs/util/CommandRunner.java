package rs.util;

public class CommandRunner {
		protected void runCommand(String[] cmd) throws Exception
	    {
     		Process process = Runtime.getRuntime().exec( cmd );
         	try{
         		process.waitFor();
         	} catch (Exception e) {           		
         		throw e;
         	}
	    }
}
