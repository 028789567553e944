/*
 * Ties the outgoing buffer, its network connection and three sinks into one session. The sinks
 * write samples into the buffer, and the connection drains it. attach plugs the sinks into a
 * DisplayInfo's slots. The send methods serialize parameter maps to JSON and write them into the
 * same buffer as typed frames. The connection calls setEnabled on connect and disconnect to switch
 * the sinks, and release tears everything down.
 */
package mediastream;

import app.buffer.BaseBuffer;
import app.buffer.CardBuffer;
import app.buffer.MemoryBuffer;
import app.camera.options.CameraOptions;
import app.common.AppLogger;
import app.common.PrefKey;
import app.common.PrefStore;
import app.controls.ButtonState;
import app.core.EventDispatcher;
import app.debug.DebugInfo;
import app.receivers.LocationReceiver;
import app.websocket.WebSocketClient;

import media.DisplayInfo;
import pipeline.FlowController;
import media.SampleListener;
import media.TrackSource;

import sinks.ControlSink;
import sinks.RawSink;
import sinks.VideoSink;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaSession
{
	private final BaseBuffer buffer;
	private final MediaConnection connection;
	private final SampleListener videoPipe;
	private final SampleListener rawPipe;
	private final SampleListener controlPipe;
	private DisplayInfo output;

	public MediaSession(String address, String token)
	{
		// DELAYED_RECORDING selects a CardBuffer, otherwise a MemoryBuffer; setEnabled treats the
		// two differently.
		buffer = PrefStore.getBooleanOr(PrefKey.DELAYED_RECORDING, false)?new CardBuffer():new MemoryBuffer();
		AppLogger.infoMessage("MediaProto",
			"Create buffer: "+(PrefStore.getBooleanOr(PrefKey.DELAYED_RECORDING, false)?"CardBuffer":"MemoryBuffer")+
			" "+CameraOptions.isPhotoDisableVideo());
		DebugInfo.setBufferCardSec(0);

		// The sinks need the connection, and the connection needs this session as owner, so the
		// order is buffer, then connection, then sinks.
		connection = new MediaConnection(buffer, address, token, this);
		videoPipe = new VideoSink(buffer, connection);
		rawPipe = new RawSink(buffer, connection);
		controlPipe = new ControlSink(buffer);

		LocationReceiver locationReceiver = LocationReceiver.getInstance();
		if(locationReceiver != null)
			locationReceiver.setListener(this);
	}

	/**
	 * null params, or a failure while encoding, give an empty array rather than null.
	 */
	public static byte[] paramsToBytes(HashMap<String, Object> params)
	{
		if(params != null)
		{
			try
			{
				return toJson(params).toString().getBytes("UTF-8");
			} catch(Exception e) {
				AppLogger.error("MediaProto", "getParamsData", e);
			}
		}
		return new byte[0];
	}

	/**
	 * Nested maps are converted recursively. Any other value is put as is, and an entry that put
	 * rejects is logged and skipped.
	 */
	private static JSONObject toJson(Map<String, Object> params)
	{
		JSONObject obj = new JSONObject();
		for(Map.Entry<String, Object> entry : params.entrySet())
		{
			try
			{
				Object value = entry.getValue();
				if(value instanceof Map)
					value = toJson((Map<String, Object>)value);
				obj.put(entry.getKey(), value);
			} catch(JSONException e) {
				AppLogger.error("MediaProto", "getParamsData put", e);
			}
		}
		return obj;
	}

	private void clearOutputs()
	{
		// output is also written by attach, so reads use the same lock.
		synchronized(this)
		{
			if(output != null)
			{
				output.setSink(3, rawPipe);
				output.setSink(0, videoPipe);
				output.setSink(1, controlPipe);
			}
		}
	}

	private void sendTyped(String type, byte[] bytes, int flags)
	{
		int messageType = -1;
		// Types other than scan, event and nfc are dropped without sending.
		switch(type)
		{
			case "scan": messageType = 5; break;
			case "event": messageType = 4; break;
			case "nfc": messageType = 7; break;
		}
		if(messageType != -1)
			buffer.writeHeader(messageType, flags, BaseBuffer.packetFromBytes(bytes, System.nanoTime()/1000));
	}

	public void release()
	{
		LocationReceiver locationReceiver = LocationReceiver.getInstance();
		if(locationReceiver != null)
			locationReceiver.removeListener(this);
		// The sinks are reassigned before the connection stops and the buffer closes.
		clearOutputs();
		connection.stop();
		buffer.close();
	}

	public void sendFrame(int messageType, int flags, byte[] bytes)
	{
		buffer.writeHeader(messageType, flags, BaseBuffer.packetFromBytes(bytes, System.nanoTime()/1000));
	}

	public void sendParams(String type, HashMap<String, Object> params)
	{
		LocationReceiver locationReceiver = LocationReceiver.getInstance();
		// This runs before serialization, so any entries addLocation puts into params are sent.
		if(locationReceiver != null)
			locationReceiver.addLocation(params);

		sendTyped(type, paramsToBytes(params), 0);
	}

	public void sendParamsWithData(String type, HashMap<String, Object> params, byte[] data)
	{
		LocationReceiver locationReceiver = LocationReceiver.getInstance();
		if(locationReceiver != null)
			locationReceiver.addLocation(params);

		// Layout: params length, params JSON, data length, data
		byte[] paramsBytes = paramsToBytes(params);
		// Example: 10 bytes of JSON and 5 bytes of data give 4+10+4+5 = 23 bytes, with the data
		// length at offset 14 and the data at offset 18. data must not be null. This is sent with
		// flags 0x10, while sendParams uses 0.
		byte[] bytes = new byte[4+paramsBytes.length+4+data.length];
		WebSocketClient.writeInt(paramsBytes.length, bytes, 0);
		System.arraycopy(paramsBytes, 0, bytes, 4, paramsBytes.length);
		WebSocketClient.writeInt(data.length, bytes, 4+paramsBytes.length);
		System.arraycopy(data, 0, bytes, 8+paramsBytes.length, data.length);
		sendTyped(type, bytes, 0x10);
	}

	public void setEnabled(boolean enabled)
	{
		// With a CardBuffer a disable is ignored, so the sinks keep writing while the link is
		// down; a MemoryBuffer follows both states. Example: a CardBuffer with enabled false does
		// nothing.
		if(!(buffer instanceof CardBuffer) || enabled)
		{
			rawPipe.setEnabled(enabled);
			videoPipe.setEnabled(enabled);
			controlPipe.setEnabled(enabled);

			synchronized(this)
			{
				if(output != null)
					output.resume();
			}
		}
	}

	public void attach(
		DisplayInfo output,
		boolean jpegPreferred,
		EventDispatcher eventDispatcher,
		EventDispatcher mainDispatcher,
		CameraOptions cameraOptions,
		ButtonState buttonState)
	{
		synchronized(this)
		{
			this.output = output;
		}

		buffer.setDelayStat(buttonState);

		// If cameraOptions reports JPEG enabled, the raw pipe takes slot 3, otherwise the video
		// pipe takes slot 0. When this flag is false, clearOutputs resets every slot instead.
		if(jpegPreferred)
		{
			SampleListener videoListener = rawPipe;
			int videoId = 3;
			if(!cameraOptions.isJpegEnabled())
			{
				videoListener = videoPipe;
				videoId = 0;
			}

			output.addSink(videoId, videoListener);

			TrackSource trackSource = output.getTrack(1);
			if(trackSource != null)
				trackSource.setSampleListener(controlPipe);

			// The flow controller is installed unless BUFFER_CHANGE_BITRATE is set to false.
			if(PrefStore.getBooleanOr(PrefKey.BUFFER_CHANGE_BITRATE, true))
				buffer.setFlowListener(new FlowController(eventDispatcher, output));
		} else {
			clearOutputs();
		}
	}

	public void setAddress(String address)
	{
		connection.setAddress(address);
	}

	public void flush()
	{
		buffer.initBufferTime();
	}
}
