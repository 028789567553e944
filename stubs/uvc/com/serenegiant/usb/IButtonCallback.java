/*
 * Stand-in for the UVC camera library's button callback (see USBMonitor).
 */
package com.serenegiant.usb;

public interface IButtonCallback {
    void onButton(int button, int state);
}
