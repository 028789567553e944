/*
 * Static helpers for H.264 encoding. They name aspect ratios, parse "WxH" sizes, list AVC encoders
 * that accept surface input, look up an encoder's video capabilities, and test whether an encoder
 * can be configured and started. The capability lookup takes the preferred encoder name from
 * preferences, then the platform default AVC encoder, then the first listed surface-capable
 * encoder. Both probe methods build a MediaFormat from a fresh CameraOptions, configure and start
 * a real codec with an input surface, and always stop and release it afterwards.
 */
package app.encoder;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import app.camera.options.CameraOptions;
import app.common.AppLogger;
import app.common.PrefKey;
import app.common.PrefStore;
import app.h264.H264Encoder;
import camera.render.Size2;

import java.io.IOException;
import java.util.LinkedList;

public class VideoEncoderTools {
    /**
     * The key is width × 100 / height in integer math: 1920×1080 and 1280×720 give 177 ("16x9"),
     * and 640×480 gives 133 ("4x3"). Unlisted ratios return an empty string, and a height of 0
     * throws ArithmeticException.
     */
    public static String aspectRatioName(int width, int height) {
        String sIratio;
        switch (width * 100 / height) {
            case 100:
            sIratio = "1∶1";
            break;
            case 131:
            sIratio = "21∶16";
            break;
            case 133:
            sIratio = "4x3";
            break;
            case 150:
            sIratio = "3∶2";
            break;
            case 177:
            sIratio = "16x9";
            break;
            default:
            sIratio = "";
        }
        return sIratio;
    }
    /**
     * Collects each encoder whose AVC capabilities list COLOR_FormatSurface. A failure on one
     * codec is logged and that codec skipped, and a failure while iterating returns whatever was
     * collected so far.
     */
    public static LinkedList<String> listAvcEncoderNames() {
        LinkedList<String> list = new LinkedList<String>();
        try {
            for (int ii = 0; ii < MediaCodecList.getCodecCount(); ii++) {
                MediaCodecInfo mediacodecinfo = MediaCodecList.getCodecInfoAt(ii);
                if (mediacodecinfo == null || !mediacodecinfo.isEncoder())
                    continue;
                try {
                    String[] types = mediacodecinfo.getSupportedTypes();
                    for (String type : types)
                        if (type.equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                            MediaCodecInfo.CodecCapabilities caps = mediacodecinfo
                                    .getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
                            if (caps != null && caps.colorFormats != null)
                                for (int i = 0; i < caps.colorFormats.length; i++)
                                    if (MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface == caps.colorFormats[i]) {
                                        list.add(mediacodecinfo.getName());
                                    }
                        }
                } catch (Exception e) {
                    AppLogger.error("VideoEncodersTools", "H264Encoder " + mediacodecinfo.getName(), e);
                }
            }
        } catch (Exception e) {
            AppLogger.error("VideoEncodersTools", "getSupportEncoderNames", e);
        }
        return list;
    }
    /**
     * Returns null when no name can be found or when getVideoCapabilities finds nothing.
     */
    public static MediaCodecInfo.VideoCapabilities getDefaultEncoderCapabilities() {
        String name = PrefStore.getStringOr(PrefKey.ENCODER_NAME, null);
        if (name == null) {
            MediaCodec codec = null;
            try {
                // Creates and then releases the platform default AVC encoder only to learn its
                // name; an IOException leaves name null and falls through to the list.
                codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                name = codec.getName();
            } catch (IOException e) {
            }
            if (codec != null)
                try {
                    codec.release();
                } catch (Exception e) {
                }
            if (name == null) {
                LinkedList<String> names = listAvcEncoderNames();
                if (names != null && names.size() > 0)
                    name = names.get(0);
            }
        }
        return name != null ? VideoEncoderTools.getVideoCapabilities(name) : null;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static MediaCodecInfo.VideoCapabilities getVideoCapabilities(String name) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
                    MediaCodecInfo mediacodec = MediaCodecList.getCodecInfoAt(i);
                    if (mediacodec != null
                            && name.equals(mediacodec.getName()) && mediacodec.isEncoder()) {
                        MediaCodecInfo.CodecCapabilities cap = mediacodec
                                .getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
                        if (cap != null)
                            return cap.getVideoCapabilities();
                    }
                }
        } catch (Exception e) {
            AppLogger.error("VideoEncodersTools", "getVideoCapabilities", e);
        }
        return null;
    }

    /**
     * "1280x720" gives Size2(1280, 720); text with no or several 'x' gives null, and non-numeric
     * parts throw NumberFormatException.
     */
    public static Size2 parseResolution(String text) {
        if (text == null)
            return null;

        String[] xy = text.split("x");
        if (xy.length == 2)
            return new Size2(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
        else
            return null;
    }
    /**
     * проверяем, можно ли создать и запустить кодировщик с указанным именем
     */
    public static boolean canCreateEncoder(String encoderName) {
        MediaCodec c = null;
        Surface surface = null;
        // The input surface must be created after configure and before start. Success means every
        // call completed without an exception within the 100 ms (100000 µs) dequeue wait; the
        // dequeue result itself is not checked.
        try {
            MediaFormat format = H264Encoder.createMediaFormat(new CameraOptions());
            c = MediaCodec.createByCodecName(encoderName);
            c.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            surface = c.createInputSurface();
            c.start();
            c.getOutputBuffers();
            c.dequeueOutputBuffer(new MediaCodec.BufferInfo(), 100000);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            // Cleanup errors are swallowed so the probe result is what gets returned.
            if (c != null)
                try {
                    c.stop();
                    c.release();
                    if (surface != null)
                        surface.release();
                } catch (Exception e) {
                }
        }
    }

    /**
     * проверяем возможность установки профиля или уровня
     *
     * @param isProfile true = задать профиль, false = задать уровень
     * @param value значение профиля или уровня для проверки
     */
    public static boolean supportsProfileOrLevel(boolean isProfile, int value) {
        // Same probe as canCreateEncoder, but on the configured encoder with one extra key set, so
        // false means the codec rejected that profile or level value or failed to start.
        MediaCodec c = null;
        Surface surface = null;
        try {
            CameraOptions config = new CameraOptions(); // при помощи
            // конфигуарции создаем
            // мидиа формат
            MediaFormat format = H264Encoder.createMediaFormat(config);
            // isProfile selects KEY_PROFILE, otherwise KEY_LEVEL; the value is passed through
            // unchanged.
            format.setInteger(isProfile ? MediaFormat.KEY_PROFILE : MediaFormat.KEY_LEVEL, value);
            c = H264Encoder.createCodec(config.getEncoderName());
            c.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            surface = c.createInputSurface();
            c.start();
            c.getOutputBuffers();
            c.dequeueOutputBuffer(new MediaCodec.BufferInfo(), 100000);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (c != null)
                try {
                    c.stop();
                    c.release();
                    if (surface != null)
                        surface.release();
                } catch (Exception e) {
                }
        }
    }

}
