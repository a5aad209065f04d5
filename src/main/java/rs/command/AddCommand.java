/*
 * Creates or recreates nodes for one id or a range of ids and stores them in the shared node map
 * from the SpeedTest context. Any node already stored under an id is shut down and replaced by a
 * fresh ChannelManager.
 */
package rs.command;

import java.io.PrintStream;
import java.util.Map;

import app.ChannelManager;
import app.Config;

public class AddCommand implements Command
{
	private static final String[] addAliases = {"add"};

	public String[] getAliases()
	{
		return addAliases;
	}

	public String getUsage()
	{
		return "add <user name>\n<user name>: <int>[-<int>]\nexample: add 4 , add 3-39";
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
		// parseNodeIds accepts a single id or a range such as "3-39". A null result means the text
		// could not be parsed.
		int[] nodeIds = test.parseNodeIds(args[0], out);
		if(nodeIds == null)
		{
			out.println("Illegal Arguments!!");
			return false;
		}

		int port = 0;
		boolean gui = GuiCommand.guiEnabled;

		// Trailing arguments are scanned in order. A numeric one sets the port, and the last
		// number wins. showGUI or -showGUI turns the visualizer on.
		for(int i = 1; i < args.length; i++)
		{
			try
			{
				port = Integer.parseInt(args[i]);
			}
			catch(Exception e)
			{
			}
			if(args[i].equalsIgnoreCase("showGUI"))
			{
				gui = true;
			}
			if(args[i].equalsIgnoreCase("-showGUI"))
			{
				gui = true;
			}
		}

		for(int i = 0; i < nodeIds.length; i++)
		{
			ChannelManager node = null;
			// 古いノードはポートを空けてから作り直す
			ChannelManager old = (ChannelManager) list.remove(nodeIds[i]);
			if(old != null)
			{
				old.closeAllChannels();
				old.getServer().stopListening();
			}
			Config.showVisualizerOnJoin = gui;
			// A fixed port applies to every id in the range. Otherwise id n listens on 20000 + n,
			// so id 4 gets 20004.
			if(port != 0)
			{
				node = new ChannelManager(null, port, gui, false);
			}
			else
			{
				node = new ChannelManager(null, 20000 + nodeIds[i], gui, false);
			}
			list.put(nodeIds[i], node);
			out.println("add node[" + nodeIds[i] + "]");
		}

		return false;
	}
}
