/*
 * A full-duplex message connection over one TCP socket. Each message is framed as a 4-byte length
 * plus MessageCodec bytes. sendBytes sends under the object lock, with an AlarmTimer set to close
 * the socket if a write stalls. start submits run to a shared daemon thread pool. run reads frames
 * and passes each decoded message to a MessageProcessor on the same pool, which completes pending
 * replies (type 2) or dispatches notifications (0) and requests (1) to listeners. shutdown closes
 * everything once, cancels tasks and wakes request waiters. A ThroughputCalculator turns byte
 * windows into rates every 7 seconds.
 */
package rs.net.tcp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeoutException;

import app.Config;
import rs.message.Message;
import rs.message.MessageCodec;
import rs.net.Connection;
import rs.net.DisconnectListener;
import rs.net.DisconnectReason;
import rs.net.MessageListener;
import rs.net.ReplyWaiter;
import rs.util.AlarmTimer;
import rs.util.ByteCodec;

//ソケット通信の大半の処理を担っているクラス。
public final class TcpConnection implements Runnable, Connection {
    private final ArrayList messageListeners ;
    private final ArrayList disconnectListeners ;

    private static final int BUFFER_SIZE = 1024;
    /**
     * A frame body longer than this, or negative, makes run stop and close the connection.
     */
    private static final int MAX_MESSAGE_LENGTH = 504800;

    /**
     * Static, so it is shared by every connection. Hostname lookups, receive loops, message
     * processing and throughput tasks all run here, and daemon threads do not keep the JVM alive.
     */
    private static ExecutorService executor =
        Executors.newCachedThreadPool(new PoolThreadFactory());      //スレッドを(なければ作り、あれば再利用していく)・スレッドプールを生成
    private static final String THREAD_NAME = "A pooled TCPConn thread"; //スレッド名表示用の定数

    private Future task = null;                                     //受信スレッドのタスク
    private boolean started = false;                                //スレッドの開始フラグ
    /**
     * Cleared once by shutdown. The send methods and MessageProcessor check it before doing any
     * work.
     */
    private boolean open = true;                                    //接続中フラグ
    private final Socket socket;                                    //接続ソケット
    private final InetSocketAddress remoteAddress;                  //リモートアドレス
    private final String hostAddress;                               //リモートのIPアドレス文字列
    /**
     * Filled in by hostNameTask once the reverse lookup finishes; until then getHostName returns
     * hostAddress.
     */
    private String hostName = null;

    protected final BufferedOutputStream out;                       //送信用出力ストリーム
    protected final DataInputStream input;                          //受信用入力ストリーム

    private final long createdAt;
    /**
     * The window counters collect bytes since the last 7-second tick. Totals grow only when the
     * windows are folded in, so getTotalRead and getTotalWritten lag by up to one period.
     */
    private int bytesReadWindow = 0;
    private int totalBytesRead = 0;
    private int bytesWrittenWindow = 0;
    private int totalBytesWritten = 0;
    private final Object windowLock = new Object();                 //送受信バイト数の加算と集計の排他用

    private ReplyWaiter responses;

    private final int type;
    /**
     * Set by close before shutdown, and read by run after its loop to decide whether and how to
     * notify.
     */
    private boolean notifyOnClose = true;
    private DisconnectReason disconnectReason = DisconnectReason.UNKNOWN;

    private final int id;

    /**
     * Ids of requests that sendRequest is waiting on. shutdown wakes each one so the waiter does
     * not sit until its timeout.
     */
    private final ArrayList pendingRequestIds;  //応答待ちのリクエストID
    private ThroughputCalculator throughput;

    private final Random random = new Random();

    /**
     * Takes the remote address from the socket and draws a random id. No reading happens until
     * start or setResponses is called.
     */
    public TcpConnection(Socket socket, int type)
            throws IOException {
        this.messageListeners = new ArrayList();
        this.disconnectListeners = new ArrayList();
		this.pendingRequestIds = new ArrayList();
        this.socket = socket;
        this.remoteAddress = (InetSocketAddress)socket.getRemoteSocketAddress();
        this.hostAddress = remoteAddress.getAddress().getHostAddress();
        // A reverse lookup can block, so it runs on the pool instead of in the constructor.
        Runnable hostNameTask = new Runnable() {
            public void run() {
                hostName = remoteAddress.getHostName();
            }
        };
        this.executor.execute(hostNameTask);        //プールスレッドを再利用
        this.out = new BufferedOutputStream(socket.getOutputStream());
        this.input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        this.type = type;
        this.id = random.nextInt();
        createdAt = System.currentTimeMillis();
    }

