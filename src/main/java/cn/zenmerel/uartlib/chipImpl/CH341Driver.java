/*
 * Drives a single-port chip with vendor control transfers. Line settings go to register pairs
 * 0x1312 (baud divisor) and 0x2518 (line control), and break goes to 0x1805. The requests carry no
 * port index, so serialNumber only keys the PortStateManager record and listener calls. DTR and
 * RTS are kept in fields and always written together.
 */
package cn.zenmerel.uartlib.chipImpl;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import cn.zenmerel.uartlib.state.PortStateManager;

/**
 * CH340/CH341 驱动，通过厂商请求设置
 */
public class CH341Driver extends SerialDriver {

    private static final int REQ_READ_VERSION = 0x5F;
    private static final int REQ_SERIAL_INIT = 0xA1;
    private static final int REQ_WRITE_REG = 0x9A;
    private static final int REQ_READ_REG = 0x95;
    private static final int REQ_MODEM_CTRL = 0xA4;

    private static final int REG_BAUD = 0x1312;
    private static final int REG_LCR = 0x2518;
    private static final int REG_BREAK = 0x1805;

    private static final int LCR_ENABLE_RX = 0x80;
    private static final int LCR_ENABLE_TX = 0x40;
    private static final int LCR_STOP_BITS_2 = 0x04;
    /** 按校验码 0 无、1 奇、2 偶、3 标志、4 空白 */
    private static final int[] LCR_PARITY = {0x00, 0x08, 0x18, 0x28, 0x38};

    private static final int MODEM_DTR = 0x20;
    private static final int MODEM_RTS = 0x40;

    private boolean dtr;
    private boolean rts;

    @Override
    public boolean init(UsbDeviceConnection connection, UsbDevice usbDevice) {
        this.usbDevice = usbDevice;
        byte[] version = new byte[2];
        // A reply shorter than two bytes, a negative failure code included, means no chip; the
        // version bytes are not used.
        if (UsbControl.controlIn(connection, REQ_READ_VERSION, 0, 0, version, TIMEOUT) < 2) return false;
        // The && chain stops at the first failing step, so later steps are never sent after a
        // failure.
        return UsbControl.controlOut(connection, REQ_SERIAL_INIT, 0, 0, TIMEOUT) >= 0
                && setConfig(connection, usbDevice, 0, 115200, 8, 1, 0, false)
                && writeModemControl(connection);
    }

    @Override
    public boolean setConfig(UsbDeviceConnection connection, UsbDevice usbDevice, int serialNumber, int baudRate,
                             int dataBits, int stopBits, int parity, boolean flowControlOn) {
        if (!isSupported(baudRate, dataBits, stopBits, parity, flowControlOn)) return false;
        int divisor = baudDivisor(baudRate);
        if (divisor < 0) return false;
        // Data bits 5..8 map to 0..3 in the low bits; for example 7E2 gives
        // 0x80|0x40|0x02|0x18|0x04 = 0xDE.
        int lcr = LCR_ENABLE_RX | LCR_ENABLE_TX | (dataBits - 5) | LCR_PARITY[parity] | (stopBits == 2 ? LCR_STOP_BITS_2 : 0);
        boolean success = UsbControl.controlOut(connection, REQ_WRITE_REG, REG_BAUD, divisor, TIMEOUT) >= 0
                && UsbControl.controlOut(connection, REQ_WRITE_REG, REG_LCR, lcr, TIMEOUT) >= 0;
        return markState(success, usbDevice, serialNumber, PortStateManager.STATE_CONFIG);
    }

    /**
     * baud = 48000000 / (2^(12 - 3·ps - fact) · div)：取能使 div 不超过 256 的最高时钟
     *
     * @return 寄存器对 0x1312 的值，波特率超出范围时返回 -1
     */
    static int baudDivisor(int baudRate) {
        // Clocks are tried from highest (48000000 >> 2 = 12000000) to lowest (48000000 >> 12 =
        // 11718), so the first fit has the finest resolution. Example at 115200: div rounds to
        // 104, giving 152 << 8 | 1 << 2 | 3 | 0x80 = 0x9887, about 115385 baud. Rates above
        // 8000000 give div below 2, and rates under 46 fit no clock; both return -1. baudRate must
        // be positive, which setConfig checks first.
        for (int ps = 3; ps >= 0; ps--) {
            for (int fact = 1; fact >= 0; fact--) {
                long clock = 48000000L >> (12 - 3 * ps - fact);
                long div = (clock + baudRate / 2) / baudRate;
                if (div <= 256) {
                    return div < 2 ? -1 : (int) (256 - div) << 8 | fact << 2 | ps | 0x80;
                }
            }
        }
        return -1;
    }

    @Override
    public boolean setDtr(UsbDeviceConnection connection, UsbDevice usbDevice, int serialNumber, boolean enable) {
        // The field keeps the new value even if the write fails, so a later setRts sends it again.
        dtr = enable;
        return markState(writeModemControl(connection), usbDevice, serialNumber, PortStateManager.STATE_DTR);
    }

    @Override
    public boolean setRts(UsbDeviceConnection connection, UsbDevice usbDevice, int serialNumber, boolean enable) {
        rts = enable;
        return markState(writeModemControl(connection), usbDevice, serialNumber, PortStateManager.STATE_RTS);
    }

    private boolean writeModemControl(UsbDeviceConnection connection) {
        int lines = (dtr ? MODEM_DTR : 0) | (rts ? MODEM_RTS : 0);
        // Asserted lines go out as cleared bits: DTR on with RTS off sends ~0x20 & 0xFF = 0xDF,
        // and both off sends 0xFF.
        return UsbControl.controlOut(connection, REQ_MODEM_CTRL, ~lines & 0xFF, 0, TIMEOUT) >= 0;
    }

    /**
     * 读寄存器对 0x1805，清除第一字节 0x01 与第二字节 0x40 开始 break，置位则结束
     */
    @Override
    public boolean setBreak(UsbDeviceConnection connection, UsbDevice usbDevice, int serialNumber, boolean enable) {
        byte[] regs = new byte[2];
        if (UsbControl.controlIn(connection, REQ_READ_REG, REG_BREAK, 0, regs, TIMEOUT) < 2) return false;
        int first = enable ? regs[0] & ~0x01 : regs[0] | 0x01;
        int second = enable ? regs[1] & ~0x40 : regs[1] | 0x40;
        // Masking with 0xFF undoes sign extension of the read bytes before packing the second byte
        // high and the first low.
        boolean success = UsbControl.controlOut(connection, REQ_WRITE_REG, REG_BREAK, (second & 0xFF) << 8 | (first & 0xFF), TIMEOUT) >= 0;
        return markState(success, usbDevice, serialNumber, PortStateManager.STATE_BREAK);
    }

    /**
     * 状态包第 2 字节取反：CTS 0x01，DSR 0x02，RI 0x04，DCD 0x08
     */
    @Override
    public void onInterruptData(UsbDeviceConnection connection, int serialNumber, byte[] data, int length) {
        if (length < 4) return;
        // Example: data[2] = 0xF6 inverts to 0x09, reporting CTS and DCD raised. lineStatus is
        // stored even with no listener, and this driver raises no line-error callbacks.
        int status = ~data[2];
        lineStatus = status & 0xFF;
        if (modemStatus == null) return;
        modemStatus.onStatusChanged(serialNumber, (status & 0x08) != 0, (status & 0x02) != 0,
                (status & 0x01) != 0, (status & 0x04) != 0);
    }
}
