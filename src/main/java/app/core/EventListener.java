package app.core;

public interface EventListener {

	/**
	 * Called on the dispatcher's thread, one event at a time.
	 */
	void onEvent(String source, EventType type, Object... args);
	
}
