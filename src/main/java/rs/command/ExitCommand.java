/*
 * Prints a message and terminates the whole JVM with status 0, so the return value never reaches
 * the caller.
 */
package rs.command;

public class ExitCommand implements Command
{
	private static final String[] exitAliases = {"exit"};

	public String[] getAliases()
	{
		return exitAliases;

	}

	public String getUsage()
	{
		return "exit";
	}

	@Override
	public boolean execute(CommandContext context) throws Exception
	{
		System.out.println("exit system from cleaner");
		System.exit(0);
		return true;
	}
}
