/*
 * Finds a UPnP gateway on the local network and works out the full control URL of its WAN IP or
 * PPP connection service. discoverControlUrl binds UDP channels on the local addresses, starts a
 * receiver thread running run(), and sends repeated M-SEARCH requests from the calling thread. The
 * receiver takes the first "200 OK" reply, records the local address, Location and service type,
 * then reads the description at Location through IgdDescriptionHandler and resolves the control
 * URL. It hands the result back through the synchronized controlUrl field and notify(), and
 * clearing running also stops the sender.
 */
package rs.upnp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import app.Config;

/**
 * Listens for UPnP multicasts, sends M-Search, and parses the
 * response to discover the IP address and port at which an InternetGatewayDevice service
 * can be invoked
 */
public class SsdpDiscovery implements Runnable {

    // Fields associated with an M-Search request
    private static final String MULTICAST_HOST = "239.255.255.250";
    private static final InetAddress multicastAddress;
    private static final int MULTICAST_PORT = 1900;
    private static final InetSocketAddress multicastSocketAddress;

    // A service type of WANIPConnection is needed for the interesting operations
    // For may cases, the type will be available at the root node. But to be 
    // safe, we need to discover via M-Search, so we try for both IP and   
    // PPP connections.
    private static final String SEARCH_REQUEST_PREFIX =
            "M-SEARCH * HTTP/1.1\r\n" +
                    "MX: 3\r\n" +
                    "HOST: 239.255.255.250:1900\r\n" +
                    "MAN: \"ssdp:discover\"\r\n" +
                    "ST: ";
    /**
     * Search targets appended after "ST: " to build the two search messages.
     */
    private static final String WAN_IP_SERVICE_TYPE = "urn:schemas-upnp-org:service:WANIPConnection:1";
    private static final String WAN_PPP_SERVICE_TYPE = "urn:schemas-upnp-org:service:WANPPPConnection:1";

    private static final String HEADER_END = "\r\n\r\n";

    private static final byte[] ipSearchBytes;
    private static final DatagramPacket ipSearchPacket;

    // M-SEARCH packet for PPP 
    private static final byte[] pppSearchBytes;
    private static final DatagramPacket pppSearchPacket;


    // Static initializers for the static members
    static {
        InetAddress ina = null;
        try {
            ina = InetAddress.getByName(MULTICAST_HOST);
        } catch (UnknownHostException e) {
            Config.logHandler.error("UPnPIGDDiscover#static", e);
        }
        multicastAddress = ina;

        multicastSocketAddress = new InetSocketAddress(MULTICAST_HOST, MULTICAST_PORT);

        // Each message is prefix + service URN + blank line, so it ends "ST:
        // urn:...:WANIPConnection:1\r\n\r\n". getBytes() encodes it with the platform default
        // charset.
        ipSearchBytes = (SEARCH_REQUEST_PREFIX + WAN_IP_SERVICE_TYPE + "\r\n\r\n").getBytes();

        DatagramPacket dp = null;
        try {
            dp = new DatagramPacket(ipSearchBytes, ipSearchBytes.length, multicastSocketAddress);
        } catch (IllegalArgumentException e) {
            Config.logHandler.error("UPnPIGDDiscover#static", e);
        }
        ipSearchPacket = dp;

        pppSearchBytes = (SEARCH_REQUEST_PREFIX + WAN_PPP_SERVICE_TYPE + "\r\n\r\n").getBytes();

        dp = null;
        try {
            dp = new DatagramPacket(pppSearchBytes, pppSearchBytes.length, multicastSocketAddress);
        } catch (IllegalArgumentException e) {
            Config.logHandler.error("UPnPIGDDiscover#static", e);
        }
        pppSearchPacket = dp;
    }


    // Class fields  
    private Thread thread;
    /**
     * Volatile because the caller thread and the receiver thread both read and clear it; it is the
     * stop signal for both the receive loop and the send loop.
     */
    private volatile boolean running;
    private String location;
    private String controlUrl;
    private Selector selector;
    private String discoveredHost;
    private String serviceType;
    private String localAddress;
    private String deviceInfo;

    /**
     * Bound channels; the list is rebuilt on each startListening call and closed by the receiver
     * when it finishes.
     */
    private LinkedList channels;


    /**
     * Constructor
     */
    public SsdpDiscovery() {
        thread = null;
        running = false;
        location = null;
        discoveredHost = null;
        controlUrl = null;
        selector = null;
        serviceType = "";
        localAddress = "";
        deviceInfo = "";

    }


