/*
 * Schedules ids in the same two passes as the single-holder-first scheduler. Before it starts, it
 * shuffles the wanted ids when they are fewer than 20% of listener.getSize(). It also shuffles
 * each candidate list, so equal delays are broken at random. The first pass sends ids with exactly
 * one holder to that holder. The second pass sends each remaining id to the candidate with the
 * largest getAverageDelay value. Accepting neighbors are removed from clients, and neighbors
 * without free slots are dropped during the search.
 */
package rs.scheduler.buffer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import app.Config;
import rs.algorithm.BufferScheduler;
import rs.manager.Neighbor;

public class RarestRandomScheduler extends BufferScheduler {
	private static final boolean ENABLED = true;
	
	private static final double shuffleThreshold = 0.20; 
	@Override
	public void process(ArrayList elements) {
		
		if (clients.size() <= 0) {
			return;
		}
		
		// 要素数が全体の20%未満の場合
		if (!(((double)elements.size() / listener.getSize()) >= shuffleThreshold)) {
			// ランダムにする
			Collections.shuffle(elements);
		}
		
		// スケジューリングされた（IDの）リスト
		ArrayList scheduled = new ArrayList();

		// 最初に１つしかもってない人スケジューリング
		for (Iterator iterator = elements.iterator(); iterator.hasNext();) {
			int id = ((Integer) iterator.next()).intValue();
			// この人で決まり
			List candidates = findRarestCandidates(id);
			if (candidates.size() == 1) {
				Neighbor next = null;
				// With exactly one candidate this loop just takes that element.
				for (Iterator citerator = candidates.iterator(); citerator.hasNext();) {
					next = (Neighbor) citerator.next();
				}
				// リクエストリクエスト
				if (super.request(next, id)) {
					// スケジューリング完了
					scheduled.add(id);
					// 候補から削除する
					clients.remove(next);
				} else {
					// A rejected id is not added to scheduled, so the second pass tries it again.
					Config.logHandler.warning("request rejected (1):" + next.toString());
				}
			}
		}

		// P(n)を残り（スケジューリングされてない）の人と照合
		for (Iterator iterator = elements.iterator(); iterator.hasNext();) {
			int id = ((Integer) iterator.next()).intValue();
			// シェルチングされてるやつは無視
			if (scheduled.contains(id)) {
				continue;
			}
			// ふりわけ
			List candidates = findRarestCandidates(id);
			if (candidates.size() >= 1) {
				// 適当な相手に振り分けるよ
				Neighbor next = null;
				for (Iterator citerator = candidates.iterator(); citerator
						.hasNext();) {
					Neighbor client = (Neighbor) citerator.next();
					if (next == null) {
						next = client;
					} else {
						// Because candidates arrive shuffled, this strict comparison picks at
						// random among neighbors whose delays tie.
						if (client.getAverageDelay() > next
								.getAverageDelay()) {
							next = client;
						}
					}
				}

				// リクエストするよ！
				if (super.request(next, id)) {
					// スケジューリング完了
					scheduled.add(id);
					// 候補から削除
					clients.remove(next);
				} else {
					Config.logHandler.warning("request rejected (2):" + next.toString());
				}
			}
		}
	}
	
	
	/**
	 * Copies clients under its lock, then checks each neighbor outside the lock, removing those
	 * without free slots.
	 */
	private List findRarestCandidates(int id) {
		List result = new ArrayList();
		Neighbor[] array;
		synchronized(clients){
			array = new Neighbor[clients.size()];
			clients.toArray(array);
		}
		for (Neighbor next : array) {
			if(next.getAvailableSlots() <= 0){
			// 空きがない近傍は削除だよ
				clients.remove(next);
				continue;
			}
			// もってるかい
			if (next.getBufferMap().isSeen(id)) {
				result.add(next);
			}

		}
		// 候補の順番をランダムにする
		Collections.shuffle(result);
		return result;
	}
	
	
	@Override
	protected void init() {
		Config.logHandler.info("Use rarest random buffer scheduler");
		this.markFinished();
	}
}
