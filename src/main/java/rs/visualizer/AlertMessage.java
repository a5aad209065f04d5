package rs.visualizer;

/**
 * TrayNotifier の表示待ちキューに積まれるメッセージ。
 */
class AlertMessage {

	/** 表示の種類 (1: メッセージボックス)。 */
	int type;

	/** 表示するテキスト。 */
	String message;

	AlertMessage(final int type) {
		this.type = type;
	}
}
