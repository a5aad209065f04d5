/*
 * Forwards an alive message that still has hops left to each neighbor except the sender, each
 * independently with probability 0.7.
 */
package rs.g.diffuse;

import java.io.IOException;
import java.util.Collection;

import rs.algorithm.MessageDiffuser;
import rs.message.AliveMessage;
import rs.manager.Neighbor;

public class FixedRateDiffuser extends MessageDiffuser {

	private final double probability = 0.7;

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
			// The neighbor table is copied under its lock so the sends run without holding it.
			synchronized (neighbors) {

				Collection<Neighbor> table = neighbors.values();
				cs = new Neighbor[table.size()];
				table.toArray(cs);
			}

			for (int i = 0; i < cs.length; i++) {

				try {

					if (Math.random() < probability && !cs[i].equals(c)) {

						cs[i].getControlConnection().send(msg);
					}
				} catch (IOException e) {
					// failed neighbors are skipped
				}
			}
		}
	}
}
