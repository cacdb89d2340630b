/*
 * Works out which USB serial chip a device carries: a vendor/product ID table is consulted first,
 * then a per-process cache, and only then a vendor control-in request whose reply bytes are
 * decoded, sometimes followed by a second request. detectChipType parses the first reply and hands
 * ambiguous replies to resolveChipTypeFromBytes (decoded by the version byte) or to
 * resolveChipType2FromByte (decoded by the sub-type byte). getCachedOrDetectChipType stores only
 * non-null probe results in typeCache, keyed by the UsbDevice, and evictCachedType removes an
 * entry so the next call probes again. getChipType reads the table and the cache but sends nothing
 * to the device.
 */
package cn.zenmerel.uartlib.chipImpl.type;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import cn.zenmerel.uartlib.chipImpl.UsbControl;
import cn.zenmerel.uartlib.util.HexUtil;
import cn.zenmerel.uartlib.util.UsbLog;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 芯片类型检测工具
 */
public class ChipTypeDetector {

    /**
     * Request code of the first probe in detectChipType; the reply's length and bytes decide which
     * decoding path is taken.
     */
    private static final int GET_CHIP_TYPE_REQUEST = 0x5f;
    /**
     * Request code of the follow-up probe, sent only for the sub-type bytes 0x08 and 0x09 in
     * resolveChipType2FromByte.
     */
    private static final byte GET_CHIP_TYPE2_REQUEST = (byte) 0xA9;

    /**
     * 探测得到的芯片类型缓存（仅在本进程内）
     */
    private static ConcurrentHashMap<UsbDevice, ChipType2> typeCache = new ConcurrentHashMap<>();

    /**
     * 只返回已知芯片类型，如果不存在返回null
     */
    private static ChipType2 getChipTypeByIds(UsbDevice usbDevice) {
        // Both public lookups try this first, so a table hit bypasses both the cache and any
        // probe.
        return ChipTypeRegistry.lookup(usbDevice.getVendorId(), usbDevice.getProductId());
    }

    /**
     * 按 VID/PID 查找芯片类型，否则返回缓存中的探测结果
     */
    public static ChipType2 getChipType(UsbDevice usbDevice) {
        ChipType2 detected;
        // Pure lookup with no USB traffic: a device that is not in the table and was never probed
        // successfully yields null.
        if ((detected = getChipTypeByIds(usbDevice)) != null) {
            return detected;
        }
        return typeCache.get(usbDevice);
    }

    /**
     * 厂商参数表优先；否则读 {@link #typeCache}；未命中则调用 {@link #detectChipType} 探测并仅在本进程内缓存。
     */
    public static ChipType2 getCachedOrDetectChipType(UsbDeviceConnection connection, UsbDevice usbDevice) {
        ChipType2 type;
        if ((type = getChipTypeByIds(usbDevice)) != null) {
            return type;
        }
        // The map is concurrent, so no lock is taken; two threads that miss at the same moment may
        // both probe, and the later put wins.
        if ((type = typeCache.get(usbDevice)) != null) {
            return type;
        }
        type = detectChipType(connection, usbDevice);
        // Only non-null results are cached, so a failed or unrecognised probe is retried on the
        // next call.
        if (type != null) {
            typeCache.put(usbDevice, type);
        }
        return type;
    }

    /**
     * 清除设备的缓存类型
     */
    public static void evictCachedType(UsbDevice device) {
        typeCache.remove(device);
    }

