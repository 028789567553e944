/*
 * Decodes a symbol read from a BitMatrix into a DecoderResult. BitMatrixReader extracts the raw
 * codewords. correctBlock applies Reed-Solomon over ZXing's 64-element MaxiCode field, first to
 * the 20-codeword primary block and then to the interleaved secondary block. The data codewords
 * are then joined and handed to BitStreamParser with the mode read from the primary block.
 * Uncorrectable errors raise ChecksumException, and an unknown mode raises FormatException.
 */
package app.decode;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.ReedSolomonDecoder;
import com.google.zxing.common.reedsolomon.ReedSolomonException;

import java.util.Map;

public final class MatrixDecoder {
    /**
     * One decoder per instance, reused for every block.
     */
    private final ReedSolomonDecoder rsDecoder = new ReedSolomonDecoder(GenericGF.MAXICODE_FIELD_64);

    /**
     * Corrects the dataBlocks + ecBytes codewords starting at offset, in place. Parts 1 and 2 each
     * take every second codeword, so with 84 data and 40 error codewords each half has 62 symbols,
     * 20 of them error symbols. Only data positions of the chosen parity are written back, and the
     * corrected error codewords are discarded.
     */
    private void correctBlock(byte[] resultBytes, int offset, int dataBlocks, int ecBytes, int part)
            throws ChecksumException {
        int length = dataBlocks + ecBytes;
        // part 0 covers every codeword, part 1 the even and part 2 the odd ones
        int divisor = part == 0 ? 1 : 2;
        int[] intResult = new int[length / divisor];
        int dataOffset = 0;
        for (int i = 0; i < length; i++) {
            if (part == 0 || i % 2 == part - 1) {
                intResult[i / divisor] = resultBytes[offset + i] & 255;
            }
        }
        try { 
            rsDecoder.decode(intResult, ecBytes / divisor); 
        } catch (ReedSolomonException e) {
            throw ChecksumException.getChecksumInstance();
        } 

        while (dataOffset < dataBlocks) {
            if (part == 0 || dataOffset % 2 == part - 1) 
                resultBytes[offset + dataOffset] = (byte)intResult[dataOffset / divisor];
            dataOffset++;
        }
    }

    public DecoderResult decode(BitMatrix bitMatrix, Map<DecodeHintType, ?> hints)
            throws ChecksumException, FormatException {
        byte[] rawbytes = new BitMatrixReader(bitMatrix).readCodewords();

        correctBlock(rawbytes, 0, 10, 10, 0);
        // The mode is read from the low four bits of the first codeword only after the primary
        // block has been corrected.
        int symbolSize = rawbytes[0] & 0x0F;
        int totalBytes;
        switch (symbolSize) {
            case 2:
            case 3:
            case 4:
                correctBlock(rawbytes, 20, 84, 40, 1);
                correctBlock(rawbytes, 20, 84, 40, 2);
                // 10 primary data codewords plus 84 secondary ones; the mode 5 branch gives 10
                // plus 68.
                totalBytes = 94;
                break;
            case 5:
                correctBlock(rawbytes, 20, 68, 56, 1);
                correctBlock(rawbytes, 20, 68, 56, 2);
                totalBytes = 78;
                break;
            default:
                throw FormatException.getFormatInstance();
        }

        byte[] correctedBytes = new byte[totalBytes];
        // Copies the primary data, skips primary error codewords 10 to 19, then appends the
        // secondary data starting at index 20.
        System.arraycopy(rawbytes, 0, correctedBytes, 0, 10);
        System.arraycopy(rawbytes, 20, correctedBytes, 10, correctedBytes.length - 10);

        return BitStreamParser.decode(correctedBytes, symbolSize);
    }
}
