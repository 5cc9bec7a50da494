/*
 * Runs the spectrum stream over its own SocketClient, kept as a shared instance. connect() tries
 * the stored address on port 19000 and sends 89 with the session channel and this manager's
 * channel. If that connect fails, it goes through the relay in SessionManager.deviceInfo: it first
 * sends 1048576 with the target address and port, and the handler sends 89 once the relay answers
 * 1048578. The server's 96 marks streaming and wakes connect(), while 97, 1048577 or a failed
 * relay send stop the stream and wake it with a failure. startSpectrum sends the 74 and 80
 * settings and starts a dispatch thread that hands queued 82 frames to listeners about every 50
 * ms. Loss events (90, 98, 1048579 to 1048582, a disconnect or a session reset) all run
 * stopSpectrum and notify listeners.
 */
package com.RenneBex.vespec.v_igm.connection;

import android.os.SystemClock;

import app.update.discovery.Packet;
import app.update.discovery.SocketClient;
import app.update.discovery.SocketListener;
import lib.common.util.codec.ByteCodec;
import app.update.util.ConditionWaiter;
import com.RenneBex.vespec.v_igm.model.HostPortCodec;
import com.RenneBex.vespec.v_igm.model.SpectrumSettings;
import com.RenneBex.vespec.v_igm.model.SweepFrame;

