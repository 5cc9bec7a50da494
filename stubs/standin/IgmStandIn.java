// Stand-in for the IGM server that V-IGM logs in to (shared/PROTOCOLS.md, "V-IGM server"), on this
// machine: the session on TCP 20000 and the spectrum on TCP 19000, in CX180 frames built and
// checked with the app's own HeaderCodec, ByteCodec and TextCodec (Cx180Link). Its accounts, ports and
// carriers come from a data file (stubs/standin/igm-data.txt). Start it with
//   mvn -q compile exec:java -Dexec.mainClass=standin.IgmStandIn -Dexec.args="stubs/standin/igm-data.txt"
// (a second argument binds another address than 127.0.0.1) and type on its console:
//   kick [user]  push a kick-out (4147) to that user's sessions, or to all
//   taken | busy push "port taken" (90) or "port busy" (98) to every streaming client and stop
//                streaming to it, as a server that hands the port to someone else does
//   status       print sessions and streams;  quit  stop
package standin;

import app.common.data.util.TextCodec;
import lib.common.util.codec.ByteCodec;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves a login connection and a spectrum connection, reading its accounts, ports and carriers
 * from a data file, with a daemon reader thread per accepted socket that sits in the shared
 * sessions or spectra list until its link ends. A session link logs a user in over two requests,
 * hands out a 7-bit channel and lists ports only while logged in. A spectrum link is allowed after
 * an 89 request naming a logged-in session's channel; its 80 block then starts a thread pushing
 * computed 82 frames every 200 ms until streaming is cleared (81, logout, kick-out, port event) or
 * the server closes.
 */
public class IgmStandIn implements Closeable {
    public static final int SESSION_PORT = 20000;
    public static final int SPECTRUM_PORT = 19000;
    /** RBW index 0..2 the app sends, in kHz. */
    static final int[] RBW_KHZ = {125, 330, 1000};
    static final long FRAME_MS = 200;

    /** What a client last asked the spectrum for (74 and 80), as read here. */
    public static final class Sweep {
        public int channel, attenDb, rbwKHz;
        public double startMHz, stopMHz, dwell;

        @Override
        public String toString() {
            return "channel " + channel + ", " + startMHz + "-" + stopMHz + " MHz, RBW " + rbwKHz
                    + " kHz, atten " + attenDb + " dB, dwell " + dwell;
        }
    }

    private final Map<String, String> accounts = new LinkedHashMap<String, String>();
    /** nodeId, name, host, port, deviceType, channel, label, mode */
    private final List<String[]> ports = new ArrayList<String[]>();
    /** centre MHz, width MHz, total dBmV */
    private final List<double[]> carriers = new ArrayList<double[]>();
    private final List<SessionLink> sessions = new CopyOnWriteArrayList<SessionLink>();
    private final List<SpectrumLink> spectra = new CopyOnWriteArrayList<SpectrumLink>();
    private final AtomicInteger nextChannel = new AtomicInteger(1);
    private final Random random = new Random();
    private final String bindAddress;
    private ServerSocket sessionServer;
    private ServerSocket spectrumServer;
    private volatile Sweep lastSweep;
    private volatile boolean closed;

    public IgmStandIn(Path data) throws IOException {
        this(data, "127.0.0.1");
    }

