/*
 * Reachable as halt or stop. It does nothing but return true, so its only effect is what the
 * caller does with that result.
 */
package rs.command;

public class HaltCommand implements Command
{
	private static final String[] haltAliases = {"halt", "stop"};

	public String[] getAliases()
	{
		return haltAliases;

	}

	public String getUsage()
	{
		return "halt";
	}

	@Override
	public boolean execute(CommandContext context) throws Exception
	{
		return true;
	}
}
