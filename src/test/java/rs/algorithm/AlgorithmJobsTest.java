package rs.algorithm;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.ChannelManager;
import app.Config;
import rs.Loopback;
import rs.channel.Channel;
import rs.g.balance.PeerBalancer;
import rs.manager.NeighborManager;
import rs.manager.NodeType;
import rs.membership.Member;
import rs.membership.MemberCache;
import rs.scheduler.buffer.ChainsawScheduler;

/** 選んだアルゴリズムで視聴者が配信元からストリームを受ける。PeerBalancer のノード種別ごとの規則。 */
public class AlgorithmJobsTest {
	static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
	static Process encoder;
	static int encPort;
	static ChannelManager source;

	@BeforeAll
	static void startSource() throws Exception {
		Config.logEnabled = false;
		Config.consoleEnabled = false;
		encPort = Loopback.freePort();
		encoder = Loopback.startEncoder(encPort);
		source = startSource(0);
	}

	@AfterAll
	static void stop() {
		source.closeAllChannels();
		encoder.destroy();
	}

	/** 帯域 bw (KB/s, 0 なら制限なし) の配信元。 */
	static ChannelManager startSource(int bw) throws Exception {
		ChannelManager node = new ChannelManager(LOOPBACK, Loopback.freePort(), false, false);
		assertTrue(node.joinSourceChannel("og1", new InetSocketAddress("127.0.0.1", encPort), Loopback.freePort(), bw, null, null));
		return node;
	}

	static Channel channel(ChannelManager node) {
		return (Channel) node.getChannels().get("og1");
	}

	static InetSocketAddress address(ChannelManager node) {
		return new InetSocketAddress("127.0.0.1", node.getServer().getLocalAddress().getPort());
	}

	/** 視聴者が via から参加し, バッファにセグメントが届く。確かめた後, 視聴者を閉じる。 */
	static void userReceivesSegments(ChannelManager via, Class scheduler, Class diffuser) throws Exception {
		ChannelManager user = new ChannelManager(LOOPBACK, Loopback.freePort(), false, false);
		try {
			assertEquals("og1", user.joinChannel("og1", address(via), null, 0, 0, NodeType.USER, null, null));
			Channel ch = channel(user);
			assertSame(scheduler, ch.getStream().getClass());
			Field f = NeighborManager.class.getDeclaredField("messageDiffuser");
			f.setAccessible(true);
			assertSame(diffuser, f.get(ch.getNeighborManager()).getClass());
			Loopback.await(() -> ch.getPipeline().countSegments() >= 3, 10000);
		} finally {
			user.closeAllChannels();
		}
	}

	@Test
	public void aUserStreamsWithEachSchedulerAndDiffuser() throws Exception {
		Class scheduler = Config.bufferSchedulerClass;
		Class diffuser = Config.messageDiffuserClass;
		boolean seed = Config.chainsawSeed;
		try {
			for (String name : Arrays.asList("RarestRandom", "RarestNew", "NewData", "PlayData", "Cs")) {
				Config.bufferSchedulerClass = Class.forName("rs.scheduler.buffer." + name + "Scheduler");
				userReceivesSegments(source, Config.bufferSchedulerClass, diffuser);
			}
			Config.bufferSchedulerClass = scheduler;
			Config.messageDiffuserClass = Class.forName("rs.g.diffuse.FixedRateDiffuser");
			userReceivesSegments(source, scheduler, Config.messageDiffuserClass);
			Config.messageDiffuserClass = diffuser;

			// Chainsaw は配信元が履歴を持つとき (rs.IsChainsawSeedAlgorithm) に組む
			Config.chainsawSeed = true;
			ChannelManager seedSource = startSource(0);
			Config.chainsawSeed = seed;
			try {
				Config.bufferSchedulerClass = ChainsawScheduler.class;
				userReceivesSegments(seedSource, ChainsawScheduler.class, diffuser);
			} finally {
				seedSource.closeAllChannels();
			}
		} finally {
			Config.bufferSchedulerClass = scheduler;
			Config.messageDiffuserClass = diffuser;
			Config.chainsawSeed = seed;
		}
	}

	@Test
	public void aUserStreamsFromASourceWithEachBandwidthController() throws Exception {
		Class saved = Config.bandwidthControllerClass;
		try {
			for (String name : Arrays.asList("Rs", "Tbf", "TbfParallel")) {
				Config.bandwidthControllerClass = Class.forName("rs.bandwidth." + name + "BandwidthController");
				ChannelManager limited = startSource(200); // bw:200
				BandwidthController controller = channel(limited).getNeighborManager().getBandwidthLimiter();
				try {
					assertSame(Config.bandwidthControllerClass, controller.getClass());
					assertEquals(200.0, controller.getBandwidth());
					userReceivesSegments(limited, Config.bufferSchedulerClass, Config.messageDiffuserClass);
				} finally {
					limited.closeAllChannels();
					controller.stop();
				}
			}
		} finally {
			Config.bandwidthControllerClass = saved;
		}
	}

	/** 接続を受けないアドレスのメンバ。 */
	static Member member(int hops, int peerCount, int connections) throws Exception {
		return new Member(new InetSocketAddress("127.0.0.1", Loopback.freePort()), hops, peerCount, connections, NodeType.USER);
	}

	/** 上流・下流のいない type のノードで PeerBalancer を一度回し, 接続しようとした (そして失敗した) メンバを返す。 */
	static Set<Member> tried(NodeType type, Member... members) {
		MemberCache cache = new MemberCache(Config.mCacheSize, source.getServer());
		for (Member m : members) {
			cache.addMember(m); // 最初のメンバが初期ノード
		}
		NeighborConditioner balancer = AlgorithmFactory.createNeighborConditioner(channel(source).getNeighborManager(), cache,
				new HashMap(), new HashMap(), channel(source).getPipeline(), type);
		assertSame(PeerBalancer.class, balancer.getClass());
		balancer.adjust();
		Set<Member> tried = new HashSet<Member>(Arrays.asList(members));
		tried.removeAll(Arrays.asList(cache.selectPeers(Config.mCacheSize))); // 失敗したメンバはしばらく選ばれない
		return tried;
	}

	@Test
	public void peerBalancerRulesPerNodeType() throws Exception {
		boolean addLowers = Config.addLowers;
		try {
			Member initial = member(1, 0, 0), far = member(3, 0, 0);
			Member offersUpper = member(2, 0, 2), offersLower = member(2, 3, 0);

			// USER: 下流を受けられるメンバへ上流を, 上流を受けられるメンバへ下流を頼む
			assertEquals(Set.of(offersUpper, offersLower), tried(NodeType.USER, initial, offersUpper, offersLower));
			// 上流がいなくて候補もなければ初期ノードへ
			assertEquals(Set.of(initial), tried(NodeType.USER, initial, far));

			// SOURCE: 下流を増やす (-eal, 既定) ときだけ, 最も遠いメンバを下流にする
			Config.addLowers = false;
			assertEquals(Set.of(), tried(NodeType.SOURCE, initial, far));
			Config.addLowers = true;
			assertEquals(Set.of(far), tried(NodeType.SOURCE, initial, far));

			// SAKURA: 最も遠いメンバを下流に, 初期ノードを上流に
			Config.addLowers = false;
			assertEquals(Set.of(far, initial), tried(NodeType.SAKURA, initial, far));

			// BACKUP: 最も遠いメンバを上流に
			assertEquals(Set.of(far), tried(NodeType.BACKUP, initial, far));
		} finally {
			Config.addLowers = addLowers;
		}
	}
}
