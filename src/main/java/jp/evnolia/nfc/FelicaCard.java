/*
 * Holds a FeliCa card's 8-byte IDm and PMm, filled by polling.
 */
package jp.evnolia.nfc;

public class FelicaCard {
	/** ICカードのIDm(8Byte)です。 */ 
	public byte[] idm = new byte[8];
	/** ICカードのPMm(8Byte)です。 */ 
	public byte[] pmm = new byte[8];
}
