package app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import rs.upnp.UpnpControlPoint;
import rs.encoder.EncoderThread;
import rs.log.LogEvents;
import rs.log.SyslogClient;
import rs.manager.NodeType;
import rs.util.BrowserLauncher;
import rs.util.CommandServer;
import rs.visualizer.AlertDialog;

public class RSActionListener implements ActionListener {
    private ChannelManager node;
    
    public synchronized void actionPerformed(ActionEvent e) {
        
        try {
            // Every command sets these global flags before anything else, including the bare
            // commands that return early below.
            Config.applicationMode = true;
            Config.upnpEnabled = true;
            // The flag is a Boolean that may still be unset, so null becomes false, and a set
            // value is kept as it is.
            if(Config.showVisualizerOnJoin == null){
                Config.showVisualizerOnJoin = false;
            } else {
                Config.showVisualizerOnJoin = Config.showVisualizerOnJoin.booleanValue();
            }
            String command = e.getActionCommand();
            // lines from the og.jar receiver (rs.util.CommandServer) come with their node as the source
            if (node == null && e.getSource() instanceof ChannelManager) node = (ChannelManager) e.getSource();
            if (node != null) Config.logHandler.info("Receive command from og.jar: " + command);
            if (command.equalsIgnoreCase("status")) {
                Config.logHandler.info("Receive command from og.jar: " + command);
                if  (node != null) node.showVisualizer();
                return;
            }
            
            if (command.equalsIgnoreCase("leaveAll")) {
                Config.logHandler.info("Receive command from og.jar: " + command);
                if  (node != null) node.leaveAllChannels();
                return;
            }
            
            if (command.equalsIgnoreCase("close")) {
                Config.logHandler.info("Receive command from og.jar: " + command);
                if  (node != null) node.closeAllChannels();
                return;
            }
            
            // parseCommand throws IllegalArgumentException for a missing prefix or an empty map,
            // and the first catch below turns that into a "Page error" alert.
            Map argMap = parseCommand(command);
            
            // An openurl key wins over every other key: the browser is opened and no channel
            // action follows.
            if(argMap.containsKey("openurl")){
                BrowserLauncher.openUrl((String)argMap.get("openurl"));
                return;
            }
            
            String name = null;
            int playerPort = 0;
            InetSocketAddress source = null;
            String infoXmlUrl = null;
            String logServer = null;
            String rescue = null;
            // launchPlayer is reset on each cast command, so it is true only when this command
            // carries a truthy "wm".
            Config.launchPlayer = false;
            String cprops = null;
            String sig = null;
            InetSocketAddress encodeAddr = null;
            int bandwidth = 0;
            int portInput = -1;
            // Default bitrate when the command has no "bitrate" key; portInput stays -1 when
            // "srcPort" is absent, and bandwidth stays 0.
            int bitrate = 148;
            boolean fRescue = false;
            
            if(argMap.containsKey("ch")){
                name = (String)argMap.get("ch");
            }
            if(argMap.containsKey("port")){
                // NumberFormatException is a subclass of IllegalArgumentException, so non-numeric
                // text such as "80a" is caught here and rethrown with the key name.
                try{
                    playerPort = Integer.parseInt((String)argMap.get("port"));
                } catch(IllegalArgumentException ex) {
                    throw new IllegalArgumentException("\"port\" is illegal [" + (String)argMap.get("port") + "]");
                }
                // The range check rejects values such as "70000" or "-1" that parse but are not
                // valid ports.
                if(playerPort < 0 || playerPort > 65535){
                    throw new IllegalArgumentException("\"port\" is illegal [" + (String)argMap.get("port") + "]");
                }
            }
            if(argMap.containsKey("source")){
                // "host:1234" splits into two parts; only the first two parts are used.
                String[] hostPort = ((String)argMap.get("source")).split(":");
                if(hostPort == null || hostPort.length < 2) throw new IllegalArgumentException("\"source\" is illegal [" + (String)argMap.get("source") + "]");
                try{
                    // getByName can throw UnknownHostException, which has its own catch below;
                    // InetSocketAddress throws IllegalArgumentException for an out-of-range port,
                    // caught here.
                    source = new InetSocketAddress(InetAddress.getByName(hostPort[0]), Integer.parseInt(hostPort[1]));
                } catch(IllegalArgumentException ex) {
                    throw new IllegalArgumentException("\"source\" is illegal [" + (String)argMap.get("source") + "]");
                }
            }
            if(argMap.containsKey("infoXmlUrl")){
                infoXmlUrl = (String)argMap.get("infoXmlUrl");
            }
            if(argMap.containsKey("rescue")){
                rescue = (String)argMap.get("rescue");
                // An empty rescue value is turned into null so later code only has to test for
                // null.
                if(rescue != null && rescue.equals("")) rescue = null;
            }
            if(argMap.containsKey("log")){
                String[] hostPort = ((String)argMap.get("log")).split(":");
                if(hostPort == null || hostPort.length < 2) throw new IllegalArgumentException("\"log\" is illegal [" + (String)argMap.get("log") + "]");
                try{
                    // The address is resolved only to validate it; logServer keeps the raw
                    // "host:port" text.
                    InetSocketAddress addr = new InetSocketAddress(InetAddress.getByName(hostPort[0]), Integer.parseInt(hostPort[1]));
                    if(addr != null) logServer = (String)argMap.get("log");
                } catch(IllegalArgumentException ex) {
                    throw new IllegalArgumentException("\"log\" is illegal [" + (String)argMap.get("log") + "]");
                }
            }
            
            if(argMap.containsKey("wm")){
                String str = (String)argMap.get("wm");
                // Matching is exact and case-sensitive: "true", "on" and "1" enable the player,
                // while "TRUE" or "yes" leave it off.
                if (str.equals("true") || str.equals("on") || str.equals("1")) Config.launchPlayer = true;
            }
            if(argMap.containsKey("cprops")){
                cprops = (String)argMap.get("cprops");
            }
            
            // When no "sig" is given, the cprops value is used as the signature as well.
            if(argMap.containsKey("sig")){
                sig = (String)argMap.get("sig");
            } else if (cprops != null) {
                sig = cprops;
            }
            
            if(argMap.containsKey("srcPort")){
                try{
                    // The parsed value is passed on unchanged to createNode, changePort and the
                    // UPnP mapping.
                    portInput = Integer.parseInt((String)argMap.get("srcPort"));
                } catch(IllegalArgumentException ex) {
                    throw new IllegalArgumentException("\"srcPort\" is illegal [" + (String)argMap.get("srcPort") + "]");
                }
            }
            
            // Encoder endpoint defaults to localhost:8787 and is resolved only when the command
            // has a castID.
            String encAddr = "localhost";
            int encPort = 8787;
            
            if(argMap.containsKey("encAddr")){
                encAddr = (String)argMap.get("encAddr");
            }
            if(argMap.containsKey("encPort")){
                try{
                    encPort = Integer.parseInt((String)argMap.get("encPort"));
                } catch(IllegalArgumentException ex) {
                    throw new IllegalArgumentException("\"encPort\" is illegal [" + (String)argMap.get("encPort") + "]");
                }
                if(encPort < 0 || encPort > 65535){
                    throw new IllegalArgumentException("\"encPort\" is illegal [" + (String)argMap.get("encPort") + "]");
                }
            }
            if(argMap.containsKey("castID")){
                encodeAddr = new InetSocketAddress(InetAddress.getByName(encAddr), encPort);
            }
            
            if(argMap.containsKey("bitrate")){
                try{
                    bitrate = Integer.parseInt((String)argMap.get("bitrate"));
                } catch(IllegalArgumentException ex) {
                    throw new IllegalArgumentException("\"bitrate\" is illegal [" + (String)argMap.get("bitrate") + "]");
                }
                
            }
            
            // fRescue is true when either fRescueURI or fRescueWait is non-empty; the second test
            // ORs with the first, so e.g. fRescueURI absent and fRescueWait=10 gives true.
            if(argMap.containsKey("fRescueURI")){
                fRescue = argMap.get("fRescueURI") != null && !((String)argMap.get("fRescueURI")).equals("");
            }
            if(argMap.containsKey("fRescueWait")){
                fRescue = fRescue || ((argMap.get("fRescueWait") != null) && !((String)argMap.get("fRescueWait")).equals(""));
            }
            
            // The node is created lazily on the first cast command, bound to srcPort, or to -1
            // when srcPort is not given.
            if (node == null) {
                createNode(portInput);
                Config.logHandler.info("Receive command from og.jar: " + command);
            }
            
            if(node != null){
                //for User(s)
                if(!argMap.containsKey("castID")){
                    startUser(name, source, infoXmlUrl, playerPort, rescue, logServer, fRescue);
                } else {
                    if (!argMap.containsKey("del")) {
                        startEncoding(bitrate, portInput, name, encodeAddr, playerPort, bandwidth, cprops, sig);
                    } else {
                        stopCast(name);
                    }
                }
            }
        } catch (IllegalArgumentException ex) {
            Config.logHandler.error("Cast command is illegal", ex);
            AlertDialog.showAlert("Page error: " + ex.getMessage());
        } catch (UnknownHostException ex) {
            Config.logHandler.error("Unknown Host", ex);
            SyslogClient.log(LogEvents.DEBUG_EVENT, "PLACE=RSActionListener#actionPerformed&ERROR="+ex+Config.version.toQueryString());
            AlertDialog.showAlert("Unknown host error: " + ex.getMessage());
        } catch (IOException ex) {
            Config.logHandler.error("Boot error", ex);
            SyslogClient.log(LogEvents.DEBUG_EVENT, "PLACE=RSActionListener#actionPerformed&ERROR="+ex+Config.version.toQueryString());
            AlertDialog.showAlert(ResourceStrings.alBootError + ex.getMessage());
        } catch (Throwable ex){
            Config.logHandler.error("RSActionListener Throwable", ex);
            SyslogClient.log(LogEvents.DEBUG_EVENT, "PLACE=RSActionListener#actionPerformed&ERROR="+ex+Config.version.toQueryString());
            AlertDialog.showAlert("Unknown error: " + ex);
        }
        
    }
    
