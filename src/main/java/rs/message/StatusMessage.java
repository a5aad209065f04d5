/*
 * Carries a peer's playback and buffer statistics plus a SequenceState payload, and renders the
 * figures as a line-based report or a query string. The full constructor marks the message set;
 * writeTo then emits a type byte, a ready byte, the joining time, a fixed run of ints, the
 * payload's first sequence number and its bytes, and readFrom must take those fields in exactly
 * that order. Only part of the state crosses the wire: the strings, segmentSequence,
 * missingSegments, dropCount and pendingRequests come only from the constructor, so a decoded
 * message has them null or 0.
 */
package rs.message;

import app.Config;
import rs.buffer.SequenceState;
import rs.util.ByteCodec;

public class StatusMessage extends Message {
    /**
     * False only after the full constructor; while it is true writeTo sends a single TYPE_NONE
     * byte.
     */
    private boolean unset = true;
    private final byte TYPE_NONE = 0;
    private final byte TYPE_SET = 1;
    private long joiningTime;
    private boolean ready;
    private int playSegment;
    private int downloadSegment;
    private int queueSize;
    private int notPlaySegment;
    /**
     * Compared with Config.poolSize in isHealthy and toStatusReport.
     */
    private int bufferFilling;
    private int neighborSize;
    private int connections;
    private int bufferSize;
    private int neighborCount;
    private int liveSegment;
    private int windowSize;
    private int backupRequestSegment;
    private int pendingRequests;
    private int backupSuccessSegment;
    private int lateSegments;
    private int missingSegments;
    private int seekCount;
    private int dropCount;
    private int stallCount;
    private int uploadSegment;
    private int startSegment;
    private SequenceState payload;
    /**
     * These strings are set by the full constructor and used only in toStatusReport and toString;
     * none of them is serialized.
     */
    private String playerUserAgent;
    private String os;
    private String channel;
    private String network;
    private String sessionId;
    private String initialNode;
    private int segmentSequence;

    /**
     * Parameters come in a different order from the wire layout; late and missing land in
     * lateSegments and missingSegments, and os is taken from Config.osSignature rather than from a
     * parameter.
     */
    public StatusMessage(String channel, long joiningTime, boolean ready, int playSegment, int downloadSegment,
            int queueSize, int notPlaySegment, int bufferFilling, int backupRequestSegment, int pendingRequests,
            int backupSuccessSegment, int neighborSize, int connections, int bufferSize, int neighborCount,
            int liveSegment, int windowSize, int uploadSegment, int late, int missing, int seekCount, int dropCount,
            int stallCount, int startSegment, SequenceState payload, String playerUserAgent, String network,
            String sessionId, String initialNode, int segmentSequence) {
        unset = false;
        this.ready = ready;
        this.joiningTime = joiningTime;
        this.playSegment = playSegment;
        this.downloadSegment = downloadSegment;
        this.queueSize = queueSize;
        this.notPlaySegment = notPlaySegment;
        this.bufferFilling = bufferFilling;
        this.backupRequestSegment = backupRequestSegment;
        this.pendingRequests = pendingRequests;
        this.backupSuccessSegment = backupSuccessSegment;
        this.neighborSize = neighborSize;
        this.connections = connections;
        this.bufferSize = bufferSize;
        this.neighborCount = neighborCount;
        this.liveSegment = liveSegment;
        this.windowSize = windowSize;
        this.uploadSegment = uploadSegment;
        this.lateSegments = late;
        this.missingSegments = missing;
        this.seekCount = seekCount;
        this.dropCount = dropCount;
        this.stallCount = stallCount;
        this.startSegment = startSegment;
        this.payload = payload;
        this.playerUserAgent = playerUserAgent;
        this.os = Config.osSignature;
        this.channel = channel;
        this.network = network;
        this.sessionId = sessionId;
        this.initialNode = initialNode;
        this.segmentSequence = segmentSequence;
    }

    /**
     * Leaves every field at its default, to be filled by readFrom or written as a bare TYPE_NONE
     * byte.
     */
    public StatusMessage() {
        unset = true;
    }

