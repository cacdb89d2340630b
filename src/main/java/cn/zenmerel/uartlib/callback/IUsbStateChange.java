/*
 * Callbacks for a USB device being attached, being detached, or getting a permission answer.
 */
package cn.zenmerel.uartlib.callback;

import android.hardware.usb.UsbDevice;

/**
 * Usb 设备插入、拔出与权限变化
 */
public interface IUsbStateChange {

    void usbDeviceDetach(UsbDevice usbDevice);

    void usbDeviceAttach(UsbDevice usbDevice);

    void usbDevicePermission(UsbDevice usbDevice, boolean bPermission);
}
