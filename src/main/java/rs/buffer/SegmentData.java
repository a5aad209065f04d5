/*
 * Read-only view of one stream fragment that a Segment carries and serializes.
 */
package rs.buffer;

public interface SegmentData {

    public int getId();

    public boolean isComplete();

    public byte[] getPayload();

    public byte[] getEncoded();

    public int getLength();

    public long getTimestamp();
    
}
