/*
 * Turns an opened UsbDevice into a ChipDescriptor and picks its driver. createChip walks the
 * interfaces in order and pairs each COMM-class interface with the next vendor or CDC-data
 * interface to form one port. It gives up on the whole device if any port lacks an endpoint.
 */
package cn.zenmerel.uartlib.chipImpl;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import cn.zenmerel.uartlib.chip.ChipDescriptor;
import cn.zenmerel.uartlib.chipImpl.type.ChipType2;
import cn.zenmerel.uartlib.chipImpl.type.ChipTypeDetector;

import java.util.ArrayList;
import java.util.List;

/**
 * 根据芯片类型和设备的接口创建芯片描述与驱动
 */
public final class ChipFactory {

    private ChipFactory() {
    }

    /**
     * CH341 布局：一个厂商类接口含 bulk 收发与中断端点，一个串口；
     * CDC 布局：每个通信接口（中断端点）后跟一个数据接口（bulk 收发），每对一个串口
     *
     * @return 类型未知或缺少端点时返回 null
     */
    public static ChipDescriptor createChip(UsbDeviceConnection connection, UsbDevice usbDevice) {
        ChipType2 chipType = ChipTypeDetector.getCachedOrDetectChipType(connection, usbDevice);
        if (chipType == null) return null;
        List<ChipDescriptor.PortInfo> ports = new ArrayList<>();
        UsbInterface commInterface = null;
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            UsbInterface usbInterface = usbDevice.getInterface(i);
            int interfaceClass = usbInterface.getInterfaceClass();
            // A second COMM interface seen before any data interface replaces the first.
            if (interfaceClass == UsbConstants.USB_CLASS_COMM) {
                commInterface = usbInterface;
            } else if (interfaceClass == UsbConstants.USB_CLASS_VENDOR_SPEC || interfaceClass == UsbConstants.USB_CLASS_CDC_DATA) {
                // Example: interfaces COMM 0, DATA 1, COMM 2, DATA 3 give port 0 from 0 and 1 and
                // port 1 from 2 and 3. A lone vendor interface holding bulk IN, bulk OUT and
                // interrupt IN gives port 0 with a null interrupt interface.
                UsbEndpoint intEndpoint = findEndpoint(commInterface != null ? commInterface : usbInterface, UsbConstants.USB_ENDPOINT_XFER_INT, UsbConstants.USB_DIR_IN);
                UsbEndpoint bulkIn = findEndpoint(usbInterface, UsbConstants.USB_ENDPOINT_XFER_BULK, UsbConstants.USB_DIR_IN);
                UsbEndpoint bulkOut = findEndpoint(usbInterface, UsbConstants.USB_ENDPOINT_XFER_BULK, UsbConstants.USB_DIR_OUT);
                // One incomplete port makes the whole result null instead of being skipped.
                if (intEndpoint == null || bulkIn == null || bulkOut == null) return null;
                ports.add(new ChipDescriptor.PortInfo(ports.size(), commInterface, intEndpoint, usbInterface, bulkIn, bulkOut));
                // Cleared so that each COMM interface pairs with one data interface only.
                commInterface = null;
            }
        }
        return ports.isEmpty() ? null : new ChipDescriptor(chipType, ports);
    }

    private static UsbEndpoint findEndpoint(UsbInterface usbInterface, int type, int direction) {
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            // The first endpoint matching both type and direction wins.
            if (endpoint.getType() == type && endpoint.getDirection() == direction) {
                return endpoint;
            }
        }
        return null;
    }

    /**
     * CH341 用厂商请求驱动，其余芯片用 CDC 驱动
     */
    public static SerialDriver createDriver(ChipType2 chipType) {
        // Any other type, null included, gets CdcDriver.
        return chipType == ChipType2.CHIP_CH341 ? new CH341Driver() : new CdcDriver();
    }
}
