/*
 * Integer tags for packet kinds. BACKUP is the first byte BackupRequester writes on a new
 * connection.
 */
package rs.net;

public class PacketType {
    public static final int DATA = 0;
    public static final int CONTROL = 1;
    public static final int PROBE = 2;
    public static final int CRAWLER = 3;
    public static final int BACKUP = 4;
    public static final int STATUS = 115;
}
