/*
 * Lists the attached USB devices whose vendor and product IDs are in VidPidRegistry, and asks the
 * system for access to one of them. The answer comes back as an ACTION_USB_PERMISSION broadcast,
 * which UsbEventReceiver handles.
 */
package cn.zenmerel.uartlib.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import cn.zenmerel.uartlib.chipImpl.type.VidPidRegistry;

import java.util.ArrayList;

/**
 * 设备枚举与权限申请
 */
public final class UsbPermissionUtil {

    /**
     * Must match the action UsbEventReceiver checks, or the permission answer reaches no listener.
     */
    public static final String ACTION_USB_PERMISSION = "cn.zenmerel.uartlib.permission";

    private UsbPermissionUtil() {
    }

    /**
     * 已插入且 VID/PID 已知的设备
     */
    public static ArrayList<UsbDevice> listDevices(UsbManager usbManager) {
        ArrayList<UsbDevice> devices = new ArrayList<>();
        for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
            if (VidPidRegistry.contains(usbDevice.getVendorId(), usbDevice.getProductId())) {
                devices.add(usbDevice);
            }
        }
        return devices;
    }

    public static boolean hasPermission(UsbManager usbManager, UsbDevice usbDevice) {
        return usbManager.hasPermission(usbDevice);
    }

    /**
     * 结果由系统以 {@link #ACTION_USB_PERMISSION} 广播返回，PendingIntent 须可变以便系统填入设备与结果
     */
    public static void requestPermission(UsbManager usbManager, Context context, UsbDevice usbDevice, int requestCode) {
        // setPackage limits the broadcast to this app.
        Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
        // requestCode is part of the PendingIntent's identity, so different codes give different
        // PendingIntents.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_MUTABLE);
        usbManager.requestPermission(usbDevice, pendingIntent);
    }
}
