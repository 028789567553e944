/*
 * Drives the recording classes directly, without the activity. One test feeds encoded video
 * through a DisplayInfo hub and waits for an MP4 file under Recorder's directory. Another fills
 * that directory by hand and asks RecordStorage to make room. A third pushes sound packets into a
 * CardBuffer that nothing sends from, and the last checks that AudioRenderer output stops reaching
 * a SampleCollector after release. recordings() looks only at the first day directory listed.
 */
package ru.jalvorio.svidu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.LinkedList;

import app.audio.AudioRenderer;

import app.buffer.BaseBuffer;
import app.buffer.CardBuffer;
import app.common.PrefKey;
import app.common.PrefStore;
import app.core.EventDispatcher;
import app.stream.EncoderCallback2;
import media.DisplayInfo;
import recording.RecordStorage;
import recording.Recorder;
import recording.Sample;
import recording.SampleCollector;

/**
 * Recording the stream to the card, and the delayed recording that keeps the backlog there.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    private static File[] recordings() {
        File[] days = new File(Recorder.getRecordDir()).listFiles();
        // listFiles gives null when the directory does not exist; the empty array then keeps the
        // length checks from throwing.
        return days == null || days.length == 0 ? new File[0] : days[0].listFiles();
    }

    @Test
    public void withRecordOnTheVideoTrackMakesAnMp4Segment() throws Exception {
        PrefStore.putBooleanNow(PrefKey.RECORD, true);
        EventDispatcher control = new EventDispatcher("NetCtrl", (source, type, args) -> { }, true);
        DisplayInfo hub = new DisplayInfo(control);
        EncoderCallback2 video = hub.createEncoderCallback(MediaFormat.MIMETYPE_VIDEO_AVC, 0);
        hub.start();
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 480);
        // The format carries codec config buffers under csd-0 and csd-1, as an AVC encoder's
        // output format does.
        format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x67, 0x42, 0, 0x1e}));
        format.setByteBuffer("csd-1", ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80}));
        video.setFormat(format, null);
        long start = System.nanoTime() / 1000;
        // Thirty 100-byte frames with timestamps 33 ms apart, flagged as key frames at 0, 10 and
        // 20. The 100 ms sleeps stretch the feed to about 3 s of wall time.
        for (int i = 0; i < 30; i++) {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            info.set(0, 100, start + i * 33_000L, i % 10 == 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            video.write(ByteBuffer.allocate(100), info);
            Thread.sleep(100);
        }
        // The test expects that finishing the dispatcher ends the segment. The file is then polled
        // for up to 10 s, and its name must be two six-digit groups joined by a dash.
        control.finish("test");
        assertTrue(AppHost.runUntil(10000, () -> recordings().length == 1 && recordings()[0].getName().matches("\\d{6}-\\d{6}\\.mp4")));
        assertTrue(recordings()[0].length() > 0);
    }

    /**
     * Writes size zero bytes as name inside the day directory, and creates that directory when
     * needed.
     */
    private static void recording(String day, String name, int size) throws Exception {
        File dir = new File(Recorder.getRecordDir() + day);
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(new byte[size]);
        }
    }

    @Test
    public void theOldestRecordingsGoPastTheSpaceLimit() throws Exception {
        // Three 1000-byte files, 3000 bytes in all, spread over two day directories. With 2000
        // passed, the test expects the oldest file to go, its emptied day directory with it, and
        // both files of the later day to stay.
        recording("260101", "100000-101000.mp4", 1000);
        recording("260102", "090000-091000.mp4", 1000);
        recording("260102", "100000-101000.mp4", 1000);
        assertTrue(RecordStorage.hasFreeSpace(Recorder.getRecordDir(), 0, 2000));
        assertFalse(new File(Recorder.getRecordDir() + "260101").exists());
        assertEquals(2, new File(Recorder.getRecordDir() + "260102").list().length);
    }

    @Test
    public void aBacklogPastTheBufferTimeGoesToTheCardAndComesBackInOrder() throws Exception {
        PrefStore.putIntNow(PrefKey.BUFFER_TIME_SIZE, 1);
        CardBuffer buffer = new CardBuffer();
        long start = System.nanoTime() / 1000;
        // Sound arrives as it is spoken, 60 ms a packet, and nothing is sent.
        for (int i = 0; i < 30; i++) {
            // Byte 17 holds the packet's index, so the order that comes back can be checked.
            BaseBuffer.Packet packet = BaseBuffer.newPacket(30_000, start + i * 60_000L);
            packet.data[17] = (byte) i;
            buffer.writeHeader(1, 0, packet);
            Thread.sleep(60);
        }
        // The buffer's description must show it enabled once the backlog has built up.
        assertTrue(buffer.describe().contains("enable: true"));
        for (int i = 0; i < 30; i++) {
            BaseBuffer.Packet packet = buffer.takePacket();
            // takePacket can give null, so each packet gets up to ten more tries before it is
            // checked.
            for (int wait = 0; packet == null && wait < 10; wait++)
                packet = buffer.takePacket();
            assertEquals(i, packet.data[17]);
            // Each packet is released by its seq once checked, as an acknowledgement would.
            buffer.releaseSent(packet.seq);
        }
        buffer.close();
    }

    /** Whether new sound reaches the collector's list within half a second. */
    private static boolean heardAfresh(LinkedList<Sample> heard) throws InterruptedException {
        // The list is locked on itself for the clear and for the read; the 500 ms between them
        // decides whether any sample came in.
        synchronized (heard) {
            heard.clear();
        }
        Thread.sleep(500);
        synchronized (heard) {
            return !heard.isEmpty();
        }
    }

    @Test
    public void soundComesBackAfterARestartButNotAfterARelease() throws Exception {
        EventDispatcher control = new EventDispatcher("NetCtrl", (source, type, args) -> { }, true);
        DisplayInfo hub = new DisplayInfo(control);
        AudioRenderer sound = new AudioRenderer(control, hub.createEncoderCallback("audio/PCMA", 1), null);
        LinkedList<Sample> heard = new LinkedList<>();
        hub.addListener(1, new SampleCollector(1, heard));
        hub.start();
        sound.restart();
        Thread.sleep(1500);
        assertTrue(heardAfresh(heard));
        // A restart followed by release: after release no sample may arrive, even right after a
        // restart.
        sound.restart();
        sound.release();
        Thread.sleep(1500);
        assertFalse(heardAfresh(heard));
        control.finish("test");
    }
}
