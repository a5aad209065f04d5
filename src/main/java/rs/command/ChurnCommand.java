/*
 * Churns a channel on one node or a range of running nodes. It turns the first argument into ids
 * through SpeedTest, takes the channel from the second argument or from the shared
 * SpeedTest.channel default, and calls churnChannel on each node's ChannelManager, printing one
 * result line per id.
 */
package rs.command;

import java.io.PrintStream;
import java.util.Map;

import app.ChannelManager;

/**
 * 指定されたノードをチャーンさせる。
 */
public class ChurnCommand implements Command {

    //--- フィールド
    private final static String[] aliases = {"churn"};

    public String[] getAliases() {
        return aliases;
    }

    public String getUsage() {
        return "churn <node name> <ch name>";
    }

    public boolean execute(CommandContext context) throws Exception {
        PrintStream out = context.getOut();
        SpeedTest node = (SpeedTest)context.getNode();
        String[] args = context.getArgs();
        // Lookups use autoboxed int ids, so the map must be keyed by Integer.
        Map nodes = node.getNodes();    // 起動中のノード一覧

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

        // 引数からチャンネル取得
        String ch = null;
        // Only a missing second argument reaches the catch; ch is still null there, so the
        // comparison is true exactly when no default channel is set, and the command then returns
        // without printing anything.
        try {
            ch = args[1];
        } catch (Exception e) {
            if (ch == SpeedTest.channel) {
                return false;
            } else {
                ch = SpeedTest.channel;
            }
        }

        // 指定ノードのチャーン操作
        for (int i=0; i < ids.length; i++) {
            ChannelManager cm = (ChannelManager) nodes.get(ids[i]);
            if (cm == null) {
                out.println("\"" + ids[i] + "\" is not found");
            } else {
                if (cm.churnChannel(ch)) {
                    out.println("\"" + ids[i] + "\" churn success");
                } else {
                    out.println("\"" + ids[i] + "\" churn failed");
                }
            }
        }
        // Returning false keeps the calling CommandSession reading further lines.
        return false;
    }
}
