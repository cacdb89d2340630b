/*
 * Opens StandInChip models through WCHUARTManager and checks several rules: how line settings are
 * encoded, that unsupported settings are refused, how status interrupt packets fed straight into a
 * SerialDriver are decoded, what happens when the receive buffer fills, which errors a call
 * outside its preconditions throws, how GPIO is refused, and how PortStateManager keeps its
 * records. Each test gets a fresh manager from UartTestBase, and results that arrive on reader
 * threads are polled for with waitUntil.
 */
package cn.zenmerel.uartlib;

import android.hardware.usb.UsbDevice;

import cn.zenmerel.uartlib.chip.ChipDescriptor;
import cn.zenmerel.uartlib.chipImpl.ChipFactory;
import cn.zenmerel.uartlib.chipImpl.SerialDriver;
import cn.zenmerel.uartlib.chipImpl.SerialErrorType;
import cn.zenmerel.uartlib.chipImpl.type.ChipType2;
import cn.zenmerel.uartlib.exception.ChipException;
import cn.zenmerel.uartlib.exception.UartLibException;
import cn.zenmerel.uartlib.gpio.GPIO_DIR;
import cn.zenmerel.uartlib.gpio.GPIO_VALUE;
import cn.zenmerel.uartlib.state.PortStateManager;
import cn.zenmerel.uartlib.standin.StandInChip;
import cn.zenmerel.uartlib.standin.StandInChip.Model;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * The rules and error paths the jobs rest on.
 */
public class LineRulesTest extends UartTestBase {

    @Test
    public void ch341EncodesBaudAndLineControl() throws Exception {
        StandInChip chip = open(Model.CH340);
        // baud, data bits, stop bits, parity
        int[][] settings = {{115200, 8, 1, 0}, {300, 5, 2, 3}, {2000000, 6, 1, 4}, {9600, 7, 1, 1}, {57600, 8, 2, 2}};
        for (int[] s : settings) {
            assertTrue(manager.setSerialParameter(chip.device, 0, s[0], s[1], s[2], s[3], false));
            StandInChip.Port port = chip.port(0);
            // Baud is checked to within 1% of the request, because the chip's divisor encoding
            // need not hit the rate exactly. For 115200 the tolerance is 1152.
            assertEquals(s[0], port.baud, s[0] * 0.01);
            // Data bits, stop bits and parity must come back exactly as they were sent.
            assertEquals(Arrays.asList(s[1], s[2], s[3]), Arrays.asList(port.dataBits, port.stopBits, port.parity));
        }
    }

    @Test
    public void settingsTheChipsCannotTakeAreRefused() throws Exception {
        StandInChip ch340 = open(Model.CH340);
        StandInChip ch342 = open(Model.CH342F);
        for (UsbDevice device : Arrays.asList(ch340.device, ch342.device)) {
            // Each call puts one value out of range: nine data bits, three stop bits, parity 5,
            // baud 0, or the final flag set to true. Every one must return false rather than
            // throw.
            assertFalse(manager.setSerialParameter(device, 0, 9600, 9, 1, 0, false));
            assertFalse(manager.setSerialParameter(device, 0, 9600, 8, 3, 0, false));
            assertFalse(manager.setSerialParameter(device, 0, 9600, 8, 1, 5, false));
            assertFalse(manager.setSerialParameter(device, 0, 0, 8, 1, 0, false));
            assertFalse(manager.setSerialParameter(device, 0, 9600, 8, 1, 0, true));
        }
        // below what the CH341's slowest clock can divide
        assertFalse(manager.setSerialParameter(ch340.device, 0, 20, 8, 1, 0, false));
        // The refused calls left port 0 of the CH342F at 115200, the same baud that disconnect
        // resets a port to in WCHUARTManagerTest.
        assertEquals(115200, ch342.port(0).baud);
    }