    @Override
    protected void readFrom(byte[] data, int offset) {
        int pos = offset;
        // Any type other than TYPE_SET, TYPE_NONE included, leaves all fields untouched.
        byte type = data[pos++];

        if (type == TYPE_SET) {
            byte activation;
            // Only the value 1 means ready; every other byte reads as false.
            activation = data[pos++];

            if (activation == 1) {
                this.ready = true;
            } else {
                this.ready = false;
            }

            // Fields from here on are read in the order writeTo writes them, which differs from
            // the constructor's parameter order; moving one field in either method shifts every
            // later value.
            this.joiningTime = ByteCodec.bytesToLong(data, pos);
            pos += 8;
            this.playSegment = ByteCodec.bytesToInt(data, pos);
            pos += 4;
            this.downloadSegment = ByteCodec.bytesToInt(data, pos);
            pos += 4;
            this.notPlaySegment = ByteCodec.bytesToInt(data, pos);
            pos += 4;
            this.backupRequestSegment = ByteCodec.bytesToInt(data, pos);
            pos += 4;
            this.backupSuccessSegment = ByteCodec.bytesToInt(data, pos);
            pos += 4;
            this.neighborSize = ByteCodec.bytesToInt(data, pos);
            pos += 4;
            this.connections = ByteCodec.bytesToInt(data, pos);
            pos += 4;
            this.bufferSize = ByteCodec.bytesToInt(data, pos);
            pos += 4;
            this.neighborCount = ByteCodec.bytesToInt(data, pos);
            pos += 4;
            this.liveSegment = ByteCodec.bytesToInt(data, pos);
            pos += 4;
            this.windowSize = ByteCodec.bytesToInt(data, pos);
            pos += 4;
            this.uploadSegment = ByteCodec.bytesToInt(data, pos);
            pos += 4;
            this.lateSegments = ByteCodec.bytesToInt(data, pos);
            pos += 4;
            this.seekCount = ByteCodec.bytesToInt(data, pos);
            pos += 4;
            this.stallCount = ByteCodec.bytesToInt(data, pos);
            pos += 4;
            this.startSegment = ByteCodec.bytesToInt(data, pos);
            pos += 4;
            this.queueSize = ByteCodec.bytesToInt(data, pos);
            pos += 4;
            this.bufferFilling = ByteCodec.bytesToInt(data, pos);
            pos += 4;

            // The four bytes after bufferFilling are the payload's first sequence number, and all
            // bytes to the end of data become the payload, as in SizedPayloadMessage.
            int seq = ByteCodec.bytesToInt(data, pos);
            pos += 4;

            byte[] portion = new byte[data.length - pos];

            for (int i = 0; i < portion.length; i++) {
                portion[i] = data[pos++];
            }

            // Built even when no bytes follow the sequence number, in which case portion is empty.
            this.payload = new SequenceState(seq, portion);
        } else {
            return;
        }
    }

    @Override
    protected byte[] writeTo() {
        byte[] out = null;

        if (unset == false) {
            // Sized as the fixed header plus the payload's bytes; payload must be non-null here,
            // because toByteArray is called on it both for this size and for the body.
            out = new byte[1 + 1 + 8 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4
                    + payload.toByteArray().length];
            int pos = 0;
            out[pos++] = TYPE_SET;

            // Ready is one byte, 1 or 0, matching the read side.
            if (ready) {
                out[pos++] = 1;
            } else {
                out[pos++] = 0;
            }

            ByteCodec.longToBytes(joiningTime, out, pos);
            pos += 8;
            ByteCodec.intToBytes(playSegment, out, pos);
            pos += 4;
            ByteCodec.intToBytes(downloadSegment, out, pos);
            pos += 4;
            ByteCodec.intToBytes(notPlaySegment, out, pos);
            pos += 4;
            ByteCodec.intToBytes(backupRequestSegment, out, pos);
            pos += 4;
            ByteCodec.intToBytes(backupSuccessSegment, out, pos);
            pos += 4;
            ByteCodec.intToBytes(neighborSize, out, pos);
            pos += 4;
            ByteCodec.intToBytes(connections, out, pos);
            pos += 4;
            ByteCodec.intToBytes(bufferSize, out, pos);
            pos += 4;
            ByteCodec.intToBytes(neighborCount, out, pos);
            pos += 4;
            ByteCodec.intToBytes(liveSegment, out, pos);
            pos += 4;
            ByteCodec.intToBytes(windowSize, out, pos);
            pos += 4;
            ByteCodec.intToBytes(uploadSegment, out, pos);
            pos += 4;
            ByteCodec.intToBytes(lateSegments, out, pos);
            pos += 4;
            ByteCodec.intToBytes(seekCount, out, pos);
            pos += 4;
            ByteCodec.intToBytes(stallCount, out, pos);
            pos += 4;
            ByteCodec.intToBytes(startSegment, out, pos);
            pos += 4;
            ByteCodec.intToBytes(queueSize, out, pos);
            pos += 4;
            ByteCodec.intToBytes(bufferFilling, out, pos);
            pos += 4;

            // The sequence number goes before the bytes so the receiver can build its
            // SequenceState with the same first sequence number.
            int seq = payload.getFirstSeq();
            byte[] portion = payload.toByteArray();

            ByteCodec.intToBytes(seq, out, pos);
            pos += 4;

            for (int i = 0; i < portion.length; i++) {
                out[pos++] = portion[i];
            }
        } else {
            // One byte only, unlike the five of NeighborListMessage's unset form; readFrom returns
            // after reading it.
            out = new byte[1];
            out[0] = TYPE_NONE;
            return out;
        }

        return out;
    }

    public int getStartSegment() {
        return startSegment;
    }

    public int getSeekCount() {
        return seekCount;
    }

    public int getDropCount() {
        return dropCount;
    }

    public int getLateSegments() {
        return lateSegments;
    }

    public int getMissingSegments() {
        return missingSegments;
    }

    public int getStallCount() {
        return stallCount;
    }

    public SequenceState getPayload() {
        return payload;
    }

    public int getWindowSize() {
        return windowSize;
    }

