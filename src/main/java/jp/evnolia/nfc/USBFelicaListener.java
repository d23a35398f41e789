/*
 * Callbacks USBFelica sends on reader attach, detach and permission replies.
 */
package jp.evnolia.nfc;

public interface USBFelicaListener {
	void inserted();
	void removed();
	void allowedPermission();
	void deniedPermission();
}
