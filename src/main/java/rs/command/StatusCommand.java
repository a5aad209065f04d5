package rs.command;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintStream;
import java.util.LinkedList;
import java.util.Map;

import app.ChannelManager;
import rs.scenario.Counter;
import rs.channel.Channel;
import rs.message.StatusMessage;

public class StatusCommand implements Command
{
	private static final String[] statusAliases = {"status", "state"};

	private static final String logDirectory = "log/scenario";

	public String[] getAliases()
	{
		return statusAliases;
	}

	public String getUsage()
	{
		return "status <ch name> [<suffix> <label>]";
	}

	@Override
	public boolean execute(CommandContext context) throws Exception
	{
		PrintStream out = context.getOut();
		SpeedTest test = (SpeedTest) context.getNode();
		String[] args = context.getArgs();

		Map list = test.getNodes();

		int[] nodeIds = test.getNodeIds();
		// Exactly two arguments are rejected because the file form needs both a suffix and a
		// label.
		if(args == null || args.length == 0 || args.length == 2)
		{
			out.println("Illegal Arguments!!");
			return false;
		}

		int allJoinNum = 0;
		int allJoinFailedNum = 0;
		int play = 0;
		int not_play = 0;
		double rate = 0;

		LinkedList<Integer> join = new LinkedList<Integer>();
		LinkedList<Integer> joinFailed = new LinkedList<Integer>();
		LinkedList<Integer> leave = new LinkedList<Integer>();
		LinkedList<Integer> dead = new LinkedList<Integer>();

		// print node list
		String tmp_str = "[";
		for(int i=0;i<nodeIds.length;i++)
			tmp_str += nodeIds[i]+",";
		tmp_str += "]";

		if(args.length<=1)
		{
			out.println(tmp_str);

			for(int i = 0; i < nodeIds.length; i++)
			{
				ChannelManager node = (ChannelManager) list.get(nodeIds[i]);

				if(node == null)
				{
					dead.add(nodeIds[i]);
					out.println("\"" + nodeIds[i] + "\" is not found");
				}
				else
				{
					Counter stat = node.getScenario();
					Channel ch = (Channel) node.getChannels().get(args[0]);
					// A node that has no Channel entry for this name gets a null sm, so it can
					// never be counted as joined.
					StatusMessage sm = ch == null ? null : ch.getStats();

					// A buffer filling of -1 writes state 4 back into the node's Counter before
					// classification, so the node lands in the dead list.
					if(sm != null && sm.getBufferFilling()==-1)
					{
						stat.setState(4);
					}

					// State 1 with stats counts as joined and adds its segments, while states 2, 3
					// and 4 go to failed, left and dead. A node in state 1 without stats, or in
					// any other state, appears in no list. Nodes missing from the map also count
					// as dead.
					if(stat.getState() == 1 && sm != null)
					{
						join.add(nodeIds[i]);
						play += sm.getPlaySegment();
						not_play += sm.getNotPlaySegment();
					}
					else if(stat.getState() == 2)
						joinFailed.add(nodeIds[i]);
					else if(stat.getState() == 3)
						leave.add(nodeIds[i]);
					else if(stat.getState() == 4)
						dead.add(nodeIds[i]);
				}
			}

			tmp_str = "JOIN:[";
			for( int i : join)
				tmp_str += i+",";
			out.println(tmp_str+"]");

			tmp_str = "JOIN_FAILED:[";
			for( int i : joinFailed)
				tmp_str += i+",";
			out.println(tmp_str+"]");

			tmp_str = "LEAVE:[";
			for( int i : leave)
				tmp_str += i+",";
			out.println(tmp_str+"]");

			tmp_str = "DEAD:[";
			for( int i : dead)
				tmp_str += i+",";
			out.println(tmp_str+"]");

			// Delivery rate is played segments over all segments, so 90 played and 10 not played
			// gives 0.9. With no segments the rate is 0.0, which avoids dividing by zero.
			tmp_str = "CURRENT_JOIN_NUM:"+join.size()+"\nCURRENT_JOIN_FAILED_NUM:"+joinFailed.size()+"\nDELIVERY_RATE:"+((play+not_play)>0 ? (double)play/(play+not_play) : 0.0);
			out.println(tmp_str);

			return false;
		}

		for(int i = 0; i < nodeIds.length; i++)
		{
			ChannelManager node = (ChannelManager) list.get(nodeIds[i]);

			if(node == null)
			{
				dead.add(nodeIds[i]);
				out.println("\"" + nodeIds[i] + "\" is not found");
			}
			else
			{
				Counter stat = node.getScenario();

				// Lifetime join and failed-join counts are summed over every node present in the
				// map, including nodes that have since left or are dead.
				allJoinNum+=stat.getJoinCount();
				allJoinFailedNum+=stat.getJoinFailedCount();

				Channel ch = (Channel) node.getChannels().get(args[0]);
				StatusMessage sm = ch == null ? null : ch.getStats();

				if(sm != null && sm.getBufferFilling()==-1)
				{
					stat.setState(4);
				}

				if(stat.getState() == 1 && sm != null)
				{
					join.add(nodeIds[i]);
					play += sm.getPlaySegment();
					not_play += sm.getNotPlaySegment();
				}
				else if(stat.getState() == 2)
					joinFailed.add(nodeIds[i]);
				else if(stat.getState() == 3)
					leave.add(nodeIds[i]);
				else if(stat.getState() == 4)
					dead.add(nodeIds[i]);
			}
		}

		double deli_rate = 0.0;
		if((play+not_play)>0)
			deli_rate =(double)play/(play+not_play);

		// The FileWriter opens in append mode, so each call adds a block headed by the label. For
		// example, suffix run1 writes to log/scenario_run1.log.
		BufferedWriter buff_write = new BufferedWriter(new FileWriter(logDirectory+"_"+args[1]+".log", true));

		buff_write.write("["+args[2]+"]\n");
		buff_write.write("ALL_JOIN_NUM:"+allJoinNum+"\n");
		buff_write.write("ALL_JOIN_FAILED_NUM:"+allJoinFailedNum+"\n");
		buff_write.write("CURRENT_JOIN_NUM:"+join.size()+"\n");
		buff_write.write("CURRENT_JOIN_FAILED:"+joinFailed.size()+"\n");
		buff_write.write("CURRENT_LEAVE:"+leave.size()+"\n");
		buff_write.write("CURRENT_DEAD:"+dead.size()+"\n");
		buff_write.write("DELIVERY_RATE:"+deli_rate+"\n\n");
		buff_write.close();

		return false;
	}
}
