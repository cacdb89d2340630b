/*
 * Base for the chip drivers. ChipFactory creates one, and setChip hands it the port layout and
 * resets the per-port error counters; init then puts the chip in its default state. Subclasses do
 * the transfers and call markState after each successful setting and onLineError for each reported
 * line error. writeData and the GPIO defaults are shared. setChip must precede anything that
 * indexes by port, since the error table and subclass arrays are sized from it.
 */
package cn.zenmerel.uartlib.chipImpl;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import cn.zenmerel.uartlib.callback.IModemStatus;
import cn.zenmerel.uartlib.chip.ChipDescriptor;
import cn.zenmerel.uartlib.gpio.GPIO_DIR;
import cn.zenmerel.uartlib.gpio.GPIO_Status;
import cn.zenmerel.uartlib.gpio.GPIO_VALUE;
import cn.zenmerel.uartlib.state.PortStateManager;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * 串口驱动：持有芯片描述、modem 状态监听与各串口的错误计数
 */
public abstract class SerialDriver {

    /**
     * Milliseconds, used for every control and bulk transfer the drivers issue.
     */
    protected static final int TIMEOUT = 1000;

    protected ChipDescriptor chip;
    protected IModemStatus modemStatus;
    protected UsbDevice usbDevice;
    /**
     * Volatile so a reader on another thread sees the latest value stored by onInterruptData; it
     * stays 0 until the first interrupt packet.
     */
    protected volatile int lineStatus;
    /**
     * Rows are ports and columns are SerialErrorType ordinals; all reset to zero whenever setChip
     * is called.
     */
    private int[][] errorCounts;

    public void setChip(ChipDescriptor chip) {
        this.chip = chip;
        errorCounts = new int[chip.getPortCount()][SerialErrorType.values().length];
    }

    public void setModemStatusListener(IModemStatus modemStatus) {
        this.modemStatus = modemStatus;
    }

    /**
     * 初始化芯片：默认线路参数、modem 线关闭
     *
     * @return 芯片无应答时返回 false
     */
    public abstract boolean init(UsbDeviceConnection connection, UsbDevice usbDevice);

    public abstract boolean setConfig(UsbDeviceConnection connection, UsbDevice usbDevice, int serialNumber, int baudRate,
                                      int dataBits, int stopBits, int parity, boolean flowControlOn);

    public abstract boolean setDtr(UsbDeviceConnection connection, UsbDevice usbDevice, int serialNumber, boolean enable);

    public abstract boolean setRts(UsbDeviceConnection connection, UsbDevice usbDevice, int serialNumber, boolean enable);

    public abstract boolean setBreak(UsbDeviceConnection connection, UsbDevice usbDevice, int serialNumber, boolean enable);

    /**
     * 处理中断端点收到的状态数据
     */
    public abstract void onInterruptData(UsbDeviceConnection connection, int serialNumber, byte[] data, int length);

    /**
     * 写入串口的 bulk OUT 端点
     *
     * @return 写入的字节数，失败为负数
     */
    public int writeData(UsbDeviceConnection connection, int serialNumber, byte[] data, int offset, int length) {
        // serialNumber must be a valid port index or get throws IndexOutOfBoundsException; the
        // bulkTransfer result is passed through unchanged.
        return connection.bulkTransfer(chip.getSerialPorts().get(serialNumber).getBulkOutEndpoint(), data, offset, length, TIMEOUT);
    }

    public int getError(int serialNumber, SerialErrorType errorType) {
        return errorCounts[serialNumber][errorType.ordinal()];
    }

    /**
     * 计数一次线路错误并通知监听者
     */
    protected void onLineError(int serialNumber, SerialErrorType errorType) {
        // Counted before the listener check, so errors are tallied even with no listener; FRAME
        // takes the default branch.
        errorCounts[serialNumber][errorType.ordinal()]++;
        if (modemStatus == null) return;
        switch (errorType) {
            case OVERRUN:
                modemStatus.onOverrunError(serialNumber);
                break;
            case PARITY:
                modemStatus.onParityError(serialNumber);
                break;
            default:
                modemStatus.onFrameError(serialNumber);
                break;
        }
    }

    /**
     * 两种驱动共用的参数范围：数据位 5..8，停止位 1 或 2，校验 0..4（无、奇、偶、标志、空白），不支持流控
     */
    protected static boolean isSupported(int baudRate, int dataBits, int stopBits, int parity, boolean flowControlOn) {
        // baudRate > 0 also keeps CH341Driver.baudDivisor from dividing by zero.
        return baudRate > 0 && dataBits >= 5 && dataBits <= 8 && (stopBits == 1 || stopBits == 2)
                && parity >= 0 && parity <= 4 && !flowControlOn;
    }

    /**
     * 设置成功后记录该串口已被使用，断开时复位
     */
    protected boolean markState(boolean success, UsbDevice usbDevice, int serialNumber, byte state) {
        if (success) PortStateManager.getInstance().setPortState(usbDevice, serialNumber, state);
        // Returns its input so setters can return the markState call directly.
        return success;
    }

    /**
     * Neither CH341Driver nor CdcDriver overrides these two.
     */
    public boolean needsUnpack() {
        return false;
    }

    public ByteBuffer unpack(byte[] data, int length) {
        return null;
    }

    /**
     * 是否支持 GPIO
     */
    public boolean isReady(UsbDeviceConnection connection) {
        return false;
    }

    /**
     * GPIO 个数
     */
    public int getGpioCount(UsbDeviceConnection connection) {
        return 0;
    }

    /**
     * 线路状态：最近一次中断上报的状态位
     */
    public int getLineStatus(UsbDeviceConnection connection) {
        // The connection is unused; the value is what the last interrupt stored, the raw bitmap
        // for CdcDriver and the inverted byte for CH341Driver.
        return lineStatus;
    }

    public GPIO_Status getGpioStatus(UsbDeviceConnection connection, int gpioNumber) throws Exception {
        // CH341Driver overrides none of these, so every GPIO call on it throws.
        throw new Exception("Not support GPIO!");
    }

    public boolean setGpioDirection(UsbDeviceConnection connection, int gpioNumber, boolean enable, GPIO_DIR direction) throws Exception {
        throw new Exception("Not support GPIO!");
    }

    public boolean setGpioValue(UsbDeviceConnection connection, int gpioNumber, GPIO_VALUE value) throws Exception {
        throw new Exception("Not support GPIO!");
    }

    public GPIO_VALUE getGpioValue(UsbDeviceConnection connection, int gpioNumber) throws Exception {
        throw new Exception("Not support GPIO!");
    }

    public List<GPIO_Status> getAllGpioStatus(UsbDeviceConnection connection) throws Exception {
        throw new Exception("Not support GPIO!");
    }
}
