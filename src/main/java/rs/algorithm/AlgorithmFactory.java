package rs.algorithm;

import java.util.Map;

import app.Config;
import rs.bandwidth.RsBandwidthController;
import rs.buffer.SegmentBuffer;
import rs.g.balance.PeerBalancer;
import rs.g.diffuse.BandwidthLimitDiffuser;
import rs.manager.NeighborManager;
import rs.manager.NodeType;
import rs.membership.MemberCache;
import rs.scheduler.buffer.RarestRandomScheduler;

/**
 * app.Config で選ばれたアルゴリズムのクラスを生成する。
 * 生成できない場合はデフォルトのクラスを使う。
 */
public class AlgorithmFactory {

	/**
	 * バッファスケジューラを生成する。
	 * @param lowers 受信位置を知らせる下流の隣接ノード
	 */
	public static BufferScheduler createBufferScheduler(Map lowers) {
		BufferScheduler scheduler;
		try {
			scheduler = (BufferScheduler) Config.bufferSchedulerClass.newInstance();
		} catch (Exception e) {
			Config.logHandler.logException("Unable to create buffer scheduler " + Config.bufferSchedulerClass + ": using default", e);
			scheduler = new RarestRandomScheduler();
		}
		scheduler.lowerNeighbors = lowers;
		scheduler.init();
		return scheduler;
	}

	/**
	 * 隣接ノード管理を生成する。
	 * @param uppers 上流の隣接ノード
	 * @param lowers 下流の隣接ノード
	 */
	public static NeighborConditioner createNeighborConditioner(NeighborManager manager, MemberCache cache,
			Map uppers, Map lowers, SegmentBuffer buffer, NodeType nodeType) {
		NeighborConditioner conditioner;
		try {
			conditioner = (NeighborConditioner) Config.neighborConditionerClass.newInstance();
		} catch (Exception e) {
			Config.logHandler.logException("Unable to create neighbor conditioner " + Config.neighborConditionerClass + ": using default", e);
			conditioner = new PeerBalancer();
		}
		conditioner.manager = manager;
		conditioner.memberCache = cache;
		conditioner.nodeMap = uppers;
		conditioner.linkMap = lowers;
		conditioner.settings = buffer;
		conditioner.nodeType = nodeType;
		conditioner.start();
		return conditioner;
	}

	/**
	 * AliveMessage の拡散アルゴリズムを生成する。
	 * @param all 拡散先となるすべての隣接ノード
	 */
	public static MessageDiffuser createMessageDiffuser(Map all, Map uppers, Map lowers) {
		MessageDiffuser diffuser;
		try {
			diffuser = (MessageDiffuser) Config.messageDiffuserClass.newInstance();
		} catch (Exception e) {
			Config.logHandler.logException("Unable to create message diffuser " + Config.messageDiffuserClass + ": using default", e);
			diffuser = new BandwidthLimitDiffuser();
		}
		diffuser.neighbors = all;
		return diffuser;
	}

	/**
	 * 帯域制御を生成する。
	 * @param kBps 制限する帯域 (KB/s)
	 */
	public static BandwidthController createBandwidthController(int kBps) {
		BandwidthController controller;
		try {
			controller = (BandwidthController) Config.bandwidthControllerClass.newInstance();
		} catch (Exception e) {
			Config.logHandler.logException("Unable to create bandwidth controller " + Config.bandwidthControllerClass + ": using default", e);
			controller = new RsBandwidthController();
		}
		controller.setBandwidth(kBps);
		return controller;
	}
}
