/*
 * Turns the visualizer on for each node named by an id or id range, looking each one up in the
 * SpeedTest node map.
 */
package rs.command;

import java.io.PrintStream;
import java.util.Map;

import app.ChannelManager;

public class HoldCommand implements Command
{
	private static final String[] holdAliases = {"hold"};

	public String[] getAliases()
	{
		return holdAliases;
	}

	public String getUsage()
	{
		return "hold <node name>";
	}

	@Override
	public boolean execute(CommandContext context) throws Exception
	{
		PrintStream out = context.getOut();
		SpeedTest test = (SpeedTest) context.getNode();
		String[] args = context.getArgs();
		Map list = test.getNodes();

		if(args == null || args.length < 1)
		{
			out.println("Illegal Arguments!!");
			return false;
		}

		int[] nodeIds = test.parseNodeIds(args[0], out);
		if(nodeIds == null)
		{
			out.println("Illegal Arguments!!");
			return false;
		}

		// An id with no registered node is reported and skipped while the rest of the range is
		// still processed. The command always returns false.
		for(int i = 0; i < nodeIds.length; i++)
		{
			ChannelManager node = (ChannelManager) list.get(nodeIds[i]);
			if(node == null)
				out.println("\"" + nodeIds[i] + "\" is not found");
			else
			{
				node.setVisualizerEnabled(true);
			}
		}

		return false;
	}
}
