/*
 * Base for ZXing one-dimensional row readers. It owns per-instance scratch arrays: four counters
 * with two four-slot score arrays, eight pattern counts, and two index arrays half that length.
 * Static helpers nudge a counter up or down by score, check a four-counter finder pattern's
 * proportions and match counters against a pattern table. The getters return the arrays
 * themselves, not copies, so a subclass works on them in place and its writes persist between
 * calls.
 */
package scan.patterns;

import com.google.zxing.oned.OneDReader;

import com.google.zxing.NotFoundException;

/**
 * base class for row decoders working with four-element finder patterns
 */
public abstract class PatternRowDecoder extends OneDReader {
    private final int[] counters;
    private final int[] patternCounts = new int[8];
    private final float[] errorScores;
    private final float[] scores;
    private final int[] indexes;
    private final int[] bestIndexes;

    protected PatternRowDecoder() {
        counters = new int[4];
        errorScores = new float[4];
        scores = new float[4];
        indexes = new int[patternCounts.length / 2];
        bestIndexes = new int[patternCounts.length / 2];
    }

    /**
     * Decrements the counter with the lowest score, and on ties the first such index wins; scores
     * must be at least as long as counts.
     */
    protected static void decrementMin(int[] counts, float[] scores) {
        int index = 0;
        float mins = scores[0];
        for (int i = 1; i < counts.length; i++) {
            if (scores[i] < mins) {
                mins = scores[i];
                index = i;
            }
        }
        counts[index]--;
    }

    protected static void incrementMax(int[] counts, float[] scores) {
        int index = 0;
        float max = scores[0];
        for (int i = 1; i < counts.length; i++) {
            if (scores[i] > max) {
                max = scores[i];
                index = i;
            }
        }
        counts[index]++;
    }

    /**
     * Example: {5,5,1,1} gives a ratio of 10/12 ≈ 0.833, inside the band, and max 5 < 10×1, so it
     * is valid. Any zero counter fails because max < 0 can't hold. All zeros give a NaN ratio that
     * passes both band comparisons but still fails the max/min test.
     */
    protected static boolean isPatternValid(int[] counts) {
        int sum = counts[0] + counts[1];
        float ratio = (float) sum / (float) (sum + counts[2] + counts[3]);
        if (ratio < .7916667f || ratio > .89285713f)
            return false;
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (int count : counts) {
            if (count > max)
                max = count;
            if (count < min)
                min = count;
        }
        return max < 10 * min;
    }

    /**
     * finds the first pattern from `patterns` matching `counts` array
     *
     * @param counts   array of pattern counters
     * @param patterns array of pattern sequences
     * @return int index of the matching pattern in `patterns` array
     * @throws NotFoundException
     */
    protected static int findBestPattern(int[] counts, int[][] patterns) throws NotFoundException {
        for (int i = 0; i < patterns.length; i++) {
            int[] pattern = patterns[i];
            float variance = OneDReader.patternMatchVariance(counts, pattern, 0.45f);
            // Returns the first pattern under the threshold, not the lowest-variance one, so table
            // order matters when several fit.
            if (variance < 0.2f)
                return i;
        }

        throw NotFoundException.getNotFoundInstance();
    }

    protected final int[] getPatternCounts() {
        return patternCounts;
    }

    protected final int[] getCounters() {
        return counters;
    }

    protected final int[] getBestIndexes() {
        return bestIndexes;
    }

    protected final float[] getScores() {
        return scores;
    }

    protected final int[] getIndexes() {
        return indexes;
    }

    protected final float[] getErrorScores() {
        return errorScores;
    }
}
