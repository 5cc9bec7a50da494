/*
 * Keeps one TCP connection to a device and matches its framed replies to requests by sequence
 * number. connect starts a reader thread that polls the socket every 50 ms, parses each frame and
 * hands it to the ResponseCollector registered under the frame's sequence in pending. sendRequest
 * registers a collector, stamps the message with the current sequence and then advances it.
 * sendAndCollect blocks until that collector finishes, while sendAsync returns at once and leaves
 * replies to the Handler. The ReentrantLock is shared by the reader thread and the drain in
 * sendAndCollect, so the two never read the stream at the same time.
 */
package app.network.client;

import android.os.Handler;
import android.util.Log;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class RealWorxClient
{
	private static RealWorxClient instance = null;

	public static int sendBufferSize = 65536;
	public static int receiveBufferSize = 1024 * 128;
	public static int timeoutMillis = 5000;

	private String host;
	/**
	 * Next sequence number, starting at 0x30 and kept in 0..255 by sendRequest; it is also the key
	 * into pending.
	 */
	private int sequence = 0x30;
	/**
	 * Collectors keyed by the sequence their request was sent with; the reader thread looks
	 * replies up here.
	 */
	private Map<Integer, ResponseCollector> pending = Collections.synchronizedMap(new LinkedHashMap<Integer, ResponseCollector>());

	private Socket socket = null;
	private InputStream input = null;
	private OutputStream output = null;
	private Thread readerThread = null;
	private ReentrantLock lock = new ReentrantLock();

	/**
	 * Two-character id sent in every message; setDeviceId pads it and disconnect sets it back to
	 * "99".
	 */
	private String deviceId = "99";

	public int	port = 3015;

	public static RealWorxClient getInstance()
	{
		if (instance == null)
		{
			instance = new RealWorxClient();
		}

		return instance;
	}

	private RealWorxClient()
	{
	}
	
	/**
	 * 장비에 연결을 수행한다.
	 * 
	 * @return 연결 성공여부
	 */
	public boolean connect()
	{
		// Reconnecting closes the old socket first. That also ends the old reader thread, because
		// it loops only while input is non-null.
		if (isConnected())
		{
			disconnect();
		}

		try
		{
			socket = new Socket();
			socket.setSendBufferSize(sendBufferSize);
			socket.setReceiveBufferSize(receiveBufferSize);
			socket.setKeepAlive(true);

			String realHost = new String(host);

			if (realHost.startsWith("http://"))
			{
				realHost = realHost.replaceFirst("http://", "");
			}
			else if (realHost.startsWith("https://"))
			{
				realHost = realHost.replaceFirst("https://", "");
			}

			// If no connection is made within timeoutMillis this throws, and the catch below
			// returns false.
			socket.connect(new InetSocketAddress(realHost, port), timeoutMillis);

			if (socket.isConnected())
			{
				input = socket.getInputStream();
				output = socket.getOutputStream();
				
				readerThread = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						while (input != null)
						{
							try
							{
								// Held while reading so sendAndCollect cannot drain bytes out of
								// the middle of a frame.
								lock.lock();
								// Nothing is read until at least 20 bytes are buffered; until then
								// the thread just sleeps and retries.
								if(input.available() >= 20)
								{
									byte[] header = new byte[ProtocolMessage.HEADER_SIZE];
									if(input.read(header, 0, header.length) > 0)
									{
										// Frames are recognized by 1 and 2 as their first two
										// bytes.
										if(header[0] == 1 && header[1] == 2)
										{
											// The body length is three ASCII digits at header
											// offsets 12 to 14: '0','1','5' gives 15. A non-digit
											// throws, and the catch below logs it.
											int messageSize = Integer.parseInt(Character.toString((char)header[12]) + Character.toString((char)header[13]) + Character.toString((char)header[14]));
											// The buffer grows so the body lands right after the
											// header, and readFully blocks until all messageSize
											// bytes have arrived.
											header = Arrays.copyOf(header, ProtocolMessage.HEADER_SIZE + messageSize);
											
											new DataInputStream(input).readFully(header, ProtocolMessage.HEADER_SIZE, messageSize);
											if(messageSize > 0)
											{
												ProtocolMessage message = ProtocolMessage.parse(header, messageSize);
												
												if(message != null)
												{
													// A reply whose sequence has no collector is only
													// logged.
													if(pending.containsKey(message.sequence))
														pending.get(message.sequence).onMessage(message);
													else
														Log.d("Message","error m_sequnce");
												}
											}
										}
										else
										{
											// unrecognized header: read again without waiting
											continue;
										}
									}
								}
							}
							catch (Exception exread)
							{
								// Errors are logged and the loop keeps going; it stops only once
								// disconnect sets input to null.
								exread.printStackTrace();
							}
							finally
							{
								lock.unlock();
							}

							try
							{
								Thread.sleep(50);
							}
							catch (InterruptedException e)
							{
								e.printStackTrace();
							}
						}
					}
				});
				
				readerThread.start();
			}
			else
			{
				return false;
			}
		}
		catch (Exception e)
		{
			Log.e("RealWORXClient", "connect", e.fillInStackTrace());
			return false;
		}

		return true;
	}

	/**
	 * 메시지를 장치로 전송한다.
	 */
	public synchronized boolean sendRequest(String command, byte[] payload, ResponseCollector collector)
	{
		if (isConnected())
		{
			try
			{
				if (collector != null)
				{
					// The collector's own thread starts its timeout countdown before the request
					// goes out.
					new Thread(collector).start();
					// Registered under the sequence this message is about to carry, before the
					// increment below.
					pending.put(sequence, collector);
				}
				
				ProtocolMessage message = new ProtocolMessage(command, payload, deviceId, (byte)(sequence));
				// Wraps after 255, so 0xFF is followed by 0x00.
				sequence = (sequence + 1) & 0xFF;
				output.write(message.encode());
				output.flush();
			}
			catch (Exception e)
			{
				Log.e("RealWORXClient", "sendMessage", e.fillInStackTrace());
				return false;
			}
			return true;
		}

		return false;
	}

	/**
	 * 연결을 종료한다.
	 */
	public void disconnect()
	{
		try
		{
			if(socket != null)
			{
				// Shutting down both directions first makes a reader blocked in readFully fail
				// instead of waiting.
				socket.shutdownInput();
				socket.shutdownOutput();
			}
			
			if(input != null)
				input.close();
			
			if(output != null)
				output.close();
			
			if(socket != null)
				socket.close();
		}
		catch (Exception e)
		{
			Log.e("RealWORXClient", "disconnect", e.fillInStackTrace());
		}
		finally
		{
			// a shutdown that threw skipped the close above
			if(socket != null) try { socket.close(); } catch (Exception e) { Log.e("RealWORXClient", "disconnect", e); }
			input = null;
			output = null;
			socket = null;
			
			setDeviceId(99);
		}
	}

	/**
	 * 장치의 응답(ACK 또는 코드 6의 NAK)으로 사용 가능 여부를 확인한다.
	 */
	public boolean checkAvailable(Handler handler)
	{
	    byte[] payload = new byte[1];
        Arrays.fill(payload, (byte)0);

		ProtocolMessage targetResponse = null;

		// Succeeds on a type 12337 reply, or a type 12338 reply whose first payload byte is 6. The
		// list is empty if sending failed.
		for(ProtocolMessage message : sendAndCollect(ProtocolMessage.commandOf(12339), payload, handler, 1))
		{
			switch(message.type)
			{
				case 12337:
					targetResponse = message;
					break;

				case 12338:
				{
					if(message.getPayload()[0] == 6)
						targetResponse = message;
				}
			}

			if(targetResponse != null)
				return true;
		}

		return false;
	}

	/**
	 * 장치에 상태를 요청하고 ACK/NAK 이외의 첫 응답을 반환한다.
	 * 
	 * @return 응답 메시지, 없으면 null
	 */
	public ProtocolMessage requestStatus(Handler handler)
	{
		byte[] payload = new byte[4];
		Arrays.fill(payload, (byte)0);
		payload[2] = 0x14;
		
		ProtocolMessage targetResponse = null;
				
		// Types 12337 and 12338 are passed over. The first reply of any other type is returned, or
		// null if none came before the timeout.
		for(ProtocolMessage message : sendAndCollect(ProtocolMessage.commandOf(12848), payload, handler, 1))
		{
			switch(message.type)
			{
				case 12337:
				case 12338:
					break;
				default:
					targetResponse = message;
			}
			
			if(targetResponse != null)
				return targetResponse;
		}
				
		return null;
	}

	/**
	 * ping check
	 */

	public boolean pingDevice()
	{
		// With an expected count of zero, the first reply of any type ends the wait, so the list
		// usually holds just that reply.
		List<ProtocolMessage> response = sendAndCollect(ProtocolMessage.commandOf(12340), null, null, 0);
		for (ProtocolMessage message : response)
		{
			if(message.type == 12337)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * 장치에 시작 명령을 전송한다.
	 * 
	 * @return 항상 null
	 */
		
	public ProtocolMessage sendStartCommand(Handler handler)
	{
		byte[] payload = new byte[2];
		Arrays.fill(payload, (byte)0);	
		payload[0] = 1;	//START
		
		// Returns without waiting. Replies reach the handler, and the first reply of any type ends
		// the collector because it expects zero.
		sendAsync(ProtocolMessage.commandOf(14648), payload, handler);
		
		return null;
	}

	
	/**
	 * Tracks one request. run counts its timeout down on its own thread, while onMessage, called
	 * from the reader thread, forwards replies to the Handler and decides when enough have come.
	 * Whichever happens first calls finish.
	 */
	class ResponseCollector implements Runnable
	{
		private Handler handler = null;
		private volatile boolean waiting = true;
		/**
		 * Remaining wait in milliseconds, lowered by 100 on each pass in run.
		 */
		private int timeoutLeft;
		
		/**
		 * Replies still expected; only types other than 12337 and 12338 count down, and 12338
		 * forces it to zero.
		 */
		private int pendingCount = 0;
		
		public List<ProtocolMessage> responses = Collections.synchronizedList(new ArrayList<ProtocolMessage>());
		
		public ResponseCollector(Handler handler, int timeout, int expectedCount)
		{
			this.handler = handler;
			this.timeoutLeft = timeout;
			this.pendingCount = expectedCount;
		}
		
		public void onMessage(ProtocolMessage message)
		{
			int msgType = message.type;

			Log.d("MessageReceivehandler", "Message Type=0x" + Integer.toString(msgType, 16));

			// Example with expectedCount 1: a 12337 reply leaves the count at 1 and waiting goes
			// on. A following status reply drops it to 0 and finishes. A 12338 reply finishes at
			// once.
			switch(msgType)
			{
				case 12337:
					break;
				case 12338:
					if(handler != null) handler.sendMessage(handler.obtainMessage(12338));
					pendingCount = 0;
					break;
				default:
					if(handler != null) handler.sendMessage(handler.obtainMessage(msgType, 0, 0, message));
					--pendingCount;
			}

			responses.add(message);
			
			if(pendingCount <= 0) finish();
		}
		
		public boolean isFinished()
		{
			return !waiting;
		}
		
		public void finish()
		{
			waiting = false;
		}

		@Override
		public void run()
		{
			// With timeoutMillis 5000 this sleeps at most 50 times; an interrupted sleep skips the
			// decrement for that pass.
			while(timeoutLeft > 0 && waiting)
			{
				try
				{
					Thread.sleep(100);
					timeoutLeft -= 100;
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			
			// Only a timeout posts message 65535 to the handler; a collector finished by replies
			// posts nothing here.
			if(timeoutLeft <= 0 && waiting)
			{
				if(handler != null)
				handler.sendMessage(handler.obtainMessage(65535));
				finish();
			}
		}
	}

	/**
	 * 장치에 요청 메시지를 전송하고, 응답을 기다려 응답 결과들을 반환한다.
	 */
	public List<ProtocolMessage> sendAndCollect(String command, byte[] value, Handler handler, int expectedCount)
	{
		ResponseCollector collector = new ResponseCollector(handler, timeoutMillis, expectedCount);
		
		try
		{
			lock.lock();
							
			// Discards unread bytes so stale replies are not taken as answers to this request. If
			// not connected, input is null; the exception is caught and sendRequest then returns
			// false.
			while (input.available() > 0)
			{
				byte header[] = new byte[input.available()];
				input.read(header);
			} 
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			lock.unlock();
		}
		
		// Returns the empty list when not connected or when the write fails.
		if(sendRequest(command, value, collector) == false) return collector.responses;
		
		// Polls every 100 ms until the collector finishes, either by its replies or by its
		// timeout.
		while(!collector.isFinished())
		{
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
				
		return collector.responses;		
	}
	
	public void sendAsync(String command, byte[] value, Handler handler)
	{
		sendRequest(command, value, new ResponseCollector(handler, timeoutMillis, 0));
	}
	/**
	 * 장치 주소와 포트번호를 설정한다.
	 * 
	 * @param ip 장치 주소
	 * @param port 장치 포트
	 */
	public void setEndpoint(String ip, int port) {
		this.host = ip;
		this.port = port;
	}
		
	public void setDeviceId(int id)
	{
		// Pads to two digits: 7 gives "07", 42 stays "42", and 123 keeps all three characters.
		deviceId = id < 10 ? "0" + String.valueOf(id) : String.valueOf(id);
	}
	
	public void sendParameter(int id, Handler handler)
	{
		byte[] parameterValue = new byte[4];
		Arrays.fill(parameterValue, (byte)0);
		
		// The id goes low byte first into bytes 2 and 3, so 0x1234 gives 0x34 then 0x12; bits
		// above 16 are dropped.
		parameterValue[2] = (byte)(id & 0xFF);
		parameterValue[3] = (byte)((id & 0xFF00) >> 8);
		
		sendAndCollect(ProtocolMessage.commandOf(14384), parameterValue, handler, 1);
	}
	
	public boolean isConnected()
	{
		if (socket == null) return false;
		return socket.isConnected() && !socket.isClosed();
	}

	public String getAddress()
	{
		return this.host;
	}
}
