/*
 * Plays a group of alerts for one event on a background timer and tears them down when they are
 * done. The constructor collects either every enabled alert kind for the event or one given alert,
 * and start schedules this task on a new Timer. Each tick starts the alerts once, drops those
 * whose duration has passed and posts a stopped notice when none remain. Teardown, whether
 * requested through stop or caused by that notice or an error, happens on the next tick: the timer
 * is cancelled, leftover alerts are stopped and the lock is released.
 */
package app.alerts;

import app.common.AppLogger;
import common.Releasable;
import app.core.EventDispatcher;
import app.core.EventType;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import notifications.NotificationEngine;
import notifications.NotifyCommand;

public class AlertTimerTask extends TimerTask implements Stoppable
{
    private Timer timer = null;
    private NotificationEngine listener;
    private EventDispatcher engine;
    private LinkedList<Alert> alerts = new LinkedList<>();
    private notifications.AlertType type;
    private volatile boolean running = true;
    private long startTime;
    private Alert singleAlert;
    private String tag;
    private Releasable lock;

    /**
     * Each alert gets the listener and the tag as its text before it is queued; the lock belongs
     * to this task and is released once, during cleanup.
     */
    public AlertTimerTask(NotificationEngine listener, EventDispatcher engine, notifications.AlertType type, Alert singleAlert,Releasable lock,String tag)
    {
        this.listener = listener;
        this.engine = engine;
        this.type = type;
        this.singleAlert = singleAlert;
        this.lock = lock;
        this.tag = tag;
        if (singleAlert == null)
        {
            // TEXT is always included, since AlertUtils.isEnabled returns true for it.
            for (AlertType alertType : AlertType.values())
                if (AlertUtils.isEnabled(type, alertType))
                {
                    Alert alert = AlertUtils.create(type, alertType);
                    alert.setListener(listener);
                    alert.setText(tag);
                    alerts.add(alert);
                }
        }
        else
        {
            singleAlert.setListener(listener);
            singleAlert.setText(tag);
            alerts.add(singleAlert);
        }
    }
    /**
     * A TimerTask can be scheduled only once, so running again needs a fresh instance; when there
     * is no single alert, the list is rebuilt from the current preferences.
     */
    @Override
    public AlertTimerTask clone() {return new AlertTimerTask(listener,engine,type,singleAlert,lock,tag);}
    public String getTag(){return tag;}

    public notifications.AlertType getType(){return type;}
    public void start()
    {
        timer = new Timer("Timer-Alerts");
        // Zero delay and a 50 ms period; calling start twice on one instance makes Timer.schedule
        // throw because the task is already scheduled.
        timer.schedule(this, 0, 50);
    }

    // Ticks every 50 ms: starts all alerts, stops each once its duration has elapsed
    @Override
    public void run()
    {
        try
        {
            if (running)
            {
                if (startTime == 0)
                {
                    // Milliseconds from nanoTime, so changes to the wall clock do not shift
                    // durations; once this value is nonzero, the start loop does not run again.
                    startTime = System.nanoTime() / 1000000;
                    for (Alert alert : alerts)
                    {
                        try
                        {
                            alert.start();
                        } catch (Exception e)
                        {
                            AppLogger.error("MyAlertDialog", "~Start alert " + alert.toString(), e);
                        }
                    }
                }

                if (startTime > 0)
                {
                    long currentTime = System.nanoTime() / 1000000;
                    Iterator<Alert> iterator = alerts.iterator();
                    while (iterator.hasNext())
                    {
                        Alert alert = iterator.next();
                        // With a 10000 ms duration and ticks every 50 ms, the alert is stopped on
                        // the first tick at or after 10 s.
                        if (currentTime - startTime >= alert.getDuration())
                        {
                            try
                            {
                                alert.stop();
                            } catch (Exception e)
                            {
                                AppLogger.error("MyAlertDialog", "~Stop alert2 " + alert.toString(), e);
                            }
                            iterator.remove();
                        }
                    }

                    // Nulling engine keeps the notice from being posted twice, and setting running
                    // to false sends the next tick into cleanup.
                    if (running && engine != null && alerts.size() == 0)
                    {
                        engine.post("MyAlertDialog", EventType.TO_NOTIFY_ENGINE, NotifyCommand.STOPED, this);
                        running = false;
                        engine = null;
                    }
                }
            } else
            {
                try
                {
                    if (timer != null) timer.cancel();
                    for (Stoppable alert : alerts)
                    {
                        try
                        {
                            alert.stop();
                        } catch (Exception e)
                        {
                            AppLogger.error("MyAlertDialog", "~Stop alert " + alert.toString(), e);
                        }
                    }
                    if (lock != null)
                    {
                        lock.release();
                        lock = null;
                    }
                    alerts.clear();
                } catch (Exception e)
                {
                    AppLogger.error("MyAlertDialog", "~Stop alert", e);
                }
            }
        }
        catch (Exception e)
        {
            AppLogger.error("MyAlertDialog", "Run ", e);
            // An error on a running tick sends the next tick into cleanup.
            running = false;
        }
    } //run

    /**
     * Only sets the flag; the timer thread does the actual teardown on its next tick.
     */
    @Override
    public void stop() {running = false;}
}
