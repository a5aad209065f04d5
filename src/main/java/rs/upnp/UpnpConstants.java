/*
 * Shared strings for UPnP gateway discovery: SSDP search text, service type URNs, connection type
 * labels and protocol names.
 */
package rs.upnp;

/**
 * Define UPnP Service Discovery constants
 */
public class UpnpConstants {

    // M-Search parameters
    public static final String SEARCH_REQUEST_PREFIX =
            "M-SEARCH * HTTP/1.1\r\n" +
                    "MX: 3\r\n" +
                    "HOST: 239.255.255.250:1900\r\n" +
                    "MAN: \"ssdp:discover\"\r\n" +
                    "ST: ";

    // UPnP InternetGatewayDevice service search strings
    public static final String WAN_IP_SERVICE_TYPE = "urn:schemas-upnp-org:service:WANIPConnection:1";
    public static final String WAN_PPP_SERVICE_TYPE = "urn:schemas-upnp-org:service:WANPPPConnection:1";

    /**
     * Short names searched for as plain substrings in SSDP replies to tell an IP service from a
     * PPP one.
     */
    public static final String WAN_IP_CONNECTION = "WANIPConnection";
    public static final String WAN_PPP_CONNECTION = "WANPPPConnection";

    public static final String HEADER_END = "\r\n\r\n";
	
    /**
     * Values stored in SsdpDiscovery's serviceType and compared there by reference.
     */
    public static final String CONNECTION_IP = "IP";
    public static final String CONNECTION_PPP = "PPP";
	
    public static final String PROTOCOL_TCP = "TCP";
    public static final String PROTOCOL_UDP = "UDP";

}
