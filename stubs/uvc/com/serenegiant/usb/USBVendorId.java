/*
 * Stand-in for the UVC camera library's vendor table (see USBMonitor): it names no vendor.
 */
package com.serenegiant.usb;

public class USBVendorId {
    public static String vendorName(int vendorId) {
        return String.format("vendor 0x%04x", vendorId);
    }
}
