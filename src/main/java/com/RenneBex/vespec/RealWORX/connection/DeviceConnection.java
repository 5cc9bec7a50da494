/*
 * Holds the login session with the device through a singleton SocketClient whose ConnectionHandler
 * answers commands. On an active session, command 4145 makes the handler send the stored user name
 * and password as command 8198, and a one-byte 8198 reply logs in and stores the status code.
 * Failures and command 4146 end the session through stopSweep(). Three lock/condition pairs are
 * signalled separately: one for the login outcome, one after a ServerAddress payload, and one
 * after a RecentPort payload.
 */
package com.RenneBex.vespec.RealWORX.connection;

import app.update.discovery.Packet;
import app.update.discovery.SocketClient;
import app.update.discovery.SocketListener;
import lib.common.util.codec.ByteCodec;
import app.update.util.ConditionWaiter;
import com.RenneBex.vespec.RealWORX.storage.PacketBuilder;
import com.RenneBex.vespec.RealWORX.storage.RecentPort;
import com.RenneBex.vespec.RealWORX.storage.ServerAddress;

import java.util.LinkedList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DeviceConnection {
	private static DeviceConnection instance;
	public String host;
	private ConnectionHandler handler;
	private SocketClient protocol;
	
	private class ConnectionHandler implements SocketListener {
		/**
		 * Set from the one-byte 8198 reply. ConnectionManager forwards it in its reply to command
		 * 1048578.
		 */
		public byte statusCode;
		public String userName;
		public String password;
		public boolean loggedIn = false;
		public boolean active = false;
		public final Lock lock = new ReentrantLock();
		public final Condition condition = lock.newCondition();
		public final Lock responseLock = new ReentrantLock();
		public final Condition responseCondition = responseLock.newCondition();
		public final Lock ackLock = new ReentrantLock();
		public final Condition ackCondition = ackLock.newCondition();
		private boolean awaitingAck = false;
		public LinkedList<DisconnectListener> listeners = new LinkedList<DisconnectListener>();
		
		@Override
		public void onDisconnected(SocketClient sender) {
			// Notifies only while logged in and then clears the flag, so repeated callbacks notify
			// listeners once.
			if (loggedIn) {
				synchronized (listeners) {
					for (DisconnectListener listener : listeners) {
						listener.onDisconnect();
					}
				}
				loggedIn = false;
			}
		}
		
		@Override
		public void onPacket(SocketClient sender, Packet packet) {
			switch (packet.command) {
			case 4145:
				if (active) {
					// Set before sending, so an 8198 reply is accepted only after this request. It
					// is cleared again when the send fails.
					awaitingAck = true;
					if (!sender.sendData(8198,
							PacketBuilder.buildPayload(userName, password), 5000)) {
						awaitingAck = false;
						DeviceConnection.getInstance().stopSweep();
						ConditionWaiter.signal(lock, condition);
					}
				}
				break;
				
			case 8202:
				ServerAddress.parse(packet.payload);
				// Signals after ServerAddress.parse has consumed the payload. The RecentPort case
				// below does the same on its own lock.
				ConditionWaiter.signal(ackLock, ackCondition);
				break;
				
			case 8203:
				RecentPort.parse(packet.payload);
				ConditionWaiter.signal(responseLock, responseCondition);
				break;
				
			case 8198:
				if (active && awaitingAck) {
					awaitingAck = false;
					// A missing payload, or one of any length other than one byte, is a rejection.
					// For example, a two-byte reply stops the session and loggedIn stays false.
					if (packet.payload == null || packet.payload.length != 1) {
						DeviceConnection.getInstance().stopSweep();
					} else {
						statusCode = packet.payload[0];
						loggedIn = true;
					}
					// Signals on both the accept path and the reject path.
					ConditionWaiter.signal(lock, condition);
				}
				break;
				
			case 4146:
				if (active) {
					DeviceConnection.getInstance().stopSweep();
					ConditionWaiter.signal(lock, condition);
				}
				break;
				
			case 4147:
				synchronized (listeners) {
					for (DisconnectListener listener : listeners) {
						listener.onDisconnect();
					}
				}
				break;
				
			case 4151:
				// A null payload is skipped rather than decoded.
				if (packet.payload != null) {
					ByteCodec.decode(packet.payload);
				}
				break;
			}
		}
	}
	
	private DeviceConnection() {
		handler = new ConnectionHandler();
		protocol = new SocketClient(handler);
	}
	
	public static DeviceConnection getInstance() {
		if (instance == null) {
			instance = new DeviceConnection();
		}
		return instance;
	}
	
	/**
	 * Closes the socket only for an active session, but signals the login condition either way.
	 */
	public void disconnect() {
		if (handler.active) {
			protocol.disconnect();
		}
		ConditionWaiter.signal(handler.lock, handler.condition);
	}
	
	public void addListener(DisconnectListener listener) {
		synchronized (handler.listeners) {
			handler.listeners.add(listener);
		}
	}
	
	public byte getStatusCode() {
		return handler.statusCode;
	}
	
	public void removeListener(DisconnectListener listener) {
		synchronized (handler.listeners) {
			handler.listeners.remove(listener);
		}
	}
	
	public String getUserName() {
		return handler.userName;
	}
	
	public boolean isConnected() {
		return handler.loggedIn;
	}
	
	/**
	 * Clears loggedIn first. Because onDisconnected notifies only while loggedIn is set, a
	 * disconnect callback after this call does not notify listeners.
	 */
	public void stopSweep() {
		handler.loggedIn = false;
		protocol.sendCommand(4147, 500);
		protocol.closeSocket();
	}
}
