/*
 * Crawls the peers of one channel from a source peer and writes per-hop statistics. run calls
 * three phases in a required order. probe connects to each peer depth-first, storing its status in
 * nodes and its neighbour links in edges. setHop walks those edges breadth-first from the source
 * to give each node a hop and set maxHop. writeReport then sums the stored values per hop into
 * text files under ./log and appends two rates through CsvLog.
 */
package rs.log.collector;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeoutException;

import app.Config;
import rs.membership.Member;
import rs.message.NeighborListMessage;
import rs.message.StatusMessage;
import rs.net.Connection;
import rs.net.DisconnectReason;
import rs.net.PacketType;
import rs.net.tcp.TcpConnection;

public class Collector {

	/**
	 * A node is a play node only when its download segment value exceeds this: 51 counts, 50 does
	 * not.
	 */
	private final static int playThreshold = 50;
	private InetSocketAddress sourceAddress;
	private String channelId;
	private String fileName;
	/**
	 * Every address probe has tried, failed ones included, so each peer is contacted at most once
	 * per crawl.
	 */
	private List visitedAddresses;
	private List edges;
	/**
	 * Maps an address key to NodeStats, only for peers whose two requests both succeeded;
	 * computeHop skips edges whose ends are missing here.
	 */
	private Hashtable nodes;
	private int accessNum;
	private int failNum;
	/**
	 * Deepest hop from setHop; writeReport sizes its arrays and files as maxHop + 1.
	 */
	private int maxHop;

	private long startTime;
	
	public Collector(String channelId,InetSocketAddress sourceAddress,String fileName){
		this.channelId = channelId;
		this.sourceAddress = sourceAddress;
		this.fileName = fileName;
		visitedAddresses = new ArrayList();
		edges = new ArrayList();
		nodes = new Hashtable();
	}

	public void run(){
		startTime = System.currentTimeMillis();
		long time = System.currentTimeMillis();
		
		Config.logHandler.info("access....");
		probe(channelId, sourceAddress);
		
		time = System.currentTimeMillis() - time;
		Config.logHandler.info("access:"+time+"msec");
		
		time = System.currentTimeMillis();
		
		Config.logHandler.info("set hop....");
		setHop(addressKey(sourceAddress));
		
		time = System.currentTimeMillis() - time;
		Config.logHandler.info("set hop:"+time+"msec");
		
		time = System.currentTimeMillis();
		
		Config.logHandler.info("write file....");
		writeReport(fileName);
		
		
		time = System.currentTimeMillis() - time;
		Config.logHandler.info("write file:"+time+"msec");
	}


	/**
	 * Marks the address visited before connecting, so a failing peer is never retried. The
	 * connection is closed before recursing into neighbours, so only one is open at a time however
	 * deep the recursion goes.
	 */
	private void probe(String channelId, InetSocketAddress address){
		if(visitedAddresses.contains(address))
			return;
		visitedAddresses.add(address);
		
		Connection connection = null;
		try{
			accessNum++;
			connection = openChannel(channelId, address);
			Config.logHandler.info("connect "+address+" edgeList:"+edges.size());
			NeighborListMessage nl = (NeighborListMessage)
				connection.sendRequest(new NeighborListMessage(), 5000);
			NodeStats node = new NodeStats(addressKey(address));
			StatusMessage sm = (StatusMessage)
				connection.sendRequest(new StatusMessage(), 5000);
			// StatusMessage fields land in differently named NodeStats fields, such as buffer size
			// into aliveMessage and stall count into limitBw; the report labels follow the
			// NodeStats names.
			node.setAliveMessage(sm.getBufferSize());
			node.setBm(sm.getPayload());
			node.setLastSeen(sm.getWindowSize());
			node.setBuffering(!sm.getReady());
			node.setNeighborNum(sm.getDownloadSegment());
			if(sm.getDownloadSegment() > playThreshold)
				node.setPlayNode(true);
			node.setNeighborSize(sm.getNeighborSize());
			node.setNotPlaySegment(sm.getNotPlaySegment());
			node.setPlaySegment(sm.getPlaySegment());
			node.setLimitBw(sm.getStallCount());
			node.setUpBw(sm.getLateSegments());
			node.setDownBw(sm.getSeekCount());
			node.setMaxNeighborSize(sm.getStartSegment());
			node.setTimeOutNum(sm.getUploadSegment());
			
			// The node is stored before the pause below, so an interrupt there counts a failure
			// yet keeps this node's stats while adding none of its edges.
			nodes.put(addressKey(address), node);
			Member[] entries = nl.getEntries();
			connection.close(DisconnectReason.SUCCESS_DISCONNECTION, false);
			connection = null;
			Thread.sleep(10);
			if(entries != null){
				for(int i = 0;i < entries.length; i++){
					addEdge(addressKey(address), addressKey(entries[i].getAddress()));
					probe(channelId, entries[i].getAddress());
				}
			}
		}catch(IOException e){
			failNum++;
		}catch(TimeoutException e){
			failNum++;
		}catch (InterruptedException e) {
			failNum++;
		} finally {
			if(connection != null)
				connection.close(DisconnectReason.SUCCESS_DISCONNECTION, false);
		}
	}
	
