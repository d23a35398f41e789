package jp.evnolia.nfc;

import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.Arrays;

/* package */ class Nfc100Raw {
	private static final String TAG = "Nfc100Raw";

	/* Device object */
	protected TargetDevice dev;

	protected Nfc100Raw() {
		dev = TargetDevice.getInstance();
	}

	/**
	 * Bits 0-7 of status hold the speed divided by 9600, so 115200 is stored as 12; the largest
	 * storable value is 255 * 9600 = 2448000.
	 */
	protected int getNfc100Speed() {
		return ((dev.status & 0xff) * 9600);
	}
	protected void setNfc100Speed(int speed) {
		// Only multiples of 9600 survive the division, and a quotient above 255 is cut to its low
		// 8 bits.
		dev.status = (dev.status & 0xffffff00) | ((speed / 9600) & 0xff); 
	}
	protected boolean isNfc100ValidSpeed(int speed) {
		return ((speed % 9600) == 0);
	}
	protected int getNfc100LastMode() {
	    // Bits 8-11 of status hold the last mode, 4 bits wide.
	    return ((dev.status >> 8) & 0xf);
	}
	protected void setNfc100LastMode(int mode) {
	    dev.status = (dev.status & 0xfffff0ff) | ((mode & 0xf) << 8); 
	}
	protected int getNfc100TxRbt() {
	    // Bits 12-16 of status hold the transmit RBT, 5 bits wide.
	    return ((dev.status >> 12) & 0x1f);
	}
	protected void setNfc100TxRbt(int rbt) {
	    dev.status = (dev.status & 0xfffe0fff) | ((rbt & 0x1f) << 12); 
	}
	protected int getNfc100TxSpeed() {
	    // Bits 17-21 of status hold the transmit speed, 5 bits wide.
	    return ((dev.status >> 17) & 0x1f);
	}
	protected void setNfc100TxSpeed(int speed) {
	    dev.status = (dev.status & 0xffc1ffff) | ((speed & 0x1f) << 17); 
	}
	protected int getNfc100RxRbt() {
	    // Bits 22-26 of status hold the receive RBT, 5 bits wide.
	    return ((dev.status >> 22) & 0x1f);
	}
	protected void setNfc100RxRbt(int rbt) {
	    dev.status = (dev.status & 0xf83fffff) | ((rbt & 0x1f) << 22); 
	}
	protected int getNfc100RxSpeed() {
	    // Bits 27-31 of status hold the receive speed. The shift carries the sign bit down, so the
	    // mask is needed to keep the result in 0-31.
	    return ((dev.status >> 27) & 0x1f);
	}
	protected void setNfc100RxSpeed(int speed) {
	    dev.status = (dev.status & 0x07ffffff) | ((speed & 0x1f) << 27); 
	}

	/**
	 * @param ucpszBuffer Output buffer to write
	 * @param ulSize Buffer size
	 * @param ulStartTime Start time
	 * @param ulTimeout Timeout (ms)
	 * @return 0 is success
	 */
	protected int nfc100RawWrite(byte[] ucpszBuffer, int ulSize, long ulStartTime, long ulTimeout) {
		int ulDone;
		int ulLeft;
		int ulSend;
		long ulRestTimeout;  /* Timeout (msec) */
		long ulNow[] = {0};  /* Current time (msec) */
		int ulPacketSize;

		if (dev == null || dev.mEndpointOut == null || dev.mConnection == null) {
			/* Write fail */
			return IPNFCLibConstants.Error.IO;
		}

		ulPacketSize = dev.mEndpointOut.getMaxPacketSize();

		/* Already wrote */
		ulDone = 0;

		/* Determine NULL */
		if (ucpszBuffer == null) {
			return IPNFCLibConstants.Error.INVALID_PARAM;
		}
		/* Determine the transmit data size */
		if (ulSize > IPNFCLibConstants.NFC100.USB_COMMAND_BUF_LEN) {
			return IPNFCLibConstants.Error.INVALID_PARAM;
		}

		/* Lock */
		synchronized(this){
			/* USB connection */
			if (dev.mConnection != null) {
				/* Write transmission */
				do {
					/* Get the rest timeout period */
					if ((ulRestTimeout = utlGetRestTimeout(ulStartTime, ulTimeout, ulNow)) == 0) {
						/* Timeout */
						return IPNFCLibConstants.Error.TIMEOUT;
					}
					/* Remain */
					ulLeft = (ulSize - ulDone);
					/* Rewrite the packet size if it is larger than the packet size */
					if (ulLeft > ulPacketSize) {
						ulLeft = ulPacketSize;
					}

					try {
						/* Claim interface */
						UsbInterface usbInterface = getUsbInterface(dev.mEndpointOut);
						// In a do-while, continue jumps to the loop condition, so a failed claim
						// is retried until the time left reaches 0.
						if (!dev.mConnection.claimInterface(usbInterface, true)) {
							continue;
						}

						/* Transmit data */
						byte[] b = Arrays.copyOfRange(ucpszBuffer, ulDone, ulLeft + ulDone);
						// Each transfer gets only the time left, not the whole timeout.
						ulSend = dev.mConnection.bulkTransfer(
										dev.mEndpointOut,
										b,
										ulLeft,
										(int)ulRestTimeout
							);
						
					} catch (Exception e) {
						return IPNFCLibConstants.Error.IO;
					}
					if (ulSend < 0) {
						return IPNFCLibConstants.Error.IO;
					}

					/* Increment amount transmitted */
					ulDone += ulSend;
					/* A full last packet is followed by a short (possibly empty) one */
				} while ((ulDone < ulSize) || (ulLeft == ulPacketSize));
			}
		}
		return 0;
	}

	protected int nfc100RawClearRxQueue() {
		return 0;
	}
	protected int nfc100RawDrainTxQueue() {
		return 0;
	}

	/**
	 * @param ulReadSize Read size
	 * @param ulBufferSize Buffer size
	 * @param ucpszBuffer Input buffer to read
	 * @param ulpszBytesRead Read size
	 * @param ulStartTime Start time
	 * @param ulTimeout Timeout (ms)
	 * @return 0 is success
	 */
	protected int nfc100RawRead(int ulReadSize, int ulBufferSize, byte[] ucpszBuffer, int[] ulpszBytesRead, long ulStartTime, long ulTimeout) {
		return (nfc100RawRead(ulReadSize, ulBufferSize, ucpszBuffer, 0, ulpszBytesRead, ulStartTime, ulTimeout));
	}

	protected int nfc100RawRead(int ulReadSize, int ulBufferSize, byte[] ucpszBuffer, int ulOffset, int[] ulpszBytesRead, long ulStartTime, long ulTimeout) {
		int ulDone;
		int ulPacketSize;
		long ulRead = 0;
		int ulLeft;
		long ulNow[] = {0};
		long ulRestTimeout;  /* Timeout (msec) */
		byte[] ucpData;

		if (dev == null || dev.mEndpointIn == null || dev.mConnection == null) {
			/* Read fail */
			return IPNFCLibConstants.Error.IO;
		}

		ulPacketSize = dev.mEndpointIn.getMaxPacketSize();

		// Data is placed from ulOffset on, and the count returned includes that offset.
		ulDone = ulOffset;

		/* Determine NULL */
		if (ucpszBuffer == null) {
			return IPNFCLibConstants.Error.INVALID_PARAM;
		}
		/* Determine the read data size */
		if (ulReadSize > ulBufferSize) {
			return IPNFCLibConstants.Error.INVALID_PARAM;
		}

		/* Lock */
		synchronized(this) {
			/* USB connection */
			if (dev.mConnection != null) {

				/* Read data buffer */
				ucpData = new byte[ulPacketSize];

				/* Read transmission */
				do {
					// The chunk size is the room left in the buffer after the bytes already
					// stored.
					ulLeft = (int)(ulBufferSize - (ulDone - ulOffset));
					
					if (ulLeft > ulPacketSize) {
						ulLeft = ulPacketSize;
					}
	
					/* Get the rest timeout period */
					if ((ulRestTimeout = utlGetRestTimeout(ulStartTime, ulTimeout, ulNow)) == 0) {
						/* Timeout */
						return IPNFCLibConstants.Error.TIMEOUT;
					}
					
					try {
						/* Claim interface */
						UsbInterface usbInterface = getUsbInterface(dev.mEndpointIn);
						if (!dev.mConnection.claimInterface(usbInterface, true)) {
							continue;
						}

						// Clearing the scratch buffer keeps old bytes from showing past a short
						// read.
						Arrays.fill(ucpData, (byte) 0);

						/* Receive data */
						ulRead = dev.mConnection.bulkTransfer(dev.mEndpointIn, ucpData, ulLeft, (int)(ulRestTimeout));

						// More bytes than requested is reported as error 17.
						if (ulRead > ulLeft) {
							return IPNFCLibConstants.Error.BUF_OVERFLOW;
						}
						
						if (ulRead > 0) {
							System.arraycopy(ucpData, 0, ucpszBuffer, ulDone, (int)(ulRead));
							ulDone += ulRead;
						}
					} catch (Exception e) {
						return IPNFCLibConstants.Error.IO;
					}

					/* Determine exists the data in the receive buffer */
				} while (ulDone < (ulReadSize + ulOffset));
				if (ulpszBytesRead != null) {
					ulpszBytesRead[0] = ulDone;
				}
			}
		}
		return 0;
	}

	private UsbInterface getUsbInterface(UsbEndpoint ep) {
		
		if (ep == null) {
			return null;
		}

		if (dev == null || dev.mDevice == null) {
			return null;
		}

		UsbInterface usbIf = null;
		for (int i = 0; i < dev.mDevice.getInterfaceCount(); i++) {
			usbIf = dev.mDevice.getInterface(i);
			for (int j = 0; j < usbIf.getEndpointCount(); j++) {
				// Endpoints are matched by object identity, so ep must come from this same device.
				if (usbIf.getEndpoint(j) == ep) {
					return usbIf;
				}
			}
		}
		return null;
	}

	/**
	 * @param ulStartTime Start time (msec)
	 * @param ulTimeout Timeout (msec)
	 * @param ulNow receives the current time (msec)
	 * @return the remaining time, 0 on time-out
	 */
	private long utlGetRestTimeout(long ulStartTime, long ulTimeout, long[] ulNow) {
		long ulCurrentTime;
		long ulTime;

		ulNow[0] = utlGetTimeMsec();

		ulCurrentTime = ulNow[0];
		ulTime = (ulCurrentTime - ulStartTime);

		// When elapsed time equals the timeout, the result is 0, which callers treat as a
		// time-out.
		if (ulTime >= ulTimeout) {
			/* Time-out */
			return 0;
		} else {
			/* remaining time */
			return (ulTimeout - ulTime);
		}
	}

    /**
     * @return the current time(msec)
     */
	private long utlGetTimeMsec() {
		return System.currentTimeMillis();
	}
}
