/*
 * Runs a TCP client for the 32-byte header protocol, with two threads started in the constructor.
 * A SocketReader blocks until connect opens a socket, then reads headers and payloads; a
 * PacketDispatcher takes verified custom packets off a queue and hands them to the listener.
 * connect succeeds only after the reader sees a heartbeat (command 2) within 3 seconds. sendPacket
 * writes a signed packet and waits for command 0, while command 1 makes the reader resend it. The
 * caller thread and the reader thread share the reader's stream fields, its flags and three
 * lock/condition pairs (read, ack, heartbeat).
 */
package app.update.discovery;

import android.os.SystemClock;

import lib.common.util.codec.ByteCodec;
import lib.common.util.codec.SizedBufferPool;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class SocketClient {
    private Socket socket;

    private PacketDispatcher dispatcher;
    private SocketReader reader;

    /**
     * Set by disconnect while a connect is running; connect checks it after each blocking step and
     * returns false.
     */
    private boolean aborted = false;
    /**
     * Starts true so that disconnect does not wait when no connect is in progress; it is false
     * only inside connect's try block.
     */
    private boolean connectFinished = true;

    public SocketClient(SocketListener listener) {
        if(listener == null) {
            throw new IllegalArgumentException("listener can not be null");
        }

        // The reader is given the dispatcher so it can queue packets and take pooled Packet
        // objects from it.
        dispatcher = new PacketDispatcher(listener);
        reader = new SocketReader(dispatcher, listener);

        Thread dispatcherThread = new Thread(dispatcher);
        dispatcherThread.start();
        Thread readerThread = new Thread(reader);
        // NORM_PRIORITY + 2 puts the reader at priority 7.
        readerThread.setPriority(Thread.NORM_PRIORITY + 2);
        readerThread.start();
    }

    public void disconnect() {
        // a connect under way is aborted and waited for; the socket is closed either way
        if(!connectFinished) {
            aborted = true;
        }

        // Wakes a connect parked on the 3-second heartbeat wait, so it sees aborted and returns
        // instead of running out the timeout.
        reader.heartbeatLock.lock();
        try {
            reader.heartbeatReady.signalAll();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            reader.heartbeatLock.unlock();
        }

        // Polls every 100 ms until connect's finally sets connectFinished, so the socket is closed
        // only after connect has stopped assigning to it.
        while(true) {
            if(connectFinished) {
                break;
            }
            SystemClock.sleep(100);
        }

        closeSocket();
    }

    public boolean sendCommand(int cmd, int timeout) {
        // Null data sends a header-only packet whose payload length is 0.
        return sendPacket(cmd, null, 0, 0, timeout);
    }

    public boolean sendData(int cmd, byte[] data, int timeout) {
        if(data == null) {
            return sendPacket(cmd, data, 0, 0, timeout);
        } else {
            return sendPacket(cmd, data, 0, data.length, timeout);
        }
    }

    /**
     * Builds the header plus payload and overwrites the signature block with a digest of
     * everything from byte 16 on. It then writes the packet and blocks up to timeout ms for an
     * ack. It returns false when there is no output stream, when the socket is not connected, when
     * no ack arrives in time, or on any exception.
     */
    public boolean sendPacket(int cmd, byte[] data, int offset, int length, int timeout) {
        if(reader.output == null) {
            return false;
        }

        if(!socket.isConnected()) {
            return false;
        }

        try {
            byte[] pending = null;

            if(data == null) {
                pending = reader.bufferPool.obtain(32);
                if(pending == null) {
                    pending = new byte[32];
                }

                // The header comes from HeaderCodec's pool, so it is copied into pending and its
                // array is handed back at once.
                byte[] tmp = HeaderCodec.buildHeader(Signature.signatureBytes, 0, cmd, null);
                System.arraycopy(tmp, 0, pending, 0, 32);
                HeaderCodec.recycleBuffer(tmp);

                // The digest covers bytes 16-31 (tag, length, command), and its result is copied
                // over the start of the signature block.
                tmp = ByteCodec.digest(pending, 16, pending.length - 16);
                System.arraycopy(tmp, 0, pending, 0, tmp.length);
            } else {
                // For example, offset 10 and length 20 on 25 bytes of data give 30 > 25, so this
                // throws; the catch below turns that into false.
                if(offset + length > data.length) {
                    throw new IllegalArgumentException("invalid offset and length.");
                }

                // A 100-byte payload gives a 132-byte buffer, with the payload starting at byte
                // 32.
                pending = reader.bufferPool.obtain(32 + length);
                if(pending == null) {
                    pending = new byte[32 + length];
                }

                byte[] tmp = HeaderCodec.buildHeader(Signature.signatureBytes, length, cmd, null);
                System.arraycopy(tmp, 0, pending, 0, 32);
                HeaderCodec.recycleBuffer(tmp);
                System.arraycopy(data, offset, pending, 32, length);

                // This signature covers the tag, length and command plus the whole payload:
                // pending.length - 16 bytes starting at 16.
                tmp = ByteCodec.digest(pending, 16, pending.length - 16);
                System.arraycopy(tmp, 0, pending, 0, tmp.length);
            }

            // ackLock is held across both the write and the await, so the reader's ack handler,
            // which needs the same lock, cannot signal before this thread is waiting. await
            // releases the lock while blocked.
            reader.ackLock.lock();
            try {
                reader.ackReceived = false;
                // Kept so that a command-1 reply can make the reader write it again, and a
                // command-0 reply can return it to bufferPool.
                reader.lastSent = pending;
                reader.write(pending);
                // await's own return value is ignored. Only ackReceived decides the result, so a
                // timeout or a wakeup without an ack both yield false.
                reader.ackReady.await(timeout, TimeUnit.MILLISECONDS);
                return reader.ackReceived;
            } finally {
                reader.ackLock.unlock();
            }
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean connect(String serverName, int port) {
        // A missing or unconnected socket clears any stale heartbeat flag; a heartbeat already
        // seen on a live socket means the client is connected, and the call returns false.
        if(socket == null || !socket.isConnected()) {
            reader.heartbeatReceived = false;
        }

        if(reader.heartbeatReceived) {
            return false;
        }

        try {
            connectFinished = false;
            aborted = false;

            socket = new Socket();
            socket.setSendBufferSize(65536);
            socket.setReceiveBufferSize(131072);
            socket.setKeepAlive(true);
            // The connect attempt is given 3000 ms.
            socket.connect(new InetSocketAddress(serverName, port), 3000);

            if(aborted) {
                return false;
            }

            if(socket.isConnected()) {
                // Streams are assigned before connected is set and the reader is woken, because
                // the reader reads input as soon as it resumes.
                reader.input = socket.getInputStream();
                reader.output = socket.getOutputStream();
                reader.connected = true;

                reader.readLock.lock();
                try {
                    reader.readReady.signalAll();
                } catch(Exception e) {

                } finally {
                    reader.readLock.unlock();
                }

                if(aborted) {
                    return false;
                }

                // The heartbeat may already have been handled before this thread takes
                // heartbeatLock, so the flag is checked first rather than waiting for a signal
                // already sent.
                if(reader.heartbeatReceived) {
                    return true;
                }

                // once connected, a heartbeat packet must be received.
                // if no feedback after 3 seconds, disconnect and return false.
                reader.heartbeatLock.lock();
                try {
                    // The wait also ends early when disconnect signals, so aborted and
                    // heartbeatReceived are checked afterward to decide between giving up, success
                    // and closing.
                    reader.heartbeatReady.await(3000, TimeUnit.MILLISECONDS);

                    if(aborted) {
                        return false;
                    }

                    if(reader.heartbeatReceived) {
                        return true;
                    }

                    closeSocket();
                    return false;
                } catch(Exception e) {
                    e.printStackTrace();
                    if(reader.heartbeatReceived) {
                        return true;
                    } else {
                        closeSocket();
                        return false;
                    }
                } finally {
                    reader.heartbeatLock.unlock();
                }
            } else {
                return false;
            }
        } catch(Exception e) {
            e.printStackTrace();
            closeSocket();
            return false;
        } finally {
            // This runs on every exit, including the early returns, and releases disconnect's
            // polling loop.
            connectFinished = true;
        }
    }

    /**
     * Clears both running flags and wakes both threads: the reader from its wait for a connection,
     * and the dispatcher from queue.take.
     */
    public void stop() {
        reader.running = false;
        reader.readLock.lock();
        try {
            reader.readReady.signalAll();
        } catch(Exception e) {

        } finally {
            reader.readLock.unlock();
        }

        dispatcher.running = false;
        try {
            // The empty packet only unblocks take; the dispatcher's running check drops it before
            // it reaches the listener.
            dispatcher.queue.put(new Packet());
        } catch(Exception e) {

        }
    }

    /**
     * Each shutdown and close has its own try, so one failure does not skip the rest. The fields
     * are nulled so that sendPacket sees no output and returns false.
     */
    public void closeSocket() {
        try {
            if(socket != null) {
                socket.shutdownInput();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        try {
            if(socket != null) {
                socket.shutdownOutput();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        try {
            if(reader.input != null) {
                reader.input.close();
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            reader.input = null;
        }

        try {
            if(reader.output != null) {
                reader.output.close();
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            reader.output = null;
        }

        try {
            if(socket != null) {
                socket.close();
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            socket = null;
        }

        // wait until the dispatcher has taken all queued packets, or has stopped taking them
        while(true) {
            // The loop polls every 500 ms and ends when the queue is empty or the dispatcher has
            // stopped.
            if(dispatcher.queue.isEmpty() || !dispatcher.running) {
                break;
            }
            SystemClock.sleep(500);
        }

        // Cleared last, so on its next loop the reader parks on readReady until connect sets
        // connected again.
        reader.heartbeatReceived = false;
        reader.connected = false;
    }

    /**
     * Consumer thread that passes queued packets to listener.onPacket, so listener code runs on
     * this thread rather than the reader's.
     */
    private class PacketDispatcher implements Runnable {
        private SocketListener listener;

        public LinkedBlockingQueue<Packet> queue = new LinkedBlockingQueue<Packet>();
        /**
         * Packet objects are pooled by payload length, and the reader obtains one by the incoming
         * length.
         */
        public SizedBufferPool<Packet> bufferPool = new SizedBufferPool<Packet>(10);
        public boolean running= true;

        public PacketDispatcher(SocketListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            while(running) {
                Packet packet = null;
                try {
                    packet = queue.take();
                } catch(Exception e) {
                    e.printStackTrace();
                }

                // running is checked again so that the wake-up packet put by stop is never
                // delivered.
                if(running && packet != null) {
                    listener.onPacket(SocketClient.this, packet);
                    // The packet goes back to the pool once onPacket returns and can be handed out
                    // for a later read, so the listener must not keep it. Packets without a
                    // payload are not pooled.
                    if(packet.payload != null) {
                        bufferPool.recycle(packet.payload.length, packet);
                    }
                }
            }
        }
    }

    /**
     * Loops over: wait for a connection, read a header, check the tag, read the payload, then act
     * on the command. Commands 0, 1 and 2 are handled here, and only verified custom packets are
     * queued.
     */
    private class SocketReader implements Runnable {
        private PacketDispatcher packetDispatcher;
        private SocketListener listener;

        public InputStream input;
        public OutputStream output;

        public boolean running = true;

        public boolean connected = false;
        public final Lock readLock = new ReentrantLock();
        public final Condition readReady = readLock.newCondition();

        public final Lock ackLock = new ReentrantLock();
        public final Condition ackReady = ackLock.newCondition();
        public boolean ackReceived = false;

        /**
         * Holds outgoing buffers: sendPacket obtains from it, and the ack handler recycles
         * lastSent into it.
         */
        public SizedBufferPool<byte[]> bufferPool = new SizedBufferPool<byte[]>(10);

        public final Lock heartbeatLock = new ReentrantLock();
        public final Condition heartbeatReady = heartbeatLock.newCondition();
        public boolean heartbeatReceived = false;

        public byte[] lastSent;

        /**
         * Reused across custom packets as long as the required size stays the same.
         */
        private byte[] replyBuffer = null;

        public SocketReader(PacketDispatcher dispatcher, SocketListener listener) {
            this.packetDispatcher = dispatcher;
            this.listener = listener;
        }

        /**
         * Replies with command 0 on success or 1 on failure, passing tag as the 16-byte signature
         * block. buildHeader skips a tag that is null or not 16 long, so that block keeps the
         * pooled array's old bytes.
         */
        private void sendAck(boolean success, byte[] tag) {
            int cmd = 1;
            if(success) {
                cmd = 0;
            }

            try {
                byte[] buffer = HeaderCodec.buildHeader(Signature.signatureBytes, 0, cmd, tag);
                write(buffer);
                HeaderCodec.recycleBuffer(buffer);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Synchronized so that sendPacket's writes, acks and resends from different threads do not
         * interleave bytes on the stream.
         */
        public synchronized void write(byte[] data) {
            if(data    == null) {
                return;
            }

            if(output != null) {
                try {
                    output.write(data);
                    output.flush();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void run() {
            byte[] header = new byte[32];
            
            while(running) {
                if(!connected) {
                    readLock.lock();
                    try {
                        // The loop rechecks the flags after each wakeup; connect and stop are the
                        // callers that signal readReady.
                        while(!connected && running) {
                            readReady.await();//signals when socket connected
                        }
                    } catch (Exception e) {

                    } finally {
                        readLock.unlock();
                    }
                }

                if(!running) {
                    return;
                }

                //read 32 bytes header first
                int offset = 0;
                // read may return fewer bytes than asked, so the loop runs until 32. At end of
                // stream count is -1: 20 bytes read then -1 leaves offset at 19, which fails the
                // check below.
                while(offset < 32) {
                    try {
                        int count = input.read(header, offset, 32 - offset);
                        offset += count;
                        if(count == -1) {
                            break;
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }

                if(offset == 32) {
                    // verify the header, if success send ACK back to the server, or send reply (if exist).
                }  else {
                    closeSocket();
                    listener.onDisconnected(SocketClient.this);
                    continue;//read broken, wait for the next connection
                }

                // verify header to see if need further reading
                if(!HeaderCodec.verifyTag(header, Signature.signatureBytes)) {
                    continue;//invalid tag, skip it
                }

                int lenPayload = HeaderCodec.getPayloadLength(header);
                if(lenPayload < 0) {
                    closeSocket();
                    listener.onDisconnected(SocketClient.this);
                    continue;//invalid payload length
                }
                // A longer payload is skipped on the stream so that the next read starts at the
                // following header.
                if(lenPayload > 65503) {
                    try {
                        new DataInputStream(input).skipBytes(lenPayload);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                    continue;//payload too large, skip it
                }

                // A pooled Packet may already carry a payload array of this length; a new one gets
                // an array sized lenPayload.
                Packet packet = packetDispatcher.bufferPool.obtain(lenPayload);
                if(packet == null) {
                    packet = new Packet();
                }
                if(lenPayload > 0) {
                    if(packet.payload == null) {
                        packet.payload = new byte[lenPayload];
                    }
                    int actualRead = 0;
                    // Same partial-read loop as for the header, now over the payload.
                    while(actualRead < lenPayload) {
                        try {
                            int count = input.read(packet.payload, actualRead, lenPayload - actualRead);
                            actualRead += count;
                            if(count == -1) {
                                break;
                            }
                        } catch(Exception e) {
                            e.printStackTrace();
                            closeSocket();
                            listener.onDisconnected(SocketClient.this);
                            // Returns instead of continuing, so the reader thread ends here.
                            return;//read broken
                        }
                    }

                    if(actualRead != lenPayload) {
                        closeSocket();
                        listener.onDisconnected(SocketClient.this);
                        continue;//read broken, wait for the next connection
                    }
                } else {
                    // A zero-length packet gets a fresh Packet in place of whatever the pool
                    // returned.
                    packet = new Packet();
                }

                packet.command = HeaderCodec.getCommand(header);

                if(packet.command == 0) {//ack complete
                    ackLock.lock();
                    try {
                        if(lastSent != null) {
                            // The acknowledged packet's buffer goes back to bufferPool for the
                            // next sendPacket.
                            bufferPool.recycle(lastSent.length, lastSent);
                        }
                        ackReceived = true;
                        ackReady.signalAll();
                    } finally {
                        ackLock.unlock();
                    }
                } else if(packet.command == 1) {//ack failed, resend
                    write(lastSent);
                } else if(packet.command == 2) {//heartbeat
                    heartbeatLock.lock();
                    try {
                        heartbeatReceived = true;
                        heartbeatReady.signalAll();
                    } finally {
                        heartbeatLock.unlock();
                    }
                } else {//custom
                    try {
                        if(replyBuffer == null) {
                            // The buffer holds header bytes 16-31 plus the payload, 32 +
                            // lenPayload - 16 bytes in all; a 100-byte payload gives 116.
                            replyBuffer = new byte[32 + lenPayload - 16];
                        } else if(replyBuffer.length != (32 + lenPayload - 16)) {
                            replyBuffer = new byte[32 + lenPayload - 16];
                        }

                        System.arraycopy(header, 16, replyBuffer, 0, 16);
                        if(lenPayload > 0) {
                            System.arraycopy(packet.payload, 0, replyBuffer, 16, lenPayload);
                        }
                        // The digest covers the tag, length, command and payload, the same span
                        // sendPacket signs; it is then compared with header bytes 0-15.
                        byte[] md5 = ByteCodec.digest(replyBuffer, 0, replyBuffer.length);

                        if(HeaderCodec.verifySignature(header, md5)) {
                            // On a match md5 equals the received signature and is echoed in the
                            // ack, and only then is the packet queued for the dispatcher.
                            sendAck(true, md5);
                            packetDispatcher.queue.put(packet);
                        } else {
                            // copyHeaderPrefix overwrites md5 with the received signature block
                            // when md5 is 16 bytes long, so the failure ack echoes the signature
                            // that came in.
                            sendAck(false, HeaderCodec.copyHeaderPrefix(header, md5));
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
