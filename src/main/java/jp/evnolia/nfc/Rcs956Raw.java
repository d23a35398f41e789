/*
 * Moves raw bytes between this object and the USB reader held by the shared TargetDevice.
 * writeSerial splits a buffer into bulk-out transfers of at most 64 bytes, and readSerial gathers
 * bulk-in transfers until a requested count has arrived. Each gives up after a millisecond budget
 * counted from its own start, and returns 0 on timeout, a missing connection or an exception.
 * rcs956ExecuteCommandInternal calls them write-then-read under the same instance lock, and
 * subclasses keep the mode and card identity state in the fields here.
 */
package jp.evnolia.nfc;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.Arrays;

class Rcs956Raw {

	private static final String		TAG							= "";

	protected static final int		FLIB_MODE_FELICA_INITIATOR	= 0x01;
	protected static final int		FLIB_MODE_TYPEA_INITIATOR	= 0x02;
	protected static final int		FLIB_MODE_TYPEB_INITIATOR	= 0x03;

	protected static final int		RCS956_USB_MAX_BULK_OUT_LEN	= 64;

	/**
	 * The largest frame built for a 265-byte payload is 8 long-frame header bytes, 265 data bytes
	 * and 2 trailer bytes, which makes 275 and fits in 280.
	 */
	protected static final int		RCS956_BUFF_LEN				= 280;
	/* Max length of command */
	protected static final int		RCS956_MAX_COMMAND_LEN		= 265;
	/* Max length of response */
	protected static final int		RCS956_MAX_RESPONSE_LEN		= 265;

	/**
	 * Milliseconds; subclasses pass it, cast to int, as the per-call budget.
	 */
	protected long					timeout						= 1000;

	/**
	 * 0 means no initiator mode is set; the setup methods return at once when it already equals
	 * their FLIB_MODE value.
	 */
	protected int					mDeviceMode					= 0;

	protected TargetDevice			dev							= TargetDevice.getInstance();

	protected static final int		RCS956_MAX_TYPEB_COMMAND_LEN		= 262;

	protected static final int		RCS956_MAX_TYPEB_RESPONSE_LEN		= 260;

	protected static final int		RCS956_MAX_TYPEB_RAW_COMMAND_LEN	= 255;

	protected static final int		RCS956_MAX_TYPEB_RAW_RESPONSE_LEN	= 255;

	protected byte[]				idm;
	protected byte[]				pmm;
	protected byte[]				syscode;

	protected byte[]				atqa;
	protected byte					sak;
	protected byte[]				uid;
	protected int					uid_len;

	/**
	 * Fixed sizes: 8-byte idm and pmm, 2-byte syscode and atqa, and a 10-byte uid whose used part
	 * is given by uid_len.
	 */
	Rcs956Raw() {

		idm = new byte[8];
		pmm = new byte[8];
		syscode = new byte[2];

		atqa = new byte[2];
		uid = new byte[10];

	}

	protected int writeSerial(byte buff[], final int size, final int timeout) {
		synchronized (this) {
			int ret = 0;
			if (dev.mConnection != null) {
				long now = System.currentTimeMillis();
				int offset = 0;
				int tx_size;
				// a full-sized last chunk is followed by one more (empty) transfer
				do {
					if (offset > 0) {
						if (!sleep(3)) {
							return 0; // error
						}
					}

					if (checkTimeout(now, timeout)) {
						return 0;
					}

					tx_size = size - offset;
					if (tx_size > RCS956_USB_MAX_BULK_OUT_LEN) {
						tx_size = RCS956_USB_MAX_BULK_OUT_LEN;
					}

					try {
						if (dev.mConnection.claimInterface(getUsbInterface(dev.mEndpointOut), true) == true) {
							byte[] data = Arrays.copyOfRange(buff, offset, offset + tx_size);

							ret = dev.mConnection.bulkTransfer(dev.mEndpointOut, data, tx_size, timeout);
						}
						else {
							// In a do-while, continue jumps to the loop test with offset
							// unchanged, so the same chunk is retried until checkTimeout ends the
							// call.
							continue;
						}

					} catch (Exception e) {
						return 0;
					}

					if (ret < 0) {
						// error
						return ret;
					}
					offset += ret;
				} while (offset < size || tx_size == RCS956_USB_MAX_BULK_OUT_LEN);
			}
			// Holds the count of the last transfer only, not the total sent: 130 bytes go as 64,
			// 64 and 2, and 2 is returned.
			return ret;
		}
	}

	protected int readSerial(byte buff[], final int size, final int timeout) {
		synchronized (this) {
			int offset = 0;

			if (dev.mConnection != null) {
				Arrays.fill(buff, (byte) 0);

				long now = System.currentTimeMillis();
				while (offset < size) {

					// A timeout returns 0 even after some bytes have arrived, so a partial read
					// looks the same as none.
					if (checkTimeout(now, timeout)) {
						// timeout
						return 0;
					}

					try {
						int ret = 0;
						if (dev.mConnection.claimInterface(getUsbInterface(dev.mEndpointIn), true) == true) {

							byte[] temp = new byte[RCS956_USB_MAX_BULK_OUT_LEN];
							Arrays.fill(temp, (byte) 0);
							// Each read asks for a full 64 bytes whatever remains, so offset can
							// pass size; rcs956ExecuteCommandInternal uses that larger count to
							// work out how much of a frame is still unread.
							ret = dev.mConnection.bulkTransfer(dev.mEndpointIn, temp, RCS956_USB_MAX_BULK_OUT_LEN, timeout);

							if (ret > 0) {
								System.arraycopy(temp, 0, buff, offset, ret);

								offset += ret;
							}

						}

					} catch (Exception e) {
						return 0;
					}

				}

			}
			return offset;
		}
	}

	private UsbInterface getUsbInterface(UsbEndpoint endpoint) {
		UsbInterface iface = null;
		if (endpoint == null) {
			return iface;
		}

		if (dev == null) {
			return iface;
		}

		if (dev.mDevice == null) {
			return iface;
		}

		// Endpoints are matched by reference; null comes back if no interface owns the endpoint.
		loop: for (int i = 0; i < dev.mDevice.getInterfaceCount(); i++) {
			iface = dev.mDevice.getInterface(i);
			for (int j = 0; j < iface.getEndpointCount(); j++) {
				if (iface.getEndpoint(j) == endpoint) {
					break loop;
				}
			}
			iface = null;
		}

		return iface;
	}

	private boolean checkTimeout(long now, final int timeout) {
		long ts = System.currentTimeMillis();
		// A timeout of 0 or less has already expired at the first check, so writeSerial then sends
		// nothing.
		if (ts - now >= timeout) {
			return true;
		}
		return false;
	}

	protected synchronized boolean sleep(long millisec) {
		try {
			// Thread.sleep keeps the lock, so no other thread's frames come between the chunks.
			Thread.sleep(millisec);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
		return true;
	}
}
