/*
 * Implements a small WebSocket client over a plain socket. The constructor starts a main thread
 * that connects, sends an HTTP upgrade request and checks the reply for an Upgrade: websocket
 * header. That thread then starts a ping thread and a read thread, and itself becomes the writer
 * that drains the send queue. Callers queue frames from any thread with send, enqueue and close.
 * The listener field doubles as the stop signal: every loop runs while it is non-null, and fail or
 * close clear it, so the failure callback fires at most once.
 */
package app.websocket;

import android.util.Base64;

import app.common.AppLogger;
import app.common.AppUtils;
import app.common.PrefKey;
import app.common.PrefStore;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.LinkedList;
import java.util.Random;

public class WebSocketClient implements Runnable {
	public interface Listener {
		void onOpen(WebSocketClient ws);

		void onMessage(WebSocketClient ws, String msg);

		void onFailure(WebSocketClient ws, Exception ex);
	}

	/**
	 * A queued outgoing frame; payload may be null for an empty control frame.
	 */
	private class Frame {
		public byte[] payload;
		public int opcode;
	}

	/**
	 * Decodes eight bytes at offset as a big-endian long; for example, bytes 00 00 00 00 00 00 01
	 * 00 give 256.
	 */
	public static long readLong(byte[] buff, int offset) {
		long ret = ((buff[offset++] & 0xffL) << 56);
		ret += ((buff[offset++] & 0xffL) << 48);
		ret += ((buff[offset++] & 0xffL) << 40);
		ret += ((buff[offset++] & 0xffL) << 32);
		ret += ((buff[offset++] & 0xffL) << 24);
		ret += ((buff[offset++] & 0xffL) << 16);
		ret += ((buff[offset++] & 0xffL) << 8);
		ret += ((buff[offset++] & 0xffL));
		return ret;
	}

	/**
	 * Reads one byte at a time until a newline, which is kept in the result, or end of stream.
	 * lastChar receives the last value read, -1 at end of stream, so an empty result means the
	 * stream ended.
	 */
	private static String readLine(InputStream is, int[] lastChar) throws IOException {
		int c;
		StringBuilder sb = new StringBuilder();
		while ((c = is.read()) != -1) {
			sb.append((char) c);
			if (c == '\n') {
				break;
			}
		}
		lastChar[0] = c;
		return sb.toString();
	}

	public static void writeShort(int value, byte[] buff, int offset) {
		buff[offset++] = (byte) ((value >> 8) & 0xff);
		buff[offset] = (byte) (value & 0xff);
	}

	/**
	 * Writes only the low 32 bits of value, most significant byte first.
	 */
	public static void writeInt(long value, byte[] buff, int offset) {
		buff[offset++] = (byte) ((value >> 24) & 0xff);
		buff[offset++] = (byte) ((value >> 16) & 0xff);
		buff[offset++] = (byte) ((value >> 8) & 0xff);
		buff[offset] = (byte) (value & 0xff);
	}

	public static void writeLong(long value, byte[] buff, int offset) {
		buff[offset++] = (byte) ((value >> 56) & 0xff);
		buff[offset++] = (byte) ((value >> 48) & 0xff);
		buff[offset++] = (byte) ((value >> 40) & 0xff);
		buff[offset++] = (byte) ((value >> 32) & 0xff);
		buff[offset++] = (byte) ((value >> 24) & 0xff);
		buff[offset++] = (byte) ((value >> 16) & 0xff);
		buff[offset++] = (byte) ((value >> 8) & 0xff);
		buff[offset] = (byte) (value & 0xff);
	}

	private String host;
	private int port;
	private String path;
	private Socket socket;
	private OutputStream os;
	private DataInputStream is;
	/**
	 * Guards swaps of listener and is the monitor the ping thread waits on, so close can wake it
	 * early.
	 */
	private Object lock = new Object();
	private InetSocketAddress address;
	private volatile Listener listener;
	/**
	 * Outgoing frames in FIFO order; also the monitor the writer loop waits on.
	 */
	private LinkedList<Frame> sendQueue = new LinkedList<WebSocketClient.Frame>();
	private volatile boolean quiet;
	/**
	 * Both are milliseconds, compared against elapsed nanoTime divided by 1000000.
	 */
	private int pingInterval, pongTimeout;