    /**
     * Unlike the first constructor, the remote address pairs the socket's IP with the port passed
     * in, and the id is the given nodeId.
     */
    public TcpConnection(Socket socket, int port, int nodeId , int type)
            throws IOException {
        this.disconnectListeners = new ArrayList();
        this.messageListeners = new ArrayList();
        this.pendingRequestIds = new ArrayList();
        this.socket = socket;
        this.remoteAddress = new InetSocketAddress(socket.getInetAddress(), port);
        this.hostAddress = remoteAddress.getAddress().getHostAddress();
        Runnable hostNameTask = new Runnable() {
            public void run() {
                hostName = remoteAddress.getHostName();
            }
        };
        this.executor.execute(hostNameTask);        //プールスレッドを再利用
        this.out = new BufferedOutputStream(socket.getOutputStream());
        this.input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        this.type = type;
        this.id = nodeId;
        createdAt = System.currentTimeMillis();
    }

    public InetSocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    public String getHostAddress() {
        return hostAddress;
    }

    public String getHostName() {
        if(hostName != null) {
            return hostName;
        }else {
            return hostAddress;
        }
    }


    public ReplyWaiter getResponses() {
        return this.responses;
    }

    public void addMessageListener(MessageListener listener) {
        synchronized (messageListeners) {
            messageListeners.add(listener);
        }
    }

    public void removeMessageListener(MessageListener listener) {
        synchronized (messageListeners) {
            messageListeners.remove(listener);
        }
    }

    public void addDisconnectListener(DisconnectListener listener) {
        disconnectListeners.add(listener);
    }

    public void removeDisconnectListener(DisconnectListener listener) {
        disconnectListeners.remove(listener);
    }

    /**
     * shutdown closes the socket, which makes run's blocked read fail. run then tells the
     * disconnect listeners, using this reason, if notifyListener is true.
     */
    public void close(DisconnectReason reason, boolean notifyListener) {
        this.notifyOnClose = notifyListener;
        this.disconnectReason=reason;
        shutdown();
    }

    public String toString() {

        return remoteAddress+"";
    }

    /**
     * Prepends the length. A 3-byte payload gives a 7-byte array: bytes 0-3 hold 3 as written by
     * ByteCodec, and bytes 4-6 hold the payload.
     */
    private byte[] frame(byte[] payload) {
        int length = payload.length;
        byte[] frame = new byte[length + 4];
        ByteCodec.intToBytes(length, frame, 0);
        for (int i = 0; i < payload.length; ++ i) {
            frame[4 + i] = payload[i];
        }
        return frame;
    }

/** 期限切れ判定します */
    @Override
    public boolean isExpired() {
        // Expiry depends only on age since construction, not on traffic: true once age exceeds
        // Config.fadeDurationMillis.
        long holdtime = Config.fadeDurationMillis;
        long duration = System.currentTimeMillis() - createdAt;
        if (duration > holdtime) {
            return true;
        }
        return false;
    }

    @Override
    public double getReadRate() {
        if (throughput != null) {
            return throughput.getReadRate();
        }
        return 0;
    }

    @Override
    public double getWriteRate() {
        if (throughput != null) {
            return throughput.getWriteRate();
        }
        return 0;
    }

    @Override
    public int getTotalRead() {
        return totalBytesRead;
    }

    @Override
    public int getTotalWritten() {
        return totalBytesWritten;
    }

