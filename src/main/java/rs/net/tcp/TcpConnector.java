/*
 * Accepts incoming TCP connections and opens outgoing ones, using a small handshake on each
 * socket. acceptIncoming must run first: it stores the channel manager, binds the server socket
 * and starts the accept thread, which hands each accepted socket to its own ConnectionHandler
 * thread. The outgoing connect sends a type byte, channel name, listening port and connection id,
 * then reads back the four address bytes the peer saw and a boolean telling whether the peer holds
 * the channel. The handler reads that same sequence, dispatches on the first byte and passes
 * accepted sockets to the manager. stopListening ends the accept loop by clearing acceptThread and
 * closing the server socket.
 */
package rs.net.tcp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Collection;
import java.util.Map;

import app.ChannelManager;
import app.Config;
import rs.channel.Channel;
import rs.message.StatusMessage;
import rs.net.Connection;
import rs.net.ConnectionManager;
import rs.net.PacketType;

/**
 * Serves as both the outgoing connection factory and, through run, the body of the accept thread.
 */
public class TcpConnector implements ConnectionManager, Runnable {

	private ServerSocket serverSocket;
	private int localPort;
	private ChannelManager manager;
	private InetAddress localAddress;
	private Thread acceptThread;
	/**
	 * Stays null until a peer reports a non-wildcard address for this node during an outgoing
	 * handshake.
	 */
	private InetSocketAddress globalAddress;
	
	public TcpConnector() {
	}
	
	public void acceptIncoming(ChannelManager manager, InetAddress address, int port) throws IOException {
		this.manager = manager;
		this.localAddress = address;
		this.localPort = port;
		openServerSocket();
		startAcceptThread();
	}

	/**
	 * Starts at most one accept thread; calling it again while acceptThread is set does nothing.
	 */
	public void startAcceptThread() {
		if (acceptThread == null) {
			acceptThread = new Thread(this);
			acceptThread.setName("TCPConnectionCreator");
			acceptThread.start();
		}
	}
	

	/**
	 * Shared by openConnection (CONTROL) and connect (DATA); the handshake it writes is the one
	 * ConnectionHandler.run reads for those two types.
	 */
	private Connection connect(String ch, InetSocketAddress destAddress, int type)
	throws IOException {
		Socket socket = new Socket(); 
		try {
			// The timeout applies to the handshake reads below, so a silent peer fails after 15 s
			// instead of blocking forever.
			socket.setSoTimeout(ConnectionHandler.TIMEOUT_MS);
			socket.connect(destAddress);
			TcpConnection con = new TcpConnection(socket, type);
			DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
			DataInputStream dis = new DataInputStream(socket.getInputStream());
			dos.writeByte(type);
			dos.flush();
			dos.writeUTF(ch);
			dos.writeInt(localPort);
			// The id comes from the new TcpConnection, so the object must exist before this write.
			dos.writeInt(con.getId());
			dos.flush();
			// the peer answers with the address it sees for this node
			byte[] src = new byte[4];
			dis.readFully(src);
			InetAddress addr = InetAddress.getByAddress(src);
			// The reported address replaces globalAddress only when it is not the wildcard and
			// differs from the current one; the port is localPort, which is the port actually
			// bound.
			if (!addr.isAnyLocalAddress() && (this.globalAddress==null || !addr.equals(this.globalAddress.getAddress()))) {
				String before = null;
				if (this.globalAddress!=null) before = this.globalAddress.toString();
				this.globalAddress = new InetSocketAddress(addr, this.localPort);
				Config.logHandler.info("Correct my global address from "+before+" to "+this.globalAddress);
			}
			// A false reply means the peer lacks the channel; the IOException is caught below,
			// closing the socket again, and reaches the caller.
			if (!dis.readBoolean()) {
				socket.close();
				throw new IOException("target doesnt have channel data(ch."+ch+")");
			}
			return con;
		} catch (IOException e) {
			socket.close();	// a failed connect or handshake leaves no open socket
			throw e;
		}
	}
	
	public Connection openConnection(String ch, InetSocketAddress destAddress) throws IOException {
		return connect(ch, destAddress, PacketType.CONTROL);
	}

	public Connection connect(String ch, InetSocketAddress destAddress) throws IOException {
		return connect(ch, destAddress, PacketType.DATA);
	}

