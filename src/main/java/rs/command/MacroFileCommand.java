package rs.command;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintStream;

/**
 * マクロファイルに書かれたコマンドを順に実行する。
 */
public class MacroFileCommand implements Command {

    //--- フィールド
    private final static String[] aliases = {"macrofile"};

    public String[] getAliases() {
        return aliases;
    }

    public String getUsage() {
        return "macrofile <file name>";
    }

    public boolean execute(CommandContext context) throws Exception {
        PrintStream out = context.getOut();
        String[] args = context.getArgs();

        if (args == null || args.length < 1) {
            out.println("Illegal Arguments!!");
            return false;
        }

        // そのパスに無ければマクロフォルダから探す
        File file = new File(args[0]);
        if (!file.exists()) {
            file = new File(MacroListCommand.macroDirectory, args[0]);
        }
        if (!file.exists()) {
            out.println("\"" + args[0] + "\" is not found");
            return false;
        }

        // 同じコマンド群・同じノードで、ファイルの各行を実行する
        BufferedReader reader = new BufferedReader(new FileReader(file));
        new CommandSession(reader, out, context.getHost(), context.getNode(), false).run();
        return false;
    }
}
