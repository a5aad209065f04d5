/*
 * Resets ScenarioMain's start time, so schedule commands run after this count their times from now
 * plus the one-second offset.
 */
package rs.scenario;

import rs.command.Command;
import rs.command.CommandContext;

public class StartCommand implements Command{

private static final String[] names = {
        "start"};

public String[] getAliases() {
    return names;
}
public String getUsage() {
    return "start\n";
}
public boolean execute(CommandContext context) throws Exception{
    System.out.println("SHEDULE START!!");
    ((ScenarioMain)context.getNode()).resetStartTime();
    return false;        
}
}
