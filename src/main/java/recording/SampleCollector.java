/*
 * Queues every buffer delivered for one track as a Sample on a list shared with Recorder, locking
 * on that list. The queue is capped at 1000: once it reaches that size, incoming samples are
 * dropped. For video, dropping lasts until the queue shrinks and a key frame arrives, so playback
 * resumes at a decodable frame; audio, tagged 1, resumes as soon as there is room. The other
 * listener callbacks do nothing.
 */
package recording;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.LinkedList;

import media.SampleListener;

public class SampleCollector implements SampleListener{

    private int track;
    private LinkedList<Sample> samples;
    private boolean full=false;

    public SampleCollector(int atrack, LinkedList<Sample> asamples){
        track=atrack;
        samples=asamples;
    }

    @Override
    public int onBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        synchronized (samples) {
            if(full){
                // Example: after an overflow, video frames keep being dropped at 999 queued
                // samples until one carries the key-frame flag.
                if(samples.size() < 1000) {
                    if (track == 1 || (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                        full=false;
                    }
                }
            }else {
                // The sample that reaches the cap is itself dropped, so the queue holds at most
                // 1000 samples.
                if (samples.size() >= 1000) {
                    full = true;
                }
            }
            if(!full) {
                samples.add(new Sample(track, buffer, info));
            }
        }
        return 0;
    }

    @Override
    public void onFormat(MediaFormat format, byte[][] nals) {
    }

    @Override
    public void onTrackEvent(int type, int value) {
    }

    @Override
    public void close() {
    }

    @Override
    public boolean acceptsInput() {
        return true;
    }

    @Override
    public void setActive(boolean active) {
    }
}
