/*
 * Owns one opened USB serial device: open() connects, identifies the chip through ChipFactory,
 * claims its interfaces, initialises a SerialDriver and starts an EndpointReader for each port's
 * bulk endpoint and optional interrupt endpoint on a thread pool. The readers call back into
 * onEndpointData, which routes interrupt packets to the driver and bulk data either to the data
 * callback or, when none is set, into a per-port ByteBuffer guarded by one shared lock.
 * readAvailable and readBlocking drain those buffers, while configuration, line, GPIO and write
 * calls go straight to the driver and need open() to have created it. close() stops the readers,
 * closes the connection, calls GpioManager.release and evicts the cached chip type.
 */
package cn.zenmerel.uartlib.serial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

import androidx.annotation.NonNull;

import cn.zenmerel.uartlib.callback.IDataCallback;
import cn.zenmerel.uartlib.callback.IModemStatus;
import cn.zenmerel.uartlib.chip.ChipDescriptor;
import cn.zenmerel.uartlib.chip.EndpointUtil;
import cn.zenmerel.uartlib.chipImpl.ChipFactory;
import cn.zenmerel.uartlib.chipImpl.SerialDriver;
import cn.zenmerel.uartlib.chipImpl.SerialErrorType;
import cn.zenmerel.uartlib.chipImpl.type.ChipTypeDetector;
import cn.zenmerel.uartlib.exception.ChipException;
import cn.zenmerel.uartlib.gpio.GPIO_DIR;
import cn.zenmerel.uartlib.gpio.GPIO_Status;
import cn.zenmerel.uartlib.gpio.GPIO_VALUE;
import cn.zenmerel.uartlib.gpio.GpioManager;
import cn.zenmerel.uartlib.state.DeviceCleanupManager;
import cn.zenmerel.uartlib.state.PortStateManager;
import cn.zenmerel.uartlib.util.HexUtil;
import cn.zenmerel.uartlib.util.UsbLog;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Acts as the EndpointEvents.Listener for its own readers, so every received packet arrives
 * through onEndpointData on a reader thread.
 */
public final class UsbSerialPort implements EndpointEvents.Listener {

    //数据缓冲
    public static int bufferSize = 4 * 1024 * 1024;
    private UsbManager usbManager;
    private UsbDevice usbDevice;
    /**
     * Null until open() runs; writeData relies on that null check to reject calls made before any
     * open.
     */
    private UsbDeviceConnection connection;


    /**
     * Created in open() only after the driver initialises; close() shuts it down if it exists.
     */
    private ThreadPoolExecutor executor;
    /**
     * Keyed "INT n" or "BULK n" by port serial number, so close() can stop every reader.
     */
    private HashMap<String, EndpointReader> readers;
    /**
     * Set true only as the last step of open(), and set false by close().
     */
    private boolean isOpen = false;

    //数据回调
    private IDataCallback dataCallback;

    //存储数据
    private HashMap<Integer, ByteBuffer> buffers;
    /**
     * One fair lock shared by all port buffers; it orders appends from reader threads against the
     * drains in readAvailable and readBlocking.
     */
    private Lock lock = new ReentrantLock(true);

    //modem 状态回调
    private IModemStatus modemStatusListener;

    private ChipDescriptor chip;
    /**
     * Both stay null until open() creates them; every method below that delegates to driver
     * dereferences it, so calling one before open() has created a driver throws
     * NullPointerException.
     */
    private SerialDriver driver = null;
    public UsbSerialPort(@NonNull UsbManager usbManager, @NonNull UsbDevice usbDevice) {
        this.usbDevice = usbDevice;
        this.usbManager = usbManager;
        readers = new HashMap<>();
        buffers = new HashMap<>();
    }

    /**
     * One buffer per port index, from 0 to portCount-1, each sized by the value bufferSize has at
     * this moment (4194304 bytes by default), so changing bufferSize affects only later opens;
     * data for a serial number with no buffer is dropped in appendToBuffer.
     */
    private void allocateBuffers(ChipDescriptor chip) {
        for (int i = 0; i < chip.getPortCount(); i++) {
            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            buffers.put(i, buffer);
        }
    }

