package rs.manager;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeoutException;

import app.Config;
import rs.algorithm.BandwidthController;
import rs.algorithm.BufferScheduler;
import rs.algorithm.MessageDiffuser;
import rs.algorithm.NeighborConditioner;
import rs.buffer.PeriodicGetter;
import rs.buffer.Segment;
import rs.buffer.SegmentBuffer;
import rs.buffer.SequenceState;
import rs.channel.Channel;
import rs.membership.Member;
import rs.membership.MemberCache;
import rs.message.AliveMessage;
import rs.message.BooleanMessage;
import rs.message.ChatMessage;
import rs.message.DisconnectUpperRequest;
import rs.message.DoubleMessage;
import rs.message.EmptyMessage;
import rs.message.FileMessage;
import rs.message.FlagMessage;
import rs.message.InfoNotice;
import rs.message.IntPairMessage;
import rs.message.MeasureRequest;
import rs.message.Message;
import rs.message.NeighborListMessage;
import rs.message.PeerListReply;
import rs.message.PlaceholderMessage;
import rs.message.PositionMessage;
import rs.message.ReplyRequest;
import rs.message.SessionInfo;
import rs.message.SizedPayloadMessage;
import rs.message.StatusMessage;
import rs.message.ToggleMessage;
import rs.message.VariantMessage;
import rs.net.Connection;
import rs.net.DisconnectReason;
import rs.net.MessageListener;
import rs.util.Md5Hash;
import rs.visualizer.ChatVisualizer;
import rs.visualizer.NeighborVisualizer;

/**
 * Representation of a neighbor.
 */
public class Neighbor implements MessageListener, Runnable {
	/** Flag for upper neighbors. */
	private static final int FLAG_UPPER = 1;

	/** Flag for lower neighbors. */
	private static final int FLAG_LOWER = 2;
	
	/** Flag set when the neighbor reports that it is ready. */
	private static final int FLAG_READY = 4;
	
	/** Flags. */
	private int flags;
	
	/** Flag that indicates the thread is started. */
	private boolean started = false;
	
	/** Thread that is serving this connection. */
	private Thread thread;
	
	/** Buffer map getter periodically gets the partner's buffer map. */
	private PeriodicGetter bufferMapGetter;
	
	/** The channel context. */
	private Channel context;

	/** Connection to the neighbor. */
	private Connection controlConnection;

	/** Another connection that is used to transfer data. */
	private Connection dataConnection;

	/** Upper neighbors. */
	private Map upperNeighbors;

	/** Lower neighbors. */
	private Map lowerNeighbors;

	/** recent delays */
	private List recentDelays = new ArrayList();
	
	/** Address of the neighbor. */
	private final InetSocketAddress address;

	/** Map of the buffer of the neighbor. */
	private SequenceState bufferMap;

	/** The control connection type. */
	private final int CONTROL_TYPE = 1;

	/** FIFO queue of segment requests. */
	private Queue requestQueue;

	/** Whether the request thread is running. */
	private boolean running = true;

	/** Reference to the buffer manager. */
	private SegmentBuffer segmentStore;

	/** The neighbor table. */
	private MemberCache neighborTable;

	/** Scheduler of the buffer data. */
	private BufferScheduler scheduler;

	/** Message handler. */
	private MessageDiffuser messageHandler;

	/** Data request priority controller. */
	private NeighborConditioner conditioner;
	
	/** Network speed controller. */
	private BandwidthController bandwidthController;
	
	/** distance from the broadcast source. */
	private int distance = -1;
	
	/** Object for synchronization. */
	private Object waitLock = new Object();
	
	/** Whether the neighbor is terminating. */
	private boolean closed = false;
	
	/** The creation time of the neighbor. */
	public final long createdAt;
	
	/**
	 * Create a bare neighbor.
	 * @param address A socket address.
	 */
	Neighbor(InetSocketAddress address) {
		// Only address and createdAt are set. Context, connections, maps and the queue stay null,
		// so only methods that use no more than these two fields work on this instance.
		this.address = address;
		
		// The time this neighbor is created
		createdAt = System.currentTimeMillis();
	}
	
