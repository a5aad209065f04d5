/*
 * Fetches segments from a backup node on a background thread. Other threads call requestSegment to
 * queue a sequence number and wake the thread. run takes one number at a time and opens a socket
 * to the node from MemberCache.selectBackup only when none is open. On each new connection it
 * sends the BACKUP packet type and the identity once. For each number it then sends a true flag
 * and the int, and reads back a length-prefixed segment into the SegmentBuffer. A connection idle
 * for over five seconds is closed while waiting, and any IOException drops it, so the next request
 * reconnects.
 */
package rs.net;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;

import app.Config;
import rs.membership.Member;
import rs.membership.MemberCache;
import rs.buffer.Segment;
import rs.buffer.SegmentBuffer;
import rs.util.ByteCodec;

public class BackupRequester extends Thread {
    /**
     * Holds Integer sequence numbers in FIFO order. Its own monitor guards it and also serves for
     * wait and notify between requestSegment and run.
     */
    private final Queue queue;                //要求するセグメント番号のキュー
    private final SegmentBuffer segmentSource ;
    private final String identity;            //接続時にバックアップノードへ送る識別子
    /**
     * Scratch space for each socket read. One reply may span several reads, or end partway through
     * one.
     */
    private final byte[] buffer = new byte[1024];
    private final MemberCache nodeLocator;    //バックアップノードの取得元
    private Socket socket;                                    //通信用ソケット
    private BufferedInputStream input;                    //ソケット受信入力
    private DataOutputStream   output;                    //ソケットデータ送信出力
    /**
     * The idle limit: 5 * 1000 = 5000 ms without received data.
     */
    private final static long TIMEOUT_MS = 5*1000;         //タイムアウト: 5秒に設定
    /**
     * Set on every byte received, and compared with TIMEOUT_MS only while the queue is empty.
     */
    private long lastActivity;                                 //最後のアクティビティを保持
    /**
     * Counts requests written to a node; segmentsBuffered counts only segments that putSegment
     * accepted.
     */
    private int requestsSent ;                                    //バックアップ要求の送信回数
    private int segmentsBuffered;                        //バッファリングされたセグメント数

    public BackupRequester(String identity, SegmentBuffer segmentSource, MemberCache nodeLocator) {
        queue = new LinkedList();
        this.identity = identity;
        this.segmentSource = segmentSource;
        this.nodeLocator = nodeLocator;
    }

