/*
 * A singleton that records each opened device with its serial port count. register overwrites any
 * earlier count for the same device, and releaseDevice forgets the device. This class only stores
 * and removes counts; it never reads them.
 */
package cn.zenmerel.uartlib.state;

import android.hardware.usb.UsbDevice;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 记录已打开的设备及其串口数，断开时释放
 */
public final class DeviceCleanupManager {

    private static final DeviceCleanupManager INSTANCE = new DeviceCleanupManager();

    private final ConcurrentHashMap<UsbDevice, Integer> devices = new ConcurrentHashMap<>();

    private DeviceCleanupManager() {
    }

    public static DeviceCleanupManager getInstance() {
        return INSTANCE;
    }

    public void register(UsbDevice usbDevice, int portCount) {
        devices.put(usbDevice, portCount);
    }

    public void releaseDevice(UsbDevice usbDevice) {
        devices.remove(usbDevice);
    }
}
