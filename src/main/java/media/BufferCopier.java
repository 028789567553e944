/*
 * Copies a codec sample: its remaining bytes go into a new heap buffer, and its BufferInfo is
 * copied with the offset reset to 0.
 */
package media;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

public class BufferCopier {

    /**
     * The remaining bytes, in a buffer of their own positioned at 0.
     */
    public static ByteBuffer copy(ByteBuffer data) {
        ByteBuffer copy = ByteBuffer.allocate(data.remaining());
        // duplicate() leaves the source's position untouched, and flip() makes the copy readable
        // from 0 to its length.
        copy.put(data.duplicate()).flip();
        return copy;
    }

    public static MediaCodec.BufferInfo copy(MediaCodec.BufferInfo info) {
        MediaCodec.BufferInfo copy = new MediaCodec.BufferInfo();
        // The offset is 0 because copy() places the bytes at the start of the new buffer.
        copy.set(0, info.size, info.presentationTimeUs, info.flags);
        return copy;
    }
}
