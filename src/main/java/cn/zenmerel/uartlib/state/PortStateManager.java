/*
 * Tracks, per device and per port, a bit set of the line settings that have been changed, so reset
 * code can act only on ports that were touched. register must run before changes are recorded, and
 * clearDevice forgets the device.
 */
package cn.zenmerel.uartlib.state;

import android.hardware.usb.UsbDevice;

import cn.zenmerel.uartlib.exception.UartLibException;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 记录每个设备各串口被设置过的项，断开时只复位被使用过的串口
 */
public final class PortStateManager {

    /**
     * The flags are distinct bits and combine by OR. For example, setting DTR and then RTS on a
     * port leaves 0x02 | 0x04 = 0x06.
     */
    public static final byte STATE_CONFIG = 0x01;
    public static final byte STATE_DTR = 0x02;
    public static final byte STATE_RTS = 0x04;
    public static final byte STATE_BREAK = 0x08;

    private static final PortStateManager INSTANCE = new PortStateManager();

    private final ConcurrentHashMap<UsbDevice, byte[]> states = new ConcurrentHashMap<>();

    private PortStateManager() {
    }

    public static PortStateManager getInstance() {
        return INSTANCE;
    }

    public void register(UsbDevice usbDevice, int portCount) {
        // Registering a device again replaces its array with zeros, so any recorded flags are
        // lost.
        states.put(usbDevice, new byte[portCount]);
    }

    public void clearDevice(UsbDevice usbDevice) {
        states.remove(usbDevice);
    }

    /**
     * 记录串口被设置的项；未注册的设备（如驱动初始化期间）不记录
     */
    public void setPortState(UsbDevice usbDevice, int port, byte state) {
        byte[] ports = states.get(usbDevice);
        // Unknown devices and out-of-range ports are ignored without a word here, while
        // getPortState throws for them.
        if (ports != null && port >= 0 && port < ports.length) {
            ports[port] |= state;
        }
    }

    public byte getPortState(UsbDevice usbDevice, int port) throws UartLibException {
        byte[] ports = states.get(usbDevice);
        if (ports == null) throw new UartLibException("unknown device " + usbDevice.getDeviceName());
        if (port < 0 || port >= ports.length) throw new UartLibException("unknown port " + port);
        return ports[port];
    }
}
