/*
 * Ties one capture session's renderers together: an optional audio renderer is built first and
 * handed to the video renderer, and stop releases the video renderer, then the audio one.
 */
package app.camera.options;

import android.media.MediaFormat;

import app.audio.AudioRenderer;
import app.core.EventDispatcher;
import media.DisplayInfo;

import camera.render.VideoRenderer;

public class RecordingSession {
    private VideoRenderer muxer;
    private AudioRenderer audioEncoder;

    public RecordingSession(EventDispatcher cameraDispatcher, EventDispatcher uiDispatcher, EventDispatcher stateDispatcher, DisplayInfo displayInfo, CameraOptions options) {
        audioEncoder = null;

        // With audio on, the first encoder callback always exists; the AAC one is made only when
        // recording is enabled, otherwise null is passed.
        if (options.isAudioEnabled()) { // audio stream, plus a second output when recording is enabled
            audioEncoder = new AudioRenderer(uiDispatcher, displayInfo.createEncoderCallback("audio/PCMA", 1), options.isRecordEnabled() ? displayInfo.createEncoderCallback(MediaFormat.MIMETYPE_AUDIO_AAC, 2) : null);
        }

        muxer = new VideoRenderer(cameraDispatcher, uiDispatcher, audioEncoder, displayInfo, stateDispatcher, options);
    }

    public void stop() {
        muxer.release();

        if (audioEncoder != null) {
            audioEncoder.release();
        }
    }

    public EventDispatcher getOutput() {
        return muxer.getRenderHost();
    }
}
