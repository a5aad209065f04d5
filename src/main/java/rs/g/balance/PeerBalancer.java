/*
 * Steers a peer's neighbor counts toward two targets, scheduledUppers and scheduledLowers, each
 * time adjust runs. condition feeds incoming rates into a 20-slot sample ring. Once the ring is
 * full, adjustLowerTarget compares its mean with the configured throughput, raises or lowers both
 * targets, and then clears the ring. adjust then dispatches on nodeType to trim, rebalance or fill
 * routines. These compare the linkMap and nodeMap sizes against the targets, drop surplus
 * neighbors and ask for one new connection picked from the member cache.
 */
package rs.g.balance;

import java.io.IOException;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import app.Config;
import rs.membership.Member;
import rs.algorithm.NeighborConditioner;
import rs.manager.NodeType;
import rs.manager.Neighbor;

public class PeerBalancer extends NeighborConditioner {

	/**
	 * Size of the incoming-rate ring; adjustLowerTarget acts only after this many samples have
	 * arrived since the last reset.
	 */
	private final int SAMPLE_COUNT = 20;

	/**
	 * Set by condition when the ring wraps and cleared by adjustLowerTarget after each target
	 * change, so each change needs a full, fresh ring.
	 */
	private boolean sampled = false;

	private double samples[] = new double[SAMPLE_COUNT];

	private int sampleIndex = 0;

	/**
	 * Targets rise when the mean incoming rate exceeds 1.2 times the configured throughput and
	 * fall when it is below 0.8 times it; between the two nothing changes.
	 */
	private final double upperFactor = 1.2;

	private final double lowerFactor = 0.8;

	/**
	 * Base of the upper target: each recompute sets scheduledUppers to this plus a share of
	 * scheduledLowers.
	 */
	private final int minUppers = 5;

	/**
	 * Cap on scheduledLowers when raising; decrements stop once scheduledLowers reaches minLowers.
	 */
	private final int maxLowers = 35;

	private final int minLowers = 1;

	/**
	 * Starting targets until the first recompute; getWeight and getCapacity return the current
	 * values.
	 */
	private int scheduledUppers = 4;

	private int scheduledLowers = 7;

	/**
	 * Counts adjust calls; periodic work keys off tick modulo 10, 20 and 30.
	 */
	private int tick;

	@Override
	protected void start() {

	}

	@Override
	public void adjust() {

		tick++;

		int currentLowers = 0;
		int currentUppers = 0;

		// The two sizes are read under separate locks, so they are independent snapshots and may
		// shift before the routines below use them.
		synchronized (linkMap) {

			currentLowers = linkMap.size();
		}

		synchronized (nodeMap) {

			currentUppers = nodeMap.size();
		}

		// BACKUP only rebalances uppers; SOURCE, SAKURA and USER first recompute the targets from
		// the sample ring and then trim or fill toward them.
		if (nodeType == NodeType.BACKUP) {

			synchronized (nodeMap) {

				currentUppers = nodeMap.size();
			}

			rebalanceUppers(currentUppers);

		} else if (nodeType == NodeType.SOURCE) {

			adjustLowerTarget(currentLowers);

			// SOURCE trims lowers only when Config.addLowers is set.
			if (Config.addLowers)
				trimLowers(currentLowers);

		} else if (nodeType == NodeType.SAKURA) {

			adjustLowerTarget(currentLowers);

			trimLowers(currentLowers);

			trimUppers();

		} else if (nodeType == NodeType.USER) {

			adjustLowerTarget(currentLowers);

			fillLowers();

			fillUppers();
		}

		// Logs counts and targets once every 30 calls.
		if (tick % 30 == 0) {

			Config.logHandler.info("current uppers:" + currentUppers + ", "
							+ "current lowers:" + currentLowers + ", "
							+ "scheduled uppers:" + scheduledUppers + ", "
							+ "scheduled lowers:" + scheduledLowers);
		}
	}

