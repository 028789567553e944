/*
 * Pulls H.264 sequence and picture parameter sets out of either an encoder's output format or a
 * codec-config buffer. Both methods return a two-element array {pps, sps}, or null when either set
 * is missing or reading fails.
 */
package app.h264;

import android.media.MediaFormat;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Extracts PPS and SPS from a MediaFormat or a codec config buffer.
 */

public class H264Tools
{
    public static byte[][] extractParamSets(MediaFormat outputFormat) {
    try {
        byte[] pps = null;
        byte[] sps = null;
        // csd-0 holds the SPS and csd-1 the PPS, each after a four-byte start code that is
        // skipped. Capacity, not limit, sets the copied length, and at least one byte must follow
        // the prefix.
        ByteBuffer spsBB = outputFormat.getByteBuffer("csd-0");
        if (spsBB != null && spsBB.capacity() >= 5) { // 4 prefix bytes
            sps = new byte[spsBB.capacity() - 4];
            ((Buffer) spsBB).position(4);
            spsBB.get(sps, 0, sps.length);
        }
        ByteBuffer ppsBB = outputFormat.getByteBuffer("csd-1");
        if (ppsBB != null && ppsBB.capacity() >= 5) { // 4 prefix bytes
            pps = new byte[ppsBB.capacity() - 4];
            ((Buffer) ppsBB).position(4);
            ppsBB.get(pps, 0, pps.length);
        }
        if (pps != null && sps != null) {
            byte[][] res = new byte[2][];
            res[0] = pps;
            res[1] = sps;
            return res;
        }
    } catch (Exception e) {
        Log.e("H264Tools", "extractPPSAndSPS MediaFormat", e);
    }
    return null;
}

    public static byte[][] extractNalUnits(ByteBuffer outputBuffer, int size) {
        try {
            byte[] array = new byte[size];
            outputBuffer.get(array, 0, size);
            byte[] pps = null;
            byte[] sps = null;
            // Only a buffer that opens with 00 00 00 01 is split. A size under four throws inside
            // the try and returns null after logging.
            if (size > 0 && array[0] == 0) {
                if (array[1] == 0 && array[2] == 0 && array[3] == 1) {
                    // previousNalUnitType holds the index where the current unit begins, just past
                    // its start code.
                    int previousNalUnitType = 4;
                    int pos = 4;
                    while (pos < size) {
                        // find the next 00 00 00 01 start code
                        while (pos + 3 < size && !(array[pos + 0] == 0 && array[pos + 1] == 0 && array[pos + 2] == 0 && array[pos + 3] == 1)) {
                            pos++;
                        }
                        // With no further start code, the current unit runs to the end of the
                        // buffer.
                        if (pos + 3 >= size) {
                            pos = size;
                        }
                        int nalUnitLength = pos - previousNalUnitType;
                        // The type is the low five bits of the unit's first byte. For 00 00 00 01
                        // 67 .. 00 00 00 01 68 .., 0x67 & 0x1F = 7 goes to sps and 0x68 & 0x1F = 8
                        // to pps. Every unit not of type 7 lands in pps, so the last such unit
                        // wins.
                        int nalUnitType = (array[previousNalUnitType] & 0x1F);
                        switch (nalUnitType) {
                            case 7:
                                sps = new byte[nalUnitLength];
                                System.arraycopy(array, previousNalUnitType, sps, 0, nalUnitLength);
                                break;
                            default:
                                pps = new byte[nalUnitLength];
                                System.arraycopy(array, previousNalUnitType, pps, 0, nalUnitLength);
                                break;
                        }
                        previousNalUnitType = pos + 4;
                        pos = previousNalUnitType;
                    }
                }
            }
            if (pps != null && sps != null) {
                byte[][] res = new byte[2][];
                res[0] = pps;
                res[1] = sps;
                return res;
            }
        } catch (Exception e) {
            Log.e("H264Tools", "extractPPSAndSPS ByteBuffer" + size, e);
        }
        return null;
    }

}
