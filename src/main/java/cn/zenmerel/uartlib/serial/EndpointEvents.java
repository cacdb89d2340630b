/*
 * Declares the callback an EndpointReader makes each time a bulk read returns data.
 */
package cn.zenmerel.uartlib.serial;

import android.hardware.usb.UsbEndpoint;

/**
 * 端点读取事件
 */
public final class EndpointEvents {

    private EndpointEvents() {
    }

    public interface Listener {

        /**
         * 端点读到一次非空数据
         */
        void onEndpointData(UsbEndpoint usbEndpoint, byte[] data, int dataLength);
    }
}
