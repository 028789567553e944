/*
 * Each test logs in through AppHost, which gives the activity and host.media, the StandIn whose
 * printed lines the tests read and to which commands such as drop and hold are typed. scan posts a
 * scan command through the activity's service channel, as if the scanner had read a code. The last
 * test uses a MemoryBuffer on its own, with no connection.
 */
package ru.jalvorio.svidu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;

import app.buffer.BaseBuffer;
import app.buffer.MemoryBuffer;
import app.common.PrefKey;
import app.common.PrefStore;
import app.core.EventType;
import ru.jalvorio.svidu.ui.MainActivity;

/**
 * The stream to the media server's stand-in, after login to the control server's stand-in that
 * names it.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamTest {

    private AppHost host;
    private MainActivity activity;
    private StandIn media;

    @Before
    public void logIn() throws Exception {
        host = new AppHost(RuntimeEnvironment.getApplication());
        activity = host.logInToStandIns();
        media = host.media;
    }

    @After
    public void end() {
        host.close();
    }

    private void scan(String text) {
        HashMap<String, Object> record = new HashMap<>();
        record.put("text", text);
        activity.getServiceChannel().post("test", EventType.ACTtoSRV_SEND_COMMAND, "scan", record);
    }

    /**
     * The number of packets kept unacknowledged when the connection last ended, from the client's
     * log.
     */
    private static int keptUnacknowledged() {
        String kept = null;
        // The last disconnection line wins, and the regex keeps only the number after "send
        // size:". With no such line, kept stays null and parseInt throws.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MediaProto"))
            if (item.msg.contains("MEDIA disconnection"))
                kept = item.msg.replaceAll(".*send size: (\\d+).*", "$1");
        return Integer.parseInt(kept);
    }

    @Test
    public void soundPacketsAreAcknowledgedAndDropped() throws Exception {
        assertTrue(media.waitFor("format 1 flags 0x0", 10000));
        assertTrue(media.waitFor("acknowledged 2", 5000));
        media.type("drop");
        assertTrue(AppHost.runUntil(10000, () -> ShadowLog.getLogsForTag("MediaProto").stream().anyMatch(i -> i.msg.contains("MEDIA disconnection"))));
        // At most one sound packet may still wait for acknowledgement when the connection drops.
        assertTrue(keptUnacknowledged() <= 1);
    }

    @Test
    public void aScanRecordArrivesAsFormat5() throws Exception {
        scan("4006381333931");
        assertTrue(media.waitFor("format 5 flags 0x0", 10000));
        assertTrue(media.printed("4006381333931"));
    }

    @Test
    public void whatWasNotAcknowledgedIsSentAgainAfterAReconnect() throws Exception {
        assertTrue(media.waitFor("authorized", 10000));
        // hold is typed once the client is authorized, and the scan sent while holding is printed
        // once. After drop, the client must log in a second time and send the scan again.
        media.type("hold");
        assertTrue(media.waitFor("holding", 5000));
        scan("resend-me");
        assertTrue(media.waitFor("resend-me", 10000));
        media.type("drop");
        assertTrue(AppHost.runUntil(15000, () -> media.count("resend-me") == 2));
        assertEquals(2, media.count("authorized"));
    }

    @Test
    public void theMemoryBufferDropsTheOldestAndResumesVideoAtAKeyFrame() throws Exception {
        PrefStore.putIntNow(PrefKey.BUFFER_TIME_SIZE, 1);
        MemoryBuffer buffer = new MemoryBuffer();
        long start = System.nanoTime() / 1000;
        // Timestamps are 0, 0.4, 0.8, 1.2 and 1.6 s from start, and packets 0 and 3 carry flag
        // 0x20. With buffer time 1 the oldest packets go, and taking resumes at packet 3, the
        // later one with 0x20, then 4.
        int[] flags = {0x20, 0, 0, 0x20, 0};
        for (int i = 0; i < flags.length; i++) {
            BaseBuffer.Packet packet = BaseBuffer.newPacket(1, start + i * 400_000L);
            packet.data[17] = (byte) i;
            buffer.writeHeader(0, flags[i], packet);
        }
        assertEquals(3, buffer.takePacket().data[17]);
        assertEquals(4, buffer.takePacket().data[17]);
    }
}
