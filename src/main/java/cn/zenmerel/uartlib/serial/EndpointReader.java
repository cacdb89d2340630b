/*
 * Runs on its own thread and reads one bulk IN endpoint over and over, handing each non-empty
 * chunk to the current listener until stop is called.
 */
package cn.zenmerel.uartlib.serial;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import cn.zenmerel.uartlib.WCHUARTManager;
import cn.zenmerel.uartlib.chipImpl.type.ChipType2;
import cn.zenmerel.uartlib.util.UsbLog;

import java.util.Arrays;

/**
 * 循环读取一个 IN 端点，每次读到数据交给监听者
 */
public class EndpointReader implements Runnable {

    private static final int DEFAULT_TIMEOUT = 100;
    private static final int BUFFER_SIZE = 4096;

    private final int serialNumber;
    private final ChipType2 chipType;
    private final UsbDeviceConnection connection;
    private final UsbEndpoint endpoint;
    private volatile EndpointEvents.Listener callback;
    /**
     * Cleared by stop from another thread. The loop ends only once the bulkTransfer in progress
     * returns, which can take up to one timeout.
     */
    private volatile boolean running = true;

    public EndpointReader(int serialNumber, ChipType2 chipType, UsbDeviceConnection connection, UsbEndpoint endpoint) {
        this.serialNumber = serialNumber;
        this.chipType = chipType;
        this.connection = connection;
        this.endpoint = endpoint;
    }

    public void setCallback(EndpointEvents.Listener callback) {
        this.callback = callback;
    }

    public void stop() {
        running = false;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[BUFFER_SIZE];
        while (running) {
            // 超时取 WCHUARTManager.setReadTimeout 设置的值，未设置时用默认值
            int timeout = WCHUARTManager.getReadTimeout() > 0 ? WCHUARTManager.getReadTimeout() : DEFAULT_TIMEOUT;
            int len = connection.bulkTransfer(endpoint, buffer, buffer.length, timeout);
            // Read into a local once, so a setCallback(null) from another thread between the check
            // and the call cannot cause a null dereference.
            EndpointEvents.Listener listener = callback;
            // A zero or negative length (a timeout or an error) is skipped, and data that arrives
            // after stop is dropped.
            if (len > 0 && running && listener != null) {
                // The buffer is reused on the next pass, so the listener gets its own array of
                // exactly len bytes.
                listener.onEndpointData(endpoint, Arrays.copyOf(buffer, len), len);
            }
        }
        UsbLog.debug(chipType + " reader of serial " + serialNumber + " stopped");
    }
}
