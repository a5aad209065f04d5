/*
 * Re-enables the visualizer of one node or a range of running nodes by calling
 * setVisualizerEnabled(true) on each node's ChannelManager; unknown ids are reported and the rest
 * are still handled.
 */
package rs.command;

import java.io.PrintStream;
import java.util.Map;

import app.ChannelManager;

/**
 * 指定したノードのVisualizerを更新させる。
 */
public class RestartCommand implements Command {

    //--- フィールド
    private final static String[] aliases = {"restart"};

    public String[] getAliases() {
        return aliases;
    }

    public String getUsage() {
        return "restart <node name>";
    }

    public boolean execute(CommandContext context) throws Exception {
        PrintStream out = context.getOut();
        SpeedTest node = (SpeedTest)context.getNode();
        String[] args = context.getArgs();
        Map nodes = node.getNodes();        // 起動中のノード一覧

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

        // 指定ノードの視覚化処理を再起動
        for (int i=0; i < ids.length; i++) {
            ChannelManager cm = (ChannelManager) nodes.get(ids[i]);
            if (cm == null) {
                out.println("\"" + ids[i] + "\" is not found");
            } else {
                // Nothing is printed for nodes that were found, so only missing ids produce
                // output.
                cm.setVisualizerEnabled(true);
            }
        }
        return false;
    }
}
