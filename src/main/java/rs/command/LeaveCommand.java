/*
 * Makes one node or a range of running nodes leave a channel, taking the channel from the second
 * argument or from the shared SpeedTest.channel default, and prints one line per node id.
 */
package rs.command;

import java.io.PrintStream;
import java.util.Map;

import app.ChannelManager;

/**
 * 指定したチャンネルからリーブする。
 */
public class LeaveCommand implements Command {

    //--- フィールド
    private final static String[] aliases = {"leave"};

    public String[] getAliases() {
        return aliases;
    }

    public String getUsage() {
        return "leave <node name> <ch name>";
    }

    public boolean execute(CommandContext context) throws Exception {
        PrintStream out = context.getOut();
        SpeedTest node = (SpeedTest)context.getNode();
        String[] args = context.getArgs();
        Map nodes = node.getNodes(); // 起動中のノード一覧

        if (args == null || args.length < 1) {
            out.println("Illegal Arguments!!");
            return false;
        }

        // 引数からノードID取得
        int[] ids = node.parseNodeIds(args[0], out);
        if (ids == null) {
            out.println("Illegal Arguments!!");
            return false;
        }

        // 第2引数からチャンネル名取得
        String ch = null;
        try {
            ch = args[1];
        } catch (Exception e) {
            // Reached only when the second argument is missing; ch is still null, so the command
            // returns silently if no default channel is set.
            if (ch == SpeedTest.channel) {
                return false;
            } else {
                ch = SpeedTest.channel;
            }
        }

        // 指定ノードのチャンネルから離脱する
        for (int i=0; i<ids.length; i++) {
            ChannelManager cm = (ChannelManager) nodes.get(ids[i]);
            if (cm == null) {
                out.println("\"" + ids[i] + "\" is not found");
            } else {
                cm.leaveChannel(ch);
                // The outcome of leaveChannel is not inspected; the success line follows every
                // call that returns normally.
                out.println("\"" + ids[i] + "\" leave channel(" + ch + ") successfully");
            }
        }
        // False keeps the session's command loop running.
        return false;
    }
}