    /*  キューからセグメント番号を取り出し、バックアップノードへ要求して受信したセグメントをバッファに追加する */
    @Override
    public void run() {
        super.setName("BackupRequester");                //スレッドの名称を設定
        try {
            while(true) {                                        //以降無限ループで処理
                Integer nextSegSeq;
                synchronized (this.queue) {
                    while(true) {
                        try {
                            // LinkedList.remove throws NoSuchElementException when the queue is
                            // empty. The catch lets control fall through to the idle check and the
                            // wait.
                            nextSegSeq = (Integer)this.queue.remove();     //キューからseqを取得
                            if (nextSegSeq != null) break;
                        } catch (NoSuchElementException e) {
                            ;
                        }
                        // Runs only while no request is pending. Because the wait lasts at most 2
                        // s, a connection with its last byte at t is closed somewhere between t+5
                        // s and about t+7 s.
                        if (this.socket != null && System.currentTimeMillis() - this.lastActivity > TIMEOUT_MS) {
                            Config.logHandler.info(""
                                + "CUT BACKUP SERVER");
                            this.closeStreams();                        //一定時間通信がなければ接続を閉じる
                        }
                        // wait releases the queue lock so requestSegment can add and notify. An
                        // interrupt here throws InterruptedException, which ends the thread
                        // through the outer catch.
                        this.queue.wait(2000L);                     //要求がなければ待つ
                    }
                }
                try {
                    if (this.socket == null) {                    //接続がない場合はバックアップノードに接続する
                        Member backupC= this.nodeLocator.selectBackup();//バックアップノード
                        if (backupC == null) {
                            // The sequence number has already left the queue and is not put back,
                            // so this request is dropped.
                            Config.logHandler.info("No backup node and could not request seq#" + nextSegSeq.intValue());  //バックアップノードがなく要求できない
                            continue;
                        }
                        this.socket = new Socket(backupC.getAddress().getAddress(), backupC.getAddress().getPort());                                                        //ソケット生成(AND 接続)
                        this.input = new BufferedInputStream(this.socket.getInputStream());                //入力ストリーム
                        this.output = new DataOutputStream(this.socket.getOutputStream());                //出力ストリーム
                        // The connection handshake: the packet type byte, then the identity via
                        // writeUTF, which writes a 2-byte length and then modified UTF-8.
                        this.output.writeByte(PacketType.BACKUP);
                        this.output.writeUTF(this.identity);                                                                                    //自ピアの識別子を送信
                        this.output.flush();                                                                                                            //出力ストリームの送信
                    }

                    ++this.requestsSent;                                                //要求数を更新
                    // The true flag keeps BackupProcessor's read loop going, so one connection can
                    // carry many requests.
                    this.output.writeBoolean(true);                //真のフラグを出力
                    this.output.writeInt(nextSegSeq.intValue()); //現在取得されているキューの seqを出力
                    this.output.flush();                                              //出力ストリームの送信

                    // If no byte arrives within 1 s, read throws SocketTimeoutException, an
                    // IOException, and the connection is closed.
                    this.socket.setSoTimeout(1000);                        //最初の受信まで1秒のタイムアウトを設定
                    boolean waiting = true;                                    //受信待ち状態
                    // length_bytes counts the length-prefix bytes gathered so far (0 to 4), and
                    // pos indexes into bytes_segment.
                    int length_bytes = 0;
                    int pos = 0;
                    byte[] bytes_length = new byte[4];
                    byte[] bytes_segment = null;

                    while(waiting) {
                        // read may return fewer bytes than a full reply, so the loop below parses
                        // byte by byte and keeps its state across reads.
                        int read = this.input.read(this.buffer);   //受信データを格納　終端の場合は-1
                        if (read == -1) {
                            throw new IOException("detect read error");
                        }

                        for(int i = 0; i < read; ++i) {                        //バッファーループ
                            if (bytes_segment == null) {                //長さ部分の読み込み中
                                // The length is decoded only when the fifth byte arrives, and that
                                // byte becomes the segment's first byte. For reply bytes
                                // 0,0,0,3,a,b,c: indexes 0-3 fill the prefix, index 4 allocates 3
                                // bytes and stores a, then b and c bring pos to 3 and the segment
                                // is stored.
                                if (length_bytes != 4) {                    //長さの4バイトが揃っていない場合
                                    bytes_length[length_bytes++] = this.buffer[i];   //レングスバッファにバッファー内容を入れる
                                } else {                                //長さの4バイトが揃った場合
                                    int l = ByteCodec.bytesToInt(bytes_length);
                                    // Only lengths from 1 to 102399 are accepted. Any other value
                                    // throws, which closes the connection.
                                    if (l <= 0 || l >= 102400) {
                                        Config.logHandler.info("length is illegal...:" + l);
                                        throw new IOException("length is illegal");
                                    }
                                    bytes_segment = new byte[ByteCodec.bytesToInt(bytes_length)];  //セグメント長のバッファを確保
                                    length_bytes = 0;
                                    pos = 0;
                                    bytes_segment[pos++] = this.buffer[i];               //セグメントにバッファの内容を入れる
                                }
                            } else {
                                bytes_segment[pos++] = this.buffer[i];         //セグメントにバッファの内容を入れる
                                if (pos == bytes_segment.length) {                              //セグメントを全て受信した
                                    // Only when putSegment returns true is the count raised and
                                    // the receipt logged.
                                    if (this.segmentSource.putSegment(new Segment(bytes_segment, 0))) {    //セグメントソースに追加していく
                                        ++this.segmentsBuffered;
                                        Config.logHandler.info("Buffering segment [seq#" + nextSegSeq.intValue() + "] from backup node [" + this.socket.getRemoteSocketAddress() + "]");

                                    }
                                    bytes_segment = null;   //セグメントをリセット
                                    waiting = false;
                                    // The reply is complete. Clearing waiting ends the receive
                                    // loop, and the next sequence number is taken from the queue.
                                    break;
                                }
                            }
                            // After the first byte, the timeout is removed, so the rest of a reply
                            // may take any time. It is set back to 1 s for each new request.
                            socket.setSoTimeout(0);     //受信後はタイムアウトなし
                            this.lastActivity = System.currentTimeMillis();      //最後の受信時刻を記録
                        }
                    }
                } catch (IOException e) {
                    // Connection failures, end of stream, timeouts and illegal lengths all arrive
                    // here. The socket is dropped, the current number is not retried, and the
                    // outer loop goes on.
                    this.closeStreams();
                }
            }
        } catch (InterruptedException e) {
            Config.logHandler.finest("BackupRequester thread interrupted");
            // An interrupt is the only way run returns.
            this.closeStreams();
        }
    }

    public int getRequestsSent() {
        return this.requestsSent;
    }

    public int getSegmentsBuffered() {
        return this.segmentsBuffered;
    }

    /**
     * Each resource is closed on its own and set to null. A null socket is what makes run
     * reconnect on the next request.
     */
    private void closeStreams() {
        if (this.socket != null) {
            try {
                this.socket.close();
            } catch (IOException e) {
                Config.logHandler.info("BackupRequester: closing Socket: " + e);
            }

            this.socket = null;
        }

        if (this.input != null) {
            try {
                this.input.close();
            } catch (IOException e) {
                Config.logHandler.info("BackupRequester: closing BufferedInputStream: " + e);
            }

            this.input = null;
        }

        if (this.output != null) {
            try {
                this.output.close();
            } catch (IOException e) {
                Config.logHandler.info("BackupRequester: closing DataOutputStream: " + e);
            }

            this.output = null;
        }

    }

    /**
     * Safe to call from any thread. notify wakes the run thread if it is waiting on the queue.
     */
    public void requestSegment(int seq) {
        synchronized(this.queue) {
            this.queue.add(new Integer(seq));
            this.queue.notify();
        }
    }
}
