package service;

import app.camera.options.CameraOptions;
import app.camera.options.RecordingSession;
import app.controls.ButtonState;
import app.core.EventDispatcher;
import app.core.EventListener;
import app.core.EventType;
import media.DisplayInfo;
import mediastream.MediaSession;

/**
 * Manages the network streaming pipeline lifecycle on its own event dispatcher.
 */
public class NetworkController implements EventListener {
	private MediaSession connector;
	private RecordingSession pipeline;
	private DisplayInfo transport;
	private EventDispatcher controlHandler;
	private EventDispatcher messageHandler;
	private EventDispatcher encoderHandler;
	private ButtonState config;
	private CameraOptions stats;

	public NetworkController(EventDispatcher messagesHandler, EventDispatcher encoderHandler, MediaSession connector, ButtonState config) {
		this.messageHandler = messagesHandler;
		this.encoderHandler = encoderHandler;
		this.connector = connector;
		this.config = config;
		// Events posted to controlHandler are delivered back to onEvent on this object.
		controlHandler = new EventDispatcher("NetCtrl", this, false);
	}

	public void reset() {
		controlHandler.finish("NetCtrl");
	}

	public void sendEvent(String message, EventType eventType, Object... args) {
		// This wraps the call. The dispatcher gets RTStoRND_TRANSIT, with eventType in args[0] and
		// the caller's argument array in args[1]. The RTStoRND_TRANSIT case in onEvent unwraps
		// them.
		controlHandler.post(message, EventType.RTStoRND_TRANSIT, eventType, args);
	}

	@Override
	public void onEvent(String message, EventType eventType, Object... args) {
		switch (eventType) {
			case END:
				// The null checks cover END arriving before START, since these fields are only set
				// by START. The connector is re-attached with false and no dispatcher before the
				// pipeline and transport are stopped.
				if (connector != null && transport != null)
					connector.attach(transport, false, null, messageHandler, stats, config);
				if (pipeline != null)
					pipeline.stop();
				if (transport != null)
					transport.stop();
				break;
			case START:
				stats = new CameraOptions();
				transport = new DisplayInfo(controlHandler);
				pipeline = new RecordingSession(messageHandler, controlHandler, encoderHandler, transport, stats);
				connector.attach(transport, true, controlHandler, messageHandler, stats, config);
				transport.start();
				break;
			// Forwards a wrapped event (type in args[0], arguments in args[1]) to the pipeline's output dispatcher
			case RTStoRND_TRANSIT:
				if (pipeline != null) {
					EventDispatcher eventDispatcher = pipeline.getOutput();
					if (eventDispatcher != null)
						eventDispatcher.post(message, (EventType) args[0], (Object[]) args[1]);
				}
				break;

			case DATtoRTS_CONNECT_UPDATE_ACT:
				messageHandler.post("NetCtrl", EventType.RTStoSRV_CONNECT_UPDATE_ACT, args[0]);
				break;

			case CTRtoRND_RESTART_ENCODER:
				// The request is re-posted through sendEvent, so RTStoRND_START_ENCODER reaches
				// the pipeline's output dispatcher via the RTStoRND_TRANSIT case.
				sendEvent("NetCtrl", EventType.RTStoRND_START_ENCODER);
				break;
			case TO_NOTIFY_ENGINE:
				messageHandler.post("NetCtrl", EventType.TO_NOTIFY_ENGINE, args);
				break;

			case FATAL:
				// ACTtoSRV_RESTART_NET is posted to messageHandler after a 10000 ms (10 s) delay.
				messageHandler.postDelayed("NetCtrl", EventType.ACTtoSRV_RESTART_NET, 10000L);
				break;
			default:
				break;
		}
	}
}
