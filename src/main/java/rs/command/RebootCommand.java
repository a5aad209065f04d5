package rs.command;

import java.io.PrintStream;
import java.util.Iterator;
import java.util.Map;

import app.ChannelManager;

/**
 * 起動中の全ノードのチャンネルを閉じ、ノード一覧を空にする。
 */
public class RebootCommand implements Command {

    //--- フィールド
    private final static String[] aliases = {"reboot"};

    public String[] getAliases() {
        return aliases;
    }

    public String getUsage() {
        return "reboot";
    }

    public boolean execute(CommandContext context) throws Exception {
        PrintStream out = context.getOut();
        SpeedTest node = (SpeedTest)context.getNode();
        Map nodes = node.getNodes();    // 起動中のノード一覧

        for (Iterator it = nodes.values().iterator(); it.hasNext();) {
            ChannelManager cm = (ChannelManager) it.next();
            cm.closeAllChannels();
            cm.getServer().stopListening();    // 待ち受けポートも閉じる
        }
        nodes.clear();
        out.println("all nodes are closed");
        return false;
    }
}