    /**
     * Type 1 marks the message as a request. The id is registered only after sending, but a quick
     * reply is still kept, because complete creates the slot that await later finds.
     */
    public Message sendRequest(Message request, long timeout)
        throws IOException, TimeoutException, InterruptedException {
        if (!open) {
            throw new IOException("Connection has been already closed");
        }
        try {
            request.setType(1);
            request.setTimeout(timeout);
            sendBytes(frame(MessageCodec.encode(request)),
                      Config.messageTimeoutMillis);
            try {
                if (responses == null) {
                    Config.logHandler.info("ERROR: "+ responses+" "+out);
                }
                synchronized (pendingRequestIds) {
                    pendingRequestIds.add(new Long(request.getId()));
                }
                Message response = (Message)responses.await(request.getId(),
                    request.getTimeout());
                // A null reply means shutdown woke this waiter through wakeUp, so the loss is
                // reported as an IOException.
                if (response == null) {
                    shutdown();
                    throw new IOException("could not receive any reply:"+started);
                }
                return response;
            } finally {
                synchronized (pendingRequestIds) {
                    pendingRequestIds.remove(new Long(request.getId()));
                }
            }
        } catch (IOException ex) {
            Config.logHandler.error("TCPConnection#syncSend",ex);
            throw ex;
        }
    }

    /**
     * Fire-and-forget: errors are logged at finest and swallowed, and a timeout is ignored.
     */
    public void send(Message msg) {

        if (!open) {
            return;
        }

        msg.setType(0);

        byte[] rawMessage = MessageCodec.encode(msg);
        try {
            this.sendBytes(frame(rawMessage),
                               Config.messageTimeoutMillis);
        } catch (IOException ex) {
            Config.logHandler.finest(
                "IOException thrown in sending to " + remoteAddress);
        } catch (TimeoutException ex) {
        }
    }

    /**
     * Reusing the request's transaction id as the message id lets the peer's ReplyWaiter match
     * this reply.
     */
    public void sendReply(Message msg, long tranId) {
        if (! open) {
            return;
        }
        msg.setType(2);
        msg.setId(tranId);
        byte[] rawMessage = MessageCodec.encode(msg);

        try {
            this.sendBytes(frame(rawMessage), Config.messageTimeoutMillis);
        } catch (IOException ex) {
            Config.logHandler.finest(
                    "IOException thrown in sending to " + remoteAddress);
        } catch (TimeoutException ex) {
        }
    }

    /**
     * Holding the object lock keeps whole frames from interleaving between threads. The alarm is
     * set before the write and cleared after the flush.
     */
    private void sendBytes(byte[] rawMessage, long timeout)
            throws IOException, TimeoutException {
        synchronized (this) {
            SocketCloser socketCloser = new SocketCloser(this.socket);
            try {
                AlarmTimer.setAlarm(timeout, socketCloser);
                out.write(rawMessage);
                out.flush();
                AlarmTimer.clearAlarm();
                // Bytes are counted only after the flush succeeds.
                synchronized (windowLock) { bytesWrittenWindow += rawMessage.length; }
            } catch (InterruptedException ex) {
                Thread.interrupted();
                Config.logHandler.finest("Timeout (" + timeout
                    + " msec) while sending a message " + remoteAddress);
                throw new TimeoutException("Timeout: " + timeout + " msec.");
            } catch (SocketException ex) {
                throw new TimeoutException("Timeout: " + timeout + " msec.");
            } catch (IOException ex) {
                Config.logHandler.finest(
                    "IOException thrown in sending to " + remoteAddress);
                shutdown();
                throw ex;
            }
        }
    }