    @Test
    public void ch341StatusPacketIsDecodedInverted() throws Exception {
        StandInChip chip = open(Model.CH340);
        Recorder recorder = new Recorder();
        manager.registerModemStatusCallback(chip.device, recorder);
        // The expected events show raising RTS reported as CTS, and raising DTR then adding DCD
        // and DSR.
        manager.setRTS(chip.device, 0, true);
        waitUntil(() -> recorder.events.contains("status 0 CTS"));
        manager.setDTR(chip.device, 0, true);
        waitUntil(() -> recorder.events.contains("status 0 DCD DSR CTS"));

        // A driver made directly by ChipFactory, with a one-entry ChipDescriptor whose entry is
        // null, lets raw interrupt packets be fed in without any USB transfer.
        SerialDriver driver = ChipFactory.createDriver(ChipType2.CHIP_CH341);
        driver.setChip(new ChipDescriptor(ChipType2.CHIP_CH341, Collections.nCopies(1, null)));
        driver.setModemStatusListener(recorder);
        // Status bits arrive inverted. Only the bit cleared in byte 2 reads as set, and the test
        // expects that bit to give RING alone.
        driver.onInterruptData(null, 0, new byte[]{0, 0, (byte) ~0x04, 0}, 4);
        // This three-byte packet must add no event, since the last recorded event is still the
        // RING one.
        driver.onInterruptData(null, 0, new byte[]{0, 0, 0}, 3);
        assertEquals("status 0 RING", recorder.events.get(recorder.events.size() - 1));
    }

    @Test
    public void cdcNotificationGivesStatusAndCountsErrors() throws Exception {
        // The same direct-driver setup, this time with a CH344Q descriptor of two entries. Every
        // packet below is passed in as arriving for port 1.
        SerialDriver driver = ChipFactory.createDriver(ChipType2.CHIP_CH344Q);
        driver.setChip(new ChipDescriptor(ChipType2.CHIP_CH344Q, Collections.nCopies(2, null)));
        Recorder recorder = new Recorder();
        driver.setModemStatusListener(recorder);
        // A USB CDC SERIAL_STATE notification (request type 0xA1, code 0x20) with a two-byte
        // payload. The payload sets the bits for DCD, ring, framing error and overrun, which
        // yields one status event followed by one frame event and one overrun event.
        driver.onInterruptData(null, 1, new byte[]{(byte) 0xA1, 0x20, 0, 0, 2, 0, 2, 0, 0x01 | 0x08 | 0x10 | 0x40, 0}, 10);
        // too short, and a notification other than SERIAL_STATE
        driver.onInterruptData(null, 1, new byte[]{(byte) 0xA1, 0x20, 0, 0, 2, 0, 2, 0, 0x20}, 9);
        driver.onInterruptData(null, 1, new byte[]{(byte) 0xA1, 0x2A, 0, 0, 2, 0, 2, 0, 0x20, 0}, 10);
        assertEquals(Arrays.asList("status 1 DCD RING", "frame 1", "overrun 1"), recorder.events);
        // Error counts are kept per port and per type: port 1 has one framing error and no parity
        // error, and port 0 has none.
        assertEquals(1, driver.getError(1, SerialErrorType.FRAME));
        assertEquals(0, driver.getError(1, SerialErrorType.PARITY));
        assertEquals(0, driver.getError(0, SerialErrorType.FRAME));
    }

    @Test
    public void fullReceiveBufferIsClearedBeforeTheNextPacket() throws Exception {
        // A four-byte receive buffer, which the first write fills exactly.
        WCHUARTManager.setReceiveBufferSize(4);
        StandInChip chip = open(Model.CH340);
        manager.writeData(chip.device, 0, "abcd".getBytes(), 0, 4);
        waitUntil(() -> manager.getCurrentReadDataLength(chip.device, 0) == 4);
        manager.writeData(chip.device, 0, "ef".getBytes(), 0, 2);
        // The length drops to 2 instead of staying at 4. So a full buffer is emptied before the
        // next packet is stored, and the read returns only "ef".
        waitUntil(() -> manager.getCurrentReadDataLength(chip.device, 0) == 2);
        assertArrayEquals("ef".getBytes(), manager.readData(chip.device, 0));
    }

