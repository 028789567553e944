package app.core;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Vibrator;

import ru.jalvorio.svidu.app.App;

import app.common.AppLogger;
import app.common.PrefKey;
import app.common.PrefStore;
import app.h264.H264Encoder;

public class DeviceSetup {

	public static void setupDevice() {
		// Runs only while NOT_FIRST_START2 is unset, so this must precede
		// AppDefaults.initSettings, which sets it.
		if( !PrefStore.getBoolean(PrefKey.NOT_FIRST_START2) ) {
			boolean hasVibrator;

			try {
				Vibrator v = (Vibrator) App.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
				hasVibrator = v.hasVibrator();
				PrefStore.putBooleanNow(PrefKey.HAS_VIBRATOR, hasVibrator);
			} catch (Exception ex) {
				AppLogger.errorMessage("TestDevice", "~HAS_VIBRATOR");
			}

		}
		// Probes once whether the encoder accepts High profile level 3.1 at 640x480. A failure
		// stores false and is never retried, since the key then exists.
		if( !PrefStore.contains(PrefKey.PROFILE_ENABLE)) {
			MediaCodec codec = null;
			try {
				MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 480);
				format.setInteger(MediaFormat.KEY_BIT_RATE, 1000000);
				format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
				format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
				format.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel31);
				format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
				format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
				codec = H264Encoder.createCodec(null);
				codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
				PrefStore.putBooleanNow(PrefKey.PROFILE_ENABLE, true);
				PrefStore.putIntNow(PrefKey.PROFILE_NAME, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
				PrefStore.putIntNow(PrefKey.PROFILE_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel31);
			} catch (Exception ex) {
				PrefStore.putBooleanNow(PrefKey.PROFILE_ENABLE, false);
			}
			// Released on both paths, as configure may throw after the codec was created.
			if(codec != null)
				try {
					codec.release();
				} catch (Exception ex) {
				}
		}
	}

}
