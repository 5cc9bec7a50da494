/*
 * Keeps one login session with a device over a SocketClient and lets callers run blocking request
 * and reply exchanges on it. login() connects on port 20000 and sends a signed 8240 login. The
 * inner handler answers the server's 4145 with a plain 8198 login, and treats a one-byte 8198
 * reply as success, storing that byte as the channel; 4146 or any other reply resets the session.
 * fetchSpectrum and fetchPorts send 8202 or 8203 and then wait on a lock and condition, which the
 * handler signals on the client's thread once it has stored the decoded reply. Registered
 * ResetListeners hear of a server 4147 or of a drop while logged in, and a 4152 packet fills
 * deviceInfo, which the spectrum connection uses as its relay.
 */
package com.RenneBex.vespec.v_igm.connection;

import app.update.discovery.Packet;
import app.update.discovery.SocketClient;
import app.update.discovery.SocketListener;
import app.update.util.ConditionWaiter;
import com.RenneBex.vespec.v_igm.model.HostPortEncoder;
import com.RenneBex.vespec.v_igm.model.LoginPacket;
import com.RenneBex.vespec.v_igm.model.NamePort;
import com.RenneBex.vespec.v_igm.model.NamePortInfo;
import com.RenneBex.vespec.v_igm.model.RecentPort;
import com.RenneBex.vespec.v_igm.model.StringPairEncoder;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SessionManager {
    public String deviceId;
    public String address;
    // Replaced by disconnect(): a stopped SocketClient's threads never run again.
    private volatile SocketClient protocol;
    /**
     * One handler serves every SocketClient created here, so credentials, channel, locks and
     * listeners survive when disconnect() replaces the client.
     */
    private SessionHandler handler;
    /**
     * Set only from a 4152 packet that carries a non-empty name and a non-zero port. It stays null
     * until then, and SpectrumManager.connect reads it as the relay host and port when a direct
     * connect fails.
     */
    public NamePort deviceInfo;
    private static SessionManager instance;

    private SessionManager() {
        handler = new SessionHandler();
        protocol = new SocketClient(handler);
    }

    /**
     * Creates the shared instance on first call, which also creates its first SocketClient with
     * the handler as its listener.
     */
    public static SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    // Each request holds the reply's lock from its send to its wait, so a reply that comes back
    // before the wait is signalled once the wait has begun instead of being lost.
    public NamePortInfo fetchSpectrum(String deviceId, int channelNumber) {
        handler.spectrumLock.lock();
        try {
            protocol.sendData(8202, HostPortEncoder.encode(deviceId, channelNumber), 8000);
            ConditionWaiter.await(handler.spectrumLock, handler.spectrumCondition, 8000L);
            // handler.spectrum is not cleared before the send, so if the wait ends without a new
            // 8202 reply, this returns the previous result, or null before the first reply.
            return handler.spectrum;
        } finally {
            handler.spectrumLock.unlock();
        }
    }

    public List<RecentPort> fetchPorts(String nodeId) {
        handler.portLock.lock();
        try {
            // Sends the username stored by the last login(); before any login it is null.
            protocol.sendData(8203, StringPairEncoder.encode(nodeId, handler.username), 8000);
            ConditionWaiter.await(handler.portLock, handler.portCondition, 8000L);
            return handler.ports;
        } finally {
            handler.portLock.unlock();
        }
    }

    public void cancelLogin() {
        // The client is disconnected only while a login is running. The signal wakes a login()
        // blocked in its reply wait, which then finds loggedIn false, resets and returns false.
        if(handler.loginInProgress) {
            protocol.disconnect();
        }
        ConditionWaiter.signal(handler.replyLock, handler.replyCondition);
    }

    public void addListener(ResetListener listener) {
        // The handler iterates this list under the same monitor, so adding and removing must hold
        // it too.
        synchronized (handler.listeners) {
            handler.listeners.add(listener);
        }
    }

    public boolean login(String deviceId, String ipAddress, String username, String password) {
        // A second login while one is running returns false at once instead of sharing the reply
        // wait.
        if (handler.loginInProgress) {
            return false;
        }
        handler.loginInProgress = true;
        try {
            if (handler.loggedIn) {
                // An existing session is ended first (4147 sent, socket closed), so the old server
                // session does not carry over to the new credentials.
                resetSession();
            }
            this.deviceId = deviceId;
            this.address = ipAddress;
            this.handler.username = username;
            this.handler.password = password;

            // Clearing the channel means a failed login leaves getChannel() at 0.
            handler.channel = 0;
            handler.pending = null;
            if (!protocol.connect(address, 20000)) {
                handler.loggedIn = false;
                return false;
            }

            // Held from the send to the wait: the server's 4145 comes right after its ACK, and the
            // handler answers it (and signals the outcome) under this lock, so neither its 8198
            // send overlaps this one in SocketClient (which keeps one ACK flag) nor its signal
            // comes before the wait.
            handler.replyLock.lock();
            try {
                if (!protocol.sendData(8240, LoginPacket.buildSignedLogin(
                        this.handler.username, this.handler.password), 5000)) {
                    handler.loggedIn = false;
                    return false;
                }

                // Once woken, loggedIn holds the outcome: the handler sets it true only for a
                // one-byte 8198 reply that answers its own 8198 send.
                ConditionWaiter.await(handler.replyLock, handler.replyCondition, 8000L);
            } finally {
                handler.replyLock.unlock();
            }
            if (!handler.loggedIn) {
                // On rejection, a failed answer or no reply at all, the socket is closed, so the
                // next login starts from a fresh connect.
                resetSession();
            }
            return handler.loggedIn;
        } finally {
            // Cleared on every exit path, exceptions included, so later logins are not refused.
            // Once it is false, the handler ignores 4145, 8198 and 4146.
            handler.loginInProgress = false;
        }
    }

    public void disconnect() {
        protocol.stop();
        // The singleton outlives this call, so a later login needs a client whose threads run.
        protocol = new SocketClient(handler);
    }

    public void removeListener(ResetListener listener) {
        synchronized (handler.listeners) {
            handler.listeners.remove(listener);
        }
    }

    public String getPassword() {
        return handler.password;
    }

    /**
     * Channel byte from the last successful login reply; SpectrumManager sends it in its 89
     * request.
     */
    public byte getChannel() {
        return handler.channel;
    }

    public String getUsername() {
        return handler.username;
    }

    public boolean isLoggedIn() {
        return handler.loggedIn;
    }

    public void resetSession() {
        // loggedIn is cleared before the socket closes, so if the close is reported as a
        // disconnect, the handler sees no session and does not notify listeners again. closeSocket
        // keeps this client, so login() can connect it again.
        handler.loggedIn = false;
        protocol.sendCommand(4147, 500);
        protocol.closeSocket();
    }

    // SessionHandler Class
    private class SessionHandler implements SocketListener {
        public String username;
        public String password;
        public byte channel;
        public String pending;
        public boolean loggedIn = false;
        public boolean loginInProgress = false;
        public final Lock replyLock = new ReentrantLock();
        public final Condition replyCondition = replyLock.newCondition();
        public final Lock portLock = new ReentrantLock();
        public final Condition portCondition = portLock.newCondition();
        public final Lock spectrumLock = new ReentrantLock();
        public final Condition spectrumCondition = spectrumLock.newCondition();
        public LinkedList<ResetListener> listeners;
        public List<RecentPort> ports = null;
        public NamePortInfo spectrum = null;
        /**
         * Set only when this handler sends its 8198 in answer to a 4145. An 8198 that arrives
         * without it is dropped, so a stray reply cannot complete a login.
         */
        private boolean awaitingChallenge = false;

        public SessionHandler() {
            this.listeners = new LinkedList<ResetListener>();
        }

        @Override
        public void onDisconnected(SocketClient client) {
            // A client replaced by disconnect() may still report its own end late; it must not
            // end the session of the client that replaced it.
            if (client != protocol) {
                return;
            }
            // Listeners are told only if a session existed. The callbacks run on the client's
            // thread while the listeners monitor is held, so add and remove calls from other
            // threads wait until every callback returns.
            if (loggedIn) {
                synchronized (listeners) {
                    for (ResetListener listener : listeners) {
                        listener.onReset();
                    }
                }
                loggedIn = false;
            }
        }

        @Override
        public void onPacket(SocketClient client, Packet packet) {
            if (client != protocol) {
                return; // from a client that disconnect() replaced
            }
            if (packet.command == 4145 || packet.command == 8198 || packet.command == 4146) {
                // login() holds replyLock until it waits for these
                replyLock.lock();
                try {
                    handlePacket(client, packet);
                } finally {
                    replyLock.unlock();
                }
                return;
            }
            handlePacket(client, packet);
        }

        private void handlePacket(SocketClient client, Packet packet) {
            switch (packet.command) {
                case 4152:
                    if (packet.payload != null) {
                        NamePort info = NamePort.decode(packet.payload);
                        // A 4152 with a null payload, an empty name or port 0 keeps the previous
                        // deviceInfo.
                        if (info.name.length() != 0 && info.port != 0) {
                            SessionManager.getInstance().deviceInfo = info;
                        }
                    }
                    return;
                case 8202:
                    // The reply is stored before the signal, so fetchSpectrum reads the new value
                    // as soon as it wakes.
                    spectrum = NamePortInfo.decode(packet.payload);
                    ConditionWaiter.signal(spectrumLock, spectrumCondition);
                    return;
                case 8203:
                    ports = RecentPort.parseList(packet.payload);
                    ConditionWaiter.signal(portLock, portCondition);
                    return;
                case 4145:
                    if (loginInProgress) {
                        // Set before the send so the matching 8198 reply is accepted. If the send
                        // fails, the flag is cleared, the session is reset and login() is woken,
                        // and it returns false.
                        awaitingChallenge = true;
                        if (!client.sendData(8198,
                                LoginPacket.buildLogin(username, password), 5000)) {
                            awaitingChallenge = false;
                            SessionManager.getInstance().resetSession();
                            ConditionWaiter.signal(replyLock, replyCondition);
                        }
                        return;
                    }
                    return;
                case 8198:
                    if (loginInProgress) {
                        if (!awaitingChallenge) {
                            return;
                        }
                        awaitingChallenge = false;
                        // Success needs exactly one payload byte, which becomes the channel. For
                        // example, payload {2} gives channel 2 and loggedIn true, while an empty
                        // or longer payload resets the session.
                        if (packet.payload != null && packet.payload.length == 1) {
                            channel = packet.payload[0];
                            loggedIn = true;
                        } else {
                            SessionManager.getInstance().resetSession();
                        }
                        // Signalled in both outcomes; login() then decides by loggedIn.
                        ConditionWaiter.signal(replyLock, replyCondition);
                        return;
                    }
                    return;
                case 4146:
                    if (loginInProgress) {
                        // A 4146 during a login rejects it: loggedIn stays false, and login()
                        // wakes to return false.
                        SessionManager.getInstance().resetSession();
                        ConditionWaiter.signal(replyLock, replyCondition);
                        return;
                    }
                    return;
                case 4147:
                    // A server 4147 notifies listeners whatever loggedIn is, and leaves loggedIn
                    // unchanged.
                    synchronized (listeners) {
                        for (ResetListener listener : listeners) {
                            listener.onReset();
                        }
                        return;
                    }
                default:
                    return;
            }
        }

    }
}
