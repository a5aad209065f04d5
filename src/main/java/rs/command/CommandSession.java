/*
 * Reads command lines from a socket or a given reader, handles a few global 'set' lines itself,
 * and looks up the first word of every other line in the command map. The remaining words go to
 * Command.execute through a new CommandContext. run loops until input ends or a command returns
 * true, registering its output stream and thread with the CommandServer while it runs; dispatch
 * runs a single line the same way without the loop. The 'set' lines write static fields of
 * GuiCommand and SpeedTest, so they affect every session at once.
 */
package rs.command;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.List;
import java.util.Map;

/**
 * 各コマンドを実行するためのクラス。
 */
public class CommandSession implements Runnable{
     
    //--- フィールド
    SocketChannel channel;
    CommandServer host;
    BufferedReader reader;
    PrintStream out;
    Map commands;
    List outputs;
    Object node;        // コマンドの対象オブジェクト
    /**
     * Replayed by '!!'; only lines that reach command handling are stored, so 'set' lines are
     * never repeated.
     */
    String lastLine;    // 最後に実行したコマンド行
    boolean interactive; // インタラクティブモードかどうか

    protected CommandSession(SocketChannel channel, CommandServer host, Map commands, 
    		List outputs, Object node) throws Exception {
        this.channel = channel;
        this.host = host;
        InputStream in = channel.socket().getInputStream();
        this.reader = new BufferedReader(new InputStreamReader(in, "US-ASCII"));
        this.out = new PrintStream(channel.socket().getOutputStream(), false);
        this.commands = commands;
        this.outputs = outputs;
        this.node = node;
        // Socket sessions are always interactive, so run prints a Ready. prompt before each read.
        interactive = true;
    }

    public CommandSession(BufferedReader reader, PrintStream out, 
    		Class[] commandClasses, Object node, boolean interactive){
        // Builds a fresh CommandServer from the command classes with port -1 and reuses its
        // command map and output list.
        this(reader, out, new CommandServer(commandClasses, node, -1), node, interactive);
    }

    public CommandSession(BufferedReader reader, PrintStream out, CommandServer host, 
    		Object node, boolean interactive) {
        this.channel = null;
        this.host = host;
        this.reader = reader;
        this.out = out;
        this.commands = this.host.getCommands();
        this.outputs = this.host.getOutputs();
        this.node = node;
        this.interactive = interactive;
    }

