package rs.message;

import java.util.Random;

import app.Config;
import rs.util.ByteCodec;

/**
 * チャットの一行。ペイロードは [i32 nonce][i32 ttl][UTF text]。
 * nonce で重複を捨て、ttl は受け取るたびに 1 減る。
 */
public class ChatMessage extends Message {
    private static Random RANDOM = new Random();
    private int nonce;
    private int ttl;
    private String text;

    public ChatMessage() {
    }

    public ChatMessage(String text, int ttl) {
        this.text = text;
        this.ttl = ttl;
        this.nonce = RANDOM.nextInt();
    }

    public int getNonce() {
        return nonce;
    }

    public int getTtl() {
        return ttl;
    }

    public void decrementTtl() {
        ttl--;
    }

    public String getText() {
        return text;
    }

    @Override
    protected void readFrom(byte[] data, int offset) {
        int pos = offset;
        this.nonce = ByteCodec.bytesToInt(data, pos);
        pos += 4;
        this.ttl = ByteCodec.bytesToInt(data, pos);
        pos += 4;

        try {
            this.text = ByteCodec.readUtf(data, pos);
        } catch (Exception ex) {
            Config.logHandler.log("ChatMessage#readFrom", ex);
        }
    }

    @Override
    protected byte[] writeTo() {
        byte[] out = null;

        try {
            // modified UTF-8 takes at most 3 bytes per char
            byte[] buffer = new byte[4 + 4 + 2 + text.length() * 3];
            int pos = 0;

            ByteCodec.intToBytes(nonce, buffer, pos);
            pos += 4;
            ByteCodec.intToBytes(ttl, buffer, pos);
            pos += 4;
            pos += ByteCodec.writeUtf(text, buffer, pos);

            out = new byte[pos];
            for (int i = 0; i < pos; i++) {
                out[i] = buffer[i];
            }
        } catch (Exception ex) {
            Config.logHandler.log("ChatMessage#writeTo", ex);
        }

        return out;
    }
}
