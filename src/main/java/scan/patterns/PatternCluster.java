/*
 * Holds one detected pattern's id, its counters and its horizontal extent on row y as two points;
 * identity is by id alone.
 */
package scan.patterns;

import com.google.zxing.ResultPoint;

public final class PatternCluster {
    private final int id;
    private final int[] counts;
    private final ResultPoint[] bounds;

    public PatternCluster(int id, int[] counts, int startIndex, int endIndex, int y) {
        this.id = id;
        // Stored by reference, so later writes to the caller's array show through getCounts.
        this.counts = counts;
        this.bounds = new ResultPoint[]{new ResultPoint(startIndex, y), new ResultPoint(endIndex, y)};
    }

    public ResultPoint[] getBounds() {
        return bounds;
    }

    public int[] getCounts() {
        return counts;
    }

    public int getId() {
        return id;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof PatternCluster))
            return false;
        PatternCluster otcl = (PatternCluster) other;
        // Clusters with equal ids are equal whatever their counts or bounds, which keeps equals
        // consistent with the id hash.
        return id == otcl.id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
