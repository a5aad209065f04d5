/*
 * Serves backup requests from one peer over this socket. Each request is a boolean "continue" flag
 * followed by an int sequence number. The reply is a 4-byte length from ByteCodec.intToBytes
 * followed by the bytes of that segment from the shared SegmentBuffer, which is the format
 * BackupRequester parses. The loop ends when the peer sends false or when any exception escapes,
 * for example on disconnect. The socket and both streams are then closed.
 */
package rs.net;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

import app.Config;
import rs.buffer.SegmentBuffer;
import rs.util.ByteCodec;

/*   Backup Processor スレッドクラス
    バックアップ要求を受け取り、要求された番号のセグメントを
    長さ(4バイト) + データ の形式で返送する。
*/
public class BackupProcessor extends Thread {

    private Socket socket;
    private SegmentBuffer segmentSource;
    private BufferedOutputStream output;
    private DataInputStream input;

    public BackupProcessor(Socket socket, SegmentBuffer segmentSource) {
        this.socket = socket;
        this.segmentSource = segmentSource;
    }

    public void run() {
        this.setName("BackupProcessor");
        try {
            this.output = new BufferedOutputStream(this.socket.getOutputStream());
            this.input = new DataInputStream(this.socket.getInputStream());
            // A false flag ends the session normally. End of stream makes readBoolean throw
            // EOFException, which the catch below absorbs.
            while(this.input.readBoolean()) {
                int seq = this.input.readInt();
                byte[] buffer = this.segmentSource.getSegment(seq).toBytes();
                this.output.write(ByteCodec.intToBytes(buffer.length));
                this.output.write(buffer);
                // Each reply is flushed on its own, because the requester waits for its first byte
                // under a one-second read timeout.
                this.output.flush();
            }
        } catch (Exception e) {
            //切断などで終了する
        } finally {
            // Every resource is closed in its own try, so a failure on one still lets the others
            // close. Closing the socket also closes its streams, so the later closes mostly have
            // no effect.
            if (this.socket != null) {
                try {
                    this.socket.close();
                    this.socket = null;
                } catch (IOException e) {
                    Config.logHandler.error("BackupProcessor#run", e);
                }
            }

            if (this.output != null) {
                try {
                    this.output.close();
                    this.output = null;
                } catch (IOException e) {
                    Config.logHandler.error("BackupProcessor#run", e);
                }
            }

            if (this.input != null) {
                try {
                    this.input.close();
                    this.input = null;
                } catch (IOException e) {
                    Config.logHandler.error("BackupProcessor#run", e);
                }
            }

        }

    }
}