    /**
     * 通过厂商控制请求探测芯片类型，CH9143 按 VID/PID 直接识别
     */
    public static ChipType2 detectChipType(UsbDeviceConnection connection, UsbDevice usbDevice) {
        // This ID pair goes straight to CH9143 before any control transfer is sent.
        if (usbDevice.getVendorId() == 0x1A86 && usbDevice.getProductId() == 0x55D6) {
            return ChipType2.CHIP_CH9143;
        }

        ChipType2 chipType = null;
        byte[] response = new byte[8];
        // Reads into an 8-byte array; the returned length, not the array size, drives every later
        // branch.
        int len = UsbControl.controlIn(
                connection,
                GET_CHIP_TYPE_REQUEST,
                0,
                0,
                response, 200
        );
        // A failed transfer (negative length) or a one-byte reply is treated as undetectable and
        // gives null, which getCachedOrDetectChipType does not cache.
        if (len <= 1) {
            return null;
        } else {
            UsbLog.debug("try get chip type #1:" + HexUtil.bytes2Hex(response, len));
        }
        byte firstByte = response[0];
        byte subType = response[1];
        // Read even when len is 2, but only the len == 3 or 5 branch uses it.
        byte versionData = response[2];
        // Compared unsigned: a first byte of 0x80 is negative as a Java byte but counts as 128
        // here; any first byte below 0x40 gives CH341 whatever the reply length.
        if ((firstByte & 0xFF) >= 0x40) {
            // Only lengths 2, 3 and 5 are decoded; a reply of 4 or 6 to 8 bytes whose first byte
            // is 0x40 or more falls through with chipType still null.
            if (len == 2) {
                // 两字节响应
                if (subType == 0x00) {
                    chipType = ChipType2.CHIP_CH341;
                } else {
                    int st = subType & 0xFF;
                    if (st == 0xC0) {
                        chipType = ChipType2.CHIP_CH344L;
                    } else if (st == 0xC1) {
                        chipType = ChipType2.CHIP_CH344Q;
                    } else {
                        chipType = resolveChipType2FromByte(connection, subType);
                    }
                }
            } else if (len == 3 || len == 5) {
                // The top five bits select the family, e.g. versionData 0x42 gives 0x40; with a
                // 5-byte reply that means CH9104L, while a 3-byte reply goes to
                // resolveChipTypeFromBytes.
                int family = versionData & 0xF8;
                if (family == 0x40 && len == 5) {
                    chipType = ChipType2.CHIP_CH9104L;
                } else if (family == 0x30 && len == 5) {
                    // For a 5-byte reply, family 0x30 is CH344L, so the 0x30 case in
                    // resolveChipTypeFromBytes (the CH9101 variants) is reached only by 3-byte
                    // replies; e.g. versionData 0x31 gives CH344L at length 5 and CH9101H at
                    // length 3.
                    chipType = ChipType2.CHIP_CH344L;
                } else {
                    return resolveChipTypeFromBytes(firstByte, subType, versionData);
                }
            }
        } else {
            return ChipType2.CHIP_CH341;
        }

        return chipType;
    }

    /**
     * 根据探测响应中的版本字节查找芯片类型
     */
    static ChipType2 resolveChipTypeFromBytes(byte firstByte, byte subType, byte versionData) {
        ChipType2 chipType = null;
        // The upper five bits pick the family and the low two bits pick the variant; e.g. 0x29
        // gives family 0x28 and variant 1, hence CH343K. Family 0x08, unlisted families and
        // unlisted variants return null.
        switch (versionData & 0xF8) {
            case 0x08:
                break;
            case 0x10:
                // e.g. 0x10 gives CH344L, and 0x11 to 0x13 give CH344Q.
                chipType = (versionData & 3) == 0 ? ChipType2.CHIP_CH344L : ChipType2.CHIP_CH344Q;
                break;
            case 0x18:
                chipType = ChipType2.CHIP_CH347T;
                break;
            case 0x20:
                switch (versionData & 3) {
                    case 0:
                        chipType = ChipType2.CHIP_CH342F;
                        break;
                    case 1:
                        chipType = ChipType2.CHIP_CH342GJ;
                        break;
                    default:
                        chipType = ChipType2.CHIP_CH342K;
                        break;
                }
                break;
            case 0x28:
                switch (versionData & 3) {
                    case 0:
                        chipType = ChipType2.CHIP_CH343GP;
                        break;
                    case 1:
                        chipType = ChipType2.CHIP_CH343K;
                        break;
                    case 2:
                        chipType = ChipType2.CHIP_CH343J;
                        break;
                    default:
                        chipType = ChipType2.CHIP_CH343G_AUTOBAUD;
                        break;
                }
                break;
            case 0x30:
                switch (versionData & 3) {
                    case 0:
                        chipType = ChipType2.CHIP_CH9101U;
                        break;
                    case 1:
                        chipType = ChipType2.CHIP_CH9101H;
                        break;
                    default:
                        chipType = ChipType2.CHIP_CH9101RY;
                        break;
                }
                break;
            case 0x38:
                switch (versionData & 3) {
                    case 0:
                        chipType = ChipType2.CHIP_CH9102F;
                        break;
                    case 1:
                        chipType = ChipType2.CHIP_CH9102X;
                        break;
                    default:
                        break;
                }
                break;
            // Families 0x40 and 0x48 map only variant 3 to CH9103M, and any other variant stays
            // null; at length 5, family 0x40 was already taken as CH9104L by the caller.
            case 0x40:
                switch (versionData & 3) {
                    case 3:
                        chipType = ChipType2.CHIP_CH9103M;
                        break;
                    default:
                        break;
                }
                break;
            case 0x48:
                switch (versionData & 3) {
                    case 3:
                        chipType = ChipType2.CHIP_CH9103M;
                        break;
                    default:
                        break;
                }
                break;
        }

        return chipType;
    }


