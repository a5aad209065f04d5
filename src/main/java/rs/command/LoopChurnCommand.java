/*
 * Churns a channel on the selected nodes forever, one node per interval; when churning fails, the
 * node leaves the channel and rejoins it. The channel argument is required here, with no fallback
 * to SpeedTest.channel. execute never returns normally, so the session that runs it reads no
 * further lines.
 */
package rs.command;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.Map;

import app.ChannelManager;

/**
 * 指定されたノードをある一定間隔でチャーンさせる。
 */
public class LoopChurnCommand implements Command {

    //--- フィールド
    private final static String[] aliases = {"loopchurn"};

    public String[] getAliases() {
        return aliases;
    }

    public String getUsage() {
        return "loopchurn <node name> <ch name> <interval time>";
    }

    public boolean execute(CommandContext context) throws Exception {
        PrintStream out = context.getOut();
        SpeedTest node = (SpeedTest)context.getNode();
        String[] args = context.getArgs();
        Map nodes = node.getNodes();    // 起動中のノード一覧

        if (args == null || args.length < 1) {
            out.println("Illegal Arguments!!");
            return false;
        }

        // 引数からノードID取得
        int[] ids = node.parseNodeIds(args[0], out);
        if (ids == null) {
            out.println("Illegal Arguments!!");
            return false;
        }

        // 引数からチャンネル取得
        String ch = null;
        // A missing channel or an unparsable interval returns false without any message.
        try {
            ch = args[1];
        } catch (Exception e) {
            return false;
        }

        // 間隔取得
        long interval = 60000;
        if (args.length > 2) try {
            interval = Long.parseLong(args[2]);
        } catch (Exception e) {
            return false;
        }

        // ずっと繰り返す
    	while (true) {
            // Exceptions from one node, including an IOException from churnOnce, are printed and
            // still followed by the interval sleep, so one failing node does not stop the loop.
            for (int i=0; i<ids.length; i++) try {
	            ChannelManager cm = (ChannelManager) nodes.get(ids[i]);
	            if (cm == null) {
	                out.println("\"" + ids[i] + "\" is not found");
	            } else {
	                // leaveChannel always returns true, so a failed churn is always followed by a
	                // rejoin attempt.
	                if (!churnOnce(cm, ch, ids[i], out))
	                    // チャンネル変更エラー時、抜け、再接続を行う
	                	 if (leaveChannel(cm, ch, ids[i], out))
	                    joinChannel(cm, ch, ids[i], out);
	            }
	            // 指定間隔（ミリ秒）休止
	            Thread.sleep(interval);
            } catch (Exception e) {
            	// A negative interval makes Thread.sleep throw IllegalArgumentException in the try
            	// and again here, which ends execute with that exception.
            	out.println(e.getMessage());
            	// 例外時も指定間隔休止する
            	Thread.sleep(interval);
            }
        }
    }

    /**
     * 指定されたノードを１回チャーンさせる。
     * @param cm ChannelManagerオブジェクト
     * @param ch チャンネル名
     * @param id ノードID
     * @param out 出力用ストリーム
     * @return チャーンに成功した場合true、それ以外の場合false
     */
    private boolean churnOnce(ChannelManager cm, String ch, int id, PrintStream out) throws IOException {
        // チャンネルをチャーンさせる
        if (cm.churnChannel(ch)) {
            out.println("\"" + id + "\" churn success");
            return true;
        } else {
            out.println("\"" + id + "\" churn failed");
            return false;
        }
    }

    /**
     * 指定したノードをチャンネルから離脱させる。
     * @param cm ChannelManagerオブジェクト
     * @param ch チャンネル名
     * @param id ノードID
     * @param out 出力用ストリーム
     * @return 常にtrue
     */
    private boolean leaveChannel(ChannelManager cm, String ch, int id, PrintStream out) {
    	// 指定したチャンネルを離脱する
        cm.leaveChannel(ch);
        out.println("\"" + id + "\" leave channel(" + ch + ") successfully");
        return true;
    }

    /**
     * 指定したノードをチャンネルに参加させる。
     * @param cm ChannelManagerオブジェクト
     * @param ch チャンネル名
     * @param id ノードID
     * @param out 出力用ストリーム
     */
    private void joinChannel(ChannelManager cm, String ch, int id, PrintStream out)
     throws InterruptedException {
        // Rejoins with zero bandwidth and port. A source address set by 'set source' is read once
        // and used with joinUserChannel; otherwise joinChannelById is called.
        int up = 0;
        int wmPort = 0;

        // 指定したチャンネルに送信元アドレスから参加する。指定がなければサーバから取得する
        InetSocketAddress inputAddress = SpeedTest.sourceAddress;
        String channel = null;
        // At most two attempts, each failure followed by a 500 ms pause, including after the last
        // one; no result is returned to the caller.
        for (int t=0; t<2; t++) {	// リトライの試み回数
            if (inputAddress != null) {
                out.println("\"" + id + "\" use static source address");
                out.println("\"" + id + "\" up-bound bandwidth is " + up + "kbps");
                channel =
                cm.joinUserChannel(ch, inputAddress, wmPort, up);
            } else {
                out.println("\"" + id + "\" use dynamic source address from server");
                channel =
                cm.joinChannelById(ch);
            }
            if (channel != null) {
                out.println("\"" + id + "\" join channel(" + ch + ") successfully");
                break;
            }
            out.println("\"" + id + "\" failed to join channel(" + ch + ")");
            out.println("\"" + id + "\" retry ...");
            Thread.sleep(500);
        }
    }
}
