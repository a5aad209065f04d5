package rs.command;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * コマンドを受け付けるサーバ。接続ごとに CommandSession のスレッドを起動する。
 */
public class CommandServer implements Runnable {

    //--- フィールド
    private int port;               // 待ち受けポート（-1 ならソケットを開かない）
    private Object node;            // コマンドの対象オブジェクト
    private Map commands;           // エイリアス -> コマンド
    List outputs;                   // 接続中セッションの出力先
    private List threads;           // 接続中セッションのスレッド
    private Thread serverThread;

    //--- コンストラクタ

    public CommandServer(Class[] commandClasses, Object node, int port) {
        this.port = port;
        this.node = node;
        this.commands = new LinkedHashMap();
        this.outputs = Collections.synchronizedList(new ArrayList());
        this.threads = Collections.synchronizedList(new ArrayList());

        // 各コマンドクラスを１つずつ生成し、全エイリアスで登録する
        for (int i = 0; i < commandClasses.length; i++) {
            try {
                Command command = (Command) commandClasses[i].newInstance();
                String[] aliases = command.getAliases();
                for (int j = 0; j < aliases.length; j++) {
                    this.commands.put(aliases[j], command);
                }
            } catch (Exception e) {
                System.err.println("couldn't create command: " + commandClasses[i].getName());
                e.printStackTrace(System.err);
            }
        }
    }

    //--- メソッド

    public void start() {
        if (this.port < 0) return;
        this.serverThread = new Thread(this);
        this.serverThread.setName("Command Server(" + this.port + ")");
        this.serverThread.start();
    }

    /**
     * 接続を受け付け、接続ごとに CommandSession を起動する。
     */
    public void run() {
        ServerSocketChannel serverChannel = null;
        try {
            serverChannel = ServerSocketChannel.open();
            serverChannel.socket().setReuseAddress(true);
            serverChannel.socket().bind(new InetSocketAddress(this.port));
            System.out.println("command server started (port:" + this.port + ")");
            while (true) {
                SocketChannel socketChannel = serverChannel.accept();
                try {
                    new Thread(new CommandSession(socketChannel, this, 
                            this.commands, this.outputs, this.node)).start();
                } catch (Exception e) {
                    System.err.println("couldn't start a command session.");
                    e.printStackTrace(System.err);
                    socketChannel.close();
                }
            }
        } catch (IOException e) {
            System.err.println("command server stopped (port:" + this.port + ")");
            e.printStackTrace(System.err);
        } finally {
            if (serverChannel != null) {
                try {
                    serverChannel.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public Map getCommands() {
        return this.commands;
    }

    public List getOutputs() {
        return this.outputs;
    }

    public void addThread(Thread thread) {
        this.threads.add(thread);
    }

    public void removeThread(Thread thread) {
        this.threads.remove(thread);
    }
}