    public IgmStandIn(Path data, String bindAddress) throws IOException {
        this.bindAddress = bindAddress;
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String[] f = line.replaceAll("#.*", "").trim().split("\\s+");
            if (f[0].equals("user") && f.length == 3) {
                accounts.put(f[1], f[2]);
            } else if (f[0].equals("port") && f.length == 9) {
                ports.add(Arrays.copyOfRange(f, 1, 9));
            } else if (f[0].equals("carrier") && f.length == 4) {
                carriers.add(new double[]{Double.parseDouble(f[1]), Double.parseDouble(f[2]), Double.parseDouble(f[3])});
            } else if (f[0].length() > 0) {
                throw new IOException("bad line in " + data + ": " + line);
            }
        }
    }

    public void start() throws IOException {
        sessionServer = listen(SESSION_PORT);
        spectrumServer = listen(SPECTRUM_PORT);
        accept(sessionServer, true);
        accept(spectrumServer, false);
        log("listening on " + bindAddress + " TCP " + SESSION_PORT + " (session) and " + SPECTRUM_PORT + " (spectrum)");
    }

    private ServerSocket listen(int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(bindAddress), port));
        return server;
    }

    private void accept(final ServerSocket server, final boolean session) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                while (!closed) {
                    try {
                        Socket s = server.accept();
                        s.setTcpNoDelay(true); // an ACK and the reply after it go out at once
                        Link link = session ? new SessionLink(s) : new SpectrumLink(s);
                        Thread reader = new Thread(link, "igm-link");
                        reader.setDaemon(true);
                        reader.start();
                    } catch (IOException e) {
                        if (!closed) {
                            log("accept failed: " + e);
                        }
                    }
                }
            }
        }, "igm-accept-" + server.getLocalPort());
        t.setDaemon(true);
        t.start();
    }

    /** Pushes a kick-out (4147) to the sessions of user (all when null); returns how many. */
    public int kickOut(String user) {
        int count = 0;
        for (SessionLink s : sessions) {
            if (s.loggedIn && (user == null || user.equals(s.user))) {
                s.loggedIn = false;
                stopStreams(s.channel);
                if (s.push(4147, null)) {
                    count++;
                    log("kicked out " + s.user);
                }
            }
        }
        return count;
    }

    /** Pushes 90 (port taken) or 98 (port busy) to every streaming client and stops streaming to it. */
    public int pushPortEvent(int command) {
        int count = 0;
        for (SpectrumLink s : spectra) {
            synchronized (s) {
                if (s.streaming) {
                    s.streaming = false;
                    if (s.push(command, null)) {
                        count++;
                        log("pushed " + command + " to the stream of port channel " + s.portChannel);
                    }
                }
            }
        }
        return count;
    }

    public boolean isLoggedIn(String user) {
        for (SessionLink s : sessions) {
            if (s.loggedIn && user.equals(s.user)) {
                return true;
            }
        }
        return false;
    }

    public int streamCount() {
        int count = 0;
        for (SpectrumLink s : spectra) {
            count += s.streaming ? 1 : 0;
        }
        return count;
    }

    public Sweep lastSweep() {
        return lastSweep;
    }

    @Override
    public void close() {
        closed = true;
        for (Closeable c : new Closeable[]{sessionServer, spectrumServer}) {
            try {
                if (c != null) {
                    c.close();
                }
            } catch (IOException e) {
                // closing anyway
            }
        }
        for (Link l : sessions) {
            l.close();
        }
        for (Link l : spectra) {
            l.close();
        }
    }

    private void stopStreams(int sessionChannel) {
        for (SpectrumLink s : spectra) {
            if (s.sessionChannel == sessionChannel) {
                s.streaming = false;
            }
        }
    }

    private static void log(String text) {
        System.out.println("[igm stand-in] " + text);
    }

    /** One accepted connection: CX180 frames in and out (Cx180Link), read until this server closes. */
    private abstract class Link extends Cx180Link {
        Link(Socket socket) throws IOException {
            super(socket);
        }

        @Override
        boolean open() {
            return !closed;
        }

        boolean push(int command, byte[] payload) {
            try {
                send(command, payload);
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }

    private class SessionLink extends Link {
        volatile boolean loggedIn;
        volatile String user;
        volatile int channel = -1;

        SessionLink(Socket socket) throws IOException {
            super(socket);
            sessions.add(this);
        }

        @Override
        void handle(int command, byte[] payload) throws IOException {
            switch (command) {
                case 8240: // login request: user and password, then the challenge
                    user = credential(payload, 0);
                    send(4145, null);
                    break;
                case 8198: // the credentials again, answering the challenge
                    String name = credential(payload, 0);
                    String password = credential(payload, 128);
                    if (name != null && password != null && password.equals(accounts.get(name))) {
                        user = name;
                        channel = nextChannel.getAndIncrement() & 0x7F;
                        loggedIn = true;
                        send(8198, new byte[]{(byte) channel});
                        log("login " + name + ": ok, session channel " + channel);
                    } else {
                        loggedIn = false;
                        send(4146, null);
                        log("login " + name + ": refused");
                    }
                    break;
                case 8203: // port search: "nodeId\nusername"
                    String nodeId = ByteCodec.decode(payload).split("\n", -1)[0].trim();
                    StringBuilder records = new StringBuilder();
                    for (String[] p : loggedIn ? ports : new ArrayList<String[]>()) {
                        if (nodeId.isEmpty() || p[0].equalsIgnoreCase(nodeId)) {
                            records.append(records.length() > 0 ? "\r\n" : "").append(p[1]).append('\n').append(p[2])
                                    .append('\n').append(p[3]).append('\n').append(p[4]).append('\n').append(p[5])
                                    .append('\n').append(p[6]);
                        }
                    }
                    send(8203, ByteCodec.encode(records.toString()));
                    log("search '" + nodeId + "' by " + user);
                    break;
                case 8202: // port fetch: "name\nport" -> "spectrumHost\nmode"
                    String[] asked = ByteCodec.decode(payload).split("\n", -1);
                    String answer = "";
                    for (String[] p : loggedIn ? ports : new ArrayList<String[]>()) {
                        if (asked.length > 1 && p[1].equals(asked[0]) && p[3].equals(asked[1].trim())) {
                            answer = socket.getLocalAddress().getHostAddress() + "\n" + p[7];
                        }
                    }
                    send(8202, ByteCodec.encode(answer));
                    break;
                case 4147: // log out
                    if (loggedIn) {
                        log("logout " + user);
                    }
                    loggedIn = false;
                    stopStreams(channel);
                    break;
                default:
                    break;
            }
        }

        @Override
        void ended() {
            loggedIn = false;
            sessions.remove(this);
        }
    }

    /** The text at off..off+128, zero-padded and TextCodec-encoded; null when not that. */
    static String credential(byte[] payload, int off) {
        if (payload.length < off + 128) {
            return null;
        }
        int end = off;
        while (end < off + 128 && payload[end] != 0) {
            end++;
        }
        return TextCodec.decode(new String(payload, off, end - off, StandardCharsets.US_ASCII));
    }

    private class SpectrumLink extends Link {
        volatile boolean streaming;
        volatile int sessionChannel = -1;
        volatile int portChannel;
        volatile int attenCode;
        volatile byte[] block;
        private boolean allowed;
        private Thread streamer;

        SpectrumLink(Socket socket) throws IOException {
            super(socket);
            spectra.add(this);
        }

        @Override
        void handle(int command, byte[] payload) throws IOException {
            switch (command) {
                case 89: // [sessionChannel, portChannel]
                    allowed = false;
                    for (SessionLink s : sessions) {
                        allowed |= payload.length >= 2 && s.loggedIn && s.channel == payload[0];
                    }
                    sessionChannel = payload.length > 0 ? payload[0] : -1;
                    portChannel = payload.length > 1 ? payload[1] : 0;
                    send(allowed ? 96 : 97, null);
                    break;
                case 74: // [portChannel, atten code]
                    attenCode = payload.length > 1 ? payload[1] & 0xFF : 0;
                    break;
                case 80: // the sweep block
                    if (allowed && payload.length >= 16) {
                        block = payload.clone();
                        Sweep sweep = new Sweep();
                        sweep.channel = payload[0];
                        sweep.startMHz = ByteCodec.readInt(payload, 4, true) / 1e6;
                        sweep.stopMHz = ByteCodec.readInt(payload, 8, true) / 1e6;
                        sweep.rbwKHz = RBW_KHZ[Math.min(payload[12] & 0xFF, 2)];
                        sweep.dwell = ((payload[14] & 0xFF) + 1) / 100.0;
                        sweep.attenDb = attenCode / 2;
                        lastSweep = sweep;
                        log("spectrum start: " + sweep);
                        startStreaming();
                    }
                    break;
                case 81: // stop
                    streaming = false;
                    break;
                default:
                    break;
            }
        }

        private synchronized void startStreaming() {
            streaming = true;
            if (streamer != null && streamer.isAlive()) {
                return;
            }
            streamer = new Thread(new Runnable() {
                public void run() {
                    while (!closed) {
                        synchronized (SpectrumLink.this) {
                            if (!streaming || !push(82, frame(block, attenCode))) {
                                return;
                            }
                        }
                        try {
                            Thread.sleep(FRAME_MS);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            }, "igm-stream");
            streamer.setDaemon(true);
            streamer.start();
        }

        @Override
        void ended() {
            streaming = false;
            spectra.remove(this);
        }
    }

    /**
     * An 82 frame: a 28-byte head echoing the 80 block at +4, the atten code at [20] and the
     * sample count at [24..28), then big-endian int16 samples in 0.01 dBmV over start..stop: a
     * noise floor at atten - 45 dBmV (raised by the RBW over 125 kHz) plus the carriers in band.
     */
    byte[] frame(byte[] block, int attenCode) {
        double start = ByteCodec.readInt(block, 4, true) / 1e6;
        double stop = ByteCodec.readInt(block, 8, true) / 1e6;
        int rbwKHz = RBW_KHZ[Math.min(block[12] & 0xFF, 2)];
        double rbw = rbwKHz / 1000.0;
        int n = (int) Math.max(2, Math.min(8000, Math.round((stop - start) / (rbw / 2)) + 1));
        double floor = attenCode / 2.0 - 45 + 10 * Math.log10(rbwKHz / 125.0);
        byte[] p = new byte[28 + 2 * n];
        System.arraycopy(block, 0, p, 4, 16);
        p[20] = (byte) attenCode;
        ByteCodec.writeInt(p, 24, n, true);
        for (int i = 0; i < n; i++) {
            double f = start + i * (stop - start) / (n - 1);
            double power = Math.pow(10, (floor + random.nextGaussian() * 0.8) / 10);
            for (double[] c : carriers) {
                double level = c[2] + 10 * Math.log10(Math.min(rbw, c[1]) / c[1]);
                double outside = Math.abs(f - c[0]) - c[1] / 2;
                if (outside > 0) {
                    level -= 40 * outside / rbw;
                }
                if (level > -120) {
                    power += Math.pow(10, (level + random.nextGaussian() * 0.3) / 10);
                }
            }
            int value = (int) Math.round(1000 * Math.log10(power));
            p[28 + 2 * i] = (byte) (value >> 8);
            p[29 + 2 * i] = (byte) value;
        }
        return p;
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        Path data = Paths.get(args.length > 0 ? args[0] : "stubs/standin/igm-data.txt");
        IgmStandIn server = new IgmStandIn(data, args.length > 1 ? args[1] : "127.0.0.1");
        server.start();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = console.readLine()) != null) {
            String[] word = line.trim().split("\\s+");
            if (word[0].equals("kick")) {
                log("kick-out sent to " + server.kickOut(word.length > 1 ? word[1] : null) + " session(s)");
            } else if (word[0].equals("taken") || word[0].equals("busy")) {
                log("sent to " + server.pushPortEvent(word[0].equals("taken") ? 90 : 98) + " stream(s)");
            } else if (word[0].equals("status")) {
                for (SessionLink s : server.sessions) {
                    log("session " + s.socket.getRemoteSocketAddress() + " user " + s.user + (s.loggedIn ? " logged in" : ""));
                }
                log(server.streamCount() + " stream(s); last request: " + server.lastSweep());
            } else if (word[0].equals("quit")) {
                break;
            } else if (word[0].length() > 0) {
                log("commands: kick [user], taken, busy, status, quit");
            }
        }
        if (line == null) {
            Thread.currentThread().join(); // no console: serve until killed
        }
        server.close();
    }
}
