package rs.command;

import java.io.PrintStream;

/**
 * 追加するノードのGUI表示フラグを設定・表示する。
 */
public class GuiCommand implements Command {

    //--- フィールド
    private final static String[] aliases = {"gui"};

    public static boolean guiEnabled = false;   // add で生成するノードにGUIを表示するか

    public String[] getAliases() {
        return aliases;
    }

    public String getUsage() {
        return "gui [on|off]";
    }

    public boolean execute(CommandContext context) throws Exception {
        PrintStream out = context.getOut();
        String[] args = context.getArgs();

        if (args != null && args.length >= 1) {
            if (args[0].equalsIgnoreCase("on")) {
                guiEnabled = true;
            } else if (args[0].equalsIgnoreCase("off")) {
                guiEnabled = false;
            } else {
                out.println("Illegal Arguments!!");
                return false;
            }
        }
        out.println("gui " + (guiEnabled ? "on" : "off"));
        return false;
    }
}