    public String discoverControlUrl(long timeout) {
        synchronized (this) {
            // "" means no answer yet. The receiver replaces it with a URL or null, and only then
            // does the wait loop below end.
            controlUrl = "";
        }
        startListening();
        sendSearch(); // plus receive wait.
        // need to wait inf. the upnp responses return.
        synchronized (this) {
            // The timeout only bounds each single wait. The loop keeps waiting until run() stores
            // a value other than "", so a timeout of 2000 just makes this thread wake every 2 s to
            // recheck.
            while ("".equals(controlUrl)) {
                try {
                    wait(timeout);
                } catch (InterruptedException ie) {
                }
            }
        }
        // if not connect upnp
        stop();

        return controlUrl;

    }


    public String getServiceType() {
        return serviceType;
    }

    public String getLocalAddress() {
        return localAddress;
    }

    public String getDeviceInfo() {
        return deviceInfo;
    }


    /**
     * Open multicast and unicast receiver
     * Open datagram socket for sending M-Search
     */
    private void startListening() {

        channels = new LinkedList();

        try {
            selector = Selector.open();
        } catch (Exception e) {
            Config.logHandler.info("selector open faile.");
        }

        try {
            Enumeration e = NetworkInterface.getNetworkInterfaces();
            while (e.hasMoreElements()) {
                NetworkInterface ni = (NetworkInterface) e.nextElement();
                Enumeration niaddr = ni.getInetAddresses();
                while (niaddr.hasMoreElements()) {
                    InetAddress ia = (InetAddress) niaddr.nextElement();

                    // For each address of each interface, ports 32000 to 32099 are tried in order
                    // and the first free one is bound. If 32000 and 32001 are taken, the channel
                    // ends up on 32002. An address that binds on none of them gets no entry in the
                    // list.
                    int countBind = 0;
                    DatagramChannel chan = null;
                    try {
                        chan = DatagramChannel.open();
                    } catch (IOException ioe) {
                    }

                    while (countBind < 100) {
                        try {
                            chan.socket().bind(new InetSocketAddress(ia, 32000 + countBind));
                            // Non-blocking mode is required before a channel can be registered
                            // with a selector.
                            chan.configureBlocking(false);
                            channels.add(chan);
                            break;
                        } catch (IOException ioe) {
                            countBind++;
                        }
                    }

                }
            }
        } catch (SocketException e) {
            Config.logHandler.info("sock exception at binding NICs.");
        }

        // Every listed channel is registered for reads, so a reply arriving on any interface wakes
        // the one selector.
        Iterator iter = channels.iterator();
        while (iter.hasNext()) {
            DatagramChannel dchan = (DatagramChannel) iter.next();
            try {
                dchan.register(selector, SelectionKey.OP_READ);
            } catch (ClosedChannelException e) {
                Config.logHandler.info("channel already closed at adding channel to selector.");
            }
        }

        // Start receiver thread
        thread = new Thread(this);
        // running is set before start so that sendSearch, called right after, sees the listener as
        // active.
        running = true;
        thread.start();
    }


    /**
     * Receive and handle M-Search reponse packets
     */
    public void run() {

        String cUrl = "";

        // Returns once a matching reply has set location and serviceType, or once running is
        // cleared from outside.
        receiveResponses();

        IgdDescriptionHandler igddh = new IgdDescriptionHandler();
        igddh.parseUrl(location);
        String cntrUrl = "";
        // Compared by reference. serviceType only ever holds one of these two constants or its
        // initial "", and with "" cntrUrl stays "".
        if (serviceType == UpnpConstants.CONNECTION_IP) {
            cntrUrl = igddh.getIpControlUrl();
        } else if (serviceType == UpnpConstants.CONNECTION_PPP) {
            cntrUrl = igddh.getPppControlUrl();
        }
        if (cntrUrl == null) {
            cUrl = null; // no control URL for the service: the caller retries
        } else if (cntrUrl.indexOf("http:") == 0) {
            cUrl = cntrUrl;
        } else {
            String urlBase = igddh.getUrlBase();
            if (urlBase == null) {
                try {
                    URL u = new URL(location);
                    cUrl = new StringBuilder(u.getProtocol())
                            .append("://")
                            .append(u.getAuthority())
                            .append(cntrUrl).toString();


                } catch (MalformedURLException e) {
                    Config.logHandler.info("malformed url exception at building controlURL");
                }
            } else {
                if (urlBase.endsWith("/")) {
                    urlBase = urlBase.substring(0, urlBase.length() - 1);
                }
                cUrl = new StringBuilder(urlBase).append(cntrUrl).toString();
            }
        }

        // String.valueOf and append turn a missing manufacturer or model into the text "null".
        deviceInfo = new StringBuilder(String.valueOf(igddh.getManufacturer()))
                .append(" ")
                .append(igddh.getModelName()).toString();

        // Storing the result under the monitor wakes the caller in discoverControlUrl. After it
        // reacquires the lock, it also sees localAddress, serviceType and deviceInfo as written by
        // this thread.
        synchronized (this) {
            controlUrl = cUrl;
            notify();

        }

    }

