/*
 * Entry point for using a UPnP gateway. discover() finds the control URL through SsdpDiscovery,
 * copies its service type, device info and local address, and builds a GatewayService on that URL.
 * Port mapping and external IP calls then go straight to that GatewayService, so discover() must
 * have succeeded before they are used.
 */
package rs.upnp;

import java.net.MalformedURLException;
import java.net.URL;

import app.Config;

public class UpnpControlPoint {

    private String controlUrl;
    private SsdpDiscovery discovery;
    private GatewayService gateway;
    private String serviceType;
    private String localAddress;
    private String deviceInfo;

    /**
     * Discover a UPnP Internet Gateway Device and its control URL.
     *
     * @return true on success
     */
    public boolean discover() {
        discovery = new SsdpDiscovery();

        // Up to five attempts, with wait timeouts of 1000, 2000 and so on up to 5000 ms. A result
        // that does not parse as a URL counts as a failed attempt, and after the fifth failure
        // count is 6 and discover returns false.
        int count = 1;
        while(count <= 5){
            Config.logHandler.info("finding control URL");
            controlUrl = discovery.discoverControlUrl(count * 1000);
            try { new URL(controlUrl); } catch (MalformedURLException e) {
                System.out.println("UPnPControlPoint: IGD Discovery retry...");
                count++;
                continue;
            }
            break;
        }
        if(count > 5) return false;

        serviceType = discovery.getServiceType();
        deviceInfo = discovery.getDeviceInfo();
        localAddress = discovery.getLocalAddress();

        if(controlUrl != null){
            try {
                gateway = new GatewayService(controlUrl);               
                gateway.init();
            } catch (MalformedURLException e) {
                Config.logHandler.info("can't use UPnP.");
                return false;
            }

        }

        return true;
    }


    /**
     * Get current external IP address
     */
    public String getExternalIp() {

        return gateway.getExternalIpAddress();
    }

    public String getControlUrl(){
        return controlUrl;
    }

    public String getDeviceInfo(){
        return deviceInfo;
    }

    /**
     * Add new Port mapping
     *
     * @param externalPort via gateway
     * @param internalPort via this address
     * @param protocol     TCP or UDP
     * @return true on success
     */
    public boolean addPortMapping(int externalPort, int internalPort, String protocol) {
        // The internal side of the mapping is the local address of the interface that received the
        // gateway's reply.
        return gateway.addPortMapping(internalPort, localAddress, externalPort, protocol);
    }


    public boolean deletePortMapping(int extPort, String protocol){
        return gateway.deletePortMapping(extPort, protocol);
    }

}
