/*
 * Runs the library end to end inside a Robolectric JUnit test. A StandInChip of model CH340 is
 * attached to the shadow UsbManager, and the WCHUARTManager singleton then enumerates it, gets
 * permission, opens it and sets port 0. It then writes and reads a short ASCII string, disconnects
 * and closes. Results are only printed and nothing is asserted, so the test fails only if a call
 * throws. Port 0's fields are printed after configuration and again after disconnect.
 */
package cn.zenmerel.uartlib.example;

import android.app.Application;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import cn.zenmerel.uartlib.WCHUARTManager;
import cn.zenmerel.uartlib.standin.ShadowPermissionDialog;
import cn.zenmerel.uartlib.standin.StandInChip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.nio.charset.StandardCharsets;

import static org.robolectric.Shadows.shadowOf;

/**
 * The library's example: Robolectric is the host and a stand-in CH340 is plugged in; the library is
 * used in the order WCHUARTManager's Javadoc gives.
 */
@RunWith(RobolectricTestRunner.class)
public class UartExample {

    @Test
    public void run() throws Exception {
        // The host's part: an Application, the chip attached, the user granting permission.
        Application application = RuntimeEnvironment.getApplication();
        UsbManager usbManager = (UsbManager) application.getSystemService(Context.USB_SERVICE);
        StandInChip chip = StandInChip.create(StandInChip.Model.CH340);
        // The false argument attaches the device without permission, which is why
        // requestPermission and the answer below are needed.
        shadowOf(usbManager).addOrUpdateUsbDevice(chip.device, false);

        WCHUARTManager manager = WCHUARTManager.getInstance();
        manager.init(application);
        UsbDevice device = manager.enumDevice().get(0);
        System.out.println("found: " + device.getDeviceName() + " " + String.format("%04X:%04X", device.getVendorId(), device.getProductId()));
        manager.requestPermission(application, device);
        ((ShadowPermissionDialog) Shadow.extract(usbManager)).answer(device, true);
        // Drains tasks queued on the main looper before openDevice is called.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("open: " + manager.openDevice(device));
        System.out.println("chip type: " + manager.getChipType(device));
        System.out.println("port count: " + manager.getSerialCount(device));
        // Port 0 at 9600 baud, 7 data bits, 2 stop bits, parity code 2 (even in the drivers' 0..4
        // table), no flow control; flow control on would be refused by SerialDriver.isSupported.
        System.out.println("set 9600 7E2: " + manager.setSerialParameter(device, 0, 9600, 7, 2, 2, false));
        StandInChip.Port port = chip.port(0);
        System.out.println("chip reads back: baud " + port.baud + ", data bits " + port.dataBits
                + ", parity " + port.parity + ", stop bits " + port.stopBits);

        byte[] hello = "hello, uart".getBytes(StandardCharsets.US_ASCII);
        System.out.println("written: " + manager.writeData(device, 0, hello, 0, hello.length));
        byte[] received = manager.readData(device, 0, 200);
        if (received == null) received = manager.readData(device, 0);
        System.out.println("read back: " + (received == null ? "nothing" : new String(received, StandardCharsets.US_ASCII)));

        manager.disconnect(device);
        System.out.println("disconnected: " + !manager.isConnected(device) + "; chip reads back: baud " + port.baud
                + ", data bits " + port.dataBits + ", parity " + port.parity + ", stop bits " + port.stopBits);
        manager.close(application);
    }
}
