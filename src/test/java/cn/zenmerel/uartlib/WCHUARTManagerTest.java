/*
 * Exercises each public job of WCHUARTManager against StandInChip models: receiver registration,
 * enumeration, permission, opening and chip typing, port counts, line settings, modem lines,
 * break, status and error callbacks, data in and out, disconnect and close, hot-plug broadcasts,
 * added hardware, the static settings, and GPIO. Written bytes come back on the same port, so the
 * data tests write first and then wait for the read side. Broadcasts are delivered by idling
 * Robolectric's main looper.
 */
package cn.zenmerel.uartlib;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.util.Log;

import cn.zenmerel.uartlib.chipImpl.SerialErrorType;
import cn.zenmerel.uartlib.chipImpl.type.ChipType2;
import cn.zenmerel.uartlib.exception.ChipException;
import cn.zenmerel.uartlib.exception.NoPermissionException;
import cn.zenmerel.uartlib.exception.UartLibException;
import cn.zenmerel.uartlib.gpio.GPIO_DIR;
import cn.zenmerel.uartlib.gpio.GPIO_Status;
import cn.zenmerel.uartlib.gpio.GPIO_VALUE;
import cn.zenmerel.uartlib.receiver.UsbEventReceiver;
import cn.zenmerel.uartlib.standin.ShadowPermissionDialog;
import cn.zenmerel.uartlib.standin.StandInChip;
import cn.zenmerel.uartlib.standin.StandInChip.Model;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One test a job of WCHUARTManager, on stand-in chips.
 */
public class WCHUARTManagerTest extends UartTestBase {