    /**
     * Leaves every current channel and clears the syslog destinations before joining, so the new
     * group starts alone and with only the logServer given for it.
     */
    private void startUser(String channelID, InetSocketAddress source, String infoXmlUrl, int playerPort, String rescue, String logServer, boolean fRescue){
        node.leaveAllChannels();
        SyslogClient.clearDestinations();
        node.joinChannelGroup(channelID, source, infoXmlUrl, playerPort, 0, NodeType.USER, rescue, logServer, fRescue);
    }
    
    /**
     * Moves the node to the requested port, opens that port on the router, starts the encoder,
     * waits for it and then joins the source channel with the encoder address.
     */
    private void startEncoding(int bitrate, int port, String id, InetSocketAddress castAddr, int playerPort, int bandwidth, String cprops, String sig) throws IOException {
        node.changePort(port);
        
        final int srcPort = port;
        
        // open the port on the UPnP router in the background
        new Thread(new Runnable(){ public void run() {
            // UPnP discovery runs on its own thread so it does not hold up this synchronized
            // handler; the TCP mapping uses the same external and internal port and is added only
            // if a router is found.
            UpnpControlPoint mControlPoint = new UpnpControlPoint();
            if(mControlPoint.discover()){
                mControlPoint.addPortMapping(srcPort,srcPort,"TCP");
            }
        }
        }).start();
        
        // The encoder thread is created once per node and reused, so a later command's bitrate
        // does not replace the first one's.
        if(node.streamHandle == null) {
            node.streamHandle = new EncoderThread(bitrate);
        }
        node.streamHandle.startEncoder();
        // give the encoder time to start
        try{
            // A fixed 5 s wait; an interrupt just cuts it short.
            Thread.sleep(5000);
        } catch (InterruptedException e) {
        }
        
        Config.logHandler.info("starting encode server.");
        
        if(srcPort == 0){
            int fallbackPort = 50000;
        }
        
        node.joinSourceChannel(id, castAddr, playerPort, bandwidth, cprops, sig);
        
    }
    
