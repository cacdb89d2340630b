/*
 * Listener SerialDriver calls with modem line changes and with each counted overrun, parity or
 * frame error.
 */
package cn.zenmerel.uartlib.callback;

/**
 * Modem 线路状态与线路错误回调
 */
public interface IModemStatus {

    void onStatusChanged(int serialNumber, boolean isDCDRaised, boolean isDSRRaised, boolean isCTSRaised, boolean isRINGRaised);

    void onOverrunError(int serialNumber);

    void onParityError(int serialNumber);

    void onFrameError(int serialNumber);
}
