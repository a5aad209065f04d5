package rs.util;

import app.ChannelManager;
import app.Config;
import app.RSActionListener;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Accept socket of local address only.
 */
public class CommandServer implements Runnable {
	private Thread serverThread;
	private ServerSocket serverSocket;
	private List commands;
	private ChannelManager client;
	private CommandExecutor executor;
	
	private int slotIds[];
	private int slotStates[];
	
	public CommandServer(final ChannelManager client) {
		this.client = client;
		
		slotIds = new int[10];
		slotStates = new int[10];
		for (int i = 0; i < slotIds.length; ++i) {
			slotIds[i] = -1;
			slotStates[i] = -1;
		}
		
		commands = Collections.synchronizedList(new ArrayList());
		
		openServerSocket(Config.fallbackPort);
	}
	
	public void start() {
		if (serverSocket != null) {
			executor = new CommandExecutor();
			executor.setName("Command Server(Exector)");
			executor.start();

			serverThread = new Thread(this);
			serverThread.setName("Command Server");
			serverThread.start();
		}
	}
	
	public void stop() {
		if (serverThread != null) {
			serverThread.interrupt();
			serverThread = null;
		}
		
		if (executor != null) {
			executor.interrupt();
			executor = null;
		}
		
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
			}
		}
	}
	
	private void openServerSocket(int port) {
		try {
			serverSocket = new ServerSocket(port);
			serverSocket.setReuseAddress(true);
		} catch (IOException e) {
			return;
		}
		
		Config.logHandler.info(
				new StringBuilder("start up CommandReceiver (port:")
				.append(port).append(")").toString());
	}
	
	public void run() {
		String command;
		
		while (true) {
			Socket socket = null;
			try {
				socket = serverSocket.accept();
				InetAddress remoteAddress = socket.getInetAddress();
				if (!remoteAddress.equals( InetAddress.getLocalHost() ) &&
					!remoteAddress.equals( InetAddress.getByName("127.0.0.1") ))
				{
					Config.logHandler.warning("Remote Address is Illegal in CommandReceiver. "
							+ "System close this socket. "
							+ "Remote Address:" + remoteAddress);
					socket.close();
					continue;
				}
				socket.setSoTimeout(5000);
				
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(socket.getInputStream()));
				command = reader.readLine();
				
				reader.close();
				socket.close();
			} catch (Exception e) {
				if (serverSocket.isClosed())
					break;
				else
					continue;
			} finally {
				try {
					if (socket != null)
						socket.close();
				} catch (IOException e) {
				}
			}
			
			//
			// queue the received command line
			// 
			synchronized (commands) {
				commands.add(command);
				commands.notifyAll();
			}
		}
	}
	
	
	private class CommandExecutor extends Thread {
		@Override
		public void run() {
			// ------------------------------------------------------------------
			//   infinity loop
			// ------------------------------------------------------------------
			while (true) {
				String command = null;
				synchronized (commands) {
					if (client == null || commands.size() <= 0) {
						try {
							commands.wait();
						} catch (InterruptedException e) {
							return; // stop()
						}
					} else {
						command = (String) commands.remove(0);
					}
				}
				// carry it out on this node, as a -cast line is
				if (command != null) {
					new RSActionListener().actionPerformed(new ActionEvent(client, ActionEvent.ACTION_FIRST, command));
				}
			}
		}
	}
}
