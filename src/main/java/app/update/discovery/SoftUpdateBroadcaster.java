/*
 * Finds devices on the local network by UDP broadcast and reports their replies to a listener. One
 * static DiscoveryLoop thread sleeps on a condition until requestRefresh wakes it. It then finds
 * this device's IPv4 address, broadcasts a 40-byte query plus a plain update query, and for about
 * three seconds reads replies that a separate PacketReceiver thread queues from UDP port 11100.
 * Matching replies become UpdateNotice objects passed to onUpdates, and onFinished ends each
 * round. All instances share the one worker and its single listener, so the most recently
 * constructed instance gets the results.
 */
package app.update.discovery;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.conn.util.InetAddressUtils;

import lib.common.util.codec.ByteCodec;

public class SoftUpdateBroadcaster
{
	/**
	 * Created, and its thread started, when the class loads; the constructor replaces it only
	 * after stop.
	 */
	private static DiscoveryLoop worker = new DiscoveryLoop();

	public static interface UpdateListener
	{
		public void onFinished();

		public void onUpdates(UpdateNotice... snapshotNotices);
	}

	/**
	 * Not static, so a notice can only be built through an outer instance.
	 */
	public class UpdateNotice
	{
		public String host;
		public String message;
	}

	private static class DiscoveryLoop
	{
		/**
		 * This device's IPv4 address from the latest round; PacketReceiver drops datagrams sent
		 * from it.
		 */
		public static String localAddress = "";
		/**
		 * Binds port 11100 with 128-byte buffers as soon as DiscoveryLoop loads, before any
		 * search.
		 */
		private static PacketReceiver receiver = new PacketReceiver(11100, 128);
		private UpdateListener listener;
		/**
		 * False while a round runs. cancelSearch sets it back to true, which cuts the receive wait
		 * short.
		 */
		private boolean searching = true;
		private byte[] packet = null;
		private ReceivedPacket response = null;
		/**
		 * Length of the query packet, and the offset where a reply's text starts.
		 */
		private int payloadOffset = 40;
		/**
		 * Null means every reply is reported.
		 */
		private String[] filters = null;

		public final Lock lock = new ReentrantLock();
		public final Condition wakeCondition = lock.newCondition();

		public boolean running = true;
		// set under lock by requestRefresh, so a wake-up that comes while the loop is busy is kept
		public boolean wakeRequested = false;

		public DiscoveryLoop()
		{
			startLoop();
		}

