/*
 * Switches between a normal and a throttled state based on the backlog reports, posting an encoder
 * restart and resuming the output each time it switches.
 */
package pipeline;

import app.core.EventDispatcher;
import app.core.EventType;
import media.DisplayInfo;

/**
 * Watches the send backlog that the buffer reports about once a second. When the backlog has
 * grown for three reports in a row, or has drained after growing, it asks for the encoder to be
 * started again, so it picks its bitrate for the link anew.
 */
public class FlowController {

    private static final int GROWING_REPORTS = 3;

    private final EventDispatcher controlHandler;
    private final DisplayInfo output;
    private int lastLevel = 0;
    private int growing = 0;
    private boolean throttled = false;

    public FlowController(EventDispatcher controlHandler, DisplayInfo output) {
        this.controlHandler = controlHandler;
        this.output = output;
    }

    /**
     * level is the backlog in bytes less a 10000-byte allowance.
     */
    public synchronized void reportBufferLevel(int level, boolean video, int track) {
        // After a level of 0, the levels 100, 200 and 300 bring growing to 3; any report at or
        // below zero, or one that is not larger than the last, resets the count.
        growing = level > 0 && level > lastLevel ? growing + 1 : 0;
        lastLevel = level;
        // Once throttled, only a level at or below zero switches back; further growth is ignored
        // until then.
        if ((!throttled && growing >= GROWING_REPORTS) || (throttled && level <= 0)) {
            throttled = !throttled;
            growing = 0;
            controlHandler.post("FlowController", EventType.CTRtoRND_RESTART_ENCODER);
            output.resume();
        }
    }
}
