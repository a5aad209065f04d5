package rs.message;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;

import org.junit.jupiter.api.Test;

import app.Config;
import rs.buffer.SequenceState;
import rs.manager.NodeType;
import rs.membership.Member;

/** ワイヤ上の形: [クラスID][配信種別][要求・応答なら8バイトのID][ペイロード] */
public class MessageCodecTest {

	static Message roundTrip(Message m, int deliveryType) {
		m.setType(deliveryType);
		byte[] wire = MessageCodec.encode(m);
		return MessageCodec.decode(wire, wire.length, null);
	}

	@Test
	public void repliesKeepTheRequestIdAndPayload() {
		SessionInfo info = new SessionInfo(250, 16, 1234);
		info.setId(77);
		SessionInfo got = (SessionInfo) roundTrip(info, 2);
		assertEquals(77, got.getId());
		assertEquals(250, got.getBufferTime());
		assertEquals(16, got.getPoolSize());
		assertEquals(1234, got.getStartTime());

		Member backup = new Member(new InetSocketAddress("127.0.0.1", 43000), 2, 1, 3, NodeType.BACKUP);
		PeerListReply list = (PeerListReply) roundTrip(new PeerListReply(new Member[] { backup }), 2);
		assertEquals(backup.getAddress(), list.getMembers()[0].getAddress());
		assertEquals(2, list.getMembers()[0].getHops());
		assertEquals(3, list.getMembers()[0].getConnections());
		assertEquals(12, ((PeerListReply) roundTrip(new PeerListReply(12), 1)).getRequestedCount());

		assertEquals(2.107, ((MeasureRequest) roundTrip(new MeasureRequest(2.107), 2)).getProtocolVersion());
		assertArrayEquals(new byte[] { '$', 'H', 1, 1 }, ((InfoNotice) roundTrip(new InfoNotice(new byte[] { '$', 'H', 1, 1 }), 2)).getHeaderData());
	}

	@Test
	public void aStatusReplyKeepsItsHealth() {
		// 取りこぼしなし (queueSize 0), バッファが埋まっている (bufferFilling = poolSize)
		StatusMessage status = new StatusMessage("og1", 0, true, 0, 0, 0, 0, Config.poolSize, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				new SequenceState(0), null, null, null, null, 0);
		assertTrue(((StatusMessage) roundTrip(status, 2)).isHealthy());
	}

	@Test
	public void notificationsCarryNoIdAndUnknownClassesAreDropped() {
		ChatMessage chat = new ChatMessage("こんにちは", 2);
		byte[] wire = MessageCodec.encode(withType(chat, 0));
		assertEquals(15, wire[0]);
		assertEquals(0, wire[1]);
		ChatMessage got = (ChatMessage) MessageCodec.decode(wire, wire.length, null);
		assertEquals("こんにちは", got.getText());
		assertEquals(chat.getNonce(), got.getNonce());
		assertEquals(2, got.getTtl());

		assertNull(MessageCodec.decode(new byte[] { 99, 0 }, 2, null), "an unknown class id is dropped");
	}

	static Message withType(Message m, int t) {
		m.setType(t);
		return m;
	}
}
