/*
 * Reads the codeword bytes of a matrix symbol from its module grid. The constructor picks a
 * Profile from the grid size and strips the one-module frame around every data region.
 * readCodewords then walks that compact grid diagonally, eight modules per byte, using special
 * shapes at the corners. readModule marks each module it visits in readMarks, and the walk skips
 * any position whose anchor module is already marked. The constructor must finish before
 * readCodewords runs, since that method reads the fields the constructor sets.
 */
package app.barcode.qr;

import com.google.zxing.FormatException;

import com.google.zxing.common.BitMatrix;

import lombok.SneakyThrows;

final class MatrixCodewordReader
{
    private final BitMatrix bits;
    /**
     * Same size as bits; a set bit means readModule has already taken that module into some
     * codeword.
     */
    private final BitMatrix readMarks;
    private final Profile profile;

    @SneakyThrows
    MatrixCodewordReader(BitMatrix bitMatrix)
    {
        // Only the height is checked: it must be even and within 8 to 144, otherwise ZXing's
        // checked FormatException is thrown undeclared through Lombok's SneakyThrows.
        int dimension = bitMatrix.getHeight();

        if (dimension >= 8 && dimension <= 144 && (dimension & 1) == 0)
        {
            // Profile must be assigned first because extractBits reads its sizes, and readMarks is
            // then sized from the stripped grid.
            profile = parseFormatInfo(bitMatrix);
            bits = extractBits(bitMatrix);
            readMarks = new BitMatrix(bits.getWidth(), bits.getHeight());
        }
        else
            throw FormatException.getFormatInstance();
    }

    /**
     * Copies the interior of each data region into a grid that has no framing modules, placing the
     * regions side by side.
     */
    private BitMatrix extractBits(BitMatrix bitMatrix)
    {
        int symbolSizeRows = profile.getWidth();
        int symbolSizeColumns = profile.getHeight();

        // A grid whose height differs from the profile's width value is rejected with
        // IllegalArgumentException.
        if (bitMatrix.getHeight() != symbolSizeRows)
            throw new IllegalArgumentException("Dimension of bitMatrix must match the version size");
        else
        {
            int dataRegionSizeRows = profile.getInnerWidth();
            int dataRegionSizeColumns = profile.getInnerHeight();
            // Region counts come from integer division, e.g. a 14-module side with 12-module
            // regions yields one region, and only whole regions plus their frames are read.
            int numDataRegionsRow = symbolSizeRows / dataRegionSizeRows;
            int numDataRegionsColumn = symbolSizeColumns / dataRegionSizeColumns;
            int sizeDataRegionRow = numDataRegionsRow * dataRegionSizeRows;
            int sizeDataRegionColumn = numDataRegionsColumn * dataRegionSizeColumns;
            // BitMatrix takes the column before the row, both in the constructor and in get/set.
            BitMatrix bitMatrixWithoutAlignment = new BitMatrix(sizeDataRegionColumn, sizeDataRegionRow);

            for (int dataRegionRow = 0; dataRegionRow < numDataRegionsRow; ++dataRegionRow)
            {
                int dataRegionRowOffset = dataRegionRow * dataRegionSizeRows;

                for (int dataRegionColumn = 0; dataRegionColumn < numDataRegionsColumn; ++dataRegionColumn)
                {
                    int dataRegionColumnOffset = dataRegionColumn * dataRegionSizeColumns;

                    for (int i = 0; i < dataRegionSizeRows; ++i)
                    {
                        // skip the alignment patterns framing each data region
                        int readRowOffset = dataRegionRow * (dataRegionSizeRows + 2) + 1 + i;
                        int writeRowOffset = dataRegionRowOffset + i;

                        for (int j = 0; j < dataRegionSizeColumns; ++j)
                        {
                            int readColumnOffset = dataRegionColumn * (dataRegionSizeColumns + 2) + 1 + j;
                            // Only set modules are copied, since the new BitMatrix starts with
                            // every bit clear.
                            if (bitMatrix.get(readColumnOffset, readRowOffset))
                            {
                                int writeColumnOffset = dataRegionColumnOffset + j;
                                bitMatrixWithoutAlignment.set(writeColumnOffset, writeRowOffset);
                            }
                        }
                    }
                }
            }

            return bitMatrixWithoutAlignment;
        }
    }

