/*
 * Stand-in for the system's USB permission dialog: a Robolectric shadow of UsbManager (extending
 * Robolectric's ShadowUsbManager, so devices are still plugged in and granted through it),
 * registered by the tests with @Config(shadows = ...). When the app asks for access to a card
 * terminal (CardTerminal), the user answers as the terminal's userAllows setting says: allowed
 * grants the permission; either way the app's PendingIntent is sent with
 * UsbManager.EXTRA_PERMISSION_GRANTED and the device, as the system does. Requests for other
 * devices are not answered, as when the user leaves the dialog open.
 */
package app.stubs;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class UsbPermissionDialog extends ShadowUsbManager {
    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        CardTerminal terminal = CardTerminal.PLUGGED.get(device.getDeviceName());
        if (terminal == null) return;
        boolean allowed = terminal.userAllows;
        if (allowed) grantPermission(device);
        try {
            pi.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                    .putExtra(UsbManager.EXTRA_DEVICE, device)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, allowed));
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }
}
