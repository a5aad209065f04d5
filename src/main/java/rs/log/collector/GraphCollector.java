/*
 * Crawls a channel's overlay from one starting peer and records neighbor links as undirected
 * edges, which it can then write as a Pajek graph file. collect resets the visited set and the
 * edge list, then runs crawl. crawl opens a crawler TCP connection to a peer, asks for its peer
 * list and its neighbor list, adds one edge per neighbor, and recurses depth-first into each
 * listed peer not yet visited. Peers that are unreachable, time out or lack the channel are
 * skipped silently. collect returns the internal edge list itself, so a later collect call clears
 * that same list.
 */
package rs.log.collector;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeoutException;

import app.Config;
import rs.membership.Member;
import rs.message.NeighborListMessage;
import rs.message.PeerListReply;
import rs.net.DisconnectReason;
import rs.net.PacketType;
import rs.net.Connection;
import rs.net.tcp.TcpConnection;

/**
 * グラフデータを收集する
 */
public class GraphCollector{

  /**
   * Every InetSocketAddress that crawl has attempted, reached or not, so each peer is contacted at
   * most once per collect.
   */
  private List visited = new ArrayList();

  /**
   * HopPair entries whose endpoints are "ip:port" strings built by addressKey.
   */
  private List edges = new ArrayList();

  public GraphCollector(){
  }

  /**
   * Synchronized so that two collect runs cannot interleave their clears and additions on the
   * shared lists.
   */
  public synchronized List collect(int chId, InetSocketAddress address){
    visited.clear();
    edges.clear();
    crawl(chId, address);
    return edges;
  }
  
  private void crawl(int chId, InetSocketAddress address){
    //Visitedなら何もしない
    if(visited.contains(address))return ;
    visited.add(address);
    Connection con = null;
    try {
      con = connect(chId, address);
      Config.logHandler.info("connect " + address);
      // Each request waits up to 5000 ms. A timeout or I/O error skips the rest of this peer,
      // including its recursion.
      PeerListReply reply = (PeerListReply)con.sendRequest(new PeerListReply(100),5000);
      final NeighborListMessage neighbors=(NeighborListMessage) con.sendRequest(new NeighborListMessage(),5000);
      Member neighborAddresses[] = neighbors.getEntries();
      if(neighborAddresses!=null){
        for(int i=0;i<neighborAddresses.length;i++){
          // Edges come from the neighbor list while recursion follows the peer list, so a peer
          // named only as a neighbor gets edges but is never crawled itself.
          addEdge(addressKey(address), addressKey(neighborAddresses[i].getAddress()));
        }
      }
      Member peers[] = reply.getMembers();
      // Recursion runs while this peer's connection is still open, because it is closed only in
      // finally. Each level of the depth-first chain therefore holds one open connection.
      for(int i=0;i<peers.length;i++){
        crawl(chId, peers[i].getAddress());
      }
    } catch (IOException e) {
      //unreachable peers are skipped
    } catch (TimeoutException e) {
    } catch (InterruptedException e) {
    }finally{
      // The connection is closed whether the requests succeeded or threw.
      if(con!=null){
        con.close(DisconnectReason.SUCCESS_DISCONNECTION, false);
      }
    }
  }
  
  /**
   * Scans the whole list in both directions, so after A–B is stored, addEdge(B, A) adds nothing.
   */
  private void addEdge(String address1, String address2){
    synchronized(edges){
      boolean addFlag = true;
      //an edge is stored only once, whichever direction it was found in
      Iterator ei = edges.iterator();
      while(ei.hasNext()){
        HopPair p = (HopPair)ei.next();
        if(p.getSource().equals(address1)&&p.getTarget().equals(address2))addFlag=false;
        if(p.getSource().equals(address2)&&p.getTarget().equals(address1))addFlag=false;
      }
      if(addFlag){
        HopPair pair = new HopPair(address1, address2);
        edges.add(pair);
      }
    }
  }
  
  private String addressKey(InetSocketAddress a){
    // Keys use the numeric IP text, so a peer reached by name and by address maps to the same
    // vertex.
    return a.getAddress().getHostAddress()+":"+a.getPort();
  }
  
