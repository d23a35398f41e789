/*
 * Stand-in for the host's USB connection to the reader stand-in (UsbReader): Robolectric's own
 * ShadowUsbDeviceConnection only writes bulk transfers into a pipe and never answers. Listed in
 * src/test/resources/robolectric.properties.
 */
package jp.dralenix.arrow.stub;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class ShadowReaderConnection {
    @RealObject private UsbDeviceConnection real;
    private UsbReader reader;
    private boolean closed;

    /** The reader while it is plugged in and this connection is open, else null. */
    private UsbReader reader() {
        if (reader == null) reader = UsbReader.of(ReflectionHelpers.<UsbDevice>getField(real, "mDevice"));
        return closed || !UsbReader.plugged.containsValue(reader) ? null : reader;
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return reader() != null;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return reader() != null;
    }

    @Implementation
    protected void close() {
        if (!closed && reader != null) reader.connections--;
        closed = true;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        UsbReader reader = reader();
        return reader == null ? -1 : reader.transfer(endpoint, buffer, offset, length);
    }
}