	/**
	 * Create a neighbor.
	 * @param conn A connection to this neighbor.
	 * @param context The context of this channel.
	 */
	protected Neighbor(Connection conn, Channel context,
			MemberCache neighborTable, Map upperNeighbors,
			Map lowerNeighbors, MessageDiffuser messageHandler) {
		this.context = context;
		this.controlConnection = conn;
		this.upperNeighbors = upperNeighbors;
		this.lowerNeighbors = lowerNeighbors;
		this.address = conn.getRemoteAddress();
		this.segmentStore = context.getPipeline();
		this.conditioner = context.getNeighborManager().getNeighborSender();
		this.neighborTable = neighborTable;
		this.scheduler = context.getStream();
		this.messageHandler = messageHandler;

		if (conn.getType() == CONTROL_TYPE) {
			requestQueue = new ArrayBlockingQueue(5);		
		} 
		
		// Register this Neighbor as a message listener
		conn.addMessageListener(this);
		
		// Start receiving message
		conn.start();
		
		// Create a network speed controller
		bandwidthController = context.getNeighborManager().getBandwidthLimiter();
		
		// Note the time this neighbor is created
		createdAt = System.currentTimeMillis();
	}
	
	public void registerUpper() {
		int size;
		synchronized (this.upperNeighbors) {
			flags |= FLAG_UPPER;
			this.upperNeighbors.put(getAddress(), this);
			size = this.upperNeighbors.size();
		}
		
		NeighborVisualizer visualizer = context.getNeighborManager().getNeighborVisualizer();
		if (visualizer != null) {
			visualizer.updateNeighborCount(size, -1);
		}
		
		// Only upper registration starts the request thread, and only once. After that, segments
		// are requested only from upper neighbors.
		if (started == false) {
			this.thread = new Thread(this);
			this.thread.start();
			started = true;
		}
	}
	
	public void registerLower() {
		int size;
		synchronized (this.lowerNeighbors) {
			flags |= FLAG_LOWER;
			this.lowerNeighbors.put(getAddress(), this);
			size = this.lowerNeighbors.size();
		}
		
		NeighborVisualizer visualizer = context.getNeighborManager().getNeighborVisualizer();
		if (visualizer != null) {
			visualizer.updateNeighborCount(-1, size);
		}
	}
	
	/**
	 * Receive rate.
	 * @return The read rate of the data connection.
	 */
	public double getIncomingRate() {
		if (dataConnection != null) {
			return dataConnection.getReadRate();
		} else {
			return 0;
		}
	}
	
	/**
	 * Total data size received.
	 * @return Data amount read by the data connection.
	 */
	public int getSlotCount() {
		if (dataConnection != null) {
			return dataConnection.getTotalRead();
		} else {
			return 0;
		}
	}
	
	/**
	 * Sending rate.
	 * @return The write rate of the data connection.
	 */
	public double getOutgoingRate() {
		if (dataConnection != null) {
			return dataConnection.getWriteRate();
		} else {
			return 0;
		}
	}
	
	/**
	 * Total data size sent.
	 * @return Data amount written by the data connection.
	 */
	public int getPriority() {
		if (dataConnection != null) {
			return dataConnection.getTotalWritten();
		} else {
			return 0;
		}
	}
	
	/**
	 * Send rate + receive rate of the data connection.
	 * @return The summed rate.
	 */
	public double getTotalRate() {
		return getIncomingRate() + getOutgoingRate();
	}
	
	/**
	 * Whether the data connection is alive.
	 * @return The result.
	 */
	public boolean isDataConnected() {
		if (dataConnection == null) {
			return false;
		} else {
			return dataConnection.isExpired();
		}
	}
	
