/*
 * Prints a fixed line to standard output, ignoring its arguments and the command output stream.
 */
package rs.scenario;

import rs.command.Command;
import rs.command.CommandContext;

public class TestCommand implements Command{

private static final String[] names = {
        "test"};

public String[] getAliases() {
    return names;
}
public String getUsage() {
    return "test \n";
}
public boolean execute(CommandContext context) throws Exception{
    System.out.println("print test");
    return false;        
}
}
