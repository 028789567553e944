/*
 * Holds camera, encoder, photo and barcode settings read from PrefStore, together with preview
 * geometry derived from them and from the device orientation. load() copies most values into
 * fields, and the constructor runs it. The static getters and the barcode getters read PrefStore
 * on every call, so they see changes made after load(). Rotation state comes from
 * OrientationReceiver when an instance exists. applyResolution only writes new sizes to PrefStore,
 * and the fields change on the next load().
 */
package app.camera.options;

import android.os.Build;

import app.common.AppLogger;
import app.h264.H264Encoder;
import app.receivers.OrientationReceiver;
import app.settings.QualityDialog;

import camera.render.Size2;

import ru.jalvorio.svidu.R;
import ru.jalvorio.svidu.app.App;

import static app.common.PrefKey.*;
import static app.common.PrefStore.*;

@SuppressWarnings("unused")
public class CameraOptions
{
    /**
     * Screen size and rotation in degrees, as built by buildScreenParams, which may swap width and
     * height.
     */
    public class PreviewSize
    {
        public int width;
        public int height;
        public int rotation;

        public PreviewSize(int width, int height, int rotation)
        {
            this.width = width;
            this.height = height;
            this.rotation = rotation;
        }
    }

    private int previewWidth;
    private int previewHeight;

    private int selectedWidth;
    private int selectedHeight;

    private int frameRate;
    private int keyFrameInterval;
    private int cameraId;
    private boolean photoEnabled;

    private int quality;
    /**
     * -1 means no override, and getEffectiveBitrate then falls back to bitrate.
     */
    private int bitrateOverride = -1;
    private String encoderName;
    private int bitrate;
    private int fpsImportance;
    /**
     * Starting rotation used by buildScreenParams; load() resets it to 0.
     */
    private int pendingFlag;
    private boolean twinBarcode;
    private boolean rotateEnabled;
    private boolean rotated;

    private int photoWidth;
    private int photoHeight;

    public CameraOptions()
    {
        load();
    }

    public PreviewSize getScreenParams()
    {
        return buildScreenParams(true);
    }

    public CameraOptions load()
    {
        rotateEnabled = getBooleanOr(ENABLE_ROTATE_MODE, true);
        // rotateEnabled must be loaded first, because computeRotated returns false while it is
        // off.
        rotated = computeRotated();
        // The stored camera id defaults to 0 on builds whose fingerprint contains generic and to
        // -1 otherwise; this class treats -1 as the default camera.
        cameraId = getInt(CAMERA, Build.FINGERPRINT.contains("generic") ? 0 : -1);

        frameRate = getInt(ENCODER_FRAMERATE, 30);
        keyFrameInterval = getInt(ENCODER_KEY_FRAME, 2000);
        // key frames are never closer than three frames apart
        int minKeker = 1000 / frameRate * 3;

        // At 30 fps the floor is 1000 / 30 * 3 = 33 * 3 = 99 with integer division, so smaller
        // stored intervals are raised to 99.
        if (keyFrameInterval < minKeker)
            keyFrameInterval = minKeker;

        previewWidth = getInt(ENCODER_WIDTH, 640);
        previewHeight = getInt(ENCODER_HEIGHT, 480);
        photoWidth = getInt(PHOTO_WIDTH, 0);
        photoHeight = getInt(PHOTO_HEIGHT, 0);
        quality = getInt(ENCODER_QUALITY, 2);

        encoderName = getStringOr(ENCODER_NAME, null);
        fpsImportance = getInt(ENCODER_FPS_INPORTANCE, 50);
        twinBarcode = getBooleanOr(BARCODE_TWIN, false);
        photoEnabled = isPhotoEnabledSetting();
        // Computed last because it reads quality and other loaded values from this object.
        bitrate = getEncoderBitrate(this);
        pendingFlag = 0;
        return this;
    }

    public static boolean isPhotoEnabledSetting()
    {
        return getBooleanOr(PHOTO_ENABLE, false);
    }