    /**
     * Builds one byte, most significant bit first, from three modules at the left end of the
     * bottom row and five near the top-right corner; readCodewords uses it when the walk reaches
     * row numRows at column 0.
     */
    private int readCorner1(int numRows, int numColumns)
    {
        int currentByte = 0;
        currentByte = readModule(numRows - 1, 0, numRows, numColumns) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(numRows - 1, 1, numRows, numColumns) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(numRows - 1, 2, numRows, numColumns) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(0, numColumns - 2, numRows, numColumns) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(0, numColumns - 1, numRows, numColumns) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(1, numColumns - 1, numRows, numColumns) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(2, numColumns - 1, numRows, numColumns) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(3, numColumns - 1, numRows, numColumns) ? 1 : 0;
        return currentByte;
    }

    /**
     * Corner byte for widths that are not a multiple of four: three modules at the bottom of the
     * left column and five around the top-right corner, most significant bit first.
     */
    private int readCorner2(int numRows, int numColumns)
    {
        int currentByte = 0;
        currentByte = readModule(numRows - 3, 0, numRows, numColumns) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(numRows - 2, 0, numRows, numColumns) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(numRows - 1, 0, numRows, numColumns) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(0, numColumns - 4, numRows, numColumns) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(0, numColumns - 3, numRows, numColumns) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(0, numColumns - 2, numRows, numColumns) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(0, numColumns - 1, numRows, numColumns) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(1, numColumns - 1, numRows, numColumns) ? 1 : 0;
        return currentByte;
    }

    /**
     * Corner byte for widths divisible by eight, made of the bottom-left and bottom-right modules
     * plus a two-by-three block in the top-right corner.
     */
    private int readCorner3(int numRows, int numColumns)
    {
        int currentByte = 0;
        currentByte = readModule(numRows - 1, 0, numRows, numColumns) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(numRows - 1, numColumns - 1, numRows, numColumns) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(0, numColumns - 3, numRows, numColumns) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(0, numColumns - 2, numRows, numColumns) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(0, numColumns - 1, numRows, numColumns) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(1, numColumns - 3, numRows, numColumns) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(1, numColumns - 2, numRows, numColumns) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(1, numColumns - 1, numRows, numColumns) ? 1 : 0;
        return currentByte;
    }

    /**
     * Corner byte for widths that leave 4 after division by 8; its top-right part matches
     * readCorner1, but its left part is three modules up the left column.
     */
    private int readCorner4(int numRows, int numColumns)
    {
        int currentByte = 0;
        currentByte = readModule(numRows - 3, 0, numRows, numColumns) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(numRows - 2, 0, numRows, numColumns) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(numRows - 1, 0, numRows, numColumns) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(0, numColumns - 2, numRows, numColumns) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(0, numColumns - 1, numRows, numColumns) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(1, numColumns - 1, numRows, numColumns) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(2, numColumns - 1, numRows, numColumns) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(3, numColumns - 1, numRows, numColumns) ? 1 : 0;
        return currentByte;
    }

    /**
     * Maps a possibly out-of-range position onto the grid, records it in readMarks and returns
     * that module's value.
     */
    private boolean readModule(int row, int column, int numRows, int numColumns)
    {
        // positions falling off one edge wrap around to the opposite edge
        if (row < 0)
        {
            row += numRows;
            // Wrapping a row also shifts the column by 4 - ((numRows + 4) & 7); with numRows 10,
            // row -1 becomes 9 and the column moves by 4 - 6 = -2.
            column += 4 - (numRows + 4 & 7);
        }

        // This is checked after the row step, so a column pushed negative by a row wrap is wrapped
        // as well.
        if (column < 0)
        {
            column += numColumns;
            row += 4 - (numColumns + 4 & 7);
        }

        readMarks.set(column, row);
        return bits.get(column, row);
    }

