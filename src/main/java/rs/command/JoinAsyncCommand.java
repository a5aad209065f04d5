/*
 * Starts a channel join for each node in an id range, each on its own thread. The command
 * therefore returns before any join finishes, and results are printed later as each thread
 * completes. An optional third argument fixes the source host; without it each node asks the
 * server for a source.
 */
package rs.command;

import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;

import app.ChannelManager;

public class JoinAsyncCommand implements Command
{
	private static final String[] asyncJoinAliases = {"asyncJoin", "joinAsync"};

	public String[] getAliases()
	{
		return asyncJoinAliases;
	}

	public String getUsage()
	{
		return "asyncJoin <node name> <ch name> [<source host>]";
	}

	@Override
	public boolean execute(CommandContext context) throws Exception
	{
		PrintStream out = context.getOut();
		SpeedTest test = (SpeedTest) context.getNode();
		String[] args = context.getArgs();
		Map list = test.getNodes();

		if(args == null || args.length < 2)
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

		String name;
		try
		{
			name = args[1];
		}
		catch(Exception e)
		{
			return false;
		}

		int port;
		try
		{
			// A numeric channel name maps into 10000 to 19999, so "12345" gives 12345 and "3"
			// gives 10003. A non-numeric name gets a random port from 10000 to 10999. The port is
			// only used together with a source host.
			port = 10000 + Integer.parseInt(name) % 10000;
		}
		catch(Exception e)
		{
			port = 10000 + (int) (Math.random() * 1000);
		}

		InetSocketAddress address = null;
		// If the third argument is absent or its host does not resolve, the exception is swallowed
		// and address stays null. A null address selects the server-provided source.
		if(args.length >= 2)
		{
			try
			{
				address = new InetSocketAddress(InetAddress.getByName(args[2]), port);
			}
			catch(Exception e)
			{
			}
		}

		for(int i = 0; i < nodeIds.length; i++)
		{
			ChannelManager node = (ChannelManager) list.get(nodeIds[i]);
			if(node == null)
				out.println("\"" + nodeIds[i] + "\" is not found");
			else
			{
				out.println("\"" + nodeIds[i] + "\" asynchronized join.");
				(new JoinThread(out, node, name, nodeIds[i], address)).start();
			}
		}
		return false;
	}

	/**
	 * Carries everything one join needs, so the thread shares no fields with the command. A null
	 * channel from joinChannelAt is reported as a failure.
	 */
	private class JoinThread extends Thread
	{
		private PrintStream out;
		private ChannelManager node;
		private InetSocketAddress address;
		private String name;
		private int nodeId;

		JoinThread(PrintStream out, ChannelManager node, String name, int nodeId, InetSocketAddress address)
		{
			this.out = out;
			this.node = node;
			this.name = name;
			this.nodeId = nodeId;
			this.address = address;
		}

		@Override
		public void run()
		{
			if(this.address != null)
				out.println("\"" + nodeId + "\" use static source address");
			else
				out.println("\"" + nodeId + "\" use dynamic source address from server");

			String channel = node.joinChannelAt(name, address);
			if(channel != null)
				out.println("\"" + nodeId + "\" join channel(" + channel + ") successfully");
			else
				out.println("\"" + nodeId + "\" failed to join channel(" + name + ")");
		}
	}
}
