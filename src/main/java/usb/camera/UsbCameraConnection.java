/*
 * Drives one USB video camera from USBMonitor callbacks. Attaching asks for permission, and
 * permission opens the device. onConnected stores the control block and device, opens the camera
 * and queues the preview start on the engine thread. The preview needs a camera, the renderer
 * options that choose its size, and a texture, and these can arrive in any order. So setRenderer
 * and setPreviewTexture each retry opening or starting. Disconnect, detach and release destroy the
 * camera, close the control block and post a disconnect event. Mutable state is guarded by
 * synchronizing on this instance.
 */
package usb.camera;

import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.os.Build;

import com.serenegiant.usb.IButtonCallback;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.USBVendorId;
import com.serenegiant.usb.UVCCamera;

import app.camera.CameraSizes;
import app.camera.options.CameraOptions;
import app.common.AppLogger;
import app.core.EventDispatcher;
import app.core.EventType;
import app.debug.DebugInfo;
import camera.render.Size2;
import notifications.AlertType;
import notifications.NotifyCommand;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import ru.jalvorio.svidu.R;
import ru.jalvorio.svidu.app.App;

public class UsbCameraConnection implements USBMonitor.OnDeviceConnectListener {
    private USBMonitor monitor;
    private UVCCamera camera;
    private UsbDevice device;
    private SurfaceTexture previewTexture;
    /**
     * True only between a successful camera.startPreview and the next stopPreview; volatile
     * because onDisconnect reads it outside the lock.
     */
    private volatile boolean previewing;
    private USBMonitor.UsbControlBlock controlBlock;
    private Timer keepAliveTimer;
    /**
     * Stamped on every delivered frame by the wrapper listener in setPreviewTexture and read by
     * the keep-alive timer.
     */
    private long lastFrameTime;
    private String tag = "UsbConnection";
    /**
     * Last autofocus state sent to the camera; setAutoFocus only talks to the camera when the
     * request differs. It is reset to false on each connect.
     */
    private volatile boolean focusEnabled = false;
    private CameraOptions renderer = null;
    private EventDispatcher notifier;
    private EventDispatcher engine;
    private Size2 previewSize;
    /**
     * Static, so it is shared by every instance; each constructor resets it to false.
     */
    private volatile static boolean cameraOpened;

    /**
     * If registering the monitor fails, the error is logged as fatal and monitor stays null.
     * startPreview then never starts, since it requires a monitor.
     */
    public UsbCameraConnection(EventDispatcher notifier, EventDispatcher engine) {
        this.keepAliveTimer = null;
        this.notifier = notifier;
        this.engine = engine;
        cameraOpened = false;
        try {
            this.monitor = new USBMonitor(App.getInstance().getApplicationContext(), this);
            this.monitor.register();
        } catch (Exception ex) {
            notifier.logFatalCause(tag, "UsbCamera", ex);
        }
        AppLogger.infoMessage(tag, "UsbCamera");
    }

    /**
     * Filters out one specific vendor/product id pair; a null device is never ignored.
     */
    private static boolean isIgnoredDevice(UsbDevice device) {
        boolean ret = false;
        if (device != null) {
            ret = (device.getVendorId() == 0x05c6 && device.getProductId() == 0x90A4);
        }
        return ret;
    }

    public static boolean isCameraOpened() {
        return cameraOpened;
    }

