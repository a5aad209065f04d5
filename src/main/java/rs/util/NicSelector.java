/*
 * Lists the machine's IPv4 interface addresses and ranks them for use. getNicList reads every
 * interface, drops unsuitable addresses and tags each remaining address with a rank taken from its
 * display name, and NicComparator sorts by that rank, lowest first. A preferred name fragment,
 * read from user settings at construction and changeable later, ranks highest. Addresses passed to
 * addExcludedAddress are left out during selection, until excluding them would leave nothing.
 */
package rs.util;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import app.Config;

public class NicSelector {
	
	/**
	 * Addresses reported by the caller; selectBestAddress removes matching entries from each
	 * freshly read list.
	 */
	private ArrayList excludedAddresses = new ArrayList();
	private NicComparator comparator = new NicComparator();
	private String preferredNic = "";
	
	
	
	public NicSelector() {
		// Holds the stored value, or an empty string when none is set; an empty value disables the
		// preferred rank.
		preferredNic = SettingsStore.getUserValue( ConfigKeys.NIF_KEY, "");		
	}
	
	public String getPreferredNic() {
		return preferredNic;
	}
	
	/**
	 * Addresses come back in interface enumeration order, unsorted, with one entry per qualifying
	 * address.
	 */
	public InetAddress[] getAddresses() {
		ArrayList nics = getNicList();
		
		InetAddress[] addressArray = new InetAddress[nics.size()];
		
		int count = 0;
		
		for (Iterator iter = nics.iterator(); iter.hasNext();) {
			NicInfo nic = (NicInfo) iter.next();
			addressArray[count++] = nic.address;
		}
		return addressArray;
	}
	
	public InetAddress selectBestAddress() {
		
		ArrayList validNics = getNicList();
		
		// Each excluded address is matched through NicInfo.equals, which accepts a bare
		// InetAddress; the break removes only the first match for each excluded address.
		for (Iterator iter = excludedAddresses.iterator(); iter.hasNext();) {
			InetAddress add = (InetAddress) iter.next();
			for (int i=0; i < validNics.size(); i++) {
				if (((NicInfo)validNics.get(i)).equals(add)) {
					validNics.remove(i);
					break;
				}				
			}	 			
		}
		// If the exclusions leave nothing, all of them are forgotten and the full list is used
		// again, so repeated exclusions cycle back through every address.
		if (validNics.size() == 0) {
			excludedAddresses.clear();
			validNics = getNicList();
		}
		
		// Collections.sort is stable, so entries of equal rank keep their enumeration order.
		Collections.sort(validNics,comparator);
		
		if (validNics.size() > 0) {
			Config.logHandler.info("use nic:" + ((NicInfo)validNics.get(0)).displayName);			
		}
		return null;
	}
	
	public void setPreferredNic(String nic) {		
		// A null argument leaves the current preference in place.
		if (nic != null) {
			preferredNic = nic;	
		}
	}
	
	public void addExcludedAddress(InetAddress address) {
		excludedAddresses.add(address);
	}
	
	public String[] getNicNames() {
		ArrayList nics = getNicList();
		Collections.sort(nics,comparator);
		String[] result = new String[nics.size()];
		int count = 0;
		
		for (Iterator iter = nics.iterator(); iter.hasNext();) {
			NicInfo nic = (NicInfo) iter.next();
			result[count++] = nic.displayName;
		}
		
		return result;
	}
	
