package rs.message;

/**
 * Same wire form as EmptyMessage: writes no body and ignores received bytes.
 */
public class PlaceholderMessage extends Message {
    public PlaceholderMessage() {
    }

    @Override
    protected void readFrom(byte[] data, int offset) {
        // Do nothing, here
    }

    @Override
    protected byte[] writeTo() {
        // Do nothing, here
        return null;
    }
}
