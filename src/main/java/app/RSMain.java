/*
 * Command-line entry point: main names its thread and builds an RSMain, whose constructor parses
 * the arguments and then starts something. parseArgs walks the argument array, setting instance
 * fields and global Config flags. A "-cast" string is replayed through a new RSActionListener as a
 * synthetic ActionEvent; otherwise startNode builds a ChannelManager for the parsed role. The
 * fields are written only by parseArgs and read afterwards by startNode or runCast.
 */
package app;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import rs.command.SpeedTest;
import rs.manager.NodeType;

public class RSMain {
    /**
     * Stays null when no role option is given, and startNode then starts nothing.
     */
    private NodeType nodeType = null;
    private boolean graphical = false;
    
    private String channelName = null;
    private int bandwidth = 0;
    private InetAddress ipAddress = null;
    /**
     * -1 until a "port:" option sets it; passed as is to ChannelManager.
     */
    private int port = -1;
    private int localPort = 0;
    /**
     * Null means unspecified: startNode and runCast choose the default per role, false for source
     * and backup nodes and true for users and cast commands.
     */
    private Boolean wmpChecking = null;
    
    private InetAddress sourceIp = null;
    private int sourcePort = 0;
    private String cprops = null;
    private String sig = null;
    private boolean relay = false;
    
    private String srcAddr = null;
    private int srcPort = 0;
    private InetSocketAddress sourceSocket = null;
    
    private String infoXmlUrl = null;
    /**
     * Number of joins read from -sa and -c.
     */
    private int count = 1;
    
    private String castCommand = null;
    
    private String rescue = null;
    
    public RSMain(String[] args){
        start(args);
    }
    
    private void start(String[] args){
        // parseArgs returns false after -version or on any parse error, and then nothing is
        // started.
        if (!parseArgs(args)) return;
        
        // A -cast command takes precedence over any role option given alongside it.
        if (castCommand != null) {
            runCast(castCommand);
        } else {
            startNode();
        }
    }
    
