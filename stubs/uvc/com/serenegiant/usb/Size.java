/*
 * Stand-in for the UVC camera library's frame size (see USBMonitor).
 */
package com.serenegiant.usb;

public class Size {
    public int type, frameType, index, width, height;

    public Size(int type, int frameType, int index, int width, int height) {
        this.type = type;
        this.frameType = frameType;
        this.index = index;
        this.width = width;
        this.height = height;
    }
}