    /**
     * Read responses to M-Search requests
     */

    private void receiveResponses() {

        while (running) {


            try {
                // select waits at most 1 s, so running is rechecked at least once a second even
                // without traffic.
                if (selector.select(1000) > 0) {
                    Set keys = selector.selectedKeys();
                    Iterator iter = keys.iterator();
                    SelectionKey skey;
                    while (iter.hasNext()) {
                        skey = (SelectionKey) iter.next();
                        iter.remove();
                        if (skey.isReadable()) {
                            // Each datagram is read into a new 2048-byte buffer, and a longer one
                            // is cut to that size.
                            ByteBuffer bb = ByteBuffer.allocate(2048);
                            ((DatagramChannel) skey.channel()).receive(bb);
                            String resp = new String(bb.array());
                            // Headers are kept up to and including the CRLF of the last header
                            // line. With no blank line, indexOf gives -1 and only the first
                            // character is left.
                            String response = resp.substring(0, resp.indexOf(HEADER_END) + 2);
                            // check OK upnp router form localnet
                            if (response.toUpperCase().indexOf("HTTP/1.1 200 OK".toUpperCase()) != -1) {
                                // get own address
                                localAddress = ((DatagramChannel) skey.channel()).socket()
                                        .getLocalAddress().toString().substring(1);
                                // get location (open desc)
                                int ls = response.toUpperCase().indexOf("Location:".toUpperCase()) + "Location:".length();
                                location = response.substring(ls, response.toUpperCase().indexOf("\r\n", ls)).trim();
                                // get serv type
                                if (response.indexOf(UpnpConstants.WAN_IP_CONNECTION) != -1) {
                                    // Case-sensitive substring search with IP checked first; a
                                    // reply naming neither keeps the previous serviceType.
                                    serviceType = UpnpConstants.CONNECTION_IP;
                                } else if (response.indexOf(UpnpConstants.WAN_PPP_CONNECTION) != -1) {
                                    serviceType = UpnpConstants.CONNECTION_PPP;
                                }
                                // allow to stop thread
                                running = false;
                                // Only the first valid reply is used: the break skips the
                                // remaining keys, and the cleared flag ends the outer loop.
                                break;
                            }
                        }
                    }
                }
            } catch (IOException ioe) {
                Config.logHandler.info("io exception at nio channel select.");
            } catch (NotYetConnectedException nyce) {
                Config.logHandler.info("not yes connection at nio channel select.");
            }


        }

        // The selector and every channel are closed here, so each discovery round opens new
        // sockets.
        try {
            selector.close();
        } catch (IOException ioe) {
            Config.logHandler.info("selector close failed.");
        }

        Iterator iter = channels.iterator();
        while (iter.hasNext()) {
            try {
                ((DatagramChannel) iter.next()).close();
            } catch (IOException ioe) {
                Config.logHandler.info("nio channel close failed.");
            }
        }
    }


    /**
     * Send M-Search messages for both IP and PPP service. Send multiple requests
     * for each type to improve the chances of detection.
     */
    private void sendSearch() {

        // Sends nothing unless startListening has started the receiver.
        if (!running) {
            Config.logHandler.warning("Listener not running.");
            return;
        }

        // Up to 10 rounds, 3 s apart, about 30 s in all. Each round sends the IP and PPP searches
        // from every bound channel to the configured host and port, and the loop ends early once
        // the receiver clears running after a reply.
        for (int i = 0; i < 10; i++) {
            Iterator iter = channels.iterator();
            while (iter.hasNext()) {
                try {
                    DatagramChannel dchan = (DatagramChannel) iter.next();
                    dchan.send(ByteBuffer.wrap(ipSearchBytes), new InetSocketAddress(Config.upnpSearchHost, Config.upnpSearchPort));
                    dchan.send(ByteBuffer.wrap(pppSearchBytes), new InetSocketAddress(Config.upnpSearchHost, Config.upnpSearchPort));
                } catch (IOException ioe) {
                    Config.logHandler.info("io exception at discovering.");
                }
            }
            try {
                Thread.sleep(3000);
            } catch (InterruptedException ie) {
                Config.logHandler.info("int. exception at discover wait.");
            }
            if (!running) {
                break;
            }
        }
    }


    /**
     * Stop the receiver loop
     */
    private void stop() {

        // Clears running only if it is set, ending whichever of the receive and send loops is
        // still active.
        if (!running) {
            return;
        }

        running = false;

    }

}