	/**
	 * Lower estimation
	 * 
	 * @param currentLowers number of current lowers
	 */
	private synchronized void adjustLowerTarget(int currentLowers) {

		// Runs only with a full ring; a zero throughput or zero mean leaves the targets alone.
		if (sampled) {

			double rate = settings.getThroughput();
			double averageIncome = averageSample();

			if (rate > 0.0 && averageIncome > 0.0) {

				// Raise case, e.g. throughput 10, mean 30, currentLowers 6: 30 > 12, so
				// scheduledLowers = 6 + (int)(30/12) = 8, clamped to 35, and scheduledUppers = 5 +
				// 8/5 = 6.
				if (rate * upperFactor < averageIncome) {

					if (scheduledLowers <= maxLowers) {

						scheduledLowers = currentLowers + (int) (averageIncome / (rate * upperFactor));
						if (scheduledLowers > maxLowers) {

							scheduledLowers = maxLowers;
						}

						scheduledUppers = minUppers + (int) (scheduledLowers / (minUppers + 0));
						// Clearing the ring makes the next change wait for 20 new samples measured
						// under the new targets.
						sampleIndex = 0;
						sampled = false;
					}

				} else if (rate * lowerFactor > averageIncome && scheduledLowers > minLowers && scheduledLowers >= currentLowers) {

					// Steps down by one only while above minLowers and not below the live count,
					// e.g. throughput 10, mean 5, target 7 with 6 live: 8 > 5, so scheduledLowers
					// becomes 6 and scheduledUppers 5 + 6/4 = 6.
					scheduledLowers--;
					scheduledUppers = minUppers + (int) (scheduledLowers / (minUppers - 1));
					sampleIndex = 0;
					sampled = false;
				}
			}
		}
	}

