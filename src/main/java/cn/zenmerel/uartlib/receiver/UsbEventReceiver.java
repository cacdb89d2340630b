/*
 * Turns USB attach, detach and permission-result broadcasts into calls on one IUsbStateChange
 * listener, which must be set with setStateListener before any event is passed on.
 */
package cn.zenmerel.uartlib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import cn.zenmerel.uartlib.callback.IUsbStateChange;
import cn.zenmerel.uartlib.util.UsbPermissionUtil;

/**
 * 接收 Usb 插拔与权限广播，转交给监听者
 */
public class UsbEventReceiver extends BroadcastReceiver {

    private IUsbStateChange stateListener;

    public void setStateListener(IUsbStateChange stateListener) {
        this.stateListener = stateListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        // Without a listener every broadcast is dropped, including a permission answer, which does
        // not come again.
        if (stateListener == null) return;
        String action = intent.getAction();
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            stateListener.usbDeviceAttach(usbDevice);
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            stateListener.usbDeviceDetach(usbDevice);
        } else if (UsbPermissionUtil.ACTION_USB_PERMISSION.equals(action)) {
            // A permission intent that lacks the granted extra counts as refused. Actions other
            // than these three are ignored.
            stateListener.usbDevicePermission(usbDevice, intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        }
    }
}
