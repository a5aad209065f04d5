package rs.command;

import java.io.PrintStream;

/**
 * 指定したコマンドの使い方を表示する。
 */
public class UsageCommand implements Command {

    //--- フィールド
    private final static String[] aliases = {"usage"};

    public String[] getAliases() {
        return aliases;
    }

    public String getUsage() {
        return "usage <command name>";
    }

    public boolean execute(CommandContext context) throws Exception {
        PrintStream out = context.getOut();
        String[] args = context.getArgs();

        if (args == null || args.length < 1) {
            out.println("Illegal Arguments!!");
            return false;
        }

        Command command = (Command) context.getHost().getCommands().get(args[0]);
        if (command == null) {
            out.println("No such command: " + args[0]);
        } else {
            out.println(command.getUsage());
        }
        return false;
    }
}
