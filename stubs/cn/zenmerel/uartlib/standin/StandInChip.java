package cn.zenmerel.uartlib.standin;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;

import cn.zenmerel.uartlib.chipImpl.CdcDriver;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the USB chip (a device, not rebuilt): builds UsbDevices with the CH341 or the CDC layout,
 * answers their control requests as the wire facts say, keeps and decodes what they set, and loops each
 * port back like a loopback plug (TX to RX, DTR to DSR and DCD, RTS to CTS). Only the probe answers and
 * the GPIO count are the model's identity; every other reply is computed from what was sent.
 */
public final class StandInChip {

    /** The models: PID under VID 0x1A86, port count, answers to request 0x5F and 0xA9, GPIO count. */
    public enum Model {
        CH340(0x7523, 1, new byte[]{0x31, 0x00}, null, 0),
        CH9102F(0x55D4, 1, new byte[]{0x40, 0x08}, new byte[]{(byte) 0xE0, (byte) 0xB7, 0x40}, 4),
        CH342F(0x55D2, 2, new byte[]{0x40, 0x48}, null, 0),
        CH344Q(0x55D5, 4, new byte[]{0x40, (byte) 0xC1}, null, 0);

        final int pid;
        final int ports;
        final byte[] probe;
        final byte[] probe2;
        final int gpioCount;

        Model(int pid, int ports, byte[] probe, byte[] probe2, int gpioCount) {
            this.pid = pid;
            this.ports = ports;
            this.probe = probe;
            this.probe2 = probe2;
            this.gpioCount = gpioCount;
        }
    }

    /** Line errors a host can put on a port, as the CDC SERIAL_STATE bits that report them. */
    public enum LineError {
        FRAMING(0x10), PARITY(0x20), OVERRUN(0x40);

        final int bit;

        LineError(int bit) {
            this.bit = bit;
        }
    }

    /** One port's decoded settings and its loopback queues. */
    public static final class Port {
        public volatile int baud;
        public volatile int dataBits;
        public volatile int stopBits;
        /** 0 none, 1 odd, 2 even, 3 mark, 4 space */
        public volatile int parity;
        public volatile boolean dtr;
        public volatile boolean rts;
        public volatile boolean breakOn;
        final LinkedBlockingDeque<byte[]> rx = new LinkedBlockingDeque<>();
        final LinkedBlockingDeque<byte[]> status = new LinkedBlockingDeque<>();
        int commInterface;
    }

    private static final Map<UsbDevice, StandInChip> chips = new ConcurrentHashMap<>();
    private static int deviceCount = 0;

    public final Model model;
    public final UsbDevice device;
    private final Port[] ports;
    /** endpoint address to port number */
    private final Map<Integer, Integer> endpointPorts = new HashMap<>();
    private final int[] registers = new int[256];
    private final boolean[] gpioEnabled;
    private final boolean[] gpioOut;
    private final boolean[] gpioHigh;

    /** Connections opened to this chip and not yet closed. */
    public final AtomicInteger openConnections = new AtomicInteger();

    /** The timeout of the last IN transfer the host asked for. */
    public volatile int lastReadTimeout;

