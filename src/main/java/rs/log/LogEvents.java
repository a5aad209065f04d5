/*
 * Event name strings that SyslogClient.send compares against; JOIN, JOIN_FAILED, LEAVE and ALIVE
 * events also go to extra destinations.
 */
package rs.log;

public class LogEvents{
  
  public static String UNKNOWN_EVENT = "UNKNOWN";
  public static String JOIN_EVENT = "JOIN";
  public static String JOIN_FAILED_EVENT = "JOIN_FAILED";
  public static String JOIN_FAILED_REASON_EVENT = "JOIN_FAILED_REASON";
  public static String LEAVE_EVENT = "LEAVE";
  public static String DEBUG_EVENT = "DEBUG";
  public static String ALIVE_EVENT = "ALIVE";
  
}
