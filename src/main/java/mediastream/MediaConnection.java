/*
 * Keeps one authenticated TCP link open and streams packets from the shared buffer over it,
 * reconnecting until stop is called. The thread started in the constructor calls connectOnce in a
 * loop. Each attempt connects with a 7500 ms timeout and runs a token handshake. On success it
 * starts a reader thread that passes server acknowledgements to the buffer and a watchdog thread
 * that checks for timeouts, while the calling thread takes packets and writes them. Any failure
 * clears alive and closes the shared SocketState, which stops all three loops. The cleanup then
 * disables the owner and, if still running, returns unacknowledged packets to the buffer.
 */
package mediastream;

import app.buffer.BaseBuffer;
import app.common.AppLogger;
import app.common.AppUtils;
import app.common.PrefKey;
import app.common.PrefStore;
import app.debug.DebugInfo;
import app.debug.TrafficMonitor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class MediaConnection implements Runnable
{
	private BaseBuffer buffer;
	private String host;
	/**
	 * Used when the address has no port; setAddress keeps the previous port in that case.
	 */
	private int port = 5555;
	private int streamId = -1;
	/**
	 * Read by the connection thread and both helper threads; stop clears it to end the reconnect
	 * loop.
	 */
	private volatile boolean running = true;
	private String token;
	private MediaSession owner;

	/**
	 * Holds the socket and streams of one attempt, shared by the sender loop, the reader and the
	 * watchdog. The nanoTime stamps are volatile because different threads write and read them.
	 * close is synchronized and nulls each field, so a later close from another thread finds
	 * nothing left to close.
	 */
	private class SocketState
	{
		public volatile long lastReceive;
		public volatile long lastPing;
		public volatile long lastWrite;
		public Socket socket = null;
		public DataInputStream input = null;
		public DataOutputStream output = null;

		public synchronized void close()
		{
			try
			{
				if(input != null)
				{
					input.close();
					input = null;
				}
				if(output != null)
				{
					output.close();
					output = null;
				}
				if(socket!=null)
				{
					socket.close();
					socket = null;
				}
			} catch(Exception e) {
				AppLogger.error("MediaProto", "close", e);
			}
		}
	}


	private void connectOnce()
	{
		// Per-attempt state shared with the helper threads: alive ends all three loops, and error
		// holds the failure reported in the disconnect log.
		final AtomicBoolean alive = new AtomicBoolean(true);
		final Exception[] error = new Exception[1];
		final AtomicInteger recvCounter = new AtomicInteger();
		final AtomicInteger sendCounter = new AtomicInteger();
		final SocketState state = new SocketState();
		try
		{
			AppLogger.info("MediaProto", "MEDIA Connecting: "+host+":"+port, null);
			state.socket = AppUtils.connect(new InetSocketAddress(host, port), 7500);
			state.output = new DataOutputStream(state.socket.getOutputStream());
			state.input = new DataInputStream(state.socket.getInputStream());
			AppLogger.infoMessage("MediaProto", "MEDIA connected");
			if(running)
			{
				// Challenge-response handshake: both sides hash the server challenge with the token
				byte[] serverSecretBytes = new byte[state.input.readByte()];
				state.input.readFully(serverSecretBytes);
				String serverSecret = new String(serverSecretBytes, "UTF-8");

				byte[] username = PrefStore.getString(PrefKey.USERNAME).getBytes("UTF-8");
				state.output.write(username.length);
				state.output.write(username);
				state.output.write(AppUtils.getDeviceKeyBytes());
				// The reply checked below hashes the same parts in reverse order, token before
				// challenge, so each side shows it knows the token without sending it.
				byte[] hash1 = AppUtils.sha256Bytes(serverSecret+"<auth-salt>"+token);
				state.output.write(hash1);
				state.output.flush();

				byte[] hash2 = new byte[32];
				state.input.readFully(hash2);
				// This is set before the watchdog starts and stamps lastReceive, so the pong check
				// stays off until a packet has actually been sent.
				state.lastPing = System.nanoTime();

				if(Arrays.equals(hash2, AppUtils.sha256Bytes(token+"<auth-salt>"+serverSecret)))
				{
					AppLogger.infoMessage("MediaProto", "MEDIA successful authorization");
					owner.setEnabled(true);

					new Thread(new Runnable() {
						public void run() {
							try
							{
								while(running && alive.get())
								{
									// Each int from the server is an acknowledgement passed to
									// releaseSent. A read failure, including the one caused by
									// state.close, ends this thread.
									buffer.releaseSent(state.input.readInt());
									state.lastReceive = System.nanoTime();
									recvCounter.incrementAndGet();
								}
							} catch(Exception e) {
								error[0] = e;
								alive.set(false);
								state.close();
							}
						}
					}).start();

					new Thread(new Runnable() {
						public void run() {
							try
							{
								state.lastReceive = state.lastWrite = System.nanoTime();
								long wait = PrefStore.getInt(PrefKey.WAIT_PONG_BEFORE_DISCONNECT, 10000);

								while(running && alive.get())
								{
									Thread.sleep(1000);
									// lastPing later than lastReceive means a packet went out with
									// no acknowledgement since. Example: with the default wait of
									// 10000 ms, an acknowledgement still missing 11 s after a send
									// ends the connection.
									if(state.lastPing > state.lastReceive && (System.nanoTime()-state.lastReceive)/1000000>wait)
									{
										AppLogger.infoMessage("MediaProto", "MEDIA Timeout ping-pong");
										throw new Exception("Timeout ping-pong");
									}
									// lastWrite is stamped each time takePacket returns, even with
									// null, so this fires only if the sender loop stays blocked
									// for over 30 s.
									if(System.nanoTime()-state.lastWrite>30000000000L)
									{
										AppLogger.infoMessage("MediaProto", "MEDIA Timeout write");
										throw new Exception("Timeout write");
									}
								}
							} catch(Exception e) {
								error[0] = e;
								alive.set(false);
								state.close();
							}
						}
					}).start();

					while(running && alive.get())
					{
						BaseBuffer.Packet packet = buffer.takePacket();
						state.lastWrite = System.nanoTime();
						if(packet != null)
						{
							TrafficMonitor.throttle(state.output, packet.length, streamId);
							state.output.write(packet.data, 0, packet.length);
							state.output.flush();

							DebugTiming.saveFrame(packet.data);

							sendCounter.incrementAndGet();
							state.lastPing = System.nanoTime();

							DebugInfo.tickOutBytes(packet.length);
							DebugInfo.countPacket(true);
						}
					}
				} else {
					AppLogger.infoMessage("MediaProto", "MEDIA authorization failed");
					// Falls through to the shared cleanup below, which waits a second before run
					// retries.
					error[0] = new Exception("MEDIA authorization failed");
				}
			}
		} catch(Exception e) {
			error[0] = e;

		}

		try
		{
			// Pauses only after a failure, so a failing server is retried about once a second
			// instead of in a tight loop.
			if(error[0] != null)
				Thread.sleep(1000);
			alive.set(false);
			// Closing the socket unblocks the reader thread's readInt so that it exits too.
			state.close();
			AppLogger.info("MediaProto",
				"MEDIA disconnection recv: "+recvCounter.get()+", send: "+sendCounter.get()+" "+buffer.describe(),
				error[0]);
			owner.setEnabled(false);

			// Unacknowledged packets go back to the buffer for the next attempt only while the
			// connection is still wanted.
			if(running)
				buffer.restoreSent();
		} catch(Exception e) {
			AppLogger.error("MediaProto", "Disconnect", e);
		}
	}

	public void stop()
	{
		AppLogger.infoMessage("MediaProto", "MEDIA close");
		// Only clears the flag; the current attempt ends when its loops next check running.
		running = false;
	}

	public void setStreamId(int streamId)
	{
		this.streamId = streamId;
	}

	public void setAddress(String address)
	{
		// Splits at the first colon, so "media:6000" gives host "media" and port 6000; a
		// non-numeric port throws NumberFormatException.
		int colon = address.indexOf(":");
		if(colon!=-1)
		{
			host = address.substring(0, colon);
			port = Integer.parseInt(address.substring(colon+1));
		} else {
			host = address;
		}

		// The literal host "entered" is replaced by the stored HOSTNAME with any port cut off.
		// Example: "entered:6000" with a stored "media:7000" gives host "media" and port 6000.
		if(host.equalsIgnoreCase("entered"))
		{
			host = PrefStore.getString(PrefKey.HOSTNAME).trim();
			colon = host.indexOf(":");
			if(colon!=-1)
				host = host.substring(0, colon);
		}
	}

	@Override
	public void run()
	{
		while(running)
			connectOnce();
	}

	public MediaConnection(BaseBuffer buffer, String address, String token, MediaSession owner)
	{
		this.buffer = buffer;
		this.token = token;
		this.owner = owner;

		setAddress(address);

		// The thread starts at once, so setAddress and every field must be set before this point.
		Thread thread = new Thread(this);
		thread.setName("MediaProto");
		thread.start();
	}
}
