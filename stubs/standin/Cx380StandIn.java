// Stand-in for a CX380 spectrum device, for runs on this machine only (loopback). Written from the
// app's client code (spectrum380/device/SpectrumClient, app/update/discovery) and PROTOCOLS.md:
// it answers the UDP discovery query with "cx380,<label>", takes the session on TCP 38001 in
// CX180 frames (Cx180Link: HeaderCodec, Signature, ByteCodec, as the app), accepts or refuses the start (0x59),
// ACKs the settings (0xAF, 0xB0 atten, 0xB1 VBW, 0xB2 band), streams 0xB4 sweeps computed from them
// (a noise floor with three carriers inside the band) until 0xB3, and on request pushes
// "port taken" (0x5A) or "port busy" (0x62) and stops streaming, or drops the connection.
// Console: mvn -q compile exec:java -Dexec.mainClass=standin.Cx380StandIn -Dexec.args="LABEL [ADDRESS] [UDP_PORT]"
// then type taken, busy, kick, refuse, accept or quit.
package standin;

import app.update.discovery.Packet;
import lib.common.util.codec.ByteCodec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class Cx380StandIn {
    public static final int SESSION_PORT = 38001;
    /** RBW in kHz by window index, VBW in kHz by VBW index, sweep time in ms by rate code. */
    static final double[] RBW_KHZ = { 10, 30, 100, 300, 1000 };
    static final double[] VBW_KHZ = { 1000, 100, 10, 0.1 };
    static final int[] SWEEP_MS = { 30, 100, 300, 1000, 10, 30, 100, 300 };
    /** Carrier levels in dBmV, at a quarter, half and three quarters of the band. */
    static final double[] CARRIER_DBMV = { 0, -10, -20 };
    static final int POINTS = 241;

    private final String label;
    private final InetAddress address;
    private final int discoveryPort;
    private final List<Packet> received = new ArrayList<Packet>();
    private final Random random = new Random();
    private DatagramSocket udp;
    private ServerSocket server;
    private volatile Session session;
    private volatile boolean accepting = true;
    private volatile int queries;

    public Cx380StandIn(String label, String address, int discoveryPort) throws IOException {
        this.label = label;
        this.address = InetAddress.getByName(address);
        this.discoveryPort = discoveryPort;
    }

    public void start() throws IOException {
        udp = new DatagramSocket(new InetSocketAddress(address, discoveryPort));
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(address, SESSION_PORT));
        daemon(this::answerSearches);
        daemon(this::acceptSessions);
    }

    public void stop() {
        udp.close();
        try {
            server.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        push("kick");
    }

    /** Whether the next start requests (0x59) are accepted (0x60) or refused (0x61). */
    public void setAccepting(boolean accepting) {
        this.accepting = accepting;
    }

    /** "taken" sends 0x5A, "busy" 0x62 (both stop the stream); "kick" drops the connection. */
    public void push(String event) {
        Session s = session;
        if (s == null) {
            return;
        }
        if (event.equals("kick")) {
            s.close();
        } else {
            s.stopAndSend(event.equals("taken") ? 0x5A : 0x62);
        }
    }

    /** Every checked packet received so far (ACK, NAK and heartbeat left out), oldest first. */
    public List<Packet> received() {
        synchronized (received) {
            return new ArrayList<Packet>(received);
        }
    }

    public int queries() {
        return queries;
    }

    public boolean streaming() {
        Session s = session;
        return s != null && s.streaming;
    }

    private void answerSearches() {
        byte[] buffer = new byte[128];
        while (!udp.isClosed()) {
            try {
                DatagramPacket query = new DatagramPacket(buffer, buffer.length);
                udp.receive(query);
                byte[] data = query.getData();
                if (query.getLength() < 40 || !new String(data, 0, 8, StandardCharsets.US_ASCII).equals("V100CAST")
                        || data[36] != 1) {
                    continue;
                }
                queries++;
                byte[] text = ("cx380," + label).getBytes(StandardCharsets.US_ASCII);
                byte[] reply = new byte[40 + text.length];
                System.arraycopy(data, 0, reply, 0, 8);
                reply[36] = 2;
                System.arraycopy(text, 0, reply, 40, text.length);
                udp.send(new DatagramPacket(reply, reply.length, query.getAddress(), ByteCodec.readInt(data, 32, true)));
            } catch (IOException e) {
                if (!udp.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void acceptSessions() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Session s = new Session(socket);
                session = s;
                daemon(s::run);
            } catch (IOException e) {
                if (!server.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    private class Session extends Cx180Link {
        private int atten;
        private int vbw;
        private int centre;
        private int bucket;
        private int window;
        private int rate;
        volatile boolean streaming;

        Session(Socket socket) throws IOException {
            super(socket);
        }

        @Override
        void handle(int command, byte[] payload) throws IOException {
            Packet packet = new Packet();
            packet.command = command;
            packet.payload = payload;
            synchronized (received) {
                received.add(packet);
            }
            System.out.println("cx380: got 0x" + Integer.toHexString(command) + " " + payload.length + " bytes");
            switch (command) {
            case 0x59:
                send(accepting ? 0x60 : 0x61, new byte[0]);
                break;
            case 0xB0:
                atten = payload[0] & 0xFF;
                break;
            case 0xB1:
                vbw = payload[0];
                break;
            case 0xB2:
                centre = ByteCodec.readInt(payload, 0, false);
                bucket = ByteCodec.readInt(payload, 4, false);
                window = payload[8];
                rate = payload[9];
                if (!streaming) {
                    streaming = true;
                    daemon(this::stream);
                }
                break;
            case 0xB3:
                streaming = false;
                break;
            }
        }

        private void stream() {
            while (streaming) {
                try {
                    synchronized (this) {
                        if (streaming) {
                            send(0xB4, sweep());
                        }
                    }
                    Thread.sleep(Math.max(20, SWEEP_MS[rate]));
                } catch (Exception e) {
                    streaming = false;
                }
            }
        }

        /** One sweep: POINTS samples over centre +- 120 buckets (all at centre for a zero span). */
        private byte[] sweep() {
            byte[] frame = new byte[32 + POINTS * 2];
            frame[0] = (byte) atten;
            frame[1] = (byte) vbw;
            frame[12] = (byte) window;
            frame[13] = (byte) rate;
            ByteCodec.writeInt(frame, 28, POINTS, false);
            double rbw = RBW_KHZ[window] * 1000;
            double floor = atten - 45 + 10 * Math.log10(RBW_KHZ[window] / 300);
            double noise = 3 * Math.sqrt(VBW_KHZ[vbw] / 1000);
            double low = centre - 120.0 * bucket;
            double span = 240.0 * bucket;
            for (int i = 0; i < POINTS; i++) {
                double f = rate >= 4 ? centre : low + i * (double) bucket;
                double level = floor;
                for (int c = 0; c < CARRIER_DBMV.length; c++) {
                    // a flat channel a sixteenth of the band wide, its edges falling off over one RBW
                    double outside = Math.abs(f - (low + span * (c + 1) / 4)) - span / 32;
                    double edge = outside <= 0 ? 0 : outside / rbw * 30;
                    level = Math.max(level, CARRIER_DBMV[c] - edge);
                }
                int sample = (int) Math.round((level + (random.nextDouble() * 2 - 1) * noise) * 100);
                // windows 0 and 1 high byte first, windows 2 to 4 low byte first
                frame[32 + i * 2] = (byte) (window <= 1 ? sample >> 8 : sample);
                frame[33 + i * 2] = (byte) (window <= 1 ? sample : sample >> 8);
            }
            return frame;
        }

        synchronized void stopAndSend(int command) {
            streaming = false;
            try {
                send(command, new byte[0]);
            } catch (IOException e) {
                close();
            }
        }

        @Override
        void close() {
            streaming = false;
            super.close();
        }
    }

    public static void main(String[] args) throws IOException {
        Cx380StandIn device = new Cx380StandIn(args.length > 0 ? args[0] : "CX380 stand-in",
                args.length > 1 ? args[1] : "127.0.0.1", args.length > 2 ? Integer.parseInt(args[2]) : 11101);
        device.start();
        System.out.println("cx380: discovery on udp " + device.address.getHostAddress() + ":" + device.discoveryPort
                + ", session on tcp " + SESSION_PORT + "; commands: taken, busy, kick, refuse, accept, quit");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = console.readLine()) != null && !line.trim().equals("quit")) {
            line = line.trim();
            if (line.equals("refuse") || line.equals("accept")) {
                device.setAccepting(line.equals("accept"));
            } else if (!line.isEmpty()) {
                device.push(line);
            }
        }
        device.stop();
    }
}
