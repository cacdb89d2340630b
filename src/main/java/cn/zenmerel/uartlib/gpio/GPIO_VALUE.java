/*
 * Two logic levels a GPIO pin can be read at or driven to.
 */
package cn.zenmerel.uartlib.gpio;

/**
 * GPIO 电平
 */
public enum GPIO_VALUE {
    LOW,
    HIGH
}
