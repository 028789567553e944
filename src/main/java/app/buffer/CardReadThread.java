/*
 * Background thread, started by its constructor, that replays spilled files into the owner. Each
 * pass waits up to one second on fileIds when the list is empty or the last check found no room.
 * It then takes the oldest file id and reads the file only when owner.hasRoom() is true. readFile
 * rebuilds each record as a Packet and queues it with addPacket unless its key is pending, then
 * drops the id and deletes the file.
 */
package app.buffer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashSet;
import java.util.LinkedList;

import app.buffer.BaseBuffer.Packet;
import app.common.AppLogger;
import app.websocket.WebSocketClient;

public class CardReadThread extends Thread {

    private CardBuffer owner;
    private String dirPath;
    private final LinkedList<Long> fileIds;
    /**
     * Keys of the form "timestamp length" for packets written to a file while still held in
     * memory; CardWriteThread fills them, and this thread or CardBuffer uses them up.
     */
    private final HashSet<String> pendingKeys = new HashSet<>();
    private volatile boolean running = true;

    public CardReadThread(CardBuffer owner, String dirPath, LinkedList<Long> fileIds) {
        this.owner = owner;
        this.dirPath = dirPath;
        this.fileIds = fileIds;
        this.start();
    }

    private void readFile(long fileId) {
        File file = null;
        DataInputStream input = null;
        try {
            AppLogger.infoMessage("CardReadThread", "Read start file: " + fileId);
            file = new File(this.dirPath + fileId);
            input = new DataInputStream(new FileInputStream(file));
            long size = file.length();
            long writeSize = 0;
            long packets = 0;
            long skip = 0;
            // Each record starts with its 4-byte total length, which includes those four bytes.
            // The rest is read into offset 4 and the length is written back at offset 0. A record
            // whose length runs past the file size is not made into a packet.
            while (this.running && writeSize + 4 < size) {
                int length = input.readInt();
                if (writeSize + length <= size) {
                    byte[] bytes = new byte[length];
                    input.readFully(bytes, 4, length - 4);
                    WebSocketClient.writeInt(length, bytes, 0);
                    Packet packet = new Packet(bytes);
                    packets++;
                    writeSize += length;
                    synchronized (this.pendingKeys) {
                        // A matching key means the packet is still in memory; removing the key
                        // makes it match only once.
                        if (this.pendingKeys.remove(packet.timestamp + " " + packet.length)) {
                            skip++;
                            continue;
                        }
                    }
                    this.owner.addPacket(packet);
                }
            }
            AppLogger.infoMessage("CardReadThread", "Read close packet: " + packets + ", size: " + (writeSize / 1024) + "Kb, skip: " + skip);
        } catch (Exception e) {
            AppLogger.error("CardReadThread", "readFile", e);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e2) {
            }
        }
        synchronized (this.fileIds) {
            // The id is removed only while it is still the head, because clearSpace may already
            // have removed it.
            if (this.fileIds.size() > 0 && this.fileIds.getFirst() == fileId) {
                this.fileIds.removeFirst();
            }
        }
        if (input != null) {
            try {
                input.close();
            } catch (Exception e1) {
            }
        }
        // The file is deleted even after a read error, so its unread packets are not retried.
        if (file != null) {
            try {
                if (file.exists()) {
                    file.delete();
                }
            } catch (Exception e1) {
            }
        }
    }

    public void shutdown() {
        try {
            if (this.running) {
                this.running = false;
            }
            synchronized (this.fileIds) {
                this.fileIds.notify();
            }
        } catch (Exception e) {
            AppLogger.error("CardReadThread", "close", e);
        }
    }

    public HashSet<String> getPendingKeys() {
        return this.pendingKeys;
    }

    @Override
    public void run() {
        try {
            AppLogger.infoMessage("CardReadThread", "start");
            // Zero means no file has been chosen, and hasRoom starts false so the first pass
            // waits.
            long readyFile = 0;
            boolean hasRoom = false;
            while (this.running) {
                synchronized (this.fileIds) {
                    if (this.fileIds.size() == 0 || !hasRoom) {
                        this.fileIds.wait(1000);
                    }
                    if (this.fileIds.size() > 0) {
                        readyFile = this.fileIds.getFirst();
                    }
                }
                if (readyFile != 0) {
                    hasRoom = this.owner.hasRoom();
                    if (hasRoom) {
                        this.readFile(readyFile);
                        readyFile = 0;
                    }
                }
            }
            AppLogger.infoMessage("CardReadThread", "end");
        } catch (Exception e) {
            AppLogger.error("CardReadThread", "run", e);
        }
    }
}