	/**
	 * Lower balancer
	 * 
	 * @param currentLowers number of current lowers
	 */
	private void trimLowers(int currentLowers) {

		Member bestNewLower = null;
		Set<Neighbor> kill = null;

		// At target, looks for a swap: distance starts as the smallest getDistance among linkMap
		// neighbors, or Integer.MAX_VALUE if there are none, which admits no candidate.
		if (currentLowers == scheduledLowers) {

			int distance = Integer.MAX_VALUE;
			synchronized (linkMap) {

				for (Neighbor c : linkMap.values()) {
					if (distance > c.getDistance()) {
						distance = c.getDistance();
					}
				}
			}

			Member[] candidates = memberCache.selectPeers(Config.mCacheSize);
			for (int i = 0; i < candidates.length; i++) {

				boolean newFound = true;
				synchronized (linkMap) {

					for (Neighbor c : linkMap.values()) {
						if (c.getAddress().equals(candidates[i].getAddress())) {
							newFound = false;
							break;
						}
					}
				}

				if (newFound) {

					// The bar keeps rising, so the result is the new member with the most hops
					// above that minimum, e.g. nearest distance 3 and new hops 2, 4, 6 yield the
					// hops-6 member.
					if (distance < candidates[i].getHops()) {
						distance = candidates[i].getHops();
						bestNewLower = candidates[i];
					}
				}
			}

		} else {

			// Off target in either direction, the new candidate with the most hops is chosen; ties
			// keep the earlier one.
			Member[] candidates = memberCache.selectPeers(Config.mCacheSize);
			for (int i = 0; i < candidates.length; i++) {

				boolean isNew = true;
				synchronized (linkMap) {

					if (linkMap.containsKey(candidates[i].getAddress())) {
						isNew = false;
					}
				}

				if (isNew) {

					if (bestNewLower == null) {
						bestNewLower = candidates[i];
					} else if (bestNewLower.getHops() < candidates[i].getHops()) {
						bestNewLower = candidates[i];
					}
				}
			}
		}

		// Only neighbors that are not ready and are at least keepAliveMillis old are eligible for
		// removal.
		if (currentLowers > scheduledLowers) {

			// Sorted by ascending distance with the address string as tie-break, so equal
			// distances are not collapsed as duplicates and the nearest come first.
			kill = new TreeSet<>(new Comparator() {
				
				public int byDistance(Neighbor o1, Neighbor o2) {

					int d = o1.getDistance() - o2.getDistance();
					return (d != 0) ? d : o1.getAddress().toString().compareTo(o2.getAddress().toString());
				}

				@Override
				public int compare(Object o1, Object o2) {

					return this.byDistance((Neighbor)o1, (Neighbor)o2);
				}
			});
			long currentTime = System.currentTimeMillis();

			synchronized (linkMap) {
			
				for (Neighbor c : linkMap.values()) {

					if (!c.isReady() && (currentTime - c.createdAt) >= Config.keepAliveMillis) {

						kill.add(c);
					}
				}
			}
		}

		if (kill != null) {
		
			// Removes at most the surplus, e.g. 9 live, 7 scheduled and 5 eligible removes the 2
			// nearest.
			int killCount = ((currentLowers - scheduledLowers) < kill.size()) ? (currentLowers - scheduledLowers) : kill.size();
			
			Iterator<Neighbor> it = kill.iterator();
			for (int i = 0; i < killCount; i++) {

				Neighbor c = it.next();
				it.remove();
				
				boolean isLower = false;
				synchronized (nodeMap) {
					
					isLower = nodeMap.containsKey(c.getAddress());
				}
				
				// Neighbors present in nodeMap get disconnectLower, falling back to close if that
				// throws; others are closed outright.
				if (isLower) {

					try {

						c.disconnectLower();
					} catch (IOException e) {
						
						Config.logHandler.error(null, e);
						c.close();
					}
					
				} else {
					
					c.close();
				}
			}
		}

		try {

			if (bestNewLower != null) {
					
				Neighbor c = null;

				synchronized (nodeMap) {
					
					c = nodeMap.get(bestNewLower.getAddress());
				}
				
				// Reuses an existing nodeMap entry via requestLower; otherwise the manager opens a
				// new connection.
				if (c != null) {

					c.requestLower();
				} else {

					manager.connectRequestingLower(bestNewLower.getAddress());
				}
			}
			
		} catch (IOException e) {
			
			// A failed request is reported to the member cache against the chosen member.
			memberCache.markFailed(bestNewLower);
		}
	}

	/**
	 * Upper balancer
	 * 
	 * @param currentUppers number of current uppers
	 */
	private void rebalanceUppers(int currentUppers) {

		Member bestNewUpper = null;
		Neighbor kill = null;

		// At target, a swap search runs only on ticks 1, 11, 21 and so on, against the smallest
		// distance among non-local nodeMap entries.
		if (currentUppers == scheduledUppers) {
			
			if (tick % 10 != 1) {

				return;
			}
			
			int distance = Integer.MAX_VALUE;

			synchronized (nodeMap) {

				for (Neighbor c : nodeMap.values()) {

					if (!c.getAddress().equals(memberCache.getLocalPeer().getAddress())) {

						if (distance > c.getDistance()) {

							distance = c.getDistance();
						}
					}
				}
			}

			Member[] candidates = memberCache.selectPeers(Config.mCacheSize);
			for (int i = 0; i < candidates.length; i++) {

				boolean newFound = true;
				synchronized (nodeMap) {

					if (nodeMap.containsKey(candidates[i].getAddress())) {

						newFound = false;
					}
				}

				if (newFound) {

					// As in trimLowers, the winner is the new member with the most hops above that
					// minimum.
					if (distance < candidates[i].getHops()) {

						distance = candidates[i].getHops();
						bestNewUpper = candidates[i];
					}
				}
			}

		} else if (currentUppers < scheduledUppers) {

			// Below target, the new candidate with the most hops is taken.
			Member[] candidates = memberCache.selectPeers(Config.mCacheSize);
			for (int i = 0; i < candidates.length; i++) {
				
				boolean isNew = true;
				
				synchronized (nodeMap) {
				
					if (nodeMap.containsKey(candidates[i].getAddress())) {
						
						isNew = false;
					}
				}
				
				if (isNew) {

					if (bestNewUpper == null) {

						bestNewUpper = candidates[i];
						
					} else if (bestNewUpper.getHops() < candidates[i].getHops()) {
						
						bestNewUpper = candidates[i];
					}
				}
			}
			
		} else {

			// Above target, only non-ready neighbors other than the local peer are considered, and
			// at most one is removed per call.
			synchronized (nodeMap) {

				for (Neighbor c : nodeMap.values()) {

					int distance = c.getDistance();
					if (!c.isReady()) {

						if (!c.getAddress().equals(memberCache.getLocalPeer().getAddress())) {
							
							if (kill == null) {

								kill = c;
								
							} else if (distance < kill.getDistance()) { 
								
								kill = c; // Kill closest non-ready connection
							}
						}
					}
				}
			}
		}

		// Removal tries disconnectLower first and closes the neighbor if that throws.
		if (kill != null) {

			try {

				kill.disconnectLower();
			} catch (IOException e) {
				
				Config.logHandler.error(null, e);
				kill.close();
			}
		}

		try {

			// No existing entry is reused here; the manager is always asked to connect.
			if (bestNewUpper != null) {
				
				manager.connectRequestingUpper(bestNewUpper.getAddress());
			}
			
		} catch (IOException e) {
			
			memberCache.markFailed(bestNewUpper);
		}
	}

