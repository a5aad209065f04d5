package rs.command;

import java.io.PrintStream;

/**
 * 起動中のノードIDを一覧表示する。
 */
public class ListCommand implements Command {

    //--- フィールド
    private final static String[] aliases = {"list"};

    public String[] getAliases() {
        return aliases;
    }

    public String getUsage() {
        return "list";
    }

    public boolean execute(CommandContext context) throws Exception {
        PrintStream out = context.getOut();
        SpeedTest node = (SpeedTest)context.getNode();

        int[] ids = node.getNodeIds();
        String list = "[";
        for (int i=0; i < ids.length; i++) {
            list += ids[i] + ",";
        }
        out.println(list + "]");
        return false;
    }
}
