package scan.patterns;

public final class Combinations {
    /**
     * counts binomial coefficient (n k)
     *
     * @param n int binomial coefficient 'n'
     * @param k int binomial coefficient 'k'
     * @return int (n k)
     */
    private static int binomial(int n, int k) {
        // Swaps so the loop multiplies only min(k, n-k) factors.
        int n_k = n - k;
        if (n_k > k) {
            int tmp = k;
            k = n_k;
            n_k = tmp;
        }
        int rs = 1;
        int rolv = 1;
        // Dividing after each multiplication stays exact. For binomial(5,2): 5/1 = 5, then 5·4/2 =
        // 10.
        for (; n > k; n--) {
            rs *= n;
            if (rolv <= n_k) {
                rs /= rolv;
                rolv++;
            }
        }
        for (; rolv <= n_k; rolv++) {
            rs /= rolv;
        }
        return rs;
    }

    /**
     * sums, for every counter but the last, the numbers of counter combinations
     * having a smaller value at that position
     */
    public static int countValidSequences(int[] counts, int min_freq, boolean fixed) {
        int total = 0;
        for (int cnt : counts) total += cnt;


        int count;
        int i;

        count = 0;
        int mcnt = counts.length;

        int mask = 0;
        // Covers every counter except the last, whose value is fixed by the remaining total.
        for (i = 0; i < mcnt - 1; i++) {
            mask |= 1 << i;
            int j;
            // j is each smaller value at position i. Bit i of mask stays set only while j is 1,
            // and stays set for any earlier position whose counter is 1. So the fixed correction
            // applies only for j above 1 when every earlier counter exceeded 1.
            for (j = 1; j < counts[i]; j++, mask &= ~(1 << i)) {
                int freq = total - j;
                int j_ = mcnt - i - 2;

                int mix = binomial(freq - 1, j_);
                if (fixed && (mask == 0)) {
                    int j__ = mcnt - i - 1;
                    int n_k = freq - j__;
                    if (n_k >= j__)
                        mix -= binomial(freq - mcnt + i, j_);

                }
                // With more than one counter remaining, the count of arrangements where a
                // remaining counter exceeds min_freq is subtracted once per remaining counter.
                // With one counter left, at most one arrangement is removed.
                if (mcnt - i - 1 > 1) {
                    int mixn = 0;
                    for (int mxj = freq - j_; mxj > min_freq; mxj--) {
                        mixn += binomial(freq - mxj - 1, mcnt - i - 3);
                    }
                    mix -= mixn * (mcnt - i - 1);
                } else if (freq > min_freq)
                    mix--;

                count += mix;
            }
            // j ends at counts[i], or at 1 when counts[i] is below 1.
            total -= j;
        }
        return count;
    }
}
