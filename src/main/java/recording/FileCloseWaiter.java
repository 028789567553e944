/*
 * Lets a caller wait until Android's FileObserver reports that a file was closed, for at most
 * about one second. The constructor starts watching before the file is closed, so the close event
 * is not missed. The observer thread sets a shared flag and notifies on it. waitUntilClosed then
 * checks the flag, waits if needed, and stops the observer. If the observer cannot be created, the
 * flag is set beforehand, so the wait is skipped.
 */
package recording;

import android.os.FileObserver;

import app.common.AppLogger;

public class FileCloseWaiter{

    private FileObserver observer=null;
    /**
     * The one-element array is both the lock and the closed state shared with the observer's
     * callback thread.
     */
    private final Boolean[] closedFlag = new Boolean[]{false};

    public FileCloseWaiter(String fname){
        try {
            observer = new FileObserver(fname, FileObserver.CLOSE_NOWRITE | FileObserver.CLOSE_WRITE) {
                @Override
                public void onEvent(int event, String file) {
                    if ((event & FileObserver.CLOSE_NOWRITE)>0 || (event & FileObserver.CLOSE_WRITE)>0){
                        try {
                            synchronized (closedFlag) {
                                closedFlag[0] = true;
                                closedFlag.notify();
                            }
                        }catch(Exception ex){
                            AppLogger.error("WaitFileClose", "~onEvent", ex);
                        }
                    }
                }
            };
            observer.startWatching(); //START OBSERVING
        }catch (Exception ex){
            synchronized (closedFlag) {
                closedFlag[0] = true; //do not wait
            }
            AppLogger.error("WaitFileClose", "~WaitFileClose", ex);
        }
    }

    public void waitUntilClosed(){
        try {
            synchronized (closedFlag) {
                // The flag is checked under the lock, so a close reported before this call still
                // skips the wait. After a timeout or wakeup, the flag is not checked again.
                if (!closedFlag[0]) closedFlag.wait(1000);
            }
            if( observer != null)
                observer.stopWatching();
            observer = null;
        }catch (Exception ex){
            AppLogger.error("WaitFileClose", "~waiting", ex);
        }
    }

}