    /**
     * 根据子类型字节查找芯片类型，部分取值需要二次探测
     */
    static ChipType2 resolveChipType2FromByte(UsbDeviceConnection connection, byte subType) {
        ChipType2 chipType = null;
        // Widened to an unsigned int so the switch can match hex constants; any value not listed
        // gives null.
        int value = subType & 0xFF;

        switch (value) {
            case 0x01:
                chipType = ChipType2.CHIP_CH343K;
                break;
            case 0x02:
                chipType = ChipType2.CHIP_CH343J;
                break;
            case 0x08: {
                byte[] data = new byte[8];
                // The second request is needed because sub-types 0x08 and 0x09 each cover several
                // chips that only the follow-up bytes tell apart.
                int resultLen = UsbControl.controlIn(connection, GET_CHIP_TYPE2_REQUEST, 0, 0, data, 200);
                // Logged only for a non-negative length, because that length is passed straight to
                // bytes2Hex.
                if (resultLen >= 0) {
                    UsbLog.debug("try get chip type #2:" + HexUtil.bytes2Hex(data, resultLen));
                }
                // Fewer than three bytes, including a failed transfer, gives null, even though the
                // CH343GP pattern checks only two bytes.
                if (resultLen < 3) return null;
                // Bytes are compared unsigned; any other pattern leaves chipType null, and two
                // different patterns both map to CH9101UH.
                if ((data[0] & 0xFF) == 0xA0 && (data[1] & 0xFF) == 0xC0) {
                    chipType = ChipType2.CHIP_CH343GP;
                } else if ((data[0] & 0xFF) == 0xE0 && (data[1] & 0xFF) == 0xB7 && (data[2] & 0xFF) == 0x40) {
                    chipType = ChipType2.CHIP_CH9102F;
                } else if ((data[0] & 0xFF) == 0x6C && (data[1] & 0xFF) == 0x88 && (data[2] & 0xFF) == 0x0C) {
                    chipType = ChipType2.CHIP_CH9101UH;
                } else if ((data[0] & 0xFF) == 0x0C && (data[1] & 0xFF) == 0xE7 && (data[2] & 0xFF) == 0x40) {
                    chipType = ChipType2.CHIP_CH9101UH;
                }
            }
            break;
            case 0x09: {
                byte[] data = new byte[8];
                int resultLen = UsbControl.controlIn(connection, GET_CHIP_TYPE2_REQUEST, 0, 0, data, 200);
                if (resultLen >= 0) {
                    UsbLog.debug("try get chip type #2:" + HexUtil.bytes2Hex(data, resultLen));
                }
                // Same length rule as in the 0x08 case; a pattern that does not match gives null.
                if (resultLen < 3) return null;
                if ((data[0] & 0xFF) == 0xE0 && (data[1] & 0xFF) == 0x6B && (data[2] & 0xFF) == 0x48) {
                    chipType = ChipType2.CHIP_CH9102X;
                } else if ((data[0] & 0xFF) == 0x48 && (data[1] & 0xFF) == 0x94 && (data[2] & 0xFF) == 0x0C) {
                    chipType = ChipType2.CHIP_CH9101N;
                }
            }
            break;
            case 0x41:
                chipType = ChipType2.CHIP_CH342K;
                break;
            case 0x48:
                chipType = ChipType2.CHIP_CH342F;
                break;
            case 0x18:
                chipType = ChipType2.CHIP_CH343G_AUTOBAUD;
                break;
            case 0x0A:
                chipType = ChipType2.CHIP_CH9101RY;
                break;
            case 0x4B:
                chipType = ChipType2.CHIP_CH9103M;
                break;
        }

        return chipType;
    }
}
