/*
 * Runs alerts one at a time from a queue of AlertTimerTask objects. The queue's head is the
 * running alert: it is started when it reaches the front, and its text is posted to the listener
 * as an ALMtoACT_ALERT event. handleCommand is the entry point; it dispatches on the NotifyCommand
 * in args[0] to add, replace, test, stop, reset or restart alerts, and then starts the new head.
 * currentEvent holds the test alert, whose text is never posted and whose stop posts no clear
 * event. The TtsEngine is created on first request and shut down by release.
 */
package notifications;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;

import java.util.Iterator;
import java.util.LinkedList;

import ru.jalvorio.svidu.R;
import ru.jalvorio.svidu.app.App;

import app.alerts.Alert;
import app.alerts.AlertTimerTask;
import app.common.AppLogger;
import app.common.Callback;
import app.core.EventDispatcher;
import app.core.EventType;

public class NotificationEngine {

    /**
     * parent is handed to every AlertTimerTask created here. listener receives the alert events
     * and may be null, in which case nothing is posted.
     */
    private EventDispatcher parent;
    private EventDispatcher listener;
    private TtsEngine ttsEngine;

    private AlertTimerTask currentEvent = null;
    /**
     * The head of the queue is the alert that has been started; the entries behind it wait their
     * turn.
     */
    private LinkedList<AlertTimerTask> queue = new LinkedList<>();

    public NotificationEngine(EventDispatcher parent) {
        this.parent = parent;
    }

    /**
     * Only a task added to an empty queue starts at once. Others wait until the tasks ahead are
     * removed and startFirst runs.
     */
    private void enqueue(AlertTimerTask event) {
        queue.add(event);
        if (queue.size() == 1) {
            startFirst();
        }
    }
    
    private void notifyFirst() {
        if (queue.size() > 0) {
            AlertTimerTask last = queue.getFirst();
            String msg = last.getTag();
            // Nothing is posted for the test alert, for a null or empty tag, or when no listener
            // is set. Otherwise the tag and the alert type are sent.
            if (!((currentEvent == last) || msg == null || msg.length() <= 0) && listener != null) {
                listener.post("NotificationEngine", EventType.ALMtoACT_ALERT, msg, last.getType());
            }
        }
    }

    private void startFirst() {
        if (queue.size() > 0) {
            queue.getFirst().start();
            notifyFirst();
        }
    }

    /**
     * The post without text tells the listener to clear the shown alert. The test alert skips it
     * because its text was never posted.
     */
    private void stopEvent(AlertTimerTask event) {
        event.stop();
        if (currentEvent == event) {
            return;
        }
        if (listener != null) {
            listener.post("NotificationEngine", EventType.ALMtoACT_ALERT);
        }
    }

    /**
     * Only the head is stopped, because it is the only started task; waiting tasks are simply
     * dropped. Errors are logged, not thrown.
     */
    public void release() {
        try {
            if (queue.size() > 0) {
                queue.getFirst().stop();
            }
            queue.clear();
            if (ttsEngine != null) {
                ttsEngine.release();
            }
        } catch (Exception e) {
            AppLogger.error("NotificationEngine", "release", e);
        }
    }

