/*
 * Runs the video pipeline on its own event thread. Every event posted to renderHost arrives in
 * onEvent, including the encoder's own reports. onEvent opens and closes the cameras, rebuilds the
 * GlPreviewCore, and wires camera surfaces, the barcode overlay and the encoder into it. START and
 * the encoder-restart events all lead to startRender. That method reopens the cameras (except for
 * RTStoRND_START_ENCODER), restarts the encoder and creates a renderer only when none exists. END
 * tears everything down. Delayed posts to itself debounce camera-setting and orientation changes.
 */
package camera.render;

import android.opengl.EGL14;

import java.util.Timer;
import java.util.TimerTask;

import app.audio.AudioRenderer;
import app.barcode.scanner.BarcodeScanner;
import app.camera.CameraController;
import app.camera.CameraControllerFactory;
import app.camera.CameraSizes;
import app.camera.options.CameraOptions;
import app.common.PrefKey;
import app.common.PrefStore;
import app.core.EventDispatcher;
import app.core.EventListener;
import app.core.EventType;
import app.debug.DebugInfo;
import media.DisplayInfo;
import app.encoder.EncoderManager;
import face.pixelation.FacePixelation;
import notifications.AlertType;
import notifications.NotifyCommand;
import ru.jalvorio.svidu.R;
import ru.jalvorio.svidu.app.App;
import usb.camera.UsbCameraConnection;

public class VideoRenderer implements EventListener {

    /**
     * Null until startRender opens it, and set back to null before each restart; most handlers
     * check it, so events that come before a start are ignored.
     */
    private GlPreviewCore renderer;
    private EventDispatcher controlHost;
    private EventDispatcher cameraHost;
    private EventDispatcher renderHost;
    private EventDispatcher activityHost;
    private CameraControllerFactory cameraFactory;
    /**
     * Replaced on each full start by createFallbackCamera.
     */
    private CameraController primaryCamera;
    /**
     * Exists only while the options do not select the default camera; it is closed and nulled
     * whenever the camera choice is rebuilt.
     */
    private CameraController secondaryCamera;
    private EncoderManager encoder;
    private FacePixelation faceFilter;
    private AudioRenderer audioRenderer;
    private BarcodeScanner barcodeScanner;
    private PhotoTaker eventSender;
    /**
     * True between an ACTtoRND_UPDATE_CAMERA_SETTINGS request and its delayed follow-up; while set
     * it absorbs repeat requests and blocks ACTtoRND_RESTART_FOCUS.
     */
    private boolean settingsPending = false;
    private CameraOptions deviceInfo;
    /**
     * One-shot timer that is cancelled and replaced on each orientation change.
     */
    private Timer orientationTimer = null;

    public VideoRenderer(EventDispatcher controlHost, EventDispatcher cameraHost, AudioRenderer audioRenderer, DisplayInfo displayInfo, EventDispatcher activityHost, CameraOptions deviceInfo) {
        this.controlHost = controlHost;
        this.cameraHost = cameraHost;
        this.audioRenderer = audioRenderer;
        this.activityHost = activityHost;
        this.deviceInfo = deviceInfo;
        this.encoder = new EncoderManager(cameraHost, displayInfo, deviceInfo);
        // Dispatcher with this object as listener; the encoder reports to the same host, so its
        // events arrive in onEvent too. START runs on the new thread at once, so startRender
        // waits for this lock until the fields are set.
        synchronized (this) {
            renderHost = new EventDispatcher("VideoRender", this, true);
            encoder.setListener(renderHost);
            eventSender = new PhotoTaker(deviceInfo, controlHost);
        }
    }

    /**
     * Posted with a 100 ms delay; dropped when no activity dispatcher is attached.
     */
    private void sendToActivity(EventType evn) {
        if(activityHost != null) activityHost.postDelayed("VideoRender", evn, 100);
    }

    /**
     * Only finishes the dispatcher; the cameras, encoder and renderer are released in the END
     * case.
     */
    public void release() {
        renderHost.finish("VideoRender");
    }

    public EventDispatcher getRenderHost() {
        return renderHost;
    }

