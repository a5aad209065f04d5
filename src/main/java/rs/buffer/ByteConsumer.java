/*
 * Callback interface that receives one byte array per call.
 */
package rs.buffer;

public interface ByteConsumer {
    public void accept(byte[] input);
}
