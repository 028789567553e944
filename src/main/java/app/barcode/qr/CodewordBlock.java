/*
 * Splits the interleaved codeword stream read from a symbol into per-block arrays, each holding
 * its data codewords followed by its error-correction codewords. splitBlocks sizes every block
 * from the Profile's block list, then deals the raw bytes round-robin across the blocks, and
 * MatrixDecoder then corrects each block and re-interleaves its data.
 */
package app.barcode.qr;

final class CodewordBlock
{
    /**
     * Count of leading entries in codewords that are data; the entries after them are
     * error-correction bytes.
     */
    private final int numDataBytes;
    private final byte[] codewords;

    private CodewordBlock(int numDataBytes, byte[] codewords)
    {
        this.numDataBytes = numDataBytes;
        this.codewords = codewords;
    }

    static CodewordBlock[] splitBlocks(byte[] rawCodewords, Profile profile)
    {
        Profile.BlockSet ecBlocks = profile.getBlocks();
        int totalBlocks = 0;

        for (Profile.Block block : ecBlocks.getBlockList())
            totalBlocks += block.getCount();

        CodewordBlock[] result = new CodewordBlock[totalBlocks];
        int numResultBlocks = 0;

        for (Profile.Block block : ecBlocks.getBlockList())
        {
            for (int i = 0; i < block.getCount(); ++i)
            {
                int numDataCodewords = block.getCodewordsPerBlock();
                int numBlockCodewords = ecBlocks.getEcCodewordsPerBlock() + numDataCodewords;
                result[numResultBlocks++] = new CodewordBlock(numDataCodewords, new byte[numBlockCodewords]);
            }
        }

        // The data count comes from the first block's length, so the first block must be a longest
        // one; for example 5 data plus 7 error-correction bytes gives longer 5 and shorter 4.
        int longerBlocksNumDataCodewords = result[0].codewords.length - ecBlocks.getEcCodewordsPerBlock();
        int shorterBlocksNumDataCodewords = longerBlocksNumDataCodewords - 1;
        int rawCodewordsOffset = 0;

        // Round-robin: byte i of every block is taken before byte i + 1 of any block, so with 2
        // blocks block 0 takes raw 0, 2, 4, 6 and block 1 takes raw 1, 3, 5, 7.
        for (int i = 0; i < shorterBlocksNumDataCodewords; ++i)
        {
            for (int j = 0; j < numResultBlocks; ++j)
                result[j].codewords[i] = rawCodewords[rawCodewordsOffset++];
        }

        // version 24 interleaves its blocks with an offset of eight
        boolean specialVersion = profile.getVersion() == 24;
        int numLongerBlocks = specialVersion ? 8 : numResultBlocks;

        // Last data slot: outside version 24 every block takes one byte here, so all blocks end up
        // with longerBlocksNumDataCodewords data bytes.
        for (int j = 0; j < numLongerBlocks; ++j)
            result[j].codewords[shorterBlocksNumDataCodewords] = rawCodewords[rawCodewordsOffset++];

        int longerBlocksTotalCodewords = result[0].codewords.length;

        for (int i = longerBlocksNumDataCodewords; i < longerBlocksTotalCodewords; ++i)
        {
            for (int j = 0; j < numResultBlocks; ++j)
            {
                // In version 24 the block order is rotated by eight, e.g. with 10 blocks j = 0..9
                // visits 8, 9, 0, ..., 7; blocks from index 8 took no byte in the pass above, so
                // their error-correction bytes land one slot earlier.
                int jOffset = specialVersion? (j + 8) % numResultBlocks : j;
                int iOffset = specialVersion && jOffset > 7? i - 1 : i;
                result[jOffset].codewords[iOffset] = rawCodewords[rawCodewordsOffset++];
            }
        }

        // Every raw byte must be consumed exactly once; a count that does not match means the
        // stream does not fit this profile.
        if (rawCodewordsOffset != rawCodewords.length)
            throw new IllegalArgumentException();
        else
            return result;
    }

    byte[] getBytes()
    {
        return codewords;
    }

    int getNumDataBytes()
    {
        return numDataBytes;
    }

}
