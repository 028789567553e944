package app.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.common.AppLogger;

/**
 * Delivers events one at a time to the listener on a single Looper thread, either its own or the
 * constructing one. Each message carries Object[]{source, type, args}.
 */
public class EventDispatcher {

	private Thread thread;

	private EventHandler handler;
	private EventListener listener;
	private volatile boolean running = true;
	private boolean threaded;
	private String name;

	public class EventHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			if(listener == null)
				return;
			Object[] data = (Object[])msg.obj;
			EventType type = (EventType)data[1];
			// Once stopped, only END passes, so cleanup still runs.
			if(!running && !EventType.END.equals( type ))
				return;
			if( EventType.FATAL.equals( type ))
				running = false;
			Object[] values = (Object[])data[2];
			String name = (String)data[0];
			String s = name.equals(EventDispatcher.this.name) ? name : name + " > " + EventDispatcher.this.name;
			s += " " + type;
			// Names starting with '_' are not logged. Arguments appear only as o (set) or x
			// (null).
			if(type.toString().charAt(0) != '_') {
				if(values != null)
					for(Object v : values)
						s += " " + (v != null ? "o" : "x");
				AppLogger.infoMessage("MSG", s);
			}
			try {
				// Report long events
				long ts = System.nanoTime();
				listener.onEvent(name, type, values);
				// 3000000000 ns = 3 s.
				if(System.nanoTime() - ts > 3000000000L) { // over 3s
					AppLogger.errorMessage("MSG", "~timeout "+((System.nanoTime() - ts)/1000000L)+" "+name+" "+type);
				}
			} catch( Throwable ex ) {
				// A failure while handling ERROR escalates to FATAL instead of posting another
				// ERROR. A failure in FATAL finishes the dispatcher.
				if( EventType.ERROR.equals( type )) {
					logFatalCause(name, s, ex);
				} else if( !EventType.FATAL.equals( type )) {
					logError(name, s, ex);
				} else
					finish(name);
			}
			// FATAL is redelivered at once as END, so the listener sees END right after it.
			if( EventType.FATAL.equals( type )) {
				data[1] = EventType.END;
				handleMessage(msg);
			} else if( EventType.END.equals( type )) {
				handler.removeCallbacksAndMessages(null);
				listener = null;
				running = false;
				if(threaded)
					Looper.myLooper().quitSafely();
			}
		}
	};

	public EventDispatcher(final String name, EventListener listener, boolean threaded, final Object... args) {
		this.name = name;
		this.listener = listener;
		this.threaded = threaded;
		if(threaded) {
			new Thread(new Runnable() { public void run() {
				Thread.currentThread().setName(name);
				Looper.prepare();
				setupThread();
				start(args);
				synchronized(EventDispatcher.this) {
					EventDispatcher.this.notify();
				}
				Looper.loop();
			}}).start();
			synchronized( this ) {
				try {
					while(handler == null)
						wait(100);
				} catch( Exception ex ) {
					AppLogger.error("MSG", "constr", ex);
				}
			}
		} else {
			// The Handler binds to the calling thread's Looper, so that thread needs one. On the
			// main thread, thread stays null and runOnThread always posts.
			if(Thread.currentThread() != Looper.getMainLooper().getThread())
				setupThread();
			start(args);
		}
	}

	private void start(Object... args) {
		handler = new EventHandler();
		post(name, EventType.START, args);
	}

	public void logInfo(String source, String message) {
		logError(source, message, null);
	}

	public void logError(String source, String message, Throwable cause) {
		post(source, EventType.ERROR, message, cause);
		AppLogger.error("MSG", message, cause);
	}

	/**
	 * Clears the queue so only this END, which passes the stopped filter, is handled.
	 */
	public void finish(String source, Object... args) {
		running = false;
		try {
			handler.removeCallbacksAndMessages(null);
		} catch (Exception e) {
		}
		post(source, EventType.END, args);
	}

	public void logFatal(String source, String message) {
		logFatalCause(source, message, null);
	}

	public void logFatalCause(String source, String message, Throwable details) {
		post(source, EventType.FATAL, message, details);
		AppLogger.fatal("MSG", message, details);
	}

	public Handler getHandler() {
		return handler;
	}

	public boolean isRunning() {
		return running;
	}

	public void runOnThread(Runnable runnable) {
		if(Thread.currentThread().equals(thread))
			runnable.run();
		else
			handler.post(runnable);
	}

	/**
	 * Send failures are swallowed and the event is lost.
	 */
	public void post(String source, EventType code, Object... args) {
		try {
			handler.sendMessage( handler.obtainMessage(0, new Object[]{ source, code, args }));
		} catch( Exception ex ) {
		}
	}

	public void postDelayed(String source, EventType code, long delay, Object... args) {
		try {
			handler.sendMessageDelayed(handler.obtainMessage(0, new Object[]{ source, code, args }), delay);
		} catch( Exception ex ) {
		}
	}

	public void setupThread() {
		thread = Thread.currentThread();
		thread.setName(name);
		// Reports from a fresh thread, since this one is terminating.
		thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, final Throwable e) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						logError(name, "uncaughtException", e);
					}
				}).start();
			}
		});
	}

}