    public void handleCommand(final Object[] args) {
        try {
            // args[0] is the command. For EVENT, args[1] is the AlertType and the optional args[2]
            // is the text. A bad cast or a short array is caught below and logged.
            switch ((NotifyCommand) args[0]) {
                case EVENT:
                    String extra = null;
                    AlertType type = (AlertType) args[1];
                    if (args.length > 2) {
                        extra = (String) args[2];
                    }
                    // The raw scan text goes to the clipboard before the label is added further
                    // down.
                    if (type.equals(AlertType.SCAN_RESULT)) {
                        try {
                            ClipboardManager clipboardManager = (ClipboardManager) App.getContext().getSystemService("clipboard");
                            if (clipboardManager != null) {
                                clipboardManager.setPrimaryClip(ClipData.newPlainText("label", extra));
                            }
                        } catch (Exception e) {
                            AppLogger.error("NotificationEngine", "~clipboard", e);
                        }
                    }
                    // Power-save mode stops the running alert and drops every waiting one. With
                    // text, it then falls through and is queued, so it becomes the only alert;
                    // without text it only clears.
                    if (type.equals(AlertType.POWER_SAVE_MODE)) {
                        if (queue.size() > 0) {
                            stopEvent(queue.removeFirst());
                        }
                        queue.clear();
                        if (extra == null) {
                            return;
                        }
                    } else {
                        // a null text withdraws alerts of these types, a repeated one is ignored
                        AlertType[] alertTypeArr = {
                                AlertType.LOW_BATTERY,
                                AlertType.USBCAMERA,
                                AlertType.DISCONNECTED
                        };
                        int length = alertTypeArr.length;
                        int i = 0;
                        // Example for LOW_BATTERY. With text while a LOW_BATTERY alert is at the
                        // head, the new one is ignored. With text while another type runs, the
                        // loop breaks and the alert is queued. With null text and LOW_BATTERY at
                        // the head, the head is stopped, all waiting LOW_BATTERY alerts are
                        // removed and the next alert starts. With null text while LOW_BATTERY only
                        // waits, nothing changes.
                        while (i < length) {
                            AlertType singleSignalTrigger = alertTypeArr[i];
                            if (type.equals(singleSignalTrigger)) {
                                if (extra != null) {
                                    if (queue.size() <= 0 || !queue.getFirst().getType().equals(singleSignalTrigger)) {
                                        break;
                                    } else {
                                        return;
                                    }
                                } else {
                                    if (queue.size() > 0 && queue.getFirst().getType().equals(singleSignalTrigger)) {
                                        stopEvent(queue.removeFirst());
                                        Iterator<AlertTimerTask> it = queue.iterator();
                                        while (it.hasNext()) {
                                            if (it.next().getType().equals(singleSignalTrigger)) {
                                                it.remove();
                                            }
                                        }
                                        startFirst();
                                    }
                                    return;
                                }
                            } else {
                                i++;
                            }
                        }
                    }
                    if (type.equals(AlertType.SCAN_RESULT)) {
                        // Adds the localized scan-result label and a CRLF in front of the text
                        // that is shown.
                        extra = App.getString(R.string.scan_result) + ":\r\n" + extra;
                    }
                    AlertTimerTask alertTask = new AlertTimerTask(this, this.parent, type, null, null, extra);
                    // A new scan result replaces a scan result that is showing, and runs at once.
                    if (type.equals(AlertType.SCAN_RESULT)) {
                        if (queue.size() > 0 && queue.getFirst().getType().equals(type)) {
                            stopEvent(queue.removeFirst());
                            queue.addFirst(alertTask);
                            startFirst();
                            return;
                        }
                    }
                    enqueue(alertTask);
                    return;
                // For TEST, args[1] turns the test on or off. args[2] and args[3] give the type
                // and the Alert, and args[4] and args[5] give an Activity and a Callback. Any
                // earlier test alert is always removed and stopped first. When args[1] is true, a
                // new one with fixed test text is queued, and its completion runs the caller's
                // callback on that Activity's UI thread.
                case TEST:
                    if (this.currentEvent != null) {
                        this.queue.remove(this.currentEvent);
                        stopEvent(this.currentEvent);
                        this.currentEvent = null;
                    }
                    if ((Boolean) args[1]) {
                        this.currentEvent = new AlertTimerTask(this, this.parent, (AlertType) args[2], (Alert) args[3], new Callback() {
                            @Override
                            public void onComplete() {
                                try {
                                    ((Activity) args[4]).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                ((Callback) args[5]).onComplete();
                                            } catch (Exception e) {
                                                AppLogger.error("NotificationEngine", "~back", e);
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                    AppLogger.error("NotificationEngine", "~runOnUiThread", e);
                                }
                            }
                        }, App.getString(R.string.test) + " 1234567890");
                        enqueue(this.currentEvent);
                        return;
                    }
                    return;
                case STOPED:
                    // args[1] is the task that finished. currentEvent is cleared before stopEvent,
                    // so even a finished test alert makes stopEvent post the clear event.
                    AlertTimerTask task = (AlertTimerTask) args[1];
                    if (this.currentEvent == task) {
                        this.currentEvent = null;
                    }
                    // A task already taken off the queue, as by RESET, has nothing left to stop.
                    if (!this.queue.remove(task))
                        return;
                    stopEvent(task);
                    break;
                // RESET stops and drops the head; the break leads to startFirst, which starts the
                // next alert.
                case RESET:
                    if (queue.size() > 0) {
                        stopEvent(queue.removeFirst());
                    } else {
                        return;
                    }
                    break;
                // RESTART swaps the head for a clone of itself, which startFirst then starts
                // afresh.
                case RESTART:
                    if (queue.size() > 0) {
                        AlertTimerTask stopped = queue.removeFirst();
                        stopEvent(stopped);
                        stopped = stopped.clone();
                        this.queue.addFirst(stopped);
                        break;
                    }
                    return;

                default:
                    return;
            }
            // Only STOPED, RESET and RESTART reach this line, through break; EVENT, TEST and
            // default return earlier.
            startFirst();
        } catch (Exception e2) {
            AppLogger.error("NotificationEngine", "event", e2);
        }
    }

    public EventDispatcher getParent() {
        return this.parent;
    }

    /**
     * release shuts the engine down but keeps this object, so a later speak builds a fresh
     * TextToSpeech inside it.
     */
    public TtsEngine getTtsEngine() {
        if (this.ttsEngine == null) {
            this.ttsEngine = new TtsEngine();
        }
        return this.ttsEngine;
    }

    /**
     * Setting a listener reports the running alert right away, so a listener attached late still
     * receives it.
     */
    public void setListener(EventDispatcher eventDispatcher) {
        this.listener = eventDispatcher;
        if (this.listener != null) {
            notifyFirst();
        }
    }
}
