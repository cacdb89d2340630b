/*
 * Immutable snapshot of one pin built by CdcDriver. enabled is true exactly when GpioManager gave
 * a direction, and value is the level read from the chip.
 */
package cn.zenmerel.uartlib.gpio;

/**
 * 一个 GPIO 的状态
 */
public class GPIO_Status {

    private final int pin;
    private final boolean enabled;
    private final GPIO_DIR direction;
    private final GPIO_VALUE value;

    public GPIO_Status(int pin, boolean enabled, GPIO_DIR direction, GPIO_VALUE value) {
        this.pin = pin;
        this.enabled = enabled;
        this.direction = direction;
        this.value = value;
    }

    public int getPin() {
        return pin;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public GPIO_DIR getDirection() {
        return direction;
    }

    public GPIO_VALUE getValue() {
        return value;
    }
}