	/**
	 * Upper balancer
	 */
	private void trimUppers() {

		Member bestNewUpper = null;
		Set<Neighbor> kill = null;
		int uppers = 0;

		// Size, local-peer check and removal set are built under one nodeMap lock so they agree
		// with each other.
		synchronized (nodeMap) {

			uppers = nodeMap.size();
			// When the local peer is missing from nodeMap, it becomes the member to connect to as
			// an upper.
			if (!nodeMap.containsKey(memberCache.getLocalPeer().getAddress())) {

				bestNewUpper = memberCache.getLocalPeer();
			}

			if (uppers > scheduledUppers) {
				
				// Ordered ascending by the larger of incoming and outgoing rate, tie-broken by
				// address, so the lowest-rate neighbors are removed first; the local peer is never
				// queued.
				kill = new TreeSet<Neighbor>(new Comparator() {
					
					public int byDelay(Neighbor o1, Neighbor o2) {

						int d = Double.compare(max(o1.getIncomingRate(), o1.getOutgoingRate()), max(o2.getIncomingRate(), o2.getOutgoingRate()));
						return (d != 0) ? d : o1.getAddress().toString().compareTo(o2.getAddress().toString());
					}

					@Override
					public int compare(Object o1, Object o2) {

						return this.byDelay((Neighbor)o1, (Neighbor)o2);
					}
				});

				for (Neighbor c : nodeMap.values()) {

					if (!c.getAddress().equals(memberCache.getLocalPeer().getAddress())) {

						kill.add(c); // Order by delay
					}
				}
			}
		}

		if (kill != null) {

			// Removes min(surplus, queued), e.g. 8 uppers against 6 scheduled removes the 2
			// lowest.
			int killCount = (kill.size() < (uppers - scheduledUppers)) ? kill.size() : (uppers - scheduledUppers);
			Iterator<Neighbor> it = kill.iterator();
			
			for (int i = 0; i < killCount; i++) {

				Neighbor c = it.next();
				it.remove();
				
				boolean isLower = false;
				synchronized (linkMap) {

					isLower = linkMap.containsKey(c.getAddress());
				}
				
				// Entries also in linkMap get disconnectUpper, falling back to close; others are
				// closed.
				if (isLower) {

					try {
						
						c.disconnectUpper();

					} catch (IOException e) {

						Config.logHandler.error(null, e);
						c.close();
					}
					
				} else {

					c.close();
				}
			}
		}

		try {
		
			if (bestNewUpper != null) {
				
				Neighbor c = null;
				synchronized (linkMap) {

					c = linkMap.get(bestNewUpper.getAddress());
				}
				
				// Reuses a linkMap entry via requestUpper, otherwise asks the manager to connect.
				if (c != null) {
					
					c.requestUpper();
					
				} else {
					
					manager.connectRequestingUpper(bestNewUpper.getAddress());
				}
			}
			
		} catch (IOException e) {
			
			memberCache.markFailed(bestNewUpper);
		}
	}

