/*
 * Holds a fixed table of symbol sizes, each with inner dimensions and an error-correction block
 * layout, and looks one up by exact width and height. Each entry totals its codewords once in the
 * constructor from its BlockSet, so getCodewords returns a stored value. Block and BlockSet are
 * immutable holders that only the table builds, and getBlocks is visible only inside the package.
 */
package app.barcode.qr;

import com.google.zxing.FormatException;

import lombok.SneakyThrows;

public final class Profile {

    /**
     * Built once at class load; entries 1 to 24 are square and 25 to 30 rectangular, and find()
     * scans them in this order.
     */
    private static final Profile[] PROFILES = buildProfiles();
    private final int version;
    private final int width;
    private final int height;
    private final int innerWidth;
    private final int innerHeight;
    private final BlockSet blocks;
    private final int codewords;

    private Profile(int version, int width, int height, int innerWidth, int innerHeight, BlockSet blocks) {
        this.version = version;
        this.width = width;
        this.height = height;
        this.innerWidth = innerWidth;
        this.innerHeight = innerHeight;
        this.blocks = blocks;
        // The total sums, over each block group, the count times the per-block codewords plus the
        // error-correction codewords. For example, version 1 gives 1 × (3 + 5) = 8, and version 24
        // gives 8 × (156 + 62) + 2 × (155 + 62) = 1744 + 434 = 2178.
        int nCodewords = 0;
        int ecPerBlock = blocks.getEcCodewordsPerBlock();
        Profile.Block[] blockList = blocks.getBlockList();
        int blockCount = blockList.length;

        for(int i = 0; i < blockCount; ++i) {
            Profile.Block block = blockList[i];
            nCodewords += block.getCount() * (block.getCodewordsPerBlock() + ecPerBlock);
        }

        this.codewords = nCodewords;
    }

    /**
     * Each row gives version, width, height, inner width, inner height and the BlockSet; only
     * version 24 has two block groups. The version equals the position plus one, but lookups go by
     * size only.
     */
    private static Profile[] buildProfiles() {
        return new Profile[]{
            new Profile(1, 10, 10, 8, 8, new BlockSet(5, new Block(1, 3))),
            new Profile(2, 12, 12, 10, 10, new BlockSet(7, new Block(1, 5))),
            new Profile(3, 14, 14, 12, 12, new BlockSet(10, new Block(1, 8))),
            new Profile(4, 16, 16, 14, 14, new BlockSet(12, new Block(1, 12))),
            new Profile(5, 18, 18, 16, 16, new BlockSet(14, new Block(1, 18))),
            new Profile(6, 20, 20, 18, 18, new BlockSet(18, new Block(1, 22))),
            new Profile(7, 22, 22, 20, 20, new BlockSet(20, new Block(1, 30))),
            new Profile(8, 24, 24, 22, 22, new BlockSet(24, new Block(1, 36))),
            new Profile(9, 26, 26, 24, 24, new BlockSet(28, new Block(1, 44))),
            new Profile(10, 32, 32, 14, 14, new BlockSet(36, new Block(1, 62))),
            new Profile(11, 36, 36, 16, 16, new BlockSet(42, new Block(1, 86))),
            new Profile(12, 40, 40, 18, 18, new BlockSet(48, new Block(1, 114))),
            new Profile(13, 44, 44, 20, 20, new BlockSet(56, new Block(1, 144))),
            new Profile(14, 48, 48, 22, 22, new BlockSet(68, new Block(1, 174))),
            new Profile(15, 52, 52, 24, 24, new BlockSet(42, new Block(2, 102))),
            new Profile(16, 64, 64, 14, 14, new BlockSet(56, new Block(2, 140))),
            new Profile(17, 72, 72, 16, 16, new BlockSet(36, new Block(4, 92))),
            new Profile(18, 80, 80, 18, 18, new BlockSet(48, new Block(4, 114))),
            new Profile(19, 88, 88, 20, 20, new BlockSet(56, new Block(4, 144))),
            new Profile(20, 96, 96, 22, 22, new BlockSet(68, new Block(4, 174))),
            new Profile(21, 104, 104, 24, 24, new BlockSet(56, new Block(6, 136))),
            new Profile(22, 120, 120, 18, 18, new BlockSet(68, new Block(6, 175))),
            new Profile(23, 132, 132, 20, 20, new BlockSet(62, new Block(8, 163))),
            new Profile(24, 144, 144, 22, 22, new BlockSet(62, new Block(8, 156), new Block(2, 155))),
            new Profile(25, 8, 18, 6, 16, new BlockSet(7, new Block(1, 5))),
            new Profile(26, 8, 32, 6, 14, new BlockSet(11, new Block(1, 10))),
            new Profile(27, 12, 26, 10, 24, new BlockSet(14, new Block(1, 16))),
            new Profile(28, 12, 36, 10, 16, new BlockSet(18, new Block(1, 22))),
            new Profile(29, 16, 36, 14, 16, new BlockSet(24, new Block(1, 32))),
            new Profile(30, 16, 48, 14, 22, new BlockSet(28, new Block(1, 49)))
        };
    }


