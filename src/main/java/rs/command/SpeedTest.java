/*
 * Owns the running-node map and the command server. The constructor registers the listed command
 * classes with a CommandServer on the given port. Commands reach the nodes through getNodes and
 * turn their first argument into ids with parseNodeIds. The two public static fields are defaults
 * shared by every session and command, written by CommandSession's 'set ch' and 'set source'
 * lines.
 */
package rs.command;

import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SpeedTest {

    //--- フィールド
    private CommandServer host;
    private CommandSession session;

    // 登録するコマンドクラスのリスト
    private final static Class[] commandClasses = new Class[] {
        HelpCommand.class,
        RebootCommand.class,
        GuiCommand.class,
        LeaveCommand.class,
        ListCommand.class,
        MacroListCommand.class,
        MacroFileCommand.class,
        NodeCommand.class,
        StreamCommand.class,
        UsageCommand.class,
        RestartCommand.class,
        ChurnCommand.class,
        LoopChurnCommand.class,
        AddCommand.class,
        JoinCommand.class,
        JoinAsyncCommand.class,
        HoldCommand.class,
        HaltCommand.class,
        ExitCommand.class,
        SetCommand.class,
        StatusCommand.class,
    };

    private Map nodes;  // 起動中のノードリスト
    public static String channel = null;    // 第２引数に省略されたときのチャンネル
    public static InetSocketAddress sourceAddress = null;   // デフォルト送信元アドレス

    //--- コンストラクタ

    public SpeedTest(int port) {
        host = new CommandServer(commandClasses, this, port);
        // Keyed by Integer node id; commands cast the values to ChannelManager.
        nodes = new ConcurrentHashMap();
    }

    //--- メソッド

    public void start() {
        if (host != null) {
            host.start();
        } else if (session != null) {
            new Thread(session).start();
        }
    }

    public Map getNodes() {
        return nodes;
    }

    /**
     * オプション指定されたノードを0 origin の"-"で挟まれたノード番号の配列に変換する。
     * @param arg 起動対象ノードを"0-0"のようなフォーマットで指定した文字列
     * @param out 出力用ストリーム
     * @return 選択された起動対象ノードID
     */
    public int[] parseNodeIds(String arg, PrintStream out) {
        // A dash splits the argument into an inclusive range: '2-5' gives [2, 3, 4, 5] and '3-3'
        // gives [3]. '5-4' gives an empty array, while '5-2' fails on a negative array size and,
        // like '-3' or 'a', prints the message and returns null.
        int n = arg.indexOf("-");
        try {
            if(n != -1) {
                String min = arg.substring(0, n);
                String max = arg.substring(n + 1, arg.length());
                int x = Integer.parseInt(min);
                int[] idList = new int[Integer.parseInt(max) - x + 1];
                for (int i=0; i < idList.length; i++) {
                    idList[i] = x;
                    x++;
                }
                return idList;
            } else {
                return new int[] {Integer.parseInt(arg)};
            }
        } catch (Exception ne) {
            // 数値を解析しようとしたけどできなかったとき。
            out.println("node name is illegal. name must be Integer");
            return null;
        }
    }

    /**
     * ノードIDを取得する。
     * @return nodesの keySet から array に変換したもの
     */
    public int[] getNodeIds() {
        // Copies the current keys, which must all be Integer, into an int array in the map's
        // iteration order, which is not necessarily sorted.
        Set l = nodes.keySet();
        Integer[] il = new Integer[l.size()];
        l.toArray(il);
        int[] al = new int[il.length];
        for (int i=0; i<al.length; i++)
            al[i] = il[i].intValue();
        return al;
    }
}