	private void fillLowers() {

		Member bestNewLower = null;
		Neighbor bestFreshLower = null;

		synchronized (nodeMap) {

			// There are three bands around scheduledUppers. At or below the target one member is
			// added, and more than 2 above it one is dropped at once. In between, one is dropped
			// every 20th tick. E.g. with 4 scheduled, 4 adds, 7 drops, and 5 or 6 drop only on
			// ticks 20, 40 and so on.
			if (nodeMap.size() <= scheduledUppers) {

				Member[] candidates = memberCache.selectPeers(Config.mCacheSize);
				for (Member node : candidates) {

					boolean isNew = true;
					if (nodeMap.containsKey(node.getAddress())) {

						isNew = false;
					}

					// Takes the first new candidate with a positive connection count, not the best
					// one.
					if (isNew && node.getConnections() > 0) {

						bestNewLower = node;
						break;
					}
				}

				// With no such candidate and an empty nodeMap, falls back to the local peer.
				if (nodeType != NodeType.SOURCE && bestNewLower == null && nodeMap.size() == 0) {

					bestNewLower = memberCache.getLocalPeer();
				}

			} else if (nodeMap.size() > (scheduledUppers + 2)) {

				// Picks the data-connected neighbor with the smallest max of incoming and outgoing
				// rate; ties keep the first one seen.
				for (Neighbor c : nodeMap.values()) {

					if (c.isDataConnected()) {

						double delay = max(c.getIncomingRate(), c.getOutgoingRate());
						if (bestFreshLower == null) {

							bestFreshLower = c;

						} else if (delay < max(bestFreshLower.getIncomingRate(), bestFreshLower.getOutgoingRate())) {

							bestFreshLower = c;
						}
					}
				}

			} else if (tick % 20 == 0) {

				for (Neighbor c : nodeMap.values()) {

					if (c.isDataConnected()) {

						double delay = max(c.getIncomingRate(), c.getOutgoingRate());
						if (bestFreshLower == null) {

							bestFreshLower = c;

						} else if (delay < max(bestFreshLower.getIncomingRate(), bestFreshLower.getOutgoingRate())) {

							bestFreshLower = c;
						}
					}
				}
			}
		}

		// The chosen neighbor is released with disconnectUpper if it is in linkMap, else closed.
		if (bestFreshLower != null) {

			boolean isLower = false;
			synchronized (linkMap) {

				isLower = linkMap.containsKey(bestFreshLower.getAddress());
			}

			if (isLower) {

				try {

					bestFreshLower.disconnectUpper();

				} catch (IOException e) {
					
					Config.logHandler.error(null, e);
					bestFreshLower.close();

				}
				
			} else {
				
				bestFreshLower.close();
			}
		}

		try {

			if (bestNewLower != null) {

				Neighbor c = null;
				synchronized (linkMap) {

					c = linkMap.get(bestNewLower.getAddress());
				}

				// Reuses a linkMap entry through requestUpper, otherwise asks the manager for an
				// upper connection.
				if (c != null) {

					c.requestUpper();
					
				} else {

					manager.connectRequestingUpper(bestNewLower.getAddress());
				}
			}
			
		} catch (IOException e) {
	
			memberCache.markFailed(bestNewLower);
		}
	}

