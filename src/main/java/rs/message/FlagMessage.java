package rs.message;

/**
 * There are three wire forms: no body for a default instance, one byte 0, or one byte 1.
 */
public class FlagMessage extends Message {
    private boolean explicit = false;
    private boolean flag = false;

    public FlagMessage() {
    }

    public FlagMessage(boolean flag) {
        this.flag = flag;
        this.explicit = true;
    }

    public boolean getFlag() {
        return flag;
    }

    @Override
    protected void readFrom(byte[] data, int offset) {
        // If receiving no data further, the flag is equivalent to false.
        int pos = offset;

        if (data.length == pos) {
            return;
        }

        // Retrieve the flag
        if (data[pos++] == 1) {
            // Only the byte 1 sets the flag. Any other value reads as false, the same as an absent
            // byte.
            flag = true;
        }
    }

    @Override
    protected byte[] writeTo() {
        // If no explicit message is provided, send no data.
        byte[] out = null;

        if (explicit) {
            int pos = 0;
            out = new byte[1];
            // Without this write the byte stays zero, so an explicit false is still sent as one
            // byte.
            if (flag) {
                out[pos++] = 1;
            }
        }

        return out;
    }
}