	private ArrayList getNicList() {
		
		ArrayList result = new ArrayList();
		
		Enumeration netIfs;
		try {
			netIfs = NetworkInterface.getNetworkInterfaces();
		
			while( netIfs.hasMoreElements() ) {
				NetworkInterface netIf = (NetworkInterface) netIfs.nextElement();
				
				Enumeration addresses = netIf.getInetAddresses();
				
				String displayName = netIf.getDisplayName();
				
				// re-decode the display name with the platform charset
				try {
					displayName = new String(displayName.getBytes("iso-8859-1"));
				}
				catch (Exception e) {					
				}
				
				while( addresses.hasMoreElements() ) {
					
					InetAddress interfaceAddress = (InetAddress) addresses.nextElement();
					
					// Keeps only IPv4 addresses that are not multicast, link-local, loopback or
					// wildcard, and skips interfaces whose names contain either of two fixed
					// fragments.
					if ( interfaceAddress.isMulticastAddress() || interfaceAddress.isLinkLocalAddress() || interfaceAddress.isLoopbackAddress() || interfaceAddress.isAnyLocalAddress() ||
							(interfaceAddress instanceof Inet6Address) || displayName.indexOf("Microsoft TV") != -1 || displayName.indexOf("Loopback") != -1) {
						
						continue;
					}					
					NicInfo nic;
					
					// The checks run in order and the first match wins, so the preferred fragment
					// outranks everything, and a name containing both "Virtual" and "Wireless"
					// gets rank 4, not 2. Matching is by substring, so a preference of "eth" also
					// matches "ethernet 2".
					if (!preferredNic.equals("") && displayName.indexOf(preferredNic) > -1) {
						nic = new NicInfo(displayName, interfaceAddress,NicSelector.NicComparator.ORDER_PREFERRED);
						result.add(nic);	
					} else if(displayName.indexOf("Virtual") > -1 || displayName.indexOf("virtual") > -1 || displayName.indexOf("VIRTUAL") > -1) {
						nic = new NicInfo(displayName, interfaceAddress,NicSelector.NicComparator.ORDER_ULTIMATE);
						result.add(nic);
					} else if(displayName.indexOf("Bluetooth") > -1 || displayName.indexOf("bluetooth") > -1 || displayName.indexOf("BLUETOOTH") > -1) {
						nic = new NicInfo(displayName, interfaceAddress,NicSelector.NicComparator.ORDER_LOWER);
						result.add(nic);
					} else if(displayName.indexOf("Wireless") > -1 || displayName.indexOf("wireless") > -1 || displayName.indexOf("WIRELESS") > -1) {
						nic = new NicInfo(displayName, interfaceAddress,NicSelector.NicComparator.ORDER_LOW);
						result.add(nic);
					} 
					else {
						nic = new NicInfo(displayName, interfaceAddress,NicSelector.NicComparator.ORDER_NORMAL);
						result.add(nic);
					}						
				}				
			}		
		} catch (SocketException e) {
			Config.logHandler.logError("AvailableNWGetter#getNicList", e);
		}
		return result;
	}
	
	/**
	 * There is one entry per address, so an interface with two IPv4 addresses appears twice in
	 * every list.
	 */
	private class NicInfo {
		private String displayName;
		private int priority;
		private InetAddress address;
		
		NicInfo(String displayName, InetAddress address, int priority) {
			this.displayName = displayName;
			this.address = address;
			this.priority = priority;
		}
		
		/**
		 * Equality is by address alone, and it also holds against a bare InetAddress, which is how
		 * exclusion matching works.
		 */
		public boolean equals(Object obj) {
			if (obj instanceof NicInfo) {
				NicInfo target = (NicInfo)obj;
				return this.address.equals(target.address);
			} else if (obj instanceof InetAddress) {
				InetAddress target = (InetAddress)obj;
				return this.address.equals(target);
			}
			return false;
		}		
	}
	
	class NicComparator implements Comparator {

		/**
		 * Lower values sort first: preferred 0, normal 1, wireless 2, bluetooth 3, virtual 4.
		 */
		private static final int ORDER_PREFERRED = 0;
		private static final int ORDER_NORMAL = 1;
		private static final int ORDER_LOW = 2;
		private static final int ORDER_LOWER = 3;
		private static final int ORDER_ULTIMATE = 4;
		
		
		public boolean equals(Object obj) {
			return super.equals(obj);
		}

		public int compareByPriority(NicInfo obj1, NicInfo obj2) {
			// The subtraction cannot overflow because ranks lie within 0 to 4, and a negative
			// result puts obj1 first.
			return obj1.priority - obj2.priority;
		}

		public int compare(Object obj1, Object obj2) {
			NicInfo ni1 = (NicInfo) obj1;
			NicInfo ni2 = (NicInfo) obj2;
			return this.compareByPriority(ni1, ni2);
		}
	}	

}