	private void fillUppers() {

		Member bestNewUpper = null;
		Neighbor bestFreshUpper = null;

		synchronized (linkMap) {

			// Bands around scheduledLowers work the same way, with the drop threshold a third
			// above target: 7 scheduled gives 7/3 = 2, so 10 drops at once, while 8 or 9 drop only
			// on ticks divisible by 20.
			if (linkMap.size() <= scheduledLowers) {

				Member[] candidates = memberCache.selectPeers(Config.mCacheSize);
				for (int i = 0; i < candidates.length; i++) {

					boolean isNew = true;
					if (linkMap.containsKey(candidates[i].getAddress())) {

						isNew = false;
					}

					// The first new candidate with a positive peer count wins.
					if (isNew && candidates[i].getPeerCount() > 0) {

						bestNewUpper = candidates[i];
						break;
					}
				}

			} else if (linkMap.size() > (scheduledLowers + (scheduledLowers) / 3)) {

				for (Neighbor c : linkMap.values()) {

					if (c.isDataConnected()) {

						double delay = max(c.getIncomingRate(), c.getOutgoingRate());
						if (bestFreshUpper == null) {

							bestFreshUpper = c;

						} else if (delay < max(bestFreshUpper.getIncomingRate(), bestFreshUpper.getOutgoingRate())) {

							bestFreshUpper = c;
						}
					}
				}

			} else if (tick % 20 == 0) {

				for (Neighbor c : linkMap.values()) {

					if (c.isDataConnected()) {

						double delay = max(c.getIncomingRate(), c.getOutgoingRate());
						if (bestFreshUpper == null) {

							bestFreshUpper = c;

						} else if (delay < max(bestFreshUpper.getIncomingRate(), bestFreshUpper.getOutgoingRate())) {
							
							bestFreshUpper = c;
						}
					}
				}
			}
		}

		// Released with disconnectLower if present in nodeMap, else closed.
		if (bestFreshUpper != null) {

			boolean isLower = false;
			synchronized (nodeMap) {

				isLower = nodeMap.containsKey(bestFreshUpper.getAddress());
			}

			if (isLower) {

				try {

					bestFreshUpper.disconnectLower();

				} catch (IOException e) {
				
					Config.logHandler.error(null, e);
					bestFreshUpper.close();
				}
				
			} else {
				
				bestFreshUpper.close();
			}
		}

		try {

			if (bestNewUpper != null) {

				Neighbor c = null;
				synchronized (nodeMap) {
				
					c = nodeMap.get(bestNewUpper.getAddress());
				}

				// Reuses a nodeMap entry via requestLower, otherwise calls connectRequestingLower.
				if (c != null) {

					c.requestLower();
					
				} else {
					
					manager.connectRequestingLower(bestNewUpper.getAddress());
				}
			}

		} catch (IOException e) {
			
			memberCache.markFailed(bestNewUpper);
		}
	}

	@Override
	public void condition(Neighbor c, double rate, boolean input) {

		// Only input rates are sampled; the neighbor argument is not used.
		if (input) {

			synchronized (this) {

				// Writes under the same monitor as adjustLowerTarget, so a reset cannot interleave
				// with a write; when the index reaches 20 it wraps and marks the ring full.
				samples[sampleIndex++] = rate;
				if (sampleIndex == SAMPLE_COUNT) {

					sampleIndex = 0;
					sampled = true;
				}
			}
		}
	}

	/**
	 * Returns the plain mean of all 20 slots, or 0 before the ring has filled; the lock is
	 * reentrant when called from adjustLowerTarget.
	 */
	private double averageSample() {

		synchronized (this) {

			if (sampled) {

				double sum = 0;

				for (double sample : samples) {

					sum += sample;
				}

				return (sum / samples.length);
				
			} else {

				return 0;
			}
		}
	}

	private double max(double d1, double d2) {

		if (d1 > d2)
			return d1;
		else
			return d2;
	}

	/**
	 * getWeight reports scheduledUppers and getCapacity reports scheduledLowers, so both follow
	 * each recompute.
	 */
	@Override
	public int getWeight() {

		return scheduledUppers;
	}

	@Override
	public int getCapacity() {

		return scheduledLowers;
	}
}
