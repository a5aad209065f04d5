/*
 * Opens a named TCP connection to a node and registers it in ScenarioMain under that name, so
 * later send commands can find it. It parses the name, host and port from the arguments and builds
 * a NodeConnection, which connects and starts its reader thread. Each failure prints a message to
 * the command output instead of throwing.
 */
package rs.scenario;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;

import rs.command.Command;
import rs.command.CommandContext;
import rs.util.StringSplitter;

public class ConnectCommand implements Command{
    private static final String[] names = {
            "connect"};

    public String[] getAliases() {
        return names;
    }
    public String getUsage() {
        return "connect <name> <address> <port>\n";
    }
    /**
     * Needs at least three arguments, e.g. "connect emu2 host 50000"; any extra arguments are
     * ignored.
     */
    public boolean execute(CommandContext context) throws Exception{
        PrintStream out = context.getOut();
        ScenarioMain main = (ScenarioMain)context.getNode();
        
        String[] args = context.getArgs();
        if (args == null || args.length < 3) {
            out.println("Illegal Arguments!!");
            return false;
        }
        
        NodeConnection connection = null;
        InetAddress address = null;
        int port = 0;
        
        String connectionName = args[0];
        
        try {
            // only the host part of "host:port" is used
            if(args[1].indexOf(":") != -1){
                String[] addresses = StringSplitter.splitByChar(args[1], ':');
                address = InetAddress.getByName(addresses[0]);    	
            }else{
                address = InetAddress.getByName(args[1]);
            }
        } catch (Exception e) {
            out.println("Address is invalid");
            return false;
        }

        try {
            port = Integer.parseInt(args[2]);
        } catch (Exception e) {
            out.println("port is invalid");
            return false;
        }

        try {
            connection = new NodeConnection(connectionName, address, port);
            // The socket is already open and its reader thread running when the name is checked,
            // so a duplicate name is reported only after connecting, and that connection is not
            // stored.
            if(!main.registerConnection(connectionName, connection)){
                out.println(connectionName + " is invalid. reason: duplicated name");
            }
            
        } catch (IOException e) {
            out.println("couldnt connect ... [Address:" + address + ":" + port + "]");
            return false;
        } 

        return false;        
    }
    
    
    
}
