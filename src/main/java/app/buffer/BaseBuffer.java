/*
 * Queues outgoing packets in two lists guarded by the waitList monitor: waitList holds packets not
 * yet taken, and sendList keeps taken packets until releaseSent acknowledges them. A producer
 * stamps each packet with writeHeader and then queues it with addPacket, while a sender thread
 * calls takePacket, which numbers it. restoreSent puts unacknowledged packets back at the head so
 * they are taken again, and sendStartTime follows the timestamp of the oldest retained packet.
 * Each packet carries a 17-byte header: length at offset 0, sequence at 4, timestamp at 8 and the
 * combined format and type byte at 16.
 */
package app.buffer;

import java.util.LinkedList;

import app.controls.ButtonState;
import app.debug.DebugInfo;
import app.common.AppLogger;
import app.common.PrefKey;
import app.common.PrefStore;
import pipeline.FlowController;
import app.websocket.WebSocketClient;
import mediastream.DebugTiming;

public class BaseBuffer {

    protected final LinkedList<Packet> waitList = new LinkedList<>();
    protected final LinkedList<Packet> sendList = new LinkedList<>();

    protected volatile long bufferTime;
    private int sequence = 0;
    /**
     * Stays -1 until the first packet arrives.
     */
    protected volatile long sendStartTime = -1;
    protected volatile long bufferedBytes = 0;
    private long lastFlowCheck;
    private long lastLogNanos = 0;
    private boolean sendingPaused = false;

    private FlowController flowListener;
    protected ButtonState delayStat;


    public BaseBuffer() {
        this.initBufferTime();
    }

    /**
     * The payload goes after the 17-byte header; only the length field is filled in by the
     * constructor.
     */
    public static Packet packetFromBytes(byte[] bytes, long timestamp) {
        Packet packet = new Packet(bytes.length, timestamp);
        System.arraycopy(bytes, 0, packet.data, 17, bytes.length);
        return packet;
    }

    public static Packet newPacket(int len, long timestamp) {
        return new Packet(len, timestamp);
    }

    public long addPacket(Packet packet) {
        synchronized (this.waitList) {
            this.waitList.add(packet);
            if (this.delayStat != null) {
                // The reported size is the span between the oldest and newest waiting timestamps
                // divided by 1,000,000, or 0 when only one packet waits.
                this.delayStat.bufferSize = this.waitList.size() <= 1 ? 0 : (int) ((this.waitList.getLast().timestamp - this.waitList.getFirst().timestamp) / 1000000);
            }
            this.bufferedBytes += packet.length;
            // The packet was just added, so it alone waiting means the backlog starts with it.
            if (this.waitList.size() == 1) {
                this.sendStartTime = packet.timestamp;
            }
            DebugInfo.setBufferMemory((int) this.bufferedBytes, this.sendStartTime != -1 ? (int) ((packet.timestamp - this.sendStartTime) / 1000000) : 0);
            // Wakes a takePacket call that is waiting on an empty list.
            this.waitList.notify();
            if (System.nanoTime() - this.lastLogNanos > 5000000000L) {
                this.lastLogNanos = System.nanoTime();
                AppLogger.infoMessage("BaseBuffer", "Info - " + this.describe());
            }
            // Returns the same span undivided; CardBuffer compares it with bufferTime.
            return this.waitList.getLast().timestamp - this.waitList.getFirst().timestamp;
        }
    }

    /**
     * Taking from the tail and inserting at the head keeps the original order: sent [a, b] ahead
     * of waiting [c] becomes [a, b, c], and their bytes count toward bufferedBytes again.
     */
    public void restoreSent() {
        synchronized (this.waitList) {
            while (this.sendList.size() > 0) {
                Packet sent = this.sendList.removeLast();
                this.waitList.addFirst(sent);
                this.bufferedBytes += sent.length;
            }
        }
    }

    public void close() {
    }

