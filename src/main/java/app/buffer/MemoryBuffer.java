/*
 * Keeps every packet in memory and bounds the backlog by dropping old ones. Before a new packet is
 * accepted, waiting packets are removed from the head while the new timestamp is more than
 * bufferTime past sendStartTime, and retained sent packets are discarded. If a dropped packet has
 * format 0 without bit 0x20, dropping continues to the next format 0 packet with that bit. New
 * packets are then rejected until one with format 0 and type bit 0x20 arrives.
 */
package app.buffer;

import app.debug.DebugInfo;

public class MemoryBuffer extends BaseBuffer {

    private boolean skipUntilKeyFrame = false;

    @Override
    public String describe() {
        return "MemoryBuffer - " + super.describe();
    }


    @Override
    public boolean writeHeader(int format, int type, Packet packet) {
        synchronized (this.waitList) {
            while (this.sendStartTime != -1 && packet.timestamp - this.sendStartTime > this.bufferTime && this.waitList.size() > 0) {
                if (this.sendList.size() > 0) {
                    this.sendList.clear();
                }
                byte data = this.pollWait().data[16];
                DebugInfo.countPacket(false);
                int dataFormat = data & 0x00F;
                if (dataFormat == 0) {
                    this.skipUntilKeyFrame = (data & 0x20) == 0;
                    while (this.skipUntilKeyFrame && this.waitList.size() > 0) {
                        byte frame = this.waitList.getFirst().data[16];
                        dataFormat = frame & 0x00F;
                        if (dataFormat == 0 && (frame & 0x20) != 0) {
                            this.skipUntilKeyFrame = false;
                        } else {
                            DebugInfo.countPacket(false);
                            this.pollWait();
                        }
                    }
                }
                // Moves to the new head, or to -1 once the list is empty, which ends the loop.
                this.sendStartTime = this.waitList.size() > 0 ? this.waitList.getFirst().timestamp : -1;
            }
            if (this.skipUntilKeyFrame && format == 0 && (type & 0x20) > 0) {
                this.skipUntilKeyFrame = false;
            }
            if (this.skipUntilKeyFrame) {
                return false;
            }
            if (!super.writeHeader(format, type, packet)) {
                return false;
            }
            this.addPacket(packet);
            return true;
        }
    }
}