import java.util.LinkedList;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SpectrumManager {
    public String serialNumber;
    public String address;
    public String deviceName;
    /**
     * Selects the frequency limits returned by getMinFrequency and getMaxFrequency, and the
     * default end frequency of new SpectrumSettings.
     */
    public int spectrumMode = 0;
    /**
     * This stream's channel, sent in the 89, 74, 80 and 81 packets.
     */
    public int channel = 0;
    // Replaced by onReset(): a stopped SocketClient's threads never run again.
    private volatile SocketClient protocol;
    private StateHandler stateHandler;
    /**
     * One dispatcher for the manager's lifetime; each start() runs it on a new thread.
     */
    private DispatchThread dispatcher;
    /**
     * The same list is shared with the handler and the dispatcher, and each one iterates it under
     * its monitor.
     */
    private LinkedList<SpectrumListener> listeners;
    private static SpectrumManager instance;

    public SpectrumManager() {
        listeners = new LinkedList<SpectrumListener>();
        dispatcher = new DispatchThread(listeners);
        stateHandler = new StateHandler(dispatcher, listeners);
        protocol = new SocketClient(stateHandler);
        // Registering here ties the stream to the session: once the instance exists, a session
        // reset stops the stream through stopSpectrum.
        SessionManager.getInstance().addListener(new ResetCallback());
    }

    public static SpectrumManager getInstance() {
        if(instance == null) {
            instance = new SpectrumManager();
        }
        return instance;
    }

    public void onReset() {
        // ResetCallback calls stopSpectrum, not this method.
        protocol.stop();
        // The singleton outlives this call, so a later start needs a client whose threads run.
        protocol = new SocketClient(stateHandler);
    }

    public void addListener(SpectrumListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public boolean startSpectrum(SpectrumSettings settings) {
        // Only a connect() that got 96 allows a start. If either settings send fails, the
        // dispatcher is not started and streaming stays true.
        if (!stateHandler.streaming) {
            return false;
        }
        if (!protocol.sendData(74, settings.toHeaderBytes(channel), 8000)) {
            return false;
        }
        if (!protocol.sendData(80,
                settings.toPacketBytes(channel), 8000)) {
            return false;
        }
        // start() empties the queue first, so frames from an earlier stream are not shown.
        dispatcher.start();
        return true;
    }

    public void removeListener(SpectrumListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public boolean connect() {
        // A second connect while one is running returns false rather than sharing the reply wait.
        if (stateHandler.connecting) {
            return false;
        }
        stateHandler.connecting = true;
        // Held from the 89 send to the wait: the server's 96/97 comes right after its ACK and is
        // signalled under this lock, so it cannot come before the wait and be lost.
        stateHandler.lock.lock();
        try {
            // An existing stream is stopped first (81 sent, socket closed), so the new connect
            // starts fresh.
            if (stateHandler.streaming) {
                stopSpectrum();
            }
            if (!protocol.connect(address, 19000)) {
                // Relay path: it needs the deviceInfo from the session's 4152. The 1048576 payload
                // names the real target, this address on port 19000, and the 89 request is sent by
                // the handler once the relay answers 1048578.
                if (SessionManager.getInstance().deviceInfo == null) {
                    stateHandler.streaming = false;
                    return false;
                }
                String host = SessionManager.getInstance().deviceInfo.name;
                int port = SessionManager.getInstance().deviceInfo.port;
                if (!protocol.connect(host, port)) {
                    stateHandler.streaming = false;
                    return false;
                }
                if (!protocol.sendData(1048576,
                        HostPortCodec.encode(address, 19000), 5000)) {
                    stateHandler.streaming = false;
                    return false;
                }
            } else if (!protocol.sendData(89, new byte[]{
                    SessionManager.getInstance().getChannel(), (byte) channel}, 5000)) {
                stateHandler.streaming = false;
                return false;
            }
            // When woken, streaming holds the outcome: 96 sets it, and the failure path leaves it
            // false.
            ConditionWaiter.await(stateHandler.lock, stateHandler.condition, 8000L);
            if (!stateHandler.streaming) {
                // On a failure reply or no reply, the half-open connection is closed.
                stopSpectrum();
            }
            return stateHandler.streaming;
        } finally {
            stateHandler.lock.unlock();
            // After this, a late 96, 97 or relay reply is ignored because connecting is false.
            stateHandler.connecting = false;
        }
    }

    public void stopSpectrum() {
        // Order matters: the dispatcher is stopped and awaited first, streaming is cleared so new
        // 82 frames are dropped, and then 81 goes out before the socket closes. The call blocks
        // for at least 1000 ms, even when it runs on the client's thread from the handler.
        dispatcher.stop();
        stateHandler.streaming = false;
        protocol.sendData(81, ByteCodec.encodeInt(channel, true), 5000);
        SystemClock.sleep(1000);
        protocol.closeSocket();
    }

    public float getMaxFrequency() {
        // Modes 0 and 2, and any unknown mode, give 65; modes 1 and 3 give 85; modes 4 and 5 give
        // 245. For example, mode 7 returns 65.
        switch(spectrumMode) {
            case 0:
            case 2:
            default:
                return 65f;
            case 1:
            case 3:
                return 85f;
            case 4:
            case 5:
                return 245f;
        }
    }

    public float getMinFrequency() {
        // Only modes 4 and 5 lower the minimum, to 4; every other mode gives 5.
        switch (spectrumMode) {
            case 0:
            case 1:
            case 2:
            case 3:
            default:
                return 5f;
            case 4:
            case 5:
                return 4f;
        }
    }

    private class StateHandler implements SocketListener {
        private LinkedList<SpectrumListener> listeners;
        private DispatchThread dispatcher;
        /**
         * True only while connect() runs; it gates the 96, 97 and relay replies.
         */
        public boolean connecting = false;
        /**
         * Set by a 96 during connect and cleared by stopSpectrum; it gates frame intake,
         * startSpectrum and the loss events.
         */
        public boolean streaming = false;
        public final Lock lock = new ReentrantLock();
        public final Condition condition = lock.newCondition();

        public StateHandler(DispatchThread dispatcher, LinkedList<SpectrumListener> listeners) {
            this.dispatcher = dispatcher;
            this.listeners = listeners;
        }

        @Override
        public void onDisconnected(SocketClient client) {
            // A client replaced by onReset() may still report its own end late; it must not
            // stop the stream of the client that replaced it.
            if (client != protocol) {
                return;
            }
            if (streaming) {
                SpectrumManager.getInstance().stopSpectrum();
                synchronized (listeners) {
                    for (SpectrumListener listener : listeners) {
                        listener.onDisconnect();
                    }
                }
            }
        }

        @Override
        public void onPacket(SocketClient client, Packet packet) {
            if (client != protocol) {
                return; // from a client that onReset() replaced
            }
            // Cases that break instead of returning fall through to the shared failure path at the
            // end of this method.
            switch (packet.command) {
                case 82:
                    if (streaming) {
                        // Frames are kept only while streaming, and a payload that does not parse
                        // is dropped.
                        SweepFrame frame = SweepFrame.parse(packet.payload);
                        if (frame != null) {
                            dispatcher.enqueue(frame);
                        }
                        return;
                    }
                    return;
                case 90:
                    if (streaming) {
                        SpectrumManager.getInstance().stopSpectrum();
                        synchronized (listeners) {
                            for (SpectrumListener listener : listeners) {
                                listener.onPortTaken();
                            }
                            return;
                        }
                    }
                    return;
                case 96:
                    if (connecting) {
                        // Set before the signal, so connect() sees true when it wakes.
                        streaming = true;
                        ConditionWaiter.signal(lock, condition);
                        return;
                    }
                    return;
                case 97:
                    if (connecting) {
                        // A 97 during connect is a refusal, handled by the failure path below.
                        break;
                    }
                    return;
                case 98:
                    if (streaming) {
                        SpectrumManager.getInstance().stopSpectrum();
                        synchronized (listeners) {
                            for (SpectrumListener listener : listeners) {
                                listener.onPortBusy();
                            }
                            return;
                        }
                    }
                    return;
                case 1048577:
                    if (connecting) {
                        // The relay refused the 1048576 request; this takes the failure path.
                        break;
                    }
                    return;
                case 1048578:
                    if (connecting) {
                        // The relay is ready, so the 89 request goes over the same client; if that
                        // send fails, the failure path runs.
                        if (!client.sendData(89, new byte[]{
                                SessionManager.getInstance().getChannel(), (byte) channel}, 5000)) {
                            break;
                        }
                        return;
                    }
                    return;
                case 1048579:
                case 1048580:
                case 1048581:
                case 1048582:
                    // Each of these four codes ends a live stream as a disconnect for listeners.
                    if (streaming) {
                        SpectrumManager.getInstance().stopSpectrum();
                        synchronized (listeners) {
                            for (SpectrumListener listener : listeners) {
                                listener.onDisconnect();
                            }
                        }
                        return;
                    }
                    return;
                default:
                    return;
            }
            // Failure path: stopSpectrum leaves streaming false and closes the socket, and the
            // signal wakes connect(), which then returns false.
            SpectrumManager.getInstance().stopSpectrum();
            ConditionWaiter.signal(lock, condition);
        }
    }

    /**
     * Delivers queued frames to listeners on its own thread, pacing passes about 50 ms apart.
     */
    private class DispatchThread implements Runnable {
        private LinkedList<SpectrumListener> listeners;
        /**
         * End time of the previous pass, used to pace the next one.
         */
        private long lastTick;
        private volatile boolean running;
        /**
         * True whenever no run loop is active; stop() polls it.
         */
        private volatile boolean finished;
        private final ConcurrentLinkedQueue<SweepFrame> queue;

        public DispatchThread(LinkedList<SpectrumListener> listeners) {
            new Random();
            queue = new ConcurrentLinkedQueue<SweepFrame>();
            lastTick = 0;
            running = false;
            // Starting as finished lets stop() return at once when no thread was ever started.
            finished = true;
            this.listeners = listeners;
        }


        public void start() {
            queue.clear();
            running = true;
            new Thread(this).start();
        }

        public void enqueue(SweepFrame item) {
            if (running) {
                // Keeps at most 11 frames, dropping the oldest first. At 11 queued, one is dropped
                // down to 10 and the new frame makes 11 again. Frames that arrive while not
                // running are discarded.
                while (queue.size() > 10) {
                    queue.poll();
                }
                queue.add(item);
            }
        }

        public void stop() {
            running = false;
            // Returns only after run() has left its loop and set finished, so no callback runs
            // after stopSpectrum goes on.
            while (!finished) {
                SystemClock.sleep(100);
            }
        }

        @Override
        public void run() {
            finished = false;
            try {
                while (running) {
                    // With several frames queued, the oldest is removed and delivered. A single
                    // frame is delivered but kept, so it repeats each pass until a newer one
                    // arrives. For example, [A] delivers A every pass; after B arrives, [A, B]
                    // delivers A and leaves [B].
                    if (queue.size() > 1) {
                        SweepFrame frame = queue.poll();
                        synchronized (listeners) {
                            for (SpectrumListener listener : listeners) {
                                listener.onEvent(frame);
                            }
                        }
                    } else if (queue.size() > 0) {
                        SweepFrame frame = queue.peek();
                        synchronized (listeners) {
                            for (SpectrumListener listener : listeners) {
                                listener.onEvent(frame);
                            }
                        }
                    }
                    // Delivery time counts toward the 50 ms. For example, lastTick 1000 and now
                    // 1030 give a 20 ms sleep. lastTick is not reset by start(), so the first pass
                    // after a restart does not wait.
                    if (System.currentTimeMillis() - lastTick < 50) {
                        long delay = 50 - (System.currentTimeMillis() - lastTick);
                        if(delay > 0) {
                            SystemClock.sleep(delay);
                        }
                    }
                    lastTick = System.currentTimeMillis();
                }
            } finally {
                // Set in finally, so even a listener exception lets a waiting stop() return.
                finished = true;
            }
        }
    }

    /**
     * Stops the stream when the session reports a reset (a server 4147, or a drop while logged
     * in).
     */
    private class ResetCallback implements ResetListener {
        @Override
        public void onReset() {
            SpectrumManager.getInstance().stopSpectrum();
        }
    }
}
