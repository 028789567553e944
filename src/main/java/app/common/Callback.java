package app.common;

import common.Releasable;

/**
 * Told once when a piece of work, such as a test alert, has ended.
 */
public abstract class Callback implements Releasable {

    public abstract void onComplete();

    @Override
    public void release() {
        onComplete();
    }
}
