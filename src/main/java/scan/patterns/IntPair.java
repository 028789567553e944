/*
 * Immutable pair of ints compared by value, so it can serve as a hash key.
 */
package scan.patterns;

public class IntPair {
    private final int first;
    private final int second;

    public IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }

    public final int getSecond() {
        return second;
    }

    public final int getFirst() {
        return first;
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof IntPair))
            return false;
        IntPair otpair = (IntPair) other;
        return first == otpair.first && second == otpair.second;
    }

    /**
     * XOR hash: equal pairs hash alike, but swapped pairs such as (3,7) and (7,3) collide, and
     * every (x,x) hashes to 0.
     */
    public final int hashCode() {
        return first ^ second;
    }

    @Override
    public final String toString() {
        // Formats as first(second), e.g. 3(7).
        return first + "(" + second + ')';
    }
}