	/**
	 * Returns true only if a PROBE byte can be sent and one reply byte read back; any exception,
	 * including a null-free connect failure, yields false.
	 */
	public boolean isReachable(InetSocketAddress address) {
		if (address!=null) {
			Socket socket = null;
			try {
				socket = new Socket();
				socket.connect(address);
				// Set after connect, so it limits only the wait for the reply byte.
				socket.setSoTimeout(ConnectionHandler.TIMEOUT_MS);
				DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
				DataInputStream dis = new DataInputStream(socket.getInputStream());
				dos.writeByte(PacketType.PROBE);
				dos.flush();
				dis.readByte();
				dos.close();
				dis.close();
				socket.close();
				return true;
			} catch (Exception e) {
				Config.logHandler.finest("NetworkCheck: requestor node seems to be PORT0.");
				try {
					if (socket != null) socket.close();
				} catch (IOException ioe) {
				}
			}
		}
		return false;
	}

	public InetSocketAddress getLocalAddress() {
		return (InetSocketAddress) serverSocket.getLocalSocketAddress();
	}

	public InetSocketAddress getGlobalAddress() {
		return this.globalAddress;
	}
	
	/**
	 * Clearing acceptThread makes run's loop condition fail, and closing the server socket breaks
	 * a blocked accept with a SocketException so the loop can see that.
	 */
	public void stopListening() {
		if (acceptThread!=null) {
			Thread lAcceptThread = acceptThread;
			acceptThread.interrupt();
			acceptThread = null;
			closeServerSocket(serverSocket);
			// wait until the port is free
			try {
				// Waits at most one second for the accept thread to finish closing the port.
				lAcceptThread.join(1000);
			} catch (InterruptedException e) {
			}
		}
	}

	private void openServerSocket() throws IOException {
		try {
			serverSocket = new
				ServerSocket();
			// Reuse is set before bind so a restart can bind a port still held by lingering closed
			// connections.
			serverSocket.setReuseAddress(true);
			// The backlog lets up to 200 pending connections queue before accept takes them.
			serverSocket.bind(new InetSocketAddress(localAddress, localPort), 200);
			Config.logHandler.info("Setting local server: "+localAddress+":"+localPort);
			// Re-read so that a requested port of 0 becomes the port the system actually chose.
			this.localPort = serverSocket.getLocalPort();
		} catch (IOException ioe) {
			Config.logHandler.error("TCPConnectionCreator#initSocket", ioe);
			throw ioe;
		}
	}

	public void run() {
		Socket socket = null;
		try {
			Config.logHandler.info("Start up local server("+serverSocket.getLocalSocketAddress()+")");
			// Loops only while this thread is still the registered acceptThread, so stopListening
			// ends it.
			while (this.acceptThread==Thread.currentThread()) {
				try {
					socket = serverSocket.accept();
				} catch (SocketException se){
					Config.logHandler.error("TCPConnectionCreator#run", se);
					// After a failed accept the handler below gets null and returns at once, and
					// the loop re-checks whether it should stop.
					socket = null;
				}
				(new ConnectionHandler(socket)).start();
			}
			
		} catch (IOException ioe) {
			Config.logHandler.error("TCPConnectionCreator#run", ioe);
		}catch (Exception e) {
			Config.logHandler.error("TCPConnectionCreator#run", e);
		} finally {
			closeServerSocket(serverSocket);
		}
		Config.logHandler.info("close LocalServer");
	}
	
	private void closeServerSocket(ServerSocket sock){
		if (sock != null) {
			try {
				sock.close();
			} catch (IOException ioe) {
				Config.logHandler.error("TCPConnectionCreator#closeServerSocket", ioe);
			}
		}
	}
	
	public int getLocalPort() {
		return this.localPort;
	}

	class ConnectionHandler extends Thread{
		/**
		 * Also used by the outgoing side as its read timeout.
		 */
		private static final int TIMEOUT_MS = 15000;
		private Socket socket;

		protected ConnectionHandler(Socket sock){
			this.socket = sock;
		}
		
