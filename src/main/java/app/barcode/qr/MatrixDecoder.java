/*
 * Decodes a sampled matrix symbol. MatrixCodewordReader reads the codewords and CodewordBlock
 * splits them into blocks. Each block is Reed-Solomon corrected over ZXing's Data Matrix field,
 * and the data bytes are re-interleaved and passed to BitStreamParser.
 */
package app.barcode.qr;

import com.google.zxing.common.reedsolomon.ReedSolomonDecoder;
import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.ReedSolomonException;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;

import com.google.zxing.ChecksumException;

import lombok.SneakyThrows;

public final class MatrixDecoder
{
    private final ReedSolomonDecoder rsDecoder = new ReedSolomonDecoder(GenericGF.DATA_MATRIX_FIELD_256);

    @SneakyThrows
    private void correctErrors(byte[] codewordBytes, int numDataCodewords)
    {
        int numCodewords = codewordBytes.length;
        int[] codewordsInts = new int[numCodewords];

        // Masking with 255 turns signed bytes into field elements from 0 to 255, e.g. byte -1
        // becomes 255.
        for (int i = 0; i < numCodewords; ++i)
            codewordsInts[i] = codewordBytes[i] & 255;

        try
        {
            // The second argument is the number of error-correction codewords, which are the bytes
            // after the data.
            rsDecoder.decode(codewordsInts, codewordBytes.length - numDataCodewords);
        }
        catch (ReedSolomonException e)
        {
            // A correction failure is rethrown as ZXing's checked ChecksumException, undeclared
            // through SneakyThrows.
            throw ChecksumException.getChecksumInstance();
        }

        // Only the data part is copied back, in place into the block's own array returned by
        // getBytes.
        for (int i = 0; i < numDataCodewords; ++i)
            codewordBytes[i] = (byte) codewordsInts[i];
    }

    @SneakyThrows
    public DecoderResult decode(BitMatrix bits)
    {
        MatrixCodewordReader parser = new MatrixCodewordReader(bits);
        Profile profile = parser.getFormatInfo();
        byte[] codewords = parser.readCodewords();
        CodewordBlock[] ecBlocks = CodewordBlock.splitBlocks(codewords, profile);
        int dataBlocksCount = 0;

        for (CodewordBlock ecBlock : ecBlocks)
            dataBlocksCount += ecBlock.getNumDataBytes();

        byte[] resultBytes = new byte[dataBlocksCount];
        int blockCount = ecBlocks.length;

        for (int i = 0; i < blockCount; ++i)
        {
            CodewordBlock dataBlock = ecBlocks[i];
            byte[] codewordBytes = dataBlock.getBytes();
            int numDataCodewords = dataBlock.getNumDataBytes();
            correctErrors(codewordBytes, numDataCodewords);

            // de-interleave the corrected data bytes
            for (int j = 0; j < numDataCodewords; ++j)
                resultBytes[j * blockCount + i] = codewordBytes[j];
        }

        return BitStreamParser.decode(resultBytes);
    }
}