    public PreviewSize buildScreenParams(boolean activity)
    {
        PreviewSize ret = new PreviewSize(previewWidth, previewHeight, pendingFlag);

        try
        {
            // Only an activity with a non-default camera follows the device orientation; every
            // other case just adds 180 when ENCODER_ROTATE180 is set.
            if (activity)
            {
                if (-1 != cameraId)
                {
                    OrientationReceiver e = OrientationReceiver.getInstance();

                    if (null != e)
                        ret.rotation = e.getCurrentOrientation();

                    // A rotation of 90 or 270 swaps the stored size, e.g. 640x480 becomes 480x640.
                    if (ret.rotation % 180 != 0)
                    {
                        ret.width = previewHeight;
                        ret.height = previewWidth;
                    }
                }
                else if (getBooleanOr(ENCODER_ROTATE180, false))
                    ret.rotation += 180;
            }
            else if (getBooleanOr(ENCODER_ROTATE180, false))
                ret.rotation += 180;
        }
        catch (Exception e)
        {
            // Errors are logged, and the partly filled result is still returned.
            AppLogger.error("Options", "~getScreenParams", e);
        }

        return ret;
    }

    public String describe()
    {
        return previewWidth + "x" + previewHeight + " " + frameRate;
    }

    public void selectResolution(Size2 size)
    {
        selectedWidth = size.width;
        selectedHeight = size.height;
    }

    public int getSelectedWidth()
    {
        return selectedWidth;
    }

    public int getSelectedHeight()
    {
        return selectedHeight;
    }

    public boolean hasSelectedSize()
    {
        // True only when both sides are positive and the selection differs from the stored preview
        // size.
        return selectedWidth > 0 && selectedHeight > 0 && (selectedWidth != previewWidth || selectedHeight != previewHeight);
    }

    public boolean isTwinBarcode()
    {
        return twinBarcode;
    }

    public static int getPhotoRepeatInterval()
    {
        return getInt(PHOTO_REPEAT_INTERVAL, 1 * 1000);
    }

    public static int getPhotoRepeatCount()
    {
        return getInt(PHOTO_REPEAT_COUNT, 0);
    }

    public int getFpsImportance()
    {
        return fpsImportance;
    }

    public String getEncoderName()
    {
        return encoderName;
    }

    /**
     * Called from load() with this object after quality is set; a user-defined value of 2000 gives
     * 2000 * 1024 = 2048000, while other levels use H264Encoder's estimate.
     */
    public static int getEncoderBitrate(CameraOptions o)
    {
        // the last quality level means a user-defined bitrate in KBit/s
        return o.getQuality() == QualityDialog.qualityLabels.length ? getHashInt(ENCODER_BITRATES, QualityDialog.describeConfig(o)) * 1024
                                                                    : H264Encoder.estimateBitrate(o);
    }

    public int getQuality()
    {
        return quality;
    }

    public static int getEncoderJpegQuality()
    {
        return getInt(ENCODER_JPEG_QUALITY, 50);
    }

    public static int getPhotoEventJpegQuality()
    {
        return getInt(PHOTO_EVENT_JPEG_QUALITY, 75);
    }

    public static boolean isPhotoDisableVideo()
    {
        return getBooleanOr(PHOTO_DISABLE_VIDEO, false);
    }

    public boolean isPhotoEnabled()
    {
        return photoEnabled;
    }

    public int getPhotoHeight()
    {
        return photoHeight;
    }

    public int getPhotoWidth()
    {
        return photoWidth;
    }

    /**
     * Swaps the sides while rotated is true, as getPreviewHeightRotated does; getPreviewWidthRaw
     * and getPreviewHeight return the stored values.
     */
    public int getPreviewWidth()
    {
        return rotated ? previewHeight : previewWidth;
    }

    public int getPreviewHeightRotated()
    {
        return rotated ? previewWidth : previewHeight;
    }

    public int getPreviewWidthRaw()
    {
        return previewWidth;
    }

    public int getPreviewHeight()
    {
        return previewHeight;
    }

    public int getKeyFrameInterval()
    {
        return keyFrameInterval;
    }

    public int getFrameRate()
    {
        return frameRate;
    }

    public int getBitrate()
    {
        return bitrate;
    }

    public boolean isJpegEnabled()
    {
        return getBoolean(ENCODER_JPEG_ENABLE);
    }