	/** Handle requests from this neighbor. */
	public void run() {
		try {
			// Wake up anything waiting on the lock
			synchronized (waitLock) { waitLock.notifyAll(); }
			
			Config.logHandler.finest("Start neighbor: " + address.toString());
			Thread.currentThread().setName("Neighbor: " + address);
			
			// Get information (distance) from this neighbor
			if (context.isSource()) {
				IntPairMessage msg = new IntPairMessage();
				// The source learns the neighbor's distance from the second value of its
				// IntPairMessage reply, which holds the conditioner's capacity.
				IntPairMessage response = (IntPairMessage) controlConnection.sendRequest(msg, Config.messageTimeoutMillis);
				this.distance = response.getSecond();
			} else if (scheduler.getTimeout() > 0) {
				// Get the partner's buffer map periodically
				Config.logHandler.finest("set BMGetter. interval:" + scheduler.getTimeout() );
				// A non-source with a positive scheduler timeout refreshes this neighbor's buffer
				// map at that interval.
				bufferMapGetter = new PeriodicGetter(this, scheduler.getTimeout());
				bufferMapGetter.start();
			}
			
			bufferMap = requestBufferMap();

			while (running) {
				scheduler.addClient(this);
				int seq = 0;
				// Blocks until queueSegmentRequest offers a sequence number and notifies. The
				// queue exists only when the connection given to the constructor had type
				// CONTROL_TYPE.
				synchronized (requestQueue) {
					while (true) {
						Integer requested = (Integer) requestQueue.poll();
						if (requested != null) {
							seq = requested.intValue();
							break;
						} else {
							requestQueue.wait();
						}
					}
				}
				
				try {
					scheduler.addClient(this);
					VariantMessage getSegmentMsg = new VariantMessage(seq);
					long startTime = System.currentTimeMillis();
					VariantMessage receivedMsg = (VariantMessage) controlConnection.sendRequest(getSegmentMsg, Config.messageTimeoutMillis);

					Segment segment = receivedMsg.getObject();
					if (segment != null) {
						//如果是空包，就不评估CBR了。
						if(segment.getSize() > 3072 ) {
							long elapsedTime = System.currentTimeMillis() - startTime;
							
							// Record the transfer time
							synchronized (this.recentDelays) {
								this.recentDelays.add(Long.valueOf(elapsedTime));
								// Keeps only the latest Config.columnCount samples, dropping the
								// oldest first.
								if (this.recentDelays.size() > Config.columnCount) {
									this.recentDelays.remove(0);
								}
							}
							if (elapsedTime > 0) {
								// The rate is in KB per second. For example, 8192 bytes in 500 ms
								// gives 8192 / 1024 / 0.5 = 16.0. The elapsedTime > 0 check keeps
								// a same-millisecond reply from dividing by zero.
								double rate = segment.getSize() / 1024.0 / (elapsedTime / 1000.0);
								this.conditioner.condition(this, rate, false);
								// Send the measured rate to the neighbor
								this.controlConnection.send(new DoubleMessage(rate));
							}
						}
						segment.setSource(address);
						segmentStore.putSegment(segment);
					}
				} catch (TimeoutException x) {
					Config.logHandler.info("Failed to receive a buffer segment #" + seq 
							 + " from neighbor [" + address.toString() + "] because of timeout");
					// On timeout the segment is marked unseen in this neighbor's map, and the
					// neighbor is sent a rate of 0.0. The delay recorded is timeout × columnCount,
					// which pulls the average up hard.
					bufferMap.clearSeen(seq);
					context.incrementSent();
					controlConnection.send(new DoubleMessage(0.0));
					synchronized (this.recentDelays) {
						this.recentDelays.add(Long.valueOf(Config.messageTimeoutMillis * Config.columnCount));
						if (this.recentDelays.size() > Config.columnCount) {
							this.recentDelays.remove(0);
						}
					}
				} catch (IndexOutOfBoundsException e) {
					// no need to do anything here
				} finally {
					// Runs on success, timeout and ignored index errors alike, so the scheduler
					// always gets the sequence number back.
					scheduler.removeRequest(seq);
				}
			}
		} catch (InterruptedException e) {
			Config.logHandler.finest("Neighbor thread interrupted: " + address);
		} catch (IOException e) {
			Config.logHandler.logError("Neighbor#run", e);
		} catch (Exception e) {
			Config.logHandler.logError("Neighbor#run", e);
			Config.logHandler.finest("Close neighbor because of illegal error: " + address);
		}

		// do not forget this one:
		context.incrementDisconnects();
		this.close();
	}
	
