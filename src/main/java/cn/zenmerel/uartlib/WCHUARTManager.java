/*
 * Keeps one process-wide manager for USB serial adapters. init stores the system UsbManager and
 * registers a broadcast receiver for attach, detach and permission events. Devices are then
 * listed, granted permission and opened, and openDevice stores each opened UsbSerialPort in the
 * connections map. Later calls look the device up in that map, check the COM index against the
 * chip's port count where needed, and delegate to the port. Teardown runs through disconnect for
 * callers and through the detach event for unplugged devices; both clear per-device state in
 * PortStateManager and DeviceCleanupManager, close the port and drop it from the map.
 */
package cn.zenmerel.uartlib;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import androidx.annotation.NonNull;

import cn.zenmerel.uartlib.state.DeviceCleanupManager;
import cn.zenmerel.uartlib.state.PortStateManager;
import cn.zenmerel.uartlib.callback.IDataCallback;
import cn.zenmerel.uartlib.callback.IModemStatus;
import cn.zenmerel.uartlib.callback.IUsbStateChange;
import cn.zenmerel.uartlib.chipImpl.SerialErrorType;
import cn.zenmerel.uartlib.chipImpl.type.ChipType2;
import cn.zenmerel.uartlib.chipImpl.type.ChipTypeDetector;
import cn.zenmerel.uartlib.chipImpl.type.ChipTypeRegistry;
import cn.zenmerel.uartlib.chipImpl.type.VidPidRegistry;
import cn.zenmerel.uartlib.receiver.UsbEventReceiver;
import cn.zenmerel.uartlib.exception.ChipException;
import cn.zenmerel.uartlib.exception.NoPermissionException;
import cn.zenmerel.uartlib.exception.UartLibException;
import cn.zenmerel.uartlib.util.UsbLog;
import cn.zenmerel.uartlib.util.UsbPermissionUtil;
import cn.zenmerel.uartlib.gpio.GPIO_DIR;
import cn.zenmerel.uartlib.gpio.GPIO_Status;
import cn.zenmerel.uartlib.gpio.GPIO_VALUE;
import cn.zenmerel.uartlib.serial.UsbSerialPort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 通过 {@link WCHUARTManager} 操作 usb
 * 调用顺序如下：
 * 在 application 中初始化{@link WCHUARTManager#init(Application)}
 * 枚举{@link WCHUARTManager#enumDevice()}, 申请额外权限{@link WCHUARTManager#requestPermission(Context, UsbDevice)}
 * 打开设备{@link WCHUARTManager#openDevice(UsbDevice)}
 * 设置串口参数 {@link WCHUARTManager#setSerialParameter(UsbDevice, int, int, int, int, int, boolean)}
 * 写数据 {@link WCHUARTManager#writeData(UsbDevice, int, byte[], int, int)}
 * 读数据 {@link WCHUARTManager#readData(UsbDevice, int)}
 * 断开连接 {@link WCHUARTManager#disconnect(UsbDevice)}
 */
public final class WCHUARTManager implements IUsbStateChange {

    /**
     * Volatile so that getInstance's unlocked first check never sees a reference to a partly
     * constructed manager.
     */
    private static volatile WCHUARTManager instance;
    private static volatile boolean debugMode = false;
    /**
     * Starts at 0 and changes only through setReadTimeout; volatile makes a new value visible to
     * other threads without locking.
     */
    private static volatile int readTimeout = 0; // 设置默认一次数据获取回复的超时时间。

    /**
     * Double-checked locking: the outer check avoids taking the lock once the instance exists, and
     * the inner check stops two threads that both saw null from each creating a manager.
     */
    public static WCHUARTManager getInstance() {
        if (instance == null) {
            synchronized (WCHUARTManager.class) {
                if (instance == null) {
                    instance = new WCHUARTManager();
                }
            }
        }
        return instance;
    }

    /**
     * Stays null until init runs; enumDevice, openDevice and requestPermission throw
     * UartLibException while it is null.
     */
    private UsbManager usbManager;
    /**
     * Detach events from the receiver and caller threads all read and modify it, so it is a
     * ConcurrentHashMap.
     */
    private ConcurrentHashMap<UsbDevice, UsbSerialPort> connections;// connected devices
    private HashMap<UsbDevice, IDataCallback> dataCallbacks;// registered observers of received data
    private UsbEventReceiver usbReceiver;
    /**
     * Optional outside observer; when null, USB events are still handled here but not forwarded.
     */
    private IUsbStateChange usbStateListener = null;
    /**
     * getAndIncrement hands each permission request its own code, 110 then 111 then 112, with no
     * two concurrent requests sharing one.
     */
    private AtomicInteger requestCode = new AtomicInteger(110);


    /**
     * Private so getInstance is the only way to obtain a manager; both maps start empty.
     */
    private WCHUARTManager() {
        connections = new ConcurrentHashMap<>();
        dataCallbacks = new HashMap<>();
    }

    /**
     * The filter covers attach, detach and the library's permission action. The receiver reports
     * those events back to this manager through IUsbStateChange, and the manager then forwards
     * them to usbStateListener.
     */
    private void registerUsbReceiver(@NonNull Context context) {
        final IntentFilter filterUsb = new IntentFilter();
        filterUsb.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filterUsb.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filterUsb.addAction(UsbPermissionUtil.ACTION_USB_PERMISSION);
        usbReceiver = new UsbEventReceiver();
        context.registerReceiver(usbReceiver, filterUsb);
        usbReceiver.setStateListener(this);
    }

    /**
     * init registers the receiver on the Application, so this call needs a context that reaches
     * that registration; Context.unregisterReceiver throws IllegalArgumentException for a receiver
     * that is not registered there.
     */
    private void unregisterUsbReceiver(@NonNull Context context) {
        context.unregisterReceiver(usbReceiver);

    }

    /**
     * 被动断开连接，比如USB设备拔出，死机情况下断开连接后，释放设备
     */
    private void handlePassiveDisconnect(@NonNull UsbDevice usbDevice) {
        // Unlike disconnect, sends no DTR, RTS or parameter commands to the ports and only
        // releases local state.
        UsbLog.log("passive disconnect " + usbDevice.getDeviceName());
        // Must run before connections.remove below, because removeDataCallback finds the port
        // through the connections map.
        removeDataCallback(usbDevice);
        PortStateManager.getInstance().clearDevice(usbDevice);
        DeviceCleanupManager.getInstance().releaseDevice(usbDevice);
        UsbSerialPort usbSerialPort = connections.get(usbDevice);
        if (null != usbSerialPort) {
            usbSerialPort.close();
            connections.remove(usbDevice);

        }
    }

    /**
     * 设置默认一次数据获取回复的超时时间
     */
    public static void setReadTimeout(int waitMills) {
        readTimeout = waitMills;
    }

    public static int getReadTimeout() {
        return readTimeout;
    }


    /**
     * 添加新设备
     */
    public static void addNewHardware(int vid, int pid) {
        // Static, so it can run before init; the pair goes only to VidPidRegistry, with no chip
        // type attached.
        VidPidRegistry.register(vid, pid);
    }

    /**
     * 添加新设备
     */
    public static void addNewHardwareAndChipType(int vid, int pid, ChipType2 chipType) {
        // Registers the pair as plain hardware first, then maps the same pair to the given chip
        // type in ChipTypeRegistry.
        addNewHardware(vid, pid);
        ChipTypeRegistry.register(vid, pid, chipType);
    }

    public static void setDebug(boolean debug) {
        debugMode = debug;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static void setReceiveBufferSize(int bufferSize) {
        // Writes a static field of UsbSerialPort, so the value is shared by every port rather than
        // set per device.
        UsbSerialPort.bufferSize = bufferSize;
    }

    /**
     * 初始化函数
     */
    public void init(Application application) {
        // The UsbManager is stored before the receiver is registered; calls that check usbManager
        // fail until this line has run.
        this.usbManager = (UsbManager) application.getSystemService(Context.USB_SERVICE);
        registerUsbReceiver(application);
    }

    /**
     * 枚举设备
     *
     * @return 枚举到的 usb 设备列表
     */
    public ArrayList<UsbDevice> enumDevice() throws Exception {
        if (usbManager != null) {
            // Delegates the listing to UsbPermissionUtil; the result does not depend on whether a
            // device is already open.
            return UsbPermissionUtil.listDevices(usbManager);
        } else {
            throw new UartLibException("invoke method init() firstly in Application");
        }
    }

    /**
     * 获取芯片类型
     *
     * @return 芯片类型；无法识别且设备未连接时返回 null
     */

    public ChipType2 getChipType(@NonNull UsbDevice usbDevice) {
        // First tries to decide the type from the UsbDevice alone, which needs no open connection.
        ChipType2 chipType = ChipTypeDetector.getChipType(usbDevice);
        if (chipType != null) {
            return chipType;
        }

        UsbSerialPort usbSerialPort = connections.get(usbDevice);
        if (null == usbSerialPort) {
            UsbLog.log("the usb device isn't connected");
            return null;
        } else {
            // Fallback for types that the descriptor alone does not settle: uses the open port's
            // connection, so an unrecognised device that is not open yields null.
            return ChipTypeDetector.getCachedOrDetectChipType(usbSerialPort.getConnection(), usbDevice);
        }
    }

    /**
     * 打开一个设备，必须在确定有权限的情况下打开设备
     * 在确保有{@link #requestPermission(Context, UsbDevice)} 权限后，进行打开
     *
     * @return 打开是否成功
     */
    public boolean openDevice(@NonNull UsbDevice usbDevice) throws UartLibException, NoPermissionException, ChipException {
        if (usbManager != null) {
            if (UsbPermissionUtil.hasPermission(usbManager, usbDevice)) {
                // An already open device returns true without creating a second UsbSerialPort, so
                // repeated calls are harmless.
                if (isConnected(usbDevice)) {
                    return true;
                }
                // If open throws, the exception propagates and nothing is put into connections, so
                // the device still counts as not connected.
                UsbSerialPort usbSerialPort = new UsbSerialPort(usbManager, usbDevice);
                // 当有异常时，这里会有异常抛出，包括 ChipException
                usbSerialPort.open();
                connections.put(usbDevice, usbSerialPort);
                return true;
            } else {
                throw new NoPermissionException("No permission: " + usbDevice.toString());
            }
        } else {
            throw new UartLibException("invoke method init() firstly in Application");
        }
    }

    /**
     * 向 usb 设备申请权限，操作系统会强制弹出一个提示框
     */
    public void requestPermission(@NonNull Context context, @NonNull UsbDevice usbDevice) throws Exception {
        // Without init this throws before any permission check; with permission already granted,
        // no request is sent and no dialog appears.
        if (usbManager != null) {
            boolean bPermission = UsbPermissionUtil.hasPermission(usbManager, usbDevice);
            if (!bPermission) {
                UsbPermissionUtil.requestPermission(usbManager, context, usbDevice, requestCode.getAndIncrement());
            }
        } else {
            throw new UartLibException("invoke method init() firstly in Application");
        }
    }

    /**
     * 外部监听Usb设备状态
     */
    public void setUsbStateListener(IUsbStateChange usbStateListener) {
        this.usbStateListener = usbStateListener;
    }

    /**
     * 获取 usbDevice 上的串口个数
     */
    public int getSerialCount(@NonNull UsbDevice usbDevice) throws Exception {
        // Reports the chip's port count. Throws when the device is not open, and disconnect relies
        // on that by catching the exception and keeping a count of 0.
        UsbSerialPort usbSerialPort = connections.get(usbDevice);
        if (null != usbSerialPort) {
            return usbSerialPort.getChip().getPortCount();
        } else {
            throw new UartLibException("the usbDevice isn't connected");
        }
    }

    /**
     * 设置 usbDevice 的 com 参数
     *
     * @param nCom         com 口
     * @param baudBase     波特率
     * @param dataBit      数据位
     * @param stopBit      停止位
     * @param parity       校验位
     * @param flowRtsCtsEn 是否开启硬件流控
     */
    public boolean setSerialParameter(@NonNull UsbDevice usbDevice, int nCom, int baudBase,
                                      int dataBit, int stopBit, int parity, boolean flowRtsCtsEn) throws Exception {
        // The same lookup, range check and delegation pattern recurs in the control methods below.
        UsbSerialPort usbSerialPort = connections.get(usbDevice);
        if (null != usbSerialPort) {
            int portCnt = usbSerialPort.getChip().getPortCount();
            // Valid indices are 0 to portCnt minus 1: with portCnt 2, nCom 0 and 1 pass, while
            // nCom 2 or -1 throws "the usbDevice only has 2 COM".
            if (nCom < 0 || nCom >= portCnt) throw new ChipException(String.format(Locale.getDefault(), "the usbDevice only has %d COM", portCnt));
            // The returned flag comes straight from the port's setConfig.
            return usbSerialPort.setConfig(nCom, baudBase, dataBit, stopBit, parity, flowRtsCtsEn);
        } else {
            throw new UartLibException("the usbDevice isn't connected");
        }
    }

    /**
     * 设置数据终端就绪信号
     */
    public boolean setDTR(@NonNull UsbDevice usbDevice, int nCom, boolean enable) throws Exception {
        UsbSerialPort usbSerialPort = connections.get(usbDevice);
        if (null != usbSerialPort) {
            int portCnt = usbSerialPort.getChip().getPortCount();
            if (nCom < 0 || nCom >= portCnt) throw new ChipException(String.format(Locale.getDefault(), "the usbDevice only has %d COM", portCnt));
            // enable true asserts DTR on that port and false drops it; the port reports success as
            // the returned flag.
            return usbSerialPort.setDtr(nCom, enable);
        } else {
            throw new UartLibException("the usbDevice isn't connected");
        }
    }

    /**
     * 设置请求发送信号
     */
    public boolean setRTS(@NonNull UsbDevice usbDevice, int nCom, boolean enable) throws Exception {
        UsbSerialPort usbSerialPort = connections.get(usbDevice);
        if (null != usbSerialPort) {
            int portCnt = usbSerialPort.getChip().getPortCount();
            if (nCom < 0 || nCom >= portCnt) throw new ChipException(String.format(Locale.getDefault(), "the usbDevice only has %d COM", portCnt));
            // Same range check as setDTR; drives the RTS line of the chosen port.
            return usbSerialPort.setRts(nCom, enable);
        } else {
            throw new UartLibException("the usbDevice isn't connected");
        }
    }

    /**
     * 设置 break
     */
    public boolean setBreak(@NonNull UsbDevice usbDevice, int nCom, boolean enable) throws Exception {
        UsbSerialPort usbSerialPort = connections.get(usbDevice);
        if (null != usbSerialPort) {
            int portCnt = usbSerialPort.getChip().getPortCount();
            if (nCom < 0 || nCom >= portCnt) throw new ChipException(String.format(Locale.getDefault(), "the usbDevice only has %d COM", portCnt));
            // Same range check; enable true starts a break condition on the line and false ends
            // it.
            return usbSerialPort.setBreak(nCom, enable);
        } else {
            throw new UartLibException("the usbDevice isn't connected");
        }
    }

    /**
     * 注册 Modem 状态回调函数
     */
    public void registerModemStatusCallback(@NonNull UsbDevice usbDevice, IModemStatus modemStatus) throws Exception {
        UsbSerialPort usbSerialPort = connections.get(usbDevice);
        if (null != usbSerialPort) {
            // The listener is held by the port; removeDataCallback clears it again, as do
            // disconnect and the detach path.
            usbSerialPort.setModemStatusListener(modemStatus);
            UsbLog.log("register modem callback");

        } else {
            throw new UartLibException("the usbDevice isn't connected");
        }
    }


    /**
     * 查询错误计数
     *
     * @param nCom com 口
     */
    public int querySerialErrorCount(@NonNull UsbDevice usbDevice, int nCom, @NonNull SerialErrorType category) throws Exception {
        UsbSerialPort usbSerialPort = connections.get(usbDevice);
        if (null != usbSerialPort) {
            int portCnt = usbSerialPort.getChip().getPortCount();
            if (nCom < 0 || nCom >= portCnt) throw new ChipException(String.format(Locale.getDefault(), "the usbDevice only has %d COM", portCnt));
            // The count for the requested category is read from the port after the same COM range
            // check.
            return usbSerialPort.getError(nCom, category);
        } else {
            throw new UartLibException("the usbDevice isn't connected");
        }
    }

    /**
     * 写数据
     */
    public int writeData(@NonNull UsbDevice usbDevice, int nCom, byte[] buffer, int offset, int writeLen) throws Exception {
        UsbSerialPort usbSerialPort = connections.get(usbDevice);
        if (null != usbSerialPort) {
            int portCnt = usbSerialPort.getChip().getPortCount();
            if (nCom < 0 || nCom >= portCnt) throw new ChipException(String.format(Locale.getDefault(), "the usbDevice only has %d COM", portCnt));
            // Returns the count reported by the port's writeData; offset and writeLen pick the
            // slice of buffer to send.
            return usbSerialPort.writeData(nCom, buffer, offset, writeLen);
        } else {
            throw new UartLibException("the usbDevice isn't connected");
        }
    }
    /**
     * 返回最新读取到的数据
     */
    public byte[] readData(@NonNull UsbDevice usbDevice, int nCom) throws Exception {
        // Unlike writeData, there is no COM range check here, and a missing connection raises
        // ChipException rather than UartLibException.
        UsbSerialPort usbSerialPort = connections.get(usbDevice);
        if (null != usbSerialPort) {
            return usbSerialPort.readAvailable(nCom);
        } else {
            throw new ChipException("this device isn't connected");
        }
    }

    /**
     * 读取数据，若没有读到数据，则在返回前等待 waitMills 毫秒
     */
    public byte[] readData(@NonNull UsbDevice usbDevice, int nCom, int waitMills) throws Exception {
        UsbSerialPort usbSerialPort = connections.get(usbDevice);
        if (null != usbSerialPort) {

            // A single read of whatever the port has buffered for nCom.
            byte[] dataBuff = usbSerialPort.readAvailable(nCom);
            // Sleeps only when waitMills is positive and the read returned null or an empty array;
            // the value returned is still the one read before the sleep.
            if (waitMills > 0 && (null == dataBuff || dataBuff.length == 0)) try {
                Thread.sleep(waitMills);
            } catch (Exception e) {
                // An interrupted or failed sleep is only logged, and the method still returns the
                // earlier read.
                UsbLog.log(e.getMessage());
            }
            return dataBuff;
        } else {
            throw new ChipException("this device isn't connected");
        }
    }

    /**
     * 返回缓冲区数据长度
     */
    public int getCurrentReadDataLength(@NonNull UsbDevice usbDevice, int nCom) throws Exception {
        UsbSerialPort usbSerialPort = connections.get(usbDevice);
        if (null != usbSerialPort) {
            // Reports how many bytes the port currently holds for nCom without taking them.
            return usbSerialPort.getBufferedCount(nCom);
        } else {
            throw new ChipException("this device isn't connected");
        }
    }

    /**
     * 返回缓冲区数据长度，若长度不大于 0，则在返回前等待 waitMills 毫秒
     */
    public int getCurrentReadDataLength(@NonNull UsbDevice usbDevice, int nCom, int waitMills) throws Exception {
        UsbSerialPort usbSerialPort = connections.get(usbDevice);
        if (null != usbSerialPort) {
            int len = usbSerialPort.getBufferedCount(nCom);
            // The length is sampled once: with len 0 and waitMills 50 the thread sleeps 50 ms and
            // still returns 0.
            if (waitMills > 0 && (len <= 0)) try {
                Thread.sleep(waitMills);
            } catch (Exception e) {
                UsbLog.log(e.getMessage());
            }
            return len;
        } else {
            throw new ChipException("this device isn't connected");
        }
    }


    /**
     * 注册通知数据来即回调
     */
    public void registerDataCallback(@NonNull UsbDevice usbDevice, IDataCallback dataCallback) throws Exception {
        UsbSerialPort usbSerialPort = connections.get(usbDevice);
        if (null != usbSerialPort) {
            // The callback is held by the port rather than in this manager; passing null here is
            // how removeDataCallback clears it.
            usbSerialPort.setDataCallback(dataCallback);
            UsbLog.log("register data callback");
        } else {
            throw new ChipException("the device isn't connected");
        }
    }

    /**
     * remove data callback
     */
    public void removeDataCallback(@NonNull UsbDevice usbDevice) {
        // Clears both the data callback and the modem status listener; does nothing if the device
        // has no entry in connections.
        UsbSerialPort usbSerialPort = connections.get(usbDevice);
        if (null != usbSerialPort) {
            usbSerialPort.setDataCallback(null);
            usbSerialPort.setModemStatusListener(null);
            UsbLog.log("remove data callback");
        }
    }

    /**
     * 设备是否已连接
     */
    public boolean isConnected(@NonNull UsbDevice usbDevice) {
        UsbSerialPort usbSerialPort = connections.get(usbDevice);
        // A device counts as connected only when it has an entry and that port reports itself
        // opened.
        if (null == usbSerialPort)
            return false;
        return usbSerialPort.isOpened();
    }

    /**
     * 返回已连接设备
     */
    public ArrayList<UsbDevice> getConnectedDevices() {

        // keySet is a live view of the concurrent map; copying it into a new list gives callers a
        // snapshot that later removals do not change.
        Set<UsbDevice> set = connections.keySet();
        ArrayList<UsbDevice> listRet = new ArrayList<>(set);
        UsbLog.log("current connected device count:" + listRet.size());
        return listRet;

    }

    /**
     * 断开设备
     */
    public void disconnect(@NonNull UsbDevice usbDevice) {
        UsbLog.log("disconnect #1" + usbDevice.getDeviceName());
        // Callbacks are detached first, while the port is still in connections, so
        // removeDataCallback can still find it.
        removeDataCallback(usbDevice);
        // Stays 0 when getSerialCount throws for a device that is not open, so the reset loop
        // below is skipped.
        int portCnt = 0;
        try {
            portCnt = getSerialCount(usbDevice);
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (int i = 0; i < portCnt; i++) {
            // A status of 0 means PortStateManager recorded nothing for this port; a lookup
            // failure also leaves 0, so that port is not reset.
            byte status = 0;
            try {
                status = PortStateManager.getInstance().getPortState(usbDevice, i);
            } catch (UartLibException e) {
                UsbLog.log(e.getMessage());
            }
            if (status != 0) {
                try {
                    // Each port with recorded state gets DTR and RTS dropped and its parameters
                    // reset, in this order, before the port is closed.
                    setDTR(usbDevice, i, false);
                    setRTS(usbDevice, i, false);
                    // Resets the port to 115200 baud, 8 data bits, 1 stop bit, parity value 0 and
                    // no RTS/CTS flow control; a failure is logged and the loop goes on to the
                    // next port.
                    setSerialParameter(usbDevice, i, 115200, 8, 1, 0, false);
                } catch (Exception e) {
                    UsbLog.log(e.getMessage());
                }
            }
        }
        // Per-device state is cleared only after the reset loop, which still reads it through
        // getPortState.
        PortStateManager.getInstance().clearDevice(usbDevice);
        DeviceCleanupManager.getInstance().releaseDevice(usbDevice);
        UsbSerialPort usbSerialPort = connections.get(usbDevice);
        if (null != usbSerialPort) {
            // The port is closed before its entry is removed, so isConnected turns false only once
            // the port is already shut.
            usbSerialPort.close();
            connections.remove(usbDevice);
        }

    }

    /**
     * 关闭所有设备
     */
    public void close(@NonNull Context context) {
        // Iterates over a copied list, so disconnect may remove entries from connections during
        // the loop.
        ArrayList<UsbDevice> connectedDevices = getConnectedDevices();
        for (UsbDevice usbDevice : connectedDevices) {
            disconnect(usbDevice);
        }
        // Unregistering last keeps detach events arriving while the devices are being
        // disconnected.
        unregisterUsbReceiver(context);
    }




    /**
     * usb 设备拔出
     */
    @Override
    public void usbDeviceDetach(UsbDevice usbDevice) {

        UsbLog.log(String.format(Locale.getDefault(), "device %s detach", usbDevice.getDeviceName()));
        // Local cleanup runs before the listener is told, so by the time the listener sees the
        // event, isConnected already reports false for this device.
        handlePassiveDisconnect(usbDevice); // passive
        if (null != usbStateListener) {
            usbStateListener.usbDeviceDetach(usbDevice);
        }

    }

    /**
     * usb 设备插入
     */
    @Override
    public void usbDeviceAttach(UsbDevice usbDevice) {

        UsbLog.log(String.format(Locale.getDefault(), "device %s attach", usbDevice.getDeviceName()));
        // Attach only logs and forwards; opening a newly attached device is left to the listener
        // or caller.
        if (null != usbStateListener) {
            usbStateListener.usbDeviceAttach(usbDevice);
        }

    }


    /**
     * usb 设备权限变化
     *
     * @param bPermission true 表示有权限，false 表示权限被取消
     */
    @Override
    public void usbDevicePermission(UsbDevice usbDevice, boolean bPermission) {

        // Permission results are only forwarded; this manager keeps no permission state of its
        // own.
        if (null != usbStateListener) {
            usbStateListener.usbDevicePermission(usbDevice, bPermission);
        }


    }

    /**
     * Reports what the open port's isReady returns; throws UartLibException when the device is not
     * open.
     */
    public boolean isSupportGPIOFeature(UsbDevice usbDevice) throws Exception {
        UsbSerialPort usbSerialPort = connections.get(usbDevice);
        if (null != usbSerialPort) {
            return usbSerialPort.isReady();
        } else {
            throw new UartLibException("the usbDevice isn't connected");
        }
    }

    public int queryGPIOCount(UsbDevice usbDevice) throws Exception {
        // GPIO calls first require isSupportGPIOFeature to be true and otherwise throw a plain
        // Exception "Not support GPIO!", then look the port up again before delegating.
        if (isSupportGPIOFeature(usbDevice)) {
            UsbSerialPort usbSerialPort = connections.get(usbDevice);
            if (null != usbSerialPort) {
                return usbSerialPort.getGpioCount();
            } else {
                throw new UartLibException("the usbDevice isn't connected");
            }
        } else throw new Exception("Not support GPIO!");
    }

    public GPIO_Status queryGPIOStatus(UsbDevice usbDevice, int index) throws Exception {
        if (isSupportGPIOFeature(usbDevice)) {
            UsbSerialPort usbSerialPort = connections.get(usbDevice);
            if (null != usbSerialPort) {
                // index is passed through without a range check here; queryGPIOCount gives the
                // number the port reports.
                return usbSerialPort.getGpioStatus(index);
            } else {
                throw new UartLibException("the usbDevice isn't connected");
            }
        } else throw new Exception("Not support GPIO!");
    }

    public List<GPIO_Status> queryAllGPIOStatus(UsbDevice usbDevice) throws Exception {
        if (isSupportGPIOFeature(usbDevice)) {
            UsbSerialPort usbSerialPort = connections.get(usbDevice);
            if (null != usbSerialPort) {
                // Returns the list produced by the port's getAllGpioStatus in one call, rather
                // than one query per pin.
                return usbSerialPort.getAllGpioStatus();
            } else {
                throw new UartLibException("the usbDevice isn't connected");
            }
        } else throw new Exception("Not support GPIO!");
    }

    public boolean enableGPIO(UsbDevice usbDevice, int index, boolean enable, GPIO_DIR dir) throws Exception {
        if (isSupportGPIOFeature(usbDevice)) {
            UsbSerialPort usbSerialPort = connections.get(usbDevice);
            if (null != usbSerialPort) {
                // enable and dir go to the port's setGpioDirection together; its result is
                // returned as is.
                return usbSerialPort.setGpioDirection(index, enable, dir);
            } else {
                throw new UartLibException("the usbDevice isn't connected");
            }
        } else throw new Exception("Not support GPIO!");
    }

    public boolean setGPIOVal(UsbDevice usbDevice, int index, GPIO_VALUE val) throws Exception {
        if (isSupportGPIOFeature(usbDevice)) {
            UsbSerialPort usbSerialPort = connections.get(usbDevice);
            if (null != usbSerialPort) {
                // Sets the level of one pin through the port after the same support check; the
                // port's result is returned.
                return usbSerialPort.setGpioValue(index, val);
            } else {
                throw new UartLibException("the usbDevice isn't connected");
            }
        } else throw new Exception("Not support GPIO!");
    }

    public GPIO_VALUE getGPIOVal(UsbDevice usbDevice, int index) throws Exception {
        if (isSupportGPIOFeature(usbDevice)) {
            UsbSerialPort usbSerialPort = connections.get(usbDevice);
            if (null != usbSerialPort) {
                // Reads the level of one pin through the port after the same support check.
                return usbSerialPort.getGpioValue(index);
            } else {
                throw new UartLibException("the usbDevice isn't connected");
            }
        } else throw new Exception("Not support GPIO!");
    }
}
