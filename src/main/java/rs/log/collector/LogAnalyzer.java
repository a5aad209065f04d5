/*
 * Reads a channel id and a list of peer addresses from a text file, asks each peer once for its
 * status over the same handshake Collector uses, and writes totals to an output file. Unlike
 * Collector it follows no neighbour links and keeps no per-peer record. Counters live only inside
 * analyze, and the constructor opens both files that analyze closes, so one instance serves one
 * run.
 */
package rs.log.collector;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;

import app.Config;
import rs.message.StatusMessage;
import rs.net.Connection;
import rs.net.DisconnectReason;
import rs.net.PacketType;
import rs.net.tcp.TcpConnection;
import rs.util.StringSplitter;

public class LogAnalyzer {

	/**
	 * Lower than Collector's 50: a peer counts as playing when its download segment value exceeds
	 * 30, so 31 counts and 30 does not.
	 */
	private final static int playThreshold = 30;
	private BufferedReader input;
	private PrintStream output;
	
	public LogAnalyzer(String inputFile, String outputFile)
		throws IOException{
		openFiles(inputFile, outputFile);
	}
	
	private void openFiles(String inputFileName, String outputFileName)
		 throws IOException{
		
		File inputFile = new File(inputFileName);
		File outputFile = new File(outputFileName);
		input = new BufferedReader(
				new FileReader(inputFile));
		output = new PrintStream(
				new BufferedOutputStream(
					new FileOutputStream(outputFile)));
	}
	
	public void analyze(){
		int accessNum = 0;
		int failNum = 0;
		long playSegmentNum = 0;
		long notPlaySegmentNum = 0;
		int playNodeNum = 0;
		int bufferingNum = 0;
		long aliveMessageNum = 0;
		int neighborNum = 0;

		try{
			// first line is the channel id, each further line is host:port
			int channelId = Integer.parseInt(input.readLine());
			String aItem = input.readLine();
			
			long time = System.currentTimeMillis();
			while(aItem != null){
				// Lines that fail to parse or resolve are printed and skipped before accessNum is
				// incremented, so they count neither as accesses nor as failures.
				try{
					String[] addressPair = StringSplitter.splitByChar(aItem, ':');
					InetAddress address = InetAddress.getByName(addressPair[0]);
					int port = Integer.parseInt(addressPair[1]);
					Config.logHandler.info("access "+address+":"+port);
					Connection connection = null;
					try{
						accessNum++;
						connection = 
							connectChannel(channelId, new InetSocketAddress(address, port));
						StatusMessage statusMessage = (StatusMessage)
							connection.sendRequest(new StatusMessage(), 5000);
						playSegmentNum += statusMessage.getPlaySegment();
						notPlaySegmentNum += statusMessage.getNotPlaySegment();
						if(!statusMessage.getReady())
							bufferingNum++;
						if(statusMessage.getDownloadSegment() > playThreshold)
							playNodeNum++;
						// As in Collector, the alive message total is taken from the buffer size
						// field.
						aliveMessageNum += statusMessage.getBufferSize();
						neighborNum += statusMessage.getNeighborSize();
						Config.logHandler.info("success");
					}catch(Exception e){
						// Any failure after parsing counts as one failure, including a refused
						// channel, a timeout or a reply of another type.
						failNum++;
						Config.logHandler.info("couldnt access "+address+":"+port);
					}finally{
						if(connection != null)
							connection.close(DisconnectReason.SUCCESS_DISCONNECTION, false);
					}
				}
				catch(Exception e){
					e.printStackTrace();
				}
				aItem = input.readLine();
			}
		
			output.println("create Date:"+ new Date().toString());
			// Elapsed time covers only the address loop, measured after the channel line was read.
			output.println("calcTime:"+(System.currentTimeMillis() - time)+"msec");
			output.println("access num:"+accessNum);
			output.println("fail to acceess num:"+failNum);
			output.println("buffering:"+bufferingNum);
			output.println("play node:"+playNodeNum);	
			output.println("play segment:"+playSegmentNum);
			output.println("not play segment:"+notPlaySegmentNum);
			output.println("alive message num:"+aliveMessageNum);
			output.println("neighbor num:"+neighborNum);
			output.flush();
			output.close();
		
		}catch(IOException e){
			e.printStackTrace();
		}finally{
			output.close();
			try{
				input.close();
			}catch(IOException e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Same handshake as Collector.openChannel, except that the integer channel id is sent as its
	 * decimal string, so 7 goes out as "7".
	 */
	private Connection connectChannel(int channelId, InetSocketAddress address)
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
			out.writeUTF(String.valueOf(channelId));
			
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
	 * Arguments are the input list file and the output file; a constructor failure, such as a
	 * missing input file, prints the usage.
	 */
	public static void main(String[] args) {
		Config.logHandler.init();
		try {
			new LogAnalyzer(args[0], args[1]).analyze();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("java LogAnalyzer <input file> <output file>");
		}
	}
}
