/*
 * Captures hardware volume-key presses by holding an active media session with remote volume
 * handling, and turns each press into a request to resend the last event. The session is created
 * and activated in the constructor and must be freed with release.
 */
package app.receivers;

import android.content.Context;
import android.media.AudioManager;
import android.support.v4.media.VolumeProviderCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import app.common.AppLogger;
import app.core.EventDispatcher;
import app.core.EventType;
import ru.jalvorio.svidu.app.App;

public class VolumeReceiver {

    private MediaSessionCompat session;

    public VolumeReceiver(EventDispatcher dispatcher) {
        try {
            session = new MediaSessionCompat(App.getInstance(), "Svidu");

            session.setPlaybackState(new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_PLAYING, 1, 1.0f).build());

            AudioManager mgr = (AudioManager) App.getInstance().getSystemService(Context.AUDIO_SERVICE);
            int volume = 50;
            if (mgr != null)
                volume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Relative control with a maximum of 100, starting from the current music volume, or
            // 50 when the audio manager is missing. Each adjustment posts the event first, then
            // moves only the session's tracked level by the step.
            session.setPlaybackToRemote(new VolumeProviderCompat(VolumeProviderCompat.VOLUME_CONTROL_RELATIVE, 100, volume) {
                @Override
                public void onAdjustVolume(int adjust) {
                    dispatcher.post("VolumeReceiver", EventType.ACTtoSRV_RESEND_LAST_EVENT);
                    setCurrentVolume(getCurrentVolume() + adjust);
                }
            });
            session.setActive(true);

        } catch (Exception e) {
            AppLogger.error("VolumeReceiver", "~VolumeReceiver", e);
        }
    }

    public void release() {
        try {
            session.release();
        } catch (Exception e) {
            AppLogger.error("VolumeReceiver", "~close", e);
        }
    }

}
