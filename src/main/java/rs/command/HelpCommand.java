package rs.command;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 登録されている全コマンドとその使い方を表示する。
 */
public class HelpCommand implements Command {

    //--- フィールド
    private final static String[] aliases = {"help"};

    public String[] getAliases() {
        return aliases;
    }

    public String getUsage() {
        return "help";
    }

    public boolean execute(CommandContext context) throws Exception {
        PrintStream out = context.getOut();
        Map commands = context.getHost().getCommands();

        // 別名で重複して登録されたコマンドは１度だけ表示する
        List shown = new ArrayList();
        for (Iterator it = commands.values().iterator(); it.hasNext();) {
            Command command = (Command) it.next();
            if (shown.contains(command)) continue;
            shown.add(command);
            out.println(String.join(", ", command.getAliases()));
            out.println("    " + command.getUsage().trim().replace("\n", "\n    "));
        }
        out.flush();
        return false;
    }
}