    @Test
    public void callsOutsideTheirPreconditionsThrow() throws Exception {
        // The chip is plugged in with permission, but the manager has not been initialised yet.
        StandInChip chip = plugIn(StandInChip.create(Model.CH340), true);
        // Before init, both opening the device and asking for permission throw UartLibException.
        assertThrows(UartLibException.class, () -> manager.openDevice(chip.device));
        assertThrows(UartLibException.class, () -> manager.requestPermission(app, chip.device));
        manager.init(app);
        // After init but before open, device queries and line calls throw UartLibException, while
        // readData throws ChipException.
        assertThrows(UartLibException.class, () -> manager.getSerialCount(chip.device));
        assertThrows(UartLibException.class, () -> manager.setDTR(chip.device, 0, true));
        assertThrows(ChipException.class, () -> manager.readData(chip.device, 0));
        assertTrue(manager.openDevice(chip.device));
        // Once the CH340 is open, every per-port call with port 1 or -1 throws ChipException,
        // because the chip has only port 0.
        assertThrows(ChipException.class, () -> manager.setDTR(chip.device, 1, true));
        assertThrows(ChipException.class, () -> manager.setRTS(chip.device, -1, true));
        assertThrows(ChipException.class, () -> manager.setBreak(chip.device, 1, true));
        assertThrows(ChipException.class, () -> manager.writeData(chip.device, 1, new byte[1], 0, 1));
        assertThrows(ChipException.class, () -> manager.querySerialErrorCount(chip.device, 1, SerialErrorType.FRAME));
    }

    @Test
    public void gpioIsRefusedWhereTheChipHasNone() throws Exception {
        UsbDevice ch342 = open(Model.CH342F).device;
        // Every GPIO call on the CH342F throws with the same message.
        for (ThrowingRunnable call : Arrays.<ThrowingRunnable>asList(() -> manager.queryGPIOCount(ch342), () -> manager.getGPIOVal(ch342, 0),
                () -> manager.enableGPIO(ch342, 0, true, GPIO_DIR.OUT))) {
            assertEquals("Not support GPIO!", assertThrows(Exception.class, call).getMessage());
        }
        UsbDevice ch9102 = open(Model.CH9102F).device;
        // The CH9102F has pins 0 to 3, so pin 4 throws.
        assertThrows(ChipException.class, () -> manager.enableGPIO(ch9102, 4, true, GPIO_DIR.OUT));
        // the chip refuses a level on a pin that isn't an output
        assertTrue(manager.enableGPIO(ch9102, 0, true, GPIO_DIR.IN));
        assertFalse(manager.setGPIOVal(ch9102, 0, GPIO_VALUE.HIGH));
        // Pin 2 was never enabled.
        assertFalse(manager.queryGPIOStatus(ch9102, 2).isEnabled());
    }

    @Test
    public void portStateMarksTheUsedPortsOnly() throws Exception {
        UsbDevice device = open(Model.CH342F).device;
        PortStateManager states = PortStateManager.getInstance();
        // A freshly opened port has no flags set.
        assertEquals(0, states.getPortState(device, 1));
        manager.setBreak(device, 1, true);
        // setBreak on port 1 marks port 1 and leaves port 0 at zero.
        assertEquals(0, states.getPortState(device, 0));
        assertTrue(states.getPortState(device, 1) != 0);
        // Port 2 is out of range on the two-port CH342F, so getPortState throws.
        assertThrows(UartLibException.class, () -> states.getPortState(device, 2));
        manager.disconnect(device);
        // disconnect clears the device's record, so even a valid port now throws.
        assertThrows(UartLibException.class, () -> states.getPortState(device, 1));
    }
}