    /**
     * Runs DelayedCommandTask for channel ch after 1800 * 1000 ms, which is 30 minutes, on a new
     * Timer thread.
     */
    private void scheduleRestart(String ch) {
        new Timer().schedule(new DelayedCommandTask(node, ch), 1800*1000L);
    }
    
    /**
     * Timer task that ends a cast: it marks the cast as stopping, closes the stream, then leaves
     * the channel whose id is held in command.
     */
    private static class DelayedCommandTask extends TimerTask {
        private final ChannelManager node;
        private final String command;
        
        private DelayedCommandTask(ChannelManager node, String command) {
            this.node = node;
            this.command = command;
        }
        
        @Override
        public void run() {
            // The flag is set before the stream is closed, so code that checks castStopping sees
            // it during the teardown.
            Config.castStopping = true;
            node.closeStream();
            node.leaveChannel(command);
        }
    }
    
    /**
     * Sets castStopping first, then leaves the channel before closing the stream, the reverse of
     * the order in DelayedCommandTask.
     */
    private void stopCast(String id) {
        Config.castStopping = true;
        node.leaveChannel(id);
        node.closeStream();
    }
    
    private Map parseCommand(String command){
        if (command.indexOf("cast://") != 0) throw new IllegalArgumentException("Receive invalid command from og.jar: " + command);
        command = command.replaceAll("cast://", "");
        // One trailing slash is dropped so it does not end up in the last value.
        if(command.substring(command.length() -1).trim().equals("/")) command = command.substring(0, command.length() -1);
            String[] params = command.split("&");
            Map ret = new HashMap();
            for(String param:params){
                // Splitting with limit 2 keeps any further '=' inside the value; pairs without '='
                // or with an empty value are skipped, and for a repeated key the last value wins.
                String[] nameValue = param.split("=", 2);
                if(nameValue.length == 2 && nameValue[1].length() > 0){
                    ret.put(nameValue[0], nameValue[1]);
                }
            }
            if(ret.size() == 0){
                throw new IllegalArgumentException("Cast argument num is zero.");
            } else {
                return ret;
            }
    }
    
    private String passThrough(String command) {
        return command;
    }
    
    /**
     * Port -1 or 0 is passed straight to ChannelManager; the CommandServer is given this node so
     * the lines it receives reach the handler with the node as source.
     */
    private void createNode(int port) throws IOException {
        node = new ChannelManager(null, port, true, false);
        new CommandServer(node).start();
    }
    
    /**
     * dummy
     */
    public static void main(String[] args) {
    }
}