    /**
     * Waits once, for up to one second, and returns null if nothing arrived. Sequence numbers
     * start at 1 and are written into bytes 4 to 7.
     */
    public Packet takePacket() throws InterruptedException {
        synchronized (this.waitList) {
            if (this.waitList.size() == 0) {
                this.waitList.wait(1000);
                if (this.waitList.size() == 0) {
                    return null;
                }
            }
            Packet packet = this.pollWait();
            this.sendList.add(packet);
            // Only the newest 500 taken packets are kept, and older ones are dropped even if
            // unacknowledged.
            if (this.sendList.size() > 500) {
                this.sendList.removeFirst();
            }
            this.sendStartTime = this.sendList.getFirst().timestamp;
            DebugInfo.setBufferMemory((int) this.bufferedBytes, (int) ((packet.timestamp - this.sendStartTime) / 1000000));

            packet.seq = ++this.sequence;
            WebSocketClient.writeInt(this.sequence, packet.data, 4);
            return packet;
        }
    }

    public long getSendStartTime() {
        return this.sendStartTime;
    }

    public String describe() {
        synchronized (this.waitList) {
            return "number: " + this.sequence + ", wait size: " + this.waitList.size() + ", send size: " + this.sendList.size();
        }
    }

    protected Packet pollWait() {
        Packet packet = this.waitList.removeFirst();
        this.bufferedBytes -= packet.length;
        return packet;
    }

    /**
     * Returns false only to reject the packet. Format 2, or format 4 or 5 with type 16, pauses.
     * While paused, format 0 with type 32 resumes and format 0 with type 0 is rejected. About once
     * a second it reports bufferedBytes minus 10,000 to the flow listener. Format plus type is
     * stored at offset 16, so format 0 with type 32 gives 0x20.
     */
    public boolean writeHeader(int format, int type, Packet packet) {
        synchronized (this.waitList) {
            if (2 == format || (4 == format || 5 == format) && type == 16) {
                this.sendingPaused = true;
            } else if (format == 0 && this.sendingPaused) {
                if (type == 32) {
                    this.sendingPaused = false;
                } else if (type == 0) {
                    return false;
                }
            }
        }
        if (this.flowListener != null) {
            long now = System.nanoTime();
            // Comparing a difference with zero keeps working if nanoTime wraps.
            if (now - this.lastFlowCheck - 1000000000 > 0) {
                this.lastFlowCheck = now;
                this.flowListener.reportBufferLevel((int) this.bufferedBytes - 10000, true, 1);
            }
        }
        WebSocketClient.writeLong(packet.timestamp, packet.data, 8);
        byte b = (byte) (format + type);
        DebugTiming.logSendTick(b, packet.timestamp);
        packet.data[16] = b;
        return true;
    }

    public void setDelayStat(ButtonState delayStat) {
        this.delayStat = delayStat;
    }

    /**
     * Acknowledgement is cumulative: with sequences 5, 6 and 7 retained, releaseSent(6) leaves
     * only 7.
     */
    public void releaseSent(int sentSeq) {
        synchronized (this.waitList) {
            while (this.sendList.size() > 0 && this.sendList.getFirst().seq <= sentSeq) {
                this.sendList.removeFirst();
            }
        }
    }

    public void setFlowListener(FlowController flowListener) {
        this.flowListener = flowListener;
    }

    /**
     * The preference, default 10, is multiplied by 1,000,000, so the default limit is 10,000,000
     * timestamp units.
     */
    public void initBufferTime() {
        this.bufferTime = 1000000L * PrefStore.getInt(PrefKey.BUFFER_TIME_SIZE, 10);
    }

    public static class Packet {
        public int length;
        public byte[] data;
        public long timestamp;
        public int seq;

        public Packet(int len, long timestamp) {
            // The timestamp goes through MonotonicClock, so it is never smaller than the previous
            // packet's.
            this.timestamp = MonotonicClock.nextTimestamp(timestamp);
            this.length = len + 17;
            this.data = new byte[this.length];
            WebSocketClient.writeInt(this.length, this.data, 0);
        }

        /**
         * Wraps an already framed buffer, such as a record read back from a file; seq is left at
         * 0.
         */
        public Packet(byte[] bytes) {
            this.length = bytes.length;
            this.data = bytes;
            this.timestamp = WebSocketClient.readLong(bytes, 8);
        }

    }


}
