/*
 * Wraps UsbDeviceConnection.controlTransfer for vendor requests to the device, used by CH341Driver
 * and the CdcDriver GPIO calls.
 */
package cn.zenmerel.uartlib.chipImpl;

import android.hardware.usb.UsbDeviceConnection;

/**
 * 厂商控制传输
 */
public final class UsbControl {

    /**
     * 0xC0 is device-to-host, vendor, device recipient; 0x40 is the same host-to-device.
     */
    private static final int VENDOR_IN = 0xC0;
    private static final int VENDOR_OUT = 0x40;

    private UsbControl() {
    }

    /**
     * 厂商 IN 请求，request 取低 8 位
     *
     * @return 读到的长度，失败为负数
     */
    public static int controlIn(UsbDeviceConnection connection, int request, int value, int index, byte[] buffer, int timeout) {
        // buffer must be non-null; its length is the number of bytes asked for.
        return connection.controlTransfer(VENDOR_IN, request & 0xFF, value, index, buffer, buffer.length, timeout);
    }

    /**
     * 厂商 OUT 请求，无数据阶段
     *
     * @return 失败为负数
     */
    public static int controlOut(UsbDeviceConnection connection, int request, int value, int index, int timeout) {
        return connection.controlTransfer(VENDOR_OUT, request & 0xFF, value, index, null, 0, timeout);
    }
}
