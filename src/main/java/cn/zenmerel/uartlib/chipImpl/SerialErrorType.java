/*
 * Order matters: the ordinals index the columns of SerialDriver's error counts.
 */
package cn.zenmerel.uartlib.chipImpl;

/**
 * 串口线路错误类型
 */
public enum SerialErrorType {
    OVERRUN,
    PARITY,
    FRAME
}
