/*
 * Checked exception carrying only a message, for library-level failures.
 */
package cn.zenmerel.uartlib.exception;

/**
 * 库未初始化或设备未连接
 */
public class UartLibException extends Exception {

    public UartLibException(String message) {
        super(message);
    }
}
