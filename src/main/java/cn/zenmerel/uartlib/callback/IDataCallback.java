package cn.zenmerel.uartlib.callback;

/**
 * 数据接收回调，注册后接收到的数据不再进入缓冲区
 */
public interface IDataCallback {

    /**
     * @param serialNumber 串口号
     * @param data         接收到的数据
     * @param length       有效数据长度
     */
    void onData(int serialNumber, byte[] data, int length);
}
