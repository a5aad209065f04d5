/*
 * Pairs a thread waiting for a reply to a numeric id with the thread that delivers it. Both sides
 * get the same Slot from a shared map keyed by id, and the waiter blocks on that slot's monitor.
 * complete stores the reply, while wakeUp only sets a flag, which makes await return null instead
 * of timing out. await removes the slot once it finishes. Every 100th slot lookup sweeps out slots
 * older than two minutes, such as replies that arrived with nobody waiting.
 */
package rs.net;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

public class ReplyWaiter {
    /**
     * 2 * 60 * 1000 = 120000 ms, the age after which a sweep discards a slot.
     */
    private static final long TIMEOUT_MS = 2 * 60 * 1000;

    private Map slots = new HashMap();


    private static final int CLEANUP_INTERVAL = 100;

    private int operationCount = 0;

    public Object await(long id, long timeout)
            throws TimeoutException, InterruptedException {
        Slot slot = this.getOrCreateSlot(id);
        synchronized (slot) {
            // complete may have run first and created the slot with its reply, in which case await
            // returns at once without waiting.
            if (slot.reply == null) {
                slot.wait(timeout);
                // A signal from wakeUp without a reply keeps the slot, so null is returned.
                // Neither a reply nor a signal leads to the TimeoutException below.
                if (slot.reply == null && ! slot.signaled) {
                    slot = null;
                }
            }
        }
        synchronized (slots) {
            slots.remove(new Long(id));
        }
        if (slot != null) {
            return slot.reply;
        }
        throw new TimeoutException("id:" + id);
    }

    public void complete(long id, Object reply) {
        Slot slot = this.getOrCreateSlot(id);
        synchronized (slot) {
            slot.reply = reply;
            slot.notifyAll();
        }
    }

    public void wakeUp(long id) {
        Slot slot = this.getOrCreateSlot(id);
        synchronized (slot) {
            slot.signaled = true;
            slot.notifyAll();
        }
    }

    private Slot getOrCreateSlot(long id) {
        Slot slot;
        synchronized (slots) {
            // The counter is shared by every lookup, so the cleanup cost is spread over 100 calls.
            // Slots are copied to an array first, so removal does not disturb the iteration.
            if (++operationCount >= CLEANUP_INTERVAL) {
                operationCount = 0;
                Collection collection = slots.values();
                Slot[] array = new Slot[collection.size()];
                collection.toArray(array);
                long currentTime = System.currentTimeMillis();
                for (Slot aSlot : array) {
                    if (currentTime - aSlot.createdAt > TIMEOUT_MS) {
                        slots.values().remove(aSlot);
                    }
                }
            }
            slot = (Slot) slots.get(new Long(id));
            if (slot == null) {
                slot = new Slot();
                slots.put(new Long(id), slot);
            }
        }
        return slot;
    }

    private class Slot {

        private long createdAt;
        private Object reply;
        private boolean signaled = false;

        private Slot() {
            this.createdAt = System.currentTimeMillis();
        }
    }
}