	public Connection getControlConnection() {
		return controlConnection;
	}

	public Connection getDataConnection() {
		return dataConnection;
	}
	
	/** Close this neighbor and its connections. */
	public void close() {
		synchronized (this) {
			// The check and the set share one lock, so close runs its body only once. It is called
			// from run, the request methods and onMessage.
			if (closed) return;
			closed = true;
		}

		if (thread != null) {
			thread.interrupt();
			thread = null;
		}
		
		if (scheduler != null) {
			scheduler.removeClient(this);
		}

		if (requestQueue != null) {
			synchronized (requestQueue) {
				// running is cleared while holding the queue lock, so queueSegmentRequest refuses
				// new requests from here on. Sequences still queued are handed back to the
				// scheduler.
				running = false;
				for (Iterator iter = requestQueue.iterator(); iter.hasNext();) {
					int seq = ((Integer) iter.next()).intValue();
					scheduler.removeRequest(seq);
				}
			}
		}

		if (controlConnection != null) {
			Config.logHandler.finest(
					"close connection to neighbor: "
					+ controlConnection.getRemoteAddress());

			controlConnection.close(DisconnectReason.SUCCESS_DISCONNECTION, true);
		}

		if (dataConnection != null) {
			dataConnection.close(DisconnectReason.SUCCESS_DISCONNECTION, true);
		}

		if (bufferMapGetter != null) {
			bufferMapGetter.close();
		}

		NeighborManager nm = context.getNeighborManager();
		// getPriority is the data connection's total written and getSlotCount its total read. Both
		// are 0 when there is no data connection.
		nm.addCountIn(getPriority());
		nm.addCountOut(getSlotCount());
	}

	/** Get the neighbor's buffer map. */
	public SequenceState getBufferMap() {
		return bufferMap;
	}

	/** Request the neighbor's buffer map. */
	public SequenceState requestBufferMap() throws IOException, TimeoutException, InterruptedException {
		SizedPayloadMessage requestMsg = new SizedPayloadMessage();
		SizedPayloadMessage responseMsg = (SizedPayloadMessage) controlConnection.sendRequest(requestMsg, Config.messageTimeoutMillis);
		bufferMap = responseMsg.getPayload();
		
		// Lets the scheduler reconsider requests against the new map.
		scheduler.signal();
		
		return bufferMap;
	}

	/** Send a disconnect message to the peer. */
	public void disconnectUpper() throws IOException {
		DisconnectUpperRequest request = new DisconnectUpperRequest();
		
		this.controlConnection.send(request);
		synchronized (this.upperNeighbors) {
			this.upperNeighbors.remove(this.getAddress());
			// The guard makes sure the bit is set, so subtracting 1 clears exactly FLAG_UPPER.
			if (this.isUpperNeighbor()) {
				this.flags--;
			}
		}
	}
	
	public void disconnectLower() throws IOException {
		PlaceholderMessage request = new PlaceholderMessage();
		synchronized (this.lowerNeighbors) {
			this.lowerNeighbors.remove(this.getAddress());
			if (this.isLowerNeighbor()) {
				this.flags -= FLAG_LOWER;
			}
		}
		this.controlConnection.send(request);
	}
	