    /**
     * Each branch advances i past the tokens it uses. Optional "key:value" tokens are checked in a
     * fixed order, so one given out of order is not consumed and is later reported as an illegal
     * command. A missing value makes args[i] throw, which the outer catch turns into false.
     */
    private boolean parseArgs(String[] args){
        try {
            int i = 0;
            while (i < args.length) {
                if (args[i].equals("-n")) {
                    i += 1;
                    graphical = false;
                } else if (args[i].equals("-g")) {
                    i += 1;
                    graphical = true;
                } else if (args[i].equals("-disablecheckingwmpconnection") || args[i].equals("-dcwc")) {
                    i += 1;
                    wmpChecking = false;
                } else if (args[i].equals("-enablecheckingwmpconnection") || args[i].equals("-ecwc")) {
                    i += 1;
                    wmpChecking = true;
                } else if (args[i].equals("-applicationpath") || args[i].equals("-ap")) {
                    i += 1;
                    // The path is normalised to end with a separator, e.g. "/opt/rs" becomes
                    // "/opt/rs/".
                    if(args[i].endsWith("/") || args[i].endsWith("\\")){
                        Config.applicationPath = args[i++];
                    } else {
                        Config.applicationPath = args[i++]+"/";
                    }
                } else if (args[i].equals("-u")) {
                    i += 1;
                    Config.upnpEnabled = true;
                } else if (args[i].equals("-disableaddinglowers") || args[i].equals("-dal")) {
                    i += 1;
                    Config.addLowers = false;
                } else if (args[i].equals("-enableaddinglowers") || args[i].equals("-eal")) {
                    i += 1;
                    Config.addLowers = true;
                } else if (args[i].equals("-ss")) {
                    // The speed test starts right away with the given mode while parsing goes on.
                    Config.speedTest = true;
                    i += 1;
                    int testmode = Integer.parseInt(args[i]);
                    i += 1;
                    SpeedTest st = new SpeedTest(testmode);
                    st.start();
                } else if (args[i].equals("-a")) {
                    i += 1;
                    Config.applicationMode = true;
                } else if (args[i].equals("-t")) {
                    i += 1;
                    Config.adjustTime = true;
                } else if (args[i].equals("-version")) {
                    i += 1;
                    printVersion();
                    return false;
                } else if (args[i].equals("-cast")) {
                    i += 1;
                    castCommand = args[i];
                    i += 1;
                } else if (args[i].equals("-s")) {
                    // Source role: channel name, source IP and source port are positional,
                    // followed by optional bw:, ip:, port:, cprops: and sig: tokens in that order.
                    nodeType = NodeType.SOURCE;
                    i += 1;
                    channelName = args[i++];
                    sourceIp = InetAddress.getByName(args[i++]);
                    sourcePort = Integer.parseInt(args[i++]);
                    if (args.length > i && args[i].startsWith("bw:")) {
                        // The prefix is stripped in the array itself and the element is then
                        // parsed.
                        args[i] = args[i].substring("bw:".length());
                        bandwidth = Integer.parseInt(args[i++]);
                    }
                    if (args.length > i && args[i].startsWith("ip:")) {
                        args[i] = args[i].substring("ip:".length());
                        ipAddress = InetAddress.getByName(args[i++]);
                    }
                    if (args.length > i && args[i].startsWith("port:")) {
                        args[i] = args[i].substring("port:".length());
                        port = Integer.parseInt(args[i++]);
                    }
                    
                    if (args.length > i && args[i].startsWith("cprops:")) {
                        args[i] = args[i].substring("cprops:".length());
                        cprops = args[i++];
                    }
                    
                    if (args.length > i && args[i].startsWith("sig:")) {
                        args[i] = args[i].substring("sig:".length());
                        sig = args[i++];
                    }
                    
                    // local port derived from the channel name, random when the name is not numeric
                    try{
                        // Example: channel "12345" gives 30000 + 2345 = 32345; "-5" gives 29995
                        // because Java's remainder keeps the sign; a non-numeric name gives a
                        // value from 30000 to 30999.
                        localPort = 30000 + Integer.parseInt(channelName) % 10000;
                    }catch(Exception e){
                        localPort = 30000 + (int)(Math.random()*1000);
                    }
                } else if (args[i].equals("-b")) {
                    nodeType = NodeType.BACKUP;
                    relay = true;
                    i += 1;
                    channelName = args[i++];
                    if (args.length > i && args[i].startsWith("srcAddr:")) {
                        // substring(8) drops the eight-character "srcAddr:" or "srcPort:" prefix.
                        srcAddr = args[i++].substring(8);
                    }
                    if (args.length > i && args[i].startsWith("srcPort:")) {
                        srcPort = Integer.parseInt(args[i++].substring(8));
                    }
                    try{
                        // InetSocketAddress rejects a null host or a port outside 0..65535 with
                        // IllegalArgumentException, so without srcAddr the source socket stays
                        // null.
                        sourceSocket = new InetSocketAddress(srcAddr, srcPort);
                    }catch(IllegalArgumentException ex){
                        sourceSocket = null;
                    }
                    
                    if (args.length > i && args[i].startsWith("bw:")) {
                        args[i] = args[i].substring(3);
                        bandwidth = Integer.parseInt(args[i++]);
                    }
                    if (args.length > i && args[i].startsWith("ip:")) {
                        args[i] = args[i].substring(3);
                        ipAddress = InetAddress.getByName(args[i++]);
                    }
                    if (args.length > i && args[i].startsWith("port:")) {
                        args[i] = args[i].substring(5);
                        port = Integer.parseInt(args[i++]);
                    }
                } else if (args[i].equals("-sa")) {
                    nodeType = NodeType.SAKURA;
                    relay = true;
                    i += 1;
                    // Sakura role reads the count before the channel name, then srcAddr:,
                    // srcPort:, rescue:, bw:, ip:, port:.
                    count = Integer.parseInt(args[i++]);
                    channelName = args[i++];
                    if (args.length > i && args[i].startsWith("srcAddr:")) {
                        srcAddr = args[i++].substring(8);
                    }
                    if (args.length > i && args[i].startsWith("srcPort:")) {
                        srcPort = Integer.parseInt(args[i++].substring(8));
                    }
                    try{
                        sourceSocket = new InetSocketAddress(srcAddr, srcPort);
                    }catch(IllegalArgumentException ex){
                        sourceSocket = null;
                    }
                    if (args.length > i && args[i].startsWith("rescue:")) {
                        // substring(7) drops the "rescue:" prefix.
                        rescue = args[i++].substring(7);
                    }
                    if (args.length > i && args[i].startsWith("bw:")) {
                        args[i] = args[i].substring(3);
                        bandwidth = Integer.parseInt(args[i++]);
                    }
                    if (args.length > i && args[i].startsWith("ip:")) {
                        args[i] = args[i].substring(3);
                        ipAddress = InetAddress.getByName(args[i++]);
                    }
                    if (args.length > i && args[i].startsWith("port:")) {
                        args[i] = args[i].substring(5);
                        port = Integer.parseInt(args[i++]);
                    }
                } else if (args[i].equals("-c")) {
                    nodeType = NodeType.USER;
                    i += 1;
                    count = Integer.parseInt(args[i++]);
                    // A client joins either through an info XML URL, with no channel or source
                    // tokens, or by channel name with optional source address and rescue.
                    if (args.length > i && args[i].startsWith("infoXmlUrl:")) {
                        infoXmlUrl = args[i].substring("infoXmlUrl:".length());
                        i += 1;
                    } else {
                        channelName = args[i++];
                        if (args.length > i && args[i].startsWith("srcAddr:")) {
                            srcAddr = args[i++].substring(8);
                        }
                        if (args.length > i && args[i].startsWith("srcPort:")) {
                            srcPort = Integer.parseInt(args[i++].substring(8));
                        }
                        try{
                            sourceSocket = new InetSocketAddress(srcAddr, srcPort);
                        }catch(IllegalArgumentException ex){
                            sourceSocket = null;
                        }
                        if (args.length > i && args[i].startsWith("rescue:")) {
                            rescue = args[i++].substring(7);
                        }
                    }
                    if (args.length > i && args[i].startsWith("bw:")) {
                        args[i] = args[i].substring(3);
                        bandwidth = Integer.parseInt(args[i++]);
                    }
                    if (args.length > i && args[i].startsWith("ip:")) {
                        args[i] = args[i].substring(3);
                        ipAddress = InetAddress.getByName(args[i++]);
                    }
                    if (args.length > i && args[i].startsWith("port:")) {
                        args[i] = args[i].substring(5);
                        port = Integer.parseInt(args[i++]);
                    }
                    
                } else {
                    // Unknown tokens are reported and skipped, and parsing goes on.
                    System.out.println(args[i] + " is illegal command");
                    i += 1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    
    /**
     * Starts the node selected by the parsed arguments (SOURCE, USER, SAKURA or BACKUP).
     */
    private void startNode() {
        Config.nodeStarted = false;
        // Source and backup nodes check the connection only when asked; USER overrides this
        // default below.
        Config.checkWmpConnection = wmpChecking == null ? false: wmpChecking;
        Config.showVisualizerOnJoin = graphical;
        if (nodeType == NodeType.SOURCE) {
            try {
                // The source channel is joined with the localPort derived from the channel name in
                // parseArgs.
                new ChannelManager(ipAddress, port, graphical, relay).joinSourceChannel(channelName, new InetSocketAddress(sourceIp, sourcePort), localPort, bandwidth,cprops, sig);
            } catch (IOException e) {
                Config.logHandler.error("RSMain#startNode", e);
            }
        } else if (nodeType == NodeType.USER || nodeType == NodeType.SAKURA) {
            if (nodeType == NodeType.USER) {
                Config.checkWmpConnection = wmpChecking == null ? true: wmpChecking;
            }
            try {
                ChannelManager chanMG = new ChannelManager(ipAddress, port, graphical, relay);
                count = 1;
                for (int i = 0; i < count; i++) {
                    if (rescue != null && !rescue.equals("")) {
                        Config.logHandler.info("Use unicast streaming backup");
                    }
                    // sourceSocket is null when the info XML URL form was used or no valid source
                    // was given; no log server is passed here.
                    chanMG.joinChannel(channelName, sourceSocket, infoXmlUrl, 0, bandwidth, this.nodeType, rescue, null);
                    try {
                        // Waits 500 ms after each join before the next one.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }                    
                }
            } catch (IOException e) {
                Config.logHandler.error("RSMain#startNode", e);
            }
        } else if (nodeType == NodeType.BACKUP) {
            try {
                // The backup node gets the channel, the source socket (possibly null) and the
                // bandwidth.
                new ChannelManager(ipAddress, port, graphical, relay).startBackupNode(channelName, sourceSocket, 0, bandwidth);
            } catch (IOException e) {
                Config.logHandler.error("RSMain#startNode", e);
            }
        }
    }
    
    private void runCast(String cast) {
        // Cast commands check the player connection unless -dcwc was given.
        Config.checkWmpConnection = wmpChecking == null ? true: wmpChecking;
        Config.showVisualizerOnJoin = graphical;
        // The event source is a plain Object, not a ChannelManager, so the listener creates its
        // own node for a cast command; bare commands find no node and do nothing.
        new RSActionListener().actionPerformed(new ActionEvent(new Object(), ActionEvent.ACTION_FIRST, cast));
    }
    
    /**
     * Prints Config.version and a fixed protocol version string.
     */
    private static void printVersion() {
        System.out.println("UG Live / Ocean Grid version \"" + Config.version + "\"");
        System.out.println("UG Live / Ocean Grid Protocol version \"2.107\"");
    }
    
    public static void main(String[] args) {
        // Naming the thread makes it easy to pick out in logs and thread dumps.
        Thread.currentThread().setName("RSMain Thread");
        new RSMain(args);
    }
}
