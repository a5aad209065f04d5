/*
 * Applies the same two-pass scheme as the single-holder-first scheduler, but walks the ids from
 * last to first in both passes. The first pass requests ids that exactly one neighbor with free
 * slots has seen. The second pass gives each remaining id to the candidate with the largest
 * getAverageDelay value. A neighbor that accepts is removed from clients, and the candidate search
 * also removes neighbors without free slots.
 */
package rs.scheduler.buffer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.Config;
import rs.algorithm.BufferScheduler;
import rs.manager.Neighbor;

public class RarestNewScheduler extends BufferScheduler {
	@Override
	public void process(ArrayList elements) {
		if (clients.size() <= 0) {
			return;
		}
		
		ArrayList scheduled = new ArrayList();
		
		// First pass: only ids with exactly one holder are requested, so those neighbors are
		// claimed before the wider second pass can take them.
		for (int i = elements.size() - 1; i >= 0; i--) {
			List candidates = findNewCandidates(((Integer) elements.get(i))
						.intValue());
			if (candidates.size() == 1) {
				Neighbor next = (Neighbor) candidates.get(0);
				// リクエストする
				if (super.request(next, ((Integer) elements.get(i))
						.intValue())) {
					// scheduled holds Integer objects, and contains matches them by equals in the
					// second pass.
					scheduled.add((Integer) elements.get(i));
					clients.remove(next);
				} else {
					// ERROR
					Config.logHandler.warning("*********** ERROR ************");
				}
			}
		}

		// Second pass: includes ids whose first-pass request failed, since they were never added
		// to scheduled.
		for (int i = elements.size() - 1; i >= 0; i--) {
			// シェルチングされてるやつは無視
			if (scheduled.contains((Integer) elements.get(i))) {
					continue;
			}
			

			List candidates = findNewCandidates(((Integer) elements.get(i)).intValue());

			if (candidates.size() >= 1) {
				// 適当な相手に振り分けるよ
				Neighbor next = null;
				for (Iterator citerator = candidates.iterator(); citerator
						.hasNext();) {
					Neighbor client = (Neighbor) citerator.next();
					if (next == null) {
						next = client;
					} else {
						// Strict comparison keeps the first-listed candidate on a tie.
						if (client.getAverageDelay() > next
								.getAverageDelay()) {
							next = client;
						}
					}
				}

				// リクエストするよ！
				if (super.request(next, ((Integer) elements.get(i))
						.intValue())) {
					// スケジューリング完了
					scheduled.add((Integer) elements.get(i));
					// 候補から削除
					clients.remove(next);
				} else {
					// ERROR2
					Config.logHandler.warning("*********** ERROR2 ************");
				}

			}
		}
	}
	
	
	
	/**
	 * Candidate order follows clients, so second-pass ties always favor the neighbor listed
	 * earlier.
	 */
	private List findNewCandidates(int id) {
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
		Config.logHandler.info("Use rarest new buffer scheduler");
		this.markFinished();
	}
}
