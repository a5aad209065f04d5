package rs.algorithm;

import java.util.Map;

import rs.manager.Neighbor;
import rs.message.AliveMessage;

/**
 * AliveMessage の拡散アルゴリズム。
 */
public abstract class MessageDiffuser {

	/** 拡散先の隣接ノード (アドレス -> Neighbor) */
	protected Map neighbors;

	protected abstract void prepare();

	protected abstract void execute();

	/** c から受け取った msg を他の隣接ノードへ転送する。 */
	public abstract void diffuse(Neighbor c, AliveMessage msg);
}