    /**
     * True only when a registered UsbEventReceiver has a filter holding attach, detach and the
     * permission action. That action string must equal UsbPermissionUtil.ACTION_USB_PERMISSION.
     */
    private boolean receiverRegistered() {
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver instanceof UsbEventReceiver
                    && wrapper.intentFilter.hasAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                    && wrapper.intentFilter.hasAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
                    && wrapper.intentFilter.hasAction("cn.zenmerel.uartlib.permission")) return true;
        }
        return false;
    }

    @Test
    public void initRegistersTheUsbReceiver() {
        // init alone registers the receiver; no device is needed.
        manager.init(app);
        assertTrue(receiverRegistered());
    }

    @Test
    public void enumDeviceListsKnownChipsOnlyAndNeedsInit() throws Exception {
        // A device does not need permission to be listed.
        StandInChip known = plugIn(StandInChip.create(Model.CH340), false);
        // This vendor and product pair is not known to the library, so the device must be left out
        // of the list.
        plugIn(StandInChip.create(Model.CH340, 0x1234, 0x0100), false);
        assertThrows(UartLibException.class, () -> manager.enumDevice());
        manager.init(app);
        assertEquals(Collections.singletonList(known.device), manager.enumDevice());
    }

    @Test
    public void requestPermissionAnswerReachesTheListener() throws Exception {
        StandInChip chip = plugIn(StandInChip.create(Model.CH9102F), false);
        manager.init(app);
        Recorder listener = new Recorder();
        manager.setUsbStateListener(listener);
        manager.requestPermission(app, chip.device);
        ((ShadowPermissionDialog) Shadow.extract(usbManager)).answer(chip.device, true);
        // answer grants the permission, which queues the result broadcast. Idling the main looper
        // delivers it to UsbEventReceiver, which calls the listener.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("permission " + chip.device.getDeviceName() + " true"), listener.events);
        // With permission granted, the device now opens.
        assertTrue(manager.openDevice(chip.device));
    }

    @Test
    public void openDeviceNeedsPermission() throws Exception {
        StandInChip chip = plugIn(StandInChip.create(Model.CH340), false);
        manager.init(app);
        assertThrows(NoPermissionException.class, () -> manager.openDevice(chip.device));
        // Plugging the same chip in again updates its permission.
        plugIn(chip, true);
        assertTrue(manager.openDevice(chip.device));
        assertTrue(manager.isConnected(chip.device));
        // A CH9102F under a new vendor and product pair, which is then registered as a CH341, so
        // the registered type and the real chip disagree.
        StandInChip mistyped = plugIn(StandInChip.create(Model.CH9102F, 0x1234, 0x0003), true);
        WCHUARTManager.addNewHardwareAndChipType(0x1234, 0x0003, ChipType2.CHIP_CH341);
        assertThrows(ChipException.class, () -> manager.openDevice(mistyped.device));
        // The failed open leaves no USB connection open on the chip.
        assertEquals(0, mistyped.openConnections.get());
    }

    @Test
    public void getChipTypeProbesTheOpenChip() throws Exception {
        StandInChip chip = plugIn(StandInChip.create(Model.CH342F), true);
        manager.init(app);
        // Before open the type is unknown. Opening probes the chip and records CHIP_CH342F.
        assertNull(manager.getChipType(chip.device));
        manager.openDevice(chip.device);
        assertEquals(ChipType2.CHIP_CH342F, manager.getChipType(chip.device));
    }

    @Test
    public void getSerialCountGivesTheChipsPorts() throws Exception {
        assertEquals(1, manager.getSerialCount(open(Model.CH9102F).device));
        assertEquals(2, manager.getSerialCount(open(Model.CH342F).device));
        assertEquals(4, manager.getSerialCount(open(Model.CH344Q).device));
    }

    @Test
    public void setSerialParameterSetsEachPort() throws Exception {
        StandInChip chip = open(Model.CH344Q);
        for (int i = 0; i < 4; i++) {
            // Each port gets its own values, so a setting written to the wrong port would show.
            // For example, port 3 gets 38400 baud, 8 data bits, 2 stop bits and parity 3.
            assertTrue(manager.setSerialParameter(chip.device, i, 9600 * (i + 1), 5 + i, 1 + i % 2, i, false));
        }
        for (int i = 0; i < 4; i++) {
            StandInChip.Port port = chip.port(i);
            assertEquals(Arrays.asList(9600 * (i + 1), 5 + i, 1 + i % 2, i),
                    Arrays.asList(port.baud, port.dataBits, port.stopBits, port.parity));
        }
        // Port 4 is past the last of the four ports, so the call throws rather than returning
        // false.
        assertThrows(ChipException.class, () -> manager.setSerialParameter(chip.device, 4, 9600, 8, 1, 0, false));
    }

    @Test
    public void setDtrAndRtsDriveTheModemLines() throws Exception {
        StandInChip chip = open(Model.CH340);
        assertTrue(manager.setDTR(chip.device, 0, true));
        // DTR and RTS are independent: setting one leaves the other as it was.
        assertTrue(chip.port(0).dtr && !chip.port(0).rts);
        assertTrue(manager.setRTS(chip.device, 0, true));
        assertTrue(manager.setDTR(chip.device, 0, false));
        assertTrue(!chip.port(0).dtr && chip.port(0).rts);
    }

    @Test
    public void setBreakStartsAndEndsABreak() throws Exception {
        StandInChip ch340 = open(Model.CH340);
        StandInChip ch342 = open(Model.CH342F);
        for (StandInChip chip : Arrays.asList(ch340, ch342)) {
            // Picks port 0 for the model whose ordinal is 0, and port 1 for any other model.
            int port = chip.model.ordinal() == 0 ? 0 : 1;
            assertTrue(manager.setBreak(chip.device, port, true));
            assertTrue(chip.port(port).breakOn);
            assertTrue(manager.setBreak(chip.device, port, false));
            assertFalse(chip.port(port).breakOn);
        }
    }

    @Test
    public void modemStatusCallbackHearsTheLinesOfThatPortOnly() throws Exception {
        StandInChip chip = open(Model.CH344Q);
        Recorder recorder = new Recorder();
        manager.registerModemStatusCallback(chip.device, recorder);
        manager.setDTR(chip.device, 2, true);
        // Raising DTR on port 2 is expected to report DCD and DSR for that port.
        waitUntil(() -> recorder.events.contains("status 2 DCD DSR"));
        // Exactly one event, so the other three ports reported nothing.
        assertEquals(1, recorder.events.size());
    }

    @Test
    public void querySerialErrorCountCountsLineErrors() throws Exception {
        StandInChip chip = open(Model.CH342F);
        Recorder recorder = new Recorder();
        manager.registerModemStatusCallback(chip.device, recorder);
        // Injects a parity error on port 1 of the CH342F. The callback hears it before the count
        // is checked.
        chip.injectLineError(1, StandInChip.LineError.PARITY);
        waitUntil(() -> recorder.events.contains("parity 1"));
        assertEquals(1, manager.querySerialErrorCount(chip.device, 1, SerialErrorType.PARITY));
        // Counts are kept separately for each error type and each port.
        assertEquals(0, manager.querySerialErrorCount(chip.device, 1, SerialErrorType.OVERRUN));
        assertEquals(0, manager.querySerialErrorCount(chip.device, 0, SerialErrorType.PARITY));
    }

    @Test
    public void writtenBytesComeBackThroughReadData() throws Exception {
        StandInChip chip = open(Model.CH342F);
        byte[] data = "hello".getBytes();
        assertEquals(5, manager.writeData(chip.device, 1, data, 0, 5));
        // The bytes are polled for because they arrive through a reader thread.
        waitUntil(() -> manager.getCurrentReadDataLength(chip.device, 1) == 5);
        assertEquals(0, manager.getCurrentReadDataLength(chip.device, 0, 10));
        assertArrayEquals(data, manager.readData(chip.device, 1));
        // readData empties the port's buffer, so the next read gives null.
        assertNull(manager.readData(chip.device, 1, 10));
    }

    @Test
    public void dataCallbackTakesTheBytesUntilRemoved() throws Exception {
        StandInChip chip = open(Model.CH344Q);
        Recorder recorder = new Recorder();
        manager.registerDataCallback(chip.device, recorder);
        manager.writeData(chip.device, 3, "abc".getBytes(), 0, 3);
        // While a data callback is registered, bytes go to the callback and not into the read
        // buffer, whose length stays 0.
        waitUntil(() -> recorder.events.contains("data 3 abc"));
        assertEquals(0, manager.getCurrentReadDataLength(chip.device, 3));
        manager.removeDataCallback(chip.device);
        manager.writeData(chip.device, 3, "de".getBytes(), 0, 2);
        // After removeDataCallback the bytes are buffered again, and the recorder hears nothing
        // more.
        waitUntil(() -> manager.getCurrentReadDataLength(chip.device, 3) == 2);
        assertEquals(1, recorder.events.size());
    }

    @Test
    public void connectedDevicesAreTheOpenOnes() throws Exception {
        StandInChip first = open(Model.CH340);
        StandInChip second = open(Model.CH9102F);
        assertEquals(2, manager.getConnectedDevices().size());
        // disconnect removes only the device it is given.
        manager.disconnect(first.device);
        assertFalse(manager.isConnected(first.device));
        assertEquals(Collections.singletonList(second.device), manager.getConnectedDevices());
    }

    @Test
    public void disconnectResetsUsedPortsAndCloses() throws Exception {
        StandInChip chip = open(Model.CH342F);
        // Port 1 is moved away from its defaults so that the reset is visible.
        manager.setSerialParameter(chip.device, 1, 9600, 7, 2, 1, false);
        manager.setDTR(chip.device, 1, true);
        manager.setRTS(chip.device, 1, true);
        manager.disconnect(chip.device);
        StandInChip.Port port = chip.port(1);
        // After disconnect, port 1 is back to 115200 baud, 8 data bits, 1 stop bit and parity 0,
        // with DTR and RTS low.
        assertEquals(Arrays.asList(115200, 8, 1, 0, false, false),
                Arrays.asList(port.baud, port.dataBits, port.stopBits, port.parity, port.dtr, port.rts));
        assertFalse(manager.isConnected(chip.device));
    }

    @Test
    public void closeDisconnectsAllAndUnregistersTheReceiver() throws Exception {
        open(Model.CH340);
        open(Model.CH9102F);
        // close disconnects every device and unregisters the receiver that init registered.
        manager.close(app);
        assertTrue(manager.getConnectedDevices().isEmpty());
        assertFalse(receiverRegistered());
    }

    @Test
    public void listenerHearsAttachAndDetachWhichTearsTheDeviceDown() throws Exception {
        StandInChip chip = open(Model.CH340);
        Recorder listener = new Recorder();
        manager.setUsbStateListener(listener);
        // The broadcasts are queued and reach the receiver only when the main looper is idled.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, chip.device));
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, chip.device));
        shadowOf(Looper.getMainLooper()).idle();
        String name = chip.device.getDeviceName();
        assertEquals(Arrays.asList("attach " + name, "detach " + name), listener.events);
        // Besides telling the listener, a detach broadcast also disconnects the device.
        assertFalse(manager.isConnected(chip.device));
    }

    @Test
    public void addedHardwareIsListedWithItsChipType() throws Exception {
        // Both chips use a vendor ID the library does not know until it is added, so enumDevice
        // finds none at first.
        StandInChip own = plugIn(StandInChip.create(Model.CH340, 0x1234, 0x0001), true);
        StandInChip typed = plugIn(StandInChip.create(Model.CH9102F, 0x1234, 0x0002), true);
        manager.init(app);
        assertTrue(manager.enumDevice().isEmpty());
        // addNewHardware lists the device without a type, so getChipType returns null for it.
        // addNewHardwareAndChipType also records the type.
        WCHUARTManager.addNewHardware(0x1234, 0x0001);
        WCHUARTManager.addNewHardwareAndChipType(0x1234, 0x0002, ChipType2.CHIP_CH9102F);
        assertEquals(2, manager.enumDevice().size());
        assertNull(manager.getChipType(own.device));
        assertEquals(ChipType2.CHIP_CH9102F, manager.getChipType(typed.device));
    }

    @Test
    public void settingsAreReadByTheLibrary() throws Exception {
        WCHUARTManager.setReadTimeout(250);
        WCHUARTManager.setReceiveBufferSize(4);
        StandInChip chip = open(Model.CH340);
        // The chip records the timeout of its latest bulk read, so a value of 250 shows the reader
        // used the configured timeout and not the 100 ms default.
        waitUntil(() -> chip.lastReadTimeout == 250);
        manager.writeData(chip.device, 0, "abcdef".getBytes(), 0, 6);
        // With a four-byte buffer, writing six bytes leaves four in the buffer.
        waitUntil(() -> manager.getCurrentReadDataLength(chip.device, 0) == 4);
        // No DEBUG lines appear under the uartlib tag while debug mode is off.
        assertFalse(ShadowLog.getLogsForTag("uartlib").stream().anyMatch(item -> item.type == Log.DEBUG));
        WCHUARTManager.setDebug(true);
        manager.writeData(chip.device, 0, "g".getBytes(), 0, 1);
        // setDebug takes effect at once, because UsbLog checks the mode on every call; the next
        // write produces a DEBUG line.
        waitUntil(() -> ShadowLog.getLogsForTag("uartlib").stream().anyMatch(item -> item.type == Log.DEBUG));
    }

    @Test
    public void gpioPinsOfTheCh9102f() throws Exception {
        UsbDevice device = open(Model.CH9102F).device;
        assertTrue(manager.isSupportGPIOFeature(device));
        assertEquals(4, manager.queryGPIOCount(device));
        // A pin must be enabled as an output before setGPIOVal succeeds.
        assertTrue(manager.enableGPIO(device, 1, true, GPIO_DIR.OUT));
        assertTrue(manager.setGPIOVal(device, 1, GPIO_VALUE.HIGH));
        assertEquals(GPIO_VALUE.HIGH, manager.getGPIOVal(device, 1));
        GPIO_Status status = manager.queryGPIOStatus(device, 1);
        // queryGPIOStatus reflects the enable state, direction and level that were just set.
        assertTrue(status.isEnabled() && status.getDirection() == GPIO_DIR.OUT && status.getValue() == GPIO_VALUE.HIGH);
        // queryAllGPIOStatus gives one entry per pin, four for this chip.
        assertEquals(4, manager.queryAllGPIOStatus(device).size());
    }
}