    @Override
    public void onEvent(String source, EventType evn, Object... args) {
        switch (evn) {
            case START:
                startRender(evn);
                break;
            case END:
                // Surface updates are posted to the activity before the renderer and cameras are
                // released.
                cameraFactory.release();
                if(faceFilter != null) faceFilter.release();
                if(barcodeScanner != null) barcodeScanner.stop();
                sendToActivity(EventType._RNDtoACT_UPDATE_SURFACE);
                sendToActivity(EventType._RNDtoACT_UPDATE_SURFACE_TWIN);
                if(renderer != null) renderer.release();
                if (primaryCamera != null) primaryCamera.close();
                if (secondaryCamera != null) secondaryCamera.close();
                encoder.release();
                if(orientationTimer != null) orientationTimer.cancel();
                eventSender.unregister();
                break;
            case SRVtoRND_CHANGE_ACTIVITY:
                // A change without an argument is ignored; a null argument detaches the activity
                // and turns off barcode result points.
                if (args == null || args.length < 1) break;
                activityHost = (EventDispatcher)args[0];
                if(renderer != null) renderer.setEventSink(activityHost);
                if(barcodeScanner != null) barcodeScanner.setResultPointsEnabled(activityHost != null);
                break;
            case SRVtoRND_ORIENTATION_CHANGE:
                // Each orientation event cancels the pending timer, so a burst of rotations gives
                // at most one restart, 500 ms after the last one.
                if(orientationTimer != null) orientationTimer.cancel();
                if(deviceInfo.isRotateEnabled() && deviceInfo.isRotationChanged()) {
                    orientationTimer = new Timer("VideoRender");
                    orientationTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Rotation is checked again after the delay, so a rotation that no
                            // longer counts as changed restarts nothing.
                            if(deviceInfo.isRotationChanged()) renderHost.post("VideoRender", EventType.ACTtoRND_RESTART_ENCODER);
                        }
                    }, 500);
                } else if(renderer != null) {
                    // Without a pending rotation change, only the settings are reapplied to the
                    // open renderer.
                    renderer.applySettings();
                }
                break;
            case ACTtoRND_RESTART_FOCUS:
                if(!settingsPending && renderer != null && secondaryCamera != null) {
                    secondaryCamera.startPreview();
                }
                break;
            case ACTtoRND_UPDATE_CAMERA_SETTINGS:
                // The first request schedules the delayed event; further requests within those 500
                // ms are absorbed by the flag.
                if(!settingsPending) {
                    settingsPending = true;
                    renderHost.postDelayed("VideoRender", EventType.ACTtoRND_UPDATE_CAMERA_SETTINGS_DELAY, 500);
                }
                break;
            case ACTtoRND_UPDATE_CAMERA_SETTINGS_DELAY:
                if(renderer != null && secondaryCamera != null) {
                    secondaryCamera.stopPreview();
                }
                // Cleared whether or not a camera was stopped, so the next request can schedule
                // again.
                settingsPending = false;
                break;
            case RTStoRND_START_ENCODER:
                // No break follows: when applyThrottle returns true the event is dropped,
                // otherwise control falls into the restart case below.
                if(evn.equals(EventType.RTStoRND_START_ENCODER) && encoder.applyThrottle(renderer))
                    break;
            case ACTtoRND_RESTART_ENCODER:
                // Options and debug counters are reset before the renderer is discarded; with
                // renderer null, startRender builds a new GlPreviewCore. An RTStoRND start keeps
                // the open cameras.
                deviceInfo.load();
                DebugInfo.onEncoderStart(deviceInfo);
                DebugInfo.reset();
                if(renderer != null) {
                    renderer.release();
                    renderer = null;
                }
                startRender(evn);
                break;
            case ACTtoRND_SEND_EVENT_AND_PHOTO:
                // Only stored here; eventSender is the object handed to the renderer when it is
                // built.
                eventSender.setPendingCall(args);
                break;
            case USBtoRND_USB_CAMERA_CONNECTED:
                // args[0] must be a Size2; if the options reject the resolution, a network restart
                // is requested and nothing else is done.
                if(!deviceInfo.applyResolution((Size2)args[0])) {
                    controlHost.post("VideoRender", EventType.ACTtoSRV_RESTART_NET);
                    return;
                }
                if(renderer != null) {
                    // Uses the same rule as startRender: the primary surface is attached only for
                    // twin barcode or the default camera.
                    if(deviceInfo.isTwinBarcode() || deviceInfo.isDefaultCamera()) {
                        renderer.setPrimarySurface(primaryCamera);
                        renderer.setOverlay(barcodeScanner);
                    }
                    renderer.applySettings();
                }
                break;
            case USBtoRND_USB_CAMERA_DISCONNECTED:
                if (deviceInfo.isDefaultCamera()) sendToActivity(EventType._RNDtoACT_UPDATE_SURFACE);
                if (deviceInfo.isTwinBarcode()) sendToActivity(EventType._RNDtoACT_UPDATE_SURFACE_TWIN);
                // After a USB camera loss the audio side is restarted and the renderer settings
                // are reapplied.
                if(audioRenderer != null) audioRenderer.restart();
                if(renderer != null) renderer.applySettings();
                break;
            case ACTtoRND_RESTART_BARCODE:
                if (deviceInfo.isBarcodeEnabled()) {
                    // The scanner is created once; later enables reuse the same instance.
                    if(barcodeScanner == null) {
                        barcodeScanner = new BarcodeScanner(controlHost, renderHost, deviceInfo);
                    } else {
                        barcodeScanner.setEnabled(true);
                    }
                    if(renderer != null) renderer.setOverlay(barcodeScanner);
                } else {
                    if (barcodeScanner != null) {
                        // When the scanner is turned off, the secondary camera takes a picture
                        // before the scanner is disabled.
                        if(secondaryCamera != null) {
                            secondaryCamera.takePicture();
                        }
                        barcodeScanner.setEnabled(false);
                    }
                }
                // Runs in both branches whenever a scanner exists, even a disabled one.
                if (barcodeScanner != null) barcodeScanner.initSensor();
                sendToActivity(EventType._RNDtoACT_UPDATE_SURFACE_TWIN);
                break;
            case ACTtoRND_CHANGE_CAMERA:
                // Options are reloaded first, and the surfaces are rebuilt for the new camera
                // choice; without an open renderer the next start picks the camera.
                if(renderer == null) break;
                deviceInfo.load();
                DebugInfo.clearCameraResolution();
                if(deviceInfo.isTwinBarcode() || deviceInfo.isDefaultCamera())
                    renderer.setPrimarySurface(primaryCamera);
                else {
                    renderer.releasePrimary();
                }
                // The secondary surface and camera are always dropped, and are recreated only when
                // a non-default camera is chosen.
                renderer.releaseSecondary();
                if(secondaryCamera != null) {
                    secondaryCamera.close();
                    secondaryCamera = null;
                }
                if(!deviceInfo.isDefaultCamera()) {
                    secondaryCamera = cameraFactory.createCamera(deviceInfo);
                    // The same resolution check as in startRender; on rejection the overlay and
                    // settings below are skipped.
                    if (!deviceInfo.applyResolution(secondaryCamera.getResolution())) {
                        controlHost.post("VideoRender", EventType.ACTtoSRV_RESTART_NET);
                        return;
                    }
                    renderer.setSecondarySurface(secondaryCamera);
                }
                renderer.setOverlay(barcodeScanner);
                renderer.applySettings();
                // Posts a USB-camera alert to the notification engine whenever the USB camera is
                // not open after the switch.
                if(!UsbCameraConnection.isCameraOpened()) controlHost.post("VideoRender", EventType.TO_NOTIFY_ENGINE, NotifyCommand.EVENT, AlertType.USBCAMERA, App.getString(R.string.usb_camera_disconnected));
                if(deviceInfo.isDefaultCamera() && !UsbCameraConnection.isCameraOpened()) sendToActivity(EventType._RNDtoACT_UPDATE_SURFACE);
                if(deviceInfo.isBarcodeEnabled()) sendToActivity(EventType._RNDtoACT_UPDATE_SURFACE_TWIN);
                break;
            case _ALTtoRND_FLASH_CAMERA:
                if(renderer != null && secondaryCamera != null) {
                    // args[0] must be an Integer camera selector.
                    secondaryCamera.selectCamera((Integer)args[0]);
                }
                break;
        }
    }

    // Shared start path for START and encoder restarts; cameras are reopened unless the encoder start came from RTS
    private synchronized void startRender(EventType evn) {
        // The factory is created on the first start and reused afterwards.
        if(cameraFactory == null) cameraFactory = new CameraControllerFactory(cameraHost, renderHost);
        // The face filter is rebuilt from scratch on each start, so ensureInstance always receives
        // null and picks up the current preference.
        if(faceFilter != null) {
            faceFilter.release();
            faceFilter = null;
        }
        if(PrefStore.getBoolean(PrefKey.FACES_PIXELATION_ENABLE)) {
            faceFilter = FacePixelation.ensureInstance(faceFilter, deviceInfo);
        }
        // The scanner is created here when barcodes are enabled, but it is never destroyed by this
        // method.
        if(deviceInfo.isBarcodeEnabled() && barcodeScanner == null) {
            barcodeScanner = new BarcodeScanner(controlHost, renderHost, deviceInfo);
        }
        if(barcodeScanner != null) barcodeScanner.setResultPointsEnabled(activityHost != null);
        // For RTStoRND_START_ENCODER the open cameras are kept and only the encoder and renderer
        // are refreshed.
        if(!evn.equals(EventType.RTStoRND_START_ENCODER)) {
            if (primaryCamera != null) primaryCamera.close();
            if(secondaryCamera != null) {
                secondaryCamera.close();
                secondaryCamera = null;
            }
            CameraSizes.reset();
            DebugInfo.clearCameraResolution();
            primaryCamera = cameraFactory.createFallbackCamera(deviceInfo);
            primaryCamera.getResolution();
            if(!deviceInfo.isDefaultCamera()) {
                secondaryCamera = cameraFactory.createCamera(deviceInfo);
                if(!deviceInfo.applyResolution(secondaryCamera.getResolution())) {
                    controlHost.post("VideoRender", EventType.ACTtoSRV_RESTART_NET);
                    return;
                }
            }
        }
        // The encoder is restarted before the renderer is opened, since open takes the encoder.
        encoder.restart();
        if(renderer == null) {
            renderer = new GlPreviewCore(cameraHost, activityHost, deviceInfo, faceFilter, eventSender);
            // Opens against the EGL context current on this thread; if open fails, no surfaces or
            // overlay are attached.
            if (!renderer.open(EGL14.eglGetCurrentContext(), encoder)) {
                return;
            }
        }
        // Surfaces are attached on every start, whether the renderer is new or reused.
        if (deviceInfo.isTwinBarcode() || deviceInfo.isDefaultCamera())
            renderer.setPrimarySurface(primaryCamera);
        if (secondaryCamera != null) renderer.setSecondarySurface(secondaryCamera);
        renderer.setOverlay(barcodeScanner);
    }

}
