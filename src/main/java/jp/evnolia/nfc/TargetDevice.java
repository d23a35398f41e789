/*
 * A single shared holder for the USB device, its open connection and its bulk in and out
 * endpoints, reached by every Rcs956Raw through getInstance.
 */
package jp.evnolia.nfc;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

class TargetDevice {

	private static TargetDevice instance = new TargetDevice();

	protected UsbDevice mDevice;
	protected UsbDeviceConnection mConnection;
	protected UsbEndpoint mEndpointIn;
	protected UsbEndpoint mEndpointOut;
	protected int status;
	/**
	 * Checked against DEVICE_TYPE_NFC100 before each TypeaCardCommand operation.
	 */
	protected int mDeviceType = IPNFCLibConstants.Common.DEVICE_TYPE_UNKNOWN;

	private TargetDevice() {
		mDevice = null;
	}

	public static TargetDevice getInstance() {
		return instance;
	}

}