  /**
   * Handshake: one CRAWLER type byte, flushed, then the channel id as a UTF string, then one
   * boolean telling whether the peer holds that channel.
   */
  private Connection connect(int chId, InetSocketAddress peerAddress)throws IOException{
    Socket socket = new Socket();
    boolean hasChannel;
    try{
      // The 5000 ms timeout governs reads such as the boolean reply; connect is called without its
      // own timeout argument.
      socket.setSoTimeout(5000);
      socket.connect(peerAddress);
      DataOutputStream o = new DataOutputStream(socket.getOutputStream());
      DataInputStream in = new DataInputStream(socket.getInputStream()); 
      o.writeByte(PacketType.CRAWLER);
      o.flush();
      o.writeUTF(String.valueOf(chId));
      hasChannel = in.readBoolean();
    }catch(IOException e){
      // The socket is closed before rethrowing so a failed handshake does not leave it open.
      socket.close();
      throw e;
    }
    if(hasChannel){
      Connection con = new TcpConnection(socket, 3);
      con.start();
      return con;
    }else{
      socket.close();
      // Signalled as IOException so crawl treats a peer without the channel like an unreachable
      // one.
      throw new IOException("target doesnt have channel data(ch."+chId+")");
    }
  }
  
  /**
   * The vertex list starts with the collector address, if given, so it is vertex 1 even when no
   * edges were found. Edge endpoints follow in order of first appearance.
   */
  public void writePajek(List hops,String filename, InetSocketAddress collector){
    File file = new File(filename);
    BufferedWriter writer = null;
    //Vertices
    ArrayList v = new ArrayList();
    if(collector!=null){
      v.add(collector.getAddress().getHostAddress()+":"+collector.getPort());
    }
    if(hops!=null){
	    Iterator i = hops.iterator();
	    while(i.hasNext()){
	      HopPair hop = (HopPair)i.next();
	      //src
	      if(!v.contains(hop.getSource()))v.add(hop.getSource());
	      //dist
	      if(!v.contains(hop.getTarget()))v.add(hop.getTarget());
	    }
    }
    try {
      writer = new BufferedWriter(new FileWriter(file));
      // Lines end in CRLF. Vertices are numbered from 1 in list order and quoted.
      writer.write("*Vertices "+v.size()+"\r\n");
      int i = 1;
      Iterator ii = v.iterator();
      while(ii.hasNext()){
        String name = (String)ii.next();
        writer.write(i+" "+"\""+name+"\""+"\r\n");
        i++;
      }
    
      //Edges
      writer.write("*Edges"+"\r\n");
      if(hops!=null){
	      ii = hops.iterator();
	      while(ii.hasNext()){
	        HopPair hop = (HopPair)ii.next();
	        //src
	        int srcn = v.indexOf(hop.getSource());
	        //dist
	        int distn = v.indexOf(hop.getTarget());
	        //Add
	        int f = srcn+1;
	        // Pajek indices are 1-based, hence the +1. Example: with vertices [A, B, C], the hop
	        // B–C is written as "2 3".
	        int to = distn+1;
	        writer.write(f+" "+to+"\r\n");
	      }
      }
      writer.write("\r\n");
      writer.flush();
    } catch (IOException error) {
      // Write errors are printed rather than rethrown, so a partly written file may remain.
      error.printStackTrace();
    }finally{
      if(writer!=null){
        try {
          writer.close();
        } catch (IOException error1) {
          error1.printStackTrace();
        }
      }
    }
  }
  
  private static void printUsage(){
    Config.logHandler.info("java GraphCollector <chID> <SouceAddress> <SourcePort> <FileName>");
    Config.logHandler.info("java -help");
  }

  /**
   * Expects the channel id, host, port and output file in that order. Any failure, including a
   * missing argument or bad number, ends by printing the usage.
   */
  public static void main(String[] args){
    Config.logHandler.init();
    try {
      InetSocketAddress source = new InetSocketAddress(InetAddress.getByName(args[1]), Integer.parseInt(args[2]));
      GraphCollector collector = new GraphCollector();
      collector.writePajek(collector.collect(Integer.parseInt(args[0]), source), args[3], source);
    } catch (Exception e) {
      printUsage();
    }
  }
  
  
}
