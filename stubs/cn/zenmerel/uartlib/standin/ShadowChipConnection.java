package cn.zenmerel.uartlib.standin;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the USB chip: the Robolectric shadow of UsbDeviceConnection that hands every transfer
 * of an open connection to the {@link StandInChip} of its device.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowChipConnection {

    private StandInChip chip;
    private volatile boolean closed;

    @Implementation
    protected void __constructor__(UsbDevice device) {
        chip = StandInChip.of(device);
        chip.openConnections.incrementAndGet();
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return !closed;
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        // The timeout is never used and every request answers at once, unlike Android, where a
        // request can wait up to the timeout.
        return closed ? -1 : chip.control(requestType, request, value, index, buffer, length);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        return closed ? -1 : chip.bulk(endpoint, buffer, offset, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected void close() {
        if (!closed) chip.openConnections.decrementAndGet();
        closed = true;
    }
}
