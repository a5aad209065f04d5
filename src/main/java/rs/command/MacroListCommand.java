package rs.command;

import java.io.File;
import java.io.PrintStream;

/**
 * マクロフォルダ（./macro/）にあるマクロファイルを一覧表示する。
 */
public class MacroListCommand implements Command {

    //--- フィールド
    private final static String[] aliases = {"macrolist"};

    final static String macroDirectory = "macro";   // マクロファイルを置くフォルダ

    public String[] getAliases() {
        return aliases;
    }

    public String getUsage() {
        return "macrolist";
    }

    public boolean execute(CommandContext context) throws Exception {
        PrintStream out = context.getOut();

        File[] files = new File(macroDirectory).listFiles();
        if (files == null) {
            out.println("\"" + macroDirectory + "\" is not found");
            return false;
        }
        for (int i=0; i < files.length; i++) {
            if (files[i].isFile()) {
                out.println(files[i].getName());
            }
        }
        return false;
    }
}
