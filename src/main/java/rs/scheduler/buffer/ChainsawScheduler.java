/*
 * Requests each wanted id, in shuffled order, from the first neighbor in clients that has free
 * slots and has seen that id. The chosen neighbor is removed from clients before the request is
 * made, so each neighbor is offered at most one id per call, even if its request fails. Neighbors
 * with no free slots are dropped while searching. init only logs and marks the scheduler finished.
 */
package rs.scheduler.buffer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import app.Config;
import rs.algorithm.BufferScheduler;
import rs.manager.Neighbor;

public class ChainsawScheduler extends BufferScheduler {
	@Override
	public void process(ArrayList elements) {
		if (clients.size() <= 0) {
			return;
		}
		
		// Shuffles the caller's list in place.
		Collections.shuffle(elements);
		
		for (Iterator iterator = elements.iterator(); iterator.hasNext();) {
			int id = ((Integer) iterator.next()).intValue();
			Neighbor neighbor = findChainsawBuffer(id);
			// 見つかったらリクエトス
			if (neighbor != null) {
				super.request(neighbor, id);
			}
		}

	}

	private Neighbor findChainsawBuffer(int id) {
		Neighbor result = null;
		Neighbor[] array;
		// Copies clients under its lock so the removals below do not disturb the iteration; the
		// removals themselves happen outside the lock.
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
			if (next.getBufferMap().isSeen(id)
					&& next.getAvailableSlots() > 0) {
				// もってて転送可能な場合
				result = next;
				next.getAvailableSlots();
				// とったからはずす
				clients.remove(next);
				break;
			}
		}
		return result;
	}
	
	@Override
	protected void init() {
		Config.logHandler.finest("Use chainsaw buffer scheduler");
		this.markFinished();
	}
}
