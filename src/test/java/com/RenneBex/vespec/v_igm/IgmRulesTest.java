/*
 * Tests the V-IGM client's rules against a local driver and loopback sockets. The first test logs
 * in and out in timed rounds through SessionManager against the server started by IgmDriver. The
 * second test has a raw peer socket send hand-built frames to a SocketClient. The third test
 * checks the codecs byte by byte. The frame helper assembles each frame in three steps: header
 * bytes 16 to 32, then the payload, then the MD5 over both into bytes 0 to 16.
 */
package com.RenneBex.vespec.v_igm;

import com.RenneBex.vespec.ShadowSleepingClock;
import com.RenneBex.vespec.v_igm.connection.SessionManager;
import com.RenneBex.vespec.v_igm.model.LoginPacket;
import com.RenneBex.vespec.v_igm.model.NamePortInfo;
import com.RenneBex.vespec.v_igm.model.RecentPort;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.common.data.util.TextCodec;
import app.update.discovery.HeaderCodec;
import app.update.discovery.Packet;
import app.update.discovery.Signature;
import app.update.discovery.SocketClient;
import app.update.discovery.SocketListener;
import lib.common.util.codec.ByteCodec;

import static com.RenneBex.vespec.Wait.waitFor;
import static com.RenneBex.vespec.v_igm.IgmDriver.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules and error paths the V-IGM jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSleepingClock.class)
public class IgmRulesTest {
    /**
     * A refused login, a login, searches and fetches come back as soon as the server answers,
     * round after round: none is lost and waited out (8 s), however fast the reply follows the ACK.
     */
    @Test
    public void refusedLoginAndRepliesNotLost() throws Exception {
        IgmDriver app = new IgmDriver();
        SessionManager session = SessionManager.getInstance();
        try {
            for (int i = 0; i < 10; i++) {
                long start = System.currentTimeMillis();
                // A wrong password must come back as a plain false, not a hang, and must leave the
                // session logged out so the next login starts clean.
                assertFalse(session.login(SERVER, ADDRESS, USER, "wrong"));
                assertFalse(session.isLoggedIn());
                userPause();
                assertTrue(session.login(SERVER, ADDRESS, USER, PASSWORD));
                // The driver's server knows three ports for "N100" and none for "N999", so an
                // empty search must return an empty list rather than null.
                List<RecentPort> ports = session.fetchPorts("N100");
                assertEquals(3, ports.size());
                assertEquals(0, session.fetchPorts("N999").size());
                NamePortInfo port = session.fetchSpectrum(ports.get(2).name, ports.get(2).port);
                assertEquals(ADDRESS, port.name);
                assertEquals(1, port.port);
                assertNull("an unknown port has no spectrum", session.fetchSpectrum("nowhere", 1));
                // Without the reset the server would still count USER as logged in, and the final
                // assertFalse after the loop would fail.
                session.resetSession();
                // A round that waited out the 8 s reply timeout even once would exceed this 3000
                // ms bound, so each round proves no reply was dropped.
                assertTrue("took " + (System.currentTimeMillis() - start) + " ms",
                        System.currentTimeMillis() - start < 3000);
                userPause();
            }
            assertFalse(app.server.isLoggedIn(USER));
        } finally {
            // Runs even when an assertion fails, so the driver's server does not outlive the test.
            app.close();
        }
    }

    /**
     * Between a dropped connection and the next login a user reads a notice or taps a button.
     * SocketClient's reader thread closes its side of a dropped connection itself, a moment after
     * the caller did; a new connection made within those few milliseconds would be closed by it.
     */
    private static void userPause() throws InterruptedException {
        Thread.sleep(200);
    }

