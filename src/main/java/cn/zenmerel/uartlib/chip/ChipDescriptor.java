/*
 * Holds what ChipFactory found on one opened device: the chip type and, per serial port, the USB
 * interfaces and endpoints used to reach it. It is built once, then read by the drivers and by
 * EndpointUtil. Every getter returns the stored reference, so the port list is the same object
 * passed to the constructor. Port numbers match list positions because ChipFactory gives each new
 * port the current list size.
 */
package cn.zenmerel.uartlib.chip;

import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import cn.zenmerel.uartlib.chipImpl.type.ChipType2;

import java.util.List;

/**
 * 芯片类型及其串口的接口与端点
 */
public class ChipDescriptor {

    private final ChipType2 chipType;
    private final List<PortInfo> serialPorts;

    public ChipDescriptor(ChipType2 chipType, List<PortInfo> serialPorts) {
        this.chipType = chipType;
        this.serialPorts = serialPorts;
    }

    public ChipType2 getChipType() {
        return chipType;
    }

    public List<PortInfo> getSerialPorts() {
        return serialPorts;
    }

    /**
     * Drivers size their per-port arrays from this in setChip and init, so the list must not grow
     * or shrink afterwards.
     */
    public int getPortCount() {
        return serialPorts.size();
    }

    /**
     * 一个串口：可选的中断接口与端点，数据接口及其收发端点
     */
    public static class PortInfo {

        /**
         * The port's index in the list, which EndpointUtil reports back and the drivers use as an
         * array index.
         */
        private final int serialNumber;
        private final UsbInterface intInterface;
        private final UsbEndpoint intEndpoint;
        private final UsbInterface bulkInterface;
        private final UsbEndpoint bulkEndpoint;
        private final UsbEndpoint bulkOutEndpoint;

        public PortInfo(int serialNumber, UsbInterface intInterface, UsbEndpoint intEndpoint,
                        UsbInterface bulkInterface, UsbEndpoint bulkEndpoint, UsbEndpoint bulkOutEndpoint) {
            this.serialNumber = serialNumber;
            this.intInterface = intInterface;
            this.intEndpoint = intEndpoint;
            this.bulkInterface = bulkInterface;
            this.bulkEndpoint = bulkEndpoint;
            this.bulkOutEndpoint = bulkOutEndpoint;
        }

        public int getSerialNumber() {
            return serialNumber;
        }

        /**
         * @return 中断接口，与数据接口相同或没有时为 null
         */
        public UsbInterface getIntInterface() {
            return intInterface;
        }

        /**
         * @return 中断 IN 端点，可能为 null
         */
        public UsbEndpoint getIntEndpoint() {
            return intEndpoint;
        }

        public UsbInterface getBulkInterface() {
            return bulkInterface;
        }

        /**
         * @return 接收数据的 bulk IN 端点
         */
        public UsbEndpoint getBulkEndpoint() {
            return bulkEndpoint;
        }

        public UsbEndpoint getBulkOutEndpoint() {
            return bulkOutEndpoint;
        }
    }
}
