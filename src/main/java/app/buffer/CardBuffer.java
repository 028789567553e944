/*
 * Buffers packets in memory like BaseBuffer until the waiting span exceeds bufferTime, then spills
 * to storage. At that point it starts a CardReadThread and a CardWriteThread, hands every packet
 * in memory to the writer, and routes later packets to the writer instead of waitList. The writer
 * saves batches as files named by their first timestamp and lists them in fileIds. The reader
 * replays the oldest file into waitList whenever hasRoom allows. The writer calls
 * tryDisableCardSave on each pass, returning to memory mode once no files remain and the queued
 * spans are small.
 */
package app.buffer;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;

import app.common.AppLogger;
import app.debug.DebugInfo;
import recording.Recorder;

public class CardBuffer extends BaseBuffer {

    private final LinkedList<Long> fileIds = new LinkedList<>();
    private CardReadThread readThread;
    private CardWriteThread writeThread;
    private String dirPath;
    private boolean cardEnabled = false;

    /**
     * Every file in the directory is deleted first, so only files that could not be deleted and
     * have numeric names get listed, in ascending order.
     */
    public CardBuffer() {
        super();
        AppLogger.infoMessage("CardBuffer", "Init buffer: " + this.bufferTime / 1000);
        this.dirPath = Recorder.getMoviesDir() + "/SVIDUBuffer/";
        new File(this.dirPath).mkdirs();
        String[] files = new File(this.dirPath).list();
        if (files != null && files.length > 0) {
            for (String file : files) {
                new File(this.dirPath + file).delete();
            }
            files = new File(this.dirPath).list();
        }
        if (files != null && files.length > 0) {
            for (String file : files) {
                try {
                    long fileId = Long.parseLong(file);
                    this.fileIds.add(fileId);
                } catch (NumberFormatException ignored) {
                }
            }
            Collections.sort(this.fileIds);
            for (long fileId : this.fileIds) {
                AppLogger.infoMessage("CardBuffer", "Add file " + fileId);
            }
        }
    }

    private void enableCardSave() {
        this.cardEnabled = true;
        AppLogger.infoMessage("CardBuffer", "Enable card save !!!");
        // The threads are created only once, and enabling again reuses them. Both start running
        // from their constructors.
        if (readThread == null) {
            this.readThread = new CardReadThread(this, this.dirPath, this.fileIds);
            this.writeThread = new CardWriteThread(this, this.dirPath, this.fileIds, this.readThread);
        }
    }

    @Override
    public void close() {
        try {
            synchronized (this.waitList) {
                // Wakes a sender blocked in takePacket before stopping the threads; the writer's
                // shutdown waits up to five seconds for its loop to end.
                this.waitList.notify();
            }
            if (this.readThread != null) {
                this.readThread.shutdown();
            }
            if (this.writeThread != null) {
                this.writeThread.shutdown();
            }
            super.close();
        } catch (Exception e) {
            AppLogger.error("CardBuffer", "close", e);
        }
    }

    @Override
    public String describe() {
        synchronized (this.fileIds) {
            return "CardBuffer - enable: " + cardEnabled + ", files size: " + this.fileIds.size() + ", " + super.describe();
        }
    }

    @Override
    public boolean writeHeader(int format, int type, Packet packet) {
        if (!super.writeHeader(format, type, packet)) {
            return false;
        }
        synchronized (this) {
            if (this.cardEnabled) {
                // In card mode packets bypass waitList, and the writer drops them if its queue
                // already spans more than twice bufferTime.
                this.writeThread.enqueue(packet, this.bufferTime);
                if (this.delayStat != null) {
                    this.delayStat.bufferSize = this.sendStartTime != -1 ? (int) ((packet.timestamp - this.sendStartTime) / 1000000) : 0;
                }
            } else {
                long delay = this.addPacket(packet);
                // The copies handed to the writer also stay in sendList and waitList; their keys
                // are recorded so the reader does not queue them a second time.
                if (!this.cardEnabled && delay > this.bufferTime) {
                    this.enableCardSave();
                    this.writeThread.requeuePackets(this.sendList, this.waitList);
                }
            }
        }
        return true;
    }

    /**
     * Called by the writer with its collected batch and its pending queue. It switches back only
     * when no files remain, the waiting span is at most bufferTime / 10, and the writer's span is
     * under bufferTime / 4. With bufferTime 10,000,000 those limits are 1,000,000 and 2,500,000.
     * Returns true only when it switched.
     */
    public boolean tryDisableCardSave(LinkedList<Packet> readList, LinkedList<Packet> sendList) {
        synchronized (this) {
            if (this.cardEnabled) {
                synchronized (this.fileIds) {
                    if (this.fileIds.size() != 0) {
                        return false;
                    }
                }
                synchronized (this.waitList) {
                    if (this.waitList.size() > 0 && this.waitList.getLast().timestamp - this.waitList.getFirst().timestamp > this.bufferTime / 10) {
                        return false;
                    }
                }
                long firstTime = 0;
                long lastTime = 0;
                synchronized (sendList) {
                    if (sendList.size() > 0) {
                        firstTime = sendList.getFirst().timestamp;
                        lastTime = sendList.getLast().timestamp;
                    }
                }
                if (readList.size() > 0) {
                    firstTime = firstTime == 0 ? readList.getFirst().timestamp : firstTime;
                    lastTime = readList.getLast().timestamp;
                }
                if (firstTime != 0 && lastTime - firstTime >= this.bufferTime / 4) {
                    return false;
                }
                AppLogger.infoMessage("CardBuffer", "Disable card save !!! ");
                synchronized (sendList) {
                    synchronized (this.waitList) {
                        // A packet whose key is still pending is already in memory, so its key is
                        // used up instead of queuing it twice; the others are appended to
                        // waitList.
                        HashSet<String> keys = this.readThread.getPendingKeys();
                        synchronized (keys) {
                            for (Packet packet : readList) {

                                if (!keys.remove(packet.timestamp + " " + packet.length)) {
                                    this.waitList.add(packet);
                                }
                            }
                            for (Packet packet : sendList) {
                                if (!keys.remove(packet.timestamp + " " + packet.length)) {
                                    this.waitList.add(packet);
                                }
                            }
                            keys.clear();
                        }
                    }
                    sendList.clear();
                }
                readList.clear();
                this.cardEnabled = false;
                DebugInfo.setBufferCardSec(0);
                return true;
            }
            return false;
        }
    }

    /**
     * True when nothing is retained or waiting, or when the newest waiting packet is less than
     * bufferTime / 2 past sendStartTime. For example, with bufferTime 10,000,000 a span of
     * 4,000,000 leaves room.
     */
    public boolean hasRoom() {
        synchronized (this.waitList) {
            return this.sendStartTime == -1 || this.waitList.size() == 0 || this.waitList.getLast().timestamp - this.sendStartTime < this.bufferTime / 2;
        }
    }
}
