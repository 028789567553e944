/*
 * Stand-in for the UVC camera library's USBMonitor (a device library that no registry serves).
 * It has only the members the app calls. It watches no USB bus: no camera ever attaches, so the
 * app runs as on a phone with no USB camera plugged in.
 */
package com.serenegiant.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import java.io.IOException;

public class USBMonitor {

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);
        void onDetach(UsbDevice device);
        void onConnected(UsbDevice device, UsbControlBlock ctrlBlock);
        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);
        void onCancel(UsbDevice device);
        void onError(UsbDevice device, Throwable e);
        void onPermission(UsbDevice device, boolean hasPermission);
    }

    public class UsbControlBlock {
        private final UsbDevice device;

        UsbControlBlock(UsbDevice device) {
            this.device = device;
        }

        public UsbDevice getDevice() {
            return device;
        }

        public void close() {
        }
    }

    private final OnDeviceConnectListener listener;

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        this.listener = listener;
    }

    public void register() {
    }

    public void unregister() {
    }

    public void destroy() {
    }

    /**
     * Grants at once, as a user who allows would.
     */
    public boolean requestPermission(UsbDevice device) {
        listener.onPermission(device, true);
        listener.onConnected(device, new UsbControlBlock(device));
        return false;
    }

    /**
     * Always succeeds here, with no permission check and no real connection, whereas the library
     * opens the device and throws IOException when permission is missing.
     */
    public UsbControlBlock openDevice(UsbDevice device) throws IOException {
        return new UsbControlBlock(device);
    }
}
