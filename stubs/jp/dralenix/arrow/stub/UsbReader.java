/*
 * Stand-in for a USB FeliCa reader, which can't be had here. It is a UsbDevice with one interface
 * and a bulk IN and OUT endpoint (packet size 64), plugged and unplugged through the host's
 * ShadowUsbManager with the attach and detach broadcasts. ShadowReaderConnection hands it the bulk
 * transfers: it reads the frames the library writes and answers each command as the reader does,
 * speaking to the card in its field with the RF technology that the last InSetRF selected.
 */
package jp.dralenix.arrow.stub;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class UsbReader {
    static final byte[] ACK = {0, 0, (byte) 0xff, 0, (byte) 0xff, 0};
    /** device name -> the reader plugged under it */
    static final Map<String, UsbReader> plugged = new HashMap<>();
    /** The user's answer when the system asks to let the app use a reader. */
    public static boolean userAllows = true;

    public final UsbDevice device;
    final UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
    final UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
    /** The card in the field (a FelicaTag), or null. */
    public Object card;
    /** Connections opened and not yet closed. */
    public int connections;
    /** RF technology from the last InSetRF: 1 FeliCa, 2 Type A, 3 Type B. */
    int technology = 1;
    private final byte[] protocol = new byte[0x20];
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final Deque<byte[]> replies = new ArrayDeque<>();
    private int replyOffset;

    UsbReader(int vendorId, int productId) {
        String name = "/dev/bus/usb/001/" + (plugged.size() + 2);
        UsbInterface usbInterface = new UsbInterface(0, 0, "reader", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        usbInterface.setEndpoints(new Parcelable[] {in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0, 50);
        Class<?> serialReader = ReflectionHelpers.loadClass(UsbDevice.class.getClassLoader(), "android.hardware.usb.IUsbSerialReader");
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        device = ReflectionHelpers.callConstructor(UsbDevice.class,
                ClassParameter.from(String.class, name), ClassParameter.from(int.class, vendorId),
                ClassParameter.from(int.class, productId), ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                ClassParameter.from(String.class, "Sony"), ClassParameter.from(String.class, "reader"),
                ClassParameter.from(String.class, "1.00"),
                ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[] {configuration}),
                ClassParameter.from(serialReader, Proxy.newProxyInstance(serialReader.getClassLoader(), new Class<?>[] {serialReader}, (proxy, method, args) -> null)),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false));
    }

    /** Plugs a reader of the given USB id in, as the host does, with or without the app's permission. */
    public static UsbReader plug(int vendorId, int productId, boolean permitted) {
        UsbReader reader = new UsbReader(vendorId, productId);
        plugged.put(reader.device.getDeviceName(), reader);
        reader.attach(permitted);
        return reader;
    }

    /** Plugs this reader in again. */
    public void attach(boolean permitted) {
        Application app = RuntimeEnvironment.getApplication();
        plugged.put(device.getDeviceName(), this);
        ((ShadowUsbManager) Shadow.extract(app.getSystemService(UsbManager.class))).addOrUpdateUsbDevice(device, permitted);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    public void unplug() {
        Application app = RuntimeEnvironment.getApplication();
        plugged.remove(device.getDeviceName());
        ((ShadowUsbManager) Shadow.extract(app.getSystemService(UsbManager.class))).removeUsbDevice(device);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** Forgets the readers and the user's answer, for a new run of the host. */
    public static void reset() {
        plugged.clear();
        userAllows = true;
    }

    static UsbReader of(UsbDevice device) {
        return device == null ? null : plugged.get(device.getDeviceName());
    }

    /** One bulk transfer: OUT bytes are taken as written, IN bytes come from the queued replies. */
    int transfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            received.write(buffer, offset, length);
            while (takeFrame()) { }
            return length;
        }
        byte[] reply = replies.peek();
        if (reply == null) return -1;
        int n = Math.min(length, reply.length - replyOffset);
        System.arraycopy(reply, replyOffset, buffer, offset, n);
        replyOffset += n;
        if (replyOffset == reply.length) {
            replies.poll();
            replyOffset = 0;
        }
        return n;
    }

    /** Takes one whole frame from the bytes written, if there is one, and answers it. */
    private boolean takeFrame() {
        byte[] b = received.toByteArray();
        int used;
        if (b.length >= 6 && Arrays.equals(Arrays.copyOf(b, 6), ACK)) {
            // The host's ACK cancels the command under way: nothing queued is sent.
            replies.clear();
            replyOffset = 0;
            used = 6;
        } else if (b.length >= 8 && (b[3] & b[4] & 0xff) == 0xff) {
            int length = (b[5] & 0xff) | (b[6] & 0xff) << 8;
            used = 8 + length + 2;
            if (b.length < used) return false;
            answer(Arrays.copyOfRange(b, 8, 8 + length));
        } else {
            return false;
        }
        received.reset();
        received.write(b, used, b.length - used);
        return true;
    }

    private void answer(byte[] data) {
        int command = data[1] & 0xff;
        Bytes reply = new Bytes().add(0xD7, command + 1);
        switch (command) {
            case 0x28: // GetCommandType: command type 0 supported
                reply.add(0, 0, 0, 0, 0, 0, 0, 0x01);
                break;
            case 0x2A: // SetCommandType
            case 0x06: // SwitchRF
                reply.add(0);
                break;
            case 0x00: // InSetRF: the transmit setting names the technology
                technology = data[2];
                reply.add(0);
                break;
            case 0x02: // InSetProtocol
                for (int i = 2; i + 1 < data.length; i += 2) protocol[data[i]] = data[i + 1];
                reply.add(0);
                break;
            case 0x26: // InGetProtocol
                for (int i = 2; i < data.length; i++) reply.add(data[i], protocol[data[i]]);
                break;
            case 0x04: { // InCommRF
                byte[] answer = rf(Arrays.copyOfRange(data, 4, data.length));
                if (answer == null) reply.add(0x80, 0, 0, 0);
                else reply.add(0, 0, 0, 0, 0x08).add(answer);
                break;
            }
            default:
                return;
        }
        replies.add(ACK);
        replies.add(frame(reply.get()));
    }

    /** The card's answer to one RF frame, or null when none comes. */
    private byte[] rf(byte[] payload) {
        if (technology == 1 && card instanceof FelicaTag) return ((FelicaTag) card).answer(payload);
        return null;
    }

    private static byte[] frame(byte[] data) {
        int sum = 0;
        for (byte d : data) sum += d;
        int lo = data.length & 0xff, hi = data.length >> 8;
        return new Bytes().add(0, 0, 0xff, 0xff, 0xff, lo, hi, -(lo + hi) & 0xff).add(data).add(-sum & 0xff, 0).get();
    }
}
