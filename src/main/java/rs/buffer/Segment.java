/*
 * Holds one numbered unit of stream data as an array of fragments, plus the address it came from.
 * The wire layout is a 4-byte sequence number, a 4-byte fragment count, then each fragment as a
 * 4-byte length followed by its bytes. getSize computes that length so toBytes can allocate the
 * exact array, and the parsing constructor reads the same layout back, wrapping each fragment as a
 * WmpPacket.
 */
package rs.buffer;

import java.net.InetSocketAddress;

import rs.player.wm.WmpPacket;
import rs.util.ByteCodec;

public final class Segment {

    private final int seq;

    private final SegmentData[] fragments;

    private InetSocketAddress source;

    /**
     * With null fragments the segment marks an empty slot: getSize returns 8 and toBytes writes a
     * fragment count of 0.
     */
    public Segment(int seq) {
        this.seq = seq;
        this.fragments = null;
    }

    public Segment(int seq, SegmentData[] fragments) {
        this.seq = seq;
        this.fragments = fragments;
    }


    /**
     * Parsing starts at firPos, and the input must hold the whole encoded segment past that point
     * or array indexing throws.
     */
    public Segment(byte[] input, int firPos) {
        int lenFrag;
        int pos = firPos;
        this.seq = ByteCodec.bytesToInt(input, pos);
        pos += 4;
        int fragLen = ByteCodec.bytesToInt(input, pos);
        pos += 4;
        this.fragments = new SegmentData[fragLen];
        for (int i = 0; i < fragments.length; i++) {
            lenFrag = ByteCodec.bytesToInt(input, pos);
            pos += 4;
            byte[] tmp = new byte[lenFrag];
            for (int j = 0; j < tmp.length; j++) {
                tmp[j] = input[pos++];
            }
            fragments[i] = new WmpPacket(tmp);
        }
    }

    public int getSeq() {
        return this.seq;
    }

    public SegmentData[] getFragments() {
        return this.fragments;
    }

    public void setSource(InetSocketAddress source) {
        this.source = source;
    }
    
    public InetSocketAddress getSource() {
        return source;
    }
    
    /**
     * Example: fragments of lengths 10 and 20 give 8 + (4 + 10) + (4 + 20) = 46 bytes.
     */
    public int getSize() {
        int s = 4 + 4;

        if (fragments != null) {
            for (int i = 0; i < fragments.length; i++) {
                s += 4;
                s += fragments[i].getLength();
            }
    	}

        return s;
    }

    public byte[] toBytes() {
        int pos = 0;
        byte[] ret = new byte[this.getSize()];
        ByteCodec.intToBytes(seq, ret, pos);
        pos += 4;
        
        int fragCount = (fragments == null) ? 0 : fragments.length;
        ByteCodec.intToBytes(fragCount, ret, pos);
        pos += 4;
        
        if (fragments != null) {
            for (int i = 0; i < fragments.length; i++) {
                byte[] content = fragments[i].getEncoded();
                ByteCodec.intToBytes(content.length, ret, pos);
                pos += 4;
                System.arraycopy(content, 0, ret, pos, content.length);
                pos += content.length;
            }
        }
        return ret;
    }
}
