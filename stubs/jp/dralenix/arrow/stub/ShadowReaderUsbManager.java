/*
 * Stand-in for the host's part in UsbManager that Robolectric leaves out: requestPermission asks
 * the user (UsbReader.userAllows is the answer) and broadcasts it to the PendingIntent, and
 * openDevice counts the reader's open connections. Listed in src/test/resources/robolectric.properties.
 */
package jp.dralenix.arrow.stub;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class ShadowReaderUsbManager extends ShadowUsbManager {
    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent intent) {
        boolean allowed = UsbReader.userAllows;
        if (allowed) grantPermission(device);
        try {
            intent.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                    .putExtra(UsbManager.EXTRA_DEVICE, device)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, allowed));
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    @Implementation
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        UsbReader reader = UsbReader.of(device);
        if (reader == null) return null;
        reader.connections++;
        return super.openDevice(device);
    }
}