		private void startLoop()
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					do
					{
						lock.lock();
						try
						{
							// The condition is re-checked after each wake, so a wake with nothing
							// requested goes back to waiting. shutdown gets through because
							// running is false.
							while (!wakeRequested && running)
							{
								wakeCondition.await();
							}
							wakeRequested = false;
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						finally
						{
							lock.unlock();
						}
						if (!running)
						{
							break;
						}
						try
						{
							// A round that finds the flag already false reports finished without
							// sending anything.
							if (!searching)
							{
								listener.onFinished();
								continue;
							}
							searching = false;
							localAddress = "";

							try
							{
								Enumeration<NetworkInterface> nifs = NetworkInterface.getNetworkInterfaces();
								while (nifs.hasMoreElements())
								{
									Enumeration<InetAddress> iaddrs = nifs.nextElement().getInetAddresses();
									while (iaddrs.hasMoreElements())
									{
										InetAddress iaddr = iaddrs.nextElement();
										if (!iaddr.isLoopbackAddress())
										{
											if (InetAddressUtils.isIPv4Address(iaddr.getHostAddress()))
											{
												localAddress = iaddr.getHostAddress().toString();
												if (localAddress.startsWith("127.0.0.1"))
												{
													localAddress = "";
													continue;
												}
												break;
											}
										}
									}
									if (localAddress != "")
										break;
								}
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
							}

							try
							{
								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								DataOutputStream queries = new DataOutputStream(baos);

								// Query layout: "V100CAST" at 0-7, zeros at 8-11, the address text
								// zero-padded to 20 bytes at 12-31, port 11100 in four bytes at
								// 32-35, then 1 at offset 36 and zeros through 39, 40 bytes in
								// all.
								queries.write("V100CAST".getBytes(), 0, "V100CAST".getBytes().length);

								for (int i = 8; i < 12; ++i)
								{
									queries.writeByte(0);
								}

								queries.write(localAddress.getBytes(), 0, localAddress.getBytes().length);
								for (int i = localAddress.getBytes().length; i < 20; ++i)
								{
									queries.writeByte(0);
								}

								queries.write(ByteCodec.encodeInt(11100, true), 0, 4);
								queries.writeByte(1);
								queries.writeByte(0);
								queries.writeByte(0);
								queries.writeByte(0);
								packet = baos.toByteArray();
							}
							catch (Exception exfill)
							{
								exfill.printStackTrace();
							}
							MulticastSocket multicastout = null;
							try
							{
								InetAddress ip = InetAddress.getByName(System.getProperty("discovery.broadcast.address", "255.255.255.255"));
								int port = Integer.getInteger("discovery.broadcast.port", 11100);

								// Only the first payloadOffset bytes are sent, which is the whole
								// 40-byte query.
								DatagramPacket dgramp = new DatagramPacket(packet, payloadOffset, ip,
										port);

								multicastout = new MulticastSocket();
								multicastout.send(dgramp);

								//For Update
								DatagramPacket dgram = new DatagramPacket("SOFTUPDATE400CAST".getBytes(),
										"SOFTUPDATE400CAST".getBytes().length, ip, port);
								multicastout.send(dgram);

								multicastout.close();

							}
							catch (Exception exsend)
							{
								// A failed send ends the round at once: the flag is reset and
								// onFinished is called without waiting for replies.
								searching = true;
								exsend.printStackTrace();
								if (multicastout != null)
								{
									multicastout.close();
								}
								try
								{
									listener.onFinished();
								}
								catch (Exception exfinish)
								{
									exfinish.printStackTrace();
								}
								continue;
							}
							try
							{
								long startTime = new Date().getTime();
								// 요청된 broadcast 가 정상적으로 전송되었으면 3초간 기다린다.
								while ((new Date().getTime() - startTime) <= 3000)
								{
									try
									{
										// An empty queue sleeps 10 ms before polling again. Once
										// cancelSearch sets the flag, the next poll ends the wait.
										response = receiver.poll();
										if (response != null)
										{
											if (searching)
												break;
											try
											{
												// Data is the full receive buffer plus one byte, so
												// trim strips the trailing zero bytes as well as
												// spaces.
												String receivedPacket = new String(response.data, 0,
														response.data.length).trim();
												// Check Receivepacket or updatePacket
												if (receivedPacket.startsWith("V100CAST"))
												{
													// Check packet
													if (response.data[36] == 2)
													{
														// Reached only for replies with 2 at offset 36,
														// where the query had 1. Building the outer instance
														// also sets the same listener on the worker again.
														UpdateNotice newUpdateNotice = new SoftUpdateBroadcaster(
																listener).new UpdateNotice();
														newUpdateNotice.host = response.sender;
														String messages = new String(response.data,
																payloadOffset,
																response.data.length - payloadOffset).trim();

														// The notice text is what follows the first comma:
														// "ux400,1.2.3" gives "1.2.3". With no comma, the
														// whole text is kept.
														newUpdateNotice.message = messages.substring(messages
																.indexOf(',') + 1);

														if (filters != null)
														{
															for (int i = 0; i < filters.length; i++)
															{
																// A filter must match the whole text before the
																// comma, so "ux400" accepts "ux400,1.2.3" but not
																// "ux4000,1.2.3".
																if (messages
																		.startsWith(filters[i]
																				+ ","))
																{
																	listener.onUpdates(newUpdateNotice);
																	break;
																}
															}
														}
														else
														{
															listener.onUpdates(newUpdateNotice);
														}
													}
												}
												else if (receivedPacket.startsWith("SOFTUPDATE400CAST:"))
												{
													UpdateNotice newUpdateNotice = new SoftUpdateBroadcaster(
															listener).new UpdateNotice();
													newUpdateNotice.host = response.sender;
													newUpdateNotice.message = receivedPacket.replace(
															"SOFTUPDATE400CAST:", "");

													if (filters != null)
													{
														for (int i = 0; i < filters.length; i++)
														{
															// These replies get past a filter list only if it
															// contains "ux400" in any letter case.
															if ("ux400".equals(filters[i].toLowerCase()))
															{
																listener.onUpdates(newUpdateNotice);
																break;
															}
														}
													}
													else
													{
														listener.onUpdates(newUpdateNotice);
													}
												}
											}
											catch (Exception exreceive)
											{
												exreceive.printStackTrace();
											}
										}
										else
										{
											if (searching)
											{
												break;
											}
											SystemClock.sleep(10);
										}
									}
									catch (Exception exsleep)
									{
										exsleep.printStackTrace();
									}
									// Cancelling also ends the wait right after a reply has been
									// handled.
									if (searching)
									{
										break;
									}
								}
							}
							catch (Exception exloop)
							{
								searching = true;
								try
								{
									listener.onFinished();
									exloop.printStackTrace();
								}
								catch (Exception exfinish)
								{
									exfinish.printStackTrace();
								}
								continue;
							}
							// After the three seconds, or a cancel, the flag is reset so the next
							// wake starts a new round.
							searching = true;
							listener.onFinished();
						}
						catch (Exception extimer)
						{
							extimer.printStackTrace();
						}
					}
					while (running);
				}
			}).start();
		}

		public void cancelSearch()
		{
			searching = true;
		}

		public void setListener(UpdateListener newListener)
		{
			if (newListener != listener)
			{
				listener = newListener;
			}

		}

		public void setFilters(String... filterList)
		{
			// An empty list turns filtering off. Otherwise the array is copied, so later changes
			// to the caller's array do not reach the loop.
			if (0 == filterList.length)
			{
				filters = null;
			}
			else if (1 == filterList.length)
			{
				filters = new String[1];
				filters[0] = filterList[0];
			}
			else
			{
				filters = new String[filterList.length];
				for (int i = 0; i < filterList.length; i++)
				{
					filters[i] = filterList[i];
				}
			}

		}

		public void shutdown()
		{
			// Set before signalling so the woken loop sees it and exits; a round already running
			// finishes before the loop ends.
			running = false;
			lock.lock();
			try
			{
				wakeCondition.signalAll();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				lock.unlock();
			}
		}

	}

	public SoftUpdateBroadcaster(UpdateListener listener)
	{
		// A stopped worker is replaced by a new one with a new thread; the static PacketReceiver
		// is not restarted.
		if (!worker.running)
			worker = new DiscoveryLoop();
		worker.setListener(listener);
	}

	public static void stop()
	{
		worker.shutdown();
	}

	public void cancelSearch()
	{
		worker.cancelSearch();
	}

	public void requestRefresh(String... filterList)
	{
		try
		{
			// Filters are set before the wake, so the round it starts uses them.
			worker.setFilters(filterList);
			worker.lock.lock();
			try
			{
				worker.wakeRequested = true;
				worker.wakeCondition.signalAll();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				worker.lock.unlock();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private static class ReceivedPacket
	{
		public String sender;
		public byte[] data;
	}

	/**
	 * Receives datagrams on its own thread into an unbounded queue that DiscoveryLoop drains
	 * through poll.
	 */
	private static class PacketReceiver
	{
		private Object queueLock = new Object();
		private Thread receiverThread = null;
		private int port = 11100;
		private int bufferSize = 128;

		private Queue<ReceivedPacket> queue = new LinkedList<ReceivedPacket>();

		private byte[] buffer = null;

		public PacketReceiver(int port, int bufferSize)
		{
			this.port = port;
			this.bufferSize = bufferSize;
			startReceiving();
		}

		public void startReceiving()
		{
			receiverThread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						DatagramSocket socket = new DatagramSocket(port);
						try
						{
							while (true)
							{
								// A fresh buffer for each datagram. Each queued copy is the full
								// buffer length plus one byte, whatever the datagram's size.
								buffer = new byte[bufferSize];
								DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
								socket.receive(packet);

								// ignore packets sent from this device
								if (packet.getAddress().getHostAddress().toString().equals(DiscoveryLoop.localAddress))
								{
									continue;
								}

								ReceivedPacket receivedPacket = new ReceivedPacket();
								receivedPacket.sender = packet.getAddress().getHostAddress().toString();
								receivedPacket.data = new byte[packet.getData().length + 1];
								System.arraycopy(packet.getData(), 0, receivedPacket.data, 0, packet.getData().length);

								synchronized (queueLock)
								{
									queue.offer(receivedPacket);
								}
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						finally
						{
							// Any receive error ends this thread and closes the socket, and
							// nothing restarts it.
							socket.close();
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});
			receiverThread.start();
		}

		public ReceivedPacket poll()
		{
			ReceivedPacket packet = null;
			try
			{
				synchronized (queueLock)
				{
					// Null when the queue is empty.
					packet = queue.poll();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return packet;
		}
	}
}
