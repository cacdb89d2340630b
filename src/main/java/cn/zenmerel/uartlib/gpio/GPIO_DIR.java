/*
 * Pin direction; CdcDriver sends OUT as bit 0 of the direction request index.
 */
package cn.zenmerel.uartlib.gpio;

/**
 * GPIO 方向
 */
public enum GPIO_DIR {
    IN,
    OUT
}