    /**
     * Reads the regular eight-module shape whose bottom-right module is (row, column): two modules
     * in row - 2 and three in each of the next two rows. The first module read becomes bit 7 and
     * (row, column) becomes bit 0; negative offsets are wrapped by readModule.
     */
    private int readUtilityBlock(int row, int column, int numRows, int numColumns)
    {
        int currentByte = 0;
        currentByte = readModule(row - 2, column - 2, numRows, numColumns) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(row - 2, column - 1, numRows, numColumns) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(row - 1, column - 2, numRows, numColumns) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(row - 1, column - 1, numRows, numColumns) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(row - 1, column, numRows, numColumns) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(row, column - 2, numRows, numColumns) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(row, column - 1, numRows, numColumns) ? 1 : 0;
        currentByte <<= 1;
        currentByte |= readModule(row, column, numRows, numColumns) ? 1 : 0;
        return currentByte;
    }

    Profile getFormatInfo()
    {
        return profile;
    }

    /**
     * Fills profile.getCodewords() bytes in placement order by walking the stripped grid
     * diagonally, starting at row 4, column 0.
     */
    @SneakyThrows
    byte[] readCodewords()
    {
        byte[] result = new byte[profile.getCodewords()];
        int resultOffset = 0;
        int row = 4;
        int column = 0;
        int numRows = bits.getHeight();
        int numColumns = bits.getWidth();
        // Each corner shape is read at most once; these flags stop its trigger position from
        // firing it again.
        boolean corner1Read = false;
        boolean corner2Read = false;
        boolean corner3Read = false;
        boolean corner4Read = false;

        do
        {
            if (row == numRows && column == 0 && !corner1Read)
            {
                result[resultOffset++] = (byte) readCorner1(numRows, numColumns);
                // After a corner byte the walk moves one up-right step, just as a regular sweep
                // would.
                row -= 2;
                column += 2;
                corner1Read = true;
            }
            else if (row == numRows - 2 && column == 0 && (numColumns & 3) != 0 && !corner2Read)
            {
                // The (numColumns & 3) != 0 test excludes every width that leaves 4 after division
                // by 8, so this branch and the corner-4 branch never both match.
                result[resultOffset++] = (byte) readCorner2(numRows, numColumns);
                row -= 2;
                column += 2;
                corner2Read = true;
            }
            else if (row == numRows + 4 && column == 2 && (numColumns & 7) == 0 && !corner3Read)
            {
                result[resultOffset++] = (byte) readCorner3(numRows, numColumns);
                row -= 2;
                column += 2;
                corner3Read = true;
            }
            else if (row == numRows - 2 && column == 0 && (numColumns & 7) == 4 && !corner4Read)
            {
                result[resultOffset++] = (byte) readCorner4(numRows, numColumns);
                row -= 2;
                column += 2;
                corner4Read = true;
            }
            else
            {
                // sweep up-right, then down-left, along the diagonal
                do
                {
                    // Positions off the grid, or whose anchor module is already marked, are
                    // stepped over without producing a byte.
                    if (row < numRows && column >= 0 && !readMarks.get(column, row))
                        result[resultOffset++] = (byte) readUtilityBlock(row, column, numRows, numColumns);

                    row -= 2;
                    column += 2;
                }
                while (row >= 0 && column < numColumns);

                // One down and three right moves from just past the top edge to the next down-left
                // diagonal; e.g. stopping at row -2, column 8 resumes at row -1, column 11, and
                // out-of-range steps are skipped.
                ++row;
                column += 3;

                do
                {
                    if (row >= 0 && column < numColumns && !readMarks.get(column, row))
                        result[resultOffset++] = (byte) readUtilityBlock(row, column, numRows, numColumns);

                    row += 2;
                    column -= 2;
                }
                while (row < numRows && column >= 0);

                // Three down and one right start the next up-right diagonal below the one just
                // finished.
                row += 3;
                ++column;
            }
        }
        while (row < numRows || column < numColumns);

        // A byte count other than the profile's count means the grid does not follow this
        // profile's layout, and it is reported as FormatException.
        if (resultOffset != profile.getCodewords())
            throw FormatException.getFormatInstance();
        else
            return result;
    }

    /**
     * Selects the Profile from the grid's height and width alone; no modules are read here.
     */
    private static Profile parseFormatInfo(BitMatrix bitMatrix)
    {
        int formatInfoBits = bitMatrix.getHeight();
        return Profile.find(formatInfoBits, bitMatrix.getWidth());
    }
}