    /**
     * Matches width and height exactly and in order, so 18x8 does not find the 8x18 entry. An odd
     * width or height fails before the scan. Both that case and a size with no entry throw the
     * shared FormatException instance instead of returning null.
     */
    @SneakyThrows
    public static Profile find(int width, int height) {
        // Bit 0 clear means even; every size in the table is even, so an odd size could never
        // match in the scan anyway.
        if ((width & 1) == 0 && (height & 1) == 0) {
            Profile[] profiles = PROFILES;
            int count = profiles.length;

            for(int i = 0; i < count; ++i) {
                Profile profile = profiles[i];
                if (profile.width == width && profile.height == height) {
                    return profile;
                }
            }

            throw FormatException.getFormatInstance();
        } else {
            throw FormatException.getFormatInstance();
        }
    }

    public int getInnerHeight() {
        return this.innerHeight;
    }

    public int getInnerWidth() {
        return this.innerWidth;
    }

    BlockSet getBlocks() {
        return this.blocks;
    }

    public int getHeight() {
        return this.height;
    }

    public int getWidth() {
        return this.width;
    }

    public int getCodewords() {
        return this.codewords;
    }

    public int getVersion() {
        return this.version;
    }

    @Override
    public String toString() {
        // Only the version number is printed, e.g. "24".
        return String.valueOf(this.version);
    }

    /**
     * One group of equal blocks: count blocks of codewordsPerBlock codewords each, with the
     * error-correction codewords held separately in the enclosing BlockSet.
     */
    static final class Block {
        private final int count;
        private final int codewordsPerBlock;

        private Block(int count, int codewordsPerBlock) {
            this.count = count;
            this.codewordsPerBlock = codewordsPerBlock;
        }

        int getCount() {
            return this.count;
        }

        int getCodewordsPerBlock() {
            return this.codewordsPerBlock;
        }
    }

    /**
     * One error-correction count shared by every group, plus one or two Block groups, matching the
     * two constructors; getBlockList returns the internal array itself, not a copy.
     */
    static final class BlockSet {
        private final int ecCodewordsPerBlock;
        private final Profile.Block[] blockList;

        private BlockSet(int ecCodewordsPerBlock, Profile.Block block) {
            this.ecCodewordsPerBlock = ecCodewordsPerBlock;
            this.blockList = new Profile.Block[]{block};
        }

        private BlockSet(int ecCodewordsPerBlock, Profile.Block block1, Profile.Block block2) {
            this.ecCodewordsPerBlock = ecCodewordsPerBlock;
            this.blockList = new Profile.Block[]{block1, block2};
        }

        Profile.Block[] getBlockList() {
            return this.blockList;
        }

        int getEcCodewordsPerBlock() {
            return this.ecCodewordsPerBlock;
        }
    }
}