    /**
     * Buffers stay in write mode, so position is the number of bytes held. Example with 4194304
     * bytes: if 4194300 are held and 10 arrive, 4 are stored and 6 dropped; the next arrival finds
     * the buffer full, clears all 4194304 bytes and then stores its own data.
     */
    private void appendToBuffer(int serialNumber, byte[] data, int dataLength) {
        ByteBuffer buffer = buffers.get(serialNumber);
        if (buffer == null) return;
        try {
            lock.lock();
            //数据溢出的话就丢掉之前的所有数据
            if (buffer.remaining() == 0) {
                buffer.clear();
                UsbLog.warn("no enough buffer,clear buffer!");
            }

            if (buffer.remaining() >= dataLength) {
                buffer.put(data, 0, dataLength);
            } else {
                //空间不足，丢掉部分数据
                buffer.put(data, 0, buffer.remaining());
                UsbLog.warn("no enough buffer,drop some data!");
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Steps run in order: connect, detect the chip, claim interfaces, init the driver, register,
     * allocate buffers, start readers. isOpen becomes true only if every step succeeds, because
     * any failure throws first. A failure after connect closes the connection before it throws.
     */
    public void open() throws ChipException {
        connection = usbManager.openDevice(usbDevice);
        if (connection == null) throw new ChipException("open device fail");

        // ChipFactory works through the connection, so this must follow openDevice; a null result
        // means the interface or endpoint layout did not match.
        chip = ChipFactory.createChip(connection, usbDevice);
        if (chip == null) throw openFailed("the chip contains incorrect interface or endpoint");


        for (ChipDescriptor.PortInfo portInfo : chip.getSerialPorts()) {
            if (portInfo.getIntInterface() != null) {
                // Interfaces are claimed with force set, which the Android API documents as
                // detaching any kernel driver first.
                if (!connection.claimInterface(portInfo.getIntInterface(), true))
                    throw openFailed("claimInterface IntUsbInterface fail");
            }
            if (!connection.claimInterface(portInfo.getBulkInterface(), true))
                throw openFailed("claimInterface BulkUsbInterface fail");
        }

        // The driver is chosen from the chip type that the descriptor reports.
        driver = ChipFactory.createDriver(chip.getChipType());
        if (driver != null) {
            driver.setChip(chip);
            // The driver gets the relay rather than the user's listener, so setModemStatusListener
            // can change the target at any time, even after open.
            driver.setModemStatusListener(modemStatusRelay);
            if (driver.init(connection, usbDevice)) {

                //初始化端口状态
                PortStateManager.getInstance().register(usbDevice, chip.getPortCount());

                // Port-state and cleanup registration both use the chip's port count and happen
                // only after driver init succeeds, so a failed open registers nothing.
                DeviceCleanupManager.getInstance().register(usbDevice, chip.getPortCount());

                //分配缓冲
                allocateBuffers(chip);
                //创建接收数据的线程,每个串口有两个线程，一个接收控制信息，一个接收实际数据
                executor = new ThreadPoolExecutor(chip.getPortCount() * 2 + 1,
                        chip.getPortCount() * 2 + 5,
                        5,
                        TimeUnit.SECONDS,
                        new ArrayBlockingQueue<>(8),
                        Executors.defaultThreadFactory(),
                        new RejectedExecutionHandler() {
                            // A rejection only logs, and a rejected reader would never poll its
                            // endpoint; with N ports at most 2N readers are submitted, which is
                            // within the core size of 2N+1, so each reader gets its own thread
                            // (e.g. 2 ports: 4 readers, core size 5).
                            @Override
                            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                                //线程数超出，拒绝任务
                                UsbLog.debug("Thread pool reject!");
                            }
                        });
                //设置监听接收端点

                for (ChipDescriptor.PortInfo portInfo : chip.getSerialPorts()) {
                    if (portInfo.getIntEndpoint() != null) {
                        // The interrupt endpoint is optional per port; when present it gets its
                        // own reader, whose packets onEndpointData passes to the driver.
                        EndpointReader intEndpointReader = new EndpointReader(portInfo.getSerialNumber(),
                                chip.getChipType(),
                                connection,
                                portInfo.getIntEndpoint());
                        intEndpointReader.setCallback(this);
                        readers.put("INT " + portInfo.getSerialNumber(), intEndpointReader);
                        executor.execute(intEndpointReader);
                    }

                    // Every port gets a bulk reader for its serial data.
                    EndpointReader reader = new EndpointReader(portInfo.getSerialNumber(),
                            chip.getChipType(),
                            connection,
                            portInfo.getBulkEndpoint());

                    reader.setCallback(this);
                    readers.put("BULK " + portInfo.getSerialNumber(), reader);
                    executor.execute(reader);

                }
            } else {

                // At this point nothing has been registered and no buffers or readers exist, so
                // closing the connection through openFailed is all the cleanup needed.
                throw openFailed("init chip fail!");
            }
        } else {
            throw openFailed("fail to get matched serial port!");
        }
        isOpen = true;
    }

    /**
     * open() 失败时关闭连接，已声明的接口随之释放
     */
    private ChipException openFailed(String message) {
        // close() also calls GpioManager.release and evicts the cached chip type, so the next
        // open() probes the chip again.
        close();
        return new ChipException(message);
    }

    //===========================public methods .

    /**
     * 设置串口参数
     *
     * @param baudRate      波特率
     * @param dataBits      数据位
     * @param stopBits      停止位
     * @param parity        奇偶校验
     * @param flowControlOn 流控
     */

    public boolean setConfig(int serialNumber, int baudRate, int dataBits, int stopBits, int parity, boolean flowControlOn) {
        // Returns the driver's result unchanged, passing this object's connection and device with
        // the caller's port number.
        return driver.setConfig(connection, usbDevice, serialNumber, baudRate, dataBits, stopBits, parity, flowControlOn);
    }


    /**
     * 设置DTR线
     */
    public boolean setDtr(int serialNumber, boolean enable) throws Exception {
        return driver.setDtr(connection, usbDevice, serialNumber, enable);
    }

    /**
     * 设置Rts线
     */
    public boolean setRts(int serialNumber, boolean enable) throws Exception {
        return driver.setRts(connection, usbDevice, serialNumber, enable);
    }

    /**
     * 设置serialNumber break
     */
    public boolean setBreak(int serialNumber, boolean enable) throws Exception {
        return driver.setBreak(connection, usbDevice, serialNumber, enable);
    }

    /**
     * 获取GPIO 状态
     *
     * @param gpioNumber GPIO 号
     */
    public GPIO_Status getGpioStatus(int gpioNumber) throws Exception {
        // GPIO calls pass only the connection and no serial number, so GPIO numbers apply to the
        // whole device, not to one port.
        return driver.getGpioStatus(connection, gpioNumber);
    }

    /**
     * 设置GPIO 方向
     */
    public boolean setGpioDirection(int gpioNumber, boolean highValid, GPIO_DIR direction) throws Exception {
        return driver.setGpioDirection(connection, gpioNumber, highValid, direction);
    }


    /**
     * 设置GPIO状态
     */
    public boolean setGpioValue(int gpioNumber, GPIO_VALUE gpioValue) throws Exception {
        return driver.setGpioValue(connection, gpioNumber, gpioValue);
    }

    /**
     * 获取GPIO value
     */
    public GPIO_VALUE getGpioValue(int gpioNumber) throws Exception {
        return driver.getGpioValue(connection, gpioNumber);
    }

    /**
     * 获取所有GPIO
     */
    public List<GPIO_Status> getAllGpioStatus() throws Exception {
        return driver.getAllGpioStatus(connection);
    }


    /**
     * 获取 GPIO 个数
     */
    public int getGpioCount() throws Exception {
        return driver.getGpioCount(connection);
    }

    /**
     * 获取线路状态
     */
    public int getLineStatus() throws Exception {
        return driver.getLineStatus(connection);
    }

    /**
     * 获取设备状态
     */
    public boolean isReady() throws Exception {
        return driver.isReady(connection);
    }


    /**
     * 向serialNumber写入数据
     */
    public int writeData(int serialNumber, byte[] data, int offset, int dataLength) throws Exception {
        // Returns the count the driver reports; only a missing connection is turned into a
        // ChipException here.
        if (connection != null) {
            return driver.writeData(connection, serialNumber, data, offset, dataLength);
        } else {
            throw new ChipException("the device isn't opened");
        }
    }

    /**
     * 获取指定串口的错误状态
     */
    public int getError(int serialNumber, SerialErrorType errType) {
        // Unlike the other driver calls, this one passes no connection and only reads the driver's
        // per-port error state.
        return driver.getError(serialNumber, errType);
    }


    /**
     * 处理端点接收到的数据：中断端点交给驱动处理，数据端点回调或写入缓冲
     */
    @Override
    public synchronized void onEndpointData(UsbEndpoint usbEndpoint, byte[] data, int dataLength) {
        // Synchronized on this object, so packets from all reader threads are handled one at a
        // time; the endpoint is mapped back to its port through the chip descriptor, and a
        // negative result drops the packet.
        int serialNumber = EndpointUtil.getSerialNumber(chip, usbEndpoint);
        if (serialNumber < 0) {
            UsbLog.debug("invalid serialNumber " + serialNumber);
            return;
        }
        if (EndpointUtil.isIntEndpoint(chip, usbEndpoint)) {
            UsbLog.debug("receive from IntEndpoint " + serialNumber + " :" + HexUtil.bytes2Hex(data, dataLength));
            // Interrupt packets never reach the data callback or the buffers; the driver decodes
            // them and reports through modemStatusRelay.
            driver.onInterruptData(connection, serialNumber, data, dataLength);
            return;
        }
        UsbLog.debug("receive data from serial " + serialNumber + " :" + HexUtil.bytes2Hex(data, dataLength));

        // For chips whose driver needs unpacking, the driver turns the raw packet into a
        // ByteBuffer; a null result drops the packet, and the new length is the number of bytes
        // between that buffer's position and limit.
        if (driver.needsUnpack()) {
            ByteBuffer buffer = driver.unpack(data, dataLength);
            if (buffer == null) {
                return;
            }
            dataLength = buffer.limit() - buffer.position();
            data = buffer.array();
        }

        // While a callback is set, data bypasses the buffers entirely, so readAvailable and
        // readBlocking get nothing new during that time.
        if (dataCallback != null) {
            dataCallback.onData(serialNumber, data, dataLength);
        } else {
            appendToBuffer(serialNumber, data, dataLength);
        }

    }


    /**
     * 获取串口缓冲区中可读数据的长度
     *
     * @param serialNumber
     */
    public int getBufferedCount(int serialNumber) {
        ByteBuffer buffer = buffers.get(serialNumber);
        if (buffer == null) {
            UsbLog.debug("未找到对应的设备缓冲区");
            return -1;
        }
        // Read without the lock, so the count can lag behind a concurrent append; -1 marks an
        // unknown port or an unopened device, as opposed to 0 for an empty buffer.
        return buffer.position();
    }

    /**
     * 读取串口缓冲区中可读数据
     *
     * @param serialNumber
     */
    public byte[] readAvailable(int serialNumber) {
        ByteBuffer buffer = buffers.get(serialNumber);
        if (buffer == null) {
            UsbLog.debug("未找到对应的设备缓冲区");
            return null;
        }
        // An empty buffer returns null rather than an empty array.
        if (buffer.position() == 0) {
            return null;
        }
        try {
            byte[] data;
            lock.lock();
            data = new byte[buffer.position()];
            //转换为读
            buffer.flip();
            buffer.get(data);
            //读后置为写模式
            buffer.compact();
            return data;
        } finally {
            lock.unlock();
        }
    }

    /**
     * 阻塞读取数据
     *
     * @param serialNumber 串口端口号
     * @param minLen       等待读取的数据长度
     * @param timeoutMs    超时时间
     * @return 读到的数据
     */
    public byte[] readBlocking(int serialNumber, int minLen, int timeoutMs) {
        // timeoutMs counts 1 ms polls, so the real wait can be longer. Once at least minLen bytes
        // are buffered, all buffered bytes are returned, possibly more than minLen. A timeout, or
        // a timeoutMs of zero or less, returns null, and so does an interrupt.
        ByteBuffer buffer = buffers.get(serialNumber);
        if (buffer == null) {
            UsbLog.debug("未找到对应的设备缓冲区");
            return null;
        }
        byte[] data = null;
        // Example: minLen 10 and timeoutMs 100 allow up to 100 one-ms polls; if 25 bytes are held
        // when a poll first sees at least 10, all 25 are returned. With a positive timeoutMs, a
        // minLen of 0 or less returns on the first pass, giving an empty array when nothing is
        // buffered.
        while (timeoutMs-- > 0) {
            if (buffer.position() < minLen) {
                try {
                    // An interrupt ends the wait and stays set on the thread.
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
                continue;
            }
            try {
                lock.lock();
                data = new byte[buffer.position()];
                //转换为读
                buffer.flip();
                buffer.get(data);
                //读后置为写模式
                buffer.compact();
                return data;
            } finally {
                lock.unlock();
            }
        }
        return data;
    }

    /**
     * 关闭串口，释放资源
     */
    public void close() {
        // Readers are told to stop before the connection closes; the executor's shutdown does not
        // wait for running readers to finish.
        for (EndpointReader reader : readers.values()) {
            if (reader != null) reader.stop();
        }
        if (executor != null) executor.shutdown();
        if (connection != null) connection.close();
        isOpen = false;
        // Also runs from openFailed, when readers may be empty and executor null, which is why
        // those steps check for null.
        GpioManager.release(usbDevice);
        // Evicting the probed type makes the next open of this device probe the chip again.
        ChipTypeDetector.evictCachedType(usbDevice);
    }

    /**
     * Forwarder handed to the driver in open(); it reads modemStatusListener at each event, so a
     * listener set or replaced later takes effect, and events are skipped while it is null.
     */
    private final IModemStatus modemStatusRelay = new IModemStatus() {
        @Override
        public void onStatusChanged(int serialNumber, boolean isDCDRaised, boolean isDSRRaised, boolean isCTSRaised, boolean isRINGRaised) {
            // Every status change is logged, even when no listener is set.
            UsbLog.debug(String.format(Locale.getDefault(), "serialNumber: %d ---" +
                    "isDCDRaised: %b," +
                    "isDSRRaised: %b," +
                    "isCTSRaised %b," +
                    "isRINGRaised: %b", serialNumber, isDCDRaised, isDSRRaised, isCTSRaised, isRINGRaised));
            if (modemStatusListener != null)
                modemStatusListener.onStatusChanged(serialNumber, isDCDRaised, isDSRRaised, isCTSRaised, isRINGRaised);
        }

        @Override
        public void onOverrunError(int serialNumber) {
            if (modemStatusListener != null) modemStatusListener.onOverrunError(serialNumber);
        }

        @Override
        public void onParityError(int serialNumber) {
            if (modemStatusListener != null) modemStatusListener.onParityError(serialNumber);
        }

        @Override
        public void onFrameError(int serialNumber) {
            if (modemStatusListener != null) modemStatusListener.onFrameError(serialNumber);
        }
    };

    //===========================================
    //===========================getter and setter ======================================

    public void setDataCallback(IDataCallback dataCallback) {
        // Takes effect from the next bulk packet; while a callback is set, buffered reads receive
        // no new data.
        this.dataCallback = dataCallback;
    }

    public void setModemStatusListener(IModemStatus modemStatusListener) {
        this.modemStatusListener = modemStatusListener;
    }

    public boolean isOpened() {
        // True only after open() has finished every step, and until close() is called.
        return isOpen;
    }

    public UsbManager getUsbManager() {
        return usbManager;
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    public ChipDescriptor getChip() {
        return chip;
    }

    public UsbDeviceConnection getConnection() {
        return connection;
    }
}