	public synchronized void attachConnection(Connection conn) {
		conn.addMessageListener(this);

		if (conn.getType() == CONTROL_TYPE) {
			conn.start();

			// Handle the case where two neighbors simultaneously connect.
			Config.logHandler.finest("Detect double command connection");
			
			// Keep the connection with the larger id.
			if (this.controlConnection.getId() > conn.getId()) {
				conn.close(DisconnectReason.DUPLICATED_CONNECTION, false);
				if (!Config.debugMode) {
					Config.logHandler.finest(
							"cut new connection(address:" + conn.getRemoteAddress() 
							+ "id:" + conn.getId()
							+ ") because of double connection");
				}
			} else {
				this.controlConnection.close(DisconnectReason.DUPLICATED_CONNECTION, false);
				if (!Config.debugMode) {
					Config.logHandler.finest(
							"cut old connection(address:" + this.controlConnection.getRemoteAddress() 
							+ "id:" + this.controlConnection.getId()
							+ ") because of double connection");
				}
				this.controlConnection = conn;
			}
			
		} else {
			// Make the data conn use the same responses as the ctrl conn.
			conn.setResponses(controlConnection.getResponses());
			
			if (dataConnection == null) {
				if (!Config.debugMode) {
				    Config.logHandler.finest("Add DataConnection(" + conn.getRemoteAddress() + ")");
				}
				dataConnection = conn;
				// Wakes a handleRequest call that is waiting for a data connection before it sends
				// a segment.
				synchronized (waitLock) { waitLock.notifyAll(); }
			} else {
				// Handle the case where two neighbors simultaneously
				// attempt to each open a data conn to the other at
				// the same time.
				Config.logHandler.finest("Detect duplicated data connection");
				
				// Keep the connection with the larger id.
				if (dataConnection.getId() > conn.getId()) {
					conn.close(DisconnectReason.DUPLICATED_CONNECTION, false);
					if (!Config.debugMode) {
					    Config.logHandler.finest(
							"cut connection (address:" + conn.getRemoteAddress()
							+ "id:" + conn.getId()
							+ ") because of dupl. connection");
					}
				} else {
					dataConnection.close(DisconnectReason.DUPLICATED_CONNECTION, false);
					if (!Config.debugMode) {
					    Config.logHandler.finest(
							"cut connection (address:" + dataConnection.getRemoteAddress()
							+ "id:" + dataConnection.getId()
							+ ") because of dupl. connection");
					}
					dataConnection = conn;
				}
			}
		}
	}

	public void requestUpper() {
		try {
			BooleanMessage req = new BooleanMessage();
			BooleanMessage res = (BooleanMessage) controlConnection.sendRequest(req, Config.messageTimeoutMillis);
			if (res.getValue()) {
				this.registerUpper();
			} else {
				Config.logHandler.info("REFUSE >>>> RECEIVER");
			}
		} catch (TimeoutException e) {
			Config.logHandler.logError("Neighbor#requestUpper", e);
			this.close();
		} catch (IOException e) {
			Config.logHandler.logError("Neighbor#requestUpper", e);
			this.close();
		} catch (Exception e) {
			Config.logHandler.logError("Neighbor#requestUpper", e);
			this.close();
		}
	}
	
	public void requestLower() {
		try {
			FlagMessage req = new FlagMessage();
			FlagMessage res = (FlagMessage) controlConnection.sendRequest(req, Config.messageTimeoutMillis);
			if (res.getFlag()) {
				this.registerLower();
			} else {
				Config.logHandler.info("REFUSE >>>> LowerNeighbor");
			}
		} catch (TimeoutException e1) {
			close();
		} catch (IOException e1) {
			close();
		} catch (Exception e1) {
			Config.logHandler.logError("Neighbor#requestLower", e1);
			close();
		}
	}

	/**
	 * Ask this neighbor to send a segment.
	 * Only 1 pending request is supported.
	 * @param seq A seg seq.
	 * @return Whether succeeded.
	 */
	public boolean queueSegmentRequest(int seq) {
		synchronized (requestQueue) {
			// Return false if
			// 	1. The request-loop is not running
			// 	2. The queue is already full
			if (!running || requestQueue.size() >= 1) {
				return false;
			}

			try {
				requestQueue.offer(seq);
			} catch (Exception e) {
				// Should not happen in general because of the check above
				return false;
			}
			
			requestQueue.notifyAll();
			return true;
		}
	}

