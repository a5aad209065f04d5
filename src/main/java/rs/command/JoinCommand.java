/*
 * Joins each node in an id range to a channel synchronously, one node after another. Options after
 * the channel name set a static source address, a wm port and an upstream bandwidth. With a static
 * source the node uses joinUserChannel; otherwise joinChannelById lets the server supply the
 * source.
 */
package rs.command;

import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;

import app.ChannelManager;

public class JoinCommand implements Command
{
	private static final String[] joinAliases = {"join"};

	public String[] getAliases()
	{
		return joinAliases;
	}

	public String getUsage()
	{
		return "join <node name> <ch name> [source:<address>[:<port>]] [wm:<wm port>] [bw:<band width>]";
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

		// When the channel name is missing, the default SpeedTest.channel is used. If there is no
		// default either, the command returns false without a message.
		String name = null;
		try
		{
			name = args[1];
		}
		catch(Exception e)
		{
			if(SpeedTest.channel == null)
			{
				return false;
			}
			else
			{
				name = SpeedTest.channel;
			}
		}

		int port = 0;
		try
		{
			// This is the port used when a source is given without one. A numeric name maps to
			// 10000 + name mod 10000, so "20005" gives 10005; a non-numeric name gives 10000.
			port = 10000 + Integer.parseInt(name) % 10000;
		}
		catch(Exception e)
		{
			port = 10000;
		}

		InetSocketAddress address = null;
		int wmPort = 0;

		int bandwidth = 0;

		if(args.length >= 2)
		{
			for(int i = 2; i < args.length; i++)
			{
				// Each option's prefix is stripped in place in the args array, and unrecognized
				// options are ignored. A bad source address is rethrown to the caller, while a bad
				// wm or bw value prints an error and aborts.
				if(args[i].startsWith("source:"))
				{
					try
					{
						args[i] = args[i].substring(7);
						int pos = args[i].indexOf(":");
						if(pos == -1)
							address = new InetSocketAddress(InetAddress.getByName(args[i]), port);
						else
							address = new InetSocketAddress(InetAddress.getByName(args[i].substring(0, pos)), Integer
									.parseInt(args[i].substring(pos + 1)));
					}
					catch(Exception e)
					{
						throw e;
					}
				}
				else if(args[i].startsWith("wm:"))
				{
					try
					{
						args[i] = args[i].substring(3);
						wmPort = Integer.parseInt(args[i]);
					}
					catch(Exception e)
					{
						out.println("Illegal Arguments!!");
						return false;
					}
				}
				else if(args[i].startsWith("bw:"))
				{
					try
					{
						args[i] = args[i].substring(3);
						bandwidth = Integer.parseInt(args[i]);
					}
					catch(Exception e)
					{
						out.println("Illegal Arguments!!");
						return false;
					}
				}
			}
		}

		// An explicit source option takes priority over the global SpeedTest.sourceAddress
		// default.
		if(address == null && SpeedTest.sourceAddress != null)
		{
			address = SpeedTest.sourceAddress;
		}

		for(int i = 0; i < nodeIds.length; i++)
		{
			ChannelManager node = (ChannelManager) list.get(nodeIds[i]);
			if(node == null)
			{
				out.println("\"" + nodeIds[i] + "\" is not found");
			}
			else
			{

				String channel = null;
				// two attempts per node
				for(int k = 0; k < 2; k++)
				{
					// Each failed attempt prints retry and waits 500 ms. A successful join ends
					// the loop early.
					if(address != null)
					{
						out.println("\"" + nodeIds[i] + "\" use static source address");
						out.println("\"" + nodeIds[i] + "\" up-bound bandwidth is " + bandwidth + "kbps");
						channel = node.joinUserChannel(name, address, wmPort, bandwidth);
					}
					else
					{
						out.println("\"" + nodeIds[i] + "\" use dynamic source address from server");
						channel = node.joinChannelById(name);
					}
					if(channel != null)
					{
						out.println("\"" + nodeIds[i] + "\" join channel(" + name + ") successfully");
						break;
					}
					else
					{
						out.println("\"" + nodeIds[i] + "\" failed to join channel(" + name + ")");
					}
					out.println("\"" + nodeIds[i] + "\" retry ...");
					Thread.sleep(500);
				}
			}
		}
		return false;
	}
}