    /**
     * Does nothing if a camera already exists or the control block or renderer is still missing.
     * That is why setRenderer calls it again once options arrive.
     */
    private void openCamera() {
        UVCCamera cam = null;
        try {
            synchronized (this) {
                if (camera != null)
                    return;
                if (controlBlock != null &&
                        renderer != null) {
                    cam = new UVCCamera();
                    cam.open(controlBlock);
                } else return;
                LinkedList<Size2> sizes = UvcCameraUtils.getPreviewSizes(cam);
                this.previewSize = CameraSizes.chooseSizeFromList(this.renderer, sizes);
                // The preview size comes from the camera's supported list as picked by the
                // renderer options, and the frame rate is the best match among the default ranges.
                int fps = CameraSizes.getBestFps(CameraSizes.defaultFpsRanges(), renderer.getFrameRate());

                // fall back to the default preview mode and then to 30 fps
                try {
                    // Tried in four steps: requested fps with mode 1, then mode 0 (logged as the
                    // default preview mode), then 30 fps with mode 1 and with mode 0. If every
                    // step fails it is only logged and the camera is still kept.
                    cam.setPreviewSize(previewSize.width, previewSize.height, 1, fps, 1, 1.0f);
                } catch (Exception ex) {
                    try {
                        AppLogger.infoMessage(tag, "~setPreviewSize DEFAULT_PREVIEW_MODE");
                        cam.setPreviewSize(previewSize.width, previewSize.height, 1, fps, 0, 1.0f);
                    } catch (Exception exn) {
                        AppLogger.errorMessage(tag, "~setPreviewSize MAX_FPS = 30");
                        try {
                            cam.setPreviewSize(previewSize.width, previewSize.height, 1, 30, 1, 1.0f);
                        } catch (Exception exm) {
                            AppLogger.errorMessage(tag, "~setPreviewSize MAX_FPS = 30 and DEFAULT_PREVIEW_MODE");
                            try {
                                cam.setPreviewSize(previewSize.width, previewSize.height, 1, 30, 0, 1.0f);
                            } catch (Exception e) {
                                AppLogger.errorMessage(tag, "~setPreviewSize end");
                            }
                        }
                    }
                }
                try {
                    cam.setButtonCallback(new IButtonCallback() {
                        @Override
                        public void onButton(final int button, final int state) {
                            AppLogger.toast("Button " + button + " " + state);
                        }
                    });
                } catch (Exception exb) {
                    AppLogger.error(tag, "~setButtonCallback", exb);
                }
                // Assigned only after setup, so any exception before this line leaves camera null
                // and the catch destroys the half-opened instance.
                camera = cam;
                AppLogger.infoMessage(tag, "Camera open " + UvcCameraUtils.getCameraName(cam) + " " + cam.mSupportedSize);
                // Tells the engine the chosen preview size, so rendering can be set up before
                // frames arrive.
                engine.post(tag, EventType.USBtoRND_USB_CAMERA_CONNECTED, this.previewSize, true);
                cameraOpened = true;
            }
        } catch (Exception e) {
            AppLogger.toast(App.getString(R.string.please_reconnect_camera));
            notifier.logFatalCause(tag, "~onConnect", e);
            if (cam != null) {
                try {
                    cam.destroy();
                } catch (Exception ex) {
                    // ignore all
                }
            }
        }
    }


    /**
     * Stops the preview first so the flag and timer are cleared before the device goes away. The
     * callbacks are detached before destroy, and camera is nulled even if destroy throws.
     */
    private void releaseCamera() {
        stopPreview();
        try {
            synchronized (this) {
                if (camera != null) {
                    camera.setStatusCallback(null);
                    camera.setButtonCallback(null);
                    camera.destroy();
                }
            }
        } catch (Exception exc) {
            AppLogger.error(tag, "releaseCamera", exc);
        }
        camera = null;
    }


