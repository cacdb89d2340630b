/*
 * Base class for the manager tests. Before each test it clears the WCHUARTManager singleton and
 * resets its static settings; after each test it disconnects every open device so none stays open
 * into the next test. Subclasses plug StandInChip devices into Robolectric's UsbManager, open them
 * through the manager, and poll for results with waitUntil, while Recorder collects callbacks as
 * short strings that are easy to compare.
 */
package cn.zenmerel.uartlib;

import android.app.Application;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import cn.zenmerel.uartlib.callback.IDataCallback;
import cn.zenmerel.uartlib.callback.IModemStatus;
import cn.zenmerel.uartlib.callback.IUsbStateChange;
import cn.zenmerel.uartlib.standin.StandInChip;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A fresh WCHUARTManager on a fresh Robolectric Application for each test; stand-in chips are plugged in
 * and opened as a caller would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class UartTestBase {

    protected Application app;
    protected UsbManager usbManager;
    protected WCHUARTManager manager;
    /**
     * JUnit creates a new instance for each test method, so this flag starts false in every test.
     */
    private boolean initialised;

    @Before
    public void setUpManager() {
        // Nulls the private static singleton field so that getInstance builds a new manager.
        // Without this, state from an earlier test would carry over.
        ReflectionHelpers.setStaticField(WCHUARTManager.class, "instance", null);
        // These settings are static and outlive the manager, so each one is reset: debug off, read
        // timeout 0 (the reader then uses its default), and a receive buffer of 4 * 1024 * 1024 =
        // 4,194,304 bytes.
        WCHUARTManager.setDebug(false);
        WCHUARTManager.setReadTimeout(0);
        WCHUARTManager.setReceiveBufferSize(4 * 1024 * 1024);
        app = RuntimeEnvironment.getApplication();
        usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        manager = WCHUARTManager.getInstance();
    }

    @After
    public void disconnectAll() {
        // Runs after every test, failed ones included.
        for (UsbDevice usbDevice : manager.getConnectedDevices()) {
            manager.disconnect(usbDevice);
        }
    }

    protected StandInChip plugIn(StandInChip chip, boolean permission) {
        // Adds the device to Robolectric's UsbManager with the given permission. Calling it again
        // for a chip that is already plugged in updates its permission.
        shadowOf(usbManager).addOrUpdateUsbDevice(chip.device, permission);
        return chip;
    }

    /** Plugs in a chip with permission, inits the manager once (each init registers a receiver) and opens the chip. */
    protected StandInChip open(StandInChip.Model model) throws Exception {
        StandInChip chip = plugIn(StandInChip.create(model), true);
        if (!initialised) manager.init(app);
        initialised = true;
        // Fails the test at once if opening returns false.
        assertTrue(manager.openDevice(chip.device));
        return chip;
    }

    protected interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits up to two seconds for what the reader threads deliver. */
    protected static void waitUntil(Condition condition) throws Exception {
        // Polls every 10 ms, up to 200 times. An exception thrown by the condition ends the wait
        // and fails the test.
        for (int i = 0; i < 200 && !condition.holds(); i++) {
            Thread.sleep(10);
        }
        // Checks once more, so a condition that never held fails an assertion instead of passing
        // without notice.
        assertTrue(condition.holds());
    }

    /** Records every event it hears as a short line, such as "status 2 DCD DSR" or "data 0 abc". */
    protected static class Recorder implements IModemStatus, IUsbStateChange, IDataCallback {
        /**
         * Copy-on-write because reader threads add events while the test thread reads and compares
         * the list.
         */
        final List<String> events = new CopyOnWriteArrayList<>();

        @Override
        public void onStatusChanged(int serialNumber, boolean dcd, boolean dsr, boolean cts, boolean ring) {
            // Flags are appended in the fixed order DCD, DSR, CTS, RING. For example, port 0 with
            // only ring set gives "status 0 RING".
            events.add("status " + serialNumber + (dcd ? " DCD" : "") + (dsr ? " DSR" : "") + (cts ? " CTS" : "") + (ring ? " RING" : ""));
        }

        @Override
        public void onOverrunError(int serialNumber) {
            events.add("overrun " + serialNumber);
        }

        @Override
        public void onParityError(int serialNumber) {
            events.add("parity " + serialNumber);
        }

        @Override
        public void onFrameError(int serialNumber) {
            events.add("frame " + serialNumber);
        }

        @Override
        public void usbDeviceDetach(UsbDevice usbDevice) {
            events.add("detach " + usbDevice.getDeviceName());
        }

        @Override
        public void usbDeviceAttach(UsbDevice usbDevice) {
            events.add("attach " + usbDevice.getDeviceName());
        }

        @Override
        public void usbDevicePermission(UsbDevice usbDevice, boolean bPermission) {
            events.add("permission " + usbDevice.getDeviceName() + " " + bPermission);
        }

        @Override
        public void onData(int serialNumber, byte[] data, int length) {
            // Only the first length bytes are decoded, using the platform charset.
            events.add("data " + serialNumber + " " + new String(data, 0, length));
        }
    }
}
