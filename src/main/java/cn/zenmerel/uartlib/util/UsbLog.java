/*
 * Writes library log lines under one tag. Info and warning lines always go out; debug lines go out
 * only while WCHUARTManager.isDebugMode() is true, and the mode is checked on every call.
 */
package cn.zenmerel.uartlib.util;

import android.util.Log;

import cn.zenmerel.uartlib.WCHUARTManager;

/**
 * 日志输出，debug 日志只在调试模式下输出
 */
public final class UsbLog {

    private static final String TAG = "uartlib";

    private UsbLog() {
    }

    public static void log(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void warn(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void debug(String msg) {
        if (WCHUARTManager.isDebugMode()) {
            Log.d(TAG, String.valueOf(msg));
        }
    }
}
