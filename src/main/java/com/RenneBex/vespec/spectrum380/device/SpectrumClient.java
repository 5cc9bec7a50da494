/*
 * Wraps a socket link to a spectrum device: a shared SpectrumClient opens a session, configures
 * and starts a sweep, and passes incoming frames to registered SpectrumListener objects. The
 * SocketClient hands each received packet to SessionHandler, which sets the session flags, wakes
 * the waiting startSession() and queues parsed spectra into FrameDispatcher. FrameDispatcher runs
 * on its own thread and delivers at most one frame per loop pass, paced to about 50 ms. All three
 * share one listener list, and every read or change of it is synchronized on that list.
 * startSession() must succeed before startSweep(), which refuses to run until the device has
 * acknowledged the session.
 */
package com.RenneBex.vespec.spectrum380.device;

import android.os.SystemClock;

import app.update.discovery.Packet;
import app.update.discovery.SocketClient;
import app.update.discovery.SocketListener;

import lib.common.util.codec.ByteCodec;
import app.update.util.ConditionWaiter;

import com.RenneBex.vespec.spectrum380.sweep.Spectrum;
import com.RenneBex.vespec.spectrum380.sweep.SpectrumSettings;

import java.util.LinkedList;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SpectrumClient {
	
    /**
     * Created on the first getInstance() call; SessionHandler resets the device through this
     * shared instance, not through the SpectrumClient that built it.
     */
    private static SpectrumClient instance;
    
    /**
     * Passed by reference to the dispatcher and session handler, so a listener added here is seen
     * by both.
     */
    private LinkedList<SpectrumListener> listeners;
    private FrameDispatcher dispatcher;
    private SessionHandler sessionHandler;
    private SocketClient protocol;
    
    public static SpectrumClient getInstance() {
    	if (instance == null) {
    		instance = new SpectrumClient();
    	}
    	
    	return instance;
    }
    
    /**
     * Passed to connect() with port 38001 by startSession(), so it must be set before a session
     * starts.
     */
    public String deviceName;
    
    public SpectrumClient() {
    	listeners = new LinkedList<SpectrumListener>();
    	dispatcher = new FrameDispatcher(listeners);
    	sessionHandler = new SessionHandler(dispatcher, listeners);
    	protocol = new SocketClient(sessionHandler);
    }
    
    /**
     * Stops the current link and installs a fresh SocketClient bound to the same session handler,
     * so a later startSession() connects through a new client.
     */
    public void close() {
    	protocol.stop();
    	protocol = new SocketClient(sessionHandler);
    }
    
    public void addListener(SpectrumListener listener) {
    	synchronized (listeners) {
	    	listeners.add(listener);
    	}
    }
    
    public void removeListener(SpectrumListener listener) {
    	synchronized (listeners) {
	    	listeners.remove(listener);
    	}
    }
    
    /**
     * The dispatcher is stopped and ready is cleared first, so 0xB4 packets are no longer queued;
     * stopThread() blocks until the frame loop has exited, and 1000 ms pass between the 0xB3 send
     * and closing the socket.
     */
    public void reset() {
    	dispatcher.stopThread();
    	sessionHandler.ready = false;
    	// Send a reset packet before closing the socket.
    	protocol.sendData(0xB3, ByteCodec.encodeInt(0, false), 5000);
    	SystemClock.sleep(1000);
    	protocol.closeSocket();
    }
    
    /**
     * Returns false at once while another startSession() is running; the finally block clears
     * inProgress again on every return path.
     */
    public boolean startSession() {
    	if (sessionHandler.inProgress) {
    		return false;
    	}
    	
    	sessionHandler.inProgress = true;
    	
    	try {
	    	// A session that was already acknowledged is torn down so the device gets a fresh
	    	// start request.
	    	if (sessionHandler.ready) {
	    		reset();
	    	}
	    	
	    	// After connecting, command 0x59 goes out with payload FF 00; a failed send ends the
	    	// attempt with false.
	    	if (protocol.connect(deviceName, 38001)) {
				if (!protocol.sendData(0x59, new byte[] {(byte) 0xFF, 0}, 5000)) {
		    		sessionHandler.ready = false;
		    		return false;
		    	}
	    	}
	    	
	    	// Wait for the device to answer the start request.
	    	ConditionWaiter.await(sessionHandler.lock, sessionHandler.condition, 8000L);
	    	
	    	// SessionHandler sets ready on reply 0x60 and signals; after a 0x61 reply, or a wait
	    	// that ends with no reply, ready is false and the link is reset before returning
	    	// false.
	    	if (!sessionHandler.ready) {
	    		reset();
	    	}
	    	
	    	return sessionHandler.ready;
    	} finally {
	    	sessionHandler.inProgress = false;
    	}
    }
    
    /**
     * The four sends run in this order and the first failure returns false with the frame thread
     * left stopped; only when all four succeed does the dispatcher start.
     */
    public boolean startSweep(SpectrumSettings setting) {
    	if (!sessionHandler.ready) {
    		return false;
    	}
    	
    	if (!protocol.sendData(0xAF, new byte[] {0}, 8000)) {
    		return false;
    	}
    	if (!protocol.sendData(0xB0, setting.encodeScale(), 8000)) {
    		return false;
    	}
    	if (!protocol.sendData(0xB1, setting.encodeStep(), 8000)) {
    		return false;
    	}
    	if (!protocol.sendData(0xB2, setting.toHeader(), 8000)) {
    		return false;
    	}
    	dispatcher.startThread();
    	return true;
    }
    
    /**
     * inProgress marks a running startSession() and ready marks an acknowledged session; together
     * they decide which packets are acted on.
     */
    private class SessionHandler implements SocketListener {
    	private FrameDispatcher dispatcher;
    	private LinkedList<SpectrumListener> listeners;
    	
    	public boolean inProgress = false;
    	public boolean ready = false;
    	public final Lock lock = new ReentrantLock();
    	public final Condition condition = lock.newCondition();
    	
        public SessionHandler(FrameDispatcher dispatcher, LinkedList<SpectrumListener> listeners) {
        	this.dispatcher = dispatcher;
        	this.listeners = listeners;
        }
        
		@Override
		public void onDisconnected(SocketClient client) {
			// A drop only matters for an acknowledged session; the link is reset before listeners
			// hear onConnectionLost().
			if (ready) {
				SpectrumClient.getInstance().reset();
				synchronized (listeners) {
					for (SpectrumListener listener : listeners) {
						listener.onConnectionLost();
					}
				}
			}
		}

		@Override
		public void onPacket(SocketClient client, Packet packet) {
			// Only 0x60 and 0x61 reach the signal at the end, and only while a start is in
			// progress; 0x5A and 0x62 reset an active session and notify listeners, 0xB4 carries
			// spectrum data, and every other command is ignored.
			switch (packet.command) {
			case 0x60:
				if (inProgress) {
					ready = true;
	    		}
				else {
					return;
				}
				break;
			case 0x61:
				if (inProgress) {
	    			SpectrumClient.getInstance().reset();
	    		}
				else {
					return;
				}
				break;
			case 0x5A:
				if (ready) {
	    			SpectrumClient.getInstance().reset();
					synchronized (listeners) {
	    				for (SpectrumListener listener : listeners) {
	    					listener.onReset();
	    				}
	    				return;
					}
	    		}
				else {
					return;
				}
			case 0x62:
				if (ready) {
	    			SpectrumClient.getInstance().reset();
					synchronized (listeners) {
	    				for (SpectrumListener listener : listeners) {
	    					listener.stop();
	    				}
	    				return;
					}
	    		}
				else {
					return;
				}
			case 0xB4:
    			if (ready) {
    				// Payloads that Spectrum.parse() turns into null are dropped.
    				Spectrum spectrum = Spectrum.parse(packet.payload);
    				if (spectrum != null) {
    					dispatcher.enqueue(spectrum);
    				}
    			}
				return;
			default:
				return;
			}
			
			// Wake up the waiting startSession().
			ConditionWaiter.signal(lock, condition);
		}
    }
    
    /**
     * running asks the loop to continue and stopped reports that run() has ended; both are
     * volatile because stopThread() and run() touch them from different threads.
     */
    private class FrameDispatcher implements Runnable {
    	private final Random random = new Random();
    	private final ConcurrentLinkedQueue<Spectrum> frames = new ConcurrentLinkedQueue<Spectrum>();
    	private LinkedList<SpectrumListener> listeners;
    	private long lastTick = 0;
        private volatile boolean running = false;
        private volatile boolean stopped = true;
    	
        public FrameDispatcher(LinkedList<SpectrumListener> listeners) {
        	this.listeners = listeners;
        }
        
    	public void startThread() {
    		frames.clear();
    		running = true;
    		new Thread(this).start();
    	}
    	
    	public void enqueue(Spectrum frame) {
    		if (running) {
    			// Bounds the queue: with 11 frames queued one is polled to leave 10, then the new
    			// one makes 11 again, so the oldest frames are discarded when listeners fall
    			// behind.
    			while (frames.size() > 10) {
    				frames.poll();
    			}
    			frames.add(frame);
    		}
    	}
    	
    	/**
    	 * Polls every 100 ms until run() sets stopped in its finally block.
    	 */
    	public void stopThread() {
    	    running = false;
    	    
    	    // Do not return before run() is done.
    	    while (!stopped) {
    	    	SystemClock.sleep(100);
    	    }
    	}
    	
		@Override
		public void run() {
    		stopped = false;

    		try {
		        while (running) {
		    		// With more than one frame queued the oldest is removed and delivered; a
		    		// single remaining frame stays queued, so listeners keep getting frames until
		    		// newer data arrives.
		    		if (frames.size() > 1) {
		    			Spectrum frame = frames.poll();
		    			
		    			synchronized (listeners) {
			    			for (SpectrumListener listener : listeners) {
		    					listener.onFrame(frame);
			    			}
		    			}
		    		}
		    		else if (frames.size() > 0) {
		    			Spectrum frame = frames.peek();
		    			
		    			// Repeat the last frame with random jitter scaled by the step index.
		    			float range;
		    			
		    			// Any stepIndex outside 0 to 2 takes the 0.3 range of case 3.
		    			switch (frame.settings.stepIndex) {
		    			case 0:
		    				range = 1;
		    				break;
		    			case 1:
		    				range = .6f;
		    				break;
		    			case 2:
		    				range = .5f;
		    				break;
		    			default:
		    			case 3:
		    				range = .3f;
		    				break;
		    			}
		    			// Each value moves by less than range in a direction picked by coin flip;
		    			// with stepIndex 1 a value of -40.0 ends up between -40.6 and -39.4.
		    			int length = frame.values.length;
		    			float[] values = new float[length];
		    			for (int i = 0; i < length; i++) {
		    				if (random.nextInt(2) < 1) {
		    					values[i] = frame.values[i] + random.nextFloat() * range;
		    				}
		    				else {
		    					values[i] = frame.values[i] - random.nextFloat() * range;
		    				}
		    			}
		    			
		    			Spectrum newFrame = new Spectrum(frame.settings, values);
		    			
		    			synchronized (listeners) {
			    			for (SpectrumListener listener : listeners) {
				    			listener.onFrame(newFrame);
			    			}
		    			}
		    		}
		    		
					// If the previous pass ended 30 ms ago the loop sleeps 20 ms; lastTick starts
					// at 0, so the first pass does not wait.
					if (System.currentTimeMillis() - lastTick < 50) {
						long sleep = 50 - (System.currentTimeMillis() - lastTick); 
						if (sleep > 0) {
							SystemClock.sleep(sleep);
						}
					}
					lastTick = System.currentTimeMillis();
		        }
    		}
    		finally {
    			// Set in finally so stopThread() is released even if a listener throws.
    			this.stopped = true;
    		}
    	}
    }
}
