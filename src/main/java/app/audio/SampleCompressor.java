package app.audio;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * A class for compressing 16 bit audio samples into 8 bits
 * with an A-law style lookup table.
 */
public class SampleCompressor {

    /**
     * Indexed by the top 12 bits of the sample read as unsigned, (sample & 0xFFFF) >> 4. Indices 0
     * to 2047 hold non-negative samples, and 2048 to 4095 hold negative ones.
     */
    private static byte[] compressTable = new byte[4096];

    static {
        int exp_lut_index, mantisse;
        int i;
        byte compressed_byte;

        // The first 16 indices get one code each, and their mirrored entries get the same code
        // plus 0x80.
        for (i = 0; i < 16; i++) {
            mantisse  = i ^ 0x55;
            compressTable[i]  = (byte) mantisse;
            compressTable[4095 - i] = (byte) (mantisse + 0x80);
        }

        // each segment repeats every code exp_lut_index times; the mirrored end holds the other sign
        i = 16;
        // exp takes the values 1, 2, 4, ..., 64, and each segment starts at exp << 4. For example,
        // exp=2 fills 32 to 63 and exp=64 fills 1024 to 2047, so 0 to 2047 is fully covered.
        for (exp_lut_index = 1; exp_lut_index <= 64; exp_lut_index <<= 1) {

            int counter = exp_lut_index << 4;
            for (int k = 0; k < 16; k++)  {
                mantisse = k + i;
                mantisse = mantisse ^ 0x55;
                compressed_byte       =  (byte)  mantisse;

                int end = counter + exp_lut_index;
                for(; counter < end; counter++) {
                    compressTable[counter] = compressed_byte;
                    compressTable[4095 - counter] = (byte) (mantisse + 0x80);
                }
            }

            i += 16;
        }
    }

    /**
     * Method creates compressed audio samples from a byte buffer of 16 bit
     * audio
     *
     * @param buffer the input byte buffer
     * @param numFrames the number of samples to compress
     * @param output the byte array to place the output
     * @return the number of bytes put into the output array
     */
    static public int compressBuffer(final ByteBuffer buffer, final int numFrames, final byte[] output) {
        // remember the position
        final int pos = buffer.position();
        // Needs at least 2*numFrames bytes remaining and an output of at least numFrames. Samples
        // are read in the buffer's byte order.
        for (int i = 0; i < numFrames; i++) {
            short sample = buffer.getShort();
            // For example, sample -1 maps to index 4095 and sample 32767 maps to 2047.
            int value = (sample & 0xFFFF) >> 4;
            output[i] = compressTable[value];
        }
        // reset the buffer position to saved value
        ((Buffer) buffer).position(pos);
        return numFrames;
    }

    /**
     * Method creates compressed audio samples from an array of 16 bit
     * audio samples
     *
     * @param buff the input samples
     * @param numFrames the number of samples to compress
     * @param output the byte array to place the output
     * @return the number of bytes put into the output array
     */
    static public int compressSamples(final short[] buff, final int numFrames, final byte[] output) {
        // Uses the same index mapping as compressBuffer. Both buff and output need at least
        // numFrames entries.
        for (int i = 0; i < numFrames; i++) {
            short value16 = buff[i];
            int ival = (value16 & 0xFFFF) >> 4;
            output[i] = compressTable[ival];
        }
        return numFrames;
    }
}
