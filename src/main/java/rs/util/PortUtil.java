/*
 * Accepts port numbers from 0 through 65535, the unsigned 16-bit range.
 */
package rs.util;

public class PortUtil {
	
	public static boolean isValidPort(int portNo) {	
		return (portNo >= 0 && portNo <= 65535);	
	}
}