    private StandInChip(Model model, int vendorId, int productId) {
        this.model = model;
        ports = new Port[model.ports];
        gpioEnabled = new boolean[model.gpioCount];
        gpioOut = new boolean[model.gpioCount];
        gpioHigh = new boolean[model.gpioCount];
        registers[0x05] = 0x01;
        UsbInterface[] interfaces;
        if (model == Model.CH340) {
            ports[0] = new Port();
            interfaces = new UsbInterface[]{usbInterface(0, 0xFF, endpoint(0x82, 2, 0), endpoint(0x02, 2, 0), endpoint(0x81, 3, 0))};
        } else {
            interfaces = new UsbInterface[model.ports * 2];
            for (int i = 0; i < model.ports; i++) {
                ports[i] = new Port();
                ports[i].commInterface = 2 * i;
                interfaces[2 * i] = usbInterface(2 * i, 0x02, endpoint(0x81 + 3 * i, 3, i));
                interfaces[2 * i + 1] = usbInterface(2 * i + 1, 0x0A, endpoint(0x82 + 3 * i, 2, i), endpoint(0x03 + 3 * i, 2, i));
            }
        }
        UsbConfiguration configuration = new UsbConfiguration(1, "stand-in", 0x80, 50);
        configuration.setInterfaces(interfaces);
        String name = String.format("/dev/bus/usb/001/%03d", ++deviceCount);
        device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "stand-in", model.name(), "1.0",
                new UsbConfiguration[]{configuration}, null, false, false, false, false, false).build(new IUsbSerialReader.Default());
        chips.put(device, this);
    }

    /** A new stand-in chip of this model; attach its {@link #device} to the UsbManager as a host would. */
    public static StandInChip create(Model model) {
        return new StandInChip(model, 0x1A86, model.pid);
    }

    /** The same under a VID/PID of the caller's own. */
    public static StandInChip create(Model model, int vendorId, int productId) {
        return new StandInChip(model, vendorId, productId);
    }

    public static StandInChip of(UsbDevice device) {
        return chips.get(device);
    }

    public Port port(int port) {
        return ports[port];
    }

    private UsbEndpoint endpoint(int address, int type, int port) {
        endpointPorts.put(address, port);
        return new UsbEndpoint(address, type, 64, 1);
    }

    private static UsbInterface usbInterface(int id, int interfaceClass, UsbEndpoint... endpoints) {
        UsbInterface usbInterface = new UsbInterface(id, 0, null, interfaceClass, 0, 0);
        usbInterface.setEndpoints(endpoints);
        return usbInterface;
    }

    /** A line error seen on the port's RX line, reported in a SERIAL_STATE notification (the CH341 has no such report). */
    public void injectLineError(int port, LineError error) {
        if (model != Model.CH340) sendStatus(ports[port], error.bit);
    }

    synchronized int control(int requestType, int request, int value, int index, byte[] buffer, int length) {
        boolean cdc = model != Model.CH340;
        if (requestType == 0xC0) {
            if (request == 0x5F) return answer(model.probe, buffer, length);
            if (request == 0xA9 && model.probe2 != null) return answer(model.probe2, buffer, length);
            if (request == 0x95 && !cdc) {
                return answer(new byte[]{(byte) registers[value & 0xFF], (byte) registers[value >> 8 & 0xFF]}, buffer, length);
            }
            if (request == CdcDriver.REQ_GPIO_COUNT && model.gpioCount > 0) {
                return answer(new byte[]{(byte) model.gpioCount}, buffer, length);
            }
            if (request == CdcDriver.REQ_GPIO_GET && value < model.gpioCount) {
                return answer(new byte[]{(byte) (gpioHigh[value] ? 1 : 0)}, buffer, length);
            }
        } else if (requestType == 0x40) {
            if (request == 0xA1 && !cdc) return 0;
            if (request == 0x9A && !cdc) {
                registers[value & 0xFF] = index & 0xFF;
                registers[value >> 8 & 0xFF] = index >> 8 & 0xFF;
                decodeRegisters(ports[0]);
                return 0;
            }
            if (request == 0xA4 && !cdc) return setLines(ports[0], (value & 0x20) == 0, (value & 0x40) == 0);
            if (request == CdcDriver.REQ_GPIO_DIRECTION && value < model.gpioCount) {
                gpioEnabled[value] = (index & 0x100) != 0;
                gpioOut[value] = gpioEnabled[value] && (index & 1) != 0;
                return 0;
            }
            if (request == CdcDriver.REQ_GPIO_SET && value < model.gpioCount && gpioOut[value]) {
                gpioHigh[value] = (index & 1) != 0;
                return 0;
            }
        } else if (requestType == 0x21 && cdc) {
            for (Port port : ports) {
                if (port.commInterface != index) continue;
                if (request == 0x20 && length >= 7) {
                    port.baud = buffer[0] & 0xFF | (buffer[1] & 0xFF) << 8 | (buffer[2] & 0xFF) << 16 | (buffer[3] & 0xFF) << 24;
                    // bCharFormat 1, which CDC defines as 1.5 stop bits, is stored as 1 here; only
                    // 2 gives 2.
                    port.stopBits = buffer[4] == 2 ? 2 : 1;
                    port.parity = buffer[5];
                    port.dataBits = buffer[6];
                    return 7;
                }
                if (request == 0x22) return setLines(port, (value & 0x01) != 0, (value & 0x02) != 0);
                if (request == 0x23) {
                    // Any nonzero wValue leaves the break on until a 0 arrives, unlike CDC
                    // SEND_BREAK, where wValue is a length in milliseconds and only 0xFFFF holds
                    // the break until it is cleared.
                    port.breakOn = value != 0;
                    return 0;
                }
            }
        }
        // Any request not matched above fails with -1. This includes CDC GET_LINE_CODING (type
        // 0xA1), which a CDC device that accepts SET_LINE_CODING answers with the 7 bytes last
        // set.
        return -1;
    }

    private static int answer(byte[] reply, byte[] buffer, int length) {
        int n = Math.min(reply.length, length);
        System.arraycopy(reply, 0, buffer, 0, n);
        return n;
    }

    /** Register pair 0x1312 is the baud divisor, 0x18 the LCR, 0x05 and the LCR's TX bit the break. */
    private void decodeRegisters(Port port) {
        int prescale = registers[0x12];
        int ps = prescale & 0x03;
        int fact = prescale >> 2 & 0x01;
        int div = 256 - registers[0x13];
        port.baud = Math.round(48000000f / ((1 << (12 - 3 * ps - fact)) * div));
        int lcr = registers[0x18];
        port.dataBits = (lcr & 0x03) + 5;
        port.stopBits = (lcr & 0x04) != 0 ? 2 : 1;
        port.parity = (lcr & 0x08) == 0 ? 0 : (lcr >> 4 & 0x03) + 1;
        port.breakOn = (registers[0x05] & 0x01) == 0 && (lcr & 0x40) == 0;
    }

    private int setLines(Port port, boolean dtr, boolean rts) {
        boolean changed = port.dtr != dtr || port.rts != rts;
        port.dtr = dtr;
        port.rts = rts;
        if (changed) sendStatus(port, 0);
        return 0;
    }

    /** The CH341 status packet (byte 2 inverted) or the CDC SERIAL_STATE notification for the port's lines. */
    private void sendStatus(Port port, int errorBits) {
        if (model == Model.CH340) {
            int lines = (port.rts ? 0x01 : 0) | (port.dtr ? 0x02 | 0x08 : 0);
            port.status.add(new byte[]{0, 0, (byte) ~lines, 0});
        } else {
            int bitmap = (port.dtr ? 0x01 | 0x02 : 0) | errorBits;
            port.status.add(new byte[]{(byte) 0xA1, 0x20, 0, 0, (byte) port.commInterface, 0, 2, 0, (byte) bitmap, 0});
        }
    }

    /** OUT: loops the bytes back to the port's RX. IN: waits up to the timeout, -1 when nothing came. */
    int bulk(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        Port port = ports[endpointPorts.get(endpoint.getAddress())];
        if ((endpoint.getAddress() & 0x80) == 0) {
            port.rx.add(Arrays.copyOfRange(buffer, offset, offset + length));
            return length;
        }
        lastReadTimeout = timeout;
        LinkedBlockingDeque<byte[]> queue = endpoint.getType() == 3 ? port.status : port.rx;
        try {
            byte[] data = queue.pollFirst(timeout > 0 ? timeout : Long.MAX_VALUE, TimeUnit.MILLISECONDS);
            if (data == null) return -1;
            int n = Math.min(data.length, length);
            System.arraycopy(data, 0, buffer, offset, n);
            if (n < data.length) queue.addFirst(Arrays.copyOfRange(data, n, data.length));
            return n;
        } catch (InterruptedException e) {
            return -1;
        }
    }
}
