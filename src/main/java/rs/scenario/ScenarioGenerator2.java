/*
 * Writes five script files into ./scenario for ScenarioMain: connect the emulators, add nodes to
 * them, join the nodes to a channel, make them leave, and a timed churn run. The add step records
 * which emulator holds each node, and the join, leave and churn steps look nodes up in that map.
 * Node bandwidths come from a shuffled queue that the join step drains.
 */
package rs.scenario;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ScenarioGenerator2 {
    private static String[] emulatorAddresses;
    private final int channelId = 900;
    private String sourceAddress = "192.168.0.128";
    private int[] bandwidths = new int[]{25, 60, 135, 880};
    /**
     * Paired with bandwidths by index: 700 nodes at 25, 200 at 60, 70 at 135 and 29 at 880, which
     * makes 999 nodes.
     */
    private int[] bandwidthCounts =new int[] {700, 200, 70, 29};
    private List bandwidthQueue;
    private PrintStream[] streams;
    /**
     * Base pause in ms between join lines; the leave script pauses for half of it after node 1,
     * then a twentieth between nodes.
     */
    private int waitMs = 1000;
    private int meanDelay = 500;
    private int nodeCount;

    /**
     * Maps a node name ("2" upward) to the emulator name that node was added on; filled by
     * writeAddScript.
     */
    private HashMap nodeNames = new HashMap();

    public ScenarioGenerator2() {
        initAddresses();
        writeScenarios();
    }

    private void initAddresses() {
        String[] addresses = new String[128];
        for (int i = 0; i < addresses.length; i++) {
            addresses[i] = "192.168.0." + (i + 1);
        }
        String[] exclusions =
            {
                "192.168.0.8",
                "192.168.0.14",
                "192.168.0.16",
                "192.168.0.27",
                "192.168.0.37",
                "192.168.0.38",
                "192.168.0.39",
                "192.168.0.41",
                "192.168.0.44",
                "192.168.0.53",
                "192.168.0.54",
                "192.168.0.60",
                "192.168.0.65",
                "192.168.0.66",
                "192.168.0.70",
                "192.168.0.71",
                "192.168.0.72",
                "192.168.0.74",
                "192.168.0.79",
                "192.168.0.81",
                "192.168.0.94",
                "192.168.0.97",
                "192.168.0.99",
                "192.168.0.106" }; 

        int count = 0;
        // Sized as 128 - 24 = 104, which holds only while every exclusion matches exactly one
        // generated address.
        emulatorAddresses = new String[addresses.length - exclusions.length];
        for (int i = 0; i < addresses.length; i++) {
            boolean add = true;
            for (int j = 0; j < exclusions.length; j++) {
                if (addresses[i].equals(exclusions[j])) {
                    add = false;
                }
            }
            if (add) {
                emulatorAddresses[count++] = addresses[i];
            }
        }
        
        bandwidthQueue = new ArrayList();
        for(int i = 0; i < bandwidths.length; i++){
            for(int j = 0; j < bandwidthCounts[i]; j++){
                bandwidthQueue.add(Integer.valueOf(bandwidths[i]));
            }
        }
        nodeCount = bandwidthQueue.size();
        // Spreads the bandwidths randomly over node numbers; writeJoinScript takes them from the
        // front in node order.
        Collections.shuffle(this.bandwidthQueue);
    }

    private void writeScenarios() {
        streams = new PrintStream[5];
        streams[0] = openStream("connect");
        // With 999 nodes, the files are named add1000, join1000, leave1000 and churn1000, counting
        // node 1.
        streams[1] = openStream("add" + (nodeCount+1));
        streams[2] = openStream("join" + (nodeCount+1));
        streams[3] = openStream("leave" + (nodeCount+1));
        streams[4] = openStream("churn" + (nodeCount+1));

        // writeAddScript must run first, because it fills nodeNames for the other writers.
        writeConnectScript(streams[0]);
        writeAddScript(streams[1]);
        writeJoinScript(streams[2]);
        writeLeaveScript(streams[3]);
        writeChurnScript(streams[4]);

        // the churn script schedules its own end, so it is left out here
        for (int i = 0; i < streams.length - 1; i++) {
            streams[i].println("wait 5000");
            streams[i].println("end");
            streams[i].close();
        }
        streams[streams.length - 1].close();
        System.out.println("sucess");
    }

    void writeAddScript(PrintStream out) {
        out.println("send emu1 add 1 10900");
        out.println("wait " + 100);

        // Node 1 is already on emu1, so nodes start at 2 and are dealt round robin over emu2 to
        // emu105: node 2 goes to emu2, node 105 to emu105, and node 106 back to emu2.
        int count = 2;
        int emulatorCount = 0;
        for (int i = 0; i < nodeCount; i++) {
            if (emulatorCount == emulatorAddresses.length) {
                emulatorCount = 0;
            }
            String emulatorName = "emu" + (emulatorCount + 2);
            String nodeName = "" + count;
            out.println("send " + emulatorName + " add " + nodeName);
            nodeNames.put(nodeName, emulatorName);
            emulatorCount++;
            count++;
        }
    }

    void writeJoinScript(PrintStream out) {
        // Node 1 streams at the largest table bandwidth, 880, before any node joins.
        out.println("send emu1 stream 1 900 encoder:203.0.113.151 bw:" +bandwidths[bandwidths.length-1]);
        out.println("wait " + (waitMs *2));

        int nodeNumber = 2;
        for (int i = 0; i < nodeCount; i++) {
            String emulatorName = (String) nodeNames.get(String.valueOf(nodeNumber));
            // Each join takes the next bandwidth off the front of the queue, so this loop drains
            // it, one entry per node.
            out.println(
                    "send "
                    + emulatorName
                    + " join "
                    + nodeNumber
                    + " "
                    + channelId
                    + " " //ch
                    + "source:"
                    + sourceAddress
                    + " "
                    + "bw:"
                    + ((Integer)bandwidthQueue.remove(0)).intValue());
            out.println("wait " +  waitMs);
            nodeNumber++;
        }
    }

    void writeLeaveScript(PrintStream out) {
        // Node 1 leaves first; nodes 2 upward then follow with 50 ms (waitMs / 20) between them.
        out.println("send emu1 leave 1 900");
        out.println("wait " + (waitMs / 2));
        int nodeNumber = 2;
        for (int i = 0; i < nodeCount; i++) {

            String emulatorName = (String) nodeNames.get(String.valueOf(nodeNumber));
            out.println(
                "send "
                    + emulatorName
                    + " leave "
                    + nodeNumber
                    + " "
                    + channelId);
            out.println("wait " + (waitMs / 20));
            nodeNumber++;
        }
    }

    void writeChurnScript(PrintStream out) {
        // "start" resets ScenarioMain's start time, so every schedule time below counts from this
        // point.
        out.println("start");
        
        int delay = 0;
        int interval = meanDelay;
        // 600000 ms / 500 = 1200 churn events; since each gap averages interval, they span about
        // ten minutes.
        int repeat = (1000 * 60 * 10) / interval;

        // churn a random node after exponentially distributed gaps
        for (int i = 0; i < repeat; i++) {
            // Math.random() * 999 truncates to 0..998, so index is a node number from 2 to 1000
            // inclusive.
            int index = (int)(Math.random() * nodeCount) + 2;
            String emulatorName = (String) nodeNames.get(String.valueOf(index));
                        
            // The compound assignment truncates each step to an int; for example, a draw of 0.7
            // adds 350 ms.
            delay += interval * nextExponential();
            out.println(
                "schedule "
                    + delay
                    + " send "
                    + emulatorName
                    + " churn "
                    + index
                    + " "
                    + channelId);
        }

        //最後に測定
        for(int i=1; i<=5; i++){
            // Log snapshots run at 120000, 240000, ... 600000 ms into files log_churn_120sec to
            // log_churn_600sec; 10900 is the port given to node 1 in the add script.
            out.println("schedule "+120000*i+" log " + channelId + " " + sourceAddress + " 10900 " + "log_churn_" + 120*i + "sec");
        }
        // The end comes two minutes after the last log, which releases ScenarioMain to the next
        // file.
        out.println("schedule "+720000+" end");
        out.flush();
    }

    void writeConnectScript(PrintStream out) {
        out.println("connect emu1 " + sourceAddress + " 50000");
        out.println("wait " + 100);
        for (int i = 0; i < emulatorAddresses.length; i++) {
            out.println(
                "connect emu"
                    + (i + 2)
                    + " "
                    + emulatorAddresses[i]
                    + " 50000");
            out.println("wait " + 100);
            out.flush();
        }

    }

    /**
     * Creates ./scenario if it is missing; on an I/O failure, the stack trace is printed and null
     * is returned.
     */
    private PrintStream openStream(String name) {
        String fName = "./scenario/" + name;
        new File("./scenario/").mkdir();
        PrintStream out = null;
        File f;
        try {
            f = new File(fName);
            out =
                new PrintStream(
                    new BufferedOutputStream(new FileOutputStream(f)));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return out;
    }
    
    private double nextExponential(){
        // Draws an exponential sample with mean 1; using 1 - random() keeps the log argument in
        // (0, 1], so log(0) never occurs.
        return -Math.log(1-Math.random()); 
    }

    public static void main(String[] args) {
        new ScenarioGenerator2();
    }
    

}
