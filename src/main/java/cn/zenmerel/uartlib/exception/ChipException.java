/*
 * Thrown by chip operations such as an out-of-range or unreadable GPIO.
 */
package cn.zenmerel.uartlib.exception;

/**
 * 芯片操作失败
 */
public class ChipException extends Exception {

    public ChipException(String message) {
        super(message);
    }
}
