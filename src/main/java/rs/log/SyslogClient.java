/*
 * Formats messages as syslog datagrams and sends them over UDP to one configured address and, for
 * membership events, to a list of extra destinations. All state is static. configure sets the tag,
 * facility, address and port and opens the socket; until it has run, send and log do nothing,
 * because send returns silently while the socket is null or closed. addDestination parses
 * "host:port" strings into the shared destinations list, clearDestinations swaps in an empty list,
 * and close releases the socket so later sends are dropped. Send failures are logged and never
 * thrown.
 */
package rs.log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.logging.Level;

import app.Config;

/**
 * SyslogClient<br>
 * Sends log messages over UDP using the syslog protocol.
 * 
 */
public class SyslogClient {

	/**
	 * Severities 0 to 7 fit in the low three bits of a priority, and SEVERITY_MASK selects exactly
	 * those bits.
	 */
	public static final int SEVERITY_EMERG   = 0;
	public static final int SEVERITY_ALERT   = 1;
	public static final int SEVERITY_CRIT    = 2;
	public static final int SEVERITY_ERR     = 3;
	public static final int SEVERITY_WARNING = 4;
	public static final int SEVERITY_NOTICE  = 5;
	public static final int SEVERITY_INFO    = 6;
	public static final int SEVERITY_DEBUG   = 7;
	public static final int SEVERITY_MASK    = 7;

	/**
	 * Facility codes are stored already shifted left by three so they can be OR'd with a severity;
	 * for example FACILITY_LOCAL0 is 16<<3 = 128.
	 */
	public static final int FACILITY_KERN   = (0<<3);
	public static final int FACILITY_USER   = (1<<3);
	public static final int FACILITY_MAIL   = (2<<3);
	public static final int FACILITY_DAEMON = (3<<3);
	public static final int FACILITY_AUTH   = (4<<3);
	public static final int FACILITY_SYSLOG = (5<<3);
	public static final int FACILITY_LPR    = (6<<3);
	public static final int FACILITY_NEWS   = (7<<3);
	public static final int FACILITY_UUCP   = (8<<3);
	public static final int FACILITY_CRON   = (15<<3);

	public static final int FACILITY_LOCAL0 = (16<<3);
	public static final int FACILITY_LOCAL1 = (17<<3);
	public static final int FACILITY_LOCAL2 = (18<<3);
	public static final int FACILITY_LOCAL3 = (19<<3);
	public static final int FACILITY_LOCAL4 = (20<<3);
	public static final int FACILITY_LOCAL5 = (21<<3);
	public static final int FACILITY_LOCAL6 = (22<<3);
	public static final int FACILITY_LOCAL7 = (23<<3);

	/**
	 * 0x3f8 keeps bits 3 to 9, so any severity bits mixed into a facility value are cleared before
	 * encodePriority ORs in the severity.
	 */
	public static final int FACILITY_MASK = 0x3f8;
	public static final int OPTION_PID    = 1;
	public static final int OPTION_CONS   = 2;
	public static final int OPTION_NDELAY = 8;
	public static final int OPTION_NOWAIT = 16;
	public static final int DEFAULT_PORT = 5140;
  
  
  /**
   * Holds SocketAddress entries, built as InetSocketAddress by addDestination. clearDestinations
   * replaces the whole list, so code holding the old reference keeps seeing the old entries.
   */
  public static LinkedList destinations = new LinkedList();
  
  private static String tag = null;
  private static int port;
  private static int facility;
  private static InetAddress address = null;
  /**
   * Overwritten on every send; it is only touched inside the synchronized send method.
   */
  private static DatagramPacket packet= null;
  private static DatagramSocket socket = null;
  
  private SyslogClient() {
  }
  
  /**
   * Configures the syslog client.
   * @param tag
   * @param facility
   * @param address
   * @param port
   * @throws IOException
   */
  public static void configure(String tag, int facility, InetAddress address, int port)throws IOException{
    // A null tag falls back to the name of the thread calling configure, fixed at that moment
    // rather than per message.
    if(tag==null) {
	    SyslogClient.tag = Thread.currentThread().getName();
	  } else SyslogClient.tag = tag;
    SyslogClient.port = port;
    SyslogClient.facility = facility;
    SyslogClient.address = address;
    // The new socket binds to an ephemeral local port; only the destination address and port come
    // from the arguments.
    socket = new DatagramSocket();
  }
  
  /**
   * log always sends at critical severity; callers that want another level use send directly.
   */
  public synchronized static void log(String event, String message){
    send(SEVERITY_CRIT, event, message);
  }
  
