/*
 * Package-private holder for a device status plus private data and value.
 */
package jp.evnolia.nfc;

class HardwareDevice {
	int status;

	Object privData;

	int privValue;
}
