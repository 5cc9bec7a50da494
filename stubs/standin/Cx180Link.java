// The CX180 frame end that the stand-ins IgmStandIn and Cx380StandIn share: one accepted
// connection on which the stand-in sends a heartbeat first, ACKs every packet whose MD5 checks
// (NAKs one that doesn't), resends its last packet on a NAK, and sends packets with their MD5 in
// [0..16), all through the app's own HeaderCodec and ByteCodec, as app.update.discovery.SocketClient
// expects of its peer.
package standin;

import app.update.discovery.HeaderCodec;
import app.update.discovery.Signature;
import lib.common.util.codec.ByteCodec;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

abstract class Cx180Link implements Runnable {
    final Socket socket;
    private final OutputStream out;
    private byte[] lastSent;

    Cx180Link(Socket socket) throws IOException {
        this.socket = socket;
        this.out = socket.getOutputStream();
    }

    /** A checked packet from the client, after its ACK. */
    abstract void handle(int command, byte[] payload) throws IOException;

    /** Whether the link reads on; checked before each frame. */
    boolean open() {
        return true;
    }

    /** Runs once the connection has ended. */
    void ended() {
    }

    /** A packet with its MD5 in [0..16), as the client checks it. */
    synchronized void send(int command, byte[] payload) throws IOException {
        byte[] data = payload == null ? new byte[0] : payload;
        byte[] frame = new byte[32 + data.length];
        byte[] header = HeaderCodec.buildHeader(Signature.signatureBytes, data.length, command, null);
        System.arraycopy(header, 16, frame, 16, 16);
        HeaderCodec.recycleBuffer(header);
        System.arraycopy(data, 0, frame, 32, data.length);
        System.arraycopy(ByteCodec.digest(frame, 16, frame.length - 16), 0, frame, 0, 16);
        lastSent = frame;
        write(frame);
    }

    /** ACK (0) with the MD5 of the packet it answers, NAK (1) or heartbeat (2). */
    private void control(int command, byte[] sign) throws IOException {
        byte[] header = HeaderCodec.buildHeader(Signature.signatureBytes, 0, command, sign);
        byte[] frame = Arrays.copyOf(header, 32);
        HeaderCodec.recycleBuffer(header);
        if (sign == null) {
            Arrays.fill(frame, 0, 16, (byte) 0);
        }
        write(frame);
    }

    private synchronized void write(byte[] frame) throws IOException {
        out.write(frame);
        out.flush();
    }

    public void run() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            control(2, null);
            byte[] header = new byte[32];
            while (open()) {
                in.readFully(header);
                if (!HeaderCodec.verifyTag(header, Signature.signatureBytes)) {
                    throw new IOException("not a CX180 frame");
                }
                int length = HeaderCodec.getPayloadLength(header);
                if (length < 0 || length > 65503) {
                    throw new IOException("bad payload length " + length);
                }
                byte[] payload = new byte[length];
                in.readFully(payload);
                int command = HeaderCodec.getCommand(header);
                if (command == 1) {
                    synchronized (this) {
                        if (lastSent != null) {
                            write(lastSent);
                        }
                    }
                }
                if (command <= 2) {
                    continue;
                }
                byte[] signed = new byte[16 + length];
                System.arraycopy(header, 16, signed, 0, 16);
                System.arraycopy(payload, 0, signed, 16, length);
                byte[] md5 = ByteCodec.digest(signed, 0, signed.length);
                if (!HeaderCodec.verifySignature(header, md5)) {
                    control(1, null);
                    continue;
                }
                control(0, md5);
                handle(command, payload);
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            close();
            ended();
        }
    }

    void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // closing anyway
        }
    }
}
