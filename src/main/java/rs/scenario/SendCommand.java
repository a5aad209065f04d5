/*
 * Forwards the rest of a line to a named node connection, so "send emu3 join 5 900" writes "join 5
 * 900 " to emu3; an unknown name only prints a message.
 */
package rs.scenario;

import java.io.PrintStream;

import rs.command.Command;
import rs.command.CommandContext;

public class SendCommand implements Command{
    private static final String[] names = {
            "send"};

    public String[] getAliases() {
        return names;
    }
    public String getUsage() {
        return "send <name> add <user name>\n"
        +"send <name> join <node name> <ch>\n"
        +"send <name> leave <node name> <ch>\n";
    }
    public boolean execute(CommandContext context) throws Exception{
        PrintStream out = context.getOut();
        ScenarioMain main = (ScenarioMain)context.getNode();

        String[] commandLine = context.getArgs();
        if (commandLine == null ||commandLine.length < 2) {
            out.println("Illegal Arguments!!");
            return false;
        }

        String targetName = commandLine[0];
        NodeConnection target = main.getConnection(targetName);
        if (target == null) {
            out.println(targetName + " is invalid");
            return false;
        }
        String argumentsForSend = "";
        for (int i = 1; i < commandLine.length; i++) {
            argumentsForSend += commandLine[i] + " ";
        }
        // Blocks until the node answers "Ready." or the connection ends, so the calling thread
        // waits for the node before going on.
        target.send(argumentsForSend);
        
        return false;        
    }
    
    
    
}
