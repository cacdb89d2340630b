package cn.zenmerel.uartlib.standin;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the system's USB permission dialog (the host, not rebuilt): keeps the PendingIntent of each
 * request, and {@link #answer} does what the system does when the user answers.
 */
@Implements(UsbManager.class)
public class ShadowPermissionDialog extends ShadowUsbManager {

    private final Map<UsbDevice, PendingIntent> requests = new HashMap<>();

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
        // Only stores the intent, even for a device already permitted, which Android answers at
        // once; here only answer sends it.
        requests.put(device, pendingIntent);
    }

    /** The user's answer: grants the permission or not, and sends the request's PendingIntent with the device and the result. */
    public void answer(UsbDevice device, boolean granted) throws PendingIntent.CanceledException {
        if (granted) grantPermission(device);
        Intent result = new Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
        requests.remove(device).send(RuntimeEnvironment.getApplication(), 0, result);
    }
}