	/**
	 * Loads the timing settings before starting the thread, so the new thread sees them; listener
	 * callbacks therefore arrive on background threads, never on the caller's.
	 */
	public WebSocketClient(String host, int port, String path, Listener listener, boolean mute) {
		this.host = host;
		this.port = port;
		this.path = path;
		this.listener = listener;
		this.quiet = mute;
		readConfig();
		Thread th = new Thread(this);
		th.setName("WebSocket-Main");
		th.start();
	}

	/**
	 * Takes and clears the listener under the lock, so only the first caller reports a failure and
	 * every loop sees the stop signal. Exceptions thrown by the callback are only logged.
	 */
	private void fail(Exception ex) {
		Listener tmpLsn;
		synchronized (lock) {
			tmpLsn = listener;
			listener = null;
		}
		if (tmpLsn != null) {
			try {
				tmpLsn.onFailure(this, ex);
			} catch (Exception ex1) {
				if (!quiet) {
					AppLogger.error("WebSocket", "disconnect", ex1);
				}
			}
		}
	}

	/**
	 * Queues a close frame with status 1000 as two big-endian bytes plus the reason Ok, then
	 * clears the listener. The writer still sends the frame because it empties the queue before it
	 * checks for a stop.
	 */
	public void close() {
		byte[] buff = new byte[4];
		writeShort(1000, buff, 0);
		buff[2] = 'O';
		buff[3] = 'k';
		enqueue(buff, 0x8);
		synchronized (lock) {
			listener = null;
			// Wakes the ping thread from its one-second wait.
			lock.notify();
		}
		synchronized (sendQueue) {
			sendQueue.notify();
		}
	}

	public void send(String s) {
		try {
			byte[] payload = s.getBytes("UTF-8");
			enqueue(payload, 0x1);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The writer masks the payload array in place, so callers must not reuse it after queuing.
	 */
	public void enqueue(byte[] payload, int code) {
		Frame f = new Frame();
		f.payload = payload;
		f.opcode = code;
		synchronized (sendQueue) {
			sendQueue.addLast(f);
			sendQueue.notify();
		}

	}

	private volatile boolean pongPending = false;
	/**
	 * Set at construction, so the first ping goes out about pingInterval after the client is
	 * created.
	 */
	private volatile long lastPongNanos = System.nanoTime();

	public void run() {
		long startTime = System.nanoTime();
		try {
			address = new InetSocketAddress(host, port);
			socket = AppUtils.connect(address, 5000);
			os = socket.getOutputStream();

			byte k[] = new byte[16];
			Random rd = new Random();
			rd.nextBytes(k);
			// Base64 DEFAULT output ends with a line break; trim removes it so the header line
			// stays intact.
			String key = Base64.encodeToString(k, Base64.DEFAULT).trim();
			String regs = "GET /" + path + " HTTP/1.1\r\nUpgrade: websocket\r\nSec-WebSocket-Key: " + key + "\r\n\r\n";
			os.write(regs.getBytes());
			os.flush();

			this.is = new DataInputStream(socket.getInputStream());
			StringBuffer resultBuilder = new StringBuffer();
			String readLine;
			boolean isWebsocket = false;
			int[] lastChar = new int[1];
			// Headers end at the first blank line. At end of stream readLine returns an empty
			// string, which also ends the loop.
			while ((readLine = readLine(is, lastChar)).trim().length() > 0) {
				resultBuilder.append("" + readLine);
				if (!isWebsocket) {
					// Only a line split by colons into exactly two parts can match.
					String[] arr = readLine.split(":");
					if (arr.length == 2 && arr[0].trim().toLowerCase().equals("upgrade") && arr[1].trim().toLowerCase().equals("websocket")) {
						isWebsocket = true;
					}
				}
			}
			if (!isWebsocket) {
				AppLogger.errorMessage("WebSocket", "Not websocket\r\nConnected: " + host + ":" + port + ", read bytes: " + resultBuilder.length() + ", last read: " + lastChar[0] + "\r\n" + resultBuilder.toString());
				throw new IOException("Not websocket");
			}

			// Sends pings and drops the connection when no pong arrives in time
			Thread ctrlThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						while (listener != null) {
							// With the fallback values 3000 and 10000: a ping is queued 3 s after
							// the last pong. If no pong arrives, the connection fails once more
							// than 10 s have passed since that last pong.
							long dur = (System.nanoTime() - lastPongNanos) / 1000000;
							if (!pongPending && dur > pingInterval) {
								pongPending = true;
								enqueue(null, 0x9);
							} else if (dur > pongTimeout) {
								fail(new Exception("Pong timeout"));
							}
							synchronized (lock) {
								lock.wait(1000);
							}
						}
					} catch (Exception ex) {
						if (listener != null) {
							fail(ex);
							if (!quiet) {
								AppLogger.error("WebSocket", "ctrl", ex);
							}
						}
					}
				}
			});
			ctrlThread.setName("WebSocket-Write");
			ctrlThread.start();