    /**
     * Runs at most once, because open is checked and cleared under the same lock sendBytes holds,
     * so it waits for any write in progress. The socket is closed before the streams, which ends
     * run's blocked read.
     */
    private synchronized void shutdown() {

        if (!open) {
            return;
        }
        open = false;
        if (this.task != null) {
            this.task.cancel(true);
            this.task = null;
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ex) {
                Config.logHandler.error("TCPConnection#close",ex);
            }
        }
        if (out != null) {
            try {
                out.close();
            } catch (IOException ex) {
                Config.logHandler.error("TCPConnection#close",ex);
            }
        }
        if (input != null) {
            try {
                input.close();
            } catch (IOException ex) {
                Config.logHandler.error("TCPConnection#close",ex);
            }
        }
        if (throughput != null) {
            try {
                stopThroughput();
            } catch (Exception ex) {
                //swallow
            }
        }
        // Waking the waiters makes each await return null, so sendRequest throws an IOException
        // instead of waiting out its timeout.
        synchronized (pendingRequestIds) {
            Iterator rids = pendingRequestIds.iterator();
            while (rids.hasNext()) {
                Long rid = (Long)rids.next();
                long id = rid.longValue();
                if (responses != null) {
                    responses.wakeUp(id);
                }
            }
        }
    }

    private void startThroughput() {
        if (throughput == null) {
            throughput = new ThroughputCalculator();
            throughput.start();
        }
    }

    private void stopThroughput() {
        if (throughput != null) {
            throughput.stop();
            throughput = null;
        }
    }

    public int getType() {
        return this.type;
    }

    /**
     * Setting the waiter also starts the connection, which a second call ignores.
     */
    public synchronized void setResponses(ReplyWaiter responses) {
        this.responses = responses;
        this.start();
    }

    /**
     * A default ReplyWaiter is made only if none was set, so that MessageProcessor can complete
     * replies.
     */
    public synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        if (this.responses == null) {
            this.responses = new ReplyWaiter();
        }
        task = executor.submit(this);
        startThroughput();
    }

    /* 受信スレッド
    長さ(4バイト) + 本体 の形式でメッセージを読み取り、
    デコードしたメッセージの処理をスレッドプールに渡す。
    終了時は接続を閉じ、切断リスナーに通知する。
    */
    public void run() {
        // The pooled thread is renamed only while it runs this loop and gets THREAD_NAME back at
        // the end.
        Thread.currentThread().setName("TCPConnection: "
                + remoteAddress);
        // The buffer grows to the largest frame seen and never shrinks. After a 3000-byte frame,
        // that 3000-byte array is reused for every later frame.
        byte[] rawMessage = new byte[BUFFER_SIZE];  //バッファ
        int messageSize = BUFFER_SIZE;              //現在のバッファサイズ
        try {
            socket.setSoTimeout(0);                 //読み込みタイムアウトなし
            while (open) {
                input.readFully(rawMessage, 0, 4);  //４バイト指定数(メッセージの大きさ）
                synchronized (windowLock) { bytesReadWindow += 4; }  //受信バイト数を加算
                int msgSize = ByteCodec.bytesToInt(rawMessage);
                // A zero length is accepted. Any value outside 0 to 504800 throws a plain
                // Exception, which is logged and ends the loop.
                if (msgSize < 0 || msgSize > MAX_MESSAGE_LENGTH) {  //メッセージ長が不正な場合
                    Config.logHandler.info("invalid message length: " + msgSize);
                    throw new Exception();
                }
                if (msgSize > messageSize) {
                    messageSize = msgSize;
                    rawMessage = new byte[messageSize];  //バッファを拡張
                }
                input.readFully(rawMessage, 0, msgSize);
                synchronized (windowLock) { bytesReadWindow += msgSize; }

                // msgSize is passed along because the buffer may be longer than this frame. A null
                // result is dropped.
                Message msg = MessageCodec.decode(rawMessage, msgSize, this);
                if (msg != null) {
                    // Each message runs as its own pool task, so a slow listener does not hold up
                    // reading. Nothing orders the processing of different messages.
                    executor.execute(new MessageProcessor(msg));
                }
            }
        } catch (IOException ex1) {
        } catch (Exception ex) {
            Config.logHandler.error("TCPConnection#run",ex);
        } finally {
            shutdown();
            rawMessage = null;
            // Dropped after shutdown. MessageProcessor checks open before it touches responses.
            responses = null;
        }
        try {
            // Disconnect listeners are told only after the connection is fully shut down, and only
            // when notifyOnClose is still true.
            if (notifyOnClose) {
                Iterator listeners = disconnectListeners.iterator();
                while (listeners.hasNext()) {
                    ((DisconnectListener)listeners.next()).onDisconnect(this, disconnectReason);
                }
            }
        } catch (Exception ex) {
            Config.logHandler.error("TCPConnection#run",ex);
        }
        Thread.currentThread().setName(THREAD_NAME);
        Config.logHandler.info("TCPConnection thread finished: "
            + remoteAddress);
    }

    public int getId() {
        return id;
    }

    public void dumpState() {
        Config.logHandler.info("*** show tcp connection ***");
        Config.logHandler.info("running:"+this.open);
        Config.logHandler.info("sock:"+this.socket);
        Config.logHandler.info("bos:"+this.out);
    }

    private class MessageProcessor implements Runnable {

        Message message;

        MessageProcessor(Message msg) {
            this.message = msg;
        }

        // メッセージ種別 0: 通知, 1: 要求, 2: 応答
        public void run() {
            if (this.message == null) {
                return;
            }
            if (! open) {
                return;
            }
            Thread.currentThread().setName("Message Processor: " +
                this.message.getType());
            try {
                // A type 2 reply completes the waiting slot with the same id.
                if (message.getType() == 2) {
                    responses.complete(
                        message.getId(), message);
                } else if (message.getType() == 0
                    || message.getType() == 1) {
                    Iterator iterator;
                    // Iterating over a copy lets listeners be added or removed while the loop
                    // runs.
                    synchronized (messageListeners) {   //処理中の追加・削除に備えて写しを回す
                        iterator = new ArrayList(messageListeners).iterator();
                    }
                    while (iterator.hasNext()) {
                        MessageListener msgListener = (MessageListener)iterator.next();
                        // Every listener gets a notification. A request stops at the first
                        // listener that returns a reply, which is sent with the request's id. If
                        // none replies, nothing is sent and the requester times out.
                        if (message.getType() == 0) {
                            msgListener.onMessage(message);
                        } else if (message.getType() == 1) {
                            Message res =
                                msgListener.handleRequest(message);
                            if (res != null) {
                                res.setType(2);
                                sendReply(res, message.getId());
                                break;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                Config.logHandler.error("TCPConnection#MessageProcessor", ex);
            }
            Thread.currentThread().setName(THREAD_NAME);
        }
    }//MessageProcessor

    /**
     * Closing the socket from the alarm makes a stalled write fail.
     */
    private static final class SocketCloser implements Runnable {
        private final Socket socket;

        SocketCloser(Socket socket) {
            this.socket = socket;
        }

        public void run() {
            try {
                socket.close();
            } catch (IOException ex) {
                //ignore
            }
        }
    }

    private static final class PoolThreadFactory implements ThreadFactory {

        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            thread.setName(THREAD_NAME);
            // Daemon threads, so pooled work never keeps the JVM running.
            thread.setDaemon(true);
            return thread;
        }
    }

    private class ThroughputCalculator implements Runnable {
        private Future task = null;
        private double readRate;
        private double writeRate;

        public synchronized void start() {
            if (task == null) {
                task = executor.submit(this);
            }
        }

        public synchronized void stop() {
            if (task != null) {
                task.cancel(true);
                task = null;
            }
        }

        private double getReadRate() {
            return readRate;
        }

        private double getWriteRate() {
            return writeRate;
        }

        public void run() {
            Thread.currentThread().setName("Throughput calculator");
            int repeatTime = 7;
            try {
                long nextTimeMillis = System.currentTimeMillis();
                // Runs while this calculator is still the current one. stopThroughput nulls the
                // field and cancels the task, and the interrupt ends any sleep.
                while (throughput == this) {
                    // Deadlines come from the start time, so sleep overrun does not add up. If a
                    // deadline has already passed, the sleep is skipped.
                    nextTimeMillis += repeatTime * 1000;
                    long delay = nextTimeMillis -
                            System.currentTimeMillis();
                    if (delay > 0) {
                        Thread.sleep(delay);
                    }
                    synchronized (windowLock) {
                        // KiB per second over the 7-second window: 14336 bytes gives 14336 / (7 *
                        // 1024) = 2.0. Each window is added to its total and then reset to zero.
                        readRate = (double)bytesReadWindow / (repeatTime * 1024);
                        totalBytesRead += bytesReadWindow;
                        bytesReadWindow = 0;
                        writeRate = (double)bytesWrittenWindow / (repeatTime * 1024);
                        totalBytesWritten += bytesWrittenWindow;
                        bytesWrittenWindow = 0;
                    }
                }
            } catch (InterruptedException ex) {
            }
            Thread.currentThread().setName(THREAD_NAME);
        }
    }//ThroughputCalculator
}
