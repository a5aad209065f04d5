package rs.message;

/**
 * Wire form: no body for a default instance, otherwise one byte, 1 for enabled and 0 for disabled.
 */
public class ToggleMessage extends Message {
    private boolean explicit = false;
    private boolean enabled = false;

    public ToggleMessage() {
    }

    public ToggleMessage(boolean enabled) {
        this.enabled = enabled;
        this.explicit = true;
    }

    public boolean getEnabled() {
        return this.enabled;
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
            // Only the byte 1 enables. Any other value leaves enabled false.
            this.enabled = true;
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
            if (enabled) {
                out[pos++] = 1;
            }
        }

        return out;
    }
}
