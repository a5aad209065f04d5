/*
 * Prints a closing message to the command output and ends the JVM with status 0, which also stops
 * the timer and connection threads still running.
 */
package rs.scenario;

import java.io.PrintStream;

import rs.command.Command;
import rs.command.CommandContext;

public class ExitCommand implements Command{

private static final String[] names = {
        "exit"};

public String[] getAliases() {
    return names;
}
public String getUsage() {
    return "exit\n";
}
public boolean execute(CommandContext context) throws Exception{
    PrintStream out = context.getOut();
    out.println("scenario ended ...");
    System.exit(0);
    return false;        
}
}
