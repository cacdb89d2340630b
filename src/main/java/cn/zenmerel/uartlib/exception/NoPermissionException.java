/*
 * Checked exception carrying a message for a missing device permission.
 */
package cn.zenmerel.uartlib.exception;

/**
 * 没有设备权限
 */
public class NoPermissionException extends Exception {

    public NoPermissionException(String message) {
        super(message);
    }
}