			Thread recvThread = new Thread(new Runnable() {
				public void run() {
					try {
						byte[] buff = null;
						byte[] mask = new byte[4];
						while (listener != null) {
							// These are the first two header bytes. Bit 15 is FIN, bit 14 is RSV1,
							// bits 8 to 11 are the opcode, bit 7 is the mask flag and bits 0 to 6
							// are the length.
							int code = is.readShort() & 0xffff;
							if ((code & 0x8000) == 0) {
								throw new IOException("FIN flag, not implement");
							}
							if ((code & 0x4000) != 0) {
								throw new IOException("Inflater, not implement");
							}

							int op = (code & 0x0f00) >> 8;
							boolean hasMask = (code & 0x0080) != 0;
							int len = code & 0x007f;
							if (len == 126) {
								len = is.readShort() & 0xffff;
							} else if (len == 127) {
								long longLen = is.readLong();
								// The upper bound keeps len + 4 from overflowing when the buffer
								// is sized.
								if (longLen < 0 || longLen > Integer.MAX_VALUE - 4) {
									throw new IOException("Invalid frame length: " + longLen);
								}
								len = (int) longLen;
							}
							if (hasMask) {
								is.readFully(mask);
							}

							// The buffer is reused across frames and only ever grows.
							if (buff == null || len + 4 > buff.length) {
								buff = new byte[len + 4];
							}
							is.readFully(buff, 0, len);
							if (hasMask) {
								int cnt = 0;
								// XORs each byte with mask bytes 0, 1, 2, 3 in turn.
								for (int i = 0; i < len; i++) {
									byte b = buff[i];
									int index = cnt++;
									buff[i] = (byte) (b ^ mask[index]);
									if (cnt == 4) {
										cnt = 0;
									}
								}
							}

							switch (op) {
							// Continuation frames are read and discarded.
							case 0x0:
								break;
							case 0x1:
								Listener tmp = listener;
								if (tmp != null) {
									String s = new String(buff, 0, len, "UTF-8");
									tmp.onMessage(WebSocketClient.this, s);
								}
								break;
							case 0x8:
								if (!quiet) {
									AppLogger.errorMessage("WebSocket", "Server disconnect (8)");
								}
								fail(new Exception("Server disconnect (8)"));
								return;
							case 0x9:
								if (len == 0) {
									enqueue(null, 0xa);
								} else {
									// The ping payload is copied because buff is overwritten by
									// the next frame and the writer masks payloads in place.
									byte[] pong = new byte[len];
									System.arraycopy(buff, 0, pong, 0, len);
									enqueue(pong, 0xa);
								}
								break;
							case 0xa:
								lastPongNanos = System.nanoTime();
								pongPending = false;
								break;
							}
						}
					} catch (Exception ex) {
						if (listener != null) {
							fail(ex);
							if (!quiet) {
								AppLogger.info("WebSocket", "Read", ex);
							}
						}
					}
				}
			});
			recvThread.setName("WebSocket-Read");
			recvThread.start();
			Listener tmp = listener;
			if (tmp != null) {
				tmp.onOpen(this);
			}
		} catch (Exception ex) {
			// Reports the failure no sooner than five seconds after the attempt began; for
			// example, a failure after 1200 ms sleeps another 3800 ms.
			long dur = 5000 - (System.nanoTime() - startTime) / 1000000;
			if (dur > 0) {
				try {
					Thread.sleep(dur);
				} catch (InterruptedException e) {
				}
			}
			if (!quiet) {
				AppLogger.info("WebSocket", "connect", ex);
			}
			fail(ex);
		}

		try {
			byte[] buff = new byte[8];
			byte[] mask = new byte[4];
			int maskValue = (int) System.nanoTime() % Integer.MAX_VALUE;
			// Waits while the queue is empty and the listener is set. Stops only when the queue is
			// empty and the listener has been cleared.
			while (true) {
				Frame f = null;
				synchronized (sendQueue) {
					if (sendQueue.size() > 0) {
						f = sendQueue.removeFirst();
					} else if (listener != null) {
						sendQueue.wait();
						continue;
					} else {
						break;
					}
				}

				if (f != null) {
					byte[] payload = f.payload;
					int len = payload != null ? payload.length : 0;
					// Adding 128 sets FIN, so every frame is sent unfragmented.
					os.write((byte) (f.opcode + 128));
					if (len < 126) {
						// Adding 128 sets the mask bit, and 254 and 255 below are 126 and 127 with
						// that bit set. For example, a 200-byte payload is sent as 254 followed by
						// 00 C8.
						os.write((byte) (len + 128));
					} else if (len < 65536) {
						os.write((byte) 254);
						writeShort(len, buff, 0);
						os.write(buff, 0, 2);
					} else {
						os.write((byte) (255));
						writeLong(len, buff, 0);
						os.write(buff, 0, 8);
					}
					int cnt = 0;

					// Client frames are always masked
					writeInt(maskValue++, mask, 0);
					for (int i = 0; i < len; i++) {
						byte b = payload[i];
						int index = cnt++;
						payload[i] = (byte) (b ^ mask[index]);
						if (cnt == 4) {
							cnt = 0;
						}
					}
					os.write(mask);
					if (len > 0) {
						os.write(payload, 0, len);
					}
				}
			}
			os.flush();
		} catch (Exception ex) {
			if (listener != null) {
				fail(ex);
				if (!quiet) {
					AppLogger.info("WebSocket", "write", ex);
				}
			}
		}

		fail(null);

		// Each release is guarded separately, so one failing close does not skip the others.
		try {
			if (is != null) {
				is.close();
				is = null;
			}
		} catch (Exception ex) {
			if (!quiet) {
				AppLogger.info("WebSocket", "release is", ex);
			}
		}
		try {
			if (os != null) {
				os.close();
				os = null;
			}
		} catch (Exception ex) {
			if (!quiet) {
				AppLogger.info("WebSocket", "release os", ex);
			}
		}
		try {
			if (socket != null) {
				socket.close();
				socket = null;
			}
		} catch (Exception ex) {
			if (!quiet) {
				AppLogger.info("WebSocket", "release socket", ex);
			}
		}
	}

	/**
	 * 3000 and 10000 are the fallback values passed to PrefStore.
	 */
	public void readConfig() {
		pingInterval = PrefStore.getInt(PrefKey.PING_INTERVAL, 3000);
		pongTimeout = PrefStore.getInt(PrefKey.WAIT_PONG_BEFORE_DISCONNECT, 10000);
	}
}
