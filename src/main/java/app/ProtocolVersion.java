/*
 * Holds a major.minor.build version with an optional suffix and formats it as text. describe and
 * toQueryString ignore these fields and read version data from Config.
 */
package app;

public class ProtocolVersion {
	private int major;
	private int minor;
	private int build;
	private String suffix;

	public ProtocolVersion(int major, int minor, int build, String suffix) {
		super();
		this.major = major;
		this.minor = minor;
		this.build = build;
		this.suffix = suffix;
	}

	public String toString() {
		// A null or empty suffix drops the underscore: (1, 2, 3, "") gives 1.2.3, while (1, 2, 3,
		// "b") gives 1.2.3_b.
		if (suffix == null || suffix.equals("")) {
			return major + "." + minor + "." + build;
		} else {
			return major + "." + minor + "." + build + "_" + suffix;
		}
	}

	/**
	 * 人が読むのに適した形でバージョン情報を返します。
	 */
	public String describe() {
		return "Version: " + Config.version + " (Protocol Version: "
				+ Config.protocolVersion + ")";
	}

	/**
	 * ウェブ上からの使用に適した形でバージョン情報を返します。
	 */
	public String toQueryString() {
		return "&VERSION=" + Config.version + "&PROTOCOL_VERSION="
				+ Config.protocolVersion;
	}

}
