/*
 * Starts streaming a channel from an encoder on the selected nodes. After the node ids and channel
 * name, optional encoder:, wm: and bw: words are parsed in any order. Each node's ChannelManager
 * is then asked to join the channel as its source with that address, port and bandwidth, with up
 * to two attempts 500 ms apart and the result printed per node.
 */
package rs.command;

import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;

import app.ChannelManager;

/**
 * 指定されたチャンネルをエンコーダから配信する。
 */
public class StreamCommand implements Command {

    //--- フィールド
    private final static String[] aliases = {"stream"};

    public String[] getAliases() {
        return aliases;
    }

    public String getUsage() {
        return "stream <node name> <ch name> encoder:<address>[:<port>] [wm:<wm port>] [bw:<band width>]";
    }

    public boolean execute(CommandContext context) throws Exception {
        PrintStream out = context.getOut();
        SpeedTest node = (SpeedTest)context.getNode();
        String[] args = context.getArgs();
        Map nodes = node.getNodes(); // 起動中のノード一覧

        // Both the node ids and the channel name are required, unlike churn and leave, which fall
        // back to a default channel.
        if (args == null || args.length <  2) {
            out.println("Illegal Arguments!!");
            return false;
        }

        // 引数からノードID取得
        int[] ids = node.parseNodeIds(args[0], out);
        if (ids == null) {
            out.println("Illegal Arguments!!");
            return false;
        }

        // チャンネル名取得
        String ch = args[1];
        InetSocketAddress inputAddress = null;
        int wmPort = 0, up = 0;

        // エンコーダのアドレスを取得
        // フォーマットは encoder:address[:port]
        if (args.length >= 2) {
            // Options are matched by prefix. A repeated option overrides the earlier one, a
            // malformed one silently keeps the earlier value, and unknown words are ignored; each
            // matched word is stripped of its prefix in place in args.
            for (int i=2; i<args.length; i++) {
                // エンコーダアドレスの指定（省略可能）
                if (args[i].startsWith("encoder:")) try {
                    args[i] = args[i].substring("encoder:".length());
                    // e.g. 'encoder:enc1' resolves enc1 on port 8080 and 'encoder:enc1:9000' on
                    // port 9000; a host that cannot be resolved leaves the address as it was.
                    int pos = args[i].indexOf(":");
                    if (pos == -1) {
                        // ポート指定なし。デフォルト8080で作成
                        inputAddress = new InetSocketAddress(InetAddress.getByName(args[i]), 8080);
                    } else {
                        // ポート指定あり。指定したポートのものを作成
                        inputAddress = new InetSocketAddress(InetAddress.getByName(args[i].substring(0, pos)),
                        Integer.parseInt(args[i].substring(pos + 1)));
                    }
                } catch (Exception e) { // 正しく指定されなければ放置
                }

                // WMポート指定（省略可能）
                else if (args[i].startsWith("wm:")) try {
                    args[i] = args[i].substring("wm:".length());
                    wmPort = Integer.parseInt(args[i]);
                } catch (Exception e) { // 正しく指定されなければ放置
                }

                // 帯域指定（省略可能）（単位：kb/s）
                else if (args[i].startsWith("bw:")) try {
                    args[i] = args[i].substring("bw:".length());
                    up = Integer.parseInt(args[i]);
                } catch (Exception e) { // 正しく指定されなければ放置
                }
            }
        }

        // 指定ノードのストリーミング登録操作
        for (int i=0; i<ids.length; i++) {
            ChannelManager cm = (ChannelManager) nodes.get(ids[i]);
            if (cm == null) {
                out.println("\"" + ids[i] + "\" is not found");
                continue;
            }
            boolean b = false;

            // エンコーダのアドレスを送信元としてチャンネルを配信する
            for (int t=0; t<2; t++) {	// リトライの試み回数
                // Without an encoder address no join is attempted, b stays false, and both
                // attempts report failure and sleep 500 ms.
                if (inputAddress != null) {
                    out.println("\"" + ids[i] + "\" use static source address");
                    out.println("\"" + ids[i] + "\" up-bound bandwidth is " + up + "kbps");
                    // Zero is passed for wm and bw when they are not given.
                    b = cm.joinSourceChannel(ch, inputAddress, wmPort, up, "", "");
                }
                if (b) {
                    out.println("\"" + ids[i] + "\" stream channel(" + ch + ") successfully");
                    break;
                }
                out.println("\"" + ids[i] + "\" failed to stream channel(" + ch + ")");
                out.println("\"" + ids[i] + "\" retry ...");
                Thread.sleep(500);
            }
        }
        return false;
    }
}