	/** Get the number of segments that can be requested. */
	public int getAvailableSlots() {
		// NOTE: Only 1 request is allowed to a neighbor at a time.
		return 1 - requestQueue.size();
	}

	public InetSocketAddress getAddress() {
		return address;
	}

	public String getHost() {
		return controlConnection.getHostAddress();
	}

	public String getRemoteName() {
		return controlConnection.getHostName();
	}

	public boolean isReady() {
		if ((flags & FLAG_READY) > 0) return true;
		else return false;
	}
	
	public boolean isLowerNeighbor() {
		if ((flags & FLAG_LOWER) > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isUpperNeighbor() {
		if ((flags & FLAG_UPPER) > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	public long getAverageDelay() {
		long sum = 0;
		synchronized (this.recentDelays) {
			if (this.recentDelays.size() == 0) {
				// Returns 20 when there are no samples. Otherwise the mean is truncated, for
				// example 30, 40 and 45 give 115 / 3 = 38.
				return 20;
			}
			for (Iterator i = this.recentDelays.iterator(); i.hasNext(); ) {
				sum += ((Long) i.next()).longValue();
			}
			return sum / this.recentDelays.size();
		}
	}
	
	public void onMessage(final Message msg) {
		if (msg instanceof AliveMessage) {
			context.incrementReconnects();
			// If the nonce is not in the "recently seen" set,
			// handle the message and forward it to neighbors.
			// Otherwise, just ignore the message.
			AliveMessage aliv = (AliveMessage) msg;
			if (!context.getNeighborManager().wasRecentlyRequested(aliv.getNonce())) {
				InetSocketAddress myAddr = context.getNetwork().getLocalAddress();
				Member node = aliv.getNode();
				// This node's own announcement coming back is dropped without being stored or
				// diffused.
				if ((myAddr != null) && myAddr.equals(node.getAddress())) {
					return;
				}
				// An announcement about this neighbor itself updates its hop distance.
				if (node.getAddress().equals(this.address)) {
					this.distance = node.getHops();
				}
				this.neighborTable.addMember(node);
				this.messageHandler.diffuse(this, aliv);
			}
		} else if (msg instanceof ChatMessage) {
			ChatMessage chat = (ChatMessage) msg;
			// The TTL is decremented before the check. A message that arrives with TTL 1 is shown
			// locally but not forwarded.
			chat.decrementTtl();
			int timeout = chat.getTtl();
			// If the nonce is not in the "recently seen" set, handle the
			// message. Otherwise, just ignore the message.
			if (!context.getNeighborManager().
					wasRecentlyRequested(chat.getNonce())) {
				ChatVisualizer visualizer = context.getNeighborManager().getChatVisualizer();
				if (visualizer != null) {
					visualizer.appendLine(chat.getText());
				}
				// Forward to the upper neighbors only while the counter has not run out
				if (timeout <= 0) {
					return;
				}
				// The uppers are copied while locked, so the sends run without holding the map.
				Neighbor[] neighbors = null;
				synchronized (this.upperNeighbors) {
					neighbors = new Neighbor[this.upperNeighbors.size()];
					this.upperNeighbors.values().toArray(neighbors);
				}
				for (int i = 0; i < neighbors.length; i++) {
					try {
						// This compares through Neighbor.equals with an address, which skips the
						// neighbor the message came from.
						if (!neighbors[i].equals(this.address)) {
							neighbors[i].getControlConnection().send(chat);
						}
					} catch (IOException e) {
					}
				}
			}
		} else if (msg instanceof PositionMessage) {
			// A neighbor tells me its buffer position.
			// Update the neighbor's bufferMap to let the scheduler request
			// the latest segment to it
			int packedPositions = ((PositionMessage) msg).getXPos();
			int latestSeq = ((PositionMessage) msg).getYPos();
			// The new map is built from the packed positions and the previous map, and then the
			// latest sequence is marked seen.
			bufferMap = new SequenceState(packedPositions, bufferMap);
			bufferMap.markSeen(latestSeq);
			scheduler.wakeUp();
		} else if (msg instanceof FileMessage) {
			try {
				NeighborVisualizer visualizer = context.getNeighborManager().getNeighborVisualizer();
				if (visualizer != null) {
					// The name is the MD5 hex of host and port, so each neighbor's file replaces
					// its previous one.
					String fileName = Md5Hash.hexDigest(address.getAddress().getCanonicalHostName() + "_" + address.getPort());
					fileName = Config.applicationPath + fileName;
					BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(fileName));
					try {
						out.write(((FileMessage) msg).getData());
						out.flush();
					} finally {
						out.close();
					}
					visualizer.showNeighborFile(this, fileName);
				}
			} catch (FileNotFoundException e) {
				Config.logHandler.logError("Neighbor#receiveAsyncMessage", e);
			} catch (IOException e) {
				Config.logHandler.logError("Neighbor#receiveAsyncMessage", e);
			} catch (Exception e) {
				Config.logHandler.logError("Neighbor#receiveAsyncMessage", e);
			}
		} else if (msg instanceof DoubleMessage) {
			this.conditioner.condition(this, ((DoubleMessage) msg).getValue(), true);
		} else if (msg instanceof EmptyMessage) {
			// Marks the neighbor ready. This lets the source accept it past capacity in
			// handleRequest.
			flags |= FLAG_READY;
		} else if (msg instanceof ReplyRequest) {
			ReplyRequest gpm = (ReplyRequest) msg;
			neighborTable.addMember(gpm.getMember());
		} else if (msg instanceof DisconnectUpperRequest) {
			// the peer dropped this node from its uppers: drop it from the lowers
			synchronized (this.lowerNeighbors) {
				this.lowerNeighbors.remove(this.getAddress());
				flags &= ~FLAG_LOWER;
			}
			// The neighbor is closed only when it plays neither role any more.
			if (!this.isUpperNeighbor()) close();
		} else if (msg instanceof PlaceholderMessage) {
			// the peer dropped this node from its lowers: drop it from the uppers
			synchronized (this.upperNeighbors) {
				this.upperNeighbors.remove(this.getAddress());
				flags &= ~FLAG_UPPER;
			}
			// Same rule as above, with the roles swapped.
			if (!this.isLowerNeighbor()) close();
		}
	}
	
	public Message handleRequest(Message request) {
		Message response = null;
		
		if (request instanceof ToggleMessage) {
			(new ReachabilityProbe(
					request.getConnection().getRemoteAddress(),
					request.getId()))
				.start();
		} else if (request instanceof BooleanMessage) {
			int lnSize = this.lowerNeighbors.size();
			// When this node is the source and has more lower neighbors than the conditioner's
			// capacity, the request is refused. A neighbor that has sent an EmptyMessage, and so
			// is ready, is still accepted.
			if (context.isSource() && lnSize > this.conditioner.getCapacity()) {
				Config.logHandler.info("Lower neighbor connection num is too many. size:" + lnSize);
				if (!this.isReady()) {
					return new BooleanMessage(false);
				}
			}
			response = new BooleanMessage(true);

			// Accepting the request makes this node a lower neighbor of the requester.
			// registerLower does not start the request thread.
			registerLower();
			
		} else if (request instanceof FlagMessage) {
			response = new FlagMessage(true);
			registerUpper();
		} else if (request instanceof PeerListReply) {
			int num = ((PeerListReply) request).getRequestedCount();
			Member[] members = neighborTable.selectMembers(num);
			response = new PeerListReply(members);
		} else if (request instanceof SizedPayloadMessage) {
			SequenceState bufferMapSnapshot = this.segmentStore.snapshot();
			response = new SizedPayloadMessage(bufferMapSnapshot);
		} else if (request instanceof InfoNotice) {
			response = new InfoNotice(context.getPipeline().getRequester().getHeader());
		} else if (request instanceof VariantMessage) {
			int segSeq = ((VariantMessage) request).getIndex();
			Segment segment = segmentStore.getSegment(segSeq);
			
			// Wait a little for the data connection if it is not there yet
			int cnt = 2;
			while (true) {
				if (dataConnection != null) {
					// The reply goes out on the data connection from its own thread, tagged with
					// this request's id, so null is returned here to send nothing back on the
					// control connection.
					DataSender ds = new DataSender(new VariantMessage(segment), request.getId());
					(new Thread(ds)).start();
					return null;
				}
				if (--cnt <= 0) {
					return null;
				}
				try {
					synchronized (waitLock) { waitLock.wait(3000); }
				} catch (InterruptedException e) {}
			}
		} else if (request instanceof NeighborListMessage) {
			Member[] peers = null;
			synchronized (this.lowerNeighbors) {
				peers = new Member[this.lowerNeighbors.size()];
				int i = 0;
				for (Iterator it = this.lowerNeighbors.values().iterator(); it.hasNext(); ) {
					Neighbor nb = (Neighbor) it.next();
					peers[i++] = new Member(nb.address);
				}
			}
			response = new NeighborListMessage(peers);
		} else if (request instanceof StatusMessage) {
			response = context.getStats();
		} else if (request instanceof IntPairMessage) {
			response = new IntPairMessage(conditioner.getWeight(), conditioner.getCapacity());
		} else if (request instanceof MeasureRequest) {
			// Reply back a fixed value
			response = new MeasureRequest(Config.protocolVersion);
		} else if (request instanceof SessionInfo) {
			SequenceState pageInfo = this.segmentStore.createSnapshot();
			// The reply holds the configured buffer time, the pool size and the first sequence in
			// the current snapshot.
			response = new SessionInfo(
					Config.bufferTime, Config.poolSize, pageInfo.getFirstSeq());
		} else {
			Config.logHandler.finest("receive unknown message:" + request);
		}
		return response;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof Neighbor) {
			// A neighbor equals another Neighbor, a Member or an InetSocketAddress that has the
			// same address.
			return ((Neighbor) o).address.equals(address);
		} else if (o instanceof Member) {
			return ((Member) o).getAddress().equals(address);
		} else if (o instanceof InetSocketAddress) {
			return ((InetSocketAddress) o).equals(address);
		} else {
			return false;
		}
	}
	
	public int getDistance() {
		return distance;
	}
	
	/** Inner class to executes actual data sending. */
	private class DataSender implements Runnable {
		private VariantMessage request;
		private long timestamp;
		
		DataSender(VariantMessage reply, long ts) {
			this.request = reply;
			this.timestamp = ts;
		}
		
		public void run() {
			try {
				long startTime = System.currentTimeMillis();
				// Check the data-priority (if bandwidthController is not null)
				if (bandwidthController != null && request.getObject() != null) {
					// May block to pace the send according to the segment size before the reply is
					// written.
					bandwidthController.control(request.getObject().getSize());
				}
				long elapsedTime = System.currentTimeMillis() - startTime;
				dataConnection.sendReply(request, timestamp);
			} catch (IOException e) {
				Config.logHandler.logError("DataSender#run", e);
			}
		}
	}
	
	/** Class to probe target. */
	private class ReachabilityProbe extends Thread {
		private InetSocketAddress target;
		private long timeout;
		
		public ReachabilityProbe(InetSocketAddress target, long timeout) {
			this.target = target;
			this.timeout = timeout;
		}
		
		@Override
		public void run() {
			try {
				boolean ret = context.getNeighborManager().connectRequestingLower(target);
				ToggleMessage resp = new ToggleMessage(ret);
				controlConnection.sendReply(resp, timeout);
			} catch (Exception e) {}
		}
	}
	
}
