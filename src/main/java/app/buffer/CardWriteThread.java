/*
 * Background thread, started by its constructor, that spills packets to files. enqueue and
 * requeuePackets add to the pending list. run drains pending into a local batch every 100 ms and
 * lets the owner try to leave card mode. Once the batch is large enough, it frees space and writes
 * the whole batch to one file named by its first timestamp. Each written id is appended to fileIds
 * and the reader is woken. shutdown clears the running flag, wakes the loop and waits up to five
 * seconds for run to signal its end on this object's monitor.
 */
package app.buffer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import app.buffer.BaseBuffer.Packet;
import app.common.AppLogger;
import app.common.PrefKey;
import app.common.PrefStore;
import app.debug.DebugInfo;

public class CardWriteThread extends Thread {

    /**
     * Also handed to CardBuffer.tryDisableCardSave as its send list, which it may empty.
     */
    private final LinkedList<Packet> pending = new LinkedList<>();
    private CardBuffer owner;
    private String dirPath;
    private final LinkedList<Long> fileIds;
    private volatile boolean running = true;
    private int overloadCount = 0;
    private CardReadThread reader;

    public CardWriteThread(CardBuffer owner, String dirPath, LinkedList<Long> fileIds, CardReadThread reader) {
        this.owner = owner;
        this.dirPath = dirPath;
        this.fileIds = fileIds;
        this.reader = reader;
        this.start();
    }

    /**
     * Makes room by deleting the oldest listed files and removing their ids. With the preference
     * at 0 or below, files are deleted until free space reaches 50 MiB. Otherwise the sizes of the
     * listed files are summed, and files are deleted until the total is within the limit, given in
     * MiB, and free space is at least 50 MiB. Ids are removed even when deletion fails.
     */
    private void clearSpace() {
        try {
            long limitBytes = PrefStore.getInt(PrefKey.DELAYED_RECORDING_USE_SPACE, 0) * 1024L * 1024;
            File dir = new File(this.dirPath);
            synchronized (this.fileIds) {
                if (limitBytes <= 0) {
                    if (dir.getFreeSpace() < 50L * 1024 * 1024) {//Free space < 50 mb
                        for (Iterator<Long> iter = this.fileIds.iterator(); iter.hasNext(); ) {
                            long fileId = iter.next();
                            if (dir.getFreeSpace() >= 50L * 1024 * 1024) {
                                continue;
                            }
                            try {
                                new File(this.dirPath + fileId).delete();
                            } catch (Exception e) {
                                AppLogger.error("CardWriteThread", "clearSpace delete2", e);
                            }
                            iter.remove();
                        }
                    }
                } else {
                    long totalSize = 0L;
                    for (long fileId : this.fileIds) {
                        File file = new File(this.dirPath + fileId);
                        totalSize += file.length();
                    }
                    if (totalSize > limitBytes || dir.getFreeSpace() < 50L * 1024 * 1024) {//Free space < 50 mb
                        for (Iterator<Long> iter = this.fileIds.iterator(); iter.hasNext(); ) {
                            long fileId = iter.next();
                            if (totalSize <= limitBytes && dir.getFreeSpace() >= 50L * 1024 * 1024) {
                                continue;
                            }
                            try {
                                File file = new File(this.dirPath + fileId);
                                long size = file.length();
                                // Only a file that was actually deleted lowers the total, so after
                                // a failure the loop keeps deleting later files.
                                if (file.delete()) {
                                    totalSize -= size;
                                }
                            } catch (Exception e) {
                                AppLogger.error("CardWriteThread", "clearSpace delete1", e);
                            }
                            iter.remove();
                        }
                    }
                }
            }
        } catch (Exception err) {
            AppLogger.error("CardWriteThread", "clearSpace", err);
        }
    }

    /**
     * When pending already spans more than twice limitTime, the packet is dropped and counted
     * instead. The count is logged at 0, 1000, 2000 and so on.
     */
    public void enqueue(Packet packet, long limitTime) {
        synchronized (this.pending) {
            if (pending.size() > 0 && this.pending.getLast().timestamp - this.pending.getFirst().timestamp > limitTime * 2) {
                if (overloadCount % 1000 == 0) {
                    AppLogger.errorMessage("CardWriteThread", "Overload count: " + this.overloadCount);
                }
                overloadCount++;
            } else {
                this.pending.add(packet);
                this.pending.notify();
            }
        }
    }

