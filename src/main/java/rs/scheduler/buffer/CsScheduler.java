/*
 * Schedules wanted ids in two passes, in the order given. The first pass requests each id that
 * exactly one neighbor with free slots has seen from that neighbor. The second pass sends every id
 * still unscheduled to the candidate with the largest getAverageDelay value. Any neighbor that
 * accepts a request is removed from clients, and the candidate search also drops neighbors without
 * free slots. As a result, candidate counts shrink as the passes go on.
 */
package rs.scheduler.buffer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.Config;
import rs.algorithm.BufferScheduler;
import rs.manager.Neighbor;

public class CsScheduler extends BufferScheduler {
	@Override
	public void process(ArrayList elements) {
		if (clients.size() <= 0) {
			return;
		}
		
		// スケジューリングされた
		ArrayList scheduled = new ArrayList();

		// 最初に１つしかもってない人スケジューリング
		for (Iterator iterator = elements.iterator(); iterator.hasNext();) {
			int id = ((Integer) iterator.next()).intValue();
			// この人で決まり
			List candidates = findCsCandidates(id);
			// Candidates are recomputed for each id, so an earlier removal matters; if neighbor A
			// alone holds id 5 but was taken for id 3, id 5 finds no candidate.
			if (candidates.size() == 1) {
				Neighbor next = null;
				// 近傍（再上位）を与える
				next = (Neighbor) candidates.get(0);
				// リクエストリクエスト
				if (super.request(next, id)) {
					// スケジューリング完了
					scheduled.add(id);
					// 候補から削除する
					clients.remove(next);
				} else {
					// ERROR
					Config.logHandler.warning("*********** ERROR REQUEST ************");
				}
			}
		}

		// P(n)を残り（スケジューリングされてない）の人と照合
		for (Iterator iterator = elements.iterator(); iterator.hasNext();) {
			// An id whose single-holder request failed in the first pass is not in scheduled, so
			// it is tried again here.
			int id = ((Integer) iterator.next()).intValue();
			// シェルチングされてるやつは無視
			if (scheduled.contains(id)) {
				continue;
			}
			// ふりわけ
			List candidates = findCsCandidates(id);
			if (candidates.size() >= 1) {
				// 適当な相手に振り分けるよ
				Neighbor next = null;
				for (Iterator citerator = candidates.iterator(); citerator
						.hasNext();) {
					Neighbor client = (Neighbor) citerator.next();
					if (next == null) {
						next = client;
					} else {
						// Strict comparison keeps the earlier candidate when delays tie.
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
					// ERROR2
					Config.logHandler.warning("*********** ERROR REQUEST2 ************");
				}

			}
		}
	}
	
	
	/**
	 * Returns every neighbor with free slots that has seen id, in clients order; full neighbors
	 * are removed from clients as a side effect.
	 */
	private List findCsCandidates(int id) {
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
		
		return result;
	}
	
	@Override
	protected void init() {
		Config.logHandler.info("Use cs buffer scheduler");
		this.markFinished();
	}
	
}
