/*
 * A two-call switch: start and stop take and return nothing.
 */
package app.stream;

/**
 * Turns a track's producer on while someone takes its samples, and off again.
 */
public interface EncoderCallback {
    void start();
    void stop();
}
