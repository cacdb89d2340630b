/*
 * Drives chips with one or more ports, each a communication interface paired with a data
 * interface. Line coding, control lines and break go out as CDC class requests addressed to the
 * port's communication interface. GPIO uses vendor requests through UsbControl and asks the chip
 * for its pin count before every single-pin call. setChip must come before init. init sizes the
 * per-port DTR and RTS arrays, sets every port to 115200 8N1 with both lines off, and stores the
 * device used for GpioManager calls.
 */
package cn.zenmerel.uartlib.chipImpl;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import cn.zenmerel.uartlib.exception.ChipException;
import cn.zenmerel.uartlib.gpio.GPIO_DIR;
import cn.zenmerel.uartlib.gpio.GPIO_Status;
import cn.zenmerel.uartlib.gpio.GPIO_VALUE;
import cn.zenmerel.uartlib.gpio.GpioManager;
import cn.zenmerel.uartlib.state.PortStateManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * CH342/CH343/CH344/CH9101/CH9102/CH9103/CH9104/CH9143/CH347 驱动：每个串口用标准 CDC ACM 类请求，
 * GPIO 用本驱动定义的厂商请求
 */
public class CdcDriver extends SerialDriver {

    /**
     * bmRequestType 0x21 means host to device, class request, interface recipient.
     */
    private static final int CLASS_OUT = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int SEND_BREAK = 0x23;
    private static final int SERIAL_STATE = 0x20;

    /**
     * Bit positions inside the SERIAL_STATE bitmap; bit 2 is not checked.
     */
    private static final int STATE_DCD = 0x01;
    private static final int STATE_DSR = 0x02;
    private static final int STATE_RING = 0x08;
    private static final int STATE_FRAMING = 0x10;
    private static final int STATE_PARITY = 0x20;
    private static final int STATE_OVERRUN = 0x40;

    /** GPIO 厂商请求：个数（IN 1 字节）；使能与方向（value 引脚，index 0x100 使能 | 1 输出）；置电平与读电平（value 引脚） */
    public static final int REQ_GPIO_COUNT = 0xB0;
    public static final int REQ_GPIO_DIRECTION = 0xB1;
    public static final int REQ_GPIO_SET = 0xB2;
    public static final int REQ_GPIO_GET = 0xB3;

    /**
     * One entry per port, allocated in init; setDtr or setRts before init throws
     * NullPointerException.
     */
    private boolean[] dtr;
    private boolean[] rts;

    @Override
    public boolean init(UsbDeviceConnection connection, UsbDevice usbDevice) {
        this.usbDevice = usbDevice;
        dtr = new boolean[chip.getPortCount()];
        rts = new boolean[chip.getPortCount()];
        for (int i = 0; i < chip.getPortCount(); i++) {
            // Stops at the first port that fails and leaves later ports unconfigured.
            if (!setConfig(connection, usbDevice, i, 115200, 8, 1, 0, false) || !writeControlLines(connection, i)) {
                return false;
            }
        }
        return true;
    }

    private int classOut(UsbDeviceConnection connection, int serialNumber, int request, int value, byte[] data) {
        // wIndex is the id of the port's communication interface, so the port needs one.
        // getIntInterface() is null for a port built without a COMM-class interface.
        int index = chip.getSerialPorts().get(serialNumber).getIntInterface().getId();
        return connection.controlTransfer(CLASS_OUT, request, value, index, data, data == null ? 0 : data.length, TIMEOUT);
    }

