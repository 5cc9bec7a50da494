/*
 * Runs a second socket session next to DeviceConnection and passes its events to FrameListeners.
 * MessageHandler reacts to incoming commands. It marks the session active, answers status
 * requests, and on ending commands tears the session down through disconnect() and tells listeners
 * to pause, refresh or resume. DataDispatchThread's loop drains a frame queue at a paced rate and
 * hands each frame to every listener. Both inner classes share the listeners list and synchronize
 * on it, and DeviceConnection's disconnect notifications also lead into disconnect().
 */
package com.RenneBex.vespec.RealWORX.connection;

import android.os.SystemClock;

import app.update.discovery.Packet;
import app.update.discovery.SocketClient;
import app.update.discovery.SocketListener;
import lib.common.util.codec.ByteCodec;
import app.update.util.ConditionWaiter;
import com.RenneBex.vespec.RealWORX.storage.SpectrumFrame;

import java.util.LinkedList;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ConnectionManager {
	private static ConnectionManager instance;
	/**
	 * Sent with command 81 on disconnect. It is also sent, cut to one byte, in the reply to
	 * command 1048578.
	 */
	public int band = 0;
	public int startBand = 0;
	public String ipAddress;
	private MessageHandler messageHandler;
	/**
	 * Shared by reference with both inner classes, which iterate it inside synchronized
	 * (listeners), so any change to it must lock the same object.
	 */
	private LinkedList<FrameListener> listeners = new LinkedList<FrameListener>();
	private DataDispatchThread dispatchThread;
	private SocketClient protocol;
	
	private class MessageHandler implements SocketListener {
		private LinkedList<FrameListener> listeners;
		/**
		 * While false, command 96 does not activate the session, and commands 97, 1048577 and
		 * 1048578 do not count as failures.
		 */
		public boolean ready = false;
		/**
		 * Set by command 96 and cleared by disconnect(). The teardown-and-notify paths run only
		 * while it is set, so a second ending command after disconnect does nothing.
		 */
		public boolean active = false;
		public final Lock lock = new ReentrantLock();
		public final Condition condition  = lock.newCondition();
		
		public MessageHandler(DataDispatchThread dispatchThread, LinkedList<FrameListener> listeners) {
			this.listeners = listeners;
		}
		
		@Override
		public void onDisconnected(SocketClient sender) {
			if (active) {
				ConnectionManager.getInstance().disconnect();
				synchronized (listeners) {
					for (FrameListener listener : listeners) {
						listener.onPause();
					}
				}
			}
		}

		@Override
		public void onPacket(SocketClient sender, Packet packet) {
			boolean failed = false;
			switch (packet.command) {
			case 96:
				if (ready) {
					active = true;
					ConditionWaiter.signal(lock, condition);
				}
				break;
				
			case 97:
				failed = ready;
				break;
				
			case 98:
				if (active) {
					ConnectionManager.getInstance().disconnect();
					synchronized (listeners) {
						for (FrameListener listener : listeners) {
							listener.onRefresh();
						}
					}
				}
				break;
				
			case 1048577:
				failed = ready;
				break;
				
			case 1048578:
				// Replies with command 89 and a two-byte payload: DeviceConnection's status code,
				// then band cast to a byte. For example, band 300 is sent as 44, its low 8 bits.
				// The reply counts as failed only when ready is set and sendData returns false.
				failed = ready && !sender.sendData(89,
						new byte[] { DeviceConnection.getInstance().getStatusCode(), (byte) band },
						5000);
				break;
				
			case 1048579:
			case 1048580:
			case 1048581:
			case 1048582:
				// These four commands share one pause path, and command 90 below is the same path
				// with onResume instead.
				if (active) {
					ConnectionManager.getInstance().disconnect();
					synchronized (listeners) {
						for (FrameListener listener : listeners) {
							listener.onPause();
						}
					}
				}
				break;
				
			case 90:
				if (active) {
					ConnectionManager.getInstance().disconnect();
					synchronized (listeners) {
						for (FrameListener listener : listeners) {
							listener.onResume();
						}
					}
				}
				break;
			}
			// This is the failure path for 97, 1048577 and a failed 1048578 reply. It disconnects
			// first and then signals the same lock and condition that command 96 uses, with active
			// left false by disconnect().
			if (failed) {
				ConnectionManager.getInstance().disconnect();
				ConditionWaiter.signal(lock, condition);
			}
		}
	}
	
	private class DataDispatchThread implements Runnable {
		private final Random random = new Random();
		private final ConcurrentLinkedQueue<SpectrumFrame> pending = new ConcurrentLinkedQueue<SpectrumFrame>();
		/**
		 * Starts at 0, so the first pass never sleeps.
		 */
		private long lastRunTime = 0;
		private boolean running = false;
		private boolean idle = true;
		private LinkedList<FrameListener> listeners;
		
		public DataDispatchThread(LinkedList<FrameListener> listeners) {
			this.listeners = listeners;
		}
		
		/**
		 * Clears running and blocks the caller, polling every 100 ms, until run() leaves its loop.
		 * If run() is not executing, idle is already true and the method returns at once.
		 */
		public void stopAndWait() {
			running = false;
			while (!idle) {
				SystemClock.sleep(100);
			}
		}
		
		@Override
		public void run() {
			idle = false;
			try {
				while (running) {
					// With two or more frames queued, the oldest is removed and sent, so the
					// backlog shrinks by one per pass. A single frame stays queued and is re-sent
					// on each pass.
					if (pending.size() > 1) {
						SpectrumFrame frame = pending.poll();
						synchronized(listeners) {
							for (FrameListener listener : listeners) {
								listener.onFrame(frame);
							}
						}
					} else if (pending.size() > 0) {
						// only one frame queued: publish it again with random noise added
						SpectrumFrame tail = pending.peek();
						float[] modified = new float[tail.data.length];
						// Each sample moves up or down with equal odds by a uniform amount in [0,
						// 1.5). For example, 10.0 becomes a value in (8.5, 11.5).
						for (int i = 0; i < modified.length; ++i) {
							if (random.nextInt(2) < 1) {
								modified[i] = tail.data[i] + (random.nextFloat() * 1.5f);
							} else {
								modified[i] = tail.data[i] - (random.nextFloat() * 1.5f);
							}
						}
						SpectrumFrame frame = new SpectrumFrame(tail.width, tail.height, tail.settings, modified);
						synchronized(listeners) {
							for (FrameListener listener : listeners) {
								listener.onFrame(frame);
							}
						}
					}
					// dispatch at most once every 50 ms
					if (System.currentTimeMillis() - lastRunTime < 50) {
						// If the previous pass ended 20 ms ago, this sleeps 30 ms. The time > 0
						// check covers the clock moving past 50 ms between the two reads.
						long time = 50 - (System.currentTimeMillis() - lastRunTime);
						if (time > 0) {
							SystemClock.sleep(time);
						}
					}
					lastRunTime = System.currentTimeMillis();
				}
			} finally {
				// Runs even if a listener throws, so stopAndWait() is not left polling forever.
				idle = true;
			}
		}
	}
	
	/**
	 * Registered with DeviceConnection in the constructor, so its disconnect notifications also
	 * end this session.
	 */
	private class ManagerDisconnectListener implements DisconnectListener {
		@Override
		public void onDisconnect() {
			ConnectionManager.getInstance().disconnect();
		}
	}
	
	/**
	 * The dispatch thread is built before the handler that receives it, and the handler before the
	 * SocketClient that reports to it.
	 */
	public ConnectionManager() {
		dispatchThread = new DataDispatchThread(listeners);
		messageHandler = new MessageHandler(dispatchThread, listeners);
		protocol = new SocketClient(messageHandler);
		DeviceConnection.getInstance().addListener(new ManagerDisconnectListener());
	}

	/**
	 * Created on first call. Every handler path reaches the manager through this method.
	 */
	public static ConnectionManager getInstance() {
		if (instance == null) {
			instance = new ConnectionManager();
		}
		return instance;
	}
	
	/**
	 * Blocks its caller while the dispatch loop stops and then for a fixed 1 s before closing the
	 * socket. Because MessageHandler calls it from onPacket, that callback thread is held for the
	 * same time.
	 */
	public void disconnect() {
		dispatchThread.stopAndWait();
		messageHandler.active = false;
		protocol.sendData(81, ByteCodec.encodeInt(band, true), 5000);
		SystemClock.sleep(1000);
		protocol.closeSocket();
	}
}