	/**
	 * Treats (src, dest) and (dest, src) as one link: after addEdge(A, B), a call to addEdge(B, A)
	 * adds nothing.
	 */
	private void addEdge(String src, String dest){
		synchronized(edges){
			boolean flag = true;
			for(Iterator i = edges.iterator(); i.hasNext();){
				HopPair hp = (HopPair)i.next();
				if(hp.getSource().equals(src)){
					if(hp.getTarget().equals(dest))
					flag = false;
				}
				if(hp.getSource().equals(dest)){
					if(hp.getTarget().equals(src))
					flag = false;
				}
			}
			if(flag){
				HopPair hp = new HopPair(src, dest);
				edges.add(hp);
			}
		}
	}
	/**
	 * If the source peer failed there is no root node, so maxHop stays 0 and writeReport emits
	 * only the totals file.
	 */
	private void setHop(String init){
		NodeStats rootNode = (NodeStats)nodes.get(init);
		if(rootNode == null){
			return;
		}
		synchronized(edges){
			rootNode.setHop(0);
			List top = new ArrayList();
			top.add(rootNode);
			
			maxHop = computeHop(top, 1);
			Config.logHandler.info("MAX HOP:" + maxHop); 
		}
	}
	// Breadth-first walk over the edges: nodes not yet assigned get the current level
	private int computeHop(List list, int level){
		
		List next = null;	
		// Each call expands one level: for every node in list it scans all edges in both
		// directions and collects unassigned neighbours into next. Recursion stops at the first
		// empty level, and level - 2 turns that call's level back into the deepest assigned hop:
		// root A with links A–B and B–C gives calls at levels 1, 2 and 3, then an empty call at 4
		// that returns 2.
		if(list.size() > 0){
			next = new ArrayList();
			for(Iterator i = list.iterator(); i.hasNext();){
				NodeStats node = (NodeStats)i.next();
				for(Iterator j = edges.iterator(); j.hasNext();){
					HopPair hp = (HopPair)j.next();
					NodeStats target = (NodeStats)nodes.get(hp.getTarget());
					NodeStats source = (NodeStats)nodes.get(hp.getSource());
					if(null != target && hp.getSource().equals(node.getAddress())){
						if(target.getHop() == -1){
							target.setHop(level);
							next.add(target);
						}
					}
					else if(null != source && hp.getTarget().equals(node.getAddress()) && source.getHop() == -1){
						source.setHop(level);
						next.add(source);
					}
				}
			}
			level++;
			return computeHop(next, level);
		}
		level -= 2;
		return level;
	}
	
	/**
	 * Key format for nodes and edges is the numeric host address, a colon and the port, so peers
	 * reached by hostname and by IP share a key when they resolve to the same address.
	 */
	private String addressKey(InetSocketAddress addr){
		return addr.getAddress().getHostAddress() + ":" + addr.getPort();
	}
	
