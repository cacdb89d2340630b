/*
 * Keeps a process-wide record, per USB device, of which GPIO pins are enabled and in which
 * direction. setEnabled writes the record, getDirection reads it, and release drops a device's
 * whole entry.
 */
package cn.zenmerel.uartlib.gpio;

import android.hardware.usb.UsbDevice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 记录每个设备已使能的 GPIO 及其方向，供驱动使用
 */
public final class GpioManager {

    private static final ConcurrentHashMap<UsbDevice, Map<Integer, GPIO_DIR>> enabledPins = new ConcurrentHashMap<>();

    private GpioManager() {
    }

    public static void setEnabled(UsbDevice usbDevice, int pin, boolean enable, GPIO_DIR direction) {
        // The inner map is created even when a pin is being disabled, so the device holds an empty
        // entry until release removes it.
        Map<Integer, GPIO_DIR> pins = enabledPins.computeIfAbsent(usbDevice, d -> new ConcurrentHashMap<>());
        if (enable) {
            pins.put(pin, direction);
        } else {
            pins.remove(pin);
        }
    }

    /**
     * @return 已使能 GPIO 的方向，未使能返回 null
     */
    public static GPIO_DIR getDirection(UsbDevice usbDevice, int pin) {
        Map<Integer, GPIO_DIR> pins = enabledPins.get(usbDevice);
        return pins == null ? null : pins.get(pin);
    }

    public static void release(UsbDevice usbDevice) {
        enabledPins.remove(usbDevice);
    }
}
