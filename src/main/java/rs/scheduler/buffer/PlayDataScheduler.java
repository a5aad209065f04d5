/*
 * For each id in the given list, requests it from one neighbor that has free slots and whose
 * buffer map has seen the id. Among those candidates, it chooses the one with the largest average
 * delay. A neighbor whose request succeeds is removed from clients, so it serves at most one id
 * per process call. init only logs and marks the scheduler finished.
 */
package rs.scheduler.buffer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.Config;
import rs.algorithm.BufferScheduler;
import rs.manager.Neighbor;

public class PlayDataScheduler extends BufferScheduler {
	
	@Override
	public void process(ArrayList elements) {
		if (clients.size() <= 0) {
			return;
		}
		
		for (Integer id : (ArrayList<Integer>)elements) {
			List candidates = findPlayCandidates(id);
			if (candidates.size() > 0) {
				Neighbor next = null;
				for (Iterator citerator = candidates.iterator(); citerator
						.hasNext();) {
					Neighbor client = (Neighbor) citerator.next();
					if (next == null) {
						next = client;
					} else {
						// Strict comparison, so on ties the earliest candidate in clients order is
						// kept.
						if (client.getAverageDelay() > next
								.getAverageDelay()) {
							next = client;
						}
					}
				}
				// requestする
				if (super.request(next, id)) {
					clients.remove(next);
				}
			}
		}
	}

	private List findPlayCandidates(int id) {
		List result = new ArrayList();
		Neighbor[] array;
		synchronized(clients){
			// Copies clients under its lock so that removals during the loop below do not disturb
			// iteration.
			array = new Neighbor[clients.size()];
			clients.toArray(array);
		}
		for (Neighbor next : array) {
			// Neighbors without free slots are dropped from clients, not just skipped for this id.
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
		Config.logHandler.info("Use play data buffer scheduler");
		this.markFinished();
	}
}
