/*
 * Formats bytes as uppercase two-digit hex separated by spaces. For example, {0x0A, (byte) 0xFF}
 * with length 2 gives "0A FF".
 */
package cn.zenmerel.uartlib.util;

/**
 * 十六进制格式化
 */
public final class HexUtil {

    private HexUtil() {
    }

    /**
     * 前 length 个字节转为以空格分隔的十六进制串
     */
    public static String bytes2Hex(byte[] data, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(String.format("%02X ", data[i]));
        }
        return sb.toString().trim();
    }
}
