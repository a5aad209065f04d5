package rs.algorithm;

/**
 * 帯域制御アルゴリズム。
 * 隣接ノードへセグメントを送る前に control を呼び、送信帯域を制限する。
 */
public interface BandwidthController {

	/** 制限する帯域 (KB/s) を返す。 */
	public double getBandwidth();

	/** 制限する帯域 (KB/s) を設定する。 */
	public void setBandwidth(double kBps);

	/** size バイトの送信が許されるまでブロックする。 */
	public void control(int size);

	/** 帯域制御を終了する。 */
	public void stop();
}