  public synchronized static void send(
      int severity, 
      String event, 
      String message){

		if (socket==null || socket.isClosed()) return;
    int index = 0;
    // The event is folded into the text as "[event]message", and this prefixed form is both sent
    // and written to the local log.
    message = new StringBuilder("[").append(event).append("]").append(message).toString();
    int priority = encodePriority(facility, severity);
    // The size counts four fixed bytes, the tag bytes, the message bytes and one terminator, and
    // the priority digits are added at allocation. Example: LOCAL0|CRIT = 130, tag "main" (4) and
    // message "[JOIN]x" (7) give 4+4+7+1 = 16, plus 3 digits, so 19 bytes.
    int databufferLength = 
      4 +  //'<', '>', ':' and ' '
      tag.getBytes().length +
      message.getBytes().length +
      1; //trailing 0
    String priorityString =  Integer.toString(priority);
    byte data[] = new byte[databufferLength + priorityString.length()];

    data[index++] = '<';
    // The bytes are taken with the same default-charset getBytes used for the size above, so the
    // copy loops fill the array exactly. Priority digits are ASCII, so their string length equals
    // their byte count.
    byte prioData[] = priorityString.getBytes();
    for(int j=0;j<prioData.length;j++){
      data[index++] = prioData[j];
    }
    data[index++] = '>';
    
    byte tagData[] = tag.getBytes();
    for(int j=0;j<tagData.length;j++){
      data[index++] = tagData[j];
    }
    
    data[index++] = ':';
    data[index++] = ' ';
    
    byte messageData[] = message.getBytes();
    for(int j=0;j<messageData.length;j++){
      data[index++] = messageData[j];
    }
    
    // The final byte is a zero terminator, counted as the "+1" in the size.
    data[index++] = 0;
    //send via UDP
    try {
      // The primary address is tried first. If it fails, the error is logged and the extra
      // destinations below are still attempted.
      packet = new DatagramPacket(data, data.length, address, port);
      socket.send(packet);
      Config.logHandler.info("Sending syslog message to " + address + ":" + 
      		port + " : " + message);
    } catch (IOException e) {
    	Config.logHandler.log(Level.WARNING,"Failed to send syslog message to " + address + ":" + 
        		port + " : " + message, e);
    }
    
    // Only JOIN, JOIN_FAILED, LEAVE and ALIVE events fan out to the extra destinations; every
    // other event reaches only the configured address.
    if(event.equals(LogEvents.JOIN_EVENT)||
        event.equals(LogEvents.JOIN_FAILED_EVENT)||
        event.equals(LogEvents.LEAVE_EVENT)||
        event.equals(LogEvents.ALIVE_EVENT)){
      // The same datagram bytes go to each destination, and a failure for one destination is
      // logged without stopping the rest.
      Iterator it = destinations.iterator();
      while(it.hasNext()){
        SocketAddress dest = (SocketAddress)it.next();
      	try {
        packet = new DatagramPacket(data, data.length, dest);
        socket.send(packet);
        Config.logHandler.info("Sending syslog message to " + dest + " : " + message);
      	} catch (IOException e) {
      		Config.logHandler.log(Level.WARNING,"Failed to send syslog message to " + dest + " : " + message, e);
      	}
      }
    }
  }

  
	/**
	 * Builds the syslog priority from the facility and severity. Example: FACILITY_USER (8) with
	 * SEVERITY_ERR (3) gives 8 | 3 = 11.
	 */
	private static int encodePriority( int facility, int severity){
	  return (facility & FACILITY_MASK) | severity;
	}
  
  /**
   * Setting the field to null makes later send calls return at once until configure opens a new
   * socket.
   */
  public synchronized static void close(){
    if(socket!=null){
      socket.close();
      socket = null;
    }
  }
  
  public synchronized static void addDestination(String dest){
    if(dest==null||dest.equals("")) return;
    String addressString[]=dest.split(":");
    if(addressString.length != 2){
      Config.logHandler.info("invalid log server address: " + dest);
      return;
    }
		InetSocketAddress destination = null;
    try {
      // The host name is resolved here, once. A non-numeric port or an unresolvable host is logged
      // and the entry is dropped.
      destination = new InetSocketAddress(
          InetAddress.getByName(addressString[0]),
          Integer.parseInt(addressString[1]));
    } catch (NumberFormatException e) {
      Config.logHandler.info("invalid log server address: " + dest);
    	Config.logHandler.log(Level.WARNING,"",e);
      return;
    } catch (UnknownHostException e) {
      Config.logHandler.info("invalid log server address: " + dest);
    	Config.logHandler.log(Level.WARNING,"",e);
      return;
    }
    if(destination!=null){
      // Entries are compared with InetSocketAddress equality, so adding the same resolved host and
      // port twice keeps one entry.
      if(destinations.indexOf(destination)==-1) destinations.add(destination);
    }
  }
  
  public synchronized static void clearDestinations(){
    // A fresh list is assigned instead of clearing the existing one.
    destinations = new LinkedList();
  }
}