		public void run() {
			if (socket==null || !socket.isConnected()) return;
			String ch;
			int port, id;
			DataInputStream in;
			DataOutputStream out;
			try {
				this.socket.setSoTimeout(TIMEOUT_MS);
				in = new DataInputStream(socket.getInputStream());
				out = new DataOutputStream(socket.getOutputStream());

				byte conType = in.readByte();
				
				if (conType==PacketType.CONTROL || conType==PacketType.DATA) {
					ch = in.readUTF();
					port = in.readInt();
					id = in.readInt();
					// Sends back the first four bytes of the address this node sees for the
					// caller; connect reads them to learn its own global address.
					out.write(this.socket.getInetAddress().getAddress(), 0, 4);
					out.flush();
					if (manager.hasChannel(ch)) {
						// A CONTROL connection is refused with false when the channel already has
						// more neighbors than Config.maxNeighborSize.
						if (conType==PacketType.CONTROL && ((Channel) manager.getChannels().get(ch)).getNeighbors().size() > Config.maxNeighborSize) {
							Config.logHandler.info("reject connection because of over max neibour size("+Config.maxNeighborSize+"): "+((Channel) manager.getChannels().get(ch)).getNeighbors().size());
							out.writeBoolean(false);
							out.flush();
							closeSocket(socket);
						} else if (conType==PacketType.DATA && ((Channel) manager.getChannels().get(ch)).getNeighborManager()!=null && ((Channel) manager.getChannels().get(ch)).getNeighbors().size() > ((Channel) manager.getChannels().get(ch)).getNeighborManager().getNeighborCount()*2) {
							Config.logHandler.info("cut connection because of over max lower size("+((Channel) manager.getChannels().get(ch)).getNeighborManager().getNeighborCount()+"): "+((Channel) manager.getChannels().get(ch)).getNeighbors().size());
							out.writeBoolean(true);
							out.flush();
							closeSocket(socket);
						} else {
							out.writeBoolean(true);
							out.flush();
							Connection con = new TcpConnection(this.socket, port, id, conType);
							manager.addClientConnection(ch, con);
						}
					} else {
						Config.logHandler.info("cut connection because of not having channel data("+ch+")");
						out.writeBoolean(false);
						out.flush();
						closeSocket(socket);
					}
				} else if (conType==PacketType.BACKUP) {
					ch = in.readUTF();
					// Ownership of the socket passes to the manager; no reply is written.
					manager.addBackupSocket(ch, this.socket);
				} else if (conType==PacketType.PROBE) {
					// check connection from node who want join this node.
					out.writeBoolean(true);
					closeSocket(socket);
				} else if (conType==PacketType.CRAWLER) {
					ch = in.readUTF();
					if (manager.hasChannel(ch)) {
						out.writeBoolean(true);
						out.flush();
						// Crawler connections carry no port or id in the handshake, so port 0 and
						// this socket's local port are used instead.
						Connection con = new TcpConnection(this.socket, 0, socket.getLocalPort(), conType);
						manager.addClientConnection(ch, con);
					} else {
						Config.logHandler.info("cut connection because of not having channel data("+ch+")");
						out.writeBoolean(false);
						out.flush();
						closeSocket(socket);
					}
				} else if (conType==PacketType.STATUS && !Config.applicationMode) { // "status" request
					// The five bytes after the type byte must match these fixed values; otherwise
					// the handler returns without writing anything.
					if (in.readByte()==116 && in.readByte()==97 && in.readByte()==116 && in.readByte()==117 && in.readByte()==115) {
						Map chs = manager.getChannels();
						String chlist = "";
						// The lock on the channel map keeps it from changing while each channel's
						// status report is appended.
						synchronized (chs) {
							for (Channel c : (Collection<Channel>) chs.values()) {
								StatusMessage st = c.getStats();
								chlist += st.toStatusReport();
							}
						}
						// writeBytes sends only the low byte of each character.
						out.writeBytes(chlist.trim());
						out.flush();
						closeSocket(socket);
					}
				} else {
					Config.logHandler.info("unknown type of connection: "+conType);
					// Thrown so the catch below logs it and closes the socket.
					throw new IOException();
				}

			} catch (IOException ioe) {
				Config.logHandler.error("SocketCreator#run", ioe);
				closeSocket(socket);
			}
		}
		
		private void closeSocket(Socket sock) {
			if(sock != null) {
				try {
					sock.close();
					sock = null;
				} catch (IOException ioe) {
					Config.logHandler.error("SocketCreator#closeSocket", ioe);
				}
			}
		}
	}

}
