/*
 * Holds one encoded sample for the muxer queue: its track tag, plus the buffer and info passed
 * through BufferCopier.copy.
 */
package recording;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

import media.BufferCopier;

public class Sample{

    public MediaCodec.BufferInfo info;
    public ByteBuffer data;
    public int track;

    public Sample(int atrack, ByteBuffer adata, MediaCodec.BufferInfo ainfo){
        track=atrack;
        data= BufferCopier.copy(adata);
        info= BufferCopier.copy(ainfo);
    }
}
