/*
 * Keeps a static, process-wide list of listeners and calls each of them with the dismissed dialog;
 * copy-on-write lets a listener unregister itself during notifyDismissed.
 */
package observer;

import java.util.concurrent.CopyOnWriteArrayList;

import dialog.AppDialogFragment;

/**
 * Tells the open menus that a settings dialog has closed, so they show the new values.
 */
public class DialogObserver {

    public interface Listener {
        void onDialogDismissed(AppDialogFragment dialog);
    }

    private static final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    public static void register(Listener listener) {
        // A listener added twice gets every notice twice.
        listeners.add(listener);
    }

    public static void unregister(Listener listener) {
        listeners.remove(listener);
    }

    public static void notifyDismissed(AppDialogFragment dialog) {
        for (Listener listener : listeners)
            listener.onDialogDismissed(dialog);
    }
}