    public int getNeighborSize() {
        return neighborSize;
    }

    public int getBackupRequestSegment() {
        return backupRequestSegment;
    }

    /**
     * Returns the int count widened to double; no division by Config.poolSize happens here.
     */
    public double getBufferFilling() {
        return bufferFilling;
    }

    public int getNeighborCount() {
        return neighborCount;
    }

    public int getBackupSuccessSegment() {
        return backupSuccessSegment;
    }

    public int getConnections() {
        return connections;
    }

    public long getJoiningTime() {
        return joiningTime;
    }

    public boolean getReady() {
        return ready;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public int getQueueSize() {
        return queueSize;
    }

    public int getDownloadSegment() {
        return downloadSegment;
    }

    public String getOs() {
        return os;
    }

    public int getLiveSegment() {
        return liveSegment;
    }

    public int getUploadSegment() {
        return uploadSegment;
    }

    public int getPlaySegment() {
        return playSegment;
    }

    public String getPlayerUserAgent() {
        return playerUserAgent;
    }

    public int getNotPlaySegment() {
        return notPlaySegment;
    }

    /**
     * Builds a CRLF-separated KEY=value report ending in a blank line; the buffer line adds a
     * rate, for example 30 in a pool of 40 giving 0.75(30/40), and a pool size of 0 gives Infinity
     * or NaN rather than an exception because the division is in double.
     */
    public String toStatusReport() {
        StringBuilder out = new StringBuilder("STATUS:\r\nCH=");
        out.append(channel);
        out.append("\r\nNETWORK=");
        out.append(network);
        out.append("\r\nJOINING_TIME=");
        out.append(joiningTime);
        out.append("\r\nPLAY_SEGMENT=");
        out.append(playSegment);
        out.append("\r\nNOT_PLAY_SEGMENT=");
        out.append(notPlaySegment);
        out.append("\r\nBUFFER_FILLING_RATE=");
        out.append((double) bufferFilling / Config.poolSize);
        out.append("(");
        out.append(bufferFilling);
        out.append("/");
        out.append(Config.poolSize);
        out.append(")");
        out.append("\r\nBACKUP_REQUEST_SEGMENT=");
        out.append(backupRequestSegment);
        out.append("\r\nBACKUP_SUCCESS_SEGMENT=");
        out.append(backupSuccessSegment);
        out.append("\r\nNEIGHBOR_SIZE=");
        out.append(neighborSize);
        // Each & in the version query string becomes CRLF so its pairs turn into report lines.
        out.append(Config.version.toQueryString().replace("&", "\r\n"));
        out.append("\r\nPLAYER_USER_AGENT=");
        out.append(playerUserAgent);
        out.append("\r\nOS=");
        out.append(os);
        out.append("\r\nSESSION_ID=");
        out.append(sessionId);
        out.append("\r\nSEGMENT_SEQUENCE=");
        out.append(segmentSequence);
        out.append("\r\nALIVE_INTERVAL=");
        out.append(Config.aliveIntervalMillis);
        out.append("\r\nINITIAL_NODE=");
        out.append(initialNode);
        out.append("\r\n\n");

        return out.toString();
    }

    /**
     * Same keys as toStatusReport joined with & instead of CRLF, without the buffer filling line;
     * the version query string is appended unchanged.
     */
    @Override
    public String toString() {
        StringBuilder paras = new StringBuilder("CH=");
        paras.append(channel);
        paras.append("&NETWORK=");
        paras.append(network);
        paras.append("&JOINING_TIME=");
        paras.append(joiningTime);
        paras.append("&PLAY_SEGMENT=");
        paras.append(playSegment);
        paras.append("&NOT_PLAY_SEGMENT=");
        paras.append(notPlaySegment);
        paras.append("&BACKUP_REQUEST_SEGMENT=");
        paras.append(backupRequestSegment);
        paras.append("&BACKUP_SUCCESS_SEGMENT=");
        paras.append(backupSuccessSegment);
        paras.append("&NEIGHBOR_SIZE=");
        paras.append(neighborSize);
        paras.append(Config.version.toQueryString());
        paras.append("&PLAYER_USER_AGENT=");
        paras.append(playerUserAgent);
        paras.append("&OS=");
        paras.append(os);
        paras.append("&SESSION_ID=");
        paras.append(sessionId);
        paras.append("&SEGMENT_SEQUENCE=");
        paras.append(segmentSequence);
        paras.append("&ALIVE_INTERVAL=");
        paras.append(Config.aliveIntervalMillis);
        paras.append("&INITIAL_NODE=");
        paras.append(initialNode);

        return paras.toString();
    }

    /**
     * Not serialized, so a decoded message returns 0.
     */
    public int getPendingCountOfRequests() {
        return pendingRequests;
    }

    /**
     * With a pool of 40, queueSize 0 with bufferFilling of 40 or more is healthy, while 39 is not.
     */
    public boolean isHealthy() {
        // 取りこぼしが続いておらず (queueSize == 0)、バッファのウィンドウが埋まっている
        return queueSize == 0 && bufferFilling >= Config.poolSize;
    }
}
