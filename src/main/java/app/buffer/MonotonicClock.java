/*
 * Maps a monotonic reading onto wall-clock time by adding its offset from a wall-clock base, and
 * rebases when the input has moved more than 1,000,000 past the last sync.
 */
package app.buffer;

public class MonotonicClock {

    private static long baseWallMicros;

    private static long baseNanoMicros;

    private static long lastSyncMicros;

    private static long lastValue;

    static {
        resetBase();
    }

    public static synchronized long nextTimestamp(long nanoMicros) {
        if (nanoMicros - lastSyncMicros > 1_000_000) {
            lastSyncMicros = nanoMicros;
            resetBase();
        }

        long result = baseWallMicros + nanoMicros - baseNanoMicros;
        // A computed value below the last result returns last plus one instead, so results never
        // decrease.
        if (lastValue > result) {
            lastValue++;
        } else {
            lastValue = result;
        }

        return lastValue;
    }

    private static void resetBase() {
        baseWallMicros = System.currentTimeMillis() * 1000; // wall clock
        baseNanoMicros = System.nanoTime() / 1000;          // monotonic + микросекунды
    }
}
