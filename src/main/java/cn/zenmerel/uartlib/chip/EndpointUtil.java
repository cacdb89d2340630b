/*
 * Maps an endpoint seen on a transfer back to its serial port, comparing by reference against each
 * PortInfo.
 */
package cn.zenmerel.uartlib.chip;

import android.hardware.usb.UsbEndpoint;

/**
 * 端点与串口的对应关系
 */
public final class EndpointUtil {

    private EndpointUtil() {
    }

    /**
     * @return 以该端点为 bulk IN 或中断端点的串口号，否则 -1
     */
    public static int getSerialNumber(ChipDescriptor chip, UsbEndpoint endpoint) {
        for (ChipDescriptor.PortInfo port : chip.getSerialPorts()) {
            // The first matching port wins; bulk OUT endpoints never match, so they give -1.
            if (endpoint == port.getBulkEndpoint() || endpoint == port.getIntEndpoint()) {
                return port.getSerialNumber();
            }
        }
        return -1;
    }

    public static boolean isIntEndpoint(ChipDescriptor chip, UsbEndpoint endpoint) {
        for (ChipDescriptor.PortInfo port : chip.getSerialPorts()) {
            if (endpoint == port.getIntEndpoint()) {
                return true;
            }
        }
        return false;
    }
}
