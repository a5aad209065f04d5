/*
 * Carries a key string and a signature string through Java object streams: writeTo writes both
 * with writeUTF after the ObjectOutputStream header, and readFrom opens an ObjectInputStream over
 * the remaining bytes, which checks that header, then reads the two strings in the same order.
 * Errors in either direction are logged rather than thrown.
 */
package rs.message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import app.Config;

public class SignatureMessage extends Message {
    private String key = "";
    private String signature = "";

    /**
     * The only constructor takes both strings; readFrom replaces them when decoding succeeds.
     */
    public SignatureMessage(String key, String signature) {
        this.key = key;
        this.signature = signature;
    }

    @Override
    protected void readFrom(byte[] data, int offset) {
        ByteArrayInputStream byteStream = null;
        ObjectInputStream objStream = null;
        byteStream = new ByteArrayInputStream(data, offset, data.length - offset);
        objStream = null;

        try {
            objStream = new ObjectInputStream(byteStream);
            key = objStream.readUTF();
            signature = objStream.readUTF();
        } catch (IOException ioe) {
            System.out.println("GetSignature: cannot decode a message from byte data");
            Config.logHandler.log("GetSignature#readUniqueField", ioe);
            return;
        } finally {
            if (objStream != null) {
                try {
                    objStream.close();
                } catch (IOException e) {

                }

                objStream = null;
            }

            if (byteStream != null) {
                try {
                    byteStream.close();
                } catch (IOException e) {
                }

                byteStream = null;
            }
        }
    }

    @Override
    protected byte[] writeTo() {
        byte[] out = null;
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        ObjectOutputStream objStream = null;

        try {
            objStream = new ObjectOutputStream(byteStream);
            objStream.writeUTF(key);
            objStream.writeUTF(signature);
            // ObjectOutputStream buffers block data, so this flush is needed before toByteArray
            // can see the strings.
            objStream.flush();
        } catch (IOException ioe) {
            System.out.println("GetSignature: cannot encode a message to byte data.");
            Config.logHandler.log(null, ioe);
        }

        // Taken even after an IOException, so a failed write yields whatever bytes reached the
        // buffer, possibly none.
        out = byteStream.toByteArray();

        if (objStream != null) {
            try {
                objStream.close();
            } catch (IOException e) {
                Config.logHandler.log(null, e);
            }

            objStream = null;
        }
        if (byteStream != null) {
            try {
                byteStream.close();
            } catch (IOException e) {
                Config.logHandler.log(null, e);
            }

            byteStream = null;
        }

        return out;
    }

    public String getKey() {
        return this.key;
    }

    public String getSignature() {
        return this.signature;
    }
}
