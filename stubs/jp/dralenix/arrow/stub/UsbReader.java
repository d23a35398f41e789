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
    /** The card in the field, or null. */
    public Tag card;
    /** Connections opened and not yet closed. */
    public int connections;
    /** A faulty reader: it takes no bytes, so it answers no command. */
    public boolean broken;
    /** RF technology from the last InSetRF: 1 FeliCa, 2 Type A, 3 Type B. */
    int technology = 1;
    /** 054C:02E1 speaks the RCS956 frames, the others the NFC100 ones. */
    final boolean rcs956;
    private final byte[] protocol = new byte[0x20];
    private final Map<Integer, Byte> registers = new HashMap<>();
    /** The card that the last InListPassiveTarget found (RCS956). */
    private Tag listed;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final Deque<byte[]> replies = new ArrayDeque<>();
    private int replyOffset;

    UsbReader(int vendorId, int productId) {
        rcs956 = productId == 0x02E1;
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
        if (broken) return -1;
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
        if (b.length < 6) return false;
        int start, length;
        if (Arrays.equals(Arrays.copyOf(b, 6), ACK)) {
            // The host's ACK cancels the command under way: nothing queued is sent.
            replies.clear();
            replyOffset = 0;
            start = 6;
            length = -2;
        } else if ((b[3] & b[4] & 0xff) == 0xff) {
            if (b.length < 8) return false;
            start = 8;
            length = rcs956 ? (b[5] & 0xff) << 8 | (b[6] & 0xff) : (b[5] & 0xff) | (b[6] & 0xff) << 8;
        } else {
            start = 5;
            length = b[3] & 0xff;
        }
        int used = start + length + 2;
        if (b.length < used) return false;
        if (length >= 0) {
            replies.clear();
            replyOffset = 0;
            byte[] data = Arrays.copyOfRange(b, start, start + length);
            byte[] reply = data.length == 0 ? data : rcs956 ? rcs956(data) : nfc100(data);
            if (reply != null) {
                replies.add(ACK);
                replies.add(frame(reply));
            }
        }
        received.reset();
        received.write(b, used, b.length - used);
        return true;
    }

    /** The reply to one NFC100 command (D6 code ...), or null for one it does not know. */
    private byte[] nfc100(byte[] data) {
        int command = data[1] & 0xff;
        Bytes reply = new Bytes().add(0xD7, command + 1);
        switch (command) {
            case 0x28: // GetCommandType: command type 0 supported
                return reply.add(0, 0, 0, 0, 0, 0, 0, 0x01).get();
            case 0x2A: // SetCommandType
            case 0x06: // SwitchRF
                return reply.add(0).get();
            case 0x00: // InSetRF: the transmit setting names the technology
                technology = data[2];
                return reply.add(0).get();
            case 0x02: // InSetProtocol
                for (int i = 2; i + 1 < data.length; i += 2) protocol[data[i]] = data[i + 1];
                return reply.add(0).get();
            case 0x26: // InGetProtocol
                for (int i = 2; i < data.length; i++) reply.add(data[i], protocol[data[i]]);
                return reply.get();
            case 0x04: { // InCommRF: RF status, then the card's bits in the last byte (8) and its answer
                byte[] answer = card != null && card.technology() == technology ? card.answer(Arrays.copyOfRange(data, 4, data.length)) : null;
                return answer == null ? reply.add(0x80, 0, 0, 0).get() : reply.add(0, 0, 0, 0, 0x08).add(answer).get();
            }
            default:
                return null;
        }
    }

    /** The reply to one RCS956 command (D4 code ...), or null for one it does not know. */
    private byte[] rcs956(byte[] data) {
        int command = data[1] & 0xff;
        Bytes reply = new Bytes().add(0xD5, command + 1);
        switch (command) {
            case 0x32: // RFConfiguration
            case 0x12: // SetParameters
                return reply.get();
            case 0x08: // WriteRegister: address, value pairs
                for (int i = 2; i + 2 < data.length; i += 3) registers.put((data[i] & 0xff) << 8 | (data[i + 1] & 0xff), data[i + 2]);
                return reply.add(0).get();
            case 0x06: // ReadRegister: addresses
                for (int i = 2; i + 1 < data.length; i += 2) reply.add(registers.getOrDefault((data[i] & 0xff) << 8 | (data[i + 1] & 0xff), (byte) 0));
                return reply.get();
            case 0x4A: { // InListPassiveTarget: 1 target of the given kind, or none
                byte[] target = listTarget(data[3], Arrays.copyOfRange(data, 4, data.length));
                listed = target == null ? null : card;
                return target == null ? reply.add(0).get() : reply.add(1, 1).add(target).get();
            }
            case 0x40: { // InDataExchange with the listed target (ISO-DEP for Type B)
                byte[] out = Arrays.copyOfRange(data, 3, data.length);
                byte[] answer = listed != card || listed == null ? null
                        : listed instanceof TypeBTag ? ((TypeBTag) listed).apdu(out) : listed.answer(out);
                return answer == null ? reply.add(0x01).get() : reply.add(0).add(answer).get();
            }
            case 0xA0: { // FeliCa command with a timeout: LEN and the command follow the timeout
                byte[] answer = card instanceof FelicaTag ? card.answer(Arrays.copyOfRange(data, 4, data.length)) : null;
                return answer == null ? reply.add(0x01).get() : reply.add(0).add(answer).get();
            }
            default:
                return null;
        }
    }

    /** The target data that InListPassiveTarget reports for the card in the field, or null. */
    private byte[] listTarget(int kind, byte[] initiator) {
        if (kind == 0x01 || kind == 0x02) {
            return card instanceof FelicaTag ? card.answer(new Bytes().add(initiator.length + 1).add(initiator).get()) : null;
        }
        if (kind == 0x00 && card instanceof TypeATag) {
            TypeATag a = (TypeATag) card;
            return new Bytes().add(a.atqa[1], a.atqa[0], a.sak, a.uid.length).add(a.uid).get();
        }
        if (kind == 0x03 && card instanceof TypeBTag) {
            TypeBTag b = (TypeBTag) card;
            byte[] atqb = b.answer(new byte[] {0x05, initiator.length > 0 ? initiator[0] : 0, 0});
            if (atqb == null) return null;
            byte[] attrib = b.answer(new Bytes().add(0x1D).add(b.pupi).add(0, 0x08, 0x01, 0).get());
            return new Bytes().add(atqb).add(attrib.length).add(attrib).get();
        }
        return null;
    }

    private byte[] frame(byte[] data) {
        int sum = 0;
        for (byte d : data) sum += d;
        Bytes out = new Bytes().add(0, 0, 0xff);
        int hi = data.length >> 8, lo = data.length & 0xff;
        if (data.length <= 255 && (rcs956 || data.length == 0)) out.add(lo, -lo & 0xff);
        else if (rcs956) out.add(0xff, 0xff, hi, lo, -(lo + hi) & 0xff);
        else out.add(0xff, 0xff, lo, hi, -(lo + hi) & 0xff);
        return out.add(data).add(-sum & 0xff, 0).get();
    }
}