    /**
     * SET_LINE_CODING：波特率（小端 4 字节），停止位（0 为 1 位，2 为 2 位），校验码与调用者相同，数据位
     */
    @Override
    public boolean setConfig(UsbDeviceConnection connection, UsbDevice usbDevice, int serialNumber, int baudRate,
                             int dataBits, int stopBits, int parity, boolean flowControlOn) {
        if (!isSupported(baudRate, dataBits, stopBits, parity, flowControlOn)) return false;
        // Seven bytes; for example 9600 7E2 is 80 25 00 00 02 02 07. Code 1 (1.5 stop bits) is
        // never sent, since isSupported allows only 1 or 2.
        byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) (stopBits == 2 ? 2 : 0), (byte) parity, (byte) dataBits};
        boolean success = classOut(connection, serialNumber, SET_LINE_CODING, 0, lineCoding) >= 0;
        return markState(success, usbDevice, serialNumber, PortStateManager.STATE_CONFIG);
    }

    @Override
    public boolean setDtr(UsbDeviceConnection connection, UsbDevice usbDevice, int serialNumber, boolean enable) {
        dtr[serialNumber] = enable;
        return markState(writeControlLines(connection, serialNumber), usbDevice, serialNumber, PortStateManager.STATE_DTR);
    }

    @Override
    public boolean setRts(UsbDeviceConnection connection, UsbDevice usbDevice, int serialNumber, boolean enable) {
        rts[serialNumber] = enable;
        return markState(writeControlLines(connection, serialNumber), usbDevice, serialNumber, PortStateManager.STATE_RTS);
    }

    private boolean writeControlLines(UsbDeviceConnection connection, int serialNumber) {
        // Bit 0 is DTR and bit 1 is RTS, so DTR on with RTS off sends 1 and both off sends 0.
        int value = (dtr[serialNumber] ? 0x01 : 0) | (rts[serialNumber] ? 0x02 : 0);
        return classOut(connection, serialNumber, SET_CONTROL_LINE_STATE, value, null) >= 0;
    }

    @Override
    public boolean setBreak(UsbDeviceConnection connection, UsbDevice usbDevice, int serialNumber, boolean enable) {
        // Per CDC, 0xFFFF holds the break until a SEND_BREAK with 0 ends it.
        boolean success = classOut(connection, serialNumber, SEND_BREAK, enable ? 0xFFFF : 0, null) >= 0;
        return markState(success, usbDevice, serialNumber, PortStateManager.STATE_BREAK);
    }

    /**
     * SERIAL_STATE 通知：10 字节，第 1 字节 0x20，第 8、9 字节为状态位；CDC 没有 CTS 位
     */
    @Override
    public void onInterruptData(UsbDeviceConnection connection, int serialNumber, byte[] data, int length) {
        if (length < 10 || data[1] != SERIAL_STATE) return;
        // The bitmap is little-endian; for example bytes 8 and 9 of 0x21 0x00 report DCD and a
        // parity error.
        int state = (data[8] & 0xFF) | (data[9] & 0xFF) << 8;
        lineStatus = state;
        if (modemStatus != null) {
            modemStatus.onStatusChanged(serialNumber, (state & STATE_DCD) != 0, (state & STATE_DSR) != 0,
                    false, (state & STATE_RING) != 0);
        }
        // Each set error bit is counted and reported on its own, in frame, parity, overrun order,
        // and counting happens even with no listener.
        if ((state & STATE_FRAMING) != 0) onLineError(serialNumber, SerialErrorType.FRAME);
        if ((state & STATE_PARITY) != 0) onLineError(serialNumber, SerialErrorType.PARITY);
        if ((state & STATE_OVERRUN) != 0) onLineError(serialNumber, SerialErrorType.OVERRUN);
    }

    /**
     * 向芯片询问 GPIO 个数，无应答视为没有 GPIO
     */
    @Override
    public int getGpioCount(UsbDeviceConnection connection) {
        byte[] count = new byte[1];
        // Any reply length other than one, a timeout included, reads as zero pins; the byte is
        // unsigned, so at most 255.
        return UsbControl.controlIn(connection, REQ_GPIO_COUNT, 0, 0, count, TIMEOUT) == 1 ? count[0] & 0xFF : 0;
    }

    @Override
    public boolean isReady(UsbDeviceConnection connection) {
        return getGpioCount(connection) > 0;
    }

    /**
     * Queries the chip again on every call, so each checked GPIO operation costs an extra control
     * transfer; with zero pins every number is rejected.
     */
    private void checkPin(UsbDeviceConnection connection, int gpioNumber) throws ChipException {
        int count = getGpioCount(connection);
        if (gpioNumber < 0 || gpioNumber >= count) {
            throw new ChipException(String.format(Locale.getDefault(), "the usbDevice only has %d GPIO", count));
        }
    }

    @Override
    public boolean setGpioDirection(UsbDeviceConnection connection, int gpioNumber, boolean enable, GPIO_DIR direction) throws Exception {
        checkPin(connection, gpioNumber);
        // Enabled output sends 0x101, enabled input 0x100, and disabled sends 0 whatever the
        // direction; for example pin 3 as output is value 3, index 0x101.
        int index = enable ? 0x100 | (direction == GPIO_DIR.OUT ? 1 : 0) : 0;
        if (UsbControl.controlOut(connection, REQ_GPIO_DIRECTION, gpioNumber, index, TIMEOUT) < 0) return false;
        // Reached only after the chip accepted the request, so GpioManager is not called for
        // settings the chip refused.
        GpioManager.setEnabled(usbDevice, gpioNumber, enable, direction);
        return true;
    }

    @Override
    public boolean setGpioValue(UsbDeviceConnection connection, int gpioNumber, GPIO_VALUE value) throws Exception {
        checkPin(connection, gpioNumber);
        return UsbControl.controlOut(connection, REQ_GPIO_SET, gpioNumber, value == GPIO_VALUE.HIGH ? 1 : 0, TIMEOUT) >= 0;
    }

    @Override
    public GPIO_VALUE getGpioValue(UsbDeviceConnection connection, int gpioNumber) throws Exception {
        checkPin(connection, gpioNumber);
        return readGpioValue(connection, gpioNumber);
    }

    private GPIO_VALUE readGpioValue(UsbDeviceConnection connection, int gpioNumber) throws ChipException {
        byte[] level = new byte[1];
        // A reply of any length but one byte throws rather than yielding a level.
        if (UsbControl.controlIn(connection, REQ_GPIO_GET, gpioNumber, 0, level, TIMEOUT) != 1) {
            throw new ChipException("read GPIO " + gpioNumber + " fail");
        }
        return level[0] != 0 ? GPIO_VALUE.HIGH : GPIO_VALUE.LOW;
    }

    private GPIO_Status readGpioStatus(UsbDeviceConnection connection, int gpioNumber) throws ChipException {
        // A pin counts as enabled when GpioManager has a direction for it, and the level is always
        // read from the chip either way.
        GPIO_DIR direction = GpioManager.getDirection(usbDevice, gpioNumber);
        return new GPIO_Status(gpioNumber, direction != null, direction, readGpioValue(connection, gpioNumber));
    }

    @Override
    public GPIO_Status getGpioStatus(UsbDeviceConnection connection, int gpioNumber) throws Exception {
        checkPin(connection, gpioNumber);
        return readGpioStatus(connection, gpioNumber);
    }

    /**
     * 只询问一次 GPIO 个数，逐个读取状态
     */
    @Override
    public List<GPIO_Status> getAllGpioStatus(UsbDeviceConnection connection) throws Exception {
        List<GPIO_Status> statuses = new ArrayList<>();
        int count = getGpioCount(connection);
        // A failed level read throws ChipException and discards the statuses gathered so far; with
        // zero pins the list is empty.
        for (int i = 0; i < count; i++) {
            statuses.add(readGpioStatus(connection, i));
        }
        return statuses;
    }
}