    /**
     * Queued on the engine thread, so it returns at once. The task only starts when monitor,
     * camera and texture are all present and no preview is running; otherwise it silently does
     * nothing.
     */
    private void startPreview() {
        engine.runOnThread(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (UsbCameraConnection.this) {
                        if (monitor != null &&
                                !previewing &&
                                camera != null
                                && previewTexture != null) {
                            // Cancelling the old timer first ensures at most one keep-alive timer
                            // runs per connection.
                            if (keepAliveTimer != null) {
                                keepAliveTimer.cancel();
                            }
                            keepAliveTimer = new Timer("TIMER_CTRL_" + tag);
                            keepAliveTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // Every 5 s it converts nanoseconds to milliseconds and checks
                                    // for a stall. For example, 15,000,000,000 ns since the last
                                    // frame is 15000 ms, which is over 14000, so the timer cancels
                                    // itself; it takes no other action.
                                    if ((System.nanoTime() - lastFrameTime) / 1000000 > 14000) {
                                        synchronized (UsbCameraConnection.this) {
                                            if (keepAliveTimer != null) {
                                                keepAliveTimer.cancel();
                                                keepAliveTimer = null;
                                            }
                                        }
                                    }
                                }
                            }, 5000, 5000);

                            // The texture is bound and the renderer told the resolution before the
                            // camera starts. previewing is set only after startPreview returns, so
                            // a throw leaves it false.
                            camera.setPreviewTexture(previewTexture);
                            renderer.selectResolution(previewSize);
                            DebugInfo.setCameraResolution(previewSize.width, previewSize.height);
                            camera.startPreview();
                            previewing = true;

                            // Clears the USB camera alert and publishes this camera's fps ranges
                            // and preview sizes for the rest of the app.
                            notifier.post(tag, EventType.TO_NOTIFY_ENGINE, NotifyCommand.RESET, AlertType.USBCAMERA);
                            CameraSizes.setFpsRanges(CameraSizes.defaultFpsRanges());
                            CameraSizes.setPreviewSizes(UvcCameraUtils.getPreviewSizes(camera));
                            AppLogger.infoMessage(tag, "startPreview");
                        }
                    }
                } catch (Exception e) {
                    notifier.logFatalCause(tag, "startPreview", e);
                }
            }
        });
    }

    /**
     * Disconnects the current device, then unregisters and destroys the monitor. Afterwards
     * monitor is null, so a later startPreview does nothing and onAttach's permission request
     * fails into its catch.
     */
    public void release() {
        try {
            onDisconnect(device, controlBlock);
            synchronized (this) {
                cameraOpened = false;
                if (monitor != null) {
                    monitor.unregister();
                    monitor.destroy();
                    monitor = null;
                }
            }
        } catch (Exception e) {
            AppLogger.error(tag, "release", e);
        }
    }

    @Override
    public void onAttach(UsbDevice device) {
        try {
            // Passing the attached device to onDisconnect only has an effect if it is the one
            // already held, which clears stale state before permission is asked.
            if (isIgnoredDevice(device)) return;
            onDisconnect(device, null);
            String title = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The product name is only read on Lollipop and later, and the vendor name falls
                // back to the numeric vendor id when the lookup returns null.
                title = " " + device.getProductName();
            }
            String vendorName = USBVendorId.vendorName(device.getVendorId());
            if (vendorName == null) {
                vendorName = "" + device.getVendorId();
            }
            AppLogger.infoMessage(tag, "onAttach " + device.getDeviceName() + title + " " + vendorName + " " + device.toString().replace("\n", "\r\n"));
            AppLogger.toast(App.getString(R.string.device_connected));
            // Permission results come back through onPermission.
            monitor.requestPermission(device);
        } catch (Exception e) {
            notifier.logFatalCause(tag, "~onAttach", e);
        }
    }

    @Override
    public void onDetach(UsbDevice device) {
        if (isIgnoredDevice(device)) return;
        onDisconnect(device, null);
        cameraOpened = false;
        AppLogger.infoMessage(tag, "onDettach " + (device != null ? device.getDeviceName() : "unknown"));
    }

    @Override
    public void onDisconnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {
        if (isIgnoredDevice(device)) return;
        // Only the currently held device is torn down; any other device, or null, makes this a
        // no-op.
        if (device != null && device.equals(this.device)) {
            // Read before releaseCamera clears it, so a camera lost during its preview is told.
            boolean wasPreviewing = previewing;
            synchronized (this) {
                releaseCamera();
                AppLogger.infoMessage(tag, "onDisconnect " + device.getDeviceName() + " " + previewing);
                try {
                    USBMonitor.UsbControlBlock block = controlBlock;
                    if (block != null) {
                        block.close();
                    }
                } catch (Exception e) {
                    AppLogger.error(tag, "ctrlBlock.close", e);
                }
                this.device = null;
                controlBlock = null;
                cameraOpened = false;
            }
            // Posted outside the lock. The user notice is only sent when a preview was running,
            // using the value read before releaseCamera cleared it.
            engine.post(tag, EventType.USBtoRND_USB_CAMERA_DISCONNECTED);
            if (wasPreviewing) {
                notifier.post(tag, EventType.TO_NOTIFY_ENGINE, NotifyCommand.EVENT, AlertType.USBCAMERA, App.getString(R.string.usb_camera_disconnected));
            }
        }
    }

    @Override
    public void onConnected(UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock) {
        // While a device is held, further connections are ignored, so only one camera is used at a
        // time.
        if (this.device != null) return; // Has connected
        if (isIgnoredDevice(device)) return;
        onDisconnect(device, ctrlBlock);

        AppLogger.toast(App.getString(R.string.camera_enable));
        if (controlBlock == null) {
            synchronized (this) {
                controlBlock = ctrlBlock;
                this.device = device;
                focusEnabled = false;
                // Opening and starting happen under the lock, but startPreview only queues its
                // work, so the preview begins later on the engine thread.
                openCamera();
                startPreview();
            }
            AppLogger.infoMessage(tag, "onConnect " + (device != null ? device.getDeviceName() : "unknown"));
        } else {
            AppLogger.errorMessage(tag, "~onConnect" + (device != null ? device.getDeviceName() : "unknown"));
        }
    }

    @Override
    public void onCancel(UsbDevice device) {

    }

    @Override
    public void onError(UsbDevice device, Throwable e) {
        AppLogger.toast(App.getString(R.string.please_reconnect_camera));
        notifier.logFatalCause(tag, "~onError", e);
        AppLogger.error(tag, "onError", e);
    }

    @Override
    public void onPermission(UsbDevice device, boolean hasPermission) {
        // A granted permission opens the device through the monitor; a denied one is asked for
        // again.
        if (hasPermission) {
            try {
                monitor.openDevice(device);
            } catch (IOException exa) {
                AppLogger.error(tag, "onPermission", exa);
            }
        } else {
            monitor.requestPermission(device);
        }
    }

    public void setRenderer(CameraOptions rn) {
        // Stopped first so the renderer is never swapped under a running preview.
        stopPreview();
        synchronized (this) {
            renderer = rn;
            if (camera != null) {
                // With a camera already open, the engine is sent the existing preview size and the
                // method returns without restarting the preview.
                CameraSizes.chooseSizeFromList(rn, UvcCameraUtils.getPreviewSizes(camera));
                engine.post(tag, EventType.USBtoRND_USB_CAMERA_CONNECTED, this.previewSize);
                return;
            }
            // Without a camera this tries to open one, which needs a control block, and then
            // queues a preview start.
            openCamera();
        }
        startPreview();
    }

    public void setAutoFocus(boolean enabled) {
        try {
            synchronized (this) {
                // No call reaches the camera when the state is unchanged. The flag is updated
                // before the call, so a failed call still records the new value.
                if (camera != null && focusEnabled != enabled) {
                    UVCCamera cm = camera;
                    focusEnabled = enabled;
                    cm.setAutoFocus(enabled);
                }
            }
        } catch (Exception ex) {
            AppLogger.error(tag, "~setFocus " + focusEnabled, ex);
        }
    }

    /**
     * Wraps the frame listener so every frame is forwarded first and then stamped into
     * lastFrameTime, which the keep-alive timer reads.
     */
    public void setPreviewTexture(SurfaceTexture surface, final SurfaceTexture.OnFrameAvailableListener listener) {
        surface.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                listener.onFrameAvailable(surfaceTexture);
                lastFrameTime = System.nanoTime();
            }
        });

        synchronized (this) {
            stopPreview();
            this.previewTexture = surface;
            if (this.device != null && camera != null) {
                // If the options now pick a different size than the camera was opened with, the
                // device is dropped and permission requested again, reopening it at the new size.
                // For example, opened at 1280x720 but now picking 640x480 means reconnect.
                // Otherwise the preview simply restarts.
                Size2 size = CameraSizes.chooseSizeFromList(renderer, UvcCameraUtils.getPreviewSizes(camera));
                if (size.width != previewSize.width || size.height != previewSize.height) {
                    UsbDevice dev = this.device;
                    onDisconnect(this.device, controlBlock);
                    monitor.requestPermission(dev);
                    return;
                }
                startPreview();
            }
        }
    }

    /**
     * Always cancels the keep-alive timer, but only stops the camera when a preview is actually
     * running; failures are logged as fatal.
     */
    public void stopPreview() {
        try {
            synchronized (this) {
                if (keepAliveTimer != null) {
                    keepAliveTimer.cancel();
                    keepAliveTimer = null;
                }
                if (camera != null && previewing) {
                    previewing = false;
                    camera.stopPreview();
                    AppLogger.infoMessage(tag, "stopPreview");
                }
            }
        } catch (Exception ex) {
            notifier.logFatalCause(tag, "stopPreviewUSB", ex);
        }
    }

    /**
     * Clearing the renderer and texture keeps openCamera and startPreview idle until both are
     * supplied again.
     */
    public void unbindPreview() {
        stopPreview();
        synchronized (this) {
            renderer = null;
            previewTexture = null;
        }
    }


}
