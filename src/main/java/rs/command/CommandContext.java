/*
 * Carries everything one command execution needs; CommandSession builds a fresh one for each
 * dispatched line and hands it to Command.execute, and it only exposes the values it was
 * constructed with.
 */
package rs.command;

import java.io.PrintStream;
import java.util.List;

public class CommandContext {

    //--- フィールド
    private CommandServer host;
    private Object node;            // コマンドの対象オブジェクト（SpeedTest）
    private PrintStream out;
    /**
     * The output-stream list the session was given; for the reader-based session constructors it
     * is taken from the host.
     */
    private List outputs;
    private String[] args;          // コマンドライン引数
    private boolean interactive;    // インタラクティブモードかどうか

    public CommandContext(CommandServer host, Object node, PrintStream out,
            List outputs, String[] args, boolean interactive) {
        super();
        this.host = host;
        this.node = node;
        this.out = out;
        this.outputs = outputs;
        this.args = args;
        this.interactive = interactive;
    }

    public CommandServer getHost() {
        return host;
    }

    public Object getNode() {
        return node;
    }

    public PrintStream getOut() {
        return out;
    }

    public List getOutputs() {
        return outputs;
    }

    public String[] getArgs() {
        return args;
    }

    public boolean isInteractive() {
        return interactive;
    }
}
