/*
 * Message with no body: readFrom reads nothing and writeTo returns null.
 */
package rs.message;

public class EmptyMessage extends Message {
    @Override
    protected void readFrom(byte[] data, int offset) {
    }

    @Override
    protected byte[] writeTo() {
        return null;
    }
}
