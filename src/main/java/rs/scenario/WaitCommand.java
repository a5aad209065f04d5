/*
 * Pauses the thread running the command for the given number of milliseconds, which holds back
 * whatever that thread runs next.
 */
package rs.scenario;

import java.io.PrintStream;

import rs.command.Command;
import rs.command.CommandContext;

public class WaitCommand implements Command{
    private static final String[] names = {
            "wait"};

    public String[] getAliases() {
        return names;
    }
    public String getUsage() {
        return "wait <time>\n";
    }
    public boolean execute(CommandContext context) throws Exception{
        PrintStream out = context.getOut();
        String[] commandLine = context.getArgs();
        if (commandLine == null ||commandLine.length < 1) {
            out.println("Illegal Arguments!!");
            return false;
        }
        
        
        // A non-numeric value throws NumberFormatException, and a negative one makes Thread.sleep
        // throw IllegalArgumentException, both out of execute.
        int mills = Integer.parseInt(commandLine[0]);
        Thread.sleep(mills);
        return false;        
    }
    
    
    
}
