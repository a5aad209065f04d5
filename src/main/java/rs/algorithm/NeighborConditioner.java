package rs.algorithm;

import java.net.InetSocketAddress;
import java.util.Map;

import rs.buffer.SegmentBuffer;
import rs.manager.Neighbor;
import rs.manager.NeighborManager;
import rs.manager.NodeType;
import rs.membership.MemberCache;

/**
 * 隣接ノード管理アルゴリズム。
 * 上流・下流の隣接ノードの数を調整する。
 */
public abstract class NeighborConditioner {

	protected NeighborManager manager;

	/** 接続候補のメンバーを選ぶキャッシュ */
	protected MemberCache memberCache;

	/** 上流の隣接ノード */
	protected Map<InetSocketAddress, Neighbor> nodeMap;

	/** 下流の隣接ノード */
	protected Map<InetSocketAddress, Neighbor> linkMap;

	protected SegmentBuffer settings;

	protected NodeType nodeType;

	protected abstract void start();

	/** NeighborManager から周期的に呼ばれ、隣接ノードを調整する。 */
	public abstract void adjust();

	/** 隣接ノードとの転送レート (KB/s) を知らせる。input が true なら下流から通知された送信レート。 */
	public abstract void condition(Neighbor c, double kBps, boolean input);

	/** 予定している上流の数 */
	public abstract int getWeight();

	/** 予定している下流の数 */
	public abstract int getCapacity();

	public int getCount() {
		return getCapacity();
	}
}