	/**
	 * Wraps the socket in a started TcpConnection only after the peer accepts the channel. Any
	 * IOException, including a 5000 ms read timeout, closes the socket and reaches probe as a
	 * failure.
	 */
	private Connection openChannel(String channelId, InetSocketAddress address)
			throws IOException{
		Socket socket = new Socket();
		try{
			socket.setSoTimeout(5000);
			socket.connect(address);
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			DataInputStream in = new DataInputStream(socket.getInputStream());

			// request type 3 followed by the channel id; the peer answers whether it has the channel
			out.writeByte(PacketType.CRAWLER);
			out.flush();
			out.writeUTF(channelId);
			
			if(!in.readBoolean()){
				socket.close();
				throw new IOException("target doesnt have channel data(ch."+channelId+")");
			}
		}catch(IOException e){
			socket.close();
			throw e;
		}
		Connection connection = 
			new TcpConnection(socket, 3);
		connection.start();
		return connection;
	}
	
	/**
	 * For maxHop 2 it writes <path>_all.txt, <path>_hop1.txt and <path>_hop2.txt. Each node's
	 * details go to the file for its hop, so the root's go to the all file. The summary for every
	 * index also goes to the all file.
	 */
	public void writeReport(String path){

		int len = maxHop + 1;
		PrintStream[] output = new PrintStream[len];
		int[] nodeCount = new int[len];
		int[] limitBwNum = new int[len];
		int[] upBwNum = new int[len];
		int[] downBwNum = new int[len];
		int[] maxNeighborSizeNum = new int[len];
		long[] playSegmentNum = new long[len];
		long[] notPlaySegmentNum = new long[len];
		int[] playNodeNum = new int[len];
		int[] timeOutNum = new int[len];
		int[] bufferingNum = new int[len];
		long[] aliveMessageNum = new long[len];
		int[] neighborNum = new int[len];
		
		new File("./log").mkdirs();
		
		for(int i = 0; i < output.length; i++){
			try {
				if(i == 0){
					output[i] = new PrintStream(
							new BufferedOutputStream(
							new FileOutputStream(new File("./log/"+path+"_all.txt"))));
				}else{
					output[i] = new PrintStream(
								new BufferedOutputStream(
							new FileOutputStream(new File("./log/"+path+"_hop"+i+".txt"))));
				}
				output[i].println("create Date:"+ new Date().toString());
				output[i].println("calcTime:"+(System.currentTimeMillis() - startTime)+"msec");
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
		Collection col = nodes.values();
		Object[] list = new Object[maxHop];
		for(int i = 0; i < list.length; i++){
			list[i] = new ArrayList();
		}
		for(Iterator i = col.iterator(); i.hasNext();){
			NodeStats node = (NodeStats)i.next();
			int level = node.getHop();
			// index 0 is 'all' and also holds the root (hop 0): count the root there once
			nodeCount[0]++;
			if(level != 0)
				nodeCount[level]++;
			limitBwNum[0] += node.getLimitBw();
			if(level != 0)
				limitBwNum[level] += node.getLimitBw();
			// Example: a root with upBw 5 and two hop-1 nodes with 10 each give upBwNum[0] 25 and
			// upBwNum[1] 20.
			upBwNum[0] += node.getUpBw();
			if(level != 0)
				upBwNum[level] += node.getUpBw();
			downBwNum[0] += node.getDownBw();
			if(level != 0)
				downBwNum[level] += node.getDownBw();
			timeOutNum[0] += node.getTimeOutNum();
			if(level != 0)
				timeOutNum[level] += node.getTimeOutNum();
			maxNeighborSizeNum[0] += node.getMaxNeighborSize();
			if(level != 0)
				maxNeighborSizeNum[level] += node.getMaxNeighborSize();
			playSegmentNum[0] += node.getPlaySegment();
			if(level != 0)
				playSegmentNum[level] += node.getPlaySegment();
			notPlaySegmentNum[0] += node.getNotPlaySegment();
			if(level != 0)
				notPlaySegmentNum[level] += node.getNotPlaySegment();
			aliveMessageNum[0] += node.getAliveMessage();
			if(level != 0)
				aliveMessageNum[level] += node.getAliveMessage();
			neighborNum[0] += node.getNeighborSize();
			if(level != 0)
				neighborNum[level] += node.getNeighborSize();
			if(node.isBuffering()){
				bufferingNum[0]++;
				if(level != 0)
					bufferingNum[level]++;
			}
			if(node.isPlayNode()){
				playNodeNum[0]++;
				if(level != 0)
					playNodeNum[level]++;
			}
			output[level].println("hop:"+node.getHop());
			output[level].println("limit bw:"+node.getLimitBw());
			output[level].println("up bw:"+node.getUpBw()+"KB/sec");
			output[level].println("down bw:"+node.getDownBw()+"KB/sec");
			output[level].println("max neighbor size:"+node.getMaxNeighborSize());
			output[level].println("neighbor size:"+node.getNeighborSize());
			output[level].println("time out num:"+node.getTimeOutNum());
			output[level].println("play segment:"+node.getPlaySegment());
			output[level].println("not play segment:"+node.getNotPlaySegment());
			output[level].println("alive message:"+node.getAliveMessage());
			output[level].println("bm:"+node.getBm());
			output[level].println("---------------------------");
			if(node.getHop() > 0)
				((ArrayList)list[node.getHop()-1]).add(node);
		}

		output[0].println("access num:"+accessNum);
		output[0].println("fail to acceess num:"+failNum);
		for(int i = 0; i < output.length; i++){
			if(i == 0){
				output[0].println("all");
			}
			else
				output[0].println("hop "+i);
			output[0].println("num:"+nodeCount[i]);
			output[0].println("");
			output[0].println("limit bw:"+limitBwNum[i]);
			output[0].println("up bw:"+upBwNum[i]);
			output[0].println("down bw:"+downBwNum[i]);
			output[0].println("max neighbor num:"+maxNeighborSizeNum[i]);
			output[0].println("neighbor num:"+neighborNum[i]);
			output[0].println("time out num:"+timeOutNum[i]);
			output[0].println("buffering:"+bufferingNum[i]);	
			output[0].println("play node:"+playNodeNum[i]);	
			output[0].println("play segment:"+playSegmentNum[i]);
			output[0].println("not play segment:"+notPlaySegmentNum[i]);
			output[0].println("alive message num:"+aliveMessageNum[i]);
			
			output[0].println("---------------------------");
			// Both rates use the totals only. Delivery is played segments times 100 over played
			// plus unplayed segments, so 90 and 10 give 90.0. Play-node rate is play nodes over
			// attempts minus buffering nodes, so 4 play nodes, 10 attempts and 2 buffering give
			// 50.0.
			if(i == 0){
				double rate = 
				(playSegmentNum[i] * 100.0) / (playSegmentNum[i] + notPlaySegmentNum[i]);
				CsvLog.write(CsvLog.deliveryRateFile, rate+",");
				rate = playNodeNum[i] * 100.0 / (accessNum - bufferingNum[i]);
				CsvLog.write(CsvLog.playNodeRateFile, rate+",");
			}
		}

		for(int i = 0; i < output.length; i++){
			output[i].flush();
			output[i].close();
		}
	}

	private static void printUsage() {
		Config.logHandler.info("java Collector <chID> <SouceAddress> <SourcePort> <FileName>");
		Config.logHandler.info("java -help");
	}

	/**
	 * Any exception from argument parsing, host lookup or the crawl prints the usage text.
	 */
	public static void main(String[] args) {
		Config.logHandler.init();
		try {
			new Collector(args[0],
					new InetSocketAddress(InetAddress.getByName(args[1]), Integer.parseInt(args[2])),
					args[3]).run();
		} catch (Exception e) {
			printUsage();
		}
	}

}