    /**
     * disconnect() returns at once where nothing was connected and closes a connection that is
     * open; a frame over the size limit is read past, so the frames after it still arrive.
     */
    @Test
    public void socketClientDisconnectsAndReadsPastAnOversizedFrame() throws Exception {
        List<Integer> received = new CopyOnWriteArrayList<>();
        SocketListener listener = new SocketListener() {
            @Override
            public void onPacket(SocketClient client, Packet packet) {
                received.add(packet.command);
            }

            @Override
            public void onDisconnected(SocketClient client) {
            }
        };
        // Run on its own thread so that a disconnect that blocks shows up as a thread still alive
        // after the 3000 ms join, instead of stalling the whole test.
        Thread unused = new Thread(new SocketClient(listener)::disconnect);
        unused.start();
        unused.join(3000);
        assertFalse("disconnect without a connection returns", unused.isAlive());

        // Port 0 picks a free port and a backlog of 1 suffices for the single client; the peer
        // reads it back through getLocalPort().
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // An array lets the lambda write the flag, and peer.join() makes that write visible to
            // the test thread before it is read.
            boolean[] closed = { false };
            Thread peer = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    OutputStream out = socket.getOutputStream();
                    out.write(frame(2, new byte[0])); // heartbeat
                    // The 70000-byte payload is over the client's size limit; the 9001 frame
                    // behind it checks that the reader skips the whole payload and stays aligned.
                    out.write(frame(9000, new byte[70000]));
                    out.write(frame(9001, new byte[] { 1 }));
                    out.flush();
                    // read() returns -1 only once the client has closed its end, so leaving this
                    // loop is the evidence that disconnect() closed the connection.
                    while (socket.getInputStream().read() != -1) {
                        // the client's ACKs, until it closes
                    }
                    closed[0] = true;
                } catch (IOException e) {
                    // A reset from the closing client also ends the connection, so it counts as
                    // closed too.
                    closed[0] = true;
                }
            });
            peer.start();
            SocketClient client = new SocketClient(listener);
            assertTrue(client.connect("127.0.0.1", server.getLocalPort()));
            waitFor("the frame after the oversized one", () -> received.contains(9001), 3000);
            // Exactly [9001]: neither the heartbeat (command 2) nor the oversized frame reaches
            // onPacket.
            assertEquals(Arrays.asList(9001), received);
            client.disconnect();
            peer.join(3000);
            assertTrue("the connection is closed", closed[0]);
        }
    }

    /** A CX180 packet with its MD5 in [0..16). */
    private static byte[] frame(int command, byte[] payload) {
        byte[] frame = new byte[32 + payload.length];
        // Only header bytes 16 to 32 are taken from the built header, because bytes 0 to 16 are
        // overwritten by the digest below.
        System.arraycopy(HeaderCodec.buildHeader(Signature.signatureBytes, payload.length, command, null), 16, frame, 16, 16);
        System.arraycopy(payload, 0, frame, 32, payload.length);
        // The digest must come after the payload copy, since it covers everything from byte 16
        // onward; for a 1-byte payload that is bytes 16 to 33.
        System.arraycopy(ByteCodec.digest(frame, 16, frame.length - 16), 0, frame, 0, 16);
        return frame;
    }

    /** CX180 header, byte order, MD5, the credential codec, the login packet, the reply records. */
    @Test
    public void codecs() throws Exception {
        byte[] h = HeaderCodec.buildHeader(Signature.signatureBytes, 5, 8203, null);
        assertEquals(5, HeaderCodec.getPayloadLength(h));
        assertEquals(8203, HeaderCodec.getCommand(h));
        assertTrue(HeaderCodec.verifyTag(h, Signature.signatureBytes));
        // 8203 is 0x200B, so the command sits big-endian in the header's last four bytes.
        assertArrayEquals(new byte[]{0, 0, 0x20, 0x0B}, Arrays.copyOfRange(h, 28, 32));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, ByteCodec.encodeInt(0x01020304, true));
        assertEquals(0x01020304, ByteCodec.readInt(new byte[]{4, 3, 2, 1}, 0, false));
        // Offset 1 and length 3 digest only the bytes after the 'x', so this checks that digest
        // honours its range and not just the whole array.
        assertEquals("900150983cd24fb0d6963f7d28e17f72",
                String.format("%032x", new java.math.BigInteger(1, ByteCodec.digest("xabc".getBytes("US-ASCII"), 1, 3))));

        String odd = "tëch\tuser\n1";
        String encoded = TextCodec.encode(odd);
        assertFalse(encoded.contains("\t") || encoded.contains("\n"));
        // decode tolerates the trailing newline that a line-based reply would carry.
        assertEquals(odd, TextCodec.decode(encoded + "\n"));
        assertNull(TextCodec.decode("not base64!"));

        // The layout is the encoded user in [0..128) with a zero terminator, the encoded password
        // in [128..256), and the byte 3 at offset 256.
        byte[] signed = LoginPacket.buildSignedLogin(USER, PASSWORD);
        byte[] user = TextCodec.encode(USER).getBytes("US-ASCII");
        byte[] password = TextCodec.encode(PASSWORD).getBytes("US-ASCII");
        assertEquals(260, signed.length);
        assertArrayEquals(user, Arrays.copyOf(signed, user.length));
        assertEquals(0, signed[user.length]);
        assertArrayEquals(password, Arrays.copyOfRange(signed, 128, 128 + password.length));
        assertEquals(3, signed[256]);
        assertArrayEquals(Arrays.copyOf(signed, 256), LoginPacket.buildLogin(USER, PASSWORD));
        String longPassword = new String(new char[100]).replace('\0', 'p'); // encodes to 136 bytes
        // The 136 encoded bytes overflow the 128-byte password field and are cut at its end; the
        // user field and byte 256 stay as before.
        byte[] cut = LoginPacket.buildSignedLogin(USER, longPassword);
        assertArrayEquals(Arrays.copyOf(signed, 128), Arrays.copyOf(cut, 128));
        assertArrayEquals(Arrays.copyOf(TextCodec.encode(longPassword).getBytes("US-ASCII"), 128), Arrays.copyOfRange(cut, 128, 256));
        assertEquals(3, cut[256]);

        // Records are split on "\r\n" and fields on "\n"; the second record has no sixth field, so
        // its label falls back to "NULL".
        List<RecentPort> ports = RecentPort.parseList(ByteCodec.encode(
                "IGM-01\n127.10.1.21\n2\nIGM8\n1\nUpstream-B\r\nIGM-09\n127.0.0.9\n4\nIGM4\n0"));
        assertEquals(2, ports.size());
        assertEquals("IGM-01", ports.get(0).name);
        assertEquals(2, ports.get(0).port);
        assertEquals("127.10.1.21, IGM8, Upstream-B(2)", ports.get(0).toString());
        assertEquals("NULL", ports.get(1).label);
        NamePortInfo info = NamePortInfo.decode(ByteCodec.encode("127.0.0.1\n4"));
        assertEquals("127.0.0.1", info.name);
        assertEquals(4, info.port);
    }
}