    public void shutdown() {
        try {
            if (this.running) {
                this.running = false;
                synchronized (pending) {
                    this.pending.notify();
                }
                // run notifies this monitor as it ends; the wait is capped at five seconds.
                synchronized (this) {
                    try {
                        this.wait(5000);
                    } catch (InterruptedException e) {
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.error("CardWriteThread", "close", e);
        }
    }

    /**
     * Copies both memory lists into pending without removing them there. It then rebuilds the
     * reader's keys from all of pending, so those copies are not read back into memory twice.
     * pending is locked before waitList, the same order CardBuffer.tryDisableCardSave uses.
     */
    public void requeuePackets(LinkedList<Packet> sendList, LinkedList<Packet> waitList) {
        synchronized (pending) {
            synchronized (waitList) {
                pending.addAll(sendList);
                pending.addAll(waitList);
            }
            HashSet<String> keys = reader.getPendingKeys();
            synchronized (keys) {
                keys.clear();
                for (Packet packet : pending) {
                    // Uses data.length, which for packets built by Packet's constructors equals
                    // the length the reader compares.
                    keys.add(packet.timestamp + " " + packet.data.length);
                }
            }
            pending.notify();
        }
    }

    @Override
    public void run() {
        try {
            AppLogger.infoMessage("CardWriteThread", "start");
            LinkedList<Packet> readList = new LinkedList<>();
            while (this.running) {
                // Reset only here, so it adds up across inner passes until the batch is written.
                long bufferSize = 0;
                while (this.running) {
                    sleep(100);
                    synchronized (this.pending) {
                        if (this.pending.size() == 0) {
                            this.pending.wait(1000);
                        } else {
                            for (Packet packet : this.pending) {
                                bufferSize += packet.length;
                            }
                            readList.addAll(this.pending);
                            this.pending.clear();
                        }
                    }

                    if (!this.running) {
                        break;
                    }
                    // If the owner switched back to memory, it has moved the batch into waitList
                    // and cleared both lists.
                    if (this.owner.tryDisableCardSave(readList, this.pending)) {
                        continue;
                    }
                    if (bufferSize == 0) {
                        continue;
                    }
                    int fileCount;
                    synchronized (this.fileIds) {
                        fileCount = this.fileIds.size();
                    }
                    // The size threshold grows with the files already waiting: 256 KiB times
                    // (files + 1), capped at 20. Two files need 786,432 bytes, and the cap is 5
                    // MiB.
                    fileCount++;
                    if (fileCount > 20) {
                        fileCount = 20;
                    }
                    if (bufferSize >= fileCount * 256 * 1024) {
                        this.clearSpace();
                        break;
                    }
                }
                if (!this.running) {
                    break;
                }
                if (readList.size() > 0) {
                    long writeSize = 0;
                    long packets = 0;
                    boolean exception = false;
                    FileOutputStream output = null;
                    long last = readList.getLast().timestamp;
                    long first = readList.getFirst().timestamp;
                    Iterator<Packet> i = readList.iterator();
                    try {
                        AppLogger.infoMessage("CardWriteThread", "Write create file: " + first + " " + bufferSize);
                        // The name is the first packet's timestamp, which the reader uses as the
                        // file id.
                        output = new FileOutputStream(new File(this.dirPath + first));
                        while (i.hasNext()) {
                            Packet packet = i.next();
                            if (last != -1) {
                                DebugInfo.setBufferCardSec(this.owner.getSendStartTime() != -1 ? (int) ((last - this.owner.getSendStartTime()) / 1000000) : 0);
                            }
                            packets++;
                            output.write(packet.data, 0, packet.length);
                            output.flush();
                            writeSize += packet.length;
                            // A packet leaves the batch only after it is written, so after an
                            // error the rest stay in readList for the next file.
                            i.remove();
                        }
                    } catch (Exception e) {
                        AppLogger.error("CardWriteThread", "write", e);
                        exception = true;
                    }
                    AppLogger.infoMessage("CardWriteThread", "Write close packet: " + packets + ", size: " + (writeSize / 1024) + "Kb");
                    if (output != null) {
                        try {
                            output.close();
                        } catch (Exception e1) {
                        }
                    }
                    // A file is listed only if bytes reached it; one that failed before any write
                    // stays unlisted.
                    if (writeSize > 0) {
                        synchronized (this.fileIds) {
                            this.fileIds.add(first);
                            this.fileIds.notify();
                        }
                    }

                    if (exception) {
                        sleep(1000);
                    }
                }
            }
            synchronized (this) {
                AppLogger.infoMessage("CardWriteThread", "end");
                this.notify();
            }
        } catch (Exception e) {
            AppLogger.error("CardWriteThread", "run", e);
        }
    }
}
