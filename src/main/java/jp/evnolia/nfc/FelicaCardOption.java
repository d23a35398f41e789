/*
 * Holds up to two option bytes from a FeliCa polling reply, with their count.
 */
package jp.evnolia.nfc;

public class FelicaCardOption {
	private static final int FELICA_CC_MAX_CARD_OPTION_LEN = 2;
	public byte[] option = new byte[FELICA_CC_MAX_CARD_OPTION_LEN];
	public int optionLen;
}