    public boolean computeRotated()
    {
        if (!rotateEnabled)
            return false;
        else
        {
            OrientationReceiver or = OrientationReceiver.getInstance();
            // Fresh check: true for 90 or 270 degrees, and false when no receiver instance exists.
            return null != or && or.getCurrentOrientation() % 180 != 0;
        }
    }

    public boolean isFrontCamera()
    {
        // True only for camera id 1.
        return -1 != cameraId && 1 == cameraId;
    }

    /**
     * A front camera's picture is mirrored.
     */
    public boolean isMirrored()
    {
        return isFrontCamera();
    }

    /**
     * The picture is turned upside down by ENCODER_ROTATE180.
     */
    public boolean isFlipped()
    {
        return getBooleanOr(ENCODER_ROTATE180, false);
    }

    public int getCameraId()
    {
        return cameraId;
    }

    public int getBitrateOverride()
    {
        return bitrateOverride;
    }

    public boolean isRotated()
    {
        return rotated;
    }

    public boolean isRecordEnabled()
    {
        return getBooleanOr(RECORD, false);
    }

    public boolean isDoubleRecognition()
    {
        return getBooleanOr(BARCODE_DOUBLE_RECOGNITION, true);
    }

    public int getBarcodeZoom()
    {
        return getInt(BARCODE_ZOOM, 0);
    }

    public int getBarcodePause()
    {
        return getInt(BARCODE_PAUSE, 100);
    }

    public int getBarcodeSuccessPause()
    {
        return getInt(BARCODE_SUCCESS_PAUSE, 500);
    }

    public boolean isBarcodeEnabled()
    {
        return getBooleanOr(BARCODE_ENABLE, false);
    }

    public boolean isSwappedOrientation(int orientation)
    {
        return (90 == orientation || 270 == orientation) && CameraOptions.this.getCameraId() != -1;
    }

    public int getBarcodeArea()
    {
        return getInt(BARCODE_AREA, 60);
    }

    public boolean isBarcodeAutofocusArea()
    {
        return getBooleanOr(BARCODE_AUTOFOCUS_AREA, true);
    }

    public Size2 computePreviewSize(int barcodeZoom, int orientation)
    {
        // Scales the raw preview by (barcodeZoom + 5) percent, e.g. 640x480 at 95 stays 640x480
        // and at 60 becomes 416x312.
        int w = getPreviewWidthRaw() * (barcodeZoom + 5) / 100;
        int h = getPreviewHeight() * (barcodeZoom + 5) / 100;

        // For 90 or 270 the width is capped at the raw height and the height is recomputed at the
        // raw aspect, e.g. width 640 becomes 480 and height 480 * 480 / 640 = 360.
        if (90 == orientation || 270 == orientation)
        {
            if (w > getPreviewHeight())
                w = getPreviewHeight();

            h = getPreviewHeight() * w / getPreviewWidthRaw();
        }

        return new Size2(w, h);
    }

    public int getEffectiveBitrate()
    {
        return -1 != bitrateOverride ? bitrateOverride : bitrate;
    }

    /**
     * Returns false after storing a differing size and showing a toast. Returns true without
     * writing when photos are enabled, the size is null or the size is unchanged; the fields keep
     * their old values until load() runs again.
     */
    public boolean applyResolution(Size2 sz)
    {
        if (!photoEnabled && null != sz && (sz.width != previewWidth || sz.height != previewHeight))
        {
            putIntNow(ENCODER_WIDTH, sz.width);
            putIntNow(ENCODER_HEIGHT, sz.height);
            AppLogger.toast(App.getString(R.string.resolution_changed) + " " + sz.width + "x" + sz.height);
            return false;
        }
        else
            return true;
    }

    public boolean isRotationChanged()
    {
        // Compares the rotation cached by load() with the current one.
        return rotated != computeRotated();
    }

    public boolean isRotateEnabled()
    {
        return rotateEnabled;
    }

    public boolean isAudioEnabled()
    {
        return getBooleanOr(AUDIO_ENABLED, true);
    }

    public boolean isDefaultCamera()
    {
        return cameraId == -1;
    }

    public void setBitrateOverride(int i)
    {
        bitrateOverride = i;
    }

    public Size2 getPreviewSize(int barcodeZoom)
    {
        return computePreviewSize(getBarcodeArea(), barcodeZoom);
    }

}
