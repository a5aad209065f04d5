package rs.algorithm;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.Config;
import rs.buffer.SequenceState;
import rs.manager.Neighbor;
import rs.message.PositionMessage;

/**
 * バッファスケジューリングアルゴリズム。
 * 自分のバッファに足りないセグメントを、それを持っている上流の隣接ノードにリクエストする (pull)。
 * どのセグメントを誰に頼むかは実装クラスの process が決める。
 */
public abstract class BufferScheduler implements Runnable {

	/** リクエストを受け付けられる上流の隣接ノード */
	protected List clients = Collections.synchronizedList(new ArrayList());

	/** 自分のバッファマップ (SegmentBuffer が毎回差し替える) */
	protected volatile SequenceState listener;

	/** 受信位置を知らせる下流の隣接ノード (AlgorithmFactory が設定する) */
	Map lowerNeighbors;

	/** リクエスト中のシーケンス番号 */
	private final Set requested = new HashSet();

	private final Object signalLock = new Object();

	private boolean signalled = false;

	private volatile boolean finished = false;

	private volatile Thread thread;

	/** 初期化 (AlgorithmFactory が一度だけ呼ぶ)。終わったら markFinished を呼ぶこと。 */
	protected abstract void init();

	/** 足りないセグメント (Integer のシーケンス番号) をリクエストする。 */
	public abstract void process(ArrayList elements);

	protected final void markFinished() {
		finished = true;
	}

	public void start() {
		thread = new Thread(this);
		thread.setName("BufferScheduler");
		thread.start();
	}

	public void stop() {
		Thread t = thread;
		thread = null;
		if (t != null) {
			t.interrupt();
		}
	}

	public void run() {
		Config.logHandler.finest("BufferScheduler thread started");
		try {
			while (thread == Thread.currentThread()) {
				synchronized (signalLock) {
					// 合図があるか、1セグメント分の時間がたつまで待つ
					if (!signalled) {
						signalLock.wait(Config.bufferTime);
					}
					signalled = false;
				}

				SequenceState state = listener;
				if (!finished || state == null) {
					continue;
				}

				// まだ受信していない、リクエスト中でもないセグメント
				int[] unseen = state.getUnseenIndices(0);
				ArrayList elements = new ArrayList();
				synchronized (requested) {
					for (int i = 0; i < unseen.length; i++) {
						if (!requested.contains(unseen[i])) {
							elements.add(unseen[i]);
						}
					}
				}
				process(elements);
			}
		} catch (InterruptedException e) {
		} catch (Exception e) {
			Config.logHandler.logError("BufferScheduler#run", e);
		}
		Config.logHandler.finest("BufferScheduler thread finished");
	}

	/** 上流 n に seq をリクエストする。受け付けられたら seq をリクエスト中にする。 */
	protected boolean request(Neighbor n, int seq) {
		synchronized (requested) {
			requested.add(seq);
		}
		if (n.queueSegmentRequest(seq)) {
			return true;
		}
		removeRequest(seq);
		return false;
	}

	/** 新しいバッファマップが届いた */
	public void signal() {
		synchronized (signalLock) {
			signalled = true;
			signalLock.notifyAll();
		}
	}

	/** 上流の受信位置が進んだ */
	public void wakeUp() {
		signal();
	}

	/** 上流のバッファマップを取りに行く間隔 (ミリ秒)。0 なら取りに行かない。 */
	public long getTimeout() {
		return Config.cacheTtl;
	}

	public void addClient(Neighbor n) {
		synchronized (clients) {
			if (!clients.contains(n)) {
				clients.add(n);
			}
		}
	}

	public void removeClient(Neighbor n) {
		clients.remove(n);
	}

	public void removeRequest(int seq) {
		synchronized (requested) {
			requested.remove(seq);
		}
	}

	public void setListener(SequenceState l) {
		listener = l;
	}

	/** seq が届いた */
	public void notifyListener(int seq) {
		SequenceState state = listener;
		if (state != null) {
			state.markSeen(seq);
		}
		removeRequest(seq);
		signal();
	}

	/** seq が届いたことを下流の隣接ノード (src 以外) に知らせる */
	public void broadcast(int baseSeq, int seq, InetSocketAddress src) {
		Neighbor[] lowers;
		synchronized (lowerNeighbors) {
			lowers = new Neighbor[lowerNeighbors.size()];
			lowerNeighbors.values().toArray(lowers);
		}
		PositionMessage msg = new PositionMessage(baseSeq, seq);
		for (int i = 0; i < lowers.length; i++) {
			if (lowers[i].getAddress().equals(src)) {
				continue;
			}
			try {
				lowers[i].getControlConnection().send(msg);
			} catch (IOException e) {
				// 送れなかった近傍は無視
			}
		}
	}
}
