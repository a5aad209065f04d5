/*
 * Forwards an alive message after decrementing its hops, sending it to each neighbor other than
 * the sender with probability rate, and adapts that rate from how fast sends are counted.
 */
package rs.g.diffuse;

import java.io.IOException;

import app.Config;
import rs.algorithm.MessageDiffuser;
import rs.message.AliveMessage;
import rs.manager.Neighbor;

public class BandwidthLimitDiffuser extends MessageDiffuser {

	private static final int WINDOW_SIZE = 30;

	private static final int SLOT_COUNT = 3;

	/**
	 * Starts at 1, so until the first recompute every other neighbor receives the message.
	 */
	private double rate = 1;

	private long windowStart;

	private int bytesSent = 0;

	@Override
	protected void prepare() {

	}

	@Override
	protected void execute() {

	}

	@Override
	public void diffuse(Neighbor c, AliveMessage msg) {

		msg.decrementHops();
		if (msg.getRemainingHops() > 0) {

			Neighbor[] cs = null;
			synchronized (neighbors) {

				cs = new Neighbor[neighbors.size()];
				neighbors.values().toArray(cs);
			}

			synchronized (this) {

				if (bytesSent == 0) {

					windowStart = System.currentTimeMillis();
				}

				// Counts one per neighbor in the snapshot, whether or not it is actually sent.
				bytesSent += cs.length;
				// recompute the forwarding probability once enough sends are counted
				if (bytesSent > WINDOW_SIZE * SLOT_COUNT) {

					// interval is elapsed seconds divided by 3. E.g. 93 counts over 6000 ms give
					// interval 2.0 and rate 93*2/90 ≈ 2.07, sending to all; over 600 ms the rate
					// drops to about 0.21.
					double interval = (System.currentTimeMillis() - windowStart) / (1000.0 * SLOT_COUNT);

					rate = (bytesSent * interval) / (WINDOW_SIZE * SLOT_COUNT);

					bytesSent = 0;
				}
			}

			for (int i = 0; i < cs.length; i++) {

				try {

					if (Math.random() < rate && !cs[i].equals(c)) {

						cs[i].getControlConnection().send(msg);
					}
				} catch (IOException e) {

					Config.logHandler.error("RSMessageDiffuserLimitBw#diffuse", e);
				}
			}
		}
	}
}
