/*
 * Reads scenario.conf from the working directory and writes eight command scripts under
 * ./scenario/ plus three shell launchers that run rs.scenario.ScenarioMain with lists of those
 * scripts. loadConfig fills the fields, then generateFiles writes each script in a fixed order
 * that the writers depend on: writeAddScript fills idToNode before the join, main and leave
 * scripts look nodes up, writeJoinScript consumes the shuffled bandwidths list, and
 * writeAddOnlyNodeScript fills the ids that writeJoinOnlyNodeScript uses. emu1 is always the
 * source with id 1, and emu2 onward are the node hosts in configured order.
 */
package rs.scenario;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ScenarioGenerator {
	private final String configFileName = "scenario.conf";
	private final String outputDir = "./scenario/";
	/**
	 * Port given to every emu in the connect script.
	 */
	private final int port = 59360;

	private PrintStream[] scenarioStreams;

	/**
	 * Kept as written in the config even when it does not parse as a number, in which case channel
	 * becomes 0.
	 */
	private String channelString = "00";
	private int channel = 0;
	
	
	private String sourceAddress;
	private String encoder;
	private String []nodes;

	private int sourceBandwidth = 0;
	
	private int []nodeBandwidths;
	private int []nodeCounts;
	/**
	 * One entry per node, holding that node's bandwidth, in shuffled order; writeJoinScript
	 * removes entries from the front.
	 */
	private List bandwidths;
	
	private int waitTime = 1000;
	
	private int churnInterval = 500;
	private int churnDuration = 6000;
	private ArrayList logTimes = new ArrayList();
	
	/**
	 * Total node count, the sum of all counts from node_prop; ids run from 2 to nodeCount+1.
	 */
	private int nodeCount;

	private boolean churnEnabled = false;
	/**
	 * Maps each node id string to the emu name that runs it, filled by the two add-script writers.
	 */
	private HashMap idToNode = new HashMap();
	
	/**
	 * If the config cannot be read, no files are written.
	 */
	public ScenarioGenerator() {
		try {
			loadConfig();
		} catch (IOException e) {
			e.printStackTrace();
			System.err.println("scenario.conf is illegal");
			return;
		}

		try {
			generateFiles();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void loadConfig() throws IOException {
		File confFile = new File(configFileName);

		BufferedReader br = new BufferedReader(new FileReader(confFile));
		try {
			String line = br.readLine();

			ArrayList nodeList = new ArrayList();
			ArrayList nodeBw = new ArrayList();
			ArrayList nodeCount = new ArrayList();
		
			// Lines starting with # and empty lines are skipped; unknown keys are printed and
			// ignored.
			while (line != null) {
				if (line.startsWith("#")) {
				} else if (line.startsWith("ch=")) {
					channelString = line.substring(3);
					try {
						channel = Integer.parseInt(channelString);
					} catch (Exception e) {
						channel = 0;
					}
				} else if (line.startsWith("wait_time=")) {
					waitTime = Integer.parseInt(line.substring(10));
				} else if (line.startsWith("source=")) {
					sourceAddress = line.substring(7).trim();
				} else if (line.startsWith("encoder=")) {
					encoder = line.substring(8);
				} else if (line.startsWith("source_bw=")) {
					sourceBandwidth = Integer.parseInt(line.substring(10));
				} else if (line.startsWith("node=")) {
					nodeList.add(line.substring(5).trim());
				} else if (line.startsWith("node_prop=")) {
					// Expects groups like [500,3][1000,2]: the first gives bandwidth 500 and count
					// 3, the second 1000 and 2, and parsing stops once no ] remains.
					String node_prop = line.substring(10);
				
					while (true) {
						int dividePos = node_prop.indexOf("]");
						if (dividePos==-1) break;

						// Skips the character before the first comma group, assumed to be [.
						String s = node_prop.substring(1, dividePos);
						int n = Integer.parseInt(s.substring(0, s.indexOf(",")));
						int c = Integer.parseInt(s.substring(s.indexOf(",")+1));
					
						nodeBw.add(new Integer(n));
						nodeCount.add(new Integer(c));
						node_prop = node_prop.substring(dividePos+1);
					}
				} else if (line.startsWith("churn=")) {
					// Only the first [interval,duration] group is read; [500,6000] gives an
					// interval of 500 and a duration of 6000, and turns churn on.
					String churn_prop = line.substring(6);
					int dividePos = churn_prop.indexOf("]");
					if (dividePos==-1) throw new IOException("no ] in " + line);

					String s = churn_prop.substring(1, dividePos);
					int i = Integer.parseInt(s.substring(0, s.indexOf(",")));
					int d = Integer.parseInt(s.substring(s.indexOf(",")+1));
				
					churnInterval = i;
					churnDuration = d;
					churnEnabled = true;
				
				} else if (line.startsWith("log=")) {
					String log = line.substring(4);
					logTimes.add(new Integer(Integer.parseInt(log.trim())));
				} else if (line.equals("")) {
				} else {
					//error
					System.out.println("UNKNOWN PARAMETER:"+line);
				}
				line = br.readLine();
			}
	
			this.nodes = new String[nodeList.size()];
			nodeList.toArray(this.nodes);
			this.nodeBandwidths = new int[nodeBw.size()];
			int i=0;
			for (Iterator it = nodeBw.iterator();it.hasNext(); ) {
				int value = ((Integer) it.next()).intValue();
				this.nodeBandwidths[i++] = value;
			}
			this.nodeCounts = new int[nodeCount.size()];
			i=0;
			for (Iterator it = nodeCount.iterator();it.hasNext(); ) {
				int value = ((Integer) it.next()).intValue();
				this.nodeCounts[i++] = value;
			}
		
			// Expands each bandwidth by its count; with [500,3][1000,2] this yields five entries,
			// three of 500 and two of 1000, before shuffling.
			this.bandwidths = new ArrayList();
			for (i=0; i<this.nodeBandwidths.length; i++) {
				for (int j=0; j<this.nodeCounts[i]; j++) {
					this.bandwidths.add(new Integer(this.nodeBandwidths[i]));
				}
			}
			this.nodeCount = this.bandwidths.size();
			Collections.shuffle(this.bandwidths);
		} finally {
			br.close();
		}
	}
	
	private void generateFiles() throws IOException {
		PrintStream all = null;
		PrintStream status = null;
		PrintStream node = null;
		try {
			all = new PrintStream(
					"scenario" + nodeCount + ".sh");
			status = new PrintStream(
					"status" + nodeCount + ".sh");
			node = new PrintStream(
					"scenarioNodeOnly" + nodeCount + ".sh");
			// Index order matters: generateFiles writes each script right after opening, and the
			// finally block closes every stream that opened.
			scenarioStreams = new PrintStream[8];
		
			scenarioStreams[0] = openScriptFile("connect" + nodeCount);
			scenarioStreams[1] = openScriptFile("add" + nodeCount);
			scenarioStreams[2] = openScriptFile("join" + nodeCount);
			scenarioStreams[3] = openScriptFile("main" + nodeCount);
			scenarioStreams[4] = openScriptFile("leave" + nodeCount);
			scenarioStreams[5] = openScriptFile("status" + nodeCount);
			scenarioStreams[6] = openScriptFile("addNodeOnly" + nodeCount);
			scenarioStreams[7] = openScriptFile("joinNodeOnly" + nodeCount);

			// The launcher lists the scripts in the order ScenarioMain should run them.
			all.print("java -cp rs.jar rs.scenario.ScenarioMain ");
			writeConnectScript(scenarioStreams[0]);
			all.print("./scenario/connect" + nodeCount + " ");
			System.out.println("connect file is succeeded");
			writeAddScript(scenarioStreams[1]);
			all.print("./scenario/add" + nodeCount + " ");
			System.out.println("add file is succeeded");
			writeJoinScript(scenarioStreams[2]);
			all.print("./scenario/join" + nodeCount + " ");
			System.out.println("join file is succeeded");
			writeMainScript(scenarioStreams[3]);
			all.print("./scenario/main" + nodeCount + " ");
			System.out.println("main file is succeeded");
			writeLeaveScript(scenarioStreams[4]);
			all.print("./scenario/leave" + nodeCount + " ");
			System.out.println("leave file is succeeded");
			writeStatusScript(scenarioStreams[5]);
			all.print("./scenario/status" + nodeCount + " ");
			System.out.println("status file is succeeded");
		
			// setting for nodeOnly test
			writeAddOnlyNodeScript(scenarioStreams[6]);
			all.print("./scenario/addNodeOnly" + nodeCount + " ");
			System.out.println("addOnlyNode file is succeeded");
			writeJoinOnlyNodeScript(scenarioStreams[7]);
			all.print("./scenario/joinNodeOnly" + nodeCount + " ");
			System.out.println("joinOnlyNode file is succeeded");
		
			status.print("java -cp rs.jar rs.scenario.ScenarioMain ");
			status.print("./scenario/connect" + nodeCount + " ");
			status.print("./scenario/status" + nodeCount + " ");
		
			node.print("java -cp rs.jar rs.scenario.ScenarioMain ");
			node.print("./scenario/connect" + nodeCount + " ");
			node.print("./scenario/addNodeOnly" + nodeCount + " ");
			node.print("./scenario/joinNodeOnly" + nodeCount + " ");
		
		
		
		
		
		} finally {
			// Streams that failed to open are null and are skipped.
			for (int i = 0; scenarioStreams != null && i < scenarioStreams.length; i++){
				if (scenarioStreams[i] != null)
					scenarioStreams[i].close();
			}
			if (all != null)
				all.close();
			if (status != null)
				status.close();
			if (node != null)
				node.close();
		}
		
		System.out.println("complete ...");
		System.out.println("#######################################");
		System.out.println("################ SUCCESS ##############");
		System.out.println("#######################################");
		
		System.out.println("You can exec scenario by scenario" + nodeCount + ".sh");
		System.out.println("ex)");
		System.out.println("sh scenario" + nodeCount + ".sh");
		System.out.println("Also, You can monitor scenario. Please exec status" + nodeCount + ".sh");
		System.out.println("sh status" + nodeCount + ".sh");
	}

	private void writeAddScript(PrintStream ps) {
		// The source node gets id 1 and the port 10000 plus the channel number.
		ps.println("send emu1 add 1 " + (10000 + channel));
		int id = 2;
		int nodeIdx = 0;
		for (int i = 0; i < nodeCount; i++) {
			// Assigns ids round-robin over the node hosts: with two hosts and five nodes, ids 2, 4
			// and 6 go to emu2, and 3 and 5 go to emu3.
			if (nodeIdx == this.nodes.length) nodeIdx = 0;
			String emu = "emu" + (nodeIdx + 2);
			String cnodeId = id + "";
		
			ps.println("send " + emu + " add " + cnodeId);
			this.idToNode.put(cnodeId, emu);
			nodeIdx++;
			id++;
		}
		ps.println("end");
	}
	
	private void writeAddOnlyNodeScript(PrintStream ps) {
		int id = 2;
		int nodeIdx = 0;
		for (int i = 0; i < nodeCount; i++) {
			if (nodeIdx == this.nodes.length) nodeIdx = 0;
			String emu = "emu" + (nodeIdx + 2);
			// Shifts ids past the main set: with nodeCount 5, ids 7 to 11 are used, matching the
			// start of writeJoinOnlyNodeScript.
			String cnodeId = (id + this.nodeCount) + "";
		
			ps.println("send " + emu + " add " + cnodeId);
			this.idToNode.put(cnodeId, emu);
			nodeIdx++;
			id++;
		}
		ps.println("end");
	}

	private void writeJoinScript(PrintStream ps) {
		ps.println("send emu1 stream 1 " + channelString + " encoder:"+encoder + " bw:"+sourceBandwidth);
		ps.println("wait " + waitTime);

		int id = 2;
		for (int i = 0; i < nodeCount; i++) {

			String emu = (String)idToNode.get(id+"");
			String cnodeId = id + "";
			ps.println("send " + emu + " join " + cnodeId + " "
					+ channelString + " source:" + sourceAddress + " bw:" + bandwidths.remove(0));
			ps.println("wait " + waitTime);
			id++;
		}
		ps.println("end");
	}
	
	private void writeJoinOnlyNodeScript(PrintStream ps) {
		// Starts at the first id created by writeAddOnlyNodeScript; these joins carry no bandwidth
		// and no wait.
		int id = this.nodeCount+2;
		for (int i = 0; i < nodeCount; i++) {

			String emu = (String)idToNode.get(id+"");
			String cnodeId = id + "";
			ps.println("send " + emu + " join " + cnodeId + " "
					+ channelString + " source:" + sourceAddress);
			id++;
		}
		ps.println("end");
	}
	
	private void writeLeaveScript(PrintStream ps) {
		ps.println("send emu1 leave 1 " + channelString);
		int id = 2;
		for (int i = 0; i < nodeCount; i++) {
			String emu = (String)idToNode.get(id+"");
			String cnodeId = id + "";
			ps.println("send " + emu + " leave " + cnodeId + " "
					+ channelString);
			id++;
		}
		ps.println("end");
	}

	private void writeMainScript(PrintStream ps) {
		ps.println("start");
		int endTime = 0;
		
		if (this.churnEnabled) {
			int time = 0;
			// With the defaults of 500 and 6000, twelve churn events are scheduled.
			int count = this.churnDuration / this.churnInterval;
			for (int i=0; i<count; i++) {
				// Picks a random node id between 2 and nodeCount+1; the same node may be chosen
				// more than once.
				int nodeId = (int)(this.nodeCount * Math.random()) + 2;
				String emu = (String)idToNode.get(nodeId+"");

				// Gaps are exponential with mean churnInterval, so event times grow cumulatively
				// like a Poisson process.
				time += (int) (this.nextExponential() * this.churnInterval);
				ps.println("schedule " + time + " send " + emu + " churn " + nodeId +" " + channelString);
				if (time > endTime) endTime = time;
			}
		}
		
		for (Iterator it = this.logTimes.iterator(); it.hasNext(); ) {
			int time = ((Integer)it.next()).intValue();
			ps.println("schedule " + time + " log " + channelString + " " + sourceAddress
					+" " + (10000 + channel)
					+ " log_churn_"+time+".log");
			if (time > endTime) endTime = time;
		}
		// The end is scheduled 3600000 after the latest churn or log time.
		ps.println("schedule " + (endTime+3600000) + " end");

		ps.flush();
	}

	private void writeConnectScript(PrintStream ps) {

		ps.println("connect emu1 " + sourceAddress + " " + port);
		ps.println("wait 100");
		// nodes[i] runs on emu(i+2), matching the numbering used by the add scripts.
		for (int i = 0; i < this.nodes.length; i++) {
			ps.println("connect emu" + (i + 2) + " " + nodes[i] + " "
					+ port);
			ps.println("wait 100");
			ps.flush();
		}
		ps.println("end");
	}
	
	private void writeStatusScript(PrintStream ps) {
		ps.println("send emu1 status " + channelString);
		for (int i = 0; i < this.nodes.length; i++) {
			ps.println("send emu" + (i + 2) + " status " + channelString);
			ps.flush();
		}
		ps.println("end");
	}
	/**
	 * Returns null if the file cannot be opened; mkdir does nothing when the directory already
	 * exists.
	 */
	private PrintStream openScriptFile(String name) {
		PrintStream ps = null;
		/* make scenario directory if not exist. */
		File directory = new File(outputDir);
		directory.mkdir();
		String fileName = outputDir + name;

		try {
			File file = new File(fileName);
			ps = new PrintStream(new BufferedOutputStream(new FileOutputStream(
					file)));
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}

		return ps;
	}
	
	/**
	 * Inverse-transform sampling of an exponential with mean 1; since Math.random is below 1, 1-r
	 * is in (0,1] and the logarithm stays finite, giving a result of 0 or more.
	 */
	private double nextExponential() {
		double r = Math.random();
		return -Math.log(1-r);
	}
	
	public static void main(String args[]) {
		new ScenarioGenerator();
	}
}
