package rs.membership;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import app.Config;
import rs.manager.NodeType;
import rs.net.ConnectionManager;
import rs.visualizer.MCacheVisualizer;

/**
 * 隣接ノード候補を覚えておくメンバキャッシュ (mCache)。
 * <p>
 * AliveMessage や PeerListReply で知ったメンバを、生存時間が切れるまで最大 capacity 個持つ。
 * 最初に登録されたメンバ (参加時に接続した初期ノード) は消さない。
 */
public class MemberCache {
    private final int capacity;

    /** 自分自身のアドレスを除くために使う。 */
    private final ConnectionManager connector;

    /** InetSocketAddress → Member。登録 (更新) の古い順。 */
    private final Map members = new LinkedHashMap();

    /** 接続に失敗したメンバのアドレス → selectPeers に戻す時刻 (Long)。 */
    private final Map failedUntil = new HashMap();

    private final Random random = new Random();

    /** 最初に登録されたメンバ。 */
    private Member localPeer;

    private MCacheVisualizer visualizer;

    public MemberCache(int capacity, ConnectionManager connector) {
        this.capacity = capacity;
        this.connector = connector;
    }

    /**
     * メンバを登録する。同じアドレスのメンバがいれば新しい情報で置き換える。
     */
    public synchronized void addMember(Member member) {
        InetSocketAddress addr = member.getAddress();
        if (addr.equals(connector.getLocalAddress()) || addr.equals(connector.getGlobalAddress())) {
            return;
        }

        Member old = (Member) members.remove(addr);
        if (old != null && visualizer != null) {
            visualizer.removeEntry(old);
        }
        members.put(addr, member);
        if (localPeer == null || localPeer.equals(member)) {
            localPeer = member;
        }
        if (visualizer != null) {
            visualizer.addEntry(member);
        }

        removeExpired();

        // 容量を超えたら古いものから消す
        Iterator it = members.values().iterator();
        while (members.size() > capacity && it.hasNext()) {
            Member m = (Member) it.next();
            if (m != localPeer) {
                it.remove();
                forget(m);
            }
        }
    }

    public synchronized void addMembers(Member[] newMembers) {
        if (newMembers == null) {
            return;
        }
        for (int i = 0; i < newMembers.length; i++) {
            if (newMembers[i] != null) {
                addMember(newMembers[i]);
            }
        }
    }

    /**
     * 生きているメンバから最大 n 個をランダムに選ぶ (PeerListReply の応答)。
     */
    public synchronized Member[] selectMembers(int n) {
        removeExpired();
        return pick(new ArrayList(members.values()), n);
    }

    /**
     * 隣接ノード候補: 生きていて、最近接続に失敗していないメンバから最大 n 個をランダムに選ぶ。
     */
    public synchronized Member[] selectPeers(int n) {
        removeExpired();
        long now = System.currentTimeMillis();
        List candidates = new ArrayList();
        for (Iterator it = members.values().iterator(); it.hasNext();) {
            Member m = (Member) it.next();
            Long until = (Long) failedUntil.get(m.getAddress());
            if (until != null) {
                if (until.longValue() > now) {
                    continue;
                }
                failedUntil.remove(m.getAddress());
            }
            candidates.add(m);
        }
        return pick(candidates, n);
    }

    /**
     * 接続に失敗したメンバを、AliveMessage の送信間隔の間 selectPeers から外す。
     */
    public synchronized void markFailed(Member member) {
        failedUntil.put(member.getAddress(), new Long(System.currentTimeMillis() + Config.aliveMessageTime));
    }

    /**
     * 最初に登録されたメンバ (参加時に接続した初期ノード)。配信元では null のことがある。
     */
    public synchronized Member getLocalPeer() {
        return localPeer;
    }

    /**
     * 生きているバックアップ・ノードを一つランダムに選ぶ。いなければ null。
     */
    public synchronized Member selectBackup() {
        removeExpired();
        List backups = new ArrayList();
        for (Iterator it = members.values().iterator(); it.hasNext();) {
            Member m = (Member) it.next();
            if (m.getNodeType() == NodeType.BACKUP) {
                backups.add(m);
            }
        }
        if (backups.isEmpty()) {
            return null;
        }
        return (Member) backups.get(random.nextInt(backups.size()));
    }

    public synchronized void setVisualizer(MCacheVisualizer visualizer) {
        this.visualizer = visualizer;
        if (visualizer != null) {
            for (Iterator it = members.values().iterator(); it.hasNext();) {
                visualizer.addEntry((Member) it.next());
            }
        }
    }

    public synchronized int getSize() {
        removeExpired();
        return members.size();
    }

    /** 生存時間の切れたメンバを消す。初期ノードは残す。 */
    private void removeExpired() {
        for (Iterator it = members.values().iterator(); it.hasNext();) {
            Member m = (Member) it.next();
            if (m != localPeer && m.isExpired()) {
                it.remove();
                forget(m);
            }
        }
    }

    private void forget(Member m) {
        failedUntil.remove(m.getAddress());
        if (visualizer != null) {
            visualizer.removeEntry(m);
        }
    }

    private Member[] pick(List candidates, int n) {
        Collections.shuffle(candidates, random);
        int count = Math.min(n, candidates.size());
        Member[] picked = new Member[count];
        for (int i = 0; i < count; i++) {
            picked[i] = (Member) candidates.get(i);
        }
        return picked;
    }
}
