/*
 * Adapts onClick() to app.common.Action: run() calls onClick() and nothing else.
 */
package common;

import app.common.Action;

/**
 * An Action written as onClick().
 */
public abstract class ClickAction implements Action {

    public abstract void onClick();

    @Override
    public void run() {
        onClick();
    }
}
