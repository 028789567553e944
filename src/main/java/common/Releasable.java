/*
 * Declares a single method, release(), with no arguments and no result.
 */
package common;

public interface Releasable {
    void release();
}
