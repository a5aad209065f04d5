package rs.command;

import java.io.PrintStream;
import java.util.Iterator;
import java.util.Map;

import app.ChannelManager;
import rs.channel.Channel;
import rs.scenario.Counter;

/**
 * 指定したノードの参加チャンネルと状態を表示する。
 */
public class NodeCommand implements Command {

    //--- フィールド
    private final static String[] aliases = {"node"};

    public String[] getAliases() {
        return aliases;
    }

    public String getUsage() {
        return "node <node name>";
    }

    public boolean execute(CommandContext context) throws Exception {
        PrintStream out = context.getOut();
        SpeedTest node = (SpeedTest)context.getNode();
        String[] args = context.getArgs();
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

        // 指定ノードの状態とチャンネルを表示
        for (int i=0; i < ids.length; i++) {
            ChannelManager cm = (ChannelManager) nodes.get(ids[i]);
            if (cm == null) {
                out.println("\"" + ids[i] + "\" is not found");
                continue;
            }
            Counter stat = cm.getScenario();
            out.println("node[" + ids[i] + "]" 
                    + (stat != null ? " state:" + stat.getState() : ""));
            Map channels = cm.getChannels();
            synchronized (channels) {
                for (Iterator it = channels.values().iterator(); it.hasNext();) {
                    Channel ch = (Channel) it.next();
                    out.println("  ch:" + ch.getChannelId() + " type:" + ch.getNodeType()
                            + " running:" + ch.isRunning());
                }
            }
        }
        return false;
    }
}
