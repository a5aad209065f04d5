/*
 * Marks the end of the current scenario file: prints the end time in epoch milliseconds, then
 * calls resume() so ScenarioMain's file loop stops waiting and moves on to the next file.
 */
package rs.scenario;

import java.io.PrintStream;
import java.util.Date;

import rs.command.Command;
import rs.command.CommandContext;

public class EndCommand implements Command{

    private static final String[] names = {
            "end"};

    public String[] getAliases() {
        return names;
    }
    public String getUsage() {
        return "end\n";
    }
    public boolean execute(CommandContext context) throws Exception{
        PrintStream out = context.getOut();
        out.println("ended this file...");
        out.println("end time " + (new Date()).getTime());
        ScenarioMain main = (ScenarioMain)context.getNode();
                
        main.resume();
        return false;        
    }
}
