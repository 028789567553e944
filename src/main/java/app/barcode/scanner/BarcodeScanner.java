/*
 * Runs ZXing decoding of preview frames on its own thread, started by the constructor, and posts
 * each accepted result as a scan command and a notification. The worker in run() and the GL thread
 * hand frames over through decodePending and frameReady. run() asks for a frame, captureFrame()
 * renders the camera texture and reads a centred rectangle into pixelBuffer, then run() decodes it
 * and pauses. The lock on decoder guards the hints, the frame size and pixelBuffer, which
 * configureFrame and the settings methods replace. An optional accelerometer listener sets
 * motionLevel, which can hold back frame requests while the device moves.
 */
package app.barcode.scanner;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLES20;

import app.camera.CameraController;
import app.camera.options.CameraOptions;
import app.common.AppLogger;
import app.common.PrefKey;
import app.common.PrefStore;
import app.core.EventDispatcher;
import app.core.EventType;
import app.debug.DebugInfo;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;

import camera.render.Size2;
import camera.render.TextureDrawer;

import notifications.AlertType;
import notifications.NotifyCommand;

import gl.GlError;
import gl.GlUtil;

import ru.jalvorio.svidu.app.App;

import usb.camera.UsbCameraConnection;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;

import java.nio.Buffer;
import java.nio.IntBuffer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BarcodeScanner implements Runnable, SensorEventListener {

    /**
     * Static and shared by all instances; -1 means no reading, and that turns the motion check in
     * run() off.
     */
    public static volatile float motionLevel = -1;

    private int frameWidth;
    private int frameHeight;

    /**
     * Only stop() clears this; the worker then leaves its loop, and no method sets it back.
     */
    private volatile boolean running = true;

    /**
     * The worker sets this to ask for a frame; captureFrame clears it and notifies the worker
     * waiting on this.
     */
    private volatile boolean decodePending = false;

    private EventDispatcher resultSink;
    private CameraOptions cameraSource;
    private BarcodeOverlay resultPointCallback;
    private Map<DecodeHintType, Object> hints;
    private TextureDrawer frameProcessor;
    private int[] pixelBuffer;
    private IntBuffer pixelIntBuffer;
    private CameraOptions.PreviewSize lastFrame;
    private volatile boolean frameReady = false;

    private int frameDelay;
    private int retryDelay;
    private volatile boolean enabled = true;
    private volatile boolean mirrored = false;
    private boolean doubleRecognition;
    private boolean wasEnabled = true;
    /**
     * lastText and lastScanTime hold the last sent text and its nanoTime; lastResultText holds the
     * last text read, whether sent or not.
     */
    private String lastText;
    private String lastResultText;
    private long lastScanTime;

    private MultiFormatReader decoder;

    private float lastX;
    private float lastY;
    private float lastZ;
    private SensorManager sensorManager;
    private int motionThreshold;

    private long lastSensorTime = 0L;

    /**
     * Starts the worker thread last, so the fields it reads are set first; captureFrame reads no
     * pixels until configureFrame has run.
     */
    public BarcodeScanner(EventDispatcher dispatcher, EventDispatcher logger, CameraOptions cameraOptions) {
        resultSink = dispatcher;
        cameraSource = cameraOptions;
        hints = BarcodeHints.buildHints();
        decoder = new MultiFormatReader();
        decoder.setHints(hints);

        frameProcessor = new TextureDrawer(null);
        resultPointCallback = new BarcodeOverlay(logger, cameraOptions);

        initSensor();

        new Thread(this).start();
    }

    /**
     * Sets the decode size for the screen rotation and aims the texture drawer to match it. Width,
     * height and the new pixel array change together under the decoder lock, so a decode never
     * pairs the old size with the new array.
     */
    private void configureFrame(CameraOptions.PreviewSize frameParams, CameraController controller) {
        lastFrame = frameParams;
        Size2 frameSize = cameraSource.getPreviewSize(frameParams.rotation);
        synchronized (decoder) {
            frameWidth = frameSize.width;
            frameHeight = frameSize.height;
            pixelBuffer = new int[frameWidth * frameHeight];
        }
        mirrored = cameraSource.isSwappedOrientation(frameParams.rotation);

        if (controller != null)
            controller.configure(frameWidth, frameHeight, mirrored, resultPointCallback.scaleToRange(cameraSource.getPreviewHeightRotated()));

        resultPointCallback.setFrameSize(frameParams);

        // This must follow the new allocation, or glReadPixels would keep filling the old array.
        pixelIntBuffer = IntBuffer.wrap(pixelBuffer);

        int sourceWidth = cameraSource.getPreviewWidth();
        int sourceHeight = cameraSource.getPreviewHeightRotated();
        frameProcessor.setSize(sourceWidth, sourceHeight);
        frameProcessor.setFlipped(true);
        if (cameraSource.isRotated()) {
            frameProcessor.setScale(sourceHeight, sourceWidth);
            frameProcessor.setOffset(sourceWidth / 2, mirrored ? sourceHeight / 2 : sourceWidth / 2);
        } else
            frameProcessor.setOffset(sourceWidth / 2, !mirrored ? sourceHeight / 2 : sourceWidth / 2);
        int rotation = frameParams.rotation;
        // Example: rotation 0 gives 180, 90 with rotate enabled gives 270, and 90 with rotate
        // disabled stays 90.
        frameProcessor.setRotation(rotation + ((rotation == 90 || rotation == 270) && !cameraSource.isRotateEnabled() ? 0 : 180));
    }

    /**
     * Decodes one frame, records its time in milliseconds, filters repeats and posts the result.
     * Any exception, including an interruption of the post-result pause, is logged and the frame
     * is dropped.
     */
    private void decodeFrame(int[] frameIntBuffer) {
        try {
            long startTime = System.nanoTime();
            boolean successful;
            Result rawResult = null;
            synchronized (decoder) {
                // ZXing reads every type when none is given, so with all types off nothing is read.
                if (((Collection<?>) hints.get(DecodeHintType.POSSIBLE_FORMATS)).isEmpty())
                    return;
                RGBLuminanceSource source = new RGBLuminanceSource(frameWidth, frameHeight, frameIntBuffer);
                BinaryBitmap bitmap = new BinaryBitmap(new com.google.zxing.common.HybridBinarizer(source));
                try {
                    rawResult = decoder.decodeWithState(bitmap);
                } catch (NotFoundException ignored) {
                } finally {
                    decoder.reset();
                }
                successful = rawResult != null;
            }

            DebugInfo.addBarcodeResult(successful, (System.nanoTime() - startTime) / 1000000L);

            if (rawResult == null || rawResult.getText() == null)
                return;

            // with double recognition the same text must be read twice in a row; repeats are sent at most every 10 s
            if ((!rawResult.getText().equals(lastResultText) && doubleRecognition) || (rawResult.getText().equals(lastText) && System.nanoTime() - lastScanTime <= 10000000000L)) {
                // Keeping the skipped text lets the next read of it pass the double recognition
                // test. Example: with double recognition on, a first read of A is skipped and
                // stored, and a second read of A is sent. A third read within 10 seconds is
                // skipped because it equals lastText.
                lastResultText = rawResult.getText();
                return;
            }

            ParsedResult parsed = ResultParser.parseResult(rawResult);
            lastText = rawResult.getText();
            lastScanTime = System.nanoTime();

            HashMap<String, Object> command = new HashMap<>();
            command.put("text", rawResult.getText());
            command.put("type", parsed.getType());
            command.put("parsed", parsed.getDisplayResult());
            command.put("format", rawResult.getBarcodeFormat());

            // Metadata keys become their enum names in a JSON object. Entries with a null key or
            // value are dropped, and with no metadata the key is left out.
            Map<ResultMetadataType, Object> metadata = rawResult.getResultMetadata();
            if (metadata != null && metadata.size() > 0) {
                JSONObject metadataJson = new JSONObject();
                for (Map.Entry<ResultMetadataType, Object> entry : metadata.entrySet())
                    if (entry.getKey() != null && entry.getValue() != null)
                        metadataJson.put(String.valueOf(entry.getKey()), entry.getValue());
                command.put("metadata", metadataJson);
            }

            resultSink.post("Barcode", EventType.ACTtoSRV_SEND_COMMAND, "scan", command);
            resultSink.post("Barcode", EventType.TO_NOTIFY_ENGINE, NotifyCommand.EVENT, AlertType.SCAN_RESULT, parsed.getDisplayResult());

            // The pause comes before lastResultText is set and holds the worker, so no frame is
            // requested during retryDelay.
            waitInterval(retryDelay);
            lastResultText = rawResult.getText();
        } catch (Exception ex) {
            AppLogger.error("Barcode", "~run", ex);
        }
    }

    /**
     * Sleeps in 10 ms steps and returns early once running is false, so stop() ends a pause within
     * about 10 ms. A timeout of 25 sleeps three times, about 30 ms.
     */
    private void waitInterval(int timeout) throws InterruptedException {
        while (running && timeout > 0) {
            Thread.sleep(10);
            timeout -= 10;
        }
    }

    /**
     * Must be called with the camera's GL context current, because it draws and reads pixels. It
     * does nothing unless the worker asked for a frame and a buffer exists.
     */
    public void captureFrame() {
        if (!decodePending || pixelIntBuffer == null)
            return;

        try {
            frameProcessor.draw();
            int y = 0;
            // When mirrored, the read starts at the overlay's scaled row, clamped so the rectangle
            // stays inside the preview. Example: height 1080, frameHeight 480 and a start of 800
            // reach 1280, so the start drops to 600.
            if (mirrored) {
                y = resultPointCallback.scaleToRange(cameraSource.getPreviewHeightRotated());
                if (y + frameHeight > cameraSource.getPreviewHeightRotated())
                    y = cameraSource.getPreviewHeightRotated() - frameHeight;
            }

            GLES20.glReadPixels(
                    (cameraSource.getPreviewWidth() - frameWidth) >> 1,
                    !mirrored ? (cameraSource.getPreviewHeightRotated() - frameHeight) >> 1 : y,
                    frameWidth,
                    frameHeight,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelIntBuffer);

            GlError.check("glReadPixels");

            ((Buffer) pixelIntBuffer).rewind();
            frameReady = true;
        } catch (Exception ignored) {
        }

        // Reached even when the read failed, so the worker stops waiting and asks again;
        // frameReady then stays false and nothing is decoded.
        synchronized (this) {
            decodePending = false;
            notify();
        }
    }

    /**
     * Ends the worker loop, wakes it from its wait and releases the accelerometer; motionLevel
     * returns to -1 for all instances.
     */
    public void stop() {
        resultPointCallback.setActive(false);
        running = false;
        synchronized (this) {
            notify();
        }
        try {
            synchronized (this) {
                if (sensorManager != null) {
                    sensorManager.unregisterListener(this);
                    sensorManager = null;
                }
                motionLevel = -1;
            }
        } catch (Exception ex) {
            AppLogger.error("Barcode", "sensor close", ex);
        }
    }

    public BarcodeOverlay getResultPointCallback() {
        return resultPointCallback;
    }

    public void updateRotation(int cameraTextureId, GlUtil cameraTexture, CameraController controller) {
        if (enabled) {
            frameProcessor.setTextureId(cameraTextureId);
            frameProcessor.setTexture(cameraTexture);

            configureFrame(cameraSource.getScreenParams(), controller);
        }
    }

    /**
     * Reconfigures only when the rotation differs from the last configured one, so it needs an
     * earlier configureFrame call.
     */
    public void refreshFrame(CameraController controller) {
        if (enabled && lastFrame != null) {
            CameraOptions.PreviewSize cameraParams = cameraSource.getScreenParams();
            if (cameraParams != null && lastFrame.rotation != cameraParams.rotation)
                configureFrame(cameraParams, controller);
        }

        // The overlay is active for a non-default camera, or for the default one only while a USB
        // camera is open.
        if (enabled)
            resultPointCallback.setActive(!cameraSource.isDefaultCamera() || UsbCameraConnection.isCameraOpened());
    }

    /**
     * Re-reads the types, pauses, double recognition and motion settings, so calling it again
     * applies changed preferences. Register and unregister share the lock on this with stop().
     */
    public void initSensor() {
        // The types are read again too, keeping the result point callback.
        synchronized (decoder) {
            // When the constructor calls this, no callback is set yet; on later calls the callback
            // is carried into the new map.
            Object callback = hints.get(DecodeHintType.NEED_RESULT_POINT_CALLBACK);
            hints = BarcodeHints.buildHints();
            if (callback != null)
                hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, callback);
            decoder.setHints(hints);
        }
        frameDelay = cameraSource.getBarcodePause();
        retryDelay = cameraSource.getBarcodeSuccessPause();
        doubleRecognition = cameraSource.isDoubleRecognition();
        try {
            // The listener is registered once and kept across calls; turning the option off
            // unregisters it and resets motionLevel.
            if (PrefStore.getBooleanOr(PrefKey.BARCODE_BLOCK_MOTION, false)) {
                synchronized (this) {
                    if (sensorManager == null) {
                        sensorManager = (SensorManager) App.getInstance().getSystemService(Context.SENSOR_SERVICE);
                        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
                    }
                }
            } else
                synchronized (this) {
                    if (sensorManager != null) {
                        sensorManager.unregisterListener(this);
                        sensorManager = null;
                    }
                    motionLevel = -1;
                }
        } catch (Exception ex) {
            AppLogger.error("Barcode", "sensor", ex);
        }
        motionThreshold = PrefStore.getInt(PrefKey.BARCODE_BLOCK_MOTION_VALUE, 25);
    }

    /**
     * The overlay becomes ZXing's result point callback. setHints is called again because the
     * reader takes its hints there, not on each decode.
     */
    public void setResultPointsEnabled(boolean enabled) {
        synchronized (decoder) {
            if (enabled)
                hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, resultPointCallback);
            else
                hints.remove(DecodeHintType.NEED_RESULT_POINT_CALLBACK);
            decoder.setHints(hints);
        }
    }

    /**
     * While disabled, a frame already read stays held and no new one is requested; it is decoded
     * once the scanner is enabled again.
     */
    public void setEnabled(boolean state) {
        enabled = state;
        wasEnabled = state;
        resultPointCallback.setActive(enabled);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        Sensor source = event.sensor;
        if (!running || source.getType() != Sensor.TYPE_ACCELEROMETER)
            return;

        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        long now = System.currentTimeMillis();
        if (now - lastSensorTime > 100) {
            long deltaTime = now - lastSensorTime;
            lastSensorTime = now;

            motionLevel = Math.abs(x + y + z - lastX - lastY - lastZ) / deltaTime * 10000f;

            lastX = x;
            lastY = y;
            lastZ = z;
        }
    }

    @Override
    public void run() {
        try {
            while (running) {
                synchronized (this) {
                    if (decodePending)
                        wait(100);
                    else if (!frameReady) {
                        // A new frame is asked for only once the last one is decoded, so the GL
                        // thread never writes pixelBuffer during a decode.
                        decodePending = true;

                        // no capture while the device moves more than the threshold allows
                        if (motionLevel != -1) {
                            // Example: motionLevel 25 gives 95, above the default threshold 25, so
                            // a frame is requested; a level of 500 or more gives 0 and blocks
                            // capture.
                            int motionPercent = (int) (100 - motionLevel / 5f);
                            if (motionPercent <= 0)
                                motionPercent = 0;
                            decodePending = motionThreshold < motionPercent;
                        }
                    }
                }
                if (enabled && running && frameReady) {
                    if (wasEnabled)
                        decodeFrame(pixelBuffer);
                    frameReady = false;
                }

                waitInterval(frameDelay);
            }
        } catch (Exception ex) {
            AppLogger.error("Barcode", "run", ex);
        }
    }
}