    /**
     * コマンド入力受付・コマンド確認・実行をここで解釈する。
     */
    public void run() {
        if (this.host != null) {
            // Registering the stream and thread lets the host reach this session while it runs;
            // both are undone after the loop.
            this.host.outputs.add(this.out); 
            this.host.addThread(Thread.currentThread());
        }

        // コマンドの受付〜実行を何度でも繰り返す
        while (true){
            // 入力待ちがあることを示す準備完了を通知
            if (this.interactive) {
                this.out.println("Ready.");
                this.out.flush();
            }
            String line = null;
        
            try {
                // An IOException leaves line null, so a read failure ends the session just as end
                // of input does.
                line = this.reader.readLine();
            } catch (IOException e) {
                System.err.println("An Exception thrown when reading from a network.");
                e.printStackTrace( System.err ); 
            }

            // 入力が終わった場合はループを抜ける
            if (line == null) break;

            // 各ノード共通のコマンド処理
            if (line.equalsIgnoreCase("set gui on")) {
                // GUIフラグを立てる
                GuiCommand.guiEnabled = true;
            } else if (line.equalsIgnoreCase("set gui off")) {
                // GUIフラグを下ろす
                GuiCommand.guiEnabled = false;
            } else if (line.equalsIgnoreCase("set no source")) {
                // 送信元IPを解除
                SpeedTest.sourceAddress = null;
            } else if (line.startsWith("set source ")) {
                // 全ノード共通の送信元IPを指定
                try {
                    // Expects host:port, e.g. 'set source src:8000' gives port 8000; any other
                    // number of colon parts is ignored silently, and a non-numeric or out-of-range
                    // port prints '?'.
                    String value = line.substring("set source ".length());
                    String[] args = value.split(":");
                    if (args.length == 2) {
                        String host = args[0];
                        int port = Integer.parseInt(args[1]);
                        SpeedTest.sourceAddress = new InetSocketAddress(host, port);
                    }
                } catch (Exception e) {
                    this.out.println("?");
                    continue;
                }
            } else if (line.equalsIgnoreCase("set no ch")) {
                // 全ノード共通のチャンネル設定を解除
                SpeedTest.channel = null;
            } else if (line.startsWith("set ch ")) {
                // Case-sensitive, unlike the gui lines, and everything after the prefix, spaces
                // included, becomes the default channel.
                SpeedTest.channel = line.substring("set ch ".length());
            } else {
                // コマンド処理
                if (line.trim().equals("!!")) {
                    // '!!' is replaced by the previous command line, which is then parsed as if it
                    // were typed again.
                    line = this.lastLine;
                    if (line == null) continue;    // 繰り返す行がまだない
                }    
                this.lastLine = line;

                // A leading blank makes split return an empty first word, so the scan skips empty
                // words; e.g. '  churn 0-3 ch1' yields pos 1 and args ['0-3', 'ch1'], while a
                // blank line leaves pos at the end and is skipped.
                String[] words = line.split("\\s+");
                int pos;
                for (pos = 0; pos < words.length; pos++) {
                    if (words[pos].length() > 0) {                
                        break;
                    }
                }
                if (pos >= words.length)  continue;
                    // '#', '//' or '%' から始まる行は何もせず、メインループに処理を返す。
                if (words[pos].startsWith("#") || 
                        words[pos].startsWith("%") || 
                        words[pos].startsWith("//")) {
                    continue;
                }

                // コマンド取得
                Command command 
                        = (Command) this.commands.get(words[pos]);
                if (command == null) {
                    this.out.println("No such command: "+words[pos]);
                    this.out.flush();
                    continue;
                }

                // コマンドラインから引数を取得
                pos++;
                // Everything after the command word becomes args, so a command with no arguments
                // gets an empty array, not null.
                String[] args = new String[words.length-pos];
                for (int i=0; i<args.length; i++, pos++) {
                    args[i] = words[pos];
                }

                // コマンド実行
                CommandContext ctx = new CommandContext(host, node, out, outputs, 
                    args, interactive);
                boolean killed = false;
                try {
                    // Any Throwable from the command is printed to the session and the loop goes
                    // on; only a true return ends the session.
                    killed = command.execute(ctx);
                } catch (Throwable e) {
                    this.out.println("An Exception thrown[1]: ");
                    e.printStackTrace(this.out);
                    this.out.flush();
                }
                if (killed) break;
            }
        }

        // ループを抜け終了する
        if (this.host != null) {
            this.host.outputs.remove(this.out);
            this.host.removeThread(Thread.currentThread());
        }

        // ソケットチャンネルが non-null の場合、クローズする
        if (this.channel != null) {
            // Closing is tried at most three times, and each failure is only reported to stderr.
            int retryCount = 3;
            while (retryCount-- > 0) {
                try {
                    this.channel.close();
                    this.channel = null;
                    break;
                } catch (IOException e) {
                    System.err.println("SocketChannel#close() threw an IOException.");
                }
            }
        }
        try {
            // The reader is closed for every session, including reader-based ones, so the caller's
            // stream ends here too.
            this.reader.close();
        } catch (IOException e) {
            System.err.println("close() threw an IOException.");
        }
    }

    /**
     * 1行分のコマンドを解釈して実行する。
     */
    public void dispatch( String line ) {
        // Parses and runs one line the way run does, but without the 'set' lines, '!!' or updating
        // lastLine; a true result only returns from this call.
        if(line==null)  return;
        
        String[] words = line.split("\\s+");
        
        int pos;
        for(pos=0; pos < words.length; pos++){
            if(words[pos].length() > 0){                
                break;
            }
        }
        if(pos >= words.length)  return;
        
        if(words[pos].startsWith("#") || 
        			words[pos].startsWith("%") || words[pos].startsWith("//") ){
             return;
        } 
            
        Command command 
                = (Command)(this.commands.get(words[pos]));
        if(command == null){
            this.out.println("No such command: "+words[pos]);
            this.out.flush();
            return;
        }
        pos++;

        String[] args = new String[words.length - pos];
        for(int i=0; i<args.length; i++, pos++){
            args[i] = words[pos];
        }
        
        CommandContext ctx
                = new CommandContext(host, node, out, outputs, args, this.interactive);
        
        boolean killed = false;
        
        try{
            killed = command.execute(ctx);
        }
        catch(Throwable e){
            this.out.println("An Exception thrown[2]: ");
            e.printStackTrace(this.out);
            this.out.flush();
        }
        
        if(killed){
            return;
        }
    }
}
