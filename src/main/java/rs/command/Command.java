/*
 * Contract for console commands: lookup aliases, usage text, and execution against a context.
 */
package rs.command;

public interface Command
{
	public String[] getAliases();

	public String getUsage();

	public boolean execute(CommandContext context) throws Exception;
}
