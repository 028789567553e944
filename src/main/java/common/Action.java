/*
 * Adapts execute() to app.common.Action, whose run() simply calls it.
 */
package common;

/**
 * An app.common.Action written as execute().
 */
public abstract class Action implements app.common.Action {

    public abstract void execute();

    @Override
    public void run() {
        execute();
    }
}
